/* Stand-in for JSR 184 (M3G) World, for running MiroNex in MicroEmulator and in tests: holds the objects read by Loader. Not the real API. */
package javax.microedition.m3g;

public class World extends Object3D {

    private Object3D[] objects = new Object3D[4];
    private int count;

    World() {
    }

    void add(Object3D object) {
        if (object == this) {
            return;
        }
        if (count == objects.length) {
            Object3D[] bigger = new Object3D[count * 2];
            System.arraycopy(objects, 0, bigger, 0, count);
            objects = bigger;
        }
        objects[count++] = object;
    }

    void copyTo(World target) {
        for (int i = 0; i < count; i++) {
            target.add(objects[i]);
        }
    }

    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        for (int i = 0; i < count; i++) {
            Object3D found = objects[i].find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
