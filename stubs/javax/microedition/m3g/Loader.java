/* Stand-in for JSR 184 (M3G) Loader, for running MiroNex in MicroEmulator and in tests: reads PNG sizes and the M3G file container (World and KeyframeSequence only). Not the real API. */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public class Loader {

    private static final int[] PNG_SIGNATURE = {
        0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };

    private static final int[] M3G_IDENTIFIER = {
        0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };

    private static final int TYPE_KEYFRAME_SEQUENCE = 19;
    private static final int TYPE_WORLD = 22;

    private Loader() {
    }

    /**
     * Always returns a one-element array, while M3G returns all root objects of the file; names
     * are only looked up as class resources, whereas M3G also opens other URIs.
     */
    public static Object3D[] load(String name) throws IOException {
        byte[] data = readResource(name);
        if (startsWith(data, PNG_SIGNATURE)) {
            return new Object3D[] { loadPng(data) };
        }
        if (startsWith(data, M3G_IDENTIFIER)) {
            return new Object3D[] { loadM3G(data) };
        }
        throw new IOException("Not a PNG or M3G file: " + name);
    }

    private static byte[] readResource(String name) throws IOException {
        InputStream in = null;
        Object midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet != null) {
            in = midlet.getClass().getResourceAsStream(name);
        }
        if (in == null) {
            in = Loader.class.getResourceAsStream(name);
        }
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static boolean startsWith(byte[] data, int[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if ((data[i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads only width and height from the header; the pixels are not decoded, unlike M3G.
     */
    private static Image2D loadPng(byte[] data) throws IOException {
        if (data.length < 24) {
            throw new IOException("PNG too short");
        }
        return new Image2D(readIntBE(data, 16), readIntBE(data, 20));
    }

    private static int readIntBE(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    private static World loadM3G(byte[] data) throws IOException {
        World world = null;
        World kept = new World(); /* collects kept objects until the World is known */

        int pos = M3G_IDENTIFIER.length;
        while (pos < data.length) {
            int sectionStart = pos;
            int compression = readByte(data, pos, data.length);
            // M3G accepts zlib-compressed sections; this stub rejects any compressed section.
            if (compression != 0) {
                throw new IOException("Compressed M3G sections are not supported");
            }
            int totalLength = readLength(data, pos + 1, data.length);
            int uncompressedLength = readLength(data, pos + 5, data.length);
            if (totalLength < uncompressedLength + 13 || totalLength > data.length - sectionStart) {
                throw new IOException("Bad M3G section length");
            }
            int objectPos = sectionStart + 9;
            int objectsEnd = objectPos + uncompressedLength;
            while (objectPos < objectsEnd) {
                int type = readByte(data, objectPos, objectsEnd);
                int length = readLength(data, objectPos + 1, objectsEnd);
                int start = objectPos + 5;
                int end = start + length;
                if (length > objectsEnd - start) {
                    throw new IOException("M3G object runs past its section");
                }
                // Only keyframe sequences and worlds are read; all other object types are skipped,
                // where M3G builds every object.
                if (type == TYPE_KEYFRAME_SEQUENCE) {
                    kept.add(readKeyframeSequence(data, start, end));
                } else if (type == TYPE_WORLD) {
                    World w = new World();
                    // A World keeps only its user ID here; its children and other fields are not
                    // read, unlike M3G.
                    w.userID = readInt(data, start, end);
                    if (world == null) {
                        world = w;
                    }
                    kept.add(w);
                }
                objectPos = end;
            }
            pos = sectionStart + totalLength;
        }

        if (world == null) {
            world = new World();
        }
        kept.copyTo(world);
        return world;
    }

    private static KeyframeSequence readKeyframeSequence(byte[] data, int pos, int end) throws IOException {
        int userID = readInt(data, pos, end);
        pos += 4;
        int trackCount = readLength(data, pos, end);
        pos += 4;
        pos = skip(pos, trackCount, 4, end);
        int parameterCount = readLength(data, pos, end);
        pos += 4;
        for (int i = 0; i < parameterCount; i++) {
            pos += 4; /* parameterID */
            int byteCount = readLength(data, pos, end);
            pos += 4;
            pos = skip(pos, byteCount, 1, end);
        }
        pos += 3; /* interpolation, repeatMode, encoding */
        int duration = readInt(data, pos, end);
        return new KeyframeSequence(userID, duration);
    }

    private static int skip(int pos, int count, int size, int end) throws IOException {
        if (count > (end - pos) / size) {
            throw new IOException("M3G object data is truncated");
        }
        return pos + count * size;
    }

    private static int readByte(byte[] data, int pos, int end) throws IOException {
        if (pos < 0 || pos >= end) {
            throw new IOException("M3G data is truncated");
        }
        return data[pos] & 0xFF;
    }

    /* uint32 little-endian, returned as its 32 bits */
    private static int readInt(byte[] data, int pos, int end) throws IOException {
        if (pos < 0 || pos > end - 4) {
            throw new IOException("M3G data is truncated");
        }
        return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8)
                | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 3] & 0xFF) << 24);
    }

    /* uint32 little-endian used as a length or count; must fit in an int */
    private static int readLength(byte[] data, int pos, int end) throws IOException {
        int value = readInt(data, pos, end);
        if (value < 0) {
            throw new IOException("M3G length too large");
        }
        return value;
    }
}
