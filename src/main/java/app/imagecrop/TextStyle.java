/*
 * Text styling that defaults to a blue background and white text; the label stays null because
 * nothing assigns it.
 */
package app.imagecrop;

import android.graphics.Color;

public class TextStyle {
	private int backgroundColor = Color.BLUE;
	private int textColor = Color.WHITE;
	private String label;

	public TextStyle() {}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public String getLabel() {
		return label;
	}

	public int getTextColor() {
		return textColor;
	}

}
