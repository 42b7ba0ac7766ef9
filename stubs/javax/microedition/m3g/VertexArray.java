/* Stand-in for JSR 184 (M3G) VertexArray, for running MiroNex in MicroEmulator and in tests: keeps a copy of the vertex data. Not the real API. */
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    private int numComponents;
    private int componentSize;
    private short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numComponents = numComponents;
        this.componentSize = componentSize;
        this.values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * numComponents, numVertices * numComponents);
    }
}
