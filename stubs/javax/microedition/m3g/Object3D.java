/* Stand-in for JSR 184 (M3G) Object3D, for running MiroNex in MicroEmulator and in tests: base class with a user ID. Not the real API. */
package javax.microedition.m3g;

public abstract class Object3D {

    int userID;

    Object3D() {
    }

    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        return null;
    }

    public int animate(int worldTime) {
        return 0;
    }
}
