import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts RMIDlet in MicroEmulator's headless phone (records in memory) and works its
 * keys as a player does. Each test class runs in a JVM of its own (see the pom).
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	private Phone() {
	}

	/** Starts the game and waits for the first list screen (the language list or the sound question). */
	static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "RMIDlet" });
		waitFor(new Condition() {
			public boolean holds() {
				return GameController.currentScreen() instanceof Config;
			}
		});
	}

	/** Starts the game, answers the language list and the sound question, and waits for the main menu. */
	static void toMainMenu(boolean sound) throws Exception {
		start();
		if (screenCode() == -1) {
			press(FIRE);
			waitForScreen(2);
		}
		if (!sound) {
			press(DOWN);
		}
		press(FIRE);
		waitForScreen(0);
	}

	/** Presses and releases a key on the phone's canvas. */
	static void press(int keyCode) throws Exception {
		GameController canvas = (GameController) Display.getDisplay(GameController.midlet).getCurrent();
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		Thread.sleep(200);
	}

	static void digit(int d) throws Exception {
		press(Canvas.KEY_NUM0 + d);
	}

	/** The code of the list screen shown (-1 the language list), or -100 when no list shows. */
	static int screenCode() throws Exception {
		BaseScreen s = GameController.currentScreen();
		if (!(s instanceof Config)) {
			return -100;
		}
		Field f = Config.class.getDeclaredField("code");
		f.setAccessible(true);
		return f.getInt(s);
	}

	static void waitForScreen(final int code) throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return screenCode() == code;
			}
		});
	}

	/** Waits up to 20 s for the condition; fails the test when it never holds. */
	static void waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen " + GameController.currentScreen() + " code " + screenCode());
			}
			Thread.sleep(50);
		}
	}
}
