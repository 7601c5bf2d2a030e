/*
 * Calls static helpers and a countdown class by reflection on classes loaded by the emulator,
 * which is started once for the whole class. It checks the edge cases of time formatting,
 * splitting and expiry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules that need no archive, called on the classes as MicroEmulator loaded them. */
public class RulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start(true);
	}

	private static String time(long seconds) throws Exception {
		return (String) Emulator.call(Emulator.midletClass("JAMDATSolitaire2"), "formatTime", Long.valueOf(seconds));
	}

	@Test
	public void formatTimeCapsAt9999() throws Exception {
		assertEquals("01:15", time(75));
		assertEquals("99:59", time(5999));
		// 6000 seconds would be 100:00, but it is capped and shown as 99:99.
		assertEquals("99:99", time(6000));
	}

	private static Vector split(String s) throws Exception {
		return (Vector) Emulator.call(Emulator.midletClass("GameMidlet"), "split", s, ",|");
	}

	@Test
	public void splitKeepsEmptyTokensButNoTrailingOne() throws Exception {
		// Both ',' and '|' act as separators, so the pair yields an empty token. A separator at
		// the end adds nothing, yet empty input still gives one empty token.
		assertEquals(Arrays.asList("a", "", "b"), split("a,|b"));
		assertEquals(Arrays.asList("a"), split("a,"));
		assertEquals(Arrays.asList(""), split(""));
	}

	@Test
	public void countdownExpiresAtItsLimitUntilStopped() throws Exception {
		Object timer = Emulator.midletClass("CountdownTimer").getConstructor(int.class).newInstance(Integer.valueOf(100));
		Emulator.call(timer, "start", Long.valueOf(1000));
		// Started at 1000 with a limit of 100, the timer expires at 1100 inclusive. It stays
		// expired until it is stopped, and after that update returns false even past the limit.
		assertFalse((Boolean) Emulator.call(timer, "update", Long.valueOf(1099)));
		assertTrue((Boolean) Emulator.call(timer, "update", Long.valueOf(1100)));
		assertTrue((Boolean) Emulator.call(timer, "update", Long.valueOf(1101)));
		Emulator.call(timer, "stop");
		assertFalse((Boolean) Emulator.call(timer, "update", Long.valueOf(1200)));
	}
}
