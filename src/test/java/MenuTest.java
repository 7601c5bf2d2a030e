import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts, reaches the main menu and opens each menu screen by its key. */
public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start(true);
		Emulator.waitState(9);
	}

	@Test
	public void mainMenuOpensEachScreenByItsDigit() throws Exception {
		int[] screens = {1, 2, 10, 0, 5, 13};
		for (int i = 0; i < screens.length; i++) {
			Emulator.key('1' + i);
			Emulator.waitState(screens[i]);
			Emulator.key(Emulator.BACK);
			Emulator.waitState(9);
		}
	}

	@Test
	public void optionsOpenAppearanceByDigitFive() throws Exception {
		Emulator.key('3');
		Emulator.waitState(10);
		Emulator.key('5');
		Emulator.waitState(8);
		Emulator.keys(Emulator.BACK, Emulator.BACK);
		Emulator.waitState(9);
	}
}
