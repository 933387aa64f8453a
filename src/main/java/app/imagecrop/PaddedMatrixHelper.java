/*
 * Works like MatrixHelper but shrinks each scale by a padding inset, and the full and half shapes
 * can be centered vertically when fromCenter is set. Only CENTER_CROP yields a non-identity
 * matrix; every other scale type returns identity. The quarter path places a wide bitmap inside
 * the square inscribed in a circle of diameter equal to the bounds width.
 */
package app.imagecrop;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

public class PaddedMatrixHelper {
	
	/**
	 * Subtracted twice from the span used to work out the scale, which leaves an inset on both
	 * sides.
	 */
	private float padding;
	
	private RectF bounds;
	
	private float offset;
	
	public PaddedMatrixHelper(RectF bounds, float offset, float padding) {
		this.bounds = bounds;
		this.offset = offset;
		this.padding = padding;
	}
	
	private void applyShapeTranslation(Matrix matrix, Bitmap bitmap, CropShape.ShapeKind shapeKind) {
		float scale;
		float dx = 0, dy = 0;
		// bounds.width()/2.828 is half the side of the square inscribed in a circle of diameter
		// width. For width 400 this gap is 200 - 141.4 = 58.6.
		float verticalOffset = bounds.width()/2f - bounds.width()/2.828f;
		if (bitmap.getHeight() > bitmap.getWidth()) {
			// Tall bitmap: its width maps to (W - 2p)/2. For example W=400 and p=10 give a
			// 190px-wide bitmap.
			scale = (bounds.width() - padding*2)/ (bitmap.getWidth()*2);
			matrix.setScale(scale, scale);
			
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
					dx = bounds.width()/2f + offset;
					dy = bounds.height()/2f + offset;
					break;
				case 2:
					dx = offset;
					dy = bounds.height()/2f + offset;
					break;
				default:
					break;
			}
		} else {
			// Wide bitmap: its height maps to H/2.828 - 2p. For H=400 and p=10 that is 121.4.
			scale = (bounds.height()/2.828f - 2*padding)/bitmap.getHeight();
			// Indices 1 and 2 are inset from the left by verticalOffset; 3 and 4 start at the
			// horizontal midline. All are padded.
			switch (shapeKind.getIndex()) {
				case 2:
					dx = padding + verticalOffset;
					dy = bounds.height()/2f + offset + padding;
					break;
				case 3:
					dx = bounds.width()/2f + padding;
					dy = padding + verticalOffset + offset;
					break;
				case 4:
					dx = bounds.width()/2f + padding;
					dy = bounds.height()/2f + padding + offset;
					break;
				case 1:
					dx = verticalOffset + padding;
					dy = verticalOffset + padding + offset;
					break;
				default:
					break;
			}
			matrix.setScale(scale, scale);
		}
		matrix.postTranslate(bounds.left + dx, bounds.top + dy);
	}
	
	/**
	 * fromCenter only affects the wide branch. For example W=H=400, p=10 and a 400x200 bitmap give
	 * scale 0.45 and size 180x90. Index 1 gets dx = 10 + offset (center 100), and fromCenter gives
	 * dy = 155.
	 */
	private void applyHalfShapeTranslation(Matrix matrix, Bitmap bitmap, CropShape.ShapeKind shapeKind, boolean fromCenter) {
		float dx, dy, scaledWidth, scale;
		dy = 0;
		if (bitmap.getWidth() < bitmap.getHeight()) {
			scale = (bounds.width() - 2*padding) / bitmap.getWidth();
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
			scale = (bounds.width()/2f - 2*padding)/ bitmap.getWidth();
			
			switch (shapeKind.getIndex()) {
				case 1:
					scaledWidth = scale * bitmap.getWidth() - bounds.width()/2f;
					break;
				default:
					scaledWidth = (scale * bitmap.getWidth()) - bounds.width()*3/2f;
					break;
			}
			dx = (scaledWidth * -1)/2f + offset;
			
			if (fromCenter)
				dy = (bounds.height() - (scale * bitmap.getHeight()))/2f;
			matrix.setScale(scale, scale);
			matrix.postTranslate(bounds.left + dx, bounds.top + offset + dy);
		}
	}
	
	/**
	 * Tall bitmaps are inset by padding horizontally. Wide ones are centered horizontally, and
	 * there fromCenter gives dy = (H - (H - 2p))/2 = p.
	 */
	private void applyCenterCropMatrix(Matrix matrix, Bitmap bitmap, boolean fromCenter) {
		float scale;
		float dx, dy = 0;
		if (bitmap.getHeight() > bitmap.getWidth()) {
			scale = (bounds.width() - 2*padding)/ bitmap.getWidth();
			matrix.setScale(scale, scale);
			if (fromCenter)
				dy = (bounds.height() - (scale * bitmap.getHeight()))/2f;
			matrix.setScale(scale, scale);
			dx = bounds.left + padding;
		} else {
			scale = (bounds.height() - 2*padding)/bitmap.getHeight();
			float scaledWidth = bounds.width() - (scale * bitmap.getWidth());
			if (fromCenter)
				dy = (bounds.height() - (scale * bitmap.getHeight()))/2f;
			matrix.setScale(scale, scale);
			dx = bounds.left + scaledWidth/2f;
		}
		matrix.postTranslate(dx, bounds.top + dy);	
	}
	
	/**
	 * FIT_CENTER has no case here, so it returns an identity matrix.
	 */
	public Matrix getImageMatrix(ImageView.ScaleType scaleType, Bitmap bitmap, CropShape.ShapeKind shapeKind, boolean fromCenter) {
		Matrix matrix = new Matrix();
		switch (scaleType) {
			case CENTER_CROP:
			switch (shapeKind) {
			case FULL_CIRCLE:
				applyCenterCropMatrix(matrix, bitmap, fromCenter);
				break;
			case HALF_CIRCLE:
				applyHalfShapeTranslation(matrix, bitmap, shapeKind, fromCenter);
				break;
			case QUARTER_CIRCLE:
				applyShapeTranslation(matrix, bitmap, shapeKind);
				break;
			default:
				break;
			}
				// This ends CENTER_CROP so control does not reach the default case.
				break;
			default:
				break;
			}
		return matrix;
	}
}
