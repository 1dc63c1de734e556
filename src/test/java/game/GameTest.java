package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts GameMidlet in MicroEmulator's headless runner, as the phone starts it, and presses the
 * phone's keys on the game screen. Between tests the game is left and started again in the same
 * emulator, whose record stores are kept in memory.
 */
public abstract class GameTest {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
			STAR = 42, POUND = 35;
	static Common emulator;

	MIDlet midlet;
	DisplayAccess display;
	DatingCanvas canvas;

	@Before
	public void startGame() throws Exception {
		if (emulator == null) {
			Headless.main(new String[] { "--appclassloader", "system", "game.GameMidlet" });
			Method instance = Common.class.getDeclaredMethod("getInstance");
			instance.setAccessible(true);
			emulator = (Common) instance.invoke(null);
			attach();
		} else {
			try {
				RecordStore.deleteRecordStore("DatingValRecord");
			} catch (Exception none) {
			}
			restart();
		}
	}

	/**
	 * Starts the game again, as the phone's menu does after it ended, once the emulator's
	 * launcher has had the time to come up.
	 */
	void restart() throws Exception {
		Thread.sleep(500);
		emulator.initMIDlet(true);
		attach();
	}

	private void attach() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet)
				|| !(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof DatingCanvas)) {
			if (System.currentTimeMillis() > end) {
				fail("the game did not start");
			}
			Thread.sleep(20);
		}
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		canvas = (DatingCanvas) display.getCurrent();
		waitMode(12);
	}

	/** Leaves the game as its exit does, unless the test did. */
	@After
	public void endGame() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			set("mode", (byte) 6);
			waitGone();
		}
	}

	void waitGone() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == midlet) {
			if (System.currentTimeMillis() > end) {
				fail("the game did not end");
			}
			Thread.sleep(20);
		}
	}

	void press(int... keys) throws Exception {
		for (int key : keys) {
			display.keyPressed(key);
			frames(2);
			display.keyReleased(key);
			frames(1);
		}
	}

	void frames(int count) throws Exception {
		int target = canvas.frameCount + count;
		long end = System.currentTimeMillis() + 5000;
		while (canvas.frameCount < target && num("mode") != 6) {
			if (System.currentTimeMillis() > end) {
				fail("the game stopped painting in mode " + num("mode"));
			}
			Thread.sleep(5);
		}
	}

	void waitMode(int mode) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (num("mode") != mode) {
			if (System.currentTimeMillis() > end) {
				assertEquals("mode", mode, num("mode"));
			}
			Thread.sleep(10);
		}
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	Object get(String name) throws Exception {
		return field(DatingCanvas.class, name).get(canvas);
	}

	int num(String name) throws Exception {
		Object value = get(name);
		return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
	}

	void set(String name, Object value) throws Exception {
		field(DatingCanvas.class, name).set(canvas, value);
	}

	/** Language, "music on?" with yes, and the intro, up to the main menu. */
	void toMainMenu() throws Exception {
		press(FIRE);
		waitMode(20);
		press(FIRE);
		waitMode(14);
		press(FIRE);
		waitMode(2);
	}

	/** Moves the main menu's cursor to entry 1..6 and confirms it. */
	void menu(int entry) throws Exception {
		move(DOWN, "cursor", entry);
		press(FIRE);
	}

	/** Presses key until the field holds value. */
	void move(int key, String name, int value) throws Exception {
		for (int i = 0; num(name) != value; i++) {
			assertTrue(name + " did not reach " + value, i < 12);
			press(key);
		}
	}

	/**
	 * Places a save in the record store and continues it from the main menu, which is reached
	 * first when the game has just started. Every stat is
	 * stat, and the cards have no interest bits and no affection, so each scores 6 * stat / 7.
	 */
	void continueSave(int stat, int cash, int energy, int day, int time) throws Exception {
		byte[] record = new byte[150];
		record[0] = 8;
		record[1] = 6;
		record[2] = 6;
		for (int i = 3; i < 15; i += 2) {
			record[i] = (byte) (stat / 128);
			record[i + 1] = (byte) (stat % 128);
		}
		record[15] = (byte) energy;
		record[16] = (byte) (cash / 128);
		record[17] = (byte) (cash % 128);
		record[18] = (byte) time;
		record[20] = (byte) day;
		for (int c = 0; c < 12; c++) {
			record[25 + c * 9] = (byte) (c / 6);
			record[29 + c * 9] = (byte) c;
		}
		record[134] = 4;
		for (int i = 140; i < 150; i++) {
			record[i] = -1;
		}
		RecordStore store = RecordStore.openRecordStore("DatingValRecord", true);
		store.addRecord(record, 0, 150);
		store.closeRecordStore();
		if (num("mode") == 12) {
			toMainMenu();
		}
		menu(2);
	}

	/** Moves the cursor of the current screen with the right arrow and confirms. */
	void choose(int entry) throws Exception {
		move(RIGHT, "cursor", entry);
		press(FIRE);
	}

	/** From the map: the school's talk action, then the card browser up to card, then talk. */
	void talkTo(int card) throws Exception {
		choose(4);
		choose(0);
		press(FIRE);
		move(RIGHT, "selectedCard", card);
		press(FIRE);
		waitMode(4);
	}

	/**
	 * Looks at the screen's rows firstRow..lastRow over a few frames for red text inside the box
	 * x left..right, y top..bottom and none around it.
	 */
	boolean redTextOnlyIn(int firstRow, int lastRow, int left, int top, int right, int bottom) throws Exception {
		int[] rows = new int[128 * (lastRow - firstRow + 1)];
		for (int tries = 0; tries < 10; tries++) {
			frames(1);
			DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rows, 0, 128, 0, firstRow, 128,
					lastRow - firstRow + 1);
			int inside = 0, outside = 0;
			for (int i = 0; i < rows.length; i++) {
				if ((rows[i] & 0xffffff) == 0xff0000) {
					int x = i % 128, y = firstRow + i / 128;
					if (x >= left && x <= right && y >= top && y <= bottom) {
						inside++;
					} else {
						outside++;
					}
				}
			}
			if (inside > 0 && outside == 0) {
				return true;
			}
		}
		return false;
	}
}
