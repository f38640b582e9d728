/*
 * A java.awt.Color subclass whose constructors pass straight through to Color's; the only
 * difference is that toString returns an empty string.
 */
package com.elratia.intermapper.flows;

import java.awt.Color;
import java.awt.color.ColorSpace;

public class LegendColor extends Color {
	private static final long serialVersionUID = 1L;

	public LegendColor(int rgb) {
		super(rgb);
	}

	public LegendColor(int rgba, boolean hasAlpha) {
		super(rgba, hasAlpha);
	}

	public LegendColor(int red, int green, int blue) {
		super(red, green, blue);
	}

	public LegendColor(float red, float green, float blue) {
		super(red, green, blue);
	}

	public LegendColor(ColorSpace colorSpace, float[] components, float alpha) {
		super(colorSpace, components, alpha);
	}

	public LegendColor(int red, int green, int blue, int alpha) {
		super(red, green, blue, alpha);
	}

	public LegendColor(float red, float green, float blue, float alpha) {
		super(red, green, blue, alpha);
	}

	@Override
	public String toString() {
		// Code that shows objects through toString, as default Swing cell renderers do, displays
		// this color with no text.
		return "";
	}
}
