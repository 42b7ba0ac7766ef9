/* Stand-in for JSR 184 (M3G) Image2D, for running MiroNex in MicroEmulator and in tests: only the PNG size read by Loader. Not the real API. */
package javax.microedition.m3g;

public class Image2D extends Object3D {

    int width;
    int height;

    /**
     * Takes only a size, unlike M3G's public constructors, which also take a format and pixels.
     */
    Image2D(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
