/*
 * Builds a track level's geometry and gameplay objects and serves them per path step while the
 * game runs. load reads a scene through SceneLoader into a name-to-mesh table and a table of
 * placements, and cuts the camera path into one quad per step. It then turns marked placements
 * into enemies, items, movers and trigger volumes, merges the remaining static placements into two
 * world-space mesh layers, and sorts every layer and object into per-step buckets, so each frame
 * only scans one step. At play time obstaclesAt stores chunkIndex from the hero position, and
 * triggerAt, enemiesAt, itemsAt, activeEnemies, update and the object half of renderChunk all read
 * the value it last stored. loadPulses instead loads a scene of pulse, fire and fixed meshes for
 * render, and release drops all of it.
 */
package MiroNex;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * One instance holds either a built level from load or a pulse scene from loadPulses; texture and
 * currentMesh are static and so shared by every instance.
 */
public final class TerrainLoader {
   /**
    * Canvas that receives loading progress through its progress field and showLoading; bind
    * replaces it and release clears it.
    */
   private MainCanvas view;
   /**
    * Hero-path length covered by one step: 1.5 on level 9, otherwise 1. Dividing a path position
    * by it gives the step, so position 4.6 on level 9 lands in step 3.
    */
   private float scale = 1.0F;
   private TrackPath cameraPath;
   private TrackPath heroPath;
   private int pulseAngle;
   /**
    * Terrain submeshes indexed [layer][step]. Layer 1 holds placements whose names contain "_t"
    * plus the fire copies, layer 0 the rest, and a cell stays null when no triangle touches that
    * step.
    */
   private MeshData[][] chunks;
   /**
    * Movers bucketed by camera-path step; a mover reaching several steps is listed in each, and
    * every row is created, possibly empty.
    */
   private Mover[][] obstacles;
   /**
    * Trigger volumes bucketed by step in the same way as obstacles.
    */
   private ValueMapper[][] triggers;
   /**
    * Flat enemy list filled by parseMeshes; load clears it once enemyChunks holds the references.
    */
   private Enemy[] enemies;
   private Enemy[][] enemyChunks;
   /**
    * Flat item list; itemChunks and itemTaken address its entries by index.
    */
   private MarkerParser[] items;
   /**
    * Parallel to items: set by markItemTaken, reset by bind.
    */
   private boolean[] itemTaken;
   /**
    * Per-step indices into items; a row stays null when no item reaches that step, and every
    * reader checks for that.
    */
   private int[][] itemChunks;
   /**
    * World positions of placements whose names start with "li"; render draws a fire frame at each.
    */
   private float[][] spawnPoints;
   /**
    * Fire animation frames cycled by render; empty slots are skipped.
    */
   private MeshData[] fireMeshes;
   /**
    * Name-to-template table from SceneLoader; needed only while building and set to null when a
    * load finishes.
    */
   private Hashtable meshes = new Hashtable();
   /**
    * Scratch reference used while registering particle templates.
    */
   private static MeshData currentMesh;
   /**
    * Merged static layers built by loadPulses; render draws them in order until the first null.
    */
   private MeshData[] fixedMeshes;
   /**
    * Pulse meshes indexed by the number in their "pp" name, 1 to 10; slot 0 is never filled.
    */
   private MeshData[] pulseMeshes;
   /**
    * Fire frame counter, advanced in render when more than 70 ms have passed since lastTime.
    */
   private int fireFrame = 0;
   private int lastTime = 0;
   /**
    * True after load and false after loadPulses; buildMeshes adds a fire1 copy at each li
    * placement only when it is true.
    */
   private boolean isGame;
   /**
    * Current step, written only by obstaclesAt; the other per-frame lookups and object rendering
    * read whatever value it left.
    */
   private int chunkIndex = 0;
   public static Texture2D texture;

   /**
    * Stores the canvas only; nothing is loaded until load or loadPulses runs.
    */
   public TerrainLoader(MainCanvas canvas) {
      this.view = canvas;
   }

   /**
    * Each stage needs the one before: parseMeshes reads slope points computed by resetMeshes and
    * removes the placements it consumes, buildMeshes merges what static placements are left, and
    * the per-step bucketing needs both the frustums and the parsed objects. Any exception ends the
    * sequence with an alert and leaves the fields built so far in place.
    */
   public final void load(String scenePath, TrackPath cameraTrack, TrackPath heroTrack) {
      try {
         if(MainCanvas.currentLevel == 9) {
            this.scale = 1.5F;
         } else {
            this.scale = 1.0F;
         }

         this.isGame = true;
         this.view.progress = 0;
         this.view.showLoading(0);
         this.cameraPath = cameraTrack;
         this.heroPath = heroTrack;
         SceneLoader sceneLoader = new SceneLoader();
         this.meshes = new Hashtable();
         Hashtable placements = new Hashtable();
         // loadScene fills the mesh table and the placement table, whose entries hold a position
         // row and a rotation row, and returns the texture path.
         String texturePath = sceneLoader.loadScene(scenePath, this.meshes, placements);
         // These arrays are sized from the scene's tag counts; slots that parsing does not reach
         // stay null.
         this.enemies = new Enemy[sceneLoader.enTagCount];
         this.items = new MarkerParser[sceneLoader.specialTagCount];
         this.itemTaken = new boolean[sceneLoader.specialTagCount];
         Mover[] obstacleBuffer = new Mover[sceneLoader.movingTagCount];
         int staticTagCount = sceneLoader.staticTagCount;
         // Built first because barMax and the size of every per-step bucket depend on the number
         // of steps.
         float[][][] pathFrustums = this.buildCameraPath();
         // Integer arithmetic from left to right: 100 placements and 40 steps give 3 * 100 / 10 +
         // 5 + 3 * 40 = 155 ticks.
         MainCanvas.barMax = 3 * placements.size() / 10 + 5 + 3 * pathFrustums.length;
         this.view.showLoading(this.view.progress + 1);
         loadTexture(texturePath);
         this.initSpecialMeshes();
         // Slope points must exist on every template before parseMeshes reads ascPoints and
         // descPoints.
         resetMeshes(this.meshes);
         this.view.showLoading(this.view.progress + 1);
         ValueMapper[] triggerBuffer = this.parseMeshes(placements, this.enemies, this.items, obstacleBuffer, staticTagCount);
         System.gc();
         this.view.showLoading(this.view.progress + 1);
         // Runs after parseMeshes so consumed placements are not merged into terrain; the template
         // table is dropped right after because nothing later reads it.
         MeshData[] dataBuffer = this.buildMeshes(placements, true);
         this.meshes = null;
         System.gc();
         this.view.showLoading(this.view.progress + 1);
         // Cuts both merged layers into one submesh per step.
         this.chunks = this.splitMeshesByPath(dataBuffer, pathFrustums);
         System.gc();
         this.view.showLoading(this.view.progress + 1);
         this.obstacles = this.obstaclesPerPath(pathFrustums, obstacleBuffer);
         System.gc();
         this.view.showLoading(this.view.progress + 1);
         this.triggers = this.triggersPerPath(pathFrustums, triggerBuffer);
         System.gc();
         this.view.showLoading(this.view.progress + 1);
         this.enemyChunks = this.enemiesPerPath(pathFrustums);
         // Cleared only after enemiesPerPath, which reads the flat list.
         this.enemies = null;
         System.gc();
         // Progress is pinned to barMax and then barMax + 1, whatever count the earlier ticks
         // reached.
         this.view.showLoading(MainCanvas.barMax);
         this.itemChunks = this.itemsPerPath(pathFrustums);
         this.view.showLoading(MainCanvas.barMax + 1);
         System.gc();
      } catch (Exception e) {
         MiroNex.getInstance().showAlert("Error loading terra. " + e.getMessage());
      }

   }

   /**
    * Moves named templates into shared places: p_small, p_big, p_100 and p_300 into
    * ParticleSystem.templates slots 0 to 3, sky into MainCanvas.world, and fire1 to fire3 into
    * fireMeshes. Each found mesh gets a fresh Orientation and a type, and a missing name leaves
    * its slot null. The templates array is replaced on every call, so templates from an earlier
    * level are dropped.
    */
   private void initSpecialMeshes() {
      ParticleSystem.templates = new MeshData[4];
      if(this.meshes.containsKey("p_big")) {
         currentMesh = (MeshData)this.meshes.get("p_big");
         currentMesh.type = 1;
         currentMesh.orientation = new Orientation();
         ParticleSystem.templates[1] = currentMesh;
      }

      if(this.meshes.containsKey("p_small")) {
         currentMesh = (MeshData)this.meshes.get("p_small");
         currentMesh.type = 1;
         currentMesh.orientation = new Orientation();
         ParticleSystem.templates[0] = currentMesh;
      }

      if(this.meshes.containsKey("p_100")) {
         currentMesh = (MeshData)this.meshes.get("p_100");
         currentMesh.type = 0;
         currentMesh.orientation = new Orientation();
         ParticleSystem.templates[2] = currentMesh;
      }

      if(this.meshes.containsKey("p_300")) {
         currentMesh = (MeshData)this.meshes.get("p_300");
         currentMesh.type = 0;
         currentMesh.orientation = new Orientation();
         ParticleSystem.templates[3] = currentMesh;
      }

      // Only the sky and fire meshes are built here; the particle templates are left unbuilt.
      if(this.meshes.containsKey("sky")) {
         MainCanvas.world = (MeshData)this.meshes.get("sky");
         MainCanvas.world.type = 0;
         MainCanvas.world.orientation = new Orientation();
         MainCanvas.world.buildMesh(true);
      }

      this.fireMeshes = new MeshData[3];

      for(int i = 1; i < 4; ++i) {
         if(this.meshes.containsKey("fire" + String.valueOf(i))) {
            this.fireMeshes[i - 1] = (MeshData)this.meshes.get("fire" + String.valueOf(i));
            this.fireMeshes[i - 1].type = 0;
            this.fireMeshes[i - 1].orientation = new Orientation();
            this.fireMeshes[i - 1].buildMesh(false);
         }
      }

   }

   /**
    * Frees geometry arrays and drops every reference so the level can be collected. Each loop
    * tests for null at both levels because release may follow a load that stopped partway or a
    * loadPulses call, where several arrays were never created. Clearing the static texture and
    * currentMesh affects every instance.
    */
   public final void release() {
      this.view = null;
      this.heroPath = null;
      this.cameraPath = null;

      int i;
      int j;
      for(i = 0; this.chunks != null && i < this.chunks.length; ++i) {
         for(j = 0; this.chunks[i] != null && j < this.chunks[i].length; ++j) {
            if(this.chunks[i][j] != null) {
               this.chunks[i][j].releaseArrays();
            }
         }
      }

      this.chunks = null;

      for(i = 0; this.obstacles != null && i < this.obstacles.length; ++i) {
         for(j = 0; this.obstacles[i] != null && j < this.obstacles[i].length; ++j) {
            if(this.obstacles[i][j] != null) {
               this.obstacles[i][j].release();
            }
         }
      }

      this.obstacles = null;
      this.triggers = null;

      // After a complete load enemies is already null; this loop matters when load stopped before
      // clearing it.
      for(i = 0; this.enemies != null && i < this.enemies.length; ++i) {
         if(this.enemies[i] != null) {
            this.enemies[i].release();
         }
      }

      this.enemies = null;

      for(i = 0; this.enemyChunks != null && i < this.enemyChunks.length; ++i) {
         for(j = 0; this.enemyChunks[i] != null && j < this.enemyChunks[i].length; ++j) {
            if(this.enemyChunks[i][j] != null) {
               this.enemyChunks[i][j].release();
            }
         }
      }

      this.enemyChunks = null;

      for(i = 0; this.items != null && i < this.items.length; ++i) {
         if(this.items[i] != null) {
            this.items[i].release();
         }
      }

      this.items = null;
      this.itemTaken = null;
      this.itemChunks = null;
      this.spawnPoints = null;

      for(i = 0; this.fireMeshes != null && i < this.fireMeshes.length; ++i) {
         if(this.fireMeshes[i] != null) {
            this.fireMeshes[i].releaseArrays();
         }
      }

      this.fireMeshes = null;
      this.meshes = null;

      for(i = 0; this.fixedMeshes != null && i < this.fixedMeshes.length; ++i) {
         if(this.fixedMeshes[i] != null) {
            this.fixedMeshes[i].releaseArrays();
         }
      }

      this.fixedMeshes = null;

      for(i = 0; this.pulseMeshes != null && i < this.pulseMeshes.length; ++i) {
         if(this.pulseMeshes[i] != null) {
            this.pulseMeshes[i].releaseArrays();
         }
      }

      this.pulseMeshes = null;
      currentMesh = null;
      texture = null;
   }

   /**
    * Loads a non-game scene holding pulse meshes pp1 to pp10, fire frames fire1 to fire5 and
    * static placements. Clearing isGame first keeps buildMeshes from adding fire copies, and the
    * li positions buildMeshes records become the fire positions for render when spawnPoints is
    * unset or shorter. Errors end in the same alert as load.
    */
   public final void loadPulses(String pathName) {
      try {
         this.isGame = false;
         SceneLoader sceneLoader = new SceneLoader();
         this.meshes = new Hashtable();
         Hashtable placements = new Hashtable();
         loadTexture(sceneLoader.loadScene(pathName, this.meshes, placements));
         this.pulseMeshes = new MeshData[11];

         int i;
         // Index i equals the number in the name, so render can use pulseMeshes[n] for ppn
         // directly.
         for(i = 1; i < 11; ++i) {
            String key = "pp" + String.valueOf(i);
            if(this.meshes.containsKey(key)) {
               this.pulseMeshes[i] = (MeshData)this.meshes.get(key);
               this.pulseMeshes[i].type = 2;
               this.pulseMeshes[i].orientation = new Orientation();
               // Pulses sit at the origin; render changes only their heading.
               this.pulseMeshes[i].orientation.setPosition(new float[]{0.0F, 0.0F, 0.0F});
               this.pulseMeshes[i].buildMesh(true);
            }
         }

         this.fireMeshes = new MeshData[5];

         for(i = 1; i <= this.fireMeshes.length; ++i) {
            if(this.meshes.containsKey("fire" + String.valueOf(i))) {
               this.fireMeshes[i - 1] = (MeshData)this.meshes.get("fire" + String.valueOf(i));
               this.fireMeshes[i - 1].type = 0;
               this.fireMeshes[i - 1].orientation = new Orientation();
               this.fireMeshes[i - 1].buildMesh(true);
            }
         }

         // The false argument turns off loading ticks during the merge.
         this.fixedMeshes = this.buildMeshes(placements, false);
         if(this.fixedMeshes[0] != null) {
            this.fixedMeshes[0].buildMesh(true);
         }

         if(this.fixedMeshes[1] != null) {
            this.fixedMeshes[1].buildMesh(true);
         }

         this.meshes = null;
         System.gc();
      } catch (Exception e) {
         MiroNex.getInstance().showAlert("Error loading terra. " + e.getMessage());
      }

   }

   /**
    * Re-attaches a completed level to a canvas: clears every taken flag, drives the progress bar
    * with one tick per step, and re-runs parseFlags on movers and enemies from their names. An
    * enemy listed in several steps is re-parsed once per listing. items, obstacles and enemyChunks
    * are dereferenced without checks, so load must have finished.
    */
   public final void bind(MainCanvas canvas) {
      this.view = canvas;
      this.itemTaken = new boolean[this.items.length];
      MainCanvas.barMax = this.obstacles.length;
      this.view.progress = 0;

      for(int i = 0; i < this.obstacles.length; ++i) {
         this.view.showLoading(this.view.progress + 1);
         if(this.obstacles[i] != null) {
            int j;
            for(j = 0; j < this.obstacles[i].length; ++j) {
               // Only mode 1 movers re-parse, using the name of their dial target mesh.
               if(this.obstacles[i][j] != null && this.obstacles[i][j].mode == 1) {
                  Mover mover;
                  (mover = this.obstacles[i][j]).parseFlags(mover.dialTarget.name);
               }
            }

            // Enemy rows are visited only for steps whose obstacle row exists; after load every
            // row exists.
            if(this.enemyChunks[i] != null) {
               for(j = 0; j < this.enemyChunks[i].length; ++j) {
                  if(this.enemyChunks[i][j] != null) {
                     Enemy enemy;
                     (enemy = this.enemyChunks[i][j]).parseFlags(enemy.animName);
                  }
               }
            }
         }
      }

   }

   /**
    * Builds the shared texture from the first root object the M3G Loader returns, which must be an
    * Image2D or the cast fails. An IOException is replaced by a fixed message, and every throwable
    * is rethrown unchecked so the catch in load or loadPulses reports it.
    */
   private static void loadTexture(String filePath) {
      try {
         try {
            texture = new Texture2D((Image2D)Loader.load(filePath)[0]);
         } catch (IOException e) {
            throw new Exception("texture load error");
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // One view frustum outline per camera path step, joining the start and end of the step.
   private float[][][] buildCameraPath() {
      Vector frustums = new Vector();
      // The start outline is rotated by +12 and the end outline by -12 in the second Euler
      // component, so the two ends of a step are tilted in opposite directions before their
      // corners are taken.
      float[] tiltUp = MathUtils.eulerToQuat(0.0F, 12.0F, 0.0F);
      float[] tiltDown = MathUtils.eulerToQuat(0.0F, -12, 0.0F);
      int step = 0;

      while(true) {
         // pointAt gives a position in row 0 and a rotation quaternion in row 1, sampled at whole
         // multiples of scale.
         float[][] start = this.cameraPath.pointAt((float)step * this.scale);
         float[][] end = this.cameraPath.pointAt((float)(step + 1) * this.scale);
         float[] startRotation = MathUtils.multiplyQuat(tiltUp, start[1]);
         float[] endRotation = MathUtils.multiplyQuat(tiltDown, end[1]);
         float[][] startCorners = MathUtils.frustumCorners(start[0], startRotation, 65.0F + 5.0F, 0.01F, 31.9F);
         float[][] endCorners = MathUtils.frustumCorners(end[0], endRotation, 65.0F + 5.0F, 0.01F, 31.9F);
         // Corners 0 and 1 of the start outline and corners 2 and 3 of the end outline form the
         // quad that isBetweenEdges later tests points against.
         frustums.addElement(new float[][]{startCorners[0], startCorners[1], endCorners[2], endCorners[3]});
         // The step whose end first passes totalLength is still kept. With totalLength 10 and
         // scale 1.5, step 5 ends at 9 and continues, step 6 ends at 10.5 and stops the loop,
         // giving 7 quads.
         if((float)(step + 1) * this.scale > this.cameraPath.totalLength) {
            break;
         }

         ++step;
      }

      float[][][] result = new float[frustums.size()][][];
      frustums.copyInto(result);
      return result;
   }

   /**
    * Merges static placement meshes into two world-space layers, index 1 for names containing "_t"
    * and index 0 for the rest, removing each merged entry from the table. Names starting with "cp"
    * and non-static names are left out. In game mode each li placement also gets a fire1 copy in
    * layer 1. Returns both layers with their types set and records li positions for spawnPoints.
    */
   private MeshData[] buildMeshes(Hashtable dataMap, boolean reportProgress) {
      try {
         MeshData[] layers = new MeshData[2];
         Enumeration keys = dataMap.keys();
         // Sized by the whole table, so every entry could be an li placement without overrunning
         // it.
         float[][] spawnBuffer = new float[dataMap.size()][];
         int spawnCount = 0;
         int counter = 0;

         while(keys.hasMoreElements()) {
            if(reportProgress) {
               ++counter;
               // One tick per ten entries; with parseMeshes ticking every five, this is roughly
               // the three ticks per ten placements budgeted in barMax.
               if(counter % 10 == 0) {
                  this.view.showLoading(this.view.progress + 1);
               }
            }

            String name = (String)keys.nextElement();
            if(dataMap.get(name) != null) {
               float[][] placement = (float[][])dataMap.get(name);
               if(!name.startsWith("cp")) {
                  if(name.startsWith("li")) {
                     // Recorded before the static check, so an li placement with a moving suffix
                     // still counts as a spawn point.
                     spawnBuffer[spawnCount] = ((float[][])dataMap.get(name))[0];
                     ++spawnCount;
                  }

                  try {
                     // "rock_t" goes to layer 1, "rock" to layer 0.
                     int layer = name.indexOf("_t") != -1 ? 1 : 0;
                     if(!isStatic(name)) {
                        continue;
                     }

                     Orientation orientation;
                     (orientation = new Orientation()).setPositionAndQuaternion(placement[0], placement[1]);
                     // The placement is baked into the vertex data, so merged layers need no
                     // per-object transform.
                     MeshData placed = this.transformMesh(name, orientation);
                     if(layers[layer] == null) {
                        layers[layer] = placed;
                     } else {
                        layers[layer] = mergeMeshes(layers[layer], placed);
                     }

                     if(this.isGame && name.startsWith("li")) {
                        MeshData fire = this.transformMesh("fire1", orientation);
                        if(layers[1] == null) {
                           layers[1] = fire;
                        } else {
                           layers[1] = mergeMeshes(layers[1], fire);
                        }
                     }

                     // Removed only after its geometry was merged.
                     dataMap.remove(name);
                  } catch (Exception e) {
                     // Any failure while placing or merging is reported under this one message;
                     // the original message is not kept.
                     throw new Exception("Error joining two meshes");
                  }
               }
            }
         }

         // Layer 1 gets type 0, the same value parseMeshes gives "_t" dial targets.
         layers[0].type = 2;
         if(layers[1] != null) {
            layers[1].type = 0;
         }

         // In load, parseMeshes has already filled spawnPoints, so it is replaced here only when
         // this pass found more li placements.
         if(this.spawnPoints == null || this.spawnPoints.length < spawnCount) {
            this.spawnPoints = new float[spawnCount][3];
            System.arraycopy(spawnBuffer, 0, this.spawnPoints, 0, spawnCount);
         }

         return layers;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Returns a new mesh with the named template's vertices moved into world space. Vertices are
    * fixed-point shorts: each coordinate is divided by MainCanvas.fixedPointScale, transformed
    * with w = 1 so translation applies, multiplied back and cast, and a value outside the short
    * range wraps under Java's narrowing rules. Texture coordinates and indices are handed over
    * from the template through the setters.
    */
   private MeshData transformMesh(String fileSourceB, Orientation orientationA) {
      MeshData meshData = this.getMesh(fileSourceB);
      MeshData meshData2 = new MeshData();
      meshData2.name = fileSourceB;
      meshData2.orientation = new Orientation();
      meshData2.orientation.setPositionAndQuaternion(orientationA.getPosition(), orientationA.getQuaternion());
      Transform transform = meshData2.orientation.getTransform();
      short[] vertX = meshData.getVertices();
      meshData2.allocVertices(meshData.getVertices().length);
      for (int i = 0; i < vertX.length / 3; i++) {
         float[] f = new float[]{((float) vertX[i * 3]) / MainCanvas.fixedPointScale, ((float) vertX[(i * 3) + 1]) / MainCanvas.fixedPointScale, ((float) vertX[(i * 3) + 2]) / MainCanvas.fixedPointScale, 1.0f};
         transform.transform(f);
        meshData2.setVertex(i, (short) (f[0] * MainCanvas.fixedPointScale), (short) (f[1] * MainCanvas.fixedPointScale), (short) (f[2] * MainCanvas.fixedPointScale));
      }
      meshData2.setTexCoords(meshData.getTexCoords());
      meshData2.setIndices(meshData.getIndices());
      return meshData2;
   }

   /**
    * Concatenates two meshes: B's texture coordinates, vertices and indices follow A's, and each
    * of B's indices is raised by A's vertex count so it still names B's own vertices. If A has 4
    * vertices (12 shorts) and 6 indices, B's index value 2 is stored after A's indices as 6. The
    * result takes A's name.
    */
   private static MeshData mergeMeshes(MeshData meshA, MeshData meshB) {
      MeshData merged;
      (merged = new MeshData()).allocIndices(meshA.getIndices().length + meshB.getIndices().length);
      merged.allocTexCoords(meshA.getTexCoords().length + meshB.getTexCoords().length);
      merged.allocVertices(meshA.getVertices().length + meshB.getVertices().length);
      merged.name = meshA.name;
      System.arraycopy(meshA.getTexCoords(), 0, merged.getTexCoords(), 0, meshA.getTexCoords().length);
      System.arraycopy(meshB.getTexCoords(), 0, merged.getTexCoords(), meshA.getTexCoords().length, meshB.getTexCoords().length);
      System.arraycopy(meshA.getVertices(), 0, merged.getVertices(), 0, meshA.getVertices().length);
      System.arraycopy(meshB.getVertices(), 0, merged.getVertices(), meshA.getVertices().length, meshB.getVertices().length);
      System.arraycopy(meshA.getIndices(), 0, merged.getIndices(), 0, meshA.getIndices().length);
      int indexOffset = meshA.getIndices().length;
      int vertexOffset = meshA.getVertices().length / 3;
      int[] indicesB = meshB.getIndices();

      for(int i = 0; i < indicesB.length; ++i) {
         merged.setIndex(i + indexOffset, indicesB[i] + vertexOffset);
      }

      return merged;
   }

   /**
    * Cuts each layer into one submesh per step, as result[layer][step]. A triangle is kept for a
    * step when any of its three corners, taken in XZ and converted from fixed point, lies inside
    * that step's quad; the break after the first hit adds it once, and a triangle near a boundary
    * can land in two steps. Steps with no triangles stay null.
    */
   private MeshData[][] splitMeshesByPath(MeshData[] meshes, float[][][] paths) {
      try {
         MeshData[][] result = new MeshData[meshes.length][paths.length];

         for(int step = 0; step < paths.length; ++step) {
            this.view.showLoading(this.view.progress + 1);

            for(int layer = 0; layer < meshes.length; ++layer) {
               MeshData mesh;
               if((mesh = meshes[layer]) != null) {
                  int[] indices = mesh.getIndices();
                  short[] vertices = mesh.getVertices();
                  int[] triangles = new int[600];
                  int triangleCount = 0;
                  int totalTriangles = indices.length / 3;

                  for(int triangle = 0; triangle < totalTriangles; ++triangle) {
                     for(int corner = 0; corner < 3; ++corner) {
                        short x = vertices[3 * indices[triangle * 3 + corner]];
                        short z = vertices[3 * indices[triangle * 3 + corner] + 2];
                        if(MathUtils.isBetweenEdges(new float[]{(float)x / MainCanvas.fixedPointScale, (float)z / MainCanvas.fixedPointScale}, paths[step])) {
                           // More than 600 triangles for one step and layer aborts the load,
                           // naming the step's path position and the layer.
                           if(triangleCount == 600) {
                              throw new Exception("Max triangle amount per chunk has been exceeded. Camera path length " + String.valueOf((float)step * this.scale) + ". Layer num: " + String.valueOf(layer));
                           }
                           triangles[triangleCount++] = triangle;
                           break;
                        }
                     }
                  }

                  if(triangleCount != 0) {
                     int[] selected = new int[triangleCount];
                     System.arraycopy(triangles, 0, selected, 0, triangleCount);
                     MeshData[] submesh = new MeshData[1];
                     // extractSubmesh writes the new mesh into the one-slot array.
                     mesh.extractSubmesh(selected, submesh);
                     result[layer][step] = submesh[0];
                  }
               }
            }
         }

         return result;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Lists, for each step, the movers whose hero-path span reaches that step's quad. Each of the
    * two points from getPoints is mapped onto the hero path and tested in XZ; mode 2 movers test
    * the points shifted by -range and +range instead. The first hit adds the mover once for that
    * step.
    */
   private Mover[][] obstaclesPerPath(float[][][] cameraPaths, Mover[] obstacles) {
      Mover[][] result = new Mover[cameraPaths.length][];

      for(int i = 0; i < cameraPaths.length; ++i) {
         this.view.showLoading(this.view.progress + 1);
         Vector found = new Vector();
         float[][] frustum = cameraPaths[i];

         for(int j = 0; j < obstacles.length; ++j) {
            for(int k = 0; k < 2; ++k) {
               float[] point = this.heroPath.pointAt(obstacles[j].getPoints()[k])[0];
               if(obstacles[j].mode != 2 && MathUtils.isBetweenEdges(new float[]{point[0], point[2]}, frustum)) {
                  found.addElement(obstacles[j]);
                  break;
               }

               // Reached with effect only for mode 2 movers, since any other mode was settled by
               // the test above.
               if(obstacles[j].mode == 2) {
                  point = this.heroPath.pointAt(obstacles[j].getPoints()[k] - obstacles[j].range)[0];
                  if(MathUtils.isBetweenEdges(new float[]{point[0], point[2]}, frustum)) {
                     found.addElement(obstacles[j]);
                     break;
                  }

                  point = this.heroPath.pointAt(obstacles[j].getPoints()[k] + obstacles[j].range)[0];
                  if(MathUtils.isBetweenEdges(new float[]{point[0], point[2]}, frustum)) {
                     found.addElement(obstacles[j]);
                     break;
                  }
               }
            }
         }

         result[i] = new Mover[found.size()];
         found.copyInto(result[i]);
      }

      return result;
   }

   /**
    * Same bucketing for trigger volumes, testing the two ends of range on the hero path with no
    * mode handling.
    */
   private ValueMapper[][] triggersPerPath(float[][][] cameraPaths, ValueMapper[] triggers) {
      ValueMapper[][] result = new ValueMapper[cameraPaths.length][];

      for(int i = 0; i < cameraPaths.length; ++i) {
         this.view.showLoading(this.view.progress + 1);
         Vector found = new Vector();
         float[][] frustum = cameraPaths[i];

         for(int j = 0; j < triggers.length; ++j) {
            for(int k = 0; k < 2; ++k) {
               float[] point = this.heroPath.pointAt((triggers[j]).range[k])[0];
               if(MathUtils.isBetweenEdges(new float[]{point[0], point[2]}, frustum)) {
                  found.addElement(triggers[j]);
                  break;
               }
            }
         }

         result[i] = new ValueMapper[found.size()];
         found.copyInto(result[i]);
      }

      return result;
   }

   /**
    * Same bucketing for the flat enemy list, including the mode 2 range shift; the scan ends at
    * the first null slot.
    */
   private Enemy[][] enemiesPerPath(float[][][] cameraPaths) {
      Enemy[][] enemySet = new Enemy[cameraPaths.length][];

      for (int i = 0; i < cameraPaths.length; i++) {
         Vector found = new Vector();
         float[][] cpPoint = cameraPaths[i];
         for (int j = 0; j < this.enemies.length && this.enemies[j] != null; j++) {
            for (int k = 0; k < 2; k++) {
               float[] f = this.heroPath.pointAt(this.enemies[j].getPoints()[k])[0];
               if (this.enemies[j].mode != 2 && MathUtils.isBetweenEdges(new float[]{f[0], f[2]}, cpPoint)) {
                  found.addElement(this.enemies[j]);
                  break;
               } else if (this.enemies[j].mode == 2) {
                  f = this.heroPath.pointAt(this.enemies[j].getPoints()[k] - this.enemies[j].range)[0];
                  if (MathUtils.isBetweenEdges(new float[]{f[0], f[2]}, cpPoint)) {
                     found.addElement(this.enemies[j]);
                     break;
                  } else {
                     f = this.heroPath.pointAt(this.enemies[j].getPoints()[k] + this.enemies[j].range)[0];
                     if (MathUtils.isBetweenEdges(new float[]{f[0], f[2]}, cpPoint)) {
                        found.addElement(this.enemies[j]);
                        break;
                     }
                  }
               }
            }
         }
         enemySet[i] = new Enemy[found.size()];
         found.copyInto(enemySet[i]);
      }
      return enemySet;
   }

   /**
    * Same test for items, but records indices into items rather than references so itemTaken can
    * be consulted later. A step with no items keeps a null row.
    */
   private int[][] itemsPerPath(float[][][] cameraPaths) {
      int[][] result = new int[cameraPaths.length][];

      for(int i = 0; i < cameraPaths.length; ++i) {
         Vector found = new Vector();
         float[][] frustum = cameraPaths[i];

         for(int j = 0; j < this.items.length && this.items[j] != null; ++j) {
            for(int k = 0; k < 2; ++k) {
               float[] point = this.heroPath.pointAt(this.items[j].getPoints()[k])[0];
               if(this.items[j].mode != 2 && MathUtils.isBetweenEdges(new float[]{point[0], point[2]}, frustum)) {
                  found.addElement(new Integer(j));
                  break;
               }

               if(this.items[j].mode == 2) {
                  point = this.heroPath.pointAt(this.items[j].getPoints()[k] - this.items[j].range)[0];
                  if(MathUtils.isBetweenEdges(new float[]{point[0], point[2]}, frustum)) {
                     found.addElement(new Integer(j));
                     break;
                  }

                  point = this.heroPath.pointAt(this.items[j].getPoints()[k] + this.items[j].range)[0];
                  if(MathUtils.isBetweenEdges(new float[]{point[0], point[2]}, frustum)) {
                     found.addElement(new Integer(j));
                     break;
                  }
               }
            }
         }

         if(found.size() > 0) {
            result[i] = new int[found.size()];

            for(int j = 0; j < found.size(); ++j) {
               result[i][j] = ((Integer)found.elementAt(j)).intValue();
            }
         }
      }

      return result;
   }

   /**
    * Turns placements whose template has slope points into game objects, chosen by name: "en" into
    * enemies, "bo", "he" and "kd" into items, other moving names into movers and other static
    * names into trigger volumes. Each gets its ascending points in world space, an outline on the
    * ground plane and the hero-path span where that outline crosses the path, written by intersect
    * into a two-element array. Enemies and items without a crossing abort the load; movers and
    * volumes without one are dropped. Also fills spawnPoints and returns the volumes.
    */
   private ValueMapper[] parseMeshes(Hashtable dataMap, Enemy[] enemyArrayA, MarkerParser[] markerArray, Mover[] moverArrayA, int capacity) {
      try {
         Enumeration keys = dataMap.keys();
         // capacity must cover every li placement, since one row is stored per li name.
         float[][] spawnBuffer = new float[capacity][];
         Vector triggerList = new Vector();
         int enemyIndex = 0;
         int markerIndex = 0;
         int moverIndex = 0;
         int spawnIndex = 0;
         int counter = 0;

         while(keys.hasMoreElements()) {
            ++counter;
            // One tick per five entries.
            if(counter % 5 == 0) {
               this.view.showLoading(this.view.progress + 1);
            }

            String fileSource = (String)keys.nextElement();
            MeshData meshData;
            if((meshData = this.getMesh(fileSource)) != null) {
               // Taken before the slope check, so li placements are collected whatever their
               // template holds.
               if(fileSource.startsWith("li")) {
                  spawnBuffer[spawnIndex] = ((float[][])dataMap.get(fileSource))[0];
                  ++spawnIndex;
               }

               // Templates with neither point set are skipped and left in the table for
               // buildMeshes.
               if(meshData.ascPoints == null && meshData.descPoints == null) {
                  continue;
               }

               MeshData placed;
               (placed = new MeshData()).name = fileSource;
               float[][] placement = (float[][])dataMap.get(fileSource);
               placed.orientation = new Orientation();
               placed.orientation.setPositionAndQuaternion(placement[0], placement[1]);
               // Point sets come from copyPoints rather than the template's own arrays, since asc
               // is transformed in place below.
               placed.ascPoints = MeshData.copyPoints(meshData.ascPoints);
               placed.descPoints = MeshData.copyPoints(meshData.descPoints);
               if(fileSource.startsWith("en")) {
                  Enemy enemy = new Enemy();
                  float[][] asc = placed.ascPoints;
                  float[][] desc = placed.descPoints;
                  // Offsets take the lowest Y of the local points, so they are read before
                  // transformPoints moves asc.
                  enemy.offsetX = minY(asc);
                  enemy.offsetY = minY(desc);
                  transformPoints(asc, placed.orientation);
                  // Only moving names get a drawable dial target carrying the template's geometry;
                  // "_t" names get type 0.
                  if(!isStatic(placed.name)) {
                     // nearestOffset gives the hero-path position closest to the placement.
                     enemy.center = this.heroPath.nearestOffset(placed.orientation.getPosition());
                     enemy.dialTarget = placed;
                     this.copyMeshProperties(enemy.dialTarget);
                     if(placed.name.indexOf("_t") != -1) {
                        enemy.dialTarget.type = 0;
                     }

                     enemy.dialTarget.buildMesh(true);
                  }

                  enemy.model = placed.orientation;
                  enemy.position = placed.orientation.getPosition()[1];
                  enemy.curve = this.heroPath;
                  float[][] outline = this.sortOutline(placed, asc);
                  enemy.path = new float[2];
                  Enemy found;
                  // intersect fills the two-element path from the sorted outline; parseFlags then
                  // reads the placement name.
                  if(!this.heroPath.intersect(outline, enemy.path)) {
                     found = null;
                  } else {
                     enemy.parseFlags(placed.name);
                     found = enemy;
                  }

                  if(found == null) {
                     throw new Exception("Mesh " + fileSource + " has no intersection with hero path");
                  }

                  enemyArrayA[enemyIndex] = found;
                  ++enemyIndex;
                  // A mode 0 enemy whose kind is neither 0 nor 6 keeps its placement, so a static
                  // one is merged into terrain by buildMeshes; every other enemy is removed from
                  // the table.
                  if(found.mode == 0 && found.kind != 0 && found.kind != 6) {
                     continue;
                  }

                  dataMap.remove(fileSource);
                  continue;
               }

               if(!placed.name.startsWith("bo") && !placed.name.startsWith("he") && !placed.name.startsWith("kd")) {
                  if(!isStatic(placed.name)) {
                     Mover mover = new Mover();
                     float[][] asc = placed.ascPoints;
                     float[][] desc = placed.descPoints;
                     mover.offsetX = minY(asc);
                     mover.offsetY = minY(desc);
                     if(!isStatic(placed.name) || placed.name.startsWith("en")) {
                        mover.center = this.heroPath.nearestOffset(placed.orientation.getPosition());
                        mover.dialTarget = placed;
                        this.copyMeshProperties(mover.dialTarget);
                        if(placed.name.indexOf("_t") != -1) {
                           mover.dialTarget.type = 0;
                        }

                        mover.dialTarget.buildMesh(true);
                     }

                     // Names containing "asc" or "desc" get the height spans of both point sets
                     // and a slope angle in degrees.
                     if(placed.name.indexOf("asc") != -1 || placed.name.indexOf("desc") != -1) {
                        mover.scaleX = heightRange(asc);
                        mover.scaleY = heightRange(desc);
                        mover.slopeAngle = slopeAngle(placed, mover.scaleX);
                     }

                     transformPoints(asc, placed.orientation);
                     mover.position = placed.orientation.getPosition()[1];
                     mover.curve = this.heroPath;
                     float[][] outline = this.sortOutline(placed, asc);
                     mover.path = new float[2];
                     Mover found;
                     if(!this.heroPath.intersect(outline, mover.path)) {
                        found = null;
                     } else {
                        mover.parseFlags(placed.name);
                        found = mover;
                     }

                     // A mover with no crossing is not stored, and moverIndex stays put.
                     if(found != null) {
                        moverArrayA[moverIndex] = found;
                        ++moverIndex;
                     }

                     continue;
                  }

                  // Static names that are not items become trigger volumes without a dial target.
                  ValueMapper mapper = new ValueMapper();
                  float[][] asc = placed.ascPoints;
                  float[][] desc = placed.descPoints;
                  mapper.offsetX = minY(asc);
                  mapper.offsetY = minY(desc);
                  if(placed.name.indexOf("asc") != -1 || placed.name.indexOf("desc") != -1) {
                     mapper.spanX = heightRange(asc);
                     mapper.spanY = heightRange(desc);
                     mapper.extra = slopeAngle(placed, mapper.spanX);
                  }

                  transformPoints(asc, placed.orientation);
                  mapper.base = placed.orientation.getPosition()[1];
                  float[][] outline = this.sortOutline(placed, asc);
                  mapper.range = new float[2];
                  ValueMapper found;
                  if(!this.heroPath.intersect(outline, mapper.range)) {
                     found = null;
                  } else {
                     String name = placed.name;
                     // Curve follows the "_asc" or "_desc" part of the name, and ascending volumes
                     // negate the slope angle. A name with "asc" but no underscore gets spans
                     // above yet curve 0.
                     if(name.indexOf("_asc") != -1) {
                        mapper.curve = 1;
                        mapper.extra = -mapper.extra;
                     } else if(name.indexOf("_desc") != -1) {
                        mapper.curve = 2;
                     } else {
                        mapper.curve = 0;
                     }

                     mapper.flag = 0;
                     // "cp" volumes become type 3, or type 4 when the name contains "_exit";
                     // triggerAt looks only at these two types and obstaclesAt leaves them out.
                     if(name.startsWith("cp")) {
                        if(name.indexOf("_exit") != -1) {
                           mapper.type = 4;
                        } else {
                           mapper.type = 3;
                        }
                     }

                     found = mapper;
                  }

                  if(found != null) {
                     triggerList.addElement(found);
                  }

                  // Volume placements stay in the table; buildMeshes skips the "cp" ones and
                  // merges the others into terrain.
                  continue;
               }

               // Items: names starting with "bo", "he" or "kd".
               MarkerParser marker = new MarkerParser();
               float[][] asc = placed.ascPoints;
               float[][] desc = placed.descPoints;
               marker.offsetX = minY(asc);
               marker.offsetY = minY(desc);
               transformPoints(asc, placed.orientation);
               if(!isStatic(placed.name)) {
                  marker.center = this.heroPath.nearestOffset(placed.orientation.getPosition());
                  marker.dialTarget = placed;
                  this.copyMeshProperties(marker.dialTarget);
                  if(placed.name.indexOf("_t") != -1) {
                     marker.dialTarget.type = 0;
                  }

                  marker.dialTarget.buildMesh(true);
               }

               marker.position = placed.orientation.getPosition()[1];
               marker.curve = this.heroPath;
               float[][] outline = this.sortOutline(placed, asc);
               marker.path = new float[2];
               MarkerParser found;
               if(!this.heroPath.intersect(outline, marker.path)) {
                  found = null;
               } else {
                  marker.parseFlags(placed.name);
                  found = marker;
               }

               if(found == null) {
                  throw new Exception("Mesh " + fileSource + " has no intersection with hero path");
               }

               markerArray[markerIndex] = found;
               ++markerIndex;
               dataMap.remove(fileSource);
            }
         }

         // Replaces spawnPoints with exactly the li positions found here.
         this.spawnPoints = new float[spawnIndex][3];
         System.arraycopy(spawnBuffer, 0, this.spawnPoints, 0, spawnIndex);
         ValueMapper[] result = new ValueMapper[triggerList.size()];
         triggerList.copyInto(result);
         return result;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Runs computeSlopePoints on every template so parseMeshes can read their point sets.
    */
   private static void resetMeshes(Hashtable dataMap) {
      Enumeration values = dataMap.elements();

      while(values.hasMoreElements()) {
         ((MeshData)values.nextElement()).computeSlopePoints();
      }

   }

   /**
    * Smallest Y, index 1; an empty array gives Float.MAX_VALUE.
    */
   private static float minY(float[][] values) {
      float min = Float.MAX_VALUE;

      for(int i = 0; i < values.length; ++i) {
         min = Math.min(min, values[i][1]);
      }

      return min;
   }

   /**
    * Width is the X extent of the mesh's ascending points, and the result is the arcsine of height
    * over the hypotenuse turned into degrees by 360 / 6.28. Height 1 and width 1 give a ratio near
    * 0.7071 and an arcsine near 0.7854, so about 45, within asinApprox's accuracy.
    */
   private static float slopeAngle(MeshData mesh, float height) {
      float maxX = -Float.MAX_VALUE;
      float minX = Float.MAX_VALUE;

      for(int i = 0; i < mesh.ascPoints.length; ++i) {
         maxX = Math.max(maxX, mesh.ascPoints[i][0]);
         minX = Math.min(minX, mesh.ascPoints[i][0]);
      }

      float width = maxX - minX;
      return (float)(MathUtils.asinApprox(height / (float)Math.sqrt(height * height + width * width)) * 360.0F / 6.28D);
   }

   // Orders the outline points in the XZ plane around the mesh position.
   private float[][] sortOutline(MeshData mesh, float[][] points) {
      // Only X and Z are kept; Y is dropped.
      float[][] outline = new float[points.length][];

      for(int i = 0; i < points.length; ++i) {
         outline[i] = new float[]{points[i][0], points[i][2]};
      }

      float[] center = new float[]{mesh.orientation.getPosition()[0], mesh.orientation.getPosition()[2]};
      // A fully ordered outline of n points has n - 1 adjacent pairs that pass the test.
      int expected = outline.length - 1;

      while(true) {
         int ordered = 0;

         // One bubble pass: any pair failing isLeftOfEdge against the centre is swapped.
         for(int i = 0; i < outline.length - 1; ++i) {
            if(!MathUtils.isLeftOfEdge(outline[i], outline[i + 1], center)) {
               float[] swap = outline[i];
               outline[i] = outline[i + 1];
               outline[i + 1] = swap;
            } else {
               ++ordered;
            }
         }

         // Returns after the first pass in which every pair passed; with three points both pairs
         // must pass.
         if(ordered == expected) {
            return outline;
         }
      }
   }

   /**
    * Vertical extent, largest Y minus smallest; Y values 2, 5 and 3 give 3.
    */
   private static float heightRange(float[][] points) {
      float max = -Float.MAX_VALUE;
      float min = Float.MAX_VALUE;

      for(int i = 0; i < points.length; ++i) {
         max = Math.max(max, points[i][1]);
         min = Math.min(min, points[i][1]);
      }

      return max - min;
   }

   /**
    * Moves points into world space in place, with w = 1 so the orientation's translation applies.
    */
   private static void transformPoints(float[][] points, Orientation orientation) {
      Transform transform = orientation.getTransform();

      for(int i = 0; i < points.length; ++i) {
         float[] point = new float[]{points[i][0], points[i][1], points[i][2], 1.0F};
         transform.transform(point);
         points[i][0] = point[0];
         points[i][1] = point[1];
         points[i][2] = point[2];
      }

   }

   // Names with a "_c" part share the geometry of the mesh named by the part before it.
   private MeshData getMesh(String fileSource) {
      try {
         // Plain names are looked up directly and may give null, which parseMeshes skips.
         if(fileSource.indexOf("_c") == -1) {
            return (MeshData)this.meshes.get(fileSource);
         }

         // "rock_c3" resolves to "rock"; the cut is at the first "_c".
         String sourceName = fileSource.substring(0, fileSource.indexOf("_c"));
         MeshData source;
         // A copy name without its source aborts the load instead of returning null.
         if((source = (MeshData)this.meshes.get(sourceName)) == null) {
            throw new Exception("Mesh " + fileSource + " has no source mesh.");
         }

         return source;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Gives a placed mesh the vertex, texture, normal and index arrays of its template, resolving
    * "_c" names through getMesh, so each dial target draws the template's shape at its own
    * orientation.
    */
   private void copyMeshProperties(MeshData mesh) {
      MeshData source = this.getMesh(mesh.name);
      mesh.setVertices(source.getVertices());
      mesh.setTexCoords(source.getTexCoords());
      mesh.setNormals(source.getNormals());
      mesh.setIndices(source.getIndices());
   }

   /**
    * "gate_rot" is moving and "gate" is static.
    */
   public static boolean isStatic(String name) {
      return name.indexOf("_vert") == -1 && name.indexOf("_horiz") == -1 && name.indexOf("_rot") == -1;
   }

   /**
    * Returns the first type 3 or 4 volume of the current step whose range covers position and
    * whose band, from mapY(position) up to mapX(position), holds either the hero's base heroY or
    * its top heroY + heroSize. With a band of 2 to 5, heroY 1 and heroSize 1.5, the base misses
    * but the top at 2.5 hits. Returns null when none matches, and uses chunkIndex from the last
    * obstaclesAt.
    */
   public final ValueMapper triggerAt(float position, float heroY) {
      for(int i = 0; this.triggers != null && i < this.triggers[this.chunkIndex].length; ++i) {
         ValueMapper trigger;
         if((trigger = this.triggers[this.chunkIndex][i]).type == 3 || trigger.type == 4) {
            if(position >= trigger.range[0]) {
               if(position < trigger.range[1] && (heroY <= trigger.mapX(position) && heroY >= trigger.mapY(position) || heroY + MainCanvas.heroSize <= trigger.mapX(position) && heroY + MainCanvas.heroSize >= trigger.mapY(position))) {
                  return trigger;
               }
            }
         }
      }

      return null;
   }

   /**
    * Enemies of the current step whose span from the first to the second point covers position;
    * gives null rather than an empty array when none does.
    */
   public final Enemy[] enemiesAt(float position) {
      Vector found = new Vector();
      Enemy[] result = null;

      for(int i = 0; this.enemyChunks != null && i < this.enemyChunks[this.chunkIndex].length; ++i) {
         if(position >= this.enemyChunks[this.chunkIndex][i].getPoints()[0] && position < this.enemyChunks[this.chunkIndex][i].getPoints()[1]) {
            found.addElement(this.enemyChunks[this.chunkIndex][i]);
         }
      }

      if(found.size() > 0) {
         result = new Enemy[found.size()];
         found.copyInto(result);
      }

      return result;
   }

   /**
    * Same lookup for items, skipping taken ones and steps whose row is null.
    */
   public final MarkerParser[] itemsAt(float position) {
      Vector found = new Vector();
      MarkerParser[] result = null;

      for(int i = 0; this.itemChunks != null && this.itemChunks[this.chunkIndex] != null && i < this.itemChunks[this.chunkIndex].length; ++i) {
         int item = this.itemChunks[this.chunkIndex][i];
         if(this.items[item] != null && !this.itemTaken[item] && position >= this.items[item].getPoints()[0] && position < this.items[item].getPoints()[1]) {
            found.addElement(this.items[item]);
         }
      }

      if(found.size() > 0) {
         result = new MarkerParser[found.size()];
         found.copyInto(result);
      }

      return result;
   }

   /**
    * Matches by identity and marks the first match; an object not in items is ignored.
    */
   public final void markItemTaken(MarkerParser item) {
      for(int i = 0; this.items != null && i < this.items.length; ++i) {
         if(this.items[i] == item) {
            this.itemTaken[i] = true;
            break;
         }
      }

   }

   /**
    * Sets chunkIndex from position / scale, truncated and capped at the last step, then gathers
    * movers whose span covers position and volumes in range wrapped as new Mover objects, leaving
    * types 3 and 4 to triggerAt. With scale 1 and position 12.7 on an 11-step level, chunkIndex
    * becomes 10. Returns null when nothing is found, otherwise the list ordered by sortByDepth.
    */
   public final Mover[] obstaclesAt(float position) {
      Vector found = new Vector();
      Mover[] result = null;
      int count = 0;
      // Every per-step array has one row per step, so capping against obstacles also bounds the
      // trigger, enemy and item rows.
      this.chunkIndex = (int)(position / this.scale);
      if(this.chunkIndex >= this.obstacles.length) {
         this.chunkIndex = this.obstacles.length - 1;
      }

      for(int i = 0; this.obstacles != null && i < this.obstacles[this.chunkIndex].length; ++i) {
         Mover mover = this.obstacles[this.chunkIndex][i];
         if(position >= mover.getPoints()[0] && position < mover.getPoints()[1] && mover.type != 3 && mover.type != 4) {
            found.addElement(mover);
            ++count;
         }
      }

      for(int i = 0; this.triggers != null && i < this.triggers[this.chunkIndex].length; ++i) {
         ValueMapper trigger = this.triggers[this.chunkIndex][i];
         if(position >= trigger.range[0]) {
            if(position < trigger.range[1] && trigger.type != 3 && trigger.type != 4) {
               // The wrapper is built anew on every call, so nothing set on it carries over to the
               // next frame.
               found.addElement(new Mover(trigger));
               ++count;
            }
         }
      }

      if(found.size() > 0) {
         result = new Mover[count];
         found.copyInto(result);
      }

      if(result != null) {
         sortByDepth(result, position);
      }

      return result;
   }

   /**
    * Enemies of the current step that are neither spawning nor dead, whatever the position;
    * returns an empty array, never null, when none qualify.
    */
   public final Enemy[] activeEnemies() {
      Vector found = new Vector();

      for(int i = 0; this.enemyChunks != null && i < this.enemyChunks[this.chunkIndex].length; ++i) {
         if(!this.enemyChunks[this.chunkIndex][i].spawning && !this.enemyChunks[this.chunkIndex][i].dead) {
            found.addElement(this.enemyChunks[this.chunkIndex][i]);
         }
      }

      Enemy[] result = new Enemy[found.size()];
      found.copyInto(result);
      return result;
   }

   /**
    * Advances every mover, enemy and item of the current step, including taken items; objects
    * listed only in other steps are not updated.
    */
   public final void update(float position) {
      for(int i = 0; this.obstacles != null && i < this.obstacles[this.chunkIndex].length; ++i) {
         this.obstacles[this.chunkIndex][i].update();
      }

      for(int i = 0; this.enemyChunks != null && i < this.enemyChunks[this.chunkIndex].length; ++i) {
         this.enemyChunks[this.chunkIndex][i].update(position);
      }

      for(int i = 0; this.itemChunks != null && this.itemChunks[this.chunkIndex] != null && i < this.itemChunks[this.chunkIndex].length; ++i) {
         if(this.items[this.itemChunks[this.chunkIndex][i]] != null) {
            this.items[this.itemChunks[this.chunkIndex][i]].update();
         }
      }

   }

   /**
    * Orders movers by getOffsetX(depth), largest first, by swapping any later entry that beats an
    * earlier one. Offsets [1, 2, 3] become [2, 1, 3], then [3, 1, 2], then [3, 2, 1]. Equal
    * offsets are not swapped.
    */
   private static void sortByDepth(Mover[] movers, float depth) {
      for (int i = 0; i < movers.length; i++) {
         for (int j = 0; j < movers.length; j++) {
            if (movers[i].getOffsetX(depth) > movers[j].getOffsetX(depth) && i > j) {
               Mover temp = movers[i];
               movers[i] = movers[j];
               movers[j] = temp;
            }
         }
      }
   }

   /**
    * Draws the fixed layers until the first null, a fire frame at each spawn point, then one pulse
    * mesh turned to angle. pulseIndex below zero skips the pulse; otherwise slot pulseIndex is
    * drawn, or slot pulseIndex + 1 when showNext is set, so pulseIndex + 1 must stay inside the 11
    * slots.
    */
   public final void render(Graphics3D graphics3D, int pulseIndex, boolean showNext, int angle) {
      for(int i = 0; this.fixedMeshes != null && this.fixedMeshes.length > i && this.fixedMeshes[i] != null; ++i) {
         this.fixedMeshes[i].render(graphics3D);
      }

      if(this.fireMeshes != null) {
         // Frames advance by at most one per draw, once more than 70 ms have passed.
         if(MainCanvas.currentTimeMs() - this.lastTime > 70) {
            ++this.fireFrame;
            this.lastTime = MainCanvas.currentTimeMs();
         }

         for(int i = 0; i < this.spawnPoints.length; ++i) {
            if(this.spawnPoints[i] != null) {
               // Neighbouring points start on different frames: with 3 frames and fireFrame 4,
               // points 0, 1 and 2 show frames 1, 2 and 0.
               int frame = (this.fireFrame + i) % this.fireMeshes.length;
               if(this.fireMeshes[frame] != null) {
                  // One mesh serves every point on the same frame, so it is moved to each point
                  // just before drawing.
                  this.fireMeshes[frame].orientation.setPosition(this.spawnPoints[i]);
                  this.fireMeshes[frame].render(graphics3D);
               }
            }
         }
      }

      if(pulseIndex < 0) {
         return;
      }

      this.pulseAngle = angle;
      // A missing mesh for the requested slot draws nothing; the other slot is not used instead.
      if(this.pulseMeshes[pulseIndex] != null && !showNext) {
         this.pulseMeshes[pulseIndex].orientation.setHeading(0.0F, (float)this.pulseAngle, 0.0F);
         this.pulseMeshes[pulseIndex].render(graphics3D);
         return;
      }

      if(this.pulseMeshes[pulseIndex + 1] != null && showNext) {
         this.pulseMeshes[pulseIndex + 1].orientation.setHeading(0.0F, (float)this.pulseAngle, 0.0F);
         this.pulseMeshes[pulseIndex + 1].render(graphics3D);
      }

   }

   // Returns the number of rendered terrain chunks and objects.
   public final int[] renderChunk(Graphics3D graphics3D, float offsetX) {
      // Terrain uses its own step from offsetX, clamped per layer to the row bounds, while the
      // objects below use chunkIndex from the last obstaclesAt.
      int chunk = (int)(offsetX / this.scale);
      int chunkCount = 0;
      int objectCount = 0;

      int i;
      for(i = 0; this.chunks != null && i < this.chunks.length; ++i) {
         if(chunk >= this.chunks[i].length) {
            chunk = this.chunks[i].length - 1;
         }

         if(chunk < 0) {
            chunk = 0;
         }

         if(this.chunks[i] != null && this.chunks[i][chunk] != null) {
            this.chunks[i][chunk].render(graphics3D);
            ++chunkCount;
         }
      }

      for(i = 0; this.obstacles != null && i < this.obstacles[this.chunkIndex].length; ++i) {
         // Mode 0 movers draw nothing here.
         if(this.obstacles[this.chunkIndex][i].mode != 0) {
            this.obstacles[this.chunkIndex][i].dialTarget.render(graphics3D);
            ++objectCount;
         }
      }

      for(i = 0; this.enemyChunks != null && i < this.enemyChunks[this.chunkIndex].length; ++i) {
         // An enemy's secondaryTarget wins; otherwise its dial target is drawn only when one
         // exists and the mode is not 0.
         if(this.enemyChunks[this.chunkIndex][i].secondaryTarget != null) {
            this.enemyChunks[this.chunkIndex][i].secondaryTarget.render(graphics3D);
            ++objectCount;
         } else if(this.enemyChunks[this.chunkIndex][i].dialTarget != null && this.enemyChunks[this.chunkIndex][i].mode != 0) {
            this.enemyChunks[this.chunkIndex][i].dialTarget.render(graphics3D);
            ++objectCount;
         }
      }

      for(i = 0; this.itemChunks != null && this.itemChunks[this.chunkIndex] != null && i < this.itemChunks[this.chunkIndex].length; ++i) {
         // Taken items are not drawn.
         if(this.items[this.itemChunks[this.chunkIndex][i]] != null && !this.itemTaken[this.itemChunks[this.chunkIndex][i]]) {
            this.items[this.itemChunks[this.chunkIndex][i]].dialTarget.render(graphics3D);
            ++objectCount;
         }
      }

      // The third count is always 0.
      return new int[]{chunkCount, objectCount, 0};
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the original throwable propagates unchanged. T
      // is inferred as RuntimeException at each call, so no throws clause is needed, and the
      // RuntimeException return type lets callers write throw rethrow(t) to end a branch.
      throw (T) thrown;
   }
}
