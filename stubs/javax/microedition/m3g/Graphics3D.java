/* Stand-in for JSR 184 (M3G) Graphics3D, for running MiroNex in MicroEmulator and in tests: clears a bound lcdui Graphics to the background colour, renders nothing. Not the real API. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    private static Graphics3D instance;

    private Object target;
    private boolean depthBuffer;
    private int hints;
    private Camera camera;
    private Transform cameraTransform;
    private int lightCount;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
        this.depthBuffer = depthBuffer;
        this.hints = hints;
    }

    public void releaseTarget() {
        this.target = null;
    }

    /**
     * With no lcdui Graphics bound this does nothing, where M3G throws IllegalStateException.
     */
    public void clear(Background background) {
        if (target instanceof Graphics) {
            Graphics g = (Graphics) target;
            int rgb = (background == null) ? 0 : (background.getColor() & 0xFFFFFF);
            int oldColor = g.getColor();
            g.setColor(rgb);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(oldColor);
        }
    }

    /**
     * Both render methods draw nothing in this stub, unlike M3G, which renders into the bound
     * target.
     */
    public void render(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance, Transform transform) {
    }

    public void render(World world, Transform transform) {
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform;
    }

    public void resetLights() {
        lightCount = 0;
    }

    public int addLight(Light light, Transform transform) {
        return lightCount++;
    }
}
