package MiroNex;

public final class Enemy extends Mover
{
	public Enemy()
	{
		dead = false;
		canHit = true;
		spawning = true;
		turnDuration = 500;
		hurtKind = 1;
		damage = 1;
		kind = 1;
		hitTime = -1;
		lastHitTime = -1;
		hitForward = true;
		facing = true;
		awake = false;
	}

	private float progress; // position last passed to update
	private boolean turningLeft, turningRight; // rotation while spinning
	private int turnStart; // for rotating
	private int turnDuration; // half turn length in ms
	/** transform handed to the animation of some enemies */
	public Orientation model;
	private boolean awake, facing; // stoned -> woken up flag, facing direction
	public boolean dead; // health went 0, no more draw, no interact
	/** track name this enemy was created from */
	public String animName;
	/** if anim allows us to hit, this is set true */
	public boolean canHit, spawning; // if in spawning sequence
	/** last hit ms time */
	private int hitTime, // time of hit
			lastHitTime; // use to compare hits
	/** direction of the last hit */
	private boolean hitForward;
	/** health of this enemy type */
	private byte health;
	/** enemy kind: 0/6 istukan, 2/3 golem, 4 hummer, 5 rotator, 10 vamp */
	public byte hurtKind, damage, kind;
	/** hold current frame here */
	private int currentFrame;

	/**
	 * Any exception thrown while creating the player gives null, which the callers below check.
	 */
	private static AnimationPlayer loadAnimation(String objModel,
			int aniRangeID, String[] animNames, int[][] animRanges,
			float[] animSpeeds, int framesPerFullTurn)
	{
		try
		{
			return AnimationPlayer.create("/" + objModel + ".m3g",
					aniRangeID, animNames, animRanges, animSpeeds,
					framesPerFullTurn, 0);
		} catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Sets kind, damage, speed and animation from the part of the name before the first '_'; the
	 * name must contain '_' or substring throws. The loop only repeats when a golem model fails
	 * and the enemy is set up again as a vampire.
	 */
	public final void parseFlags(String trackName)
	{
		while(true)
		{
			animName = trackName; // SAVE THIS ANIMATION NAME
			super.parseFlags(trackName);

			moving = true;
			String enemyType = trackName.substring(0, trackName.indexOf("_"));
			maxSpeed = moveSpeed;
			baseline = moveSpeed;
			kind = 1;
			hurtKind = 1;
			damage = 1;
			spawning = true;

			// Order matters: enGolemSleep must be tested before enGolem, since startsWith would
			// match both.
			if(enemyType.startsWith("enIstukan1"))
			{
				kind = 0;
				// Both Istukan kinds share one model with different frame ranges, 0-8 here and
				// 9-23 below.
				secondaryTarget = loadAnimation("enIstukan", 14, new String[] { "move" }, new int[][] { { 0, 8 } }, new float[] { .1f }, 24);
				if(secondaryTarget != null)
				{
					secondaryTarget.transform = model;
					dialTarget = null;
				}
				spawning = true;
				dead = false;
			} else if(enemyType.startsWith("enIstukan2"))
			{
				kind = 6;
				secondaryTarget = loadAnimation("enIstukan", 14, new String[] { "move" }, new int[][] { { 9, 23 } }, new float[] { .1f }, 24);
				if(secondaryTarget != null)
				{
					secondaryTarget.transform = model;
					dialTarget = null;
				}
				spawning = true;
				dead = false;
			} else if(enemyType.startsWith("enRotator"))
			{
				hurtKind = 1;
				damage = 1;
				kind = 5;
				spawning = true;
			} else if(enemyType.startsWith("enHummer"))
			{
				kind = 4;
				hurtKind = 1;
				damage = 1;
				maxSpeed = moveSpeed * 10;
				baseline = moveSpeed;
				spawning = true;
			} else if(enemyType.startsWith("enVamp"))
			{
				health = 3;
				kind = 10;
				hurtKind = 1;
				damage = 1;
				// The vampire loads a model named after its full type prefix.
				secondaryTarget = loadAnimation(enemyType, 13, new String[] { "move", "dmg", "killed" }, new int[][] { { 1, 12 }, { 13, 18 }, { 19, 54 } }, new float[] { 0.2f, 0.15f, 0.5f }, 54);
				if(secondaryTarget != null)
					dialTarget = null;
				spawning = false;
				dead = false;
			} else if(enemyType.startsWith("enGolemSleep"))
			{
				health = 5;
				kind = 3;
				hurtKind = 1;
				damage = 1;
				secondaryTarget = loadAnimation("enGolem", 14, new String[] { "move", "wakeUp", "dmg", "killed" }, new int[][] { { 2, 26 }, { 42, 50 }, { 27, 28 }, { 29, 41 } }, new float[] { 0.5f, 0.5f, 0.05f, 0.15f }, 50);
				if(secondaryTarget == null)
				{
					// no golem model, retry as a vampire
					trackName = "enVamp" + trackName.substring(trackName.indexOf('_'), trackName.length());
					// Reruns the whole setup with the new name, e.g. enGolemSleep_2 becomes
					// enVamp_2, including super.parseFlags.
					continue;
				}
				// The wake-up track is posed at its start and frozen; dead and spawning keep the
				// sleeping golem from taking hits until update wakes it.
				secondaryTarget.play("wakeUp", AnimationPlayer.ONCE); // finish right off
				secondaryTarget.advance();
				secondaryTarget.finish();
				dialTarget = null;
				spawning = true;
				dead = true;
				moving = false;
			} else if(enemyType.startsWith("enGolem"))
			{
				health = 5;
				kind = 2;
				hurtKind = 1;
				damage = 1;
				secondaryTarget = loadAnimation(enemyType, 14, new String[] { "move", "wakeUp", "dmg", "killed" }, new int[][] { { 2, 26 }, { 42, 50 }, { 27, 28 }, { 29, 41 } }, new float[] { 0.5f, 0.5f, 0.05f, 0.15f }, 50);
				if(secondaryTarget == null)
				{
					// no golem model, retry as a vampire
					trackName = "enVamp" + trackName.substring(trackName.indexOf('_'), trackName.length());
					continue;
				}
				dialTarget = null;
				spawning = false;
				dead = false;
			} // end if
			break;
		}

		super.update();
	} // end public final void parseFlags

	/**
	 * Hits within 500 ms of the last counted hit are ignored. lastHitTime is only set when a dmg
	 * track starts, so kills and enemies without an animation are never throttled.
	 */
	public final void takeDamage(int dmg, boolean backForth)
	{
		// if hit, check out time since last hit
		// if was close, ignore
		if(lastHitTime != -1)
		{
			if(MainCanvas.currentTimeMs() - lastHitTime < 500)
			{
				// too close to previous hit time, ignore!
				return;
			}
		}
		hitForward = backForth; // fwd backwrd
		// spawning in progress - no dmg, no enemy
		if(!spawning)
		{
			// Kinds whose branch in parseFlags sets no health keep it at 0, so their first counted
			// hit kills them.
			health -= dmg;
			if(health <= 0)
			{
				dead = true;
				if(secondaryTarget != null)
				{
					secondaryTarget.play("killed", AnimationPlayer.ONCE);
					moving = false;
				}
			} else
			// not dead yet, handle dmg
			{
				if(secondaryTarget != null)
				{
					secondaryTarget.play("dmg", AnimationPlayer.ONCE);
					hitTime = MainCanvas.currentTimeMs();
					lastHitTime = hitTime;
				}
			}
			// Runs update at the last known position so the newly started track takes effect now.
			this.update(progress);
		}
	}

	public final void update(float currPos)
	{
		progress = currPos;

		currentFrame = -1;
		if(secondaryTarget != null)
			currentFrame = secondaryTarget.advance(); // -1 once a one-shot track has ended

		// --------------------------------------------------------
		// FREEZED
		if(mode == 0)
		{
			// In mode 0 only Istukans, kinds 0 and 6, are posed and rotated; other kinds are left
			// untouched.
			if(kind != 0 && kind != 6)
				return;
			super.update();
			applyRotation();
			lastUpdate = MainCanvas.currentTimeMs();
			return;
		}

		// WAKE UP GOLEM handle
		if(kind == 3)
			if(secondaryTarget != null)
			{
				// start waking once the position is more than 0.16 past ours
				if(!awake && currPos - currentPos > 0.16f)
				{
					spawning = false;
					dead = false;
					awake = true;
					secondaryTarget.restart();
				} else
				// not awoken yet, don't do anything
				if(!awake)
				{
					super.update();
					lastUpdate = MainCanvas.currentTimeMs();
					return;
				} else if(secondaryTarget.getTrackName().equals("wakeUp"))
					if(currentFrame == -1)
					{
						// A finished wake-up track, where advance gives -1, hands over to the
						// looping move track.
						moving = true;
						secondaryTarget.play("move", AnimationPlayer.LOOP);
					}
			}
		// if killed/dmg? skip, update
		if((dead && secondaryTarget != null && currentFrame != -1)
				|| (hitTime == -1
						&& secondaryTarget != null
						&& secondaryTarget.getTrackName().equals("dmg") && currentFrame != -1))
		{
			// While a kill track still plays, or a dmg track plays after its hit was handled, the
			// enemy is only posed, not moved.
			super.update();
			applyRotation();
			lastUpdate = MainCanvas.currentTimeMs();
			return;
		} else if(dead && secondaryTarget != null && currentFrame == -1)
			// if killed and complete, return
			return;

		if(secondaryTarget != null
				&& secondaryTarget.getTrackName().equals("dmg") && currentFrame == -1)
		{
			// A finished dmg track goes back to looping move.
			secondaryTarget.play("move", AnimationPlayer.LOOP);
			moving = true;
		}

		// if 2-directional, check & stuff
		if(mode == 2)
		{
			// check direction flags
			super.update();
			// facing trails forward; a mismatch starts a half turn that applyRotation plays out
			// over turnDuration.
			if(facing && !forward)
			{
				turningLeft = true;
				forward = false;
				facing = forward;
				turnStart = MainCanvas.currentTimeMs();
			} else
			if(!facing && forward)
			{
				turningRight = true;
				forward = true;
				facing = forward;
				turnStart = MainCanvas.currentTimeMs();
			}

			// hurt? modify pos
			if(hitTime != -1)
				if(kind == 2 || kind == 3)
				{
					// Golems are not knocked back by a hit.
					hitTime = -1; // reset the flag
					moving = false;
				} else
				{
					// handle hit
					if(hitForward)
						currentPos += 0.15f;
					else
						currentPos -= 0.15f;
					// Knockback moves 0.15 along the path in the hit direction, clamped to
					// minPos..maxPos.
					if(currentPos < minPos)
						currentPos = minPos;
					if(currentPos > maxPos)
						currentPos = maxPos;
					hitTime = -1; // reset the flag
					super.update(); // inits change
					moving = false;
				}
		} else
		// if 1-dir
		if(mode == 1)
		{
			super.update();
			if(facing && !forward)
			{
				forward = false;
				facing = forward;
				// Turning back uses maxSpeed and turning forward restores baseline; for a hummer
				// that is ten times the base speed versus once.
				moveSpeed = maxSpeed; // reset movespeed
			} else
			if(!facing && forward)
			{
				forward = true;
				facing = forward;
				moveSpeed = baseline; // reset movespeed

				// if hummer, add sway on attack
				if(kind == 4)
					MainCanvas.camera.startSway(0.1f);
			}
		} else
		// kind rotator
		if(mode == 3)
		{
			if(kind == 5)
			{
				super.update();
				// dead doubles as not interacting: a rotator counts only within 10 degrees of 0 or
				// 180.
				if(angle < 10 || angle > 350
						|| (angle > 170 && angle < 190))
				{
					dead = false;
				} else
					dead = true;
			}
		}
		applyRotation();
		lastUpdate = MainCanvas.currentTimeMs();
	}

	private void applyRotation()
	{
		if(secondaryTarget == null)
			return;

		if(mode == 2)
		{
			boolean rotalready = false;
			// Is rotating in progress?
			if(turningLeft || turningRight)
			{
				// Turn progress in degrees, e.g. 250 ms into a 500 ms turn gives 90. The turn is
				// multiplied onto the current quaternion.
				float angle = (float) (MainCanvas.currentTimeMs() - turnStart)
						/ turnDuration * 180;
				if(angle >= 180)
				{
					turningLeft = false;
					turningRight = false;
					rotalready = false;
				} else
				{
					float turnQuat[];
					if(turningLeft)
						turnQuat = MathUtils.eulerToQuat(0, angle, 0);
					else
						turnQuat = MathUtils
								.eulerToQuat(0, 180 - angle, 0);
					secondaryTarget.transform.setQuaternion(
							MathUtils.multiplyQuat(secondaryTarget.transform
									.getQuaternion(), turnQuat));
					rotalready = true;
				}
			}
			// With no turn running, a backward-facing model gets a fixed 180 degree yaw on top of
			// its transform.
			if(!rotalready)
				if(!forward)
				{
					float turnQuat[] = MathUtils.eulerToQuat(0, 180, 0);
					secondaryTarget.transform.setQuaternion(MathUtils
							.multiplyQuat(secondaryTarget.transform
									.getQuaternion(), turnQuat));
				}
		}
		// First Istukan can hit only on frames 5 and 6,
		// and sways on impact
		if(kind == 0)
		{
			if(currentFrame < 5 || currentFrame > 6)
				canHit = false;
			else
			{
				canHit = true; // yup, hit
				if(currentFrame == 5)
					MainCanvas.camera.startSway(0.1f);
			}
		}// Second Istukan can hit only on frames 14 and 21
		else if(kind == 6)
		{
			if(currentFrame != 14 && currentFrame != 21)
				canHit = false;
			else
			{
				canHit = true; // yup, hit
				MainCanvas.camera.startSway(0.1f);
			}
		}// Golem sways on certain frames
		else if(kind == 2
				|| kind == 3)
		{
			if((currentFrame >= 8 && currentFrame <= 12)
					|| (currentFrame >= 20 && currentFrame <= 24))
				MainCanvas.camera.startSway(0.05f);
			else if(currentFrame >= 39 && currentFrame <= 40)
				// killed! sway on impact
				MainCanvas.camera.startSway(0.1f);
		}
	}
}
