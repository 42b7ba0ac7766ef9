package MiroNex;

import java.io.IOException;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.World;

/**
 * this is an animation player that uses KF sequences to animate meshes
 */
public final class AnimationPlayer {
	// animation cycle definitions. can be looped or played once.
	public static byte ONCE = 0,
			LOOP = 1;
	// states
	private static byte FINISHED = 1, RUNNING = 0;

	public AnimationPlayer() {
	}

	private AnimationPlayer(String filename, int seqID, int tracks, int framesFullTurn) {
		try {
			// The file's first root object must be a World. Ticks per frame come from integer
			// division, e.g. a 2400-tick sequence over 24 frames gives 100, and any remainder is
			// dropped.
			world = (World) Loader.load(filename)[0];
			// get ticks per frame and mark where to start, reset speed
			ticksPerFrame = ((KeyframeSequence) world.find(seqID)).getDuration()//report duration
					/ framesFullTurn; // request for 'fps' div - in how many frames we do it
			
			trackCount = tracks;// how many tracks we should store
			startTime = 0;
			speed = 1f;
			trackIndex = 0; // start at 0th track
			// create container arrays
			trackNames = new String[tracks];
			startFrames = new int[tracks];
			endFrames = new int[tracks];
			speeds = new float[tracks];
		} catch (IOException e) {
			// skip
		}
		
	}
	
	/**
	 * Each startEndFrames row is {start, end} in frames and fps[i] is that track's speed. Returns
	 * null when the name and range counts differ. The first track is set looping before returning.
	 */
	public static AnimationPlayer create(String filename, int seqID, 
											String trackNames[],int startEndFrames[][], float fps[],int framesFullTurn, 
											int mode) {
		
		AnimationPlayer found = new AnimationPlayer(filename, seqID, trackNames.length, framesFullTurn);
		if (trackNames.length != startEndFrames.length)
			return null;
		
		for (int i = 0; i < trackNames.length; i++) {
			String trackName = trackNames[i];
			int start = startEndFrames[i][0];
			int end = startEndFrames[i][1];
			float speed = fps[i];

			found.trackNames[found.trackIndex] = trackName;
			// Frames are kept as keyframe ticks, e.g. frame 8 at 100 ticks per frame is tick 800.
			found.startFrames[found.trackIndex] = start * found.ticksPerFrame;
			found.endFrames[found.trackIndex] = end * found.ticksPerFrame;
			found.speeds[found.trackIndex] = speed;

			found.trackIndex++;
		}// for tracks
		
		// at last, play the first track
		found.play(trackNames[0], LOOP);
		return found;
	}

	// transform used when rendering the model
	public Orientation transform = new Orientation();
	/**
	 * keyframe ticks per frame
	 */
	private int ticksPerFrame,
			currentFrame, // current frame
			currentTime = 0, // ptr to timeline
			endTime, // end of current track
			startTime, // start of current track
			trackIndex; // tracks stored so far

	/**
	 * current animation
	 */
	private int currentTrack, // track ptr
			trackCount; // how many tracks this object has

	/**
	 * playmode and state
	 */
	private byte playMode = 0, state = 0;// once

	/**
	 * speed of track - fps
	 */
	private float speed;

	/**
	 * Ticks added per elapsed millisecond, set in play as ticksPerFrame * 24 * speed / 1000, e.g.
	 * 100 ticks and speed 0.5 give 1.2.
	 */
	private float timeScale;

	/**
	 * strings for animation names
	 */
	private String trackNames[];

	/**
	 * start and end times of the tracks
	 */
	private int startFrames[], endFrames[];

	/**
	 * speed of each track
	 */
	private float[] speeds;

	private int lastTick = 0;

	/** model to animate */
	private World world;

	/**
	 * commit animation step
	 */
	public final int advance() {
		// one-shot track is over
		if (playMode == ONCE && currentTime > endTime)
			return -1;
		if (state == FINISHED)
			return -2;
		// Overshoot wraps past the track start, e.g. end 800, start 200 and time 850 give 200 + 50
		// = 250.
		if (currentTime > endTime && playMode == LOOP)
			currentTime = startTime + (currentTime % endTime);

		// start stuff
		world.animate(currentTime);
		// The world was posed at the time before this step, so the advance only shows on the next
		// call.
		int curTick = MainCanvas.currentTimeMs();
		// less than a tick since the last step waits for a later frame
		if ((int) ((curTick - lastTick) * timeScale) > 0) {
			// lastTick is left alone while the step is under one tick, so short gaps add up
			// instead of being lost.
			currentTime += (curTick - lastTick) * timeScale;
			lastTick = curTick;
		}
		// The frame counts from the start of the whole sequence, not from the track start.
		currentFrame = currentTime / ticksPerFrame;
		return currentFrame;
	}

	public final void render(Graphics3D graphics) {
		graphics.render(world, transform.getTransform());
	}

	/**
	 * return current track name
	 */
	public final String getTrackName() {
		return trackNames[currentTrack];
	}

	/**
	 * start new animation
	 */
	public final void play(String trackName, byte mode) {
		playMode = mode;
		state = RUNNING;
		int nextTrack = 0;
		while (nextTrack < trackCount)
			if (trackName.equals(trackNames[nextTrack]))
				break;
			else
				nextTrack++;
		// An unknown name keeps the previous track's times, although mode and state have already
		// changed.
		if (nextTrack == trackCount)
			// not found
			return;// skip locate

		// found, set props
		startTime = startFrames[nextTrack];
		endTime = endFrames[nextTrack];
		speed = speeds[nextTrack];
		currentTime = startFrames[nextTrack];
		// set current track ptr
		currentTrack = nextTrack;
		// compute time multiplier
		timeScale = ticksPerFrame * 24 * speed / 1000;// fps*ms
		// the new track's time runs from now
		lastTick = MainCanvas.currentTimeMs();
	}

	/**
	 * finish animation right off
	 */
	public final void finish() {
		// Poses the world at the track start before marking it finished; after this, advance
		// returns -2.
		currentTime = startFrames[currentTrack];
		advance();
		state = FINISHED;
	}

	/**
	 * restart current track
	 */
	public final void restart() {
		// Resetting lastTick keeps time spent stopped from being added on the next advance.
		currentTime = startFrames[currentTrack];
		lastTick = MainCanvas.currentTimeMs();
		state = RUNNING;
	}
}
