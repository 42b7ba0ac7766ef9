/* Stand-in for JSR 184 (M3G) VertexBuffer, for running MiroNex in MicroEmulator and in tests: stores its arrays and colour. Not the real API. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    private VertexArray positions;
    private float positionScale;
    private float[] positionBias;
    private VertexArray[] texCoords = new VertexArray[2];
    private float[] texCoordScales = new float[2];
    private float[][] texCoordBiases = new float[2][];
    private int defaultColor;

    public VertexBuffer() {
    }

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        this.texCoordScales[index] = scale;
        this.texCoordBiases[index] = bias;
    }

    public void setDefaultColor(int argb) {
        this.defaultColor = argb;
    }
}
