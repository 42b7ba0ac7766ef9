/* Stand-in for JSR 184 (M3G) Transform, for running MiroNex in MicroEmulator and in tests: real 4x4 matrix math. Not the real API. */
package javax.microedition.m3g;

public class Transform {

    /* Row-major: element (row, col) is m[row * 4 + col]; vectors are columns. */
    private float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int row = 0; row < 4; row++) {
            int r = row * 4;
            m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
        }
    }

    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        double len = Math.sqrt((double) qx * qx + (double) qy * qy + (double) qz * qz + (double) qw * qw);
        if (len == 0.0) {
            throw new IllegalArgumentException("quaternion is zero");
        }
        float x = (float) (qx / len);
        float y = (float) (qy / len);
        float z = (float) (qz / len);
        float w = (float) (qw / len);

        float[] r = new float[16];
        r[0] = 1.0f - 2.0f * (y * y + z * z);
        r[1] = 2.0f * (x * y - z * w);
        r[2] = 2.0f * (x * z + y * w);
        r[4] = 2.0f * (x * y + z * w);
        r[5] = 1.0f - 2.0f * (x * x + z * z);
        r[6] = 2.0f * (y * z - x * w);
        r[8] = 2.0f * (x * z - y * w);
        r[9] = 2.0f * (y * z + x * w);
        r[10] = 1.0f - 2.0f * (x * x + y * y);
        r[15] = 1.0f;
        postMultiply(r);
    }

    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException("length is not a multiple of 4");
        }
        for (int i = 0; i < vectors.length; i += 4) {
            float x = vectors[i];
            float y = vectors[i + 1];
            float z = vectors[i + 2];
            float w = vectors[i + 3];
            for (int row = 0; row < 4; row++) {
                int r = row * 4;
                vectors[i + row] = m[r] * x + m[r + 1] * y + m[r + 2] * z + m[r + 3] * w;
            }
        }
    }

    /* this = this * b */
    private void postMultiply(float[] b) {
        float[] result = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * b[k * 4 + col];
                }
                result[row * 4 + col] = sum;
            }
        }
        m = result;
    }
}
