/*
 * Plays level 0 with the walker in the headless phone, by key presses and by writing MainCanvas
 * fields through Phone. It covers the way in through the map and the intro, pickups, the pit and
 * the checkpoint, the enemy, the moving plate, pause and interruption, the exit and the unlock
 * offered while locked. Results are read back from fields such as heroPos, health, score, bonus
 * and pickupFlags. Some tests put the hero at a position directly so as to reach a scene without
 * walking the whole level.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** the walker's level 0 played with keys in the headless phone, on the shipped level files */
public class LevelTest extends PhoneTest {

	private short keys() throws Exception {
		// Slot 2 of pickupFlags counts keys held. The walk test expects it to go 0, then 1 after
		// the pickup, then 0 again.
		return ((short[]) phone.get("pickupFlags"))[2];
	}

	/** the hero stands at pos; the game thread takes him from there */
	private void teleport(float pos) throws Exception {
		// Writing heroPos moves the hero. The 300 ms wait lets the game thread take the new
		// position and show any hint before hints are closed and the banners settle.
		phone.set("heroPos", new Float(pos));
		Thread.sleep(300);
		phone.dismissHints();
		phone.settle();
	}

	@Test
	public void mapIntroLoadingThenTheLevelWithItsHud() throws Exception {
		// With unlockedLevel 1, Play shows menu 5 rather than 41, the same split that toLevel
		// makes between level 0 and later levels.
		phone.set("unlockedLevel", new Integer(1));
		phone.toMainMenu();
		phone.press(-5);
		assertTrue(phone.waitMenu(5, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitScreen(1, 10000));
		phone.press(56);
		// Key 8 on the map moves the choice back to level 0.
		assertEquals(0, ((Number) phone.staticField("MainCanvas", "currentLevel")).intValue());
		phone.press(-5);
		assertTrue(phone.waitMenu(18, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitScreen(4, 10000));
		// The first hint of the level, menu 31, may take up to 15 seconds to appear after screen
		// 4.
		assertTrue(phone.waitMenu(31, 15000));
		phone.dismissHints();
		assertEquals(3.0f, phone.getFloat("health"), 0);
		assertEquals(0, keys());
		// The canvas is the current displayable again once the level runs.
		assertEquals(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent(), phone.canvas);
	}

	@Test
	public void walkerPlaysThroughToTheRoomAndTheNextLevel() throws Exception {
		phone.toLevel(0);
		assertTrue(phone.walkTo(1.4f, 16000));
		// The stretch to 1.4 takes a pickup worth 400 points and one key.
		assertEquals(400, phone.getInt("score"));
		assertEquals(1, keys());
		assertTrue(phone.walkTo(2.15f, 10000));
		// Key 2 pressed at 2.15 gets the hero over the pit at 2.4, which costs a life in the fall
		// test; health is still 3 at 3.25.
		phone.press(50);
		assertTrue(phone.walkTo(3.25f, 30000));
		// The key has been used up by 3.25.
		assertEquals(0, keys());
		assertEquals(3.0f, phone.getFloat("health"), 0);
		assertTrue(phone.walkTo(3.55f, 10000));
		// Fire (key 5) every 300 ms, up to 150 times, until the enemy is hit and bonus becomes
		// 100.
		for (int i = 0; i < 150 && phone.getInt("bonus") == 0; i++) {
			phone.press(53);
			Thread.sleep(300);
		}
		assertEquals(100, phone.getInt("bonus"));
		assertTrue(phone.walkTo(5.5f, 40000));
		assertTrue(phone.waitMenu(17, 10000));
		// highest tracks heroY during walkTo, so a value above 0.3 shows the hero was lifted
		// somewhere along the way.
		assertTrue(phone.highest > 0.3f);
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(15, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.leaveTheRoom());
		assertEquals(1, phone.getInt("unlockedLevel"));
		phone.stop();
		phone = Phone.restart();
		// Finishing level 0 unlocks level 1, and the value survives a restart with the saved
		// stores.
		assertEquals(1, phone.getInt("unlockedLevel"));
	}

	@Test
	public void healthAddsALifeUpToThree() throws Exception {
		phone.toLevel(0);
		// Health is set to 2 so that the pickup before 1.1 has room to add one.
		phone.set("health", new Float(2));
		assertTrue(phone.walkTo(1.1f, 12000));
		assertEquals(3.0f, phone.getFloat("health"), 0);
	}

	@Test
	public void fallingIntoThePitCostsALifeAndRespawnsAtTheCheckpoint() throws Exception {
		phone.toLevel(0);
		assertTrue(phone.walkTo(2.4f, 24000));
		// Polls up to 10 seconds while health is still 3.
		for (int i = 0; i < 200 && phone.getFloat("health") == 3; i++) {
			Thread.sleep(50);
		}
		assertEquals(2.0f, phone.getFloat("health"), 0);
		assertEquals(1.6f, phone.heroPos(), 0.01f);
		// After the fall, the hero stands at the checkpoint, 1.6, at height 0.01.
		assertEquals(0.01f, phone.getFloat("heroY"), 0.001f);
	}

	@Test
	public void losingTheLastLifeAsksToRetryThenNoReturnsToTheMenu() throws Exception {
		phone.toLevel(0);
		phone.set("health", new Float(1));
		teleport(2.2f);
		phone.walkTo(2.4f, 6000);
		// With one life left, the same fall shows the retry question, menu 16.
		assertTrue(phone.waitMenu(16, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(31, 10000));
		phone.dismissHints();
		assertEquals(3.0f, phone.getFloat("health"), 0);
		// Accepting restarts the level at position 0 with three lives.
		assertEquals(0f, phone.heroPos(), 0.01f);
		phone.set("health", new Float(1));
		teleport(2.2f);
		phone.walkTo(2.4f, 6000);
		assertTrue(phone.waitMenu(16, 10000));
		// Key 8 moves to the other answer, and left soft confirms it, ending on the main menu,
		// screen 0.
		phone.press(56);
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitScreen(0, 10000));
	}

	@Test
	public void theEnemyHurtsOnContact() throws Exception {
		phone.toLevel(0);
		teleport(3.3f);
		// From 3.3, the walk to 4.25 passes the enemy. Its result is not checked, only the health
		// afterwards.
		phone.walkTo(4.25f, 16000);
		assertTrue(phone.getFloat("health") < 3);
	}

	@Test
	public void aShotMissesTheEnemyBehindTheHero() throws Exception {
		phone.toLevel(0);
		// At 4.55 the enemy is behind the hero, so 20 shots 300 ms apart must earn no bonus.
		teleport(4.55f);
		for (int i = 0; i < 20; i++) {
			phone.press(53);
			Thread.sleep(300);
		}
		assertEquals(0, phone.getInt("bonus"));
	}

	@Test
	public void releasingRightAfterPressingLeftLeavesTheHeroStanding() throws Exception {
		phone.toLevel(0);
		// Right (6) down, left (4) down, right up, then left up: the keys overlap. After the last
		// release, keyFlags must drain to 0, the hero must stay within 0.2 of where he was
		// released and then stand still for a second.
		phone.keyDown(54);
		Thread.sleep(300);
		phone.keyDown(52);
		Thread.sleep(300);
		phone.keyUp(54);
		Thread.sleep(300);
		phone.keyUp(52);
		float released = phone.heroPos();
		for (int i = 0; i < 500 && phone.getInt("keyFlags") != 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, phone.getInt("keyFlags"));
		float pos = phone.heroPos();
		assertEquals(released, pos, 0.2f);
		Thread.sleep(1000);
		assertEquals(pos, phone.heroPos(), 0.01f);
	}

	@Test
	public void theMovingPlateCarriesTheHero() throws Exception {
		phone.toLevel(0);
		// At 5.0 the hero stands on the plate. Over 40 samples 50 ms apart, his position must
		// spread by more than 0.05.
		teleport(5.0f);
		float min = phone.heroPos();
		float max = min;
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			min = Math.min(min, phone.heroPos());
			max = Math.max(max, phone.heroPos());
		}
		assertTrue(max - min > 0.05f);
	}

	@Test
	public void pauseContinuesRestartsAndAsksBeforeTheMainMenu() throws Exception {
		phone.toLevel(0);
		assertTrue(phone.walkTo(0.5f, 8000));
		float paused = phone.heroPos();
		// Left soft in play opens the pause menu, 11, and continuing keeps the hero within 0.05 of
		// where he paused.
		assertTrue(phone.pressFor(Phone.LEFT_SOFT, 11));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitScreen(2, 10000));
		assertEquals(paused, phone.heroPos(), 0.05f);
		assertTrue(phone.pressFor(Phone.LEFT_SOFT, 11));
		// The second pause item leads through menu 13 back to the level start, position 0, with
		// its first hint.
		phone.press(56);
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(13, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(31, 10000));
		assertEquals(0f, phone.heroPos(), 0.01f);
		phone.dismissHints();
		phone.settle();
		// An Alert over the canvas for 500 ms stands in for an incoming call. When the canvas
		// comes back, the game shows the pause menu by itself.
		Display.getDisplay(phone.midlet).setCurrent(new Alert("call"), (Displayable) phone.canvas);
		Thread.sleep(500);
		Display.getDisplay(phone.midlet).setCurrent((Displayable) phone.canvas);
		assertTrue(phone.waitMenu(11, 10000));
		// Three presses of 8 reach the main-menu item, which asks once more (menu 12) before
		// returning to screen 0.
		for (int i = 0; i < 3; i++) {
			phone.press(56);
		}
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(12, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitScreen(0, 10000));
	}

	@Test
	public void everyLevelOpensFromTheMap() throws Exception {
		// Each of the ten levels is entered from the map on a fresh phone with its stores deleted,
		// and the message names the failing level.
		for (int n = 0; n < 10; n++) {
			phone.toLevel(n);
			assertEquals("level " + n, 2, phone.screen());
			assertEquals(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent(), phone.canvas);
			phone.stop();
			phone = Phone.start();
		}
	}

	@Test
	public void whileLockedTheExitOffersTheUnlockAndTheRefusedSmsKeepsTheNextLevelClosed() throws Exception {
		// restartLocked saves options marked locked, so the exit offers the unlock, menu 42. The
		// refused request ends at 44 with level 0 still both unlocked and current.
		phone = phone.restartLocked();
		phone.toLevel(0);
		teleport(5.3f);
		phone.walkTo(5.5f, 10000);
		assertTrue(phone.waitMenu(42, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(44, 10000));
		assertEquals(0, phone.getInt("unlockedLevel"));
		assertEquals(0, ((Number) phone.staticField("MainCanvas", "currentLevel")).intValue());
	}
}
