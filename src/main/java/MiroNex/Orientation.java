package MiroNex;

import javax.microedition.m3g.Transform;

/**
 * Holds a rotation quaternion with its euler angles and a position,
 * and keeps a transform built from them.
 */
public final class Orientation {

    /** euler angles */
    private float angleX;
    private float angleY;
    private float angleZ;
    /** rotation quaternion */
    private float[] quaternion = { 0, 0, 0, 1 };
    /** position vector */
    private float[] position = { 0, 0, 0 };
    /** transform object */
    private Transform transform = new Transform();

    /**
     * Constructor
     */
    public Orientation () {
        updateTransform();
    }

    /**
     * Sets heading; only the Y angle is used
     * @param angleX rotation X
     * @param angleY rotation Y
     * @param angleZ rotation Z
     */
    public final void setHeading (float angleX, float angleY, float angleZ) {
        // X and Z are ignored. setQuaternion then recomputes all three angles from the yaw-only
        // quaternion.
        this.quaternion = MathUtils.eulerToQuat(0.0f, angleY, 0.0f);
        setQuaternion(quaternion);
        updateTransform();
    }

    /**
     * Sets position vector
     * @param position position
     */
    public final void setPosition (float position[]) {
        // Stores the caller's array, not a copy. Later writes to it, and setHeight, change the
        // shared array, and the transform only follows on the next update.
        this.position = position;
        updateTransform();
    }

    /**
     * Sets height position value
     * @param height height
     */
    public final void setHeight (float height) {
        position[1] = height;
        updateTransform();
    }

    /**
     * Sets quaternion
     * @param quaternion quaternion
     */
    public final void setQuaternion (float quaternion[]) {
        this.quaternion = quaternion;

        /** compute euler values of quaternion */
        float rotation[] = new float[3];
        MathUtils.quatToEuler(quaternion, rotation);
        // % 360 keeps the sign, so -370 becomes -10 and angles stay between -360 and 360.
        this.angleX = rotation[0] % 360;
        this.angleY = rotation[1] % 360;
        this.angleZ = rotation[2] % 360;

        updateTransform();
    }

    /**
     * Sets position and quaternion simultaneously
     * @param position position
     * @param quaternion quaternion
     */
    public final void setPositionAndQuaternion (float position[], float quaternion[]) {
        this.position = position;
        this.quaternion = quaternion;

        /** compute euler values of quaternion */
        float rotation[] = new float[3];
        MathUtils.quatToEuler(quaternion, rotation);
        this.angleX = rotation[0] % 360;
        this.angleY = rotation[1] % 360;
        this.angleZ = rotation[2] % 360;

        updateTransform();
    }

    /**
     * Increment angleX by given value
     * @param angle angle
     */
    public final void addAngleX (float angle) {
        this.angleX += angle;
        this.angleX %= 360;
        // Rebuilds the quaternion from all three stored angles, replacing any rotation that was
        // set directly.
        this.quaternion = MathUtils.eulerToQuat(angleX, angleY, angleZ);
        updateTransform();
    }

    /**
     * Increment angleY by given value
     * @param angle angle
     */
    public final void addAngleY (float angle) {
        this.angleY += angle;
        this.angleY %= 360;
        this.quaternion = MathUtils.eulerToQuat(angleX, angleY, angleZ);
        updateTransform();
    }

    /** updates transform */
    private void updateTransform () {
        // Translate then rotate, so the object turns about its own origin at position.
        this.transform.setIdentity();
        this.transform.postTranslate(position[0], position[1], position[2]);
        this.transform.postRotateQuat(quaternion[0], quaternion[1], quaternion[2], quaternion[3]);
    }

    /** getters */
    public final float[] getQuaternion () {
        // Returns the internal array. Writing to it skips updateTransform until the next setter
        // runs.
        return quaternion;
    }

    public final float[] getPosition () {
        return position;
    }

    public final Transform getTransform () {
        return transform;
    }

    public final Transform getRotationTransform () {
        // Each call makes a new transform that holds the rotation only.
        Transform rotation = new Transform();
        rotation.postRotateQuat(quaternion[0], quaternion[1], quaternion[2], quaternion[3]);
        return rotation;
    }
}
