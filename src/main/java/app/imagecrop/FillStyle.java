/*
 * Mutable holder for a bitmap, a shader and a scale type; CropShape reads only the shader.
 */
package app.imagecrop;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.widget.ImageView;

public class FillStyle {

  public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
  public Bitmap bitmap;
  public Shader shader;
}
