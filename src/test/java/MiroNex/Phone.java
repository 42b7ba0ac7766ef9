package MiroNex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's headless phone, the MIDlet loaded from the JAD
 * by the emulator's own class loader, and reaches into MainCanvas by reflection.
 */
final class Phone {
	/**
	 * Soft key codes sent to the canvas; the game must read these values as its soft keys.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	/**
	 * Headless.main runs only on the first start. Later starts reuse that emulator through
	 * initMIDlet.
	 */
	private static boolean booted;

	MIDlet midlet;
	/** the highest the hero has been while walkTo held the key */
	float highest = -100;
	Object canvas;
	private ClassLoader loader;

	/** starts the MIDlet in a fresh class loader with no saved record stores */
	static Phone start() throws Exception {
		// Only after the first boot is there an emulator whose stores can be deleted.
		if (booted) {
			((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager().deleteStores();
		}
		return restart();
	}

	/** starts the MIDlet again, with the record stores that it saved before */
	static Phone restart() throws Exception {
		if (!booted) {
			booted = true;
			Headless.main(new String[] { "--quiet", "-cp", "target/classes", "--propertiesjad", "target/MiroNex.jad",
					"--appclasspath", "target/classes", "MiroNex.MiroNex" });
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		Phone phone = new Phone();
		phone.midlet = MIDletBridge.getCurrentMIDlet();
		// The game classes come from this loader, so every reflective lookup below goes through
		// it.
		phone.loader = phone.midlet.getClass().getClassLoader();
		// The canvas shows once startApp has run. At most 200 × 50 ms = 10 s.
		for (int i = 0; phone.canvas == null && i < 200; i++) {
			Thread.sleep(50);
			phone.canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		}
		// Waits up to 10 s for the game to finish loading.
		for (int i = 0; ((Boolean) phone.get("loadPending")).booleanValue() && i < 200; i++) {
			Thread.sleep(50);
		}
		return phone;
	}

	/** starts the game again with saved options that say it is locked: a test begins behind the unlock */
	Phone restartLocked() throws Exception {
		setStatic("MainCanvas", "secretUnlocked", Boolean.TRUE);
		call("saveOptions");
		stop();
		return restart();
	}

	/** ends the MIDlet as the Exit item does, and waits until its thread has saved and stopped */
	void stop() throws Exception {
		// the game thread waits for its canvas to be painted: show it so that the thread can end
		Display.getDisplay(midlet).setCurrent((Displayable) canvas);
		// The Exit item may already have stopped the game thread.
		if (((Boolean) get("running")).booleanValue()) {
			call("stop");
		}
		// The MIDlet counts as ended once the bridge holds a different one.
		for (int i = 0; MIDletBridge.getCurrentMIDlet() == midlet && i < 200; i++) {
			Thread.sleep(50);
		}
	}

	Class gameClass(String name) throws Exception {
		return loader.loadClass("MiroNex." + name);
	}

	Object staticField(String className, String name) throws Exception {
		Field f = gameClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	void setStatic(String className, String name, Object value) throws Exception {
		Field f = gameClass(className).getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** a field of MainCanvas, static or not */
	Object get(String name) throws Exception {
		Field f = gameClass("MainCanvas").getDeclaredField(name);
		f.setAccessible(true);
		// For a static field the canvas argument is ignored.
		return f.get(canvas);
	}

	void set(String name, Object value) throws Exception {
		Field f = gameClass("MainCanvas").getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas, value);
	}

	int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	float getFloat(String name) throws Exception {
		return ((Number) get(name)).floatValue();
	}

	/** calls a MainCanvas method that takes no argument or one int */
	Object call(String name) throws Exception {
		Method m = gameClass("MainCanvas").getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		return m.invoke(canvas, new Object[0]);
	}

	Object call(String name, int arg) throws Exception {
		Method m = gameClass("MainCanvas").getDeclaredMethod(name, new Class[] { int.class });
		m.setAccessible(true);
		return m.invoke(canvas, new Object[] { new Integer(arg) });
	}

	int screen() throws Exception {
		return getInt("screenState");
	}

	/** id of the menu on top of the screen stack */
	int menu() throws Exception {
		return ((Number) staticField("MenuScreen", "menuId")).intValue();
	}

	String string(int id) throws Exception {
		Method m = gameClass("BitmapFont").getDeclaredMethod("getString", new Class[] { int.class });
		m.setAccessible(true);
		return (String) m.invoke(null, new Object[] { new Integer(id) });
	}

	/** waits until the banners have stopped sliding, so that keys are taken */
	void settle() throws Exception {
		for (int i = 0; i < 500 && (getInt("fadeState") == 2 || getInt("fadeState") == 3); i++) {
			Thread.sleep(20);
		}
		// A further 150 ms after the fade, before keys are sent.
		Thread.sleep(150);
	}

	/** a key pressed and released on the phone, once the screen takes keys */
	void press(int keyCode) throws Exception {
		settle();
		// Held for 150 ms and followed by a 60 ms gap, so two presses in a row arrive as two.
		hold(keyCode, 150);
		Thread.sleep(60);
	}

	/** presses the key until the menu shows, as a player presses again when a key was not taken */
	boolean pressFor(int keyCode, int menuId) throws Exception {
		// Up to three presses, each followed by a wait of up to 10 s.
		for (int i = 0; i < 3 && !(screen() == 3 && menu() == menuId); i++) {
			press(keyCode);
			waitMenu(menuId, 10000);
		}
		return screen() == 3 && menu() == menuId;
	}

	/** a key held down for the given time */
	void hold(int keyCode, int millis) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	boolean waitScreen(int state, int millis) throws Exception {
		// Polls every 20 ms, millis / 20 times. Below 20 ms there is a single check and no wait.
		for (int i = 0; i < millis / 20 && screen() != state; i++) {
			Thread.sleep(20);
		}
		return screen() == state;
	}

	boolean waitMenu(int id, int millis) throws Exception {
		// Screen 3 is the menu screen. A menu id counts only there.
		for (int i = 0; i < millis / 20 && !(screen() == 3 && menu() == id); i++) {
			Thread.sleep(20);
		}
		return screen() == 3 && menu() == id;
	}

	/** waits in the room scene between levels until it takes a key, then leaves it for the map */
	boolean leaveTheRoom() throws Exception {
		boolean room = waitScreen(6, 10000);
		// fadeState 1 is where the room takes keys. Waits up to 100 × 100 ms = 10 s.
		for (int i = 0; i < 100 && getInt("fadeState") != 1; i++) {
			Thread.sleep(100);
		}
		press(53);
		return room && waitScreen(1, 10000);
	}

	float heroPos() throws Exception {
		return getFloat("heroPos");
	}

	void keyDown(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	void keyUp(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** closes the hints that pop up in a level with the left soft key */
	void dismissHints() throws Exception {
		// Loops until no hint menu is left.
		while (screen() == 3 && menu() >= 31 && menu() <= 41) {
			press(LEFT_SOFT);
			waitScreen(2, 10000);
		}
	}

	/** holds 6 until the hero is past pos, or the time is up; false when he did not get there */
	boolean walkTo(float pos, int millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (heroPos() < pos && System.currentTimeMillis() < end) {
			if (screen() == 3) {
				dismissHints();
			}
			// The key is pressed again whenever keyFlags has cleared, for example after a hint or
			// a respawn.
			if (screen() == 2 && getInt("keyFlags") == 0) {
				settle();
				keyDown(54);
			}
			// highest is never reset, so it spans every walkTo of this phone.
			highest = Math.max(highest, getFloat("heroY"));
			Thread.sleep(20);
		}
		// Released even when the time runs out.
		keyUp(54);
		return heroPos() >= pos;
	}

	/** from a fresh start through the menu, the map and the intro into level n, its hints closed */
	void toLevel(int n) throws Exception {
		set("unlockedLevel", new Integer(n));
		toMainMenu();
		// With only level 0 unlocked, Play shows menu 41; otherwise it shows menu 5.
		pressFor(-5, n == 0 ? 41 : 5);
		press(LEFT_SOFT);
		waitScreen(1, 10000);
		pressFor(-5, 18);
		press(LEFT_SOFT);
		// Loading may take up to 15 s before the first hint.
		waitMenu(31, 15000);
		dismissHints();
		settle();
	}

	/** from a fresh start to the main menu, sound off */
	void toMainMenu() throws Exception {
		waitScreen(5, 10000);
		pressFor(53, 14);
		press(LEFT_SOFT);
		waitScreen(0, 10000);
		settle();
	}
}
