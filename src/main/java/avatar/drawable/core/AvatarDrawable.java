package avatar.drawable.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.gartevia.studios.swipeforfacebook.MyApplication;

import java.util.Collections;

import app.imagecrop.CropShape;

/**
 * A round avatar: a background circle showing as a ring around the image circle, which
 * app.imagecrop.CropShape draws. It has no intrinsic size, so it fills the bounds its view gives it.
 */
public class AvatarDrawable extends Drawable {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float borderWidth;
    private AvatarImage image;

    /** The colour is read through the application context; borderWidth is in dp. */
    public void setBackgroundColorRes(@ColorRes int colorRes, float borderWidth) {
        Context context = MyApplication.getAppContext();
        backgroundPaint.setColor(ContextCompat.getColor(context, colorRes));
        this.borderWidth = borderWidth * context.getResources().getDisplayMetrics().density;
        invalidateSelf();
    }

    public void setImage(AvatarImage image) {
        this.image = image;
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, backgroundPaint);
        if (image == null) return;

        float inner = Math.max(0f, radius - borderWidth);
        RectF circle = new RectF(bounds.exactCenterX() - inner, bounds.exactCenterY() - inner,
                bounds.exactCenterX() + inner, bounds.exactCenterY() + inner);
        // CropShape pads the bitmap by the item's ratio on each side.
        image.setRatio(image.getIconSize() > 0 ? Math.max(0f, inner - image.getIconSize() / 2f) : 0f);
        new CropShape(circle, arcPaint, textPaint, fillPaint, Collections.<Object>singletonList(image)).draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        arcPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
