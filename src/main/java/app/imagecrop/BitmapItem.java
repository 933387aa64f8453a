/*
 * Holds a bitmap, the background color painted behind it, and a ratio that defaults to 0 until the
 * chainable setRatio sets it.
 */
package app.imagecrop;

import android.graphics.Bitmap;

public class BitmapItem {

  private Bitmap bitmap;
  private int color;
  private float ratio;

  public BitmapItem(Bitmap bitmap, int color) {
    this.bitmap = bitmap;
    this.color = color;
  }

  public int getColor() {

    return color;
  }

  public BitmapItem setRatio(float ratio) {
    this.ratio = ratio;
    return this;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public float getRatio() {
    return ratio;
  }
}
