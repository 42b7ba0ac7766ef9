/*
 * Maps a scalar within range[0]..range[1] to base plus an offset plus a fraction of a span. Curve
 * 1 rises and curve 2 falls; any other curve ignores the scalar. With range {0,10}, base 1, spanX
 * 4 and scalar 2.5, curve 1 gives 2 and curve 2 gives 4.
 */
package MiroNex;

public final class ValueMapper {
	public byte curve;
	public float base;
	public float[] range;
	public byte flag;
	public byte type=2;
	public float spanX=0,spanY=0,offsetX=0,offsetY=0,extra=0;
	
	public final float mapX(float scalar) {
		if (curve == 1) {
			return base + offsetX + ((scalar - range[0]) / (range[1] - range[0]))
					* spanX;
		} else if (curve == 2) {
			return base + offsetX
					+ (1 - ((scalar - range[0]) / (range[1] - range[0]))) * spanX;
		}
		return base + offsetX;
	}

	public final float mapY(float scalar) {
		if (curve == 1) {
			return base + offsetY + ((scalar - range[0]) / (range[1] - range[0]))
					* spanY;
		} else if (curve == 2) {
			return base + offsetY
					+ (1 - ((scalar - range[0]) / (range[1] - range[0]))) * spanY;
		}
		return base + offsetY;
	}
}
