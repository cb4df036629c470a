/*
 * Creates three plain system fonts once at class load, derives small-font metrics from them, and
 * keeps a shared table of sixteen colors in 0xRRGGBB form.
 */
package game.res;

import javax.microedition.lcdui.Font;

public final class Styles {
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);

	public static final int smallFontHeight = smallFont.getHeight() - 1;

	/**
	 * Measured on one CJK character, so it gives the advance of a full-width glyph in the small
	 * font.
	 */
	public static final int wideCharWidth = smallFont.stringWidth("宽");

	private static final int baseline = smallFont.getBaselinePosition();

	public static final int colors[] = { 0xffff, 0x0, 0xff, 0xff00ff, 0x808080,
			0x8000, 0xff00, 0x800000, 0x80, 0x808000, 0x800080, 0xff0000,
			0xc0c0c0, 0x8080, 0xffffff, 0xffff00 };
}
