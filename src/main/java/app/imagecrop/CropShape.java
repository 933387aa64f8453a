/*
 * Paints a list of items into one circle inside bounds, giving each item a full circle, a half or
 * a quarter depending on how many items there are. draw walks the list, asks resolveShape for each
 * item's slice kind and position, and hands the item to drawFull, drawHalf or drawQuarter. Each
 * draw method handles three item types: a FillStyle fills the slice with its shader, a TextStyle
 * paints a colored slice with up to two label characters, and a BitmapItem paints a colored slice
 * and then its bitmap placed by a PaddedMatrixHelper matrix. The three paints are shared and
 * reconfigured for each item, and the slice index is stored on the ShapeKind enum constants
 * themselves.
 */
package app.imagecrop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import java.util.List;

public class CropShape {

  /**
   * Circle area: full circles use half its width as radius, and arcs are drawn in it as their
   * oval.
   */
  private RectF bounds;
  /**
   * Shared paints: arcPaint takes each FillStyle's shader, fillPaint each slice's color, and
   * textPaint the label color and a temporarily scaled size.
   */
  private Paint arcPaint, textPaint, fillPaint;
  /**
   * Expected to hold FillStyle, TextStyle or BitmapItem objects; the draw methods pass over any
   * other object without drawing.
   */
  private List<Object> items;

  public CropShape(RectF bounds, Paint arcPaint, Paint textPaint, Paint fillPaint, List<Object> items) {
    this.bounds = bounds;
    this.arcPaint = arcPaint;
    this.textPaint = textPaint;
    this.fillPaint = fillPaint;
    this.items = items;
  }

  // Picks the slice shape and its position for an item, from how many items share the circle.
  public ShapeKind resolveShape(int currentIdx, int totalSize) {
    ShapeKind shape;
    int index;

    // Positions match drawHalf and drawQuarter: half 1 is the left side; quarters 1, 2, 3 and 4
    // are top-left, bottom-left, top-right and bottom-right. With four items, indices 0 to 3 map
    // to quarters 1 to 4.
    switch (totalSize) {
      case 1:
        shape = ShapeKind.FULL_CIRCLE;
        index = currentIdx + 1;
        break;
      case 2:
        shape = ShapeKind.HALF_CIRCLE;
        index = currentIdx + 1;
        break;
      case 3:
        // the first item takes the left half, the others the right quarters
        if (currentIdx != 0) {
          shape = ShapeKind.QUARTER_CIRCLE;
          // Item 1 gets quarter 3 (top-right) and item 2 gets quarter 4 (bottom-right).
          index = currentIdx + 2;
        } else {
          shape = ShapeKind.HALF_CIRCLE;
          index = currentIdx + 1;
        }
        break;
      case 4:
        shape = ShapeKind.QUARTER_CIRCLE;
        index = currentIdx + 1;
        break;
      // An empty list never reaches here because draw's loop does not run. Five or more items each
      // become a full circle, so each later item covers the earlier ones.
      default:
        shape = ShapeKind.FULL_CIRCLE;
        index = currentIdx + 1;
        break;
    }
    // setIndex writes to the shared enum constant, so the returned index holds only until the next
    // setIndex call on that constant.
    shape.setIndex(index);
    return shape;
  }

  public void draw(Canvas canvas) {
    int totalSize = items.size();
    for (int i = 0; i < totalSize; i++) {
      Object item = items.get(i);
      ShapeKind shape = resolveShape(i, totalSize);
      // The index is read before drawing because the BitmapItem paths call setIndex on the same
      // constants and overwrite it.
      switch (shape) {
        case QUARTER_CIRCLE:
          drawQuarter(canvas, shape.getIndex(), item);
          break;
        case HALF_CIRCLE:
          drawHalf(canvas, shape.getIndex(), item);
          break;
        case FULL_CIRCLE:
          drawFull(canvas, item);
          break;
      }
    }
  }

  public void drawFull(Canvas canvas, Object item) {
    // The radius is half the width, so a 200-wide bounds gives radius 100 around its center; the
    // height is not used.
    if (item instanceof FillStyle) {
      FillStyle fillStyle = (FillStyle) item;
      arcPaint.setShader(fillStyle.shader);
      canvas.drawCircle(bounds.centerX(), bounds.centerY(), (float) bounds.width() / 2, arcPaint);
    } else if (item instanceof TextStyle) {
      TextStyle textStyle = (TextStyle) item;
      String text = textStyle.getLabel();
      fillPaint.setColor(textStyle.getBackgroundColor());
      textPaint.setColor(textStyle.getTextColor());
      canvas.drawCircle(bounds.centerX(), bounds.centerY(), (float) bounds.width() / 2, fillPaint);
      // Only the first two characters are drawn, and an empty label draws nothing. Subtracting
      // (descent + ascent) / 2, where ascent is negative, lowers the baseline by half the glyph
      // height, which centers the text vertically on the circle center.
      canvas.drawText(text, 0, text.length() > 2 ? 2 : text.length(), bounds.centerX(), bounds.centerY() -
              ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
    } else if (item instanceof BitmapItem) {
      BitmapItem bitmapItem = (BitmapItem) item;
      // The background circle is drawn first so the bitmap, placed by the CENTER_CROP matrix from
      // PaddedMatrixHelper, lands on top of it.
      fillPaint.setColor(bitmapItem.getColor());
      canvas.drawCircle(bounds.centerX(), bounds.centerY(), (float) bounds.width() / 2, fillPaint);

      Matrix matrix = new PaddedMatrixHelper(bounds, 0f, bitmapItem.getRatio()).getImageMatrix(
              ImageView.ScaleType.CENTER_CROP, bitmapItem.getBitmap(),
              ShapeKind.FULL_CIRCLE, true);

      canvas.drawBitmap(bitmapItem.getBitmap(), matrix, null);
    }
  }


  public void drawHalf(Canvas canvas, int half, Object item) {


    if (item instanceof FillStyle) {
      float offset = 90;
      FillStyle fillStyle = (FillStyle) item;
      arcPaint.setShader(fillStyle.shader);
      // Start angles run clockwise from the right-hand side. Half 1 starts at 90 (the bottom) and
      // sweeps through the left to the top; any other value starts at 270 and covers the right
      // half. A 180-degree arc without center still closes along the diameter.
      canvas.drawArc(bounds, half == 1 ? offset : 360 - offset, 180, false, arcPaint);

    } else if (item instanceof TextStyle) {
      TextStyle textStyle = (TextStyle) item;
      String text = textStyle.getLabel();
      fillPaint.setColor(textStyle.getBackgroundColor());
      textPaint.setColor(textStyle.getTextColor());
      float textSize = textPaint.getTextSize();
      // The size is shrunk to 70% for the half slice and restored at the end of this branch,
      // because later items share textPaint.
      textPaint.setTextSize(textSize * (0.7f));
      if (half == 1) {
        canvas.drawArc(bounds, 90, 180, false, fillPaint);
        // x lies midway between the left edge and the center: for bounds 0..200, x = 100 - 50 =
        // 50. The right half mirrors this at 150.
        canvas.drawText(text, 0, text.length() > 2 ? 2 : text.length(), bounds.centerX() -
                ((bounds.centerX() - bounds.left) / 2), bounds.centerY() -
                ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);


      } else {
        canvas.drawArc(bounds, 270, 180, false, fillPaint);
        canvas.drawText(text, 0, text.length() > 2 ? 2 : text.length(), bounds.centerX() +
                ((bounds.centerX() - bounds.left) / 2.0f), bounds.centerY() -
                ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);

      }

      textPaint.setTextSize(textSize);

    } else if (item instanceof BitmapItem) {
      BitmapItem bitmapItem = (BitmapItem) item;
      fillPaint.setColor(bitmapItem.getColor());


      float size = textPaint.getTextSize();

      if (half == 1) {
        canvas.drawArc(bounds, 90, 180, false, fillPaint);

        // Half 1 passes index 1 to the matrix helper and the other half passes index 0. Both calls
        // also change the index stored on the shared HALF_CIRCLE constant.
        Matrix matrix = new PaddedMatrixHelper(bounds, 0f, bitmapItem.getRatio()).getImageMatrix(
                ImageView.ScaleType.CENTER_CROP, bitmapItem.getBitmap(),
                ShapeKind.HALF_CIRCLE.setIndex(1), true);

        canvas.drawBitmap(bitmapItem.getBitmap(), matrix, null);
      } else {
        canvas.drawArc(bounds, 270, 180, false, fillPaint);

        Matrix matrix = new PaddedMatrixHelper(bounds, 0f, bitmapItem.getRatio()).getImageMatrix(
                ImageView.ScaleType.CENTER_CROP, bitmapItem.getBitmap(),
                ShapeKind.HALF_CIRCLE.setIndex(0), true);

        canvas.drawBitmap(bitmapItem.getBitmap(), matrix, null);


      }

    }
  }

  public void drawQuarter(Canvas canvas, int quarter, Object item) {


    if (item instanceof FillStyle) {
      FillStyle fillStyle = (FillStyle) item;
      arcPaint.setShader(fillStyle.shader);
      // The arcs are drawn with the center, so each one is a pie wedge: 1 spans 180–270
      // (top-left), 2 spans 90–180 (bottom-left), 3 spans 270–360 (top-right) and 4 spans 0–90
      // (bottom-right). Any other value draws nothing.
      switch (quarter) {
        case 1:
          canvas.drawArc(bounds, 180, 90, true, arcPaint);
          break;
        case 2:
          canvas.drawArc(bounds, 90, 90, true, arcPaint);
          break;
        case 3:
          canvas.drawArc(bounds, 270, 90, true, arcPaint);
          break;
        case 4:
          canvas.drawArc(bounds, 0, 90, true, arcPaint);

      }


    } else if (item instanceof TextStyle) {
      TextStyle textStyle = (TextStyle) item;
      String text = textStyle.getLabel();
      fillPaint.setColor(textStyle.getBackgroundColor());
      textPaint.setColor(textStyle.getTextColor());
      float textSize = textPaint.getTextSize();
      // The label is shrunk to 45% for the smaller slice and restored after the switch.
      textPaint.setTextSize(textSize * (0.45f));
      switch (quarter) {
        case 1:
          canvas.drawArc(bounds, 180, 90, true, fillPaint);
          // The label moves 40% of the radius sideways and 36% of it up (35% down in the lower
          // quarters). With center (100,100) and radius 100, quarter 1 places it at x 60, y 64
          // before the baseline shift.
          canvas.drawText(text, 0, text.length() > 2 ? 2 : text.length(), bounds.centerX() -
                  ((bounds.centerX() - bounds.left) * (0.4f)), bounds.centerY() -
                  ((bounds.centerY() - bounds.top) * (0.36f)) -
                  ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
          break;
        case 2:
          canvas.drawArc(bounds, 90, 90, true, fillPaint);
          canvas.drawText(text, 0, text.length() > 2 ? 2 : text.length(), bounds.centerX() -
                  ((bounds.centerX() - bounds.left) * 0.4f), bounds.centerY() +
                  ((bounds.centerY() - bounds.top) * 0.35f) -
                  ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);

          break;
        case 3:
          canvas.drawArc(bounds, 270, 90, true, fillPaint);
          canvas.drawText(text, 0, text.length() > 2 ? 2 : text.length(), bounds.centerX() +
                  ((bounds.centerX() - bounds.left) * 0.4f), bounds.centerY() -
                  ((bounds.centerY() - bounds.top) * 0.36f) -
                  ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);

          break;
        case 4:
          canvas.drawArc(bounds, 0, 90, true, fillPaint);
          canvas.drawText(text, 0, text.length() > 2 ? 2 : text.length(), bounds.centerX() +
                  ((bounds.centerX() - bounds.left) * 0.4f), bounds.centerY() +
                  ((bounds.centerY() - bounds.top) * 0.35f) -
                  ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
          break;
      }
      textPaint.setTextSize(textSize);

    } else if (item instanceof BitmapItem) {
      BitmapItem bitmapItem = (BitmapItem) item;
      fillPaint.setColor(bitmapItem.getColor());

      // Each quarter paints its colored wedge first, then the bitmap with a matrix built for that
      // quarter number. A value outside 1..4 draws nothing.
      switch (quarter) {
        case 1:
          canvas.drawArc(bounds, 180, 90, true, fillPaint);
          Matrix matrix = new PaddedMatrixHelper(bounds, 0f, bitmapItem.getRatio()).getImageMatrix(
                  ImageView.ScaleType.CENTER_CROP, bitmapItem.getBitmap(),
                  ShapeKind.QUARTER_CIRCLE.setIndex(1), true);

          canvas.drawBitmap(bitmapItem.getBitmap(), matrix, null);

          break;
        case 2:
          canvas.drawArc(bounds, 90, 90, true, fillPaint);

          Matrix matrix2 = new PaddedMatrixHelper(bounds, 0f, bitmapItem.getRatio()).getImageMatrix(
                  ImageView.ScaleType.CENTER_CROP, bitmapItem.getBitmap(),
                  ShapeKind.QUARTER_CIRCLE.setIndex(2), true);

          canvas.drawBitmap(bitmapItem.getBitmap(), matrix2, null);

          break;
        case 3:
          canvas.drawArc(bounds, 270, 90, true, fillPaint);

          Matrix matrix3 = new PaddedMatrixHelper(bounds, 0f, bitmapItem.getRatio()).getImageMatrix(
                  ImageView.ScaleType.CENTER_CROP, bitmapItem.getBitmap(),
                  ShapeKind.QUARTER_CIRCLE.setIndex(3), true);

          canvas.drawBitmap(bitmapItem.getBitmap(), matrix3, null);

          break;
        case 4:
          canvas.drawArc(bounds, 0, 90, true, fillPaint);

          Matrix matrix4 = new PaddedMatrixHelper(bounds, 0f, bitmapItem.getRatio()).getImageMatrix(
                  ImageView.ScaleType.CENTER_CROP, bitmapItem.getBitmap(),
                  ShapeKind.QUARTER_CIRCLE.setIndex(4), true);

          canvas.drawBitmap(bitmapItem.getBitmap(), matrix4, null);

          break;
      }

    }
  }

  /**
   * Each enum constant is a single shared instance, so there is one index per kind for the whole
   * program, and every setIndex call replaces it for all users.
   */
  public static enum ShapeKind {
    QUARTER_CIRCLE,
    HALF_CIRCLE,
    FULL_CIRCLE;

    // position of the slice inside the circle, set on the shared constant before each use
    int index;

    public int getIndex() {
      return index;
    }

    public ShapeKind setIndex(int index) {
      this.index = index;
      return this;
    }

  }


}
