/*
 * Builds an android Matrix that scales a bitmap and positions it inside the crop bounds for a
 * given scale type and crop shape. getImageMatrix sends FIT_CENTER, and CENTER_CROP with a full
 * circle, to applyScaleTypeMatrix, and sends half and quarter shapes to their own helpers. Every
 * path reads the same bounds and offset given at construction. Tall bitmaps are scaled to a width
 * and wide ones to a height. The scale is always set before the translation, so dx and dy stay in
 * view pixels.
 */
package app.imagecrop;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

public class MatrixHelper {
	
	/**
	 * Held by reference, so later changes the caller makes to this RectF move every matrix built
	 * afterwards.
	 */
	private RectF bounds;
	
	/**
	 * Extra margin added to the translation; the half and quarter paths add it on both axes.
	 */
	private float offset;
	
	public MatrixHelper(RectF bounds, float offset) {
		this.bounds = bounds;
		this.offset = offset;
	}
	
	/**
	 * For any other scale type the matrix stays identity. Under CENTER_CROP, a 800x400 bitmap in
	 * 300x200 bounds gets scale 0.5 and width 400, so dx = left - 50 and 50px is cut off each
	 * side.
	 */
	private void applyScaleTypeMatrix(ImageView.ScaleType scaleType, Matrix matrix, Bitmap bitmap) {
		float dx, dy, scaledWidth;
		if(scaleType == ImageView.ScaleType.FIT_CENTER) {
			final RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final float shapeLen = Math.max(bounds.width(), bounds.height());
			// fit the bitmap into the square inscribed in the circle, centered in the bounds
			final float radius = shapeLen/1.414f;
			// A square of side shapeLen/1.414 fits inside a circle of diameter shapeLen. For
			// 200x200 bounds the side is about 141.4 and the inset is about 29.3.
			// ScaleToFit.CENTER keeps the aspect ratio and centers the bitmap in that square.
			matrix.setRectToRect(bitmapRect, new RectF(bounds.left + (((shapeLen - radius)/2f)),
					bounds.top + (((shapeLen - radius)/2f)), bounds.left + (((shapeLen - radius)/2f)) + radius,
					bounds.top + (((shapeLen - radius)/2f)) + radius),
					Matrix.ScaleToFit.CENTER);
		} else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
			// A tall bitmap fills the bounds width and is aligned to the top, so any extra height
			// hangs below the bounds.
			if (bitmap.getHeight() > bitmap.getWidth()) {
				float scale = bounds.width()/bitmap.getWidth();
				matrix.setScale(scale, scale);
				matrix.setScale(scale, scale);
				dx = bounds.left;
				dy = bounds.top;
				matrix.postTranslate(dx, dy);
			} else {
				float scale = bounds.height()/bitmap.getHeight();
				scaledWidth = bounds.width() - (scale * bitmap.getWidth());
				matrix.setScale(scale, scale);
				dx = bounds.left + scaledWidth/2f;
				dy = bounds.top;
				matrix.postTranslate(dx, dy);
			}
		}
	}
	
	/**
	 * The bitmap is scaled to fill a half-width cell (tall) or half-height cell (wide). For
	 * example, a 100x200 bitmap in bounds 400 wide gets scale 2.
	 */
	private void applyQuarterShapeTranslation(Matrix matrix, Bitmap bitmap, CropShape.ShapeKind shapeKind) {
		float scaledWidth;
		float scale;
		float dx = 0, dy = 0;
		if (bitmap.getHeight() > bitmap.getWidth()) {
			scale = bounds.width()/(bitmap.getWidth()*2);
			matrix.setScale(scale, scale);
			
			// Index 1 is placed at the top-left, 3 at the top-right, 4 at the bottom-right and 2
			// at the bottom-left, each shifted by offset. Any other index leaves dx = dy = 0.
			switch (shapeKind.getIndex()) {
				case 1:
					dx = offset;
					dy = offset;
					break;
				case 3:
					dy = offset;
					dx = bounds.width()/2 + dy;
					break;
				case 4:
					dx = bounds.width()/2 + offset;
					dy = bounds.height()/2 + offset;
					break;
				case 2:
					dx = offset;
					dy = bounds.height()/2 + offset;
					break;
				default:
					break;
			}
		} else {
			scale = bounds.height()/(bitmap.getHeight()*2);
			// With W = bounds width and w = scaled width, dx = offset + W/4 - w/2 for indices 1
			// and 2. That puts the bitmap's center at offset + W/4; indices 3 and 4 use 3W/4.
			switch (shapeKind.getIndex()) {
				case 2:
					scaledWidth = 2 * offset + bounds.width()/2f;
					dx = (scaledWidth - scale * bitmap.getWidth())/2f;
					dy = bounds.height()/2f + offset;
					break;
				case 3:
					scaledWidth = 2 * offset + (bounds.width()*3f)/2f;
					dx = ((scaledWidth) - scale * bitmap.getWidth())/2f;
					dy = offset;
					break;
				case 4:
					scaledWidth = 2 * offset + (bounds.width()*3f)/2f;
					dx = ((scaledWidth) - scale * bitmap.getWidth())/2f;
					dy = offset + bounds.height()/2f;
					break;
				case 1:
					scaledWidth = 2 * offset + bounds.width()/2f;
					dx = ((scaledWidth) - scale * bitmap.getWidth())/2f;
					dy = offset;
					break;
				default:
					break;
			}
			matrix.setScale(scale, scale);
		}
		// postTranslate runs after the scale, so this shift is not scaled.
		matrix.postTranslate(bounds.left + dx, bounds.top + dy);
	}
	
	/**
	 * Both branches center the scaled bitmap at W/4 for index 1 and at 3W/4 otherwise. For
	 * example, W=400 and a 400x200 bitmap give scale 2 and width 800, so dx is -300 (center 100)
	 * or -100 (center 300).
	 */
	private void applyHalfShapeTranslation(Matrix matrix, Bitmap bitmap, CropShape.ShapeKind shapeKind) {
		float dx, dy, scaledWidth;
		float scale;
		dy = 0;
		if (bitmap.getWidth() < bitmap.getHeight()) {
			scale = bounds.width()/bitmap.getWidth();
			matrix.setScale(scale, scale);
			
			switch (shapeKind.getIndex()) {
				case 1:
					scaledWidth = scale * bitmap.getWidth() - bounds.width()/2f;
					dx = (scaledWidth * -1)/2f;
					break;
				default:
					scaledWidth = scale * bitmap.getWidth() - bounds.width()/2f;
					dx = scaledWidth/2f;
					break;
			}
			matrix.postTranslate(bounds.left + dx + offset, bounds.top + offset);
		} else {
			scale = (bounds.height())/ bitmap.getHeight();
			switch (shapeKind.getIndex()) {
				case 1:
					scaledWidth = scale * bitmap.getWidth() - bounds.width()/2f;
					break;
				default:
					scaledWidth = (scale * bitmap.getWidth()) - bounds.width()*3/2f;
					break;
			}
			dx = (scaledWidth * -1)/2f + offset;		
			matrix.setScale(scale, scale);
			matrix.postTranslate(bounds.left + dx, bounds.top + offset);
		}
	}
	
	/**
	 * Here the parameter bounds hides the field: the scale comes from this bounds, and the
	 * position from originalBounds. The origin moves by originalBounds size minus bounds size, so
	 * the content is flush with the right and bottom edges of originalBounds.
	 */
	public Matrix computeFitMatrix(RectF originalBounds, RectF bounds, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		float scale, scaledWidth;
		float dx = 0f, dy = 0f;
		if (bitmap.getHeight() > bitmap.getWidth()) {
			scale = (bounds.width())/ bitmap.getWidth();
			matrix.setScale(scale, scale);
			matrix.setScale(scale, scale);
			dx = originalBounds.left + offset + originalBounds.width() - bounds.width();
			dy = originalBounds.top + offset + originalBounds.height() - bounds.height();
		} else {
			scale = (bounds.height())/bitmap.getHeight();
			// A wide bitmap is centered horizontally within a span of bounds width plus 2*offset.
			scaledWidth = (bounds.width() + 2 * offset) - (scale * bitmap.getWidth());
			matrix.setScale(scale, scale);
			dx = originalBounds.left + scaledWidth/2f + originalBounds.width() - bounds.width();
			dy = originalBounds.top + offset + originalBounds.height() - bounds.height();
		}
		matrix.postTranslate(dx, dy);	
		return matrix;
	}
	
	
	/**
	 * Any other scale type, or an unmatched shape, returns an identity matrix.
	 */
	public Matrix getImageMatrix(ImageView.ScaleType scaleType, Bitmap bitmap, CropShape.ShapeKind shapeKind) {
		Matrix matrix = new Matrix();
		switch (scaleType) {
			case CENTER_CROP:
			switch (shapeKind) {
			case FULL_CIRCLE:
				applyScaleTypeMatrix(scaleType, matrix, bitmap);
				break;
			case HALF_CIRCLE:
				applyHalfShapeTranslation(matrix, bitmap, shapeKind);
				break;
			case QUARTER_CIRCLE:
				applyQuarterShapeTranslation(matrix, bitmap, shapeKind);
				break;
			default:
				break;
			}
				// This ends the outer CENTER_CROP case; without it control would fall into
				// FIT_CENTER.
				break;
			case FIT_CENTER:
				applyScaleTypeMatrix(scaleType, matrix, bitmap);
				break;
			default:
				break;
			}
		return matrix;
	}
}
