/* Stand-in for JSR 184 (M3G) TriangleStripArray, for running MiroNex in MicroEmulator and in tests: keeps copies of the strips. Not the real API. */
package javax.microedition.m3g;

public class TriangleStripArray {

    private int[] indices;
    private int[] stripLengths;

    /**
     * Unlike M3G, strip lengths and index ranges are not checked.
     */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices.clone();
        this.stripLengths = stripLengths.clone();
    }
}
