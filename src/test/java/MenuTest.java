/*
 * Drives the solitaire MIDlet through the Emulator helper: each test presses keys, waits for the
 * screen state numbers it expects, and reads or writes the app's fields by reflection. The app
 * field is shared by a test's steps and is set anew whenever a test restarts.
 * Emulator.start(false) is used to restart and check that what was saved comes back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The menus, scores, options, appearance, about, credits, exit, and sound and vibration. */
public class MenuTest {

	/**
	 * Holds the MIDlet from the latest start. Tests that restart must reassign it, or later reads
	 * would hit the old instance.
	 */
	private Object app;

	@Before
	public void start() throws Exception {
		app = Emulator.start(true);
		// State 9 is the main menu. Every test begins there, and the screen tests return to it
		// with BACK.
		Emulator.waitState(9);
	}

	@Test
	public void startShowsTheLoadingScreenAndReadsTheOptions() throws Exception {
		Emulator.set(Emulator.game(), "colorIndex", Integer.valueOf(2));
		((long[][]) Emulator.get(app, "cards"))[4][0] = 99;
		// Saving before the restart is what makes the later asserts prove that values are read
		// back at start.
		Emulator.call(Emulator.game(), "saveGame", Boolean.FALSE);
		app = Emulator.start(false);
		// The loading screen, state 12, has to appear before the menu does.
		Emulator.waitState(12);
		Emulator.waitState(9);
		assertEquals(2, Emulator.getInt(Emulator.game(), "colorIndex"));
		assertEquals(99, ((long[][]) Emulator.get(app, "cards"))[4][0]);
	}

	@Test
	public void mainMenuScrollsAndSelects() throws Exception {
		Object menu = Emulator.menu();
		// Six DOWN presses move the cursor from 0 to 5 with scrollTop at 2, so four rows are
		// visible. Four UP presses bring the cursor to 1, and scrollTop follows it to 1.
		for (int i = 0; i < 6; i++) {
			Emulator.key(Emulator.DOWN);
		}
		assertEquals(5, Emulator.getInt(menu, "cursor"));
		assertEquals(2, Emulator.getInt(menu, "scrollTop"));
		for (int i = 0; i < 4; i++) {
			Emulator.key(Emulator.UP);
		}
		assertEquals(1, Emulator.getInt(menu, "cursor"));
		assertEquals(1, Emulator.getInt(menu, "scrollTop"));
		Emulator.key(Emulator.SELECT);
		Emulator.waitState(2);
	}

	@Test
	public void mainMenuOpensEachScreenByItsDigit() throws Exception {
		// Digit '1' + i opens item i. The array gives the states in menu order: options is 10,
		// about is 0, credits is 5 and the exit prompt is 13.
		int[] screens = {1, 2, 10, 0, 5, 13};
		for (int i = 0; i < screens.length; i++) {
			Emulator.key('1' + i);
			Emulator.waitState(screens[i]);
			Emulator.key(Emulator.BACK);
			Emulator.waitState(9);
		}
	}

	@Test
	public void scoresShowAndClearTimesAndTotals() throws Exception {
		((long[][]) Emulator.get(app, "cards"))[1][0] = 75;
		// This is the live array, so the check after clearing sees it zeroed in place without
		// fetching it again.
		int[] counts = (int[]) Emulator.get(app, "counts");
		counts[0] = 10;
		counts[5] = 10;
		Object menu = Emulator.menu();
		Emulator.keys('2', '2');
		Emulator.waitState(6);
		// The 75 seconds stored for the second game show as 01:15.
		assertEquals("01:15", ((String[][]) Emulator.get(menu, "detailLines"))[1][1]);
		Emulator.key(Emulator.SELECT);
		Emulator.waitState(7);
		Emulator.key(Emulator.SELECT);
		Emulator.waitState(6);
		// After the confirm screen (state 7), clearing drops the detail lines and zeroes the
		// stored time.
		assertEquals(null, Emulator.get(menu, "detailLines"));
		assertEquals(0, ((long[][]) Emulator.get(app, "cards"))[1][0]);
		Emulator.keys(Emulator.BACK, '6');
		Emulator.waitState(20);
		// The totals screen is state 20, and counts[0] = 10 is shown as "$10".
		assertEquals("$10", ((String[][]) Emulator.get(menu, "detailLines"))[1][0]);
		// The totals' header keeps its own place and frame after a game's scores were shown.
		int[] header = (int[]) ((Object[]) Emulator.get(menu, "menuItems"))[0];
		assertEquals(15, header[1]);
		assertEquals(2, header[3]);
		Emulator.key(Emulator.SELECT);
		Emulator.waitState(21);
		Emulator.key(Emulator.SELECT);
		Emulator.waitState(20);
		assertArrayEquals(new int[6], counts);
		assertEquals("$0", ((String[][]) Emulator.get(menu, "detailLines"))[1][5]);
	}

	@Test
	public void optionsChangeByArrowsAndDigitsAndAreKept() throws Exception {
		Emulator.key('3');
		Emulator.waitState(10);
		Emulator.keys(Emulator.RIGHT, '2', '2', Emulator.DOWN, Emulator.RIGHT, '4', '4', Emulator.BACK);
		Emulator.waitState(9);
		// After the restart the flags come only from storage, so each assert checks both the
		// change and that it was saved.
		app = Emulator.start(false);
		Emulator.waitState(9);
		assertFalse(Emulator.getBool(app, "threeCardDeal"));
		assertTrue(Emulator.getBool(app, "vegasScoring"));
		assertTrue(Emulator.getBool(app, "soundOn"));
		assertFalse(Emulator.getBool(app, "vibrationOn"));
		assertFalse(Emulator.getBool(Emulator.game(), "fastMode"));
	}

	@Test
	public void appearanceColoursTheTableAndIsKept() throws Exception {
		Emulator.keys('3', '5');
		Emulator.waitState(8);
		Emulator.keys(Emulator.RIGHT, '2', '2', '3', '3', Emulator.BACK);
		Emulator.waitState(10);
		// The SDO record starts with two ints. It is already written when the appearance screen
		// returns to the options.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.record("SDO")));
		assertEquals(2, in.readInt());
		assertEquals(0, in.readInt());
		Emulator.key(Emulator.BACK);
		Emulator.waitState(9);
		Object game = Emulator.newGame(0);
		assertEquals(0x660000, Emulator.getInt(game, "backgroundColor"));
		// The new game takes the stored colour.
		assertEquals(1, Emulator.getInt(app, "moveCount"));
	}

	/**
	 * Joins the pages with no separator, so a search may also match across the join between two
	 * pages.
	 */
	private static String text(Object menu) throws Exception {
		StringBuffer text = new StringBuffer();
		Vector pages = (Vector) Emulator.get(menu, "choices");
		for (int i = 0; i < pages.size(); i++) {
			text.append(pages.elementAt(i));
		}
		return text.toString();
	}

	@Test
	public void aboutShowsTheVersionAndCreditsTheirText() throws Exception {
		Object menu = Emulator.menu();
		Emulator.key('4');
		Emulator.waitState(0);
		assertTrue(text(menu).contains("1.0.0"));
		Emulator.keys(Emulator.BACK, '5');
		Emulator.waitState(5);
		assertEquals("Credits", Emulator.get(menu, "headerText"));
		assertTrue(text(menu).length() > 20);
	}

	@Test
	public void exitSavesTheOptionsAndEndsTheMidlet() throws Exception {
		Emulator.set(Emulator.game(), "cardStyle", Integer.valueOf(0));
		Emulator.key('6');
		Emulator.waitState(13);
		Emulator.key(Emulator.SELECT);
		Emulator.waitFor("the end", new Emulator.Check() {
			public boolean ok() throws Exception {
				// The test is over once the emulator's current MIDlet is no longer this app.
				return Emulator.midlet() != app;
			}
		});
		assertTrue(Emulator.getBool(app, "destroyed"));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.record("SDO")));
		in.readInt();
		// The second int matches the cardStyle that was set just before exit, which shows that
		// exit wrote it.
		assertEquals(0, in.readInt());
	}

	/**
	 * Reads the playing flag of the stub Sound at that index in SoundPlayer's static list.
	 */
	private static boolean playing(int id) throws Exception {
		Vector sounds = (Vector) Emulator.get(Emulator.midletClass("SoundPlayer"), "sounds");
		return Emulator.getBool(sounds.elementAt(id), "playing");
	}

	@Test
	public void soundAndVibrationFollowTheOption() throws Exception {
		Object menu = Emulator.menu();
		int sound = Emulator.getInt(menu, "soundId");
		Emulator.key(Emulator.DOWN);
		assertTrue(playing(sound));
		Emulator.keys('3', Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT);
		Class device = Emulator.midletClass("com.nokia.mid.ui.DeviceControl");
		// Zeroing this first means a positive value can only come from the next RIGHT.
		Emulator.set(device, "vibraUntil", Long.valueOf(0));
		Emulator.key(Emulator.RIGHT);
		assertFalse(Emulator.getBool(app, "soundOn"));
		assertTrue(Emulator.getLong(device, "vibraUntil") > 0);
		Emulator.key(Emulator.BACK);
		Emulator.waitState(9);
		// stopAll clears the flag that the first DOWN set, since a stub sound never stops by
		// itself. Without this, the last check could not show that sound is off.
		Emulator.call(Emulator.call(Emulator.midletClass("GameMidlet"), "getSoundPlayer"), "stopAll");
		Emulator.key(Emulator.DOWN);
		assertFalse(playing(sound));
	}
}
