/*
 * Drives the start sequence and the main menu jobs in the headless phone: logo and cover, the
 * sound question, cycling through the menu, Play and the map, a new game, options, help, high
 * scores, about, exit with saving, the unlock while locked, and More games. Menu state is read
 * from static fields of MenuController and MenuScreen through the game's class loader. Items are
 * found by their BitmapFont text, so the tests follow whatever order the game builds the menu in.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** the start and the menu jobs, played with keys in the headless phone */
public class MenuTest extends PhoneTest {

	private List items() throws Exception {
		// menuItems is a static array in the game's loader, wrapped as a list for indexOf and
		// contains.
		return Arrays.asList((String[]) phone.staticField("MenuController", "menuItems"));
	}

	private int selected() throws Exception {
		return ((Number) phone.staticField("MenuController", "selected")).intValue();
	}

	/** selects a main menu item by its string and opens it with fire */
	private void open(int stringId) throws Exception {
		// Items are looked up by text. An id whose string is not in the menu gives -1 and fails at
		// once instead of looping below.
		int target = items().indexOf(phone.string(stringId));
		assertTrue(target >= 0);
		while (selected() != target) {
			// Key 8 steps the selection forward, and the menu wraps, so any present index is
			// reached.
			phone.press(56);
		}
		phone.press(-5);
	}

	@Test
	public void startShowsLogoCoverSoundQuestionAndMenu() throws Exception {
		assertTrue(phone.waitScreen(8, 10000));
		// Screens 8 and then 5 follow each other at start, each waited for up to 10 seconds.
		assertTrue(phone.waitScreen(5, 10000));
		// Key 5 on the cover opens the sound question, menu 14. Left soft answers it and the main
		// menu follows.
		phone.press(53);
		assertTrue(phone.waitMenu(14, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitScreen(0, 10000));
		// Seven entries in fixed order.
		assertEquals(Arrays.asList(new String[] { "Play", "Options", "Help", "High scores", "About", "More games", "Exit" }), items());
	}

	@Test
	public void menuCyclesBothWaysAndRightSoftKeyAsksToExit() throws Exception {
		phone.toMainMenu();
		phone.press(50);
		// Key 2 on the first item wraps to the last.
		assertEquals(items().size() - 1, selected());
		phone.press(56);
		phone.press(56);
		// Two presses of 8 from the last item wrap to 0 and then 1.
		assertEquals(1, selected());
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(phone.waitMenu(2, 10000));
		phone.press(56);
		// Right soft asks to exit, menu 2. Key 8 then left soft picks the other answer and stays
		// on the main menu.
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitScreen(0, 10000));
	}

	@Test
	public void playOpensTheMapWhereOnlyUnlockedLevelsAreChosen() throws Exception {
		phone.toMainMenu();
		open(2);
		// With nothing unlocked, Play shows menu 41 before the map.
		assertTrue(phone.waitMenu(41, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitScreen(1, 10000));
		phone.press(50);
		// Key 2 on the map cannot move past level 0, the only one unlocked.
		assertEquals(0, ((Number) phone.staticField("MainCanvas", "currentLevel")).intValue());
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(phone.waitScreen(0, 10000));
	}

	@Test
	public void newGameAsksAndResetsProgress() throws Exception {
		phone.set("unlockedLevel", new Integer(3));
		phone.toMainMenu();
		open(2);
		assertTrue(phone.waitMenu(5, 10000));
		// With level 3 unlocked, Play offers a choice, menu 5. The second item asks again (6), and
		// confirming leads to 41 with unlockedLevel back at 0.
		phone.press(56);
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(6, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(41, 10000));
		assertEquals(0, phone.getInt("unlockedLevel"));
	}

	@Test
	public void optionsTurnSoundOn() throws Exception {
		phone.toMainMenu();
		open(5);
		assertTrue(phone.waitMenu(10, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(1, 10000));
		// Key 2 in menu 1 turns sound on. Both the canvas flag and the sfx object's own flag must
		// follow.
		phone.press(50);
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(10, 10000));
		assertTrue(((Boolean) phone.get("soundOn")).booleanValue());
		Object sfx = phone.get("sfx");
		// Read by reflection with setAccessible.
		java.lang.reflect.Field enabled = sfx.getClass().getDeclaredField("enabled");
		enabled.setAccessible(true);
		assertTrue(((Boolean) enabled.get(sfx)).booleanValue());
	}

	@Test
	public void helpScrollsHighScoresListTenRowsAboutShowsTheVersion() throws Exception {
		phone.toMainMenu();
		open(3);
		assertTrue(phone.waitMenu(7, 10000));
		// Waits 700 ms before scrollable is read.
		Thread.sleep(700);
		assertTrue(((Boolean) phone.staticField("MenuScreen", "scrollable")).booleanValue());
		phone.press(56);
		// Key 8 scrolls the help page, moving topIndex to 1.
		assertEquals(1, ((Number) phone.staticField("MenuScreen", "topIndex")).intValue());
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(phone.waitScreen(0, 10000));
		open(4);
		assertTrue(phone.waitMenu(9, 10000));
		// High scores list ten rows, one per table entry.
		assertEquals(10, ((String[]) phone.staticField("MenuScreen", "items")).length);
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(phone.waitScreen(0, 10000));
		open(6);
		assertTrue(phone.waitMenu(8, 10000));
		String[] about = (String[]) phone.staticField("MenuScreen", "items");
		// The last line of About ends with the version.
		assertTrue(about[about.length - 1].endsWith("1.0.0"));
	}

	@Test
	public void exitSavesAndSettingsComeBackOnTheNextStart() throws Exception {
		// Both values are set before Exit, so they reach the next start only if the exit writes
		// them.
		phone.set("vibrateOn", Boolean.TRUE);
		phone.set("unlockedLevel", new Integer(4));
		phone.toMainMenu();
		open(7);
		assertTrue(phone.waitMenu(2, 10000));
		phone.press(Phone.LEFT_SOFT);
		// Waits up to 10 seconds for the running flag to drop after the exit is confirmed.
		for (int i = 0; i < 200 && ((Boolean) phone.get("running")).booleanValue(); i++) {
			Thread.sleep(50);
		}
		assertFalse(((Boolean) phone.get("running")).booleanValue());
		phone.stop();
		phone = Phone.restart();
		// The result is ignored; the wait only reaches the cover before the restored fields are
		// read.
		phone.waitScreen(5, 10000);
		assertTrue(((Boolean) phone.get("vibrateOn")).booleanValue());
		assertEquals(4, phone.getInt("unlockedLevel"));
	}

	@Test
	public void unlockIsOfferedWhileLockedAndTheRefusedSmsKeepsTheGameLocked() throws Exception {
		phone = phone.restartLocked();
		phone.toMainMenu();
		// String 74 appears in the menu while the game is locked.
		assertTrue(items().contains(phone.string(74)));
		open(74);
		assertTrue(phone.waitMenu(42, 10000));
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.waitMenu(44, 10000));
		// After the refused request, secretUnlocked stays true, the value that restartLocked
		// stores to mark the game locked.
		assertTrue(((Boolean) phone.staticField("MainCanvas", "secretUnlocked")).booleanValue());
	}

	@Test
	public void moreGamesHandsTheUrlToThePlatform() throws Exception {
		final String[] request = new String[1];
		// The emulator reports the platform request through its Message listeners, and the text is
		// captured from there.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				request[0] = text;
			}
		});
		phone.toMainMenu();
		open(70);
		// Polls up to 10 seconds for the message, whose text must end with the address.
		for (int i = 0; i < 200 && request[0] == null; i++) {
			Thread.sleep(50);
		}
		assertTrue(request[0].endsWith("http://localhost/"));
	}
}
