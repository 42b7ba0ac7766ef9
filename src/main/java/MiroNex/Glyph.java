package MiroNex;

/**
 * one glyph of a sprite bank: where it stands in the bank image and its size
 */
final class Glyph {
	public int srcX;
	public int srcY;
	public int advance;
	public int width;
	public int height;

	Glyph(int x, int y, int advance, int height) {
		srcX = x;
		srcY = y;
		this.advance = advance;
		width = advance;
		this.height = height;
	}
}
