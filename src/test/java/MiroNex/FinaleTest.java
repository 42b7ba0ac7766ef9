/*
 * Plays the later levels in the headless phone: the wagon of level 2, the delta of level 6, and
 * level 9, whose results lead either to name entry for a high score or through the room to the
 * map. The helpers poll MainCanvas fields through Phone with short sleeps and a bounded number of
 * rounds, so a stuck game fails an assertion rather than hanging. Each test starts on a fresh
 * phone given by PhoneTest. The high-score tests restart it to show that the table and the
 * progress were saved.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** the wagon (level 2), the delta (level 6) and the high score after the last level */
public class FinaleTest extends PhoneTest {

	/** waits until the hero is past pos, closing hints, and gives the wagon's speed there */
	private float speedAt(float pos) throws Exception {
		// Up to 500 rounds of 20 ms, about 10 seconds. Hints are closed each round so that a
		// popped-up hint does not hold up the wait.
		for (int i = 0; i < 500 && phone.heroPos() < pos; i++) {
			phone.dismissHints();
			Thread.sleep(20);
		}
		return phone.getFloat("currentSpeed");
	}

	/** holds 2 while the delta is below -0.2, until it is past pos or the level is done */
	private void flyTo(float pos) throws Exception {
		// Up to 600 rounds of 30 ms, about 18 seconds. The loop also stops once menu 17, shown
		// after the exit, is up.
		for (int i = 0; i < 600 && phone.heroPos() < pos && !(phone.screen() == 3 && phone.menu() == 17); i++) {
			// Key 2 is held only while heroY is below -0.2 and released above it, so the delta
			// hovers around that height.
			if (phone.getFloat("heroY") < -0.2f) {
				phone.keyDown(50);
			} else {
				phone.keyUp(50);
			}
			Thread.sleep(30);
		}
		// Released whichever way the loop ends, so no hold carries into the next step.
		phone.keyUp(50);
	}

	/** plays level 9 to its exit and on to the game's results (score, bonus and total) */
	private void toTheLastResults() throws Exception {
		phone.toLevel(9);
		assertTrue(phone.walkTo(0.8f, 12000));
		// After the first stretch, the hero is put at 5.3 directly, skipping the middle of the
		// level, and the game thread goes on from there.
		phone.set("heroPos", new Float(5.3f));
		phone.walkTo(5.5f, 10000);
		assertTrue(phone.waitMenu(17, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(15, 10000));
	}

	@Test
	public void theWagonRollsSlowerUphillFasterDownhillAndJumpsThePitToTheExit() throws Exception {
		phone.toLevel(2);
		// Speed is sampled on the flat at 1.4, at the top of the rise at 2.45 and at the bottom at
		// 3.45. It should be lower uphill than on the flat, and higher again downhill.
		float flat = speedAt(1.4f);
		float top = speedAt(2.45f);
		float bottom = speedAt(3.45f);
		assertTrue(top < flat);
		assertTrue(bottom > top);
		speedAt(4.2f);
		// Key 2 is pressed at 4.2 to jump the pit, and the wagon is then left to roll on to the
		// exit.
		phone.press(50);
		for (int i = 0; i < 200 && !(phone.screen() == 3 && phone.menu() == 17); i++) {
			phone.dismissHints();
			Thread.sleep(50);
		}
		assertTrue(phone.waitMenu(17, 10000));
		// Health still at 3 shows that no life was lost on the way.
		assertEquals(3.0f, phone.getFloat("health"), 0);
		assertEquals(400, phone.getInt("score"));
	}

	@Test
	public void fireTurnsTheWagonRoundWithAHop() throws Exception {
		phone.toLevel(2);
		speedAt(0.5f);
		// Right after fire (key 5), facing and moveState are checked. Three seconds later the
		// position must be below where the turn happened, so the wagon is rolling back.
		phone.press(53);
		assertEquals(4, phone.getInt("facing"));
		assertEquals(3, phone.getInt("moveState"));
		float turned = phone.heroPos();
		Thread.sleep(3000);
		assertTrue(phone.heroPos() < turned);
	}

	@Test
	public void theDeltaClimbsWhile2IsHeldSinksOtherwiseAndReturnsToTheMap() throws Exception {
		phone.toLevel(6);
		Object trail = phone.staticField("MainCanvas", "effect");
		// The effect object comes from the game's own class loader, so its active field is reached
		// by reflection.
		assertTrue(trail.getClass().getField("active").getBoolean(trail));
		float start = phone.getFloat("heroY");
		Thread.sleep(600);
		float sunk = phone.getFloat("heroY");
		// With no key held, heroY drops within 600 ms.
		assertTrue(sunk < start);
		phone.hold(50, 800);
		assertTrue(phone.getFloat("heroY") > sunk);
		// Float.MAX_VALUE is never reached, so only the end menu or the round limit ends the
		// flight.
		flyTo(Float.MAX_VALUE);
		assertTrue(phone.waitMenu(17, 10000));
		assertEquals(3.0f, phone.getFloat("health"), 0);
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(15, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitScreen(1, 10000));
		// After the results and the map, level 7, the one after 6, is unlocked.
		assertEquals(7, phone.getInt("unlockedLevel"));
	}

	@Test
	public void theDeltaLosesALifeOnTheFloorInTheMiddleOfTheLevel() throws Exception {
		phone.toLevel(6);
		flyTo(1.3f);
		assertTrue(phone.heroPos() >= 1.3f);
		// Polls up to 10 seconds while health is still 3. A single drop to 2 is expected where the
		// delta meets the floor.
		for (int i = 0; i < 200 && phone.getFloat("health") == 3; i++) {
			Thread.sleep(50);
		}
		assertEquals(2.0f, phone.getFloat("health"), 0);
	}

	@Test
	public void aTotalThatBeatsTheTableAfterTheLastLevelIsEnteredByName() throws Exception {
		toTheLastResults();
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(30, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(19, 10000));
		// These keys enter the name that the title must then show.
		phone.press(53);
		phone.press(54);
		phone.press(53);
		phone.press(53);
		phone.press(Phone.RIGHT_SOFT);
		phone.press(56);
		phone.press(53);
		assertEquals("ABM", phone.staticField("MenuScreen", "title"));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitScreen(1, 10000));
		// Stopping and restarting keeps the record stores, so row 0 read after the restart proves
		// the name and total were saved.
		phone.stop();
		phone = Phone.restart();
		assertEquals("ABM", ((String[]) phone.get("highScoreNames"))[0]);
		assertEquals(400, ((int[]) phone.get("highScores"))[0]);
	}

	@Test
	public void aTotalThatDoesNotBeatTheTableAfterTheLastLevelLeadsThroughTheRoomToTheMapOfLevel9() throws Exception {
		// Ten rows of 900 fill the table with totals this run cannot beat, so no name entry
		// follows the results.
		phone.set("highScores", new int[] { 900, 900, 900, 900, 900, 900, 900, 900, 900, 900 });
		toTheLastResults();
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.leaveTheRoom());
		// The room leads back to the map with level 9 still current.
		assertEquals(9, ((Number) phone.staticField("MainCanvas", "currentLevel")).intValue());
		assertTrue(phone.pressFor(-5, 18));
	}

	@Test
	public void aGameClosedOnTheLastResultsContinuesToTheMapOfLevel9() throws Exception {
		toTheLastResults();
		phone.stop();
		phone = Phone.restart();
		// Closing on the results leaves unlockedLevel at 9 after the restart.
		assertEquals(9, phone.getInt("unlockedLevel"));
		phone.toMainMenu();
		assertTrue(phone.pressFor(-5, 5));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitScreen(1, 10000));
		assertTrue(phone.pressFor(-5, 18));
	}

	@Test
	public void highScoresStayInDescendingOrder() throws Exception {
		// addHighScore is reached by reflection through the game's loader. Three calls in mixed
		// order must come back sorted highest first, with the unused rows left at 0.
		Method add = phone.gameClass("MainCanvas").getDeclaredMethod("addHighScore", new Class[] { String.class, int.class });
		add.invoke(phone.canvas, new Object[] { "A", new Integer(100) });
		add.invoke(phone.canvas, new Object[] { "B", new Integer(300) });
		add.invoke(phone.canvas, new Object[] { "C", new Integer(200) });
		int[] scores = (int[]) phone.get("highScores");
		assertArrayEquals(new int[] { 300, 200, 100, 0, 0, 0, 0, 0, 0, 0 }, scores);
		// Names move with their scores, so C, added with 200, sits in row 1.
		assertEquals("C", ((String[]) phone.get("highScoreNames"))[1]);
	}
}
