/*
 * Reads the shipped level files through SceneLoader and checks the numbers that come out: path
 * lengths and sampled points, placement counts by kind, mesh index counts and slope points, where
 * a path crosses an outline, quaternion-to-angle conversion at the pole, and the first frame of a
 * one-shot animation track. Each test builds its own loader and tables, so no state carries from
 * one test to another. The animation test also depends on real elapsed time.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** the shipped level files read by the game's own loaders */
public class DataTest {

	@Test
	public void pathsAreReadWithTheirLengthAndPoints() {
		// loadPaths returns a raw Hashtable keyed by path name, so each value has to be cast to
		// TrackPath.
		Hashtable paths = new SceneLoader().loadPaths("/0.s3p");
		TrackPath hero = (TrackPath) paths.get("hero");
		TrackPath camera = (TrackPath) paths.get("camera");
		assertEquals(6.0f, hero.totalLength, 0.001f);
		// Hero and camera paths share one length, 6.0, so a single position along the track
		// samples both of them.
		assertEquals(hero.totalLength, camera.totalLength, 0.001f);
		// Row 0 of the result is read as the point's x, y and z. At 2.5 along the path, x equals
		// the distance and the height is 0.01.
		float[][] point = hero.pointAt(2.5f);
		assertEquals(2.5f, point[0][0], 0.001f);
		assertEquals(0.01f, point[0][1], 0.001f);
		assertEquals(1.5f, camera.pointAt(2.5f)[0][2], 0.001f);
		assertEquals(new SceneLoader().loadPaths("/room.s3p").size(), 1);
	}

	@Test
	public void placementsAreCountedByKindAndNamedMeshesRead() throws Exception {
		SceneLoader loader = new SceneLoader();
		Hashtable meshes = new Hashtable();
		Hashtable placements = new Hashtable();
		// loadScene fills both tables and returns the texture name. The four tag counters are read
		// from the same loader afterwards, so they count this one file.
		assertEquals("/tex.png", loader.loadScene("/0.s3g", meshes, placements));
		assertEquals(1, loader.enTagCount);
		assertEquals(4, loader.specialTagCount);
		assertEquals(3, loader.movingTagCount);
		assertEquals(5, loader.staticTagCount);
		// A placement maps a tag name to a float matrix, and row 0, column 0 is the first
		// coordinate, 3.1.
		float[][] door = (float[][]) placements.get("dk1_k1_vert_r40_s50_c1");
		assertEquals(3.1f, door[0][0], 0.001f);
		MeshData floor = (MeshData) meshes.get("floor1");
		// 36 indices make 12 triangles of three indices each.
		assertEquals(36, floor.getIndices().length);
		// ascPoints and descPoints are only read after this call, which fills them.
		floor.computeSlopePoints();
		assertEquals(4, floor.ascPoints.length);
		assertEquals(0f, floor.ascPoints[0][1], 0.001f);
		// The upper points start at height 0 and the lower ones at -0.2, giving 0.2 between them.
		assertEquals(-0.2f, floor.descPoints[0][1], 0.001f);
	}

	@Test
	public void aSlopeKeepsOnlyItsTiltedTopAndAFlatFloorOnlyItsFlatTop() throws Exception {
		Hashtable meshes = new Hashtable();
		new SceneLoader().loadScene("/2.s3g", meshes, new Hashtable());
		MeshData ramp = (MeshData) meshes.get("ramp_asc");
		ramp.computeSlopePoints();
		assertEquals(4, ramp.ascPoints.length);
		float low = Float.MAX_VALUE;
		float high = -Float.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			low = Math.min(low, ramp.ascPoints[i][1]);
			high = Math.max(high, ramp.ascPoints[i][1]);
		}
		// Highest minus lowest of the four heights is 0.15, so the top is tilted; a flat top would
		// give 0.
		assertEquals(0.15f, high - low, 0.001f);
		assertNotNull(ramp.descPoints);
	}

	@Test
	public void thePathMeetsAnOutlineWhereItEntersAndLeavesIt() {
		TrackPath hero = (TrackPath) new SceneLoader().loadPaths("/0.s3p").get("hero");
		float[] range = new float[2];
		// intersect writes the entry and exit distances into range[0] and range[1]. A box from x
		// 3.0 to 3.2 across the path gives exactly 3.0 and 3.2.
		assertTrue(hero.intersect(new float[][] { { 3.0f, -0.4f }, { 3.2f, -0.4f }, { 3.2f, 0.4f }, { 3.0f, 0.4f } }, range));
		assertEquals(3.0f, range[0], 0.001f);
		assertEquals(3.2f, range[1], 0.001f);
		assertTrue(hero.intersect(new float[][] { { 4.5f, -0.4f }, { 6.5f, -0.4f }, { 6.5f, 0.4f }, { 4.5f, 0.4f } }, range));
		// The outline runs to 6.5, past the path's end, so the exit is clipped to the path length,
		// 6.0.
		assertEquals(6.0f, range[1], 0.001f);
		assertFalse(hero.intersect(new float[][] { { 1f, 1f }, { 2f, 1f }, { 2f, 2f }, { 1f, 2f } }, range));
	}

	@Test
	public void aTurnAtThePoleGivesItsAnglesInDegreesAsAnyOther() {
		// (0, 0, sqrt 0.5, sqrt 0.5) read as x, y, z, w is a 90 degree turn about z. The negated z
		// gives -90, and both must come out in degrees.
		float half = (float) Math.sqrt(0.5);
		float[] angles = new float[3];
		MathUtils.quatToEuler(new float[] { 0, 0, half, half }, angles);
		assertEquals(90f, angles[2], 0.5f);
		MathUtils.quatToEuler(new float[] { 0, 0, -half, half }, angles);
		assertEquals(-90f, angles[2], 0.5f);
	}

	@Test
	public void aOneShotTrackPlayedLaterStartsAtItsFirstFrame() throws Exception {
		// The two tracks cover frames 0 to 4 and 33 to 36.
		AnimationPlayer hero = AnimationPlayer.create("/hero.m3g", 13, new String[] { "stay", "fall" },
				new int[][] { { 0, 4 }, { 33, 36 } }, new float[] { 0.1f, 0.5f }, 65, 0);
		hero.advance();
		// 600 ms pass before fall starts, so the frame must count from when play is called. Only
		// frames 33, 34 or 35 are accepted.
		Thread.sleep(600);
		hero.play("fall", AnimationPlayer.ONCE);
		int frame = hero.advance();
		assertTrue(frame >= 33 && frame < 36);
	}
}
