package avatar.drawable.core;

import android.graphics.Bitmap;

import androidx.annotation.ColorInt;

import app.imagecrop.BitmapItem;

/**
 * The picture of an AvatarDrawable: a bitmap over a circle of the given colour. With an icon size
 * the bitmap is drawn at that size in the middle; without one it fills the circle.
 */
public class AvatarImage extends BitmapItem {

    private int iconSize;

    public AvatarImage(Bitmap bitmap, @ColorInt int color) {
        super(bitmap, color);
    }

    /** Size in px. */
    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }

    public int getIconSize() {
        return iconSize;
    }
}
