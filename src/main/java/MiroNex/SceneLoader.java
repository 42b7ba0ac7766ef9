package MiroNex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class SceneLoader {
  /**
   * These counters are only ever incremented, so a second loadScene on the same instance adds to
   * them.
   */
  public int enTagCount = 0;           // total count of "en" tags
  public int specialTagCount = 0;      // total count of special tags
  public int movingTagCount = 0;       // total count of tags flagged _vert, _horiz or _rot
  public int staticTagCount = 0;       // total count of the other tags

  /**
   * Parses the binary scene file, populates `p_meshHash' with the meshes and `p_tagHash' with the tag data.
   * @return the texture file path, or an empty string if there is none
   * @throws Exception if the file cannot be read
   */
   public final String loadScene(String p_filename, Hashtable p_meshHash, Hashtable p_tagHash) throws Exception {

       int vers;
       String textureFile = "";
    InputStream binaryfile = null;
    try {
      binaryfile = this.getClass().getResourceAsStream(p_filename);
      // Input stream for reading binary data
      DataInputStream ds = new DataInputStream(binaryfile);
      // Validate the version numbers
      if ((vers = ds.readInt()) != 2)
        MiroNex.getInstance().showAlert("Incompatible scene version " + vers + ". Current version " + 2);

      // Unused header value
      String tmpString;
      int length;
      // Read and discarded to keep the stream aligned.
      ds.readInt();

      // Init the Vertex arrays.
      int vCount, iCount;
      // The header holds exactly one texture name record.
      for (int meshnm = 0; meshnm < 1; meshnm++) {
        // Read in the texture file.
        if ((length = ds.readInt()) > 0) {
          byte[] stringBuffer = new byte[length];
          for (int i = 0; i < length; i++) stringBuffer[i] = ds.readByte();
                        tmpString = new String(stringBuffer);
                        // A leading "/" makes getResourceAsStream resolve from the classpath root
                        // rather than this class's package. For example, "tex" becomes "/tex.png".
                        if (!tmpString.startsWith("/"))
                        {
                            tmpString = "/" + tmpString;
                        }
                        textureFile = tmpString + ".png";
        }
      }

      // Mesh count
      int meshC = ds.readInt();
    
      // Loop through the mesh count
      for (int meshnm = 0; meshnm < meshC; meshnm++) {
        // Read in and check whether we need to use this TAG.
        if ((length = ds.readInt()) > 0) {
          byte[] stringBuffer = new byte[length];
          for (int i = 0; i < length; i++) stringBuffer[i] = ds.readByte();
          tmpString = new String(stringBuffer);
        }
        else
          tmpString = "";
        
        // Any name containing "_c" is a tag with a position and quaternion, not mesh data. The
        // reads in the two branches must match the file layout exactly.
        if (tmpString.indexOf("_c") == -1)
        {
           // Create a mesh
          MeshData newMesh = new MeshData();
          newMesh.name = tmpString;
          
          // Read in vertex data as shorts.
          vCount = ds.readInt();
          short vertices[] = new short[vCount * 3];
    
          for (int i = 0; i < vCount; i++) for (int j = 0; j < 3; j++) vertices[i * 3 + j] = ds.readShort();
    
          // Read in texture coordinate data as shorts.
          iCount = ds.readInt();
          short textcoord[] = new short[iCount<<1];
    
          for (int i = 0; i<textcoord.length; i++) textcoord[i] = ds.readShort();
    
          // Read normal data as shorts.
          iCount = ds.readInt();
          short normals[] = new short[iCount * 3];
    
          for (int i = 0; i < normals.length; i++) normals[i] = ds.readShort();
    
          // Allocate triangle buffers
          iCount = ds.readInt();
    
          // Triangles are stored de-indexed: each corner gets its own vertex and texture
          // coordinate copy, and the index buffer is the identity.
          newMesh.allocIndices(iCount);
          newMesh.allocTexCoords(iCount<<1);
          newMesh.allocVertices(iCount * 3);
    
          // Load the index table.
          for (int i = 0; i < iCount; i++) {
            newMesh.setIndex(i, i);
    
            // Load all the verticies into the arrays
            int curVertex = ds.readInt();
            // Each index addresses an xyz triple, so index 5 reads vertices[15..17].
            curVertex = curVertex * 3;
            newMesh.setVertex(i, vertices[curVertex], vertices[curVertex + 1], vertices[curVertex + 2]);
    
            // Load all the texture co-ordinate into the arrays.
            int curText = ds.readInt();
            // Two shorts per texture coordinate, so index k reads entries 2k and 2k + 1.
            newMesh.setTexCoord(i, (textcoord[curText<<1]), textcoord[(curText<<1)+1]);
          }
    
          // Load face normals
          iCount = ds.readInt();
          // A second count follows the corners. It gives one normal per face, each an index into
          // the normals table.
          newMesh.allocNormals(iCount * 3);
    
          // Face normals: indices into the normals table.
          for (int i = 0; i < iCount; i++) {
            int curNormal = ds.readInt();
            curNormal = curNormal * 3;
            newMesh.setFaceNormal(i, normals[curNormal], normals[curNormal + 1], normals[curNormal + 2]);
          }
          
          p_meshHash.put(newMesh.name, newMesh);
        }
        else     // We're a tag
        {
          int ttX = ds.readInt();
          int ttY = ds.readInt();
          int ttZ = ds.readInt();
          
          int rtX = ds.readInt();
          int rtY = ds.readInt();
          int rtZ = ds.readInt();
          int rtW = ds.readInt();
          
          // Values are stored as fixed point ints.
          float[] tagPos = new float[]{(float) ttX / MainCanvas.fixedPointScale,
                                      (float) ttY / MainCanvas.fixedPointScale,
                                      (float) ttZ / MainCanvas.fixedPointScale};
          // Stored as x, y, z, w, each scaled the same way as the position.
          float[] tagQuat = new float[]{(float) rtX / MainCanvas.fixedPointScale,
                                      (float) rtY / MainCanvas.fixedPointScale,
                                      (float) rtZ / MainCanvas.fixedPointScale,
                                      (float) rtW / MainCanvas.fixedPointScale};
          // Checks run in order, so a name containing both "en" and "bo" counts only as "en".
          if (tmpString.indexOf("en") != -1) enTagCount++;
          else if ((tmpString.indexOf("bo") != -1) ||
                  (tmpString.indexOf("he") != -1) ||
                  (tmpString.indexOf("kd") != -1)) specialTagCount++;
          else if (TerrainLoader.isStatic(tmpString)) staticTagCount++;
          else movingTagCount++;
          // A repeated name replaces the earlier entry in the table but is still counted.
          p_tagHash.put(tmpString, new float[][]{tagPos, tagQuat});
        }
      }     // end for each mesh
      
      // close the streams and readers.
      binaryfile.close();
    }
    catch (IOException e) {
      // A truncated file ends in EOFException, an IOException, so it surfaces as this exception.
      throw new Exception("Error parsing binary files");
    }
    return textureFile;
  }
  
  public final Hashtable loadPaths(String p_filename) {
    Hashtable paths = new Hashtable();
    DataInputStream ds;
    int vers, meshC;
    InputStream binaryfile = null;
    try {
      // A version mismatch only raises an alert, and parsing continues.
      binaryfile = this.getClass().getResourceAsStream(p_filename);
      // Input stream for reading binary data
      ds = new DataInputStream(binaryfile);
      // Validate the version numbers
      if ((vers = ds.readInt()) != 1)
        MiroNex.getInstance().showAlert("Incompatible mesh version " + vers + ". Current version " + 1);

      // Unused header value
      ds.readInt();

      // Path count
      meshC = ds.readInt();
      for (int pathNm = 0; pathNm < meshC; pathNm++)
      {
        // Each TrackPath consumes its own record from the stream, so the count must match the
        // records that follow.
        TrackPath p = new TrackPath(ds);
        paths.put(p.name, p);
      }

      binaryfile.close();
    }
    catch (IOException IOe) {
      // Any read error discards every path already read.
      paths = null;
    }
    return paths;
  }
}
