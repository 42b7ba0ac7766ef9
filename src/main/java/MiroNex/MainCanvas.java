/*
 * Runs the game on one worker thread that startGame launches. Each pass of run reads input,
 * advances whatever screenState selects (logos, cover, menu, level map, staged loading, camera
 * fly-through, play), then requests a repaint and blocks until paint, which branches on the same
 * state, signals it has drawn. During play, keyPressed and keyReleased build the keyFlags bitmask,
 * handleInput turns it into velocity or jumps, and updateHero moves the hero along heroPath
 * against the terrain's platforms, enemies, items and triggers before updateCamera poses hero and
 * camera. Overlays go through a screen stack into MenuScreen; options and scores persist through
 * BitmapFont's record helpers.
 */
package MiroNex;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;

public final class MainCanvas extends GameCanvas implements Runnable {
	/**
	 * Held-key bitmask read by handleInput: 1 jump, 4 left, 8 right, 32 fire or turn, 16 debug
	 * toggle; bit 2 is set by down or key 8. Pressing left clears right and the reverse, so only
	 * one direction bit is set by those keys.
	 */
	private byte keyFlags = 0;
	/**
	 * Interface sprite bank; its parts array supplies HUD, bar and banner glyphs by index.
	 */
	static SpriteSet spriteSheet;
	private boolean running;
	/**
	 * Set by startGame so the first pass of run performs the one-time setup instead of a frame.
	 */
	private boolean loadPending;
	/**
	 * Fixed at 240x320 during setup; every layout and the offscreen frame use these values.
	 */
	public static short screenWidth;
	public static short screenHeight;
	static short canvasWidth;
	static short canvasHeight;
	static short centerX;
	static short centerY;
	/**
	 * Frame handshake flag: the game thread sets it, calls repaint and waits on this monitor until
	 * paint clears it and notifies, so updates and drawing never overlap.
	 */
	private boolean repaintWait;
	/**
	 * While true, paint returns at once unless the loading screen is up, so nothing draws before
	 * fonts and sprites exist.
	 */
	private boolean firstFrame = true;
	/**
	 * Chooses what run advances, what paint draws and where keys go; setScreen is the only place
	 * that changes it.
	 */
	public static byte screenState;
	/**
	 * Either a loaded background picture or a mutable screen-sized image; during play and on the
	 * map the 3D frame is drawn into it so overlays can be painted over a still copy.
	 */
	private Image frameImage;
	private Graphics frameGraphics;
	public static int fixedPointScale = 1000;
	private Graphics3D graphics3D;
	private TerrainLoader level;
	private AnimationPlayer hero;
	private int heroAnimResult;
	public static CameraRig camera;
	/**
	 * Fly-through camera speed in path units per second; setScreen 6 sets it to 1.
	 */
	private float speed;
	/**
	 * Distance travelled along the fly-through camera path, clamped just short of its end.
	 */
	private float distance;
	private boolean cameraMoving = true;
	/**
	 * In the fly-through, paint increments stepCount once per 600 ms after the camera stops; after
	 * 6 ticks the banners slide in.
	 */
	private int lastStepTime;
	private int stepCount = 0;
	private static ParticleSystem effect;
	private float[] effectPos = new float[3];
	/**
	 * Distance along heroPath; moveHero and updateHero keep it within 0 and totalLength minus
	 * 0.001.
	 */
	private float heroPos = 0.0F;
	/**
	 * Displacement along the path for this frame only; handleInput sets it and updateHero clears
	 * it at the end of every frame.
	 */
	private float velocity = 0.0F;
	/**
	 * Per-frame step that tryStepAside uses to probe ahead; refreshed from runSpeed whenever the
	 * hero is standing still.
	 */
	private float targetSpeed = maxSpeed;
	/**
	 * Wagon rolling speed in units per second, varied by slope and clamped relative to runSpeed.
	 */
	private float currentSpeed = maxSpeed;
	private float heroY = 0.0F;
	/**
	 * Checkpoint height and path distance that respawnHero returns to; checkTriggers updates them.
	 */
	private float respawnY = 0.2F;
	private float respawnPos = 0.0F;
	private float heroStartY = 0.1F;
	private TrackPath heroPath;
	/**
	 * Collected key bits per group: a marker's flags give the group in the high byte and the bits
	 * in the low byte. Groups 2 and 4 drive HUD icons, hints and which blocks start moving.
	 */
	private short[] pickupFlags = new short[20];
	private int timerStart;
	private int turnTime;
	/**
	 * -1 means no yaw blend is in progress; otherwise the time the current blend began.
	 */
	private int yawStart = -1;
	private float yawAngle;
	private boolean turning = false;
	/**
	 * Invulnerability window: stunStart 0 means not stunned, otherwise hits and enemy contact are
	 * ignored until stunDuration ms have passed.
	 */
	private int stunDuration = 0;
	private int stunStart = 0;
	private int blinkStart = 0;
	private boolean blinkVisible = true;
	/**
	 * Distance fallen in the latest frame; canLand widens its tolerance by it so a fast fall does
	 * not skip a platform top.
	 */
	private float verticalVel = 0.0F;
	/**
	 * Vertical step of the delta's latest frame, used by isBelow as slack while rising.
	 */
	private float lastDy = 0.0F;
	private float health = 3.0F;
	private int score;
	private int bonus;
	/**
	 * Ceiling and floor heights at heroPos, refreshed only when moveHero finds no horizontal
	 * collision; -100 and Float.MAX_VALUE mean none.
	 */
	private float ceilingY = Float.MAX_VALUE;
	private float floorY = -100.0F;
	/**
	 * Platform chosen by moveHero as the floor under the hero, or null above a gap.
	 */
	private Mover currentPlatform;
	private boolean shooting;
	private boolean shotFired;
	/**
	 * Start and end points of the shot line, both at the hero's mid height.
	 */
	private float[][] aimLine = new float[2][];
	private byte shotDamage = 1;
	private float aimRange = 0.27F;
	public static MeshData world;
	/**
	 * Time base for currentTimeMs; the int result stays positive for about 24 days of running.
	 */
	private static final long startTime = System.currentTimeMillis();
	/**
	 * Time of the last drawn frame; each frame's physics uses currentTime minus this value as its
	 * step.
	 */
	private static int lastFrameTime = 0;
	private static int currentTime = 0;
	/**
	 * About 0.424; the delta's vertical speed is capped at half of it, about 0.212 units per
	 * second.
	 */
	private final float jumpSpeed = (float) Math.sqrt(0.18F);
	private float runSpeed = maxSpeed;
	/**
	 * Magnitude of this frame's horizontal step (doubled for the wagon); it is the slack used when
	 * snapping to a floor or testing landing.
	 */
	private static float moveStep = 0.07F;
	private float jumpVel = 0.0F;
	private float fallVel = 0.0F;
	private int jumpStartTime;
	private float jumpStartY;
	private float jumpAccel;
	private float jumpDuration;
	private String[] animNames;
	private int[][] animRanges;
	private float[] animSpeeds;
	private int animFrames;
	private int animCount;
	// 0 - wagon, 1 - delta, 2 - walking hero
	private byte heroType = 0;
	public static float heroSize;
	public static float maxSpeed;
	// 0 = on ground, 3 = jumping, 4 = falling
	private byte moveState = 0;
	// 3 = facing right, 4 = facing left
	private byte facing = 3;
	private boolean firstJump = true;
	private boolean dead = false;
	/**
	 * Loading progresses one stage per frame so paint can draw the bar between them: 0 unloads and
	 * starts the level load, 1 prepares the hero, 2 to 9 only wait, 10 starts play.
	 */
	private byte loadStage = 0;
	private static byte STAGE_IDLE = 0;
	private static byte STAGE_LOADING = 1;
	private static byte STAGE_READY = 2;
	public static int currentLevel = 0;
	/**
	 * Static so the hero model survives level changes and is rebuilt only when the hero type
	 * differs.
	 */
	private static byte lastHeroType;
	private boolean levelComplete;
	private int bgColor = 0;
	public int progress = 0;
	private String loadingText = "";
	private int dotCount;
	public static int barMax = 5;
	/**
	 * Screen stack with room for 10 entries; the bottom entry is 20, 21 or 22 for the menu, play
	 * or map, the entries above are overlays.
	 */
	private int[] screenStack;
	private int stackTop;
	public boolean soundOn;
	public boolean vibrateOn;
	/**
	 * Highest level the player may enter; loadOptions overwrites this initial value.
	 */
	public int unlockedLevel = 9;
	public boolean firstRun = true;
	/**
	 * Per-level result (score plus bonus) stored on completion; isHighScore totals it.
	 */
	private int[] itemCounts;
	public int totalItems;
	public String[] highScoreNames;
	public int[] highScores;
	private boolean introPending;
	private boolean checkEvents;
	private boolean vampireHintPending;
	private boolean enemyHintPending;
	private boolean pitHintPending;
	private boolean spikeHintPending;
	private boolean trapHintPending;
	private boolean lavaHintA;
	private boolean lavaHintB;
	private boolean jumpHintPending;
	private boolean slideHintPending;
	private boolean showDebug = false;
	private byte prevState;
	public SoundPlayer sfx;
	public static boolean secretUnlocked;
	private int logoStart;
	private boolean paused = false;
	private Light light;
	private Background background;
	/**
	 * Banner slide state: 0 hidden, 2 sliding in, 1 shown, 3 sliding out; keys are ignored while 2
	 * or 3.
	 */
	public byte fadeState = 0;
	private int fadeStart = -1;
	/**
	 * Per banner slot an x and y; y starts at screenHeight and updateFade moves it.
	 */
	private short[][] bannerPos;
	private Image[] bannerImages;
	private int bannerHeight;
	private boolean bannerWide;
	public int[] bannerIds = new int[2];

	public MainCanvas() {
		// Passing false keeps key events flowing to keyPressed and keyReleased rather than only
		// the polled key state.
		super(false);
		this.setFullScreenMode(true);
	}

	public final void run() {
		while (running) {
			// One-time setup on the game thread: screen size, fonts and strings, the level map,
			// saved options, menu items (one more when secretUnlocked), sound tracks, then the
			// first logo screen.
			if (loadPending) {
				screenWidth = 240;
				screenHeight = 320;
				// Creates a blank screen-sized frame image; screenWidth and screenHeight must
				// already be set.
				this.loadImage(null, false);
				// Centre of the 240x320 screen: 120, 160.
				centerX = (short) ((canvasWidth = screenWidth) >> 1);
				centerY = (short) ((canvasHeight = screenHeight) >> 1);
				BitmapFont.loadStrings(MiroNex.getInstance(), "/en.str");
				BitmapFont.loadFontBank("gfx_interface.obj");
				BitmapFont.loadFontBank("gfx_shrift.obj");
				BitmapFont.setBankImage("gfx_interface.obj", "interface.png", BitmapFont.loadImage("/interface.png"));
				BitmapFont.setBankImage("gfx_shrift.obj", "shrift.png", BitmapFont.loadImage("/shrift.png"));
				spriteSheet = BitmapFont.getBank("gfx_interface.obj", "interface.png");
				BitmapFont.currentBank = BitmapFont.getBank("gfx_shrift.obj", "shrift.png");
				BitmapFont.loadBaselines();
				// Loads the map with the field's initial unlockedLevel; the map state reloads it
				// whenever Level.unlockedLevel differs, so the value loadOptions reads next takes
				// over there.
				Level.load(this, this.unlockedLevel);
				this.loadOptions();
				if (secretUnlocked) {
					MenuController.setup(this, spriteSheet, new String[]{BitmapFont.getString(2),  BitmapFont.getString(74), BitmapFont.getString(5), BitmapFont.getString(3), BitmapFont.getString(4), BitmapFont.getString(6),  BitmapFont.getString(7)}, BitmapFont.getString(2));
				} else {
					MenuController.setup(this, spriteSheet, new String[]{ BitmapFont.getString(2), BitmapFont.getString(5), BitmapFont.getString(3), BitmapFont.getString(4), BitmapFont.getString(6),  BitmapFont.getString(7) }, BitmapFont.getString(2));
				}
				// Twelve slots are allocated and eleven tracks added; the index passed to play
				// later picks a track by order of addition.
				this.sfx = new SoundPlayer();
				sfx.allocate(12);
				sfx.addTrack("/02", 0, -1, 0);
				sfx.addTrack("/06", 0, 0, 5);
				sfx.addTrack("/10", 0, 0, 9);
				sfx.addTrack("/11", 0, 0, 10);
				sfx.addTrack("/07", 0, 0, 6);
				sfx.addTrack("/05", 0, 0, 4);
				sfx.addTrack("/09", 0, 0, 8);
				sfx.addTrack("/08", 0, 0, 7);
				sfx.addTrack("/01", 0, 0, 2);
				sfx.addTrack("/04", 0, 0, 3);
				sfx.addTrack("/03", 0, -1, 11);
				sfx.play(0);
				this.firstFrame = false;
				this.loadPending = false;
				this.setScreen(8);
				timerStart = currentTimeMs();
				// Setup pass ends without drawing; the next pass starts normal frames.
				continue;
			}

			// Hidden during play: push overlay 11, clear held keys so no movement stays latched,
			// and stop repainting until shown.
			if (!this.isShown()) {
				if (screenState == 2) {
					this.pushScreen(11);
					this.keyFlags = 0;
					this.paused = true;
				}
			} else {
				this.paused = false;
			}

			currentTime = currentTimeMs();
			// After a gap of over a second the frame step is limited to 50 ms so physics does not
			// jump; currentTime 5000 with lastFrameTime 2000 sets lastFrameTime to 4950.
			if (currentTime - lastFrameTime > 1000) {
				lastFrameTime = currentTime - 50;
			}
			// a frame moves the game on by the time since the last one: none has passed yet
			if (currentTime == lastFrameTime) {
				Thread.yield();
				continue;
			}

			this.handleInput();
			// The logo stays for 2000 ms, then the cover screen follows.
			if (screenState == 8 && currentTime - logoStart > 2000) {
				this.setScreen(5);
			}

			// Overlay state: a finished level advances currentLevel and raises unlockedLevel when
			// below 10; finishing level 3 with unlockedLevel 3 gives 4 and 4. Progress is saved
			// before the level is released.
			if (screenState == 3) {
				if (levelComplete) {
					if (secretUnlocked) {
						pushScreen(42);
					} else {
						++currentLevel;
						if (unlockedLevel < currentLevel && currentLevel < 10) {
							unlockedLevel = currentLevel;
						}
					}
					saveOptions();
					releaseLevel();
					levelComplete = false;
				}
				updateFade();
				MenuScreen.activateSelected();
				// Keys pressed while an overlay was open are cleared so they do not carry into
				// play.
				this.keyFlags = 0;
			}
			if (screenState == 0) {
				updateFade();
				MenuController.handleSelection();
			}
			if (screenState == 1) {
				updateFade();
				if (Level.unlockedLevel != this.unlockedLevel) {
					Level.load(this, this.unlockedLevel);
				} else {
					Level.flushPending();
				}
				// On the very first visit with nothing unlocked, overlay 41 is pushed once.
				if (firstRun && unlockedLevel == 0) {
					firstRun = false;
					pushScreen(41);
				}
			}
			// Restarts the current level without reloading: the offscreen frame is dropped, the
			// hero reset and the terrain rebound.
			if (screenState == 7) {
				frameGraphics = null;
				frameImage = null;
				this.resetHero();
				this.level.bind(this);
				this.setScreen(2);
				System.gc();
			}
			if (screenState == 4) {
				// Stage 0 frees the previous frame and music, then loads paths and terrain; this
				// blocks the thread, with showLoading driving repaints meanwhile.
				if (loadStage == STAGE_IDLE) {
					frameGraphics = null;
					frameImage = null;
					sfx.stop();
					loadLevel(currentLevel);
					loadStage = STAGE_LOADING;
				} else if (loadStage == STAGE_LOADING) {
					try {
						// The 3D context, background, single directional light and hero model are
						// rebuilt only when no hero exists or the type changed; lights are reset
						// first so they do not accumulate.
						if (this.hero == null || lastHeroType != this.heroType) {
							String heroName = "hero";
							if (this.heroType == 1) {
								heroName = "heroDelta";
							} else if (this.heroType == 0) {
								heroName = "heroVagon";
							}
							lastHeroType = this.heroType;
							this.graphics3D = Graphics3D.getInstance();
							Graphics3D g3d = this.graphics3D;
							this.background = new Background();
							this.background.setColor(this.bgColor);
							this.light = new Light();
							this.light.setMode(Light.DIRECTIONAL);
							this.light.setIntensity(2.0F);
							g3d.resetLights();
							g3d.addLight(this.light, new Transform());
							// Builds a resource path such as "/heroDelta.m3g" and passes the
							// animation table chosen in loadLevel.
							this.hero = AnimationPlayer.create(new StringBuffer().append("/").append(heroName).append(".m3g").toString(), this.animCount, this.animNames, this.animRanges, this.animSpeeds, this.animFrames, 0);
						}
						this.resetHero();
						// The delta keeps a running particle effect; it is started here when
						// absent or finished.
						if (this.heroType == 1 && (effect == null || !effect.active)) {
							effect = new ParticleSystem((byte) 0, 10, 6000000, 1000, 0.01F, 160, 40, 1.0F, true, true);
							effect.start();
						}
					} catch (Exception e) {
						MiroNex.getInstance().showAlert("load hero error");
					}

					loadStage = STAGE_READY;
				} else if (loadStage >= STAGE_READY) {
					if (loadStage < 10) {
						++loadStage;
					} else {
						this.setScreen(2);
						loadStage = STAGE_IDLE;
					}
				}

				System.gc();
			}
			// Fly-through: distance grows by speed times the frame step, so 40 ms at speed 1 adds
			// 0.04. At the path end the camera stops, banners 26 and 21 are set (id 21 gives no
			// image), and after 6 paint ticks they slide in.
			if (screenState == 6) {
				if (this.cameraMoving) {
					this.distance += this.speed * (float) (currentTime - lastFrameTime) / 1000.0F;
				}

				if (this.distance > camera.path.totalLength) {
					this.cameraMoving = false;
					this.distance = camera.path.totalLength - 0.1F;
					this.setBanners(26, 21);
				}

				if (this.stepCount > 6 && this.fadeState == 0) {
					this.fadeState = 2;
				}

				this.updateFade();
				// pointAt returns a position and an orientation quaternion for the distance along
				// the path.
				float[][] pose = camera.path.pointAt(this.distance);
				camera.orientation.setPositionAndQuaternion(pose[0], pose[1]);
				camera.render(this.graphics3D);
			}

			if (screenState == 2) {
				// On completion the level's score plus bonus is stored and overlay 17 shown; the
				// flag stays set for the overlay state to advance the level.
				if (levelComplete) {
					itemCounts[currentLevel] = score + bonus;
					pushScreen(17);
					sfx.play(3);
				} else {
					// The first play frame creates the offscreen frame and starts music; the intro
					// overlay 31 waits for the next frame so one play frame is drawn under it.
					if (this.frameImage == null) {
						this.loadImage(null, true);
						this.introPending = true;
						sfx.play(2);
					} else if (this.introPending) {
						this.introPending = false;
						this.pushScreen(31);
					}

					// Terrain updates around heroPos before the hero moves, so collision data
					// matches the current position.
					this.level.update(this.heroPos);
					this.updateHero();
					if (this.checkEvents) {
						this.checkEvents();
					}
				}
			}

			// Paused frames skip both drawing and the lastFrameTime update, so the step after
			// resuming is capped by the one-second check above.
			if (!this.paused) {
				this.repaintWait = true;
				this.repaint();
				synchronized (this) {
					try {
						while (this.repaintWait) {
							this.wait();
						}
					} catch (InterruptedException e) {
					} catch (IllegalMonitorStateException e) {
					}
				}

				// Set only after paint completes, so the next step includes drawing time.
				lastFrameTime = currentTime;
				// periodic garbage collection
				if (currentTime - this.timerStart > 10000) {
					this.timerStart = currentTimeMs();
					System.gc();
				}
			}
		}

		// stop cleared running, so the loop ended; the application is destroyed from this thread.
		if (!running) {
			try {
				MiroNex.getInstance().destroyApp(false);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Flags are set before the thread starts so its first pass runs setup.
	 */
	public final void startGame() {
		this.running = true;
		this.loadPending = true;
		this.firstFrame = true;
		new Thread(this).start();
	}

	/**
	 * Drops level-bound references so the next load or menu frees them; the terrain releases its
	 * own data first.
	 */
	private void releaseLevel() {
		this.currentPlatform = null;
		effect = null;
		world = null;
		if (this.level != null) {
			this.level.release();
		}

		this.level = null;
	}

	/**
	 * Prepares a level: resets hints, picks hero type and animation table from the level number,
	 * then loads "/N.s3p" paths and "/N.s3g" terrain. Level 2 uses the wagon, 6 the delta, the
	 * rest the walking hero.
	 */
	private void loadLevel(int level) {
		this.moveState = 0;
		this.stepCount = 0;
		this.lastStepTime = currentTimeMs();
		// Enemy, pit and item hints appear only on level 0 while it is the highest unlocked; the
		// block hints below are re-armed on every load.
		this.checkEvents = level == 0 && unlockedLevel == level;
		if (this.checkEvents) {
			this.vampireHintPending = true;
			this.enemyHintPending = true;
			this.spikeHintPending = true;
			this.pitHintPending = true;
			this.trapHintPending = true;
		}
		this.jumpHintPending = true;
		this.lavaHintA = true;
		this.slideHintPending = true;
		this.lavaHintB = true;
		world = null;
		currentLevel = level;
		camera = new CameraRig();
		String heroPathName = new StringBuffer().append("/").append(String.valueOf(level)).append(".s3p").toString();
		String meshPathName = new StringBuffer().append("/").append(String.valueOf(level)).append(".s3g").toString();
		if (level == 2) {
			this.heroType = 0;
		} else if (level == 6) {
			this.heroType = 1;
		} else {
			this.heroType = 2;
		}
		if (heroType == 2) {
			this.animNames = new String[]{"stay", "stayTired", "move", "jump", "fall", "dmg", "shoot", "killed"};
			// Pairs of first and last frame, in the same order as animNames; "move" spans frames
			// 13 to 28.
			this.animRanges = new int[][]{{0, 4}, {5, 12}, {13, 28}, {30, 32}, {33, 36}, {37, 40}, {41, 58}, {59, 65}};
			this.animSpeeds = new float[]{0.1F, 0.15F, 0.6F, 0.5F, 0.5F, 0.15F, 1.0F, 0.18F};
			this.animFrames = 65;
			this.animCount = 13;
			heroSize = 0.18F;
			maxSpeed = 0.3F;
		} else if (heroType == 1) {
			this.animNames = new String[]{"moveHoriz", "jump", "fall", "moveUp", "killed"};
			this.animRanges = new int[][]{{0, 24}, {25, 30}, {43, 48}, {31, 42}, {58, 77}};
			this.animSpeeds = new float[]{1.0F, 1.0F, 1.0F, 1.0F, 0.5F};
			this.animFrames = 78;
			this.animCount = 14;
			heroSize = 0.09F;
			maxSpeed = 0.3F;
		} else if (heroType == 0) {
			this.animNames = new String[]{"move", "jump", "fall", "dmg", "killed"};
			this.animRanges = new int[][]{{0, 29}, {0, 29}, {0, 2}, {0, 29}, {0, 29}};
			this.animSpeeds = new float[]{1.0F, 3.0F, 2.0F, 1.0F, 1.0F, 1.0F};
			this.animFrames = 30;
			this.animCount = 14;
			heroSize = 0.09F;
			maxSpeed = 0.2F;
		}
		// Levels 0 and 9 use a coloured background, the rest black.
		if (level != 0 && level != 9) {
			this.bgColor = 0;
		} else {
			this.bgColor = 8686628;
		}
		// Starting height per level; resetHero copies it into heroY and the checkpoint.
		switch (level) {
			case 0:
			case 1:
			case 6:
			case 7:
			case 9:
				this.heroStartY = 0.01F;
				break;
			case 2:
				this.heroStartY = -0.01F;
				break;
			case 3:
				this.heroStartY = -1.65F;
				break;
			case 4:
				this.heroStartY = -0.117F;
				break;
			case 5:
				this.heroStartY = -0.24F;
				break;
			case 8:
				this.heroStartY = 1.9F;
				break;
			default:
				this.heroStartY = 0.0F;
				break;
		}
		this.level = null;
		this.progress = 0;
		System.gc();
		// The path file provides a "camera" and a "hero" path; a missing one only raises an alert.
		Hashtable hashtable = new SceneLoader().loadPaths(heroPathName);
		camera.path = (TrackPath) hashtable.get("camera");
		if (camera.path == null) {
			MiroNex.getInstance().showAlert("camera path is null");
		}

		this.heroPath = (TrackPath) hashtable.get("hero");
		if (this.heroPath == null) {
			MiroNex.getInstance().showAlert("hero path is null");
		}

		this.level = new TerrainLoader(this);
		// Terrain is built from the mesh file and both paths, so its lookups by heroPos refer to
		// the hero path.
		this.level.load(meshPathName, camera.path, this.heroPath);
	}

	/**
	 * Full restart at the level start: score, bonus, pickups and death cleared, health 3,
	 * checkpoint set to the start. The delta only checks hazards, while the other heroes run
	 * moveHero to find floor and ceiling at position 0.
	 */
	private void resetHero() {
		this.keyFlags = 0;
		this.score = 0;
		this.bonus = 0;
		this.dead = false;
		this.heroY = this.heroStartY;
		this.heroPos = 0.0F;
		this.respawnY = this.heroY;
		this.respawnPos = this.heroPos;
		this.pickupFlags = new short[20];
		this.health = 3.0F;
		this.runSpeed = maxSpeed;
		this.currentSpeed = this.runSpeed;
		this.facing = 3;
		if (heroType != 2 && heroType != 0) {
			this.checkSurface();
			return;
		}
		this.moveHero(this.heroPos);
	}

	/**
	 * Returns to the last checkpoint keeping health, score and pickups, restores speed, and grants
	 * 3000 ms of blinking invulnerability.
	 */
	private void respawnHero() {
		this.keyFlags = 0;
		this.heroY = this.respawnY;
		this.heroPos = this.respawnPos;
		this.runSpeed = maxSpeed;
		this.currentSpeed = this.runSpeed;
		if (heroType != 2 && heroType != 0) {
			this.checkSurface();
		} else {
			this.moveHero(this.heroPos);
		}

		this.startCooldown(3000);
	}

	public final void paint(Graphics graphics) {
		// Before setup finishes only the loading screen may draw.
		if (this.firstFrame && screenState != 4) {
			return;
		}
		Graphics screen = graphics;
		graphics.setFont(BitmapFont.defaultFont);
		// Play frame: drawn to the screen, or once into the offscreen frame when an overlay has
		// just opened over play, so overlays draw over that still image; prevState is then set to
		// screenState so this happens once per opening.
		if (screenState == 2 || this.prevState == 2 && screenState == 3) {
			Graphics target;
			if (this.prevState == 2) {
				target = this.frameGraphics;
			} else {
				target = screen;
			}

			this.graphics3D.bindTarget(target, true, 0);
			this.graphics3D.clear(this.background);
			// The world mesh is moved to the camera position each frame, so it stays around the
			// viewer.
			if (world != null) {
				world.orientation.setPosition(camera.orientation.getPosition());
				world.render(this.graphics3D);
			}

			this.level.renderChunk(this.graphics3D, this.heroPos);

			// blinkVisible alternates during the stun window, making the hero flash.
			if (this.blinkVisible) {
				this.hero.render(this.graphics3D);
			}

			// The delta's effect follows the hero at mid height; pickup bursts stay at effectPos
			// captured when taken. A finished delta effect is replaced immediately.
			if (effect != null && effect.active) {
				if (this.heroType == 1) {
					effect.render(this.graphics3D, camera, new float[]{this.hero.transform.getPosition()[0], this.heroY + heroSize / 2.0F, this.hero.transform.getPosition()[2]});
				} else {
					effect.render(this.graphics3D, camera, this.effectPos);
				}
			} else if (this.heroType == 1) {
				effect = new ParticleSystem((byte) 0, 10, 6000000, 1000, 0.01F, 160, 40, 1.0F, true, true);
				effect.start();
			}

			this.graphics3D.releaseTarget();
			target.setColor(255);
			Graphics layer = target;
			int hudY = 4;
			// HUD: glyph 16 bottom left, glyph 14 top left and one glyph 15 per health point up to
			// 3; health 2.0 draws two, at i 0 and 1.
			BitmapFont.drawGlyph(layer, spriteSheet, 16, hudY, screenHeight - spriteSheet.parts[16].height - hudY);
			BitmapFont.drawGlyph(layer, spriteSheet, 14, hudY, hudY);

			int healthIdx;
			for (healthIdx = 0; healthIdx < this.health && healthIdx < 3; ++healthIdx) {
				BitmapFont.drawGlyph(layer, spriteSheet, 15, hudY + spriteSheet.parts[14].width + healthIdx * (spriteSheet.parts[15].width + hudY), 8);
			}

			// healthIdx is reused as a vertical offset so the group 4 icon sits below the group 2
			// icon when both show.
			healthIdx = 0;
			if (this.pickupFlags[2] != 0) {
				BitmapFont.drawGlyph(layer, spriteSheet, 27, screenWidth - hudY - spriteSheet.parts[27].width, hudY);
				healthIdx = hudY + spriteSheet.parts[27].height;
			}

			// A group 4 value of 1 or 3 shows glyph 26; 2 or 3 shows glyph 39 beside it, so value
			// 3 shows both.
			if (this.pickupFlags[4] != 0 && this.pickupFlags[4] != 2) {
				BitmapFont.drawGlyph(layer, spriteSheet, 26, screenWidth - hudY - spriteSheet.parts[26].width, healthIdx + hudY);
			}

			if (this.pickupFlags[4] == 2 || this.pickupFlags[4] == 3) {
				BitmapFont.drawGlyph(layer, spriteSheet, 39, screenWidth - 2 * hudY - spriteSheet.parts[26].width - spriteSheet.parts[39].width, hudY);
			}

			if (this.prevState == 2) {
				// Copies the just-rendered frame to the real screen so this frame is visible too.
				screen.drawImage(this.frameImage, screenWidth >> 1, screenHeight >> 1, 3);
				this.prevState = screenState;
			}
		} else if (screenState == 5) {
			screen.drawImage(this.frameImage, screenWidth >> 1, screenHeight >> 1, 3);
			String[] lines;
			if (BitmapFont.textWidth((lines = new String[]{BitmapFont.getString(38)})[0], 2) > screenWidth) {
				lines = BitmapFont.wrapText(lines[0], (byte) 2, screenWidth - 10);
			}

			for (int i = 0; i < lines.length; ++i) {
				BitmapFont.drawText(screen, screenWidth - BitmapFont.textWidth(lines[i], 2) >> 1, screenHeight - (lines.length - i) * (BitmapFont.baselines[2] << 1), lines[i], 2);
			}
		} else if (screenState != 8 && screenState != 10 && screenState != 11) {
			// Menu carousel: selected item in the middle, previous and next items above and below,
			// wrapping around the list ends.
			if (screenState == 0) {
				screen.drawImage(this.frameImage, screenWidth >> 1, screenHeight >> 1, 3);
				Graphics target = screen;
				int cw = MenuController.sprites.parts[12].width;
				int ch = MenuController.sprites.parts[12].height;
				int textW = cw - 20;
				// For 100 ms after a key press the pressed frame (parts 13, 10, 11) is drawn
				// without text; otherwise frame 12 with arrows and the item texts.
				if (MenuController.lastKeyTime + 100 < currentTimeMs()) {
					int cw2 = MenuController.sprites.parts[12].width;
					int ch2 = MenuController.sprites.parts[12].height;
					int x0 = centerX - (cw2 >> 1);
					int y0 = centerY - (ch2 >> 1);
					BitmapFont.drawGlyph(target, MenuController.sprites, 12, x0, y0);
					BitmapFont.drawGlyph(target, MenuController.sprites, 8, x0 - MenuController.sprites.parts[8].width, y0 + (ch2 - MenuController.sprites.parts[8].height >> 1));
					BitmapFont.drawGlyph(target, MenuController.sprites, 9, x0 + cw2, y0 + (ch2 - MenuController.sprites.parts[8].height >> 1));
					BitmapFont.setClip(centerX - textW / 2, centerY - ch / 2, textW, ch);
					String current = MenuController.menuItems[MenuController.selected];
					int textY = screenHeight - BitmapFont.baselines[0] >> 1;
					int textX = screenWidth - textW + 10 >> 1;
					int now = currentTimeMs();
					int scrollSpeed = 20;
					int clipW = textW - 20;
					int maxScroll;
					// long items scroll back and forth inside the clip
					if ((maxScroll = Math.max(0, BitmapFont.textWidth(current, 0) - clipW)) != 0) {
						int offset;
						int wrapped;
						// offset grows 20 px per second; an even count of full sweeps moves text
						// left, an odd count moves it back. With maxScroll 30, offset 10 gives -10
						// and offset 40 gives -30 + 10 = -20.
						if ((offset = now * scrollSpeed / 1000) / maxScroll % 2 == 0) {
							wrapped = -offset % maxScroll;
						} else {
							wrapped = -maxScroll + offset % maxScroll;
						}

						BitmapFont.drawText(target, textX + wrapped, textY, current, 0);
					} else {
						BitmapFont.drawText(target, centerX - BitmapFont.textWidth(current, 0) / 2, textY, current, 0);
					}

					String prevItem;
					if (MenuController.selected - 1 < 0) {
						prevItem = MenuController.menuItems[MenuController.menuItems.length - 1];
					} else {
						prevItem = MenuController.menuItems[MenuController.selected - 1];
					}

					int prevW = BitmapFont.textWidth(prevItem, 1);
					int prevX = screenWidth - prevW >> 1;
					// Items wider than the clip start at its left edge instead of being centred.
					if (prevW > textW) {
						prevX = screenWidth - textW >> 1;
					}

					BitmapFont.drawText(target, prevX, y0 + 18 - BitmapFont.baselines[1] / 2, prevItem, 1);
					String nextItem;
					if (MenuController.selected + 1 >= MenuController.menuItems.length) {
						nextItem = MenuController.menuItems[0];
					} else {
						nextItem = MenuController.menuItems[MenuController.selected + 1];
					}

					int nextW = BitmapFont.textWidth(nextItem, 1);
					int nextX = screenWidth - nextW >> 1;
					if (nextW > textW) {
						nextX = screenWidth - textW >> 1;
					}

					BitmapFont.drawText(target, nextX, y0 + ch2 - 18 - BitmapFont.baselines[1] / 2, nextItem, 1);
					BitmapFont.clearClip();
				} else {
					int cw2 = MenuController.sprites.parts[13].width;
					int ch2 = MenuController.sprites.parts[13].height;
					int x0 = centerX - (cw2 >> 1);
					int y0 = centerY - (ch2 >> 1);
					BitmapFont.drawGlyph(target, MenuController.sprites, 13, x0, y0);
					BitmapFont.drawGlyph(target, MenuController.sprites, 10, x0 - MenuController.sprites.parts[10].width, y0 + (ch2 - MenuController.sprites.parts[10].height >> 1));
					BitmapFont.drawGlyph(target, MenuController.sprites, 11, x0 + cw2, y0 + (ch2 - MenuController.sprites.parts[11].height >> 1));
				}
				this.drawBanners(screen);
			} else if (screenState != 1 && (this.prevState != 1 || screenState != 3)) {
				if (screenState != 4 && screenState != 7) {
					if (screenState == 6) {
						Graphics target = screen;
						screen.setColor(0);
						target.fillRect(0, 0, screenWidth, screenHeight);
						// Spin angle advancing 72 degrees per second, a full turn every 5 seconds.
						int angle = (int) (72.0F * (float) currentTime / 1000.0F) % 360;
						// Ticks are counted here in paint, once per 600 ms after the camera stops;
						// run uses the count to show banners.
						if (!this.cameraMoving && currentTimeMs() > this.lastStepTime + 600) {
							this.lastStepTime = currentTimeMs();
							++this.stepCount;
						}

						// Fly-through highlight index: level 0 maps to 5, others to level minus 1,
						// so level 3 gives 2.
						int pathIndex = 5;
						if (currentLevel != 0) {
							pathIndex = currentLevel - 1;
						}

						this.graphics3D.bindTarget(target, true, 0);
						this.graphics3D.clear(this.background);
						// The highlight flag is on during the first 300 ms of each 600 ms tick,
						// making it blink, and stays on after 6 ticks.
						this.level.render(this.graphics3D, pathIndex, !this.cameraMoving && (this.stepCount > 6 || currentTimeMs() < this.lastStepTime + 300), angle);
						this.graphics3D.releaseTarget();
						this.drawBanners(target);
					} else if (screenState == 3) {
						screen.drawImage(this.frameImage, screenWidth >> 1, screenHeight >> 1, 3);
						MenuScreen.paint(screen);
						this.drawBanners(screen);
					}
				} else {
					// Loading screens draw a bar 70 percent of the width, centred; 240 px gives a
					// width of 168 at x 36.
					screen.setColor(14934456);
					screen.fillRect(0, 0, screenWidth, screenHeight);
					int barW = 7 * screenWidth / 10;
					this.drawBar(screen, this.progress, barMax, screenWidth - barW >> 1, screenHeight >> 1, barW);
				}
			} else {
				// Level map: drawn into the offscreen frame once when an overlay opens over it,
				// otherwise straight to the screen.
				Graphics target;
				if (this.prevState == 1) {
					target = this.frameGraphics;
				} else {
					target = screen;
				}

				target.drawImage(this.frameImage, screenWidth >> 1, screenHeight >> 1, 3);
				Level.render(target, 0, 0);
				this.drawBanners(target);
				if (this.prevState == 1) {
					screen.drawImage(this.frameImage, screenWidth >> 1, screenHeight >> 1, 3);
					this.prevState = screenState;
				}
			}
		} else {
			// Logo screens: white fill with the centred logo image.
			screen.setColor(16777215);
			screen.fillRect(0, 0, screenWidth, screenHeight);
			screen.drawImage(this.frameImage, screenWidth >> 1, screenHeight >> 1, 3);
		}

		screen.drawRect(screenWidth, screenHeight, 1, 1);
		// Releases the game thread waiting in run or showLoading.
		synchronized (this) {
			try {
				this.repaintWait = false;
				this.notifyAll();
			} catch (IllegalMonitorStateException e) {
			}
		}
	}

	/**
	 * One play step for the hero: animation, horizontal and vertical motion with collisions,
	 * hazards, enemies, pickups, stun blink, shooting and camera. Any exception ends the step
	 * silently, skipping the rest for that frame.
	 */
	private void updateHero() {
		try {
			// The code treats -1 from advance as the current track having ended.
			this.heroAnimResult = this.hero.advance();
			if (heroType != 2 && heroType != 0) {
				// Delta: when its death track ends, death is handled and flight resumes; it then
				// advances by the velocity set in handleInput and only tests hazards, with no
				// floors.
				if (heroType == 1) {
					if (this.hero.getTrackName().equals("killed")) {
						if (this.heroAnimResult != -1) {
							return;
						}

						this.handleDeath();
						this.hero.play("moveHoriz", AnimationPlayer.LOOP);
					}

					this.heroPos += this.velocity;
					if (this.heroPos > this.heroPath.totalLength) {
						this.heroPos = this.heroPath.totalLength - 0.001F;
					}

					if (this.heroPos < 0.0F) {
						this.heroPos = 0.0F;
					}

					this.checkSurface();
				}
			} else {
				// Walking hero and wagon: choose the looping track from whether the hero moves,
				// but let damage, fall and shoot tracks play out by holding the hero still.
				if (this.hero.getTrackName().equals("killed")) {
					if (this.heroAnimResult == -1) {
						this.handleDeath();
						this.startCooldown(3000);
						this.hero.play("stay", AnimationPlayer.LOOP);
					} else {
						this.velocity = 0.0F;
					}

					this.shooting = false;
				} else if (this.velocity == 0.0F && (!this.hero.getTrackName().equals("stay") && this.heroAnimResult == -1 || this.hero.getTrackName().equals("move"))) {
					this.hero.play("stay", AnimationPlayer.LOOP);
					this.shooting = false;
				} else if (this.velocity != 0.0F && (!this.hero.getTrackName().equals("move") && this.heroAnimResult == -1 || this.hero.getTrackName().equals("stay") || this.hero.getTrackName().equals("stayTired"))) {
					this.hero.play("move", AnimationPlayer.LOOP);
					this.shooting = false;
				} else if (this.hero.getTrackName().equals("fall") || this.hero.getTrackName().equals("shoot") || this.hero.getTrackName().equals("dmg")) {
					this.velocity = 0.0F;
				} else if (this.hero.getTrackName().equals("stay") && this.moveState == 0 && MathUtils.randomInRange(0, 160) == 19) {
					this.hero.play("stayTired", AnimationPlayer.ONCE);
				}

				moveStep = Math.abs(this.velocity);
				if (heroType == 0) {
					moveStep *= 2.0F;
				}

				// a horizontally moving platform carries the hero along
				this.velocity += this.currentPlatform != null && this.currentPlatform.mode == 2 && this.heroY == this.currentPlatform.getOffsetX(this.heroPos) ? this.currentPlatform.correction : 0.0F;
				int elapsed;
				// After a gap over 100 ms the move is split into elapsed / 100 + 1 substeps (250
				// ms gives 3); the first blocked substep puts the hero back at the start position.
				if ((elapsed = currentTime - lastFrameTime) > 100 && this.velocity != 0.0F) {
					float startPos = this.heroPos;
					int steps;
					if ((steps = elapsed / 100 + 1) == 0) {
						steps = 1;
					}

					float stepVel = this.velocity / (float) steps;

					for (int s = 0; s < steps; ++s) {
						if (this.moveHero(this.heroPos + stepVel) != 0.0F) {
							this.moveHero(startPos);
							break;
						}
					}

					this.velocity = 0.0F;
				} else {
					// moveHero returns a nonzero push-back when a block is hit; applying it up to
					// three more times settles the hero clear of the block.
					this.velocity = this.moveHero(this.heroPos + this.velocity);

					for (int s = 0; this.velocity != 0.0F && s < 3; ++s) {
						this.velocity = this.moveHero(this.heroPos + this.velocity);
					}
				}

				// Falling under 0.5 units/s²: from fallVel 0 a 40 ms step drops 0.0004 and leaves
				// fallVel 0.02.
				if (this.moveState == 4) {
					float fallAccel = 0.5F;
					float t = (float) (currentTime - lastFrameTime) / 1000.0F;
					this.verticalVel = this.fallVel * t + fallAccel * t * t / 2.0F;
					this.fallVel += fallAccel * t;
					this.heroY -= this.verticalVel;
				} else if (this.moveState == 3) {
					int jumpT = currentTime - this.jumpStartTime;
					this.heroY = this.jumpStartY + this.jumpVel * (float) jumpT / 1000.0F + this.jumpAccel * (float) jumpT * (float) jumpT / 2.0E6F;
					if (currentTime - this.jumpStartTime > this.jumpDuration * 1000.0F) {
						this.heroY = this.jumpStartY + this.jumpVel * this.jumpDuration + this.jumpAccel * this.jumpDuration * this.jumpDuration / 2.0F;
						this.moveState = 4;
					}
				}

				// Falling below -2 counts as a pit: outside the stun window a health point is lost
				// and death or respawn follows; during it the hero just respawns.
				if (this.heroY < -2.0F) {
					this.land();
					if (this.stunStart == 0) {
						this.health -= 1.0F;
						this.handleDeath();
					} else {
						this.respawnHero();
					}
				} else {
					// Standing still on a resting type 0 block lets it check the key bits.
					if (this.currentPlatform != null && this.currentPlatform.type == 0 && !this.currentPlatform.moving && this.moveState == 0 && this.heroY == this.currentPlatform.getOffsetX(this.heroPos)) {
						this.applyBlockFlag(this.currentPlatform);
					}

					// Steps up onto a floor up to moveStep above the hero, or down onto a
					// scrolling platform up to moveStep below.
					if (this.moveState != 4 && this.floorY - this.heroY > 0.0F && this.floorY - this.heroY <= moveStep || this.currentPlatform != null && this.currentPlatform.scrollDir != 0 && this.floorY - this.heroY < 0.0F && this.heroY - this.floorY <= moveStep) {
						this.heroY = this.floorY;
					} else if (this.moveState == 3 && this.heroY + heroSize > this.ceilingY) {
						this.startFall();
						this.heroY = this.ceilingY - heroSize;
					} else if (this.moveState == 4 && (this.floorY - this.heroY >= moveStep || this.floorY - this.heroY >= 0.0F)) {
						this.heroY = this.floorY;
						this.land();
					} else if (this.moveState == 0 && this.currentPlatform != null && this.currentPlatform.mode == 1) {
						if (this.currentPlatform.type == 1) {
							if (this.tryStepAside(this.targetSpeed) && !this.currentPlatform.moving) {
								if (this.tryStepAside(this.targetSpeed)) {
									this.startFall();
								}
							} else if (!this.currentPlatform.reachedEnd && !this.currentPlatform.moving) {
								this.currentPlatform.reachedEnd = true;
								this.currentPlatform.moving = true;
								this.heroY = this.floorY;
							} else if (this.currentPlatform.correction < 0.0F) {
								this.currentPlatform.reachedEnd = false;
								this.heroY += this.currentPlatform.maxSpeed * (currentTime - lastFrameTime) / 1000.0F;
								this.jump(this.currentPlatform.pauseOffset);
							} else {
								this.heroY = this.floorY;
							}
						} else if (!this.tryStepAside(this.targetSpeed)) {
							this.heroY = this.floorY;
						} else {
							this.startFall();
						}
					} else if (this.tryStepAside(this.targetSpeed)) {
						this.startFall();
					}
				}
			}

			Enemy[] enemies;
			// Enemy contact compares the hero's span heroY to heroY + heroSize with the enemy's
			// span at heroPos (getOffsetX as top, getOffsetY as bottom). A hit hurts the hero and
			// damages the enemy; kills add 100 bonus for kind 10 and 300 for kinds 2 or 3.
			if (this.stunStart == 0 && (enemies = this.level.enemiesAt(this.heroPos)) != null) {
				for (int i = 0; i < enemies.length; ++i) {
					float enemyStart = enemies[i].getOffsetX(this.heroPos);
					float enemyEnd = enemies[i].getOffsetY(this.heroPos);
					if ((this.heroY <= enemyStart && this.heroY >= enemyEnd || this.heroY + heroSize <= enemyStart && this.heroY + heroSize >= enemyEnd || this.heroY + heroSize > enemyStart && this.heroY < enemyEnd) && !enemies[i].dead && enemies[i].canHit) {
						this.hurtHero(enemies[i].hurtKind, enemies[i].damage);
						enemies[i].takeDamage(this.shotDamage, this.facing == 3);
						if (enemies[i].dead) {
							if (enemies[i].kind == 10) {
								this.bonus += 100;
							} else if (enemies[i].kind == 2 || enemies[i].kind == 3) {
								this.bonus += 300;
							}
						}
					}
				}
			}

			this.checkPickups();
			// During the stun window visibility flips every 100 ms; afterwards the hero is shown
			// and the window ends.
			if (this.stunStart != 0) {
				if (currentTime - this.stunStart < this.stunDuration) {
					if (currentTime - this.blinkStart > 100) {
						this.blinkVisible = !this.blinkVisible;
						this.blinkStart = currentTime;
					}
				} else {
					this.blinkVisible = true;
					this.stunStart = 0;
				}
			}

			if (this.shooting) {
				this.updateShot();
			}

			// Camera follows every frame; velocity is cleared so handleInput must set it anew next
			// frame.
			this.updateCamera(this.heroPos, this.heroY);
			this.velocity = 0.0F;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Level 0 tutorial: each hint overlay appears once, when an enemy of kind 10 or 2 is within
	 * 0.3 ahead of heroPos (any enemy behind also passes the test), or when a type 1 obstacle lies
	 * at heroPos.
	 */
	private void checkEvents() {
		Enemy[] enemies = this.level.activeEnemies();

		for (int i = 0; enemies != null && i < enemies.length; ++i) {
			if (enemies[i].kind == 10 && this.vampireHintPending) {
				if (enemies[i].position - this.heroPos < 0.3F) {
					this.pushScreen(33);
					this.vampireHintPending = false;
				}
			} else if (enemies[i].kind == 2 && this.enemyHintPending && enemies[i].position - this.heroPos < 0.3F) {
				this.pushScreen(32);
				this.enemyHintPending = false;
			}
		}

		Mover[] movers = this.level.obstaclesAt(this.heroPos);

		for (int i = 0; movers != null && i < movers.length; ++i) {
			if (movers[i].type == 1 && this.pitHintPending) {
				this.pushScreen(34);
				this.pitHintPending = false;
			}
		}
	}

	/**
	 * A shot hits an enemy when the aim height lies within its span, it is on the facing side
	 * within aimRange 0.27, and the shoot track is inside the firing frames; the sound plays once
	 * per shot.
	 */
	private void updateShot() {
		if (!this.shooting) {
			return;
		}
		// frames 51..56 of the shooting animation are the actual shot
		if (this.shotFired && this.heroAnimResult >= 51 && this.heroAnimResult < 57) {
			this.sfx.play(5);
			this.shotFired = false;
		}

		Enemy[] enemies = this.level.activeEnemies();

		for (int i = 0; i < enemies.length; ++i) {
			if (!(this.aimLine[0][1] > enemies[i].getOffsetX(enemies[i].position)) && !(this.aimLine[0][1] < enemies[i].getOffsetY(enemies[i].position)) && (this.facing == 3 && enemies[i].currentPos >= this.heroPos && enemies[i].currentPos - this.heroPos <= this.aimRange || this.facing == 4 && this.heroPos >= enemies[i].currentPos && this.heroPos - enemies[i].currentPos <= this.aimRange) && this.heroAnimResult >= 51 && this.heroAnimResult < 57) {
				enemies[i].takeDamage(this.shotDamage, this.facing == 3);
				if (enemies[i].dead) {
					if (enemies[i].kind == 10) {
						this.bonus += 100;
					} else if (enemies[i].kind == 2 || enemies[i].kind == 3) {
						this.bonus += 300;
					}
				}

				this.shooting = false;
			}
		}
	}

	/**
	 * Items whose vertical span overlaps the hero at heroPos are taken. Keys OR their low byte
	 * into the group from the high byte, so flags 0x0401 set bit 1 of group 4; health items are
	 * left in place when health is already full; score items add 100 or 300 with a burst effect.
	 */
	private void checkPickups() {
		MarkerParser[] markers;
		if ((markers = this.level.itemsAt(this.heroPos)) == null) {
			return;
		}

		for (int i = 0; i < markers.length; ++i) {
			float itemStart = markers[i].getOffsetX(this.heroPos);
			float itemEnd = markers[i].getOffsetY(this.heroPos);
			if (this.heroY <= itemStart && this.heroY >= itemEnd || this.heroY + heroSize <= itemStart && this.heroY + heroSize >= itemEnd || this.heroY + heroSize > itemStart && this.heroY < itemEnd) {
				switch (markers[i].kind) {
				case MarkerParser.KIND_KEY:
					this.pickupFlags[markers[i].flags >> 8] |= markers[i].flags & 255;
					// First key pickup of each kind shows its hint once: values 1 or 3 in group 4
					// give overlay 35, values 0 or 2 give overlay 40.
					if (this.spikeHintPending && this.pickupFlags[4] != 0 && this.pickupFlags[4] != 2) {
						this.pushScreen(35);
						this.spikeHintPending = false;
					} else if (this.trapHintPending && this.pickupFlags[4] != 1 && this.pickupFlags[4] != 3) {
						this.pushScreen(40);
						this.trapHintPending = false;
					}

					if (this.pickupFlags[4] != 0 && this.pickupFlags[4] != 2) {
						this.sfx.play(7);
					} else if (this.pickupFlags[4] != 1 && this.pickupFlags[4] != 3) {
						this.sfx.play(6);
					}

					this.level.markItemTaken(markers[i]);
					break;
				case MarkerParser.KIND_HEALTH:
					++this.health;
					if (this.health > 3.0F) {
						this.health = 3.0F;
					} else {
						this.level.markItemTaken(markers[i]);
						this.sfx.play(8);
					}
					break;
				case MarkerParser.KIND_BOOTS_100:
					this.level.markItemTaken(markers[i]);
					effect = new ParticleSystem((byte) 2, 1, 3, 600, 0.4F, 80, 100, 1.0F, false, false);
					this.effectPos = new float[]{this.hero.transform.getPosition()[0], this.heroY + heroSize / 2.0F, this.hero.transform.getPosition()[2]};
					effect.start();
					this.score += 100;
					this.sfx.play(9);
					break;
				case MarkerParser.KIND_BOOTS_300:
					this.level.markItemTaken(markers[i]);
					effect = new ParticleSystem((byte) 3, 1, 3, 600, 0.3F, 80, 100, 1.0F, false, false);
					this.effectPos = new float[]{this.hero.transform.getPosition()[0], this.heroY + heroSize / 2.0F, this.hero.transform.getPosition()[2]};
					effect.start();
					this.score += 300;
					this.sfx.play(10);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Delta hazard test: checkpoints are updated, then overlapping any obstacle at heroPos plays
	 * the death track through hurtHero kind 2.
	 */
	private void checkSurface() {
		Mover[] movers;
		if ((movers = this.level.obstaclesAt(this.heroPos)) == null) {
			return;
		}

		this.checkTriggers();
		for (int i = 0; i < movers.length; ++i) {
			float blockTop = movers[i].getOffsetX(this.heroPos);
			float blockBottom = movers[i].getOffsetY(this.heroPos);
			if (this.heroY <= blockTop && this.heroY >= blockBottom || this.heroY + heroSize <= blockTop && this.heroY + heroSize >= blockBottom || this.heroY + heroSize > blockTop && this.heroY < blockBottom) {
				this.hurtHero((byte) 2, 1);
				return;
			}
		}
	}

	/**
	 * A trigger at the hero's position sets the checkpoint; type 4 also marks the level complete.
	 */
	private void checkTriggers() {
		ValueMapper mapper;
		if ((mapper = this.level.triggerAt(this.heroPos, this.heroY)) != null) {
			if (mapper.type == 4) {
				this.levelComplete = true;
			}

			this.respawnY = mapper.base;
			this.respawnPos = mapper.range[0];
		}
	}

	/**
	 * With no health left the game-over overlay 16 is shown; otherwise the hero respawns at the
	 * checkpoint.
	 */
	private void handleDeath() {
		if (this.health <= 0.0F) {
			this.pushScreen(16);
			this.sfx.play(4);
			return;
		}
		this.respawnHero();
	}

	/**
	 * Moves to newPos and resolves collisions. Returns 0 when free, then refreshes floorY,
	 * ceilingY and currentPlatform; otherwise returns the push-back from the nearest blocking
	 * obstacle and leaves floor data unchanged. The gap test treats movers[i] as lying above
	 * movers[i + 1].
	 */
	private float moveHero(float newPos) {
		this.heroPos = newPos;
		if (this.heroPos > this.heroPath.totalLength) {
			this.heroPos = this.heroPath.totalLength - 0.001F;
		}

		if (this.heroPos < 0.0F) {
			this.heroPos = 0.0F;
		}

		Mover[] movers = this.level.obstaclesAt(this.heroPos);
		this.checkTriggers();
		float bestOffset = Float.MAX_VALUE;
		Mover landing = null;
		Mover ceiling = null;
		float offset;
		if (movers == null) {
			landing = null;
			ceiling = null;
			bestOffset = 0.0F;
		} else if (this.canLand(movers[0])) {
			landing = movers[0];
			bestOffset = 0.0F;
		} else {
			for (int i = 0; i < movers.length; ++i) {
				if (i == movers.length - 1) {
					if (this.isBelow(movers[i])) {
						ceiling = movers[i];
						bestOffset = 0.0F;
					} else if ((offset = this.collideOffset(this.heroY, this.heroPos, heroSize, movers[i])) != 0.0F && Math.abs(bestOffset) > Math.abs(offset)) {
						this.applyBlockFlag(movers[i]);
						bestOffset = offset;
					}
				} else {
					// A gap of at least heroSize between an obstacle above the head and a landable
					// one below fits the hero between them.
					if (movers[i].getOffsetY(this.heroPos) - movers[i + 1].getOffsetX(this.heroPos) >= heroSize && this.isBelow(movers[i]) && this.canLand(movers[i + 1])) {
						landing = movers[i + 1];
						ceiling = movers[i];
						break;
					}

					if ((offset = this.collideOffset(this.heroY, this.heroPos, heroSize, movers[i])) != 0.0F && Math.abs(bestOffset) > Math.abs(offset)) {
						this.applyBlockFlag(movers[i]);
						bestOffset = offset;
					}
				}
			}
		}

		// No collision found leaves MAX_VALUE, which means no push-back.
		if (bestOffset == Float.MAX_VALUE) {
			bestOffset = 0.0F;
		}

		if (bestOffset == 0.0F) {
			float floor;
			if (landing == null) {
				floor = -100.0F;
			} else {
				floor = landing.getOffsetX(this.heroPos);
			}

			float ceilY;
			if (ceiling == null) {
				ceilY = Float.MAX_VALUE;
			} else {
				ceilY = ceiling.getOffsetY(this.heroPos);
			}

			this.floorY = floor;
			this.ceilingY = ceilY;
			this.currentPlatform = landing;
		}

		return bestOffset;
	}

	/**
	 * Type 0 blocks carry a mask with the group in the high byte and a bit value in the low byte.
	 * When the group's flags equal that value exactly, the block starts moving, the flags are
	 * spent (group 4 value 3 drops to 2, anything else to 0), and related hints are cancelled;
	 * otherwise a hint matching the flags may show once.
	 */
	private void applyBlockFlag(Mover mover) {
		if (mover.type == 0) {
			int group = mover.mask >> 8;
			int bit = mover.mask & 255;
			if (this.pickupFlags[group] == bit) {
				if (!mover.moving) {
					mover.moving = true;
				}

				if (group == 4 && bit == 3) {
					this.pickupFlags[group] = 2;
				} else {
					this.pickupFlags[group] = 0;
				}

				if (bit != 0) {
					if (group == 2) {
						this.lavaHintB = false;
						return;
					}

					if (group == 4) {
						this.slideHintPending = false;
						this.lavaHintA = false;
						this.jumpHintPending = false;
						return;
					}
				}
			} else {
				// Blocks whose dial target name contains "_l" in group 4 show overlay 39 when the
				// group has no bit 1 key.
				if (mover.dialTarget.name.indexOf("_l") != -1 && group == 4 && this.slideHintPending && (this.pickupFlags[group] == 0 || this.pickupFlags[group] == 2)) {
					this.pushScreen(39);
					this.slideHintPending = false;
					this.lavaHintA = false;
					return;
				}

				if (this.jumpHintPending && group == 4 && this.pickupFlags[group] == 1) {
					this.pushScreen(36);
					this.jumpHintPending = false;
					return;
				}

				if (this.lavaHintA && group == 4 && (this.pickupFlags[group] == 0 || this.pickupFlags[group] == 2)) {
					this.pushScreen(37);
					this.lavaHintA = false;
					return;
				}

				if (this.lavaHintB && group == 2 && this.pickupFlags[group] == 0) {
					this.pushScreen(38);
					this.lavaHintB = false;
				}
			}
		}
	}

	/**
	 * True when the obstacle's underside is above the hero's head; while jumping, this frame's
	 * rise plus 0.01 is added as slack.
	 */
	private boolean isBelow(Mover mover) {
		if (this.moveState == 3 && mover.getOffsetY(this.heroPos) + this.lastDy + 0.01 > this.heroY + heroSize) {
			return true;
		} else if (this.moveState != 3 && mover.getOffsetY(this.heroPos) >= this.heroY + heroSize) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the hero is close enough to the obstacle's top to stand on it. For a normal
	 * obstacle with top 0.5 and verticalVel 0.01 that is heroY at least 0.44; moving or scrolling
	 * ones widen the margin by moveStep, displacement or correction.
	 */
	private boolean canLand(Mover mover) {
		float tolerance = 0.05F;
		if (mover.mode != 1 && mover.getOffsetX(this.heroPos) - this.verticalVel - tolerance <= this.heroY) {
			return true;
		} else if ((mover.scrollDir == 1 || mover.scrollDir == 2) && mover.getOffsetX(this.heroPos) - this.verticalVel - moveStep - tolerance <= this.heroY) {
			return true;
		} else if (mover.mode == 1 && mover.displacement > 0.0F && mover.getOffsetX(this.heroPos) - mover.displacement - this.verticalVel - moveStep - tolerance <= this.heroY) {
			return true;
		} else if (mover.mode == 1 && mover.displacement <= 0.0F && mover.getOffsetX(this.heroPos) - this.verticalVel - moveStep <= this.heroY) {
			return true;
		} else if (mover.mode == 1 && mover.getOffsetX(this.heroPos) - mover.correction - this.verticalVel - moveStep - tolerance <= this.heroY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Push-back needed when the hero's span overlaps the obstacle's at pos: toward the nearer end
	 * of the obstacle's path range with 0.001 margin, or minus this frame's velocity for scrolling
	 * obstacles. Range 1.0 to 1.5 at pos 1.1 gives -0.101.
	 */
	private float collideOffset(float start, float pos, float size, Mover mover) {
		float blockTop = mover.getOffsetX(pos);
		float blockBottom = mover.getOffsetY(pos);
		if (start > blockBottom && start < blockTop || start + size > blockBottom && start + size < blockTop || start + size >= blockTop && start <= blockBottom && blockTop != blockBottom) {
			float startDist = mover.getPoints()[0] - pos;
			float endDist = mover.getPoints()[1] - pos;
			if (mover.scrollDir != 0) {
				return -this.velocity;
			} else {
				return Math.abs(startDist) <= Math.abs(endDist) ? startDist - 0.001F : endDist + 0.001F;
			}
		} else {
			return 0.0F;
		}
	}

	/**
	 * Ignored during the stun window or after death. Running out of health kills the walking hero
	 * or wagon and knocks it 0.1 back; kind 0 bounces with a 0.18 jump and reverses speed until
	 * landing, kind 1 knocks back 0.1, kind 2 starts the death track.
	 */
	private void hurtHero(byte kind, int amount) {
		if (this.stunStart == 0 && !this.dead) {
			this.health -= (float) amount;
			if (this.health <= 0.0F && heroType != 1) {
				this.dead = true;
				this.hero.play("killed", AnimationPlayer.ONCE);
				if (this.facing == 3) {
					this.moveHero(this.heroPos - 0.1F);
					return;
				}
				this.moveHero(this.heroPos + 0.1F);
				return;
			}
			if (kind == 0) {
				this.startCooldown(3000);
				if (this.moveState == 4) {
					this.land();
				}

				this.jump(0.18F);
				this.runSpeed = -2.0F * maxSpeed;
				return;
			}
			if (kind == 1) {
				this.startCooldown(3000);
				if (this.facing == 3) {
					this.moveHero(this.heroPos - 0.1F);
				} else {
					this.moveHero(this.heroPos + 0.1F);
				}

				this.hero.play("dmg", AnimationPlayer.ONCE);
				return;
			}
			if (kind == 2) {
				this.hero.play("killed", AnimationPlayer.ONCE);
			}
		}
	}

	/**
	 * Starts 3000 ms of invulnerability with blinking, timed from currentTime.
	 */
	private void startCooldown(int duration) {
		this.stunDuration = 3000;
		this.blinkStart = currentTime;
		this.stunStart = currentTime;
	}

	/**
	 * With no floor within 0.05 under a standing hero, probes one step forward: returns true when
	 * there is still no floor there, false when ground is found; the hero is moved back either
	 * way.
	 */
	private boolean tryStepAside(float step) {
		if (this.moveState == 0 && this.heroY > this.floorY && this.heroY - this.floorY > 0.05F) {
			if (this.facing == 3) {
				this.moveHero(this.heroPos + step);
			} else {
				this.moveHero(this.heroPos - step);
			}

			if (this.heroY > this.floorY && this.heroY - this.floorY > 0.05F) {
				if (this.facing == 4) {
					this.moveHero(this.heroPos + step);
				} else {
					this.moveHero(this.heroPos - step);
				}

				return true;
			} else {
				if (this.facing == 4) {
					this.moveHero(this.heroPos + step);
				} else {
					this.moveHero(this.heroPos - step);
				}

				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Launch speed for a given apex height under -0.5 units/s²: height 0.18 gives sqrt(0.18) ≈
	 * 0.424 and reaches the apex after about 0.849 s.
	 */
	private void jump(float height) {
		this.jumpStartTime = currentTime;
		this.jumpStartY = this.heroY;
		this.jumpAccel = -0.5F;
		this.jumpVel = (float) Math.sqrt(2.0F * -this.jumpAccel * height);
		this.jumpDuration = -this.jumpVel / this.jumpAccel;
		this.moveState = 3;
		this.hero.play("jump", AnimationPlayer.ONCE);
	}

	private void startFall() {
		this.moveState = 4;
	}

	/**
	 * Landing resets vertical motion, restores runSpeed after a kind 0 bounce, sways the camera
	 * unless on a mode 1 platform, and plays the fall track unless dying.
	 */
	private void land() {
		this.firstJump = true;
		if (this.currentPlatform != null && this.currentPlatform.mode != 1) {
			camera.startSway(0.1F);
		}

		this.moveState = 0;
		this.runSpeed = maxSpeed;
		this.verticalVel = 0.0F;
		this.fallVel = 0.0F;
		if (!this.hero.getTrackName().equals("killed")) {
			this.hero.play("fall", AnimationPlayer.ONCE);
		}
	}

	/**
	 * Delta: after the one-shot jump or fall track ends, the matching loop track takes over.
	 */
	private void updateMoveAnim() {
		if (this.hero.getTrackName().equals("jump") && this.heroAnimResult == -1) {
			this.hero.play("moveUp", AnimationPlayer.LOOP);
			return;
		}
		if (this.hero.getTrackName().equals("fall") && this.heroAnimResult == -1) {
			this.hero.play("moveHoriz", AnimationPlayer.LOOP);
		}
	}

	/**
	 * The hero path is located at pos to get a segment and fraction, and the camera path is
	 * sampled at the same segment and fraction, so both paths must share their segment layout.
	 */
	private void updateCamera(float pos, float offset) {
		float[] location = this.heroPath.locate(pos);
		int segment = (int) location[0];
		float t = location[1];
		float[][] heroPose = this.heroPath.pointAndOrientation(segment, t);
		this.hero.transform.setPositionAndQuaternion(heroPose[0], heroPose[1]);
		float[][] camPose = camera.path.pointAndOrientation(segment, t);
		camera.orientation.setPositionAndQuaternion(camPose[0], camPose[1]);
		boolean turnState;
		if (!this.turning) {
			turnState = false;
		} else {
			float turnProgress;
			if ((turnProgress = (float) (currentTime - this.turnTime) / 500.0F) >= 1.0F) {
				this.turning = false;
				turnState = false;
			} else {
				// Over a 500 ms turn the hero yaws 180 degrees and the camera swings from -12 to
				// +12; at progress 0.25 that is 45 and -6.
				float swayAmount = 24 * turnProgress - 12.0F;
				float yawAmount = 180.0F * turnProgress;
				float[] heroRot;
				float[] camRot;
				if (this.facing == 4) {
					heroRot = MathUtils.eulerToQuat(0.0F, yawAmount, 0.0F);
					camRot = MathUtils.eulerToQuat(0.0F, swayAmount, 0.0F);
				} else {
					heroRot = MathUtils.eulerToQuat(0.0F, 180.0F - yawAmount, 0.0F);
					camRot = MathUtils.eulerToQuat(0.0F, -swayAmount, 0.0F);
				}

				this.hero.transform.setQuaternion(MathUtils.multiplyQuat(this.hero.transform.getQuaternion(), heroRot));
				camera.orientation.setQuaternion(MathUtils.multiplyQuat(camRot, camera.orientation.getQuaternion()));
				turnState = true;
			}
		}

		// Outside a turn, a left-facing hero is flipped 180 degrees and the camera keeps a 12
		// degree offset to the facing side.
		if (!turnState) {
			float[] flipRot;
			if (this.facing == 4) {
				flipRot = MathUtils.eulerToQuat(0.0F, 180.0F, 0.0F);
				this.hero.transform.setQuaternion(MathUtils.multiplyQuat(this.hero.transform.getQuaternion(), flipRot));
			}

			if (this.facing == 4) {
				flipRot = MathUtils.eulerToQuat(0.0F, 12.0F, 0.0F);
				camera.orientation.setQuaternion(MathUtils.multiplyQuat(flipRot, camera.orientation.getQuaternion()));
			} else {
				flipRot = MathUtils.eulerToQuat(0.0F, -12.0F, 0.0F);
				camera.orientation.setQuaternion(MathUtils.multiplyQuat(flipRot, camera.orientation.getQuaternion()));
			}
		}
		// The wagon tilts toward the platform's slope within 300 ms, and eases back over 3000 ms
		// when airborne or over a gap.
		if (heroType == 0 && this.moveState == 0 && this.currentPlatform != null) {
			this.smoothYaw(this.currentPlatform.slopeAngle, 300);
		} else if (heroType == 0 && (this.moveState != 0 || this.moveState == 0 && this.currentPlatform == null)) {
			this.smoothYaw(-this.yawAngle, 3000);
		}
		this.hero.transform.setHeight(offset);
		camera.applySway(offset);
		camera.render(this.graphics3D);
	}

	/**
	 * Linear blend from yawAngle toward targetAngle over duration ms; from 0 toward 10 over 300
	 * ms, 150 ms in gives 5. After the duration yawAngle takes the target and the blend stops.
	 */
	private void smoothYaw(float targetAngle, int duration) {
		if (this.yawStart == -1 && this.yawAngle != targetAngle) {
			this.yawStart = currentTime;
		} else if (currentTime - this.yawStart > duration) {
			this.yawStart = -1;
			this.yawAngle = targetAngle;
		}

		float blended = this.yawAngle + (targetAngle - this.yawAngle) * (float) (currentTime - this.yawStart) / (float) duration;
		if (this.facing == 3) {
			this.hero.transform.addAngleY(blended);
			return;
		}
		this.hero.transform.addAngleY(-blended);
	}

	/**
	 * Milliseconds since class load, the clock for every frame step and timer here.
	 */
	public static int currentTimeMs() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	/**
	 * Keys are ignored during setup, on the logo and while banners slide. Menu, overlay and map
	 * screens get keys directly; elsewhere key code -6 pushes overlay 11 and game actions or
	 * number keys set keyFlags bits.
	 */
	protected final void keyPressed(int keyCode) {
		if (this.fadeState != 3 && this.fadeState != 2 && !loadPending && screenState != 8) {
			int gameAction = -1;

			try {
				gameAction = this.getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
			}

			if (screenState == 0) {
				MenuController.onKeyEvent(keyCode, gameAction);
				return;
			}
			if (screenState == 3) {
				MenuScreen.onKey(keyCode, gameAction);
				return;
			}
			if (screenState == 1) {
				Level.handleKey(keyCode, gameAction);
				return;
			}
			if (screenState == 5) {
				this.setScreen(0);
				this.pushScreen(14);
				return;
			}
			if (screenState == 6) {
				if (this.fadeState == 1) {
					this.setScreen(1);
				}
				return;
			}
			if (keyCode == -6) {
				this.pushScreen(11);
				return;
			}

			boolean handled = false;

			// Canvas game actions: UP sets jump, LEFT and RIGHT set direction, DOWN sets bit 2,
			// FIRE sets bit 32.
			switch (gameAction) {
			case 1:
				this.keyFlags = (byte) (this.keyFlags | 1);
				handled = true;
				break;
			case 2:
				if ((this.keyFlags & 8) == 8) {
					this.keyFlags = (byte) (this.keyFlags ^ 8);
				}

				this.keyFlags = (byte) (this.keyFlags | 4);
				handled = true;
				break;
			case 5:
				if ((this.keyFlags & 4) == 4) {
					this.keyFlags = (byte) (this.keyFlags ^ 4);
				}

				this.keyFlags = (byte) (this.keyFlags | 8);
				handled = true;
				break;
			case 6:
				this.keyFlags = (byte) (this.keyFlags | 2);
				handled = true;
				break;
			case 8:
				this.keyFlags = (byte) (this.keyFlags | 32);
				handled = true;
				break;
			default:
				break;
			}

			if (handled) {
				return;
			}

			// Number key codes: 1 and 3 combine jump with left or right, 2 jumps, 4 and 6 move, 5
			// fires, 0 toggles debug, # sets bits 16 and 2.
			switch (keyCode) {
			case 35:
				this.keyFlags = (byte) (this.keyFlags | 18);
				break;
			case 48:
				this.keyFlags = (byte) (this.keyFlags | 16);
				break;
			case 49:
				this.keyFlags = (byte) (this.keyFlags | 5);
				break;
			case 50:
				this.keyFlags = (byte) (this.keyFlags | 1);
				break;
			case 51:
				this.keyFlags = (byte) (this.keyFlags | 9);
				break;
			case 52:
				if ((this.keyFlags & 8) == 8) {
					this.keyFlags = (byte) (this.keyFlags ^ 8);
				}

				this.keyFlags = (byte) (this.keyFlags | 4);
				break;
			case 53:
				this.keyFlags = (byte) (this.keyFlags | 32);
				break;
			case 54:
				if ((this.keyFlags & 4) == 4) {
					this.keyFlags = (byte) (this.keyFlags ^ 4);
				}

				this.keyFlags = (byte) (this.keyFlags | 8);
				break;
			case 55:
			case 57:
				break;
			case 56:
				this.keyFlags = (byte) (this.keyFlags | 2);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Clears the bits that the matching press set and stops this frame's motion.
	 */
	protected final void keyReleased(int keyCode) {
		if (this.fadeState != 3 && this.fadeState != 2) {
			if (this.keyFlags == 0) {
				return;
			}

			int gameAction = -1;

			try {
				gameAction = this.getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
			}

			boolean handled = false;

			switch (gameAction) {
			case 1:
				this.keyFlags = (byte) (this.keyFlags & ~1);
				handled = true;
				break;
			case 2:
				this.keyFlags = (byte) (this.keyFlags & ~4);
				handled = true;
				break;
			case 5:
				this.keyFlags = (byte) (this.keyFlags & ~8);
				handled = true;
				break;
			case 6:
				this.keyFlags = (byte) (this.keyFlags & ~2);
				handled = true;
				break;
			case 8:
				this.keyFlags = (byte) (this.keyFlags & ~32);
				handled = true;
				break;
			default:
				break;
			}

			if (handled) {
				return;
			}

			switch (keyCode) {
			case 35:
				this.keyFlags = (byte) (this.keyFlags & ~18);
				break;
			case 48:
				this.keyFlags = (byte) (this.keyFlags & ~16);
				break;
			case 49:
				this.keyFlags = (byte) (this.keyFlags & ~5);
				break;
			case 50:
				this.keyFlags = (byte) (this.keyFlags & ~1);
				break;
			case 51:
				this.keyFlags = (byte) (this.keyFlags & ~9);
				break;
			case 52:
				this.keyFlags = (byte) (this.keyFlags & ~4);
				break;
			case 53:
				this.keyFlags = (byte) (this.keyFlags & ~32);
				break;
			case 54:
				this.keyFlags = (byte) (this.keyFlags & ~8);
				break;
			case 56:
				this.keyFlags = (byte) (this.keyFlags & ~2);
				break;
			default:
				break;
			}

			this.velocity = 0.0F;
		}
	}

	/**
	 * Both visibility changes during play push overlay 11 and clear held keys.
	 */
	protected final void hideNotify() {
		if (screenState == 2) {
			this.paused = true;
			this.pushScreen(11);
			this.keyFlags = 0;
		}
	}

	protected final void showNotify() {
		if (screenState == 2) {
			this.paused = false;
			this.pushScreen(11);
			this.keyFlags = 0;
		}
	}

	/**
	 * Turns held keys into this frame's motion for the hero type; only runs during unpaused play.
	 */
	private synchronized void handleInput() {
		if (screenState != 2 || this.paused) {
			return;
		}

		if (this.dead) {
			this.keyFlags = 0;
			return;
		}

		// The delta always moves forward at runSpeed times the frame step.
		if (heroType == 1) {
			this.velocity = this.runSpeed * (float) (currentTime - lastFrameTime) / 1000.0F;
		}

		if (this.keyFlags != 0) {
			// jump
			if ((this.keyFlags & 1) == 1) {
				if (heroType == 2) {
					if (this.moveState == 0) {
						// On a mode 1 platform with positive displacement the walking hero jumps
						// 0.27 instead of 0.18.
						if (this.currentPlatform != null && this.currentPlatform.mode == 1 && this.currentPlatform.displacement > 0.0F) {
							this.jump(0.27F);
						} else {
							this.jump(0.18F);
						}
					}
				} else {
					if (heroType == 1) {
						if (!this.hero.getTrackName().equals("killed")) {
							// Holding jump lifts the delta with 1.0 units/s² up to about 0.212 per
							// second; returning here skips the sinking below.
							float dt = (float) (currentTime - lastFrameTime) / 1000.0F;
							this.lastDy = this.jumpVel * dt + dt * 1.0F * dt / 2.0F;
							this.heroY += this.lastDy;
							this.jumpVel += dt * 1.0F;
							if (this.jumpVel > this.jumpSpeed / 2.0F) {
								this.jumpVel = this.jumpSpeed / 2.0F;
							}

							if (!this.hero.getTrackName().equals("jump") && !this.hero.getTrackName().equals("moveUp") && !this.hero.getTrackName().equals("killed") && this.heroAnimResult != -1) {
								this.hero.play("jump", AnimationPlayer.ONCE);
							}

							this.updateMoveAnim();
						}
						return;
					}
					if (heroType == 0 && this.moveState == 0) {
						this.jump(0.18F);
					}
				}
			}
			// fire, or turn around for the wagon
			if ((this.keyFlags & 32) == 32) {
				if (heroType == 2) {
					// A new shot needs the previous one finished and no turn in progress.
					if (!this.shooting && !this.turning && !this.hero.getTrackName().equals("shoot")) {
						this.aimLine[0] = this.hero.transform.getPosition();
						this.aimLine[0][1] = this.heroY + heroSize / 2.0F;
						this.aimLine[1] = MathUtils.offsetByForward(this.hero.transform.getPosition(), this.hero.transform.getQuaternion(), this.aimRange);
						this.aimLine[1][1] = this.heroY + heroSize / 2.0F;
						this.shooting = true;
						this.hero.play("shoot", AnimationPlayer.ONCE);
						this.shotFired = true;
					}
				} else if (heroType == 0 && this.moveState == 0) {
					this.firstJump = false;
					this.turning = true;
					if (this.facing == 3) {
						this.facing = 4;
					} else {
						this.facing = 3;
					}

					this.turnTime = currentTime;
					this.jump(0.18F);
				}
			}
			// right
			if ((this.keyFlags & 8) == 8 && heroType == 2) {
				// A press against the facing direction only turns the hero; movement starts on
				// later frames.
				if (this.facing == 4) {
					this.turning = true;
					this.facing = 3;
					this.turnTime = currentTime;
					return;
				}
				this.velocity = this.runSpeed * (float) (currentTime - lastFrameTime) / 1000.0F;
				return;
			}
			// left
			if ((this.keyFlags & 4) == 4 && heroType == 2) {
				if (this.facing == 3) {
					this.turning = true;
					this.facing = 4;
					this.turnTime = currentTime;
					return;
				}
				this.velocity = -this.runSpeed * (float) (currentTime - lastFrameTime) / 1000.0F;
				return;
			}
			if ((this.keyFlags & 16) == 16) {
				showDebug = !showDebug;
			}
		}
		// the delta sinks when the jump key is not held
		if (heroType == 1) {
			if (!this.hero.getTrackName().equals("killed")) {
				float g = -1.0F;
				float dt = (float) (currentTime - lastFrameTime) / 1000.0F;
				this.lastDy = this.jumpVel * dt + g * dt * dt / 2.0F;
				this.heroY += this.lastDy;
				this.jumpVel += g * dt;
				if (this.jumpVel < -this.jumpSpeed / 2.0F) {
					this.jumpVel = -this.jumpSpeed / 2.0F;
				}

				if (!this.hero.getTrackName().equals("fall") && !this.hero.getTrackName().equals("moveHoriz") && !this.hero.getTrackName().equals("killed") && this.heroAnimResult != -1) {
					this.hero.play("fall", AnimationPlayer.ONCE);
				}

				this.updateMoveAnim();
			}
		}
		// the wagon rolls on its own, speeding up downhill and slowing uphill
		int elapsed = currentTime - lastFrameTime;
		// Slope changes speed by 1 minus cos of two thirds of the slope angle per second: 30
		// degrees gives about 0.06; flat ground decays 0.05 per second back to runSpeed. Speed is
		// kept between two thirds and twice runSpeed, 0.133 to 0.4 for 0.2.
		if (this.heroType == 0 && this.firstJump) {
			float dv;
			if (this.facing == 3 && this.moveState == 0 && this.currentPlatform != null && this.currentPlatform.slopeAngle < 0.0F || this.facing != 3 && this.moveState == 0 && this.currentPlatform != null && this.currentPlatform.slopeAngle > 0.0F) {
				dv = (float) Math.cos(Math.toRadians(2.0F * this.currentPlatform.slopeAngle / 3.0F)) - 1.0F;
				this.currentSpeed += dv * (float) elapsed / 1000.0F;
			} else if (this.facing == 3 && this.moveState == 0 && this.currentPlatform != null && this.currentPlatform.slopeAngle > 0.0F || this.facing != 3 && this.moveState == 0 && this.currentPlatform != null && this.currentPlatform.slopeAngle < 0.0F) {
				dv = 1.0F - (float) Math.cos(Math.toRadians(2.0F * this.currentPlatform.slopeAngle / 3.0F));
				this.currentSpeed += dv * (float) elapsed / 1000.0F;
			} else if (this.moveState == 0 && this.currentPlatform != null && this.currentPlatform.slopeAngle == 0.0F) {
				if (this.currentSpeed > this.runSpeed) {
					this.currentSpeed += -0.05F * (float) elapsed / 1000.0F;
				} else {
					this.currentSpeed = this.runSpeed;
				}
			}

			float minSpeed = 2.0F * this.runSpeed / 3.0F;
			float maxSpeedLimit = 2.0F * this.runSpeed;
			if (this.currentSpeed > maxSpeedLimit) {
				this.currentSpeed = maxSpeedLimit;
			} else if (this.currentSpeed < minSpeed) {
				this.currentSpeed = minSpeed;
			}

			if (this.facing == 3) {
				this.velocity = this.currentSpeed * (float) elapsed / 1000.0F;
			} else {
				this.velocity = -this.currentSpeed * (float) elapsed / 1000.0F;
			}
		}

		// Standing still refreshes the probe step used by tryStepAside.
		if (this.velocity == 0.0F) {
			this.targetSpeed = this.runSpeed * (float) elapsed / 1000.0F;
			this.currentSpeed = this.runSpeed;
		}
	}

	/**
	 * Saves before ending, since the loop then destroys the application.
	 */
	public final void stop() {
		this.saveOptions();
		this.running = false;
	}

	/**
	 * Starts the sender thread and blocks the caller, polling its done flag once a second, then
	 * returns its result.
	 */
	public static boolean loadResource(String path, String label) {
		SmsSender loader;
		(loader = new SmsSender(path, label)).start();

		while (true) {
			if (loader.done) {
				return loader.isSent();
			}

			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Bar frame from end caps 30 and 32 with part 31 tiled between; the fill is tiled part 33 with
	 * the last tile placed flush against the fill end. Value 2 of 5 over 100 inner px fills 39 px.
	 */
	private void drawBar(Graphics graphics, int value, int max, int x, int y, int width) {
		int innerW = width - spriteSheet.parts[30].width - spriteSheet.parts[32].width;
		int tickCount = innerW / spriteSheet.parts[31].width + 1;
		int labelW = BitmapFont.textWidth(BitmapFont.getString(17), 2);
		BitmapFont.drawText(graphics, screenWidth - labelW >> 1, y - 2 * BitmapFont.baselines[2], this.loadingText, 2);
		BitmapFont.drawGlyph(graphics, spriteSheet, 30, x, y);
		BitmapFont.drawGlyph(graphics, spriteSheet, 32, x + width - spriteSheet.parts[32].width, y);

		int tickX;
		for (int i = 0; i < tickCount; ++i) {
			if ((tickX = x + spriteSheet.parts[30].width + i * spriteSheet.parts[31].width) + spriteSheet.parts[31].width > x + width - spriteSheet.parts[32].width) {
				BitmapFont.drawGlyph(graphics, spriteSheet, 31, x + width - spriteSheet.parts[32].width - spriteSheet.parts[31].width, y);
			} else {
				BitmapFont.drawGlyph(graphics, spriteSheet, 31, tickX, y);
			}
		}

		int fillPx = value * innerW / max - 1;
		tickX = spriteSheet.parts[31].height - spriteSheet.parts[33].height >> 1;

		for (int t = 0; t * spriteSheet.parts[33].width < fillPx; ++t) {
			if (t * spriteSheet.parts[33].width + spriteSheet.parts[33].width > fillPx) {
				if (fillPx > spriteSheet.parts[33].width) {
					BitmapFont.drawGlyph(graphics, spriteSheet, 33, x + spriteSheet.parts[30].width + fillPx - spriteSheet.parts[33].width, y + tickX);
				}
			} else {
				BitmapFont.drawGlyph(graphics, spriteSheet, 33, x + spriteSheet.parts[30].width + t * spriteSheet.parts[33].width, y + tickX);
			}
		}
	}

	/**
	 * Called during loading to animate one to four dots and raise progress, never lower it, then
	 * repaint and wait like the main loop.
	 */
	public final void showLoading(int value) {
		this.dotCount = ++this.dotCount % 4;
		this.loadingText = BitmapFont.getString(17);

		for (int i = 0; i <= this.dotCount; ++i) {
			this.loadingText = new StringBuffer().append(this.loadingText).append(".").toString();
		}

		if (this.progress < value) {
			this.progress = value;
		}

		this.repaintWait = true;
		this.repaint();
		System.gc();
		synchronized (this) {
			try {
				while (this.repaintWait) {
					this.wait();
				}
			} catch (InterruptedException e) {
			} catch (IllegalMonitorStateException e) {
			}
		}
	}

	/**
	 * Renders each label into an image of tiled part 22 with centred text; id 21, or a missing or
	 * empty string, leaves the slot empty. Text 50 px wide on 16 px tiles gives 4 tiles and a 64
	 * px image. Banners start at screenHeight, below the screen.
	 */
	final void setBanners(int leftLabelId, int rightLabelId) {
		this.bannerIds[0] = leftLabelId;
		this.bannerIds[1] = rightLabelId;
		this.bannerWide = true;
		this.bannerPos = new short[2][2];
		this.bannerImages = new Image[2];

		for (int slot = 0; slot < 2; ++slot) {
			Image[] images;
			int index;
			Image image;
			if (this.bannerIds[slot] == 21) {
				images = this.bannerImages;
				index = slot;
				image = null;
			} else {
				images = this.bannerImages;
				index = slot;
				int id = this.bannerIds[slot];
				if (id == 21) {
					image = null;
				} else {
					String text;
					if ((text = BitmapFont.getString(id)) != null && text.length() != 0) {
						int textW = BitmapFont.textWidth(text, 2);
						int segW = spriteSheet.parts[22].width;
						int rightPad = 0;
						int leftPad = 0;
						// bannerWide is always set above, so end caps are left out here and
						// drawBanners draws them beside the image.
						if (!this.bannerWide) {
							rightPad = spriteSheet.parts[21].width;
							leftPad = spriteSheet.parts[20].width;
						}

						int segCount = textW / segW + 1;
						int imgW = leftPad + rightPad + segCount * segW;
						int imgH = spriteSheet.parts[22].height;
						Image bannerImg;
						Graphics g;
						(g = (bannerImg = Image.createImage(imgW, imgH)).getGraphics()).setClip(0, 0, imgW, imgH);
						g.setFont(BitmapFont.defaultFont);
						int px = leftPad;

						for (int k = 0; k < segCount && px < imgW - rightPad; ++k) {
							BitmapFont.drawGlyph(g, spriteSheet, 22, px, 0);
							if ((px += segW) + segW > imgW - rightPad) {
								px = imgW - rightPad - segW;
							}
						}

						if (!this.bannerWide) {
							BitmapFont.drawGlyph(g, spriteSheet, 20, 0, 0);
							BitmapFont.drawGlyph(g, spriteSheet, 21, imgW - rightPad, 0);
						}

						BitmapFont.drawText(g, imgW - textW >> 1, imgH - BitmapFont.baselines[2] >> 1, text, 2);
						image = bannerImg;
					} else {
						image = null;
					}
				}
			}

			images[index] = image;
			if (this.bannerImages[slot] != null) {
				// Height from the last non-empty slot; updateFade slides by it.
				this.bannerHeight = this.bannerImages[slot].getHeight();
			}
		}

		if (this.bannerImages[0] != null) {
			if (this.bannerWide) {
				this.bannerPos[0] = new short[]{(short) spriteSheet.parts[20].width, screenHeight};
			} else {
				this.bannerPos[0] = new short[]{0, screenHeight};
			}
		}

		if (this.bannerImages[1] != null) {
			if (this.bannerWide) {
				this.bannerPos[1] = new short[]{(short) (screenWidth - spriteSheet.parts[21].width - this.bannerImages[1].getWidth()), screenHeight};
				return;
			}
			this.bannerPos[1] = new short[]{(short) (screenWidth - this.bannerImages[1].getWidth()), screenHeight};
		}
	}

	public final void showBanners() {
		this.fadeState = 2;
	}

	public final void hideBanners() {
		if (this.fadeState == 1) {
			this.fadeState = 3;
		}
	}

	// slides the banners in (state 2) or out (state 3)
	private boolean updateFade() {
		if (this.fadeState == 0) {
			return false;
		}

		if (this.fadeStart == -1 && (this.fadeState == 3 || this.fadeState == 2)) {
			this.fadeStart = currentTime;
		}

		if (this.fadeState == 2) {
			short y;
			if ((y = (short) BitmapFont.slideOffset(screenHeight, screenHeight - this.bannerHeight, 300L, currentTime - this.fadeStart, 20L)) <= screenHeight - this.bannerHeight) {
				y = (short) (screenHeight - this.bannerHeight);
				this.fadeState = 1;
				this.fadeStart = -1;
			}

			this.bannerPos[0][1] = y;
			this.bannerPos[1][1] = y;
		} else if (this.fadeState == 3) {
			short y = (short) BitmapFont.slideOffset(screenHeight - this.bannerHeight, screenHeight, 300L, currentTime - this.fadeStart, 20L);
			this.bannerPos[0][1] = y;
			this.bannerPos[1][1] = y;
			if (y >= screenHeight) {
				this.fadeState = 0;
				this.fadeStart = -1;
			}
		}

		return false;
	}

	private void drawBanners(Graphics graphics) {
		if (this.bannerImages == null) {
			return;
		}

		for (int i = 0; i < 2; ++i) {
			if (this.bannerImages[i] != null) {
				if (this.bannerWide) {
					BitmapFont.drawGlyph(graphics, spriteSheet, 20, this.bannerPos[i][0] - spriteSheet.parts[20].width, this.bannerPos[i][1]);
					graphics.drawImage(this.bannerImages[i], this.bannerPos[i][0], this.bannerPos[i][1], 20);
					BitmapFont.drawGlyph(graphics, spriteSheet, 21, this.bannerPos[i][0] + this.bannerImages[i].getWidth(), this.bannerPos[i][1]);
				} else {
					graphics.drawImage(this.bannerImages[i], this.bannerPos[i][0], this.bannerPos[i][1], 20);
				}
			}
		}
	}

	/**
	 * Adds an entry, creating the 10-slot stack if needed, and routes to the new top.
	 */
	public final void pushScreen(int screen) {
		if (this.screenStack == null) {
			this.screenStack = new int[10];
		}

		this.screenStack[this.stackTop++] = screen;
		this.navigate();
	}

	/**
	 * Removes the top entry and routes to the one below.
	 */
	public final void popScreen() {
		if (this.screenStack == null) {
			this.screenStack = new int[10];
		}

		this.screenStack[--this.stackTop] = 0;
		this.navigate();
	}

	/**
	 * Entries 20, 21 and 22 restore menu, play or map; any other is an overlay shown by MenuScreen
	 * in state 3, and entry 15 also gets score, bonus and total. An overlay that MenuScreen
	 * refuses is popped again.
	 */
	private void navigate() {
		if (this.screenStack[this.stackTop - 1] == 20) {
			if (screenState != 0) {
				this.setScreen(0);
			}
		} else if (this.screenStack[this.stackTop - 1] == 21) {
			if (screenState != 2) {
				this.setScreen(2);
			}
		} else if (this.screenStack[this.stackTop - 1] == 22) {
			if (screenState != 1) {
				this.setScreen(1);
			}
		} else {
			if (screenState != 3) {
				this.setScreen(3);
			}

			if (this.screenStack[this.stackTop - 1] != 15) {
				if (!MenuScreen.show(this, this.screenStack[this.stackTop - 1], (String[]) null)) {
					this.popScreen();
				}
			} else {
				String[] statLines = new String[]{BitmapFont.getString(67), String.valueOf(this.score), BitmapFont.getString(68), String.valueOf(this.bonus), BitmapFont.getString(69), String.valueOf(this.bonus + this.score)};
				if (!MenuScreen.show(this, this.screenStack[this.stackTop - 1], statLines)) {
					this.popScreen();
				}
			}
		}
	}

	public final void setScreen(int screen) {
		switch (screen) {
		case 0:
			// Menu: music restarts unless coming from the map or menu; the level is freed, the
			// stack reset to entry 20, banners 8 and 7 slide in, and "/map.png" is used when
			// "/fon.png" fails.
			this.prevState = screenState;
			if (this.prevState != 1 && this.prevState != 0) {
				this.sfx.play(0);
			}

			this.releaseLevel();
			this.screenStack = new int[10];
			this.stackTop = 0;
			screenState = 0;
			this.pushScreen(20);
			this.setBanners(8, 7);
			this.fadeState = 2;
			if (this.loadImage("/fon.png", false)) {
				break;
			}

			this.loadImage("/map.png", false);
			return;
		case 1:
			// Map: the level is freed, music restarts when coming from the fly-through or play,
			// the stack is reset to 22, and the map image is drawn into a new offscreen frame.
			releaseLevel();
			this.prevState = screenState;
			if (this.prevState == 6 || this.prevState == 2) {
				sfx.play(0);
			}

			this.releaseLevel();
			this.screenStack = new int[10];
			this.stackTop = 0;
			screenState = 1;
			this.pushScreen(22);
			this.setBanners(31, 11);
			this.fadeState = 2;
			this.loadImage("/map.png", true);
			return;
		case 2:
			// Play: stack reset to 21; background must already exist from the loading stage.
			this.prevState = screenState;
			this.screenStack = new int[10];
			this.stackTop = 0;
			screenState = 2;
			this.pushScreen(21);
			this.background.setColor(this.bgColor);
			return;
		case 3:
			this.prevState = screenState;
			screenState = 3;
			return;
		case 4:
			// Loading draws straight to the screen, so the offscreen frame is dropped.
			this.frameImage = null;
			this.frameGraphics = null;
			this.prevState = screenState;
			screenState = 4;
			return;
		case 5:
			this.prevState = screenState;
			screenState = 5;
			// A missing cover image skips to the menu with overlay 14.
			if (this.loadImage("/cover.png", false)) {
				break;
			}

			this.setScreen(0);
			this.pushScreen(14);
			return;
		case 6:
			// Fly-through: builds a camera on the "camera1" path from "/room.s3p" and loads
			// "/room.s3g" through loadPulses, then plays track 11.
			this.prevState = screenState;
			this.distance = 0.0F;
			this.cameraMoving = true;
			screenState = 6;
			if (this.background == null) {
				this.background = new Background();
			}

			this.background.setColor(0);
			this.distance = 0.0F;
			this.speed = 1.0F;
			this.level = null;
			this.progress = 0;
			System.gc();
			Hashtable hashtable = new SceneLoader().loadPaths("/room.s3p");
			camera = new CameraRig();
			camera.path = (TrackPath) hashtable.get("camera1");
			this.graphics3D = Graphics3D.getInstance();
			if (camera.path == null) {
				MiroNex.getInstance().showAlert("camera path is null");
			}

			this.level = new TerrainLoader(this);
			this.level.loadPulses("/room.s3g");
			this.sfx.play(11);
			break;
		case 7:
			this.prevState = screenState;
			screenState = 7;
			return;
		case 8:
			// Logo screens fall through to the next when their image fails: 8 to 5, 10 to 11, 11
			// to 8.
			this.logoStart = currentTimeMs();
			screenState = 8;
			if (this.loadImage("/logo_shamrock.png", false)) {
				break;
			}

			this.setScreen(5);
			return;
		case 10:
			this.logoStart = currentTimeMs();
			screenState = 10;
			if (this.loadImage("/mts.png", false)) {
				break;
			}

			this.setScreen(11);
			return;
		case 11:
			this.logoStart = currentTimeMs();
			screenState = 11;
			if (!this.loadImage("/omlet.png", false)) {
				this.setScreen(8);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Offscreen mode always allocates a screen-sized mutable frame and draws the image at path
	 * onto it, returning true only when that image loaded; otherwise frameImage becomes the image
	 * itself, or a blank one when path is null. IOException returns false.
	 */
	private boolean loadImage(String path, boolean offscreen) {
		boolean ok = false;

		try {
			if (offscreen) {
				this.frameImage = Image.createImage(screenWidth, screenHeight);
				this.frameGraphics = this.frameImage.getGraphics();
				this.frameGraphics.setFont(BitmapFont.defaultFont);
				Image image;
				if (path != null && (image = Image.createImage(path)) != null) {
					this.frameGraphics.drawImage(image, 0, 0, 20);
					ok = true;
				}
			} else {
				if (path != null) {
					this.frameImage = Image.createImage(path);
				} else {
					this.frameImage = Image.createImage(screenWidth, screenHeight);
				}

				ok = true;
			}
		} catch (IOException e) {
			ok = false;
		}

		return ok;
	}

	/**
	 * Reads the "options" record in the order saveOptions writes it. A read failure deletes the
	 * store and retries, which then takes the default branch: level 0, zero scores and ten names
	 * from string 21.
	 */
	private boolean loadOptions() {
		boolean loaded = false;
		if (BitmapFont.loadRecord("options", 1)) {
			try {
				secretUnlocked = BitmapFont.readByte() == 1;
				soundOn = BitmapFont.readByte() == 1;
				vibrateOn = BitmapFont.readByte() == 1;
				this.unlockedLevel = BitmapFont.readByte();
				this.itemCounts = BitmapFont.readIntArray();
				this.highScoreNames = BitmapFont.readStringArray();
				this.highScores = BitmapFont.readIntArray();
				loaded = true;
			} catch (Exception e) {
				BitmapFont.deleteRecordStore("options");
				this.loadOptions();
			}

			BitmapFont.closeReader();
		} else {
			String defaultName = BitmapFont.getString(21);
			this.highScoreNames = new String[]{defaultName, defaultName, defaultName, defaultName, defaultName, defaultName, defaultName, defaultName, defaultName, defaultName};
			this.highScores = new int[10];
			this.itemCounts = new int[10];
			this.unlockedLevel = 0;
		}

		return loaded;
	}

	/**
	 * Writes flags, unlocked level, per-level results and the score table; an IOException leaves
	 * the previous record in place.
	 */
	public final void saveOptions() {
		BitmapFont.beginRecording();

		try {
			BitmapFont.writeByte(secretUnlocked ? 1 : 0);
			BitmapFont.writeByte(soundOn ? 1 : 0);
			BitmapFont.writeByte(vibrateOn ? 1 : 0);
			BitmapFont.writeByte(this.unlockedLevel);
			BitmapFont.writeIntArray(this.itemCounts);
			BitmapFont.writeStringArray(this.highScoreNames);
			BitmapFont.writeIntArray(this.highScores);
			BitmapFont.saveRecord("options", 1);
			return;
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Totals every level's result into totalItems; it qualifies only when greater than the last
	 * table entry.
	 */
	public final boolean isHighScore() {
		this.totalItems = 0;
		for (int i = 0; i < this.itemCounts.length; ++i) {
			this.totalItems += this.itemCounts[i];
		}
		if (this.highScores[this.highScores.length - 1] < this.totalItems) {
			return true;
		}
		return false;
	}

	/**
	 * Inserts at the first entry the value reaches and shifts lower entries down, dropping the
	 * last; value 300 in 500, 300, 100 lands at index 1 above the old 300.
	 */
	public final void addHighScore(String name, int value) {
		int rank = 0;
		for (int i = 0; i < this.highScores.length; ++i) {
			if (value >= this.highScores[i]) {
				rank = i;
				break;
			}
		}
		for (int i = this.highScores.length - 1; i > rank; --i) {
			this.highScoreNames[i] = this.highScoreNames[i - 1];
			this.highScores[i] = this.highScores[i - 1];
		}
		this.highScoreNames[rank] = name;
		this.highScores[rank] = value;
	}

	protected final void pointerPressed(int x, int y) {
	}

	protected final void pointerReleased(int x, int y) {
	}
}
