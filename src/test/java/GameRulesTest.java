/*
 * Each test starts at the main menu with a cleared store and deals a game through Emulator. It
 * then overwrites columns with setColumn and either asks the game's canMove directly or plays the
 * move by keys and reads fields back. Card codes follow Emulator.card, and column numbers are the
 * game's own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** The rules the games rest on: moves, the redeal limit, discarded suits, best times, records. */
public class GameRulesTest {

	/**
	 * Suit bits for Emulator.card. The asserts treat C and S as one colour and D and H as the
	 * other: 9 of S may go on 10 of H but not on 10 of C.
	 */
	private static final int C = 256, D = 512, H = 1536, S = 1280;

	private Object app;

	/**
	 * Runs before every test, so each starts at the main menu, screen 9, with no record stores.
	 */
	@Before
	public void start() throws Exception {
		app = Emulator.start(true);
		Emulator.waitState(9);
	}

	private static int up(int value, int suit) {
		return Emulator.card(value, suit, true);
	}

	/**
	 * Index counts from 1 at the bottom of from; the card there and everything above it make up
	 * the moving run.
	 */
	private static boolean can(Object game, int from, int index, int to) throws Exception {
		return ((Boolean) Emulator.call(game, "canMove", Integer.valueOf(from), Integer.valueOf(index), Integer.valueOf(to))).booleanValue();
	}

	private static void set(Object game, int column, int... cards) throws Exception {
		Emulator.setColumn(game, column, cards);
	}

	@Test
	public void canMoveFollowsEachGamesColumnRules() throws Exception {
		// Game 0: down in alternating colours, an empty column takes a 13, foundations go up by suit.
		Object game = Emulator.newGame(0);
		set(game, 6);
		set(game, 7, up(9, C));
		set(game, 8, up(8, D));
		set(game, 9, up(13, D));
		set(game, 10, up(10, D), up(9, S), up(8, H));
		set(game, 11, up(10, C));
		set(game, 12, up(10, H));
		// Column 6 is empty: 8 of D goes onto 9 of C but not into it, while 13 of D does.
		assertTrue(can(game, 8, 1, 7));
		assertFalse(can(game, 8, 1, 6));
		assertTrue(can(game, 9, 1, 6));
		// The run 9 of S, 8 of H starts at index 2 and may go on 10 of H but not on 10 of C.
		assertFalse(can(game, 10, 2, 11));
		assertTrue(can(game, 10, 2, 12));
		set(game, 2);
		set(game, 11, up(1, D));
		set(game, 12, up(1, C));
		// Once emptied, column 2 takes the Ace of D but refuses the Ace of C and an 8; with the
		// Ace of D in place, the 2 of D may follow.
		assertTrue(can(game, 11, 1, 2));
		assertFalse(can(game, 12, 1, 2));
		assertFalse(can(game, 10, 3, 2));
		set(game, 2, up(1, D));
		set(game, 12, up(2, D));
		assertTrue(can(game, 12, 1, 2));
		assertFalse(can(game, 8, 1, 1));
		Emulator.leaveGame();

		// Game 1: down in suit, any run, an empty column takes a 13.
		game = Emulator.newGame(1);
		set(game, 1, up(9, S));
		set(game, 2, up(8, S), up(3, D), up(12, H));
		set(game, 3, up(8, C));
		set(game, 4);
		// Only the run's base card, 8 of S, must follow 9 of S; the 3 of D and Queen of H above it
		// go along.
		assertTrue(can(game, 2, 1, 1));
		assertFalse(can(game, 3, 1, 1));
		assertFalse(can(game, 3, 1, 4));
		set(game, 5, up(13, D), up(2, C));
		// An empty column takes a run headed by 13, even with a 2 of C on top of it.
		assertTrue(can(game, 5, 1, 4));
		Emulator.leaveGame();

		// Game 2: a free cell holds one card; runs in alternating colours, as long as free space allows.
		game = Emulator.newGame(2);
		set(game, 0);
		set(game, 8, up(10, C), up(9, D), up(8, S));
		set(game, 9, up(11, H));
		// Column 0, an empty free cell, takes the single top card at index 3 but not a two-card
		// run, and once filled takes nothing.
		assertTrue(can(game, 8, 3, 0));
		assertFalse(can(game, 8, 2, 0));
		set(game, 0, up(1, C));
		assertFalse(can(game, 8, 3, 0));
		for (int cell = 0; cell < 4; cell++) {
			set(game, cell, up(1, C));
		}
		// A run of three onto the Jack of H fails with all four cells full and passes once two
		// cells are empty.
		assertFalse(can(game, 8, 1, 9));
		set(game, 1);
		set(game, 2);
		assertTrue(can(game, 8, 1, 9));
		set(game, 10, up(10, C), up(9, C), up(8, S));
		set(game, 11, up(11, D));
		// 10 of C, 9 of C does not alternate colours, so the run is refused even though cells 1
		// and 2 are free.
		assertFalse(can(game, 10, 1, 11));
		Emulator.leaveGame();

		// Game 3: down regardless of suit; an empty column takes any card; runs need empty columns.
		game = Emulator.newGame(3);
		set(game, 4, up(9, C));
		set(game, 5, up(8, C));
		set(game, 6, up(7, C));
		set(game, 7);
		// 8 of C on 9 of C passes and 7 of C does not, but the empty column 7 takes the 7.
		assertTrue(can(game, 5, 1, 4));
		assertFalse(can(game, 6, 1, 4));
		assertTrue(can(game, 6, 1, 7));
		set(game, 7, up(13, D));
		set(game, 8, up(8, D), up(7, H));
		// The two-card run onto 9 of C passes only once column 9 is emptied.
		assertFalse(can(game, 8, 1, 4));
		set(game, 9);
		assertTrue(can(game, 8, 1, 4));
		Emulator.leaveGame();

		// Game 4: down in alternating colours; any face-up run moves, even out of order.
		game = Emulator.newGame(4);
		set(game, 4, up(9, C));
		set(game, 5, Emulator.card(5, C, false), up(8, D), up(2, H), up(12, C));
		set(game, 6, up(8, S));
		// The run from index 2, 8 of D, goes with the out-of-order 2 and Queen above it; the
		// face-down 5 of C stays behind.
		assertTrue(can(game, 5, 2, 4));
		assertFalse(can(game, 6, 1, 4));
		Emulator.leaveGame();
	}

	@Test
	public void vegasThreeCardDealsAllowTwoRedeals() throws Exception {
		// Set on the app before the deal, so game 0 starts with both options.
		Emulator.set(app, "vegasScoring", Boolean.TRUE);
		Emulator.set(app, "threeCardDeal", Boolean.TRUE);
		Object game = Emulator.newGame(0);
		set(game, 12, up(13, C));
		for (int redeal = 0; redeal < 3; redeal++) {
			set(game, 0);
			set(game, 1, up(5, C), up(6, D));
			// Picking up a card and putting it back leaves the allowance alone.
			for (int i = 0; i < 3; i++) {
				Emulator.goTo(game, 12);
				Emulator.keys(Emulator.SELECT, Emulator.SELECT);
			}
			Emulator.goTo(game, 0);
			Emulator.key(Emulator.SELECT);
			int[] stock = Emulator.column(game, 0);
			assertEquals(redeal < 2 ? 2 : 0, stock.length);
		}
	}

	@Test
	public void aCompleteSuitLeavesTheColumnInGame1() throws Exception {
		Object game = Emulator.newGame(1);
		// Hearts 13 down to 2; moving the Ace of H from column 4 onto them completes the suit.
		int[] suit = new int[12];
		for (int i = 0; i < 12; i++) {
			suit[i] = up(13 - i, H);
		}
		set(game, 2, suit);
		set(game, 4, Emulator.card(7, C, false), up(1, H));
		int score = Emulator.getInt(game, "score");
		Emulator.goTo(game, 4);
		Emulator.key(Emulator.SELECT);
		Emulator.goTo(game, 2);
		Emulator.key(Emulator.SELECT);
		assertEquals(0, Emulator.column(game, 2).length);
		assertEquals(score + 13, Emulator.getInt(game, "score"));
	}

	@Test
	public void finishGameKeepsTheFiveBestTimesInOrder() throws Exception {
		Object game = Emulator.newGame(2);
		// The app's cards field holds best times per game type; row 2 starts as 40, 60, 0, 0, 0.
		long[] times = ((long[][]) Emulator.get(app, "cards"))[2];
		times[0] = 40;
		times[1] = 60;
		long[] played = {50, 70, 5, 80};
		for (int i = 0; i < played.length; i++) {
			Emulator.set(game, "elapsedTime", Long.valueOf(played[i]));
			Emulator.call(game, "finishGame");
		}
		// Traced: 50 gives 40, 50, 60; 70 goes after 60; 5 goes first and fills the fifth slot; 80
		// is slower than all five and is dropped.
		assertArrayEquals(new long[] {5, 40, 50, 60, 70}, times);
	}

	@Test
	public void theSavedRecordsReadBackIntoTheGame() throws Exception {
		Object game = Emulator.newGame(0);
		// saveGame(true) writes the SDK record, read back here in the order the game writes its
		// fields.
		Emulator.call(game, "saveGame", Boolean.TRUE);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.record("SDK")));
		assertEquals(Emulator.getBool(game, "scoringEnabled"), in.readBoolean());
		assertEquals(Emulator.getLong(game, "elapsedTime"), in.readLong());
		assertEquals(Emulator.getInt(game, "score"), in.readInt());
		int[][] saved = new int[13][];
		for (int col = 0; col < 13; col++) {
			int[] cards = Emulator.column(game, col);
			assertEquals(cards.length, in.readInt());
			// Each column is stored count first, then its cards top first, so the loop runs down
			// from the last index.
			for (int i = cards.length - 1; i >= 0; i--) {
				assertEquals(cards[i], in.readInt());
			}
			saved[col] = cards;
		}
		assertEquals(Emulator.getBool(game, "threeCardDeal"), in.readBoolean());
		assertEquals(((int[]) Emulator.get(game, "columnPenalty"))[1], in.readInt());
		assertEquals(Emulator.getInt(game, "redealsLeft"), in.readInt());
		assertEquals(-1, in.read());

		set(game, 12);
		Emulator.call(game, "loadState", Boolean.TRUE);
		for (int col = 0; col < 13; col++) {
			assertArrayEquals(saved[col], Emulator.column(game, col));
		}

		in = new DataInputStream(new ByteArrayInputStream(Emulator.record("SDO")));
		// The SDO record: fastMode comes from the game, the other four flags from the app.
		assertEquals(Emulator.getInt(game, "colorIndex"), in.readInt());
		assertEquals(Emulator.getInt(game, "cardStyle"), in.readInt());
		String[] flags = {"threeCardDeal", "fastMode", "soundOn", "vibrationOn", "vegasScoring"};
		for (int i = 0; i < flags.length; i++) {
			assertEquals(Emulator.getBool(i == 1 ? game : app, flags[i]), in.readBoolean());
		}
		assertEquals(Emulator.getInt(app, "moveCount"), in.readInt());
		for (int type = 0; type < 5; type++) {
			// One flag per game type, true only for type 0 (the game just saved), then five zero
			// best times and a zero int.
			assertEquals(type == 0, in.readBoolean());
			for (int i = 0; i < 5; i++) {
				assertEquals(0, in.readLong());
			}
			assertEquals(0, in.readInt());
		}
		assertEquals(0, in.readInt());
		assertEquals(-1, in.read());

		Emulator.set(game, "colorIndex", Integer.valueOf(0));
		((boolean[]) Emulator.get(app, "selected"))[0] = false;
		Emulator.call(game, "loadState", Boolean.FALSE);
		// colorIndex comes back as 1 and selected[0] as true, so loadState(false) takes both from
		// the record and not from the fields set just before.
		assertEquals(1, Emulator.getInt(game, "colorIndex"));
		assertTrue(((boolean[]) Emulator.get(app, "selected"))[0]);
	}
}
