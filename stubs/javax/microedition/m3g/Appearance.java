/* Stand-in for JSR 184 (M3G) Appearance, for running MiroNex in MicroEmulator and in tests: stores texture and modes. Not the real API. */
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private Texture2D[] textures = new Texture2D[2];
    private PolygonMode polygonMode;
    private CompositingMode compositingMode;

    public Appearance() {
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }
}
