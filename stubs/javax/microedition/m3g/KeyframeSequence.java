/* Stand-in for JSR 184 (M3G) KeyframeSequence, for running MiroNex in MicroEmulator and in tests: only the duration read by Loader. Not the real API. */
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {

    private int duration;

    /**
     * Unlike M3G's public constructor, this one takes a userID and a duration.
     */
    KeyframeSequence(int userID, int duration) {
        this.userID = userID;
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
