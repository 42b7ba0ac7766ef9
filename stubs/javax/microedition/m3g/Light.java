/* Stand-in for JSR 184 (M3G) Light, for running MiroNex in MicroEmulator and in tests: stores mode and intensity. Not the real API. */
package javax.microedition.m3g;

public class Light extends Object3D {

    public static final int DIRECTIONAL = 129;

    private int mode;
    private float intensity;

    /**
     * Starts with mode 0 and intensity 0, where M3G starts at OMNI and 1.0.
     */
    public Light() {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
