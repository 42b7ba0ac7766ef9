/* Stand-in for JSR 184 (M3G) PolygonMode, for running MiroNex in MicroEmulator and in tests: stores the culling mode. Not the real API. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    public static final int CULL_BACK = 160;

    private int culling;

    public PolygonMode() {
    }

    public void setCulling(int mode) {
        this.culling = mode;
    }
}
