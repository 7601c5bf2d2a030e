/*
 * Plays the game as a player would, by keys through Emulator, and checks the results in the game's
 * and the app's fields. Game types are picked from the list with '1' to '5'. Every test begins at
 * the main menu of a fresh store. Checks are lambdas for Emulator.Check, polled until they hold or
 * 20 seconds pass, since the game deals, turns cards and runs its clock on its own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Choosing, playing, winning, leaving, continuing, help and pause, by keys as a player. */
public class GameTest {

	private Object app;

	@Before
	public void start() throws Exception {
		app = Emulator.start(true);
		Emulator.waitState(9);
	}

	private static int count(Object game, int column) throws Exception {
		return ((int[]) Emulator.get(game, "cardCount"))[column];
	}

	private static int total(Object game, int columns) throws Exception {
		int total = 0;
		for (int col = 0; col < columns; col++) {
			total += count(game, col);
		}
		return total;
	}

	/** From the game list, opens the given game's saved-game menu and continues the game. */
	private static void continueGame(char game) throws Exception {
		// The game's key on the game list; with a saved game this shows menu 11, where '1'
		// continues.
		Emulator.key(game);
		Emulator.waitState(11);
		Emulator.key('1');
		assertEquals(-1, Emulator.waitMenuOrGame());
	}

	private static int top(Object game, int column) throws Exception {
		// The copy's last element is the top card; an empty column throws.
		int[] c = Emulator.column(game, column);
		return c[c.length - 1];
	}

	@Test
	public void gameListDealsOrOffersTheSavedGame() throws Exception {
		// Nothing is saved yet, so game type 1 is dealt at once, with no saved-game menu.
		Emulator.keys('1', '2');
		assertEquals(-1, Emulator.waitMenuOrGame());
		Object game = Emulator.game();
		assertEquals(1, Emulator.getInt(game, "gameType"));
		Emulator.waitFor("the deal", () -> Emulator.getInt(game, "state") == 1);
		int[] dealt = Emulator.column(game, 5);
		// BACK leaves for the game list, screen 1; continuing must bring back column 5 as it was
		// dealt.
		Emulator.key(Emulator.BACK);
		Emulator.waitState(1);
		continueGame('2');
		assertArrayEquals(dealt, Emulator.column(game, 5));
		Emulator.key(Emulator.BACK);
		Emulator.waitState(1);
		// '2' on the saved game gives screen 3, where SELECT confirms a new deal; game state 0 is
		// that deal under way.
		Emulator.keys('2', '2');
		Emulator.waitState(3);
		Emulator.key(Emulator.SELECT);
		Emulator.waitFor("a new deal", () -> Emulator.state() == -1 && Emulator.getInt(game, "state") == 0);

		// A game marked as saved whose record is missing is dealt anew.
		Emulator.waitFor("the deal", () -> Emulator.getInt(game, "state") == 1);
		((boolean[]) Emulator.get(app, "selected"))[4] = true;
		// selected[4], set just above, has no record behind it, so continueGame('5') must end in a
		// fresh deal of 52 cards over game 4's 11 columns.
		Emulator.key(Emulator.BACK);
		Emulator.waitState(1);
		continueGame('5');
		Emulator.waitFor("a deal of game 4", () -> Emulator.getInt(game, "gameType") == 4 && total(game, 11) == 52);
	}

	/**
	 * Per game: the tableau column a card is moved from, the one it goes to, one that refuses it,
	 * and the cards on each.
	 */
	private static final int[][][] MOVES = {
		{{7, 9, 10}, {Emulator.card(4, 512, false), Emulator.card(8, 512, true)}, {Emulator.card(9, 256, true)}, {Emulator.card(9, 1536, true)}},
		{{5, 3, 6}, {Emulator.card(4, 512, false), Emulator.card(8, 1280, true)}, {Emulator.card(9, 1280, true)}, {Emulator.card(9, 256, true)}},
		{{12, 9, 10}, {Emulator.card(8, 512, true)}, {Emulator.card(9, 256, true)}, {Emulator.card(9, 1536, true)}},
		{{8, 5, 6}, {Emulator.card(8, 512, true)}, {Emulator.card(9, 512, true)}, {Emulator.card(10, 256, true)}},
		{{7, 5, 6}, {Emulator.card(4, 512, false), Emulator.card(8, 1536, true)}, {Emulator.card(9, 256, true)}, {Emulator.card(9, 512, true)}},
	};

	@Test
	public void eachGameDealsAndMovesCardsByItsRules() throws Exception {
		// Columns per game type, among which all 52 cards are dealt.
		int[] columns = {13, 8, 16, 12, 11};
		for (int type = 0; type < 5; type++) {
			Object game = Emulator.newGame(type);
			assertEquals(52, total(game, columns[type]));

			int from = MOVES[type][0][0], to = MOVES[type][0][1], refuse = MOVES[type][0][2];
			// 8 on from, 9 on to, and a card on refuse that the 8 may not go on; in games 0, 1 and
			// 4 a face-down 4 lies under the 8.
			Emulator.setColumn(game, from, MOVES[type][1]);
			Emulator.setColumn(game, to, MOVES[type][2]);
			Emulator.setColumn(game, refuse, MOVES[type][3]);
			int moved = top(game, from);

			Emulator.goTo(game, from);
			Emulator.key(Emulator.SELECT);
			assertEquals(from, Emulator.getInt(game, "sourceColumn"));
			Emulator.goTo(game, refuse);
			Emulator.key(Emulator.SELECT);
			// A refused move drops the selection to -1 and leaves both columns as they were.
			assertEquals(-1, Emulator.getInt(game, "sourceColumn"));
			assertEquals(MOVES[type][1].length, count(game, from));
			assertEquals(1, count(game, refuse));

			Emulator.goTo(game, from);
			Emulator.key(Emulator.SELECT);
			Emulator.goTo(game, to);
			Emulator.key(Emulator.SELECT);
			assertEquals(2, count(game, to));
			assertEquals(moved, top(game, to));
			assertEquals(MOVES[type][1].length - 1, count(game, from));
			// With a card left below, the game turns it face up, setting the 12288 bits within
			// 0xF000.
			if (count(game, from) > 0) {
				Emulator.waitFor("the exposed card to turn", () -> (top(game, from) & 0xF000) == 12288);
			}
			if (type < 2) {
				int stock = count(game, 0), waste = count(game, 1);
				Emulator.goTo(game, 0);
				Emulator.key(Emulator.SELECT);
				// Game 0 deals three cards to the waste, game 1 one card to each of columns 1 to 3.
				assertEquals(Math.max(0, stock - 3), count(game, 0));
				assertEquals(waste + Math.min(stock, type == 0 ? 3 : 1), count(game, 1));
			}
			assertTrue(Emulator.getLong(game, "elapsedTime") >= 1);
			Emulator.leaveGame();
		}
	}

	@Test
	public void theCheatSequenceWinsAndEntersTheBestTime() throws Exception {
		Object game = Emulator.newGame(3);
		// This key sequence wins game 3 at once; screen 22 follows.
		Emulator.keys('#', '6', '9', '6', '4', '6');
		Emulator.waitState(22);
		long time = Emulator.getLong(game, "elapsedTime");
		assertTrue(time >= 1);
		// The time becomes the first best time of type 3, and the type is no longer marked as
		// saved.
		assertEquals(time, ((long[][]) Emulator.get(app, "cards"))[3][0]);
		assertFalse(((boolean[]) Emulator.get(app, "selected"))[3]);
		Emulator.key(Emulator.SELECT);
		Emulator.waitState(9);
	}

	@Test
	public void aWinByPlayWithVegasScoringChangesTheTotals() throws Exception {
		Emulator.set(app, "vegasScoring", Boolean.TRUE);
		Object game = Emulator.newGame(0);
		int[] counts = (int[]) Emulator.get(app, "counts");
		// Dealing game 0 under Vegas scoring takes 52 from the total.
		assertEquals(-52, counts[0]);
		// With score 255, moving 13 of D onto the 12 of D in column 2 adds 5 for 260, so the
		// totals read -52 + 260 = 208.
		Emulator.set(game, "score", Integer.valueOf(255));
		Emulator.setColumn(game, 2, new int[] {Emulator.card(12, 512, true)});
		Emulator.setColumn(game, 6, new int[] {Emulator.card(13, 512, true)});
		Emulator.goTo(game, 6);
		Emulator.key(Emulator.SELECT);
		Emulator.goTo(game, 2);
		Emulator.key(Emulator.SELECT);
		Emulator.waitState(22);
		assertEquals(260, Emulator.getInt(game, "score"));
		assertEquals(208, counts[0]);
		assertEquals(208, counts[5]);
		// FIRE leaves screen 22 for the main menu.
		Emulator.key(Emulator.FIRE);
		Emulator.waitState(9);
	}

	@Test
	public void aLeftGameContinuesAfterARestart() throws Exception {
		Object game = Emulator.newGame(2);
		// 1.2 seconds lets the clock reach at least 1 before leaving.
		Thread.sleep(1200);
		int[][] cards = new int[16][];
		for (int col = 0; col < 16; col++) {
			cards[col] = Emulator.column(game, col);
		}
		Emulator.key(Emulator.BACK);
		Emulator.waitState(1);
		long time = Emulator.getLong(game, "elapsedTime");
		assertTrue(time >= 1);

		// start(false) keeps the memory record store, so game type 2 is still offered to continue.
		app = Emulator.start(false);
		Emulator.waitState(9);
		Emulator.key('1');
		continueGame('3');
		// The game is fetched again from the restarted MIDlet.
		game = Emulator.game();
		for (int col = 0; col < 16; col++) {
			assertArrayEquals(cards[col], Emulator.column(game, col));
		}
		// The clock resumes from the saved time, not from zero.
		assertTrue(Emulator.getLong(game, "elapsedTime") >= time);
	}

	@Test
	public void helpShowsTheGamesRulesAndReturnsToIt() throws Exception {
		Object game = Emulator.newGame(0);
		int[] column = Emulator.column(game, 12);
		// '5' opens help, screen 4, with more than one page; RIGHT moves its cursor to 1.
		Emulator.key('5');
		Emulator.waitState(4);
		Object menu = Emulator.menu();
		assertTrue(Emulator.getInt(menu, "pageCount") > 1);
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, Emulator.getInt(menu, "cursor"));
		// BACK returns to the same game, with column 12 as it was.
		Emulator.key(Emulator.BACK);
		assertEquals(-1, Emulator.waitMenuOrGame());
		assertEquals(0, Emulator.getInt(game, "gameType"));
		assertArrayEquals(column, Emulator.column(game, 12));
	}

	@Test
	public void pauseStopsTheClockAndSelectResumes() throws Exception {
		Object game = Emulator.newGame(1);
		MIDlet midlet = (MIDlet) app;
		// pauseApp puts the game into state 2 and writes the SDS record.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		Emulator.waitFor("the pause", () -> Emulator.getInt(game, "state") == 2);
		long time = Emulator.getLong(game, "elapsedTime");
		assertTrue(Emulator.record("SDS").length > 0);
		// The 2.2 seconds paused and the 1.2 seconds after startApp must add nothing to the clock,
		// since the game stays in state 2 until SELECT.
		Thread.sleep(2200);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		Emulator.waitFor("the resume", () -> !Emulator.getBool(app, "paused"));
		Thread.sleep(1200);
		assertEquals(time, Emulator.getLong(game, "elapsedTime"));
		Emulator.key(Emulator.SELECT);
		assertEquals(1, Emulator.getInt(game, "state"));
		Thread.sleep(1200);
		// After SELECT the game is in state 1 again and the clock moves on.
		assertTrue(Emulator.getLong(game, "elapsedTime") > time);
	}
}
