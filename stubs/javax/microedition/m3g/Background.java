/* Stand-in for JSR 184 (M3G) Background, for running MiroNex in MicroEmulator and in tests: stores the clear colour. Not the real API. */
package javax.microedition.m3g;

public class Background extends Object3D {

    private int color;

    public Background() {
    }

    public void setColor(int argb) {
        this.color = argb;
    }

    /**
     * Package-private here, unlike M3G's public getColor.
     */
    int getColor() {
        return color;
    }
}
