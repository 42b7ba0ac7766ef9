/*
 * Sorts a marker by its name prefix after the Mover parsing: "kd" gives a key with a two-bit flag
 * mask, "he" gives health, and "bo" gives boots by a 100 or 300 substring. Other names keep the
 * current kind.
 */
package MiroNex;

public final class MarkerParser extends Mover {

    public byte kind = 0;
    public short flags;
    /** kinds */
    public static final byte KIND_KEY = 0;
    public static final byte KIND_HEALTH = 1;
    public static final byte KIND_BOOTS_100 = 2;
    public static final byte KIND_BOOTS_300 = 3;

    public final void parseFlags (String name) {
        super.parseFlags(name);
        if (name.startsWith("kd")) {
            // If parseIntParam returns 2 for "kd" and 3 for "_k", bits 10 and 2 are set, giving
            // flags 0x404.
            kind = KIND_KEY;
            /** set one bit from the "kd" value (above bit 8) and one from the "_k" value */
            flags = (short) (1 << (parseIntParam(name, "kd") + 8) | 1 << (parseIntParam(name, "_k") - 1));
        } else if (name.startsWith("he")) {
            kind = KIND_HEALTH;
        } else if (name.startsWith("bo")) {
            if (name.indexOf("100") != -1) {
                kind = KIND_BOOTS_100;
            } else if (name.indexOf("300") != -1) {
                kind = KIND_BOOTS_300;
            }
        }
    }

}
