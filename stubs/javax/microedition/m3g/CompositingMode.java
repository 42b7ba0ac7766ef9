/* Stand-in for JSR 184 (M3G) CompositingMode, for running MiroNex in MicroEmulator and in tests: stores the blending mode. Not the real API. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;

    private int blending;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        this.blending = mode;
    }
}
