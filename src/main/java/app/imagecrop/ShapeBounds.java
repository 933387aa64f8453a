/*
 * Both methods throw NullPointerException on every call.
 */
package app.imagecrop;

import android.graphics.Rect;

public class ShapeBounds {
	public void setClipBounds(Rect boundsRect) {
		throw null;
	}
	
	public int getShape() {
		throw null;
	}
}
