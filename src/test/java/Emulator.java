/*
 * Boots one emulator per test JVM, keeps it in a static field, and restarts the game's MIDlet in
 * it for each test. Tests drive the game by key presses and reach its fields and methods by name
 * through reflection. Key presses and waits poll the MIDlet: busy on its superclass and its
 * queueSize tell when input is taken and handled. state() folds the current MIDlet, its menu and
 * its screen into one number that the waits compare against. start must run first, since every
 * other call reads common or the current MIDlet.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the built MIDlet jar in MicroEmulator with no window, under its MIDlet class loader, and
 * reaches the game's objects by reflection, since their classes belong to that loader.
 */
public class Emulator {

	/**
	 * Passed unchanged to keyPressed; digit and '#' keys are sent as their char values, as in
	 * newGame's '1'.
	 */
	public static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/**
	 * Made on the first start and reused afterwards, so later starts keep the same memory record
	 * stores unless clearStore deletes them.
	 */
	private static Common common;

	/**
	 * Starts the MIDlet, the first time in a new emulator, later again in the same one with the
	 * record store kept unless clearStore is set.
	 */
	public static Object start(boolean clearStore) throws Exception {
		if (common == null) {
			// Set before Headless is built so that no window opens; the emulator object is then
			// read from Headless's private field.
			System.setProperty("java.awt.headless", "true");
			common = (Common) get(new Headless(), "emulator");
			List params = new ArrayList();
			// A 128 by 128 screen, record stores held in memory, and the stubs folder and jar
			// taken from the stubs.dir and midlet.jar properties.
			params.add("--resizableDevice");
			params.add("128");
			params.add("128");
			params.add("--rms");
			params.add("memory");
			params.add("--appclasspath");
			params.add(System.getProperty("stubs.dir"));
			params.add(System.getProperty("midlet.jar"));
			common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		}
		if (clearStore) {
			// The running game is destroyed before its stores are deleted.
			stopMidlet();
			common.getRecordStoreManager().deleteStores();
		}
		common.initMIDlet(true);
		// -3 lasts until the game's MIDlet is the current one.
		waitFor("the MIDlet", new Check() {
			public boolean ok() throws Exception {
				return state() != -3;
			}
		});
		return midlet();
	}

	/** The last record of a record store of the MIDlet's, as GameMidlet.accessRecordStore reads it. */
	public static byte[] record(String name) throws Exception {
		// With false the store must already exist or openRecordStore throws. The id just before
		// getNextRecordID is the last one added, and the store is closed even when getRecord
		// fails.
		javax.microedition.rms.RecordStore store = common.getRecordStoreManager().openRecordStore(name, false);
		try {
			return store.getRecord(store.getNextRecordID() - 1);
		} finally {
			store.closeRecordStore();
		}
	}

	private static void stopMidlet() throws Exception {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// Matched by class name only, since the class comes from the MIDlet loader.
		if (m != null && m.getClass().getName().equals("JAMDATSolitaire2")) {
			MIDletBridge.getMIDletAccess(m).destroyApp(true);
		}
	}

	public static Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Object menu() throws Exception {
		return get(midlet(), "menu");
	}

	public static Object game() throws Exception {
		return get(midlet(), "game");
	}

	/**
	 * The menu's screen state, -1 while the game screen is shown, -2 before the menu exists and -3
	 * while another MIDlet runs.
	 */
	public static int state() throws Exception {
		Object m = midlet();
		if (m == null || !m.getClass().getName().equals("JAMDATSolitaire2")) {
			return -3;
		}
		if (get(m, "menu") == null) {
			return -2;
		}
		if (get(m, "screen") != get(m, "menu")) {
			return -1;
		}
		return ((Integer) get(get(m, "menu"), "screenState")).intValue();
	}

	public static boolean busy() throws Exception {
		// busy is a static field of the MIDlet's superclass, read through the Class branch of get.
		return ((Boolean) get(midlet().getClass().getSuperclass(), "busy")).booleanValue();
	}

	/** Presses and releases a key once the screen takes input, and lets the MIDlet act on it. */
	public static void key(int code) throws Exception {
		final Object midlet = midlet();
		waitFor("input", new Check() {
			public boolean ok() throws Exception {
				// The screen takes input once busy is set and the MIDlet's queue is empty.
				return busy() && getInt(midlet, "queueSize") == 0;
			}
		});
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		// After the key, waits for the queue to empty again, then gives the MIDlet 80 ms to act.
		waitFor("the key", new Check() {
			public boolean ok() throws Exception {
				return getInt(midlet, "queueSize") == 0;
			}
		});
		Thread.sleep(80);
	}

	public static void keys(int... codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			key(codes[i]);
		}
	}

	/** From the main menu, deals a new game of the given type and waits until the deal ends. */
	public static Object newGame(int type) throws Exception {
		// '1' opens the game list and '1' + type picks the game, so type 2 presses '3'. If a saved
		// game shows menu 11 first, '2' and then SELECT confirm a new deal.
		keys('1', '1' + type);
		if (waitMenuOrGame() == 11) {
			keys('2', SELECT);
		}
		final Object game = game();
		waitFor("the deal", new Check() {
			public boolean ok() throws Exception {
				// The deal is over once the game screen shows, game state is 1 and input is taken.
				return state() == -1 && getInt(game, "state") == 1 && busy();
			}
		});
		return game;
	}

	/** Leaves the game by the back key to the game list, then goes back to the main menu. */
	public static void leaveGame() throws Exception {
		key(BACK);
		// Screen 1 is the game list, 9 the main menu.
		waitState(1);
		key(BACK);
		waitState(9);
	}

	/** Waits for the next settled screen after a game was chosen: the saved-game menu or the game. */
	public static int waitMenuOrGame() throws Exception {
		waitSettled("the game or the saved-game menu", new Check() {
			public boolean ok() throws Exception {
				return (state() == 11 || state() == -1) && busy();
			}
		});
		return state();
	}

	/**
	 * Moves the game's cursor with the arrow keys onto the given column: right along the row of
	 * columns, down to the other row.
	 */
	public static void goTo(Object game, int column) throws Exception {
		// Three rounds at most. Each round gives up to 17 right presses, checking before each,
		// then down presses until the column changes, 30 at most. A column not reached within 141
		// presses fails.
		for (int round = 0; round < 3; round++) {
			for (int i = 0; i < 17; i++) {
				if (getInt(game, "selectedColumn") == column) {
					return;
				}
				key(RIGHT);
			}
			int from = getInt(game, "selectedColumn");
			for (int i = 0; i < 30 && getInt(game, "selectedColumn") == from; i++) {
				key(DOWN);
			}
		}
		throw new AssertionError("the cursor does not reach column " + column);
	}

	/** A card: value 1 to 13, suit 256, 512, 1280 or 1536, face up or down. */
	public static int card(int value, int suit, boolean up) {
		// card(9, 256, true) is 9 | 256 | 12288 = 12553; GameTest tests the face-up bits with
		// 0xF000.
		return value | suit | (up ? 12288 : 0);
	}

	public static int[] column(Object game, int column) throws Exception {
		// Cards sit from index 1, bottom first, and cardCount bounds them; a copy is returned, so
		// changing it leaves the game alone.
		int[][] cards = (int[][]) get(game, "cards");
		int count = ((int[]) get(game, "cardCount"))[column];
		int[] c = new int[count];
		System.arraycopy(cards[column], 1, c, 0, count);
		return c;
	}

	/** Replaces a column's cards, bottom first, as the game holds them. */
	public static void setColumn(Object game, int column, int[] c) throws Exception {
		int[][] cards = (int[][]) get(game, "cards");
		// Old cards past c.length stay in the array but fall outside the new count. All cards
		// count as visible, and layoutColumn places them; an empty c empties the column.
		System.arraycopy(c, 0, cards[column], 1, c.length);
		((int[]) get(game, "cardCount"))[column] = c.length;
		((int[]) get(game, "visibleCount"))[column] = c.length;
		call(game, "layoutColumn", Integer.valueOf(column), Boolean.FALSE);
	}

	/** Waits until the menu shows the given screen state (-1: the game) and takes input. */
	public static void waitState(final int state) throws Exception {
		waitSettled("screen " + state, new Check() {
			public boolean ok() throws Exception {
				return state() == state && busy();
			}
		});
	}

	/**
	 * A screen's state is set as it starts to build, so the check must hold again once the build
	 * is over.
	 */
	private static void waitSettled(String what, Check check) throws Exception {
		// Two rounds of check then 200 ms each, so a state seen while a screen is still building
		// must still hold afterwards.
		for (int i = 0; i < 2; i++) {
			waitFor(what, check);
			Thread.sleep(200);
		}
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, Check check) throws Exception {
		// Polls every 20 ms for up to 20 seconds; the failure message names the wait and the
		// screen state at that moment.
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + state() + ")");
			}
			Thread.sleep(20);
		}
	}

	private static Field field(Class c, String name) throws Exception {
		// Searches the class, then its superclasses, so fields declared on a parent are found; the
		// first match by name wins.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A field of an object, or a static field where o is a class. */
	public static Object get(Object o, String name) throws Exception {
		return o instanceof Class ? field((Class) o, name).get(null) : field(o.getClass(), name).get(o);
	}

	public static int getInt(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	public static long getLong(Object o, String name) throws Exception {
		return ((Number) get(o, name)).longValue();
	}

	public static boolean getBool(Object o, String name) throws Exception {
		return ((Boolean) get(o, name)).booleanValue();
	}

	public static void set(Object o, String name, Object value) throws Exception {
		if (o instanceof Class) {
			field((Class) o, name).set(null, value);
		} else {
			field(o.getClass(), name).set(o, value);
		}
	}

	/** The MIDlet's own class of that name, as its class loader holds it. */
	public static Class midletClass(String name) throws Exception {
		// Loaded by the MIDlet's loader, so the Class is the one the game's objects are instances
		// of.
		return Class.forName(name, true, midlet().getClass().getClassLoader());
	}

	/** Calls a method, private or not, found by name and argument count. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		Class c = target instanceof Class ? (Class) target : target.getClass();
		// The first method with that name and argument count wins, searching upwards from the
		// class, so overloads with equal counts are not told apart. invoke unboxes Integer or
		// Boolean arguments into int or boolean parameters.
		for (; c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
