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
		// A second program run (RestartTest) keeps its records in files under user.home.
		String rms = System.getProperty("phone.rms", "memory");
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "RMIDlet" });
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

	/** From the main menu of a fresh game: New game, normal mode, the chapter story, the hub. */
	static void newGameToHub() throws Exception {
		fireThrough(5, 6, 15);
	}

	/** From the hub: the entry at index, then Start on the briefing; waits for the mission. */
	static void hubToMission(int index) throws Exception {
		select(index);
		waitForScreen(16);
		press(FIRE);
		waitForGame();
	}

	/** Closes the message boxes that show (fire) until the condition holds, for up to millis. */
	static void closeBoxesUntil(final Condition c, long millis) throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				if (GameController.currentScreen() instanceof MessageBox) {
					press(FIRE);
				}
				return c.holds();
			}
		}, millis);
	}

	/** Closes the message boxes that show until the list screen with this code shows. */
	static void closeBoxesUntilScreen(final int code) throws Exception {
		closeBoxesUntil(new Condition() {
			public boolean holds() throws Exception {
				return screenCode() == code;
			}
		}, 40000);
	}

	/** Closes the message boxes that show until the game screen shows. */
	static void closeBoxesUntilGame() throws Exception {
		closeBoxesUntil(new Condition() {
			public boolean holds() {
				return GameController.currentScreen() instanceof BattleMap;
			}
		}, 20000);
	}

	/** Wins mission 1 (level 0): the boat is put on its two waypoints in turn. */
	static void winFirstMission() throws Exception {
		moveBoat(500, 1700);
		closeBoxesUntil(new Condition() {
			public boolean holds() {
				return BattleMap.objVisible[BattleMap.charOffset + 1];
			}
		}, 20000);
		moveBoat(600, 1350);
		closeBoxesUntilScreen(11);
	}

	/** Puts the player's boat at a world position. */
	static void moveBoat(final int x, final int y) throws Exception {
		BattleMap.unitX[0] = x << 8;
		BattleMap.unitY[0] = y << 8;
	}

	/** Presses fire on each screen in turn and waits for the next list screen, code by code. */
	static void fireThrough(int... codes) throws Exception {
		for (int code : codes) {
			press(FIRE);
			waitForScreen(code);
		}
	}

	/** Moves the selection down n entries and activates it. */
	static void select(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	static void waitForGame() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return GameController.currentScreen() instanceof BattleMap && BattleMap.busy && !BattleMap.isOver;
			}
		});
	}

	/** Presses and releases a key on the phone's canvas. */
	static void press(int keyCode) throws Exception {
		GameController canvas = (GameController) Display.getDisplay(GameController.midlet).getCurrent();
		canvas.keyPressed(keyCode);
		Thread.sleep(100);
		canvas.keyReleased(keyCode);
		Thread.sleep(150);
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
		waitFor(c, 20000);
	}

	static void waitFor(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen " + GameController.currentScreen() + " code " + screenCode());
			}
			Thread.sleep(50);
		}
	}
}
