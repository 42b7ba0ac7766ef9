/*
 * Places an M3G perspective camera from an Orientation's position and quaternion, with an optional
 * vertical sway: startSway records a start time and amplitude, and each applySway call then adds a
 * fading half-sine offset to the orientation's height, so calling it before render moves the
 * camera that frame.
 */
package MiroNex;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class CameraRig {

    /** camera object */
    private static Camera camera;
    /** transform object */
    private Transform cameraTransform;
    /** orientation object */
    public Orientation orientation;

    public TrackPath path;
    private int startTime;
    private int period = 500;
    private float amplitude = .05f;

    /**
     * Constructor
     */
    public CameraRig () {
        orientation = new Orientation();
        // Static, so each new rig replaces the camera for every instance; the vertical field of
        // view is 65 degrees times screen height over width.
        camera = new Camera();
        /** initialize perspective and transform */
        camera.setPerspective(65.0f * MainCanvas.screenHeight / MainCanvas.screenWidth, (float) MainCanvas.screenWidth / MainCanvas.screenHeight, .01f, 31.9f);
        cameraTransform = new Transform();
    }

    /**
     * Setup M3G camera
     * @param g M3G graphics object
     */
    public final void render (Graphics3D g) {
        cameraTransform.setIdentity();
        cameraTransform.postTranslate(orientation.getPosition()[0], orientation.getPosition()[1], orientation.getPosition()[2]);
        cameraTransform.postRotateQuat(orientation.getQuaternion()[0], orientation.getQuaternion()[1], orientation.getQuaternion()[2], orientation.getQuaternion()[3]);
        g.setCamera(camera, cameraTransform);
    }

    public final void startSway (float amplitd) {
        startTime = MainCanvas.currentTimeMs();
        amplitude = amplitd;
    }

    public final void applySway (float curElevation) {
        float elevation = 0;
        int deltaTime =  MainCanvas.currentTimeMs() - startTime;
        int remaining = (startTime + period - MainCanvas.currentTimeMs());
        if (deltaTime > 0 && deltaTime < period) {
            // Example with period 500, amplitude .05 and deltaTime 250: remaining is 250 and
            // sin(1.57) is about 1, giving 250 * .05 / 1000 = .0125.
            elevation = (float) (remaining * amplitude * Math.sin((float) (deltaTime * 6.28) / 1000.0f)) / 1000.0f;
        }
        // The offsets are added to the Y already stored, so each call builds on the height left by
        // the previous one.
        orientation.setHeight(orientation.getPosition()[1] + curElevation + elevation);
    }
}
