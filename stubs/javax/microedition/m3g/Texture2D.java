/* Stand-in for JSR 184 (M3G) Texture2D, for running MiroNex in MicroEmulator and in tests: stores its image and settings. Not the real API. */
package javax.microedition.m3g;

public class Texture2D extends Object3D {

    public static final int FUNC_BLEND = 225;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    private Image2D image;
    private int wrapS;
    private int wrapT;
    private int blending;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        // Unlike M3G, this stub does not check for power-of-two image sizes.
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setWrapping(int s, int t) {
        this.wrapS = s;
        this.wrapT = t;
    }

    public void setBlending(int func) {
        this.blending = func;
    }
}
