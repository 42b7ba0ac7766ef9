package MiroNex;

import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Manages vertex, texture coordinate, index and face normal data
 * and builds an M3G mesh from them.
 */
public final class MeshData {

    /**
     * Vertices and texCoords are fixed-point values, divided by MainCanvas.fixedPointScale when
     * built. Normals hold three ints per triangle.
     */
    private short[] vertices;
    private int[] triangleIndices;
    private short[] texCoords;
    private int[] normals;
    private Appearance appearance;
    private TriangleStripArray strips;
    private Transform transform;
    private VertexBuffer vertexBuffer;
    /** mesh type: 0 and 1 get alpha blending, default 2 */
    public byte type = 2;
    /** mesh name */
    public String name;
    /** slope path points */
    public float[][] ascPoints;
    public float[][] descPoints;
    /** object location and rotation */
    public Orientation orientation;

    /**
     * Constructor
     */
    public MeshData () {
        transform = new Transform();
    }

    /**
     * Release all arrays
     */
    public final void releaseArrays () {
        // Keeps the built vertex buffer, strips and appearance, so render still works.
        // computeSlopePoints and extractSubmesh need these arrays and no longer work afterwards.
        vertices = null;
        texCoords = null;
        normals = null;
        triangleIndices = null;
        name = null;
        ascPoints = null;
        descPoints = null;
        orientation = null;
    }

    /**
     * Allocates space for texture coordinates
     * @param size texCoordArray size
     */
    public final void allocTexCoords (int size) {
        texCoords = new short[size];
    }

    /**
     * Getter
     */
    public final short[] getTexCoords () {
        return texCoords;
    }

    /**
     * Add coordinate to array of texture coordinates
     * @param index index
     * @param s texture coordinate
     * @param t texture coordinate
     */
    public final boolean setTexCoord (int index, short s, short t) {
        // Two shorts per index. Returns false rather than throwing when unallocated or out of
        // range.
        if (texCoords != null && (index << 1) + 1 < texCoords.length) {
            texCoords[index << 1] = s;
            texCoords[(index << 1) + 1] = t;
            return true;
        }
        return false;
    }

    /**
     * Setter
     */
    public final void setTexCoords (short[] texCoords) {
        this.texCoords = texCoords;
    }

    /**
     * Creates new array of triangle normals
     * @param size normal array size
     */
    public final void allocNormals (int size) {
        normals = new int[size];
    }

    /**
     * Getter
     */
    public final int[] getNormals () {
        return normals;
    }

    /**
     * Setter
     * @param normals face normals
     */
    public final void setNormals (int[] normals) {
        this.normals = normals;
    }

    /**
     * Set triangle normal
     * @param index index
     * @param nx value
     * @param ny value
     * @param nz value
     */
    public final boolean setFaceNormal (int index, int nx, int ny, int nz) {
        // Index counts triangles, three ints each. Returns false when unallocated or out of range.
        if (normals != null && index * 3 + 2 < normals.length) {
            normals[index * 3] = nx;
            normals[index * 3 + 1] = ny;
            normals[index * 3 + 2] = nz;
            return true;
        }
        return false;
    }

    /**
     * Allocate space for vertices
     * @param size vertex array size
     */
    public final void allocVertices (int size) {
        vertices = new short[size];
    }

    /** 
     * Getter 
     */
    public final short[] getVertices () {
        return vertices;
    }

    /** 
     * Setter 
     */
    public final void setVertices (short[] vertices) {
        this.vertices = vertices;
    }

    /**
     * Add vertex to array of vertices
     * @param index the vertex index
     * @param x the vertex x-coordinate
     * @param y the vertex y-coordinate
     * @param z the vertex z-coordinate
     */
    public final boolean setVertex (int index, short x, short y, short z) {
        // Index counts vertices, three shorts each, so index 4 fills slots 12 to 14.
        if (vertices != null && index * 3 + 2 < vertices.length) {
            vertices[index * 3] = x;
            vertices[index * 3 + 1] = y;
            vertices[index * 3 + 2] = z;
            return true;
        }
        return false;
    }

    /**
     * Allocate triangle vertex array
     * @param size size of index array
     */
    public final void allocIndices (int size) {
        triangleIndices = new int[size];
    }

    /**
     * Getter 
     */
    public final int[] getIndices () {
        return triangleIndices;
    }

    /**
     * Sets index
     * @param index index value
     * @param value index value
     */
    public final boolean setIndex (int index, int value) {
        if (triangleIndices != null && index < triangleIndices.length) {
            triangleIndices[index] = value;
            return true;
        }
        return false;
    }

    /** 
     * Setter 
     */
    public final void setIndices (int[] triangleIndices) {
        this.triangleIndices = triangleIndices;
    }

    /** 
     * Render all geometry 
     * @param g the 3d graphics object
     */
    public final int render (Graphics3D g) {
        // Without an orientation the mesh draws with its own transform, which stays identity.
        // buildMesh must have run first.
        if (orientation == null) {
            g.render(vertexBuffer, strips, appearance, transform);
        } else {
            g.render(vertexBuffer, strips, appearance, orientation.getTransform());
        }
        return 0;
    }

    /**
     * Builds mesh using current arrays
     * @param freeSrcRef release source arrays references
     */
    public final void buildMesh (boolean freeSrcRef) {
        // Each triangle becomes its own strip of three indices, so 12 indices give four strips.
        // The index count should be a multiple of three.
        appearance = new Appearance();
        /** 3 vertices in each strip */
        int stripLengths[] = new int[triangleIndices.length / 3];
        for (int i = 0; i < stripLengths.length; i++) {
            stripLengths[i] = 3;
        }
        strips = new TriangleStripArray(triangleIndices, stripLengths);
        vertexBuffer = new VertexBuffer();
        /** positions */
        VertexArray positionArray = new VertexArray(vertices.length / 3, 3, 2);
        positionArray.set(0, vertices.length / 3, vertices);
        vertexBuffer.setPositions(positionArray, 1f / MainCanvas.fixedPointScale, null);
        /** texCoords */
        if (texCoords != null && texCoords.length > 0 && TerrainLoader.texture != null) {
            VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
            texCoordArray.set(0, texCoords.length / 2, texCoords);
            vertexBuffer.setTexCoords(0, texCoordArray, 1f / MainCanvas.fixedPointScale, null);
            Texture2D texture = TerrainLoader.texture;
            // This changes the shared TerrainLoader texture, and so every mesh that uses it.
            texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_REPEAT);
            appearance.setTexture(0, texture);
        }

        PolygonMode polygonMode = new PolygonMode();
        /** cull back faces */
        polygonMode.setCulling(PolygonMode.CULL_BACK);
        appearance.setPolygonMode(polygonMode);

        // Type 1 needs TerrainLoader.texture loaded, since it reads its image. Alpha 0x80 makes
        // the default color half transparent, and FUNC_BLEND mixes it with a fresh texture.
        if (type == 1) {
            /** semi-transparent default color */
            vertexBuffer.setDefaultColor(0x80FAEFC8);
            CompositingMode mode = new CompositingMode();
            mode.setBlending(CompositingMode.ALPHA);
            appearance.setCompositingMode(mode);
            Texture2D miscTex = new Texture2D(TerrainLoader.texture.getImage());
            miscTex.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_REPEAT);
            miscTex.setBlending(Texture2D.FUNC_BLEND);
            appearance.setTexture(0, miscTex);
        } else if (type == 0) {
            CompositingMode mode = new CompositingMode();
            mode.setBlending(CompositingMode.ALPHA);
            appearance.setCompositingMode(mode);
        }
        /** free original arrays references */
        if (freeSrcRef) {
            // Normals and indices are kept. computeSlopePoints and extractSubmesh also need
            // vertices and texCoords, so run them before building with true.
            vertices = null;
            texCoords = null;
        }
        System.gc();
    }

    /**
     * Extract mesh triangles by indices 
     * @param triangleIndices triangle indices
     * @param meshes destination MeshData-array
     */
    public final void extractSubmesh (int[] triangleIndices, MeshData[] meshes) {
        // Argument values are triangle numbers, not vertex indices. Each triangle expands into
        // three unshared vertices indexed 0..n-1, so 4 triangles give 12 vertices: 36 position
        // shorts, 24 texture shorts and 12 indices.
        MeshData minimesh = new MeshData();
        minimesh.allocTexCoords(2 * triangleIndices.length * 3);
        minimesh.allocVertices(3 * triangleIndices.length * 3);
        minimesh.allocIndices(3 * triangleIndices.length);
        minimesh.name = name;
        int index = 0;
        for (int i = 0; i < triangleIndices.length; i++) {
            int triangle = triangleIndices[i];
            for (int k = 0; k < 3; k++) {
                /** index to vertex */
                int vertex = this.triangleIndices[triangle * 3 + k];
                minimesh.setIndex(index, index);
                /** set texture coord and vertex */
                minimesh.setTexCoord(index, texCoords[vertex << 1], texCoords[(vertex << 1) + 1]);
                minimesh.setVertex(index, vertices[vertex * 3], vertices[vertex * 3 + 1], vertices[vertex * 3 + 2]);
                index++;
            }
        }
        minimesh.type = type;
        // Built with true, so the copy keeps no source arrays. Only meshes[0] is written.
        minimesh.buildMesh(true);
        meshes[0] = minimesh;
    }

    /**
     * Computes slope path points
     */
    public final void computeSlopePoints () {
        // Any exception, including a null name or freed arrays, ends the method silently and keeps
        // whatever points were already set.
        try {
            /** names containing "_c" get no points */
            if (name.indexOf("_c") != -1) {
                return;
            }
            // This is checked after "_c". These names use only flat downward faces, and the
            // ascending points repeat their X and Z at the mesh's highest Y.
            if (name.indexOf("en") != -1) {
                /** get desc triangles */
                int[][] descFaces = MeshData.collectFaces(this, false, true);
                if (descFaces == null) {
                    return;
                }
                /** compute max height */
                int height = MeshData.maxHeight(this);
                int[][] ascFaces = new int[descFaces.length][3];
                for (int i = 0; i < descFaces.length; i++) {
                    /** set max height */
                    ascFaces[i][0] = descFaces[i][0];
                    ascFaces[i][1] = height;
                    ascFaces[i][2] = descFaces[i][2];
                }
                ascPoints = MeshData.toFloatPoints(ascFaces);
                /** set desc points */
                descPoints = MeshData.toFloatPoints(descFaces);
                return;
            }
            /** get desc and asc triangles */
            int[][] ascFaces;
            int[][] descFaces;
            // Names containing "asc" or "desc" take the sloped faces; all others take the flat
            // ones.
            if (name.indexOf("asc") != -1 || name.indexOf("desc") != -1) {
                ascFaces = collectFaces(this, true, false);
                descFaces = collectFaces(this, false, false);
            } else {
                ascFaces = collectFaces(this, true, true);
                descFaces = collectFaces(this, false, true);
            }
            /** copy lost array and equalize heights */
            if (descFaces == null && ascFaces != null) {
                // A missing side is rebuilt from the other: descending at the lowest vertex Y,
                // ascending at the highest. If both are missing, both point arrays stay null.
                descFaces = withHeight(ascFaces, false);
            } else if (ascFaces == null && descFaces != null) {
                ascFaces = withHeight(descFaces, true);
            }
            /** set asc and desc points */
            ascPoints = toFloatPoints(ascFaces);
            descPoints = toFloatPoints(descFaces);
        } catch (Exception ex) {
        }
    }

    /**
     * Converts integer array points to float array
     * @param intPoints integer array of points
     * @return array of floats
     */
    private static float[][] toFloatPoints (int[][] intPoints) {
        // Null passes through, so a missing face list yields missing points.
        if (intPoints == null) {
            return null;
        }
        float[][] floatPoints = new float[intPoints.length][3];
        /** convert */
        for (int i = 0; i < intPoints.length; i++) {
            for (int k = 0; k < 3; k++) {
                floatPoints[i][k] = (float) intPoints[i][k] / MainCanvas.fixedPointScale;
            }
        }
        return floatPoints;
    }

    /**
     * Finds the maximum vertex height of a mesh
     * @param source source data
     * @returns the maximum height value
     */
    private static int maxHeight (MeshData source) {
        // Vertex heights are shorts, so any vertex beats this starting value. An empty array
        // returns it unchanged.
        int maxHeight = Integer.MIN_VALUE + 1;
        short vertices[] = source.vertices;
        short height = 0;
        /** find */
        for (int i = 0; i < vertices.length / 3; i++) {
            if ((height = vertices[i * 3 + 1]) > maxHeight) maxHeight = height;
        }
        return maxHeight;
    }

    /**
     * Collects distinct vertices of the faces selected by their normals
     * @param source mesh
     * @param ascList upward (true) or downward (false) facing triangles
     * @param flatOnly true takes faces with small X and Z normal components, false the others
     * @return distinct vertex coordinates, or null if none
     */
    private static int[][] collectFaces (MeshData source, boolean ascList, boolean flatOnly) {
        /** get polygon normals */
        int[] normals = source.normals;
        // Assumes an unindexed layout: triangle i owns vertices i * 9 to i * 9 + 8, matching its
        // normal at i * 3.
        short[] vertices = source.vertices;
        Vector points = new Vector();
        /** compute per triangle */
        for (int i = 0; i < normals.length / 3; i++) {
            /** include only faces with a noticeable Y normal */
            if (normals[i * 3 + 1] != 0 && Math.abs(normals[i * 3 + 1]) > 20) {
                // The Y component must exceed 20 in magnitude, and its sign picks upward or
                // downward faces.
                if ((ascList && normals[i * 3 + 1] > 0) || (!ascList && normals[i * 3 + 1] < 0)) {
                    /** filter by the horizontal normal components */
                    for (int k = 0; k < 3; k++) {
                        // The test does not depend on k, so a rejected face is skipped at its
                        // first vertex.
                        if ((flatOnly && (Math.abs(normals[i * 3]) > 20 || Math.abs(normals[i * 3 + 2]) > 20)) ||
                                (!flatOnly && Math.abs(normals[i * 3]) <= 20 && Math.abs(normals[i * 3 + 2]) <= 20)) {
                            break;
                        }
                        /** on points */
                        int[] vertex = new int[3];
                        vertex[0] = vertices[i * 9 + k * 3];
                        vertex[1] = vertices[i * 9 + k * 3 + 1];
                        vertex[2] = vertices[i * 9 + k * 3 + 2];
                        if (points.size() == 0) {
                            points.addElement(vertex);
                        } else {
                            /** distinct only points */
                            boolean equal = false;
                            // A linear scan keeps exact duplicates out, so the cost grows with the
                            // square of the point count.
                            for (int n = 0; n < points.size(); n++) {
                                int[] array = (int[]) points.elementAt(n);
                                if (array[0] == vertex[0] && array[1] == vertex[1] && array[2] == vertex[2]) {
                                    equal = true;
                                    break;
                                }
                            }
                            if (!equal) {
                                points.addElement(vertex);
                            }
                        }
                    }
                }
            }
        }
        /** get from vector  */
        if (points.size() > 0) {
            // Null, not an empty array, means no face matched.
            int[][] intPoints = new int[points.size()][3];
            points.copyInto(intPoints);
            return intPoints;
        }
        return null;
    }

    /**
     * Recompute Y values for given face array
     * @param faceArray array of faces
     * @param max get height by maximum points value
     * @returns corrected height value array
     */
    private int[][] withHeight (int[][] faceArray, boolean max) {
        // X and Z are kept and Y is replaced, so (10, 5, 7) with a highest Y of 40 becomes (10,
        // 40, 7).
        int[][] newFaceArray = new int[faceArray.length][3];
        int height;
        if (max) {
            /** find max */
            height = MeshData.maxHeight(this);
        } else {
            /** find min */
            int minHeight = Integer.MAX_VALUE;
            // An empty vertex array leaves the height at Integer.MAX_VALUE.
            short vertices[] = this.vertices;
            short minY = 0;
            for (int i = 0; i < vertices.length / 3; i++) {
                if ((minY = vertices[i * 3 + 1]) < minHeight) {
                    minHeight = minY;
                }
            }
            height = minHeight;
        }
        for (int i = 0; i < faceArray.length; i++) {
            newFaceArray[i][0] = faceArray[i][0];
            newFaceArray[i][1] = height;
            newFaceArray[i][2] = faceArray[i][2];
        }
        return newFaceArray;
    }

    /**
     * Creates a copy of given points
     * @param source source points
     * @returns copy of points
     */
    public static float[][] copyPoints (float[][] source) {
        // Copies only the first three values of each row, so each row must hold at least three.
        float[][] target = new float[source.length][3];
        for (int i = 0; i < source.length; i++) {
            for (int k = 0; k < 3; k++) {
                target[i][k] = source[i][k];
            }
        }
        return target;
    }
}
