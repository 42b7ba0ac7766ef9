/* Stand-in for JSR 184 (M3G) Camera, for running MiroNex in MicroEmulator and in tests: stores the perspective settings. Not the real API. */
package javax.microedition.m3g;

public class Camera extends Object3D {

    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
