package MiroNex;

import javax.microedition.lcdui.Image;

/**
 * bitmap images with glyph descriptions
 */
final class SpriteSet {
	public Image image;
	/**
	 * Glyphs are looked up by index into parts, for both size and drawing.
	 */
	public Glyph[] parts;

	private SpriteSet() {
	}

	SpriteSet(Image img, Glyph[] p) {
		image = img;
		parts = p;
	}
}
