import javax.microedition.lcdui.Graphics;

/**
 * Base class of every screen driven by {@link GameController}.
 *
 * <p>The controller's render loop calls {@link #handleKey(int)} and
 * {@link #onKeyReleased(int)} for queued keys, then {@link #advance(int)}
 * and {@link #paintBox(Graphics)} once per frame, and finally draws the
 * two soft-key labels set by {@link #setText(String, int)}.</p>
 *
 * <p>Key codes: {@code 1}-{@code 4} up, down, left, right; {@code 5} and
 * {@code 6} the left and right soft keys; {@code 7} fire; {@code 10}-{@code 19}
 * the digit keys 0-9.</p>
 */
public abstract class BaseScreen {
	/** Width of the full-screen canvas, set before any screen class loads. */
	public static int screenWidth;
	/** Height of the full-screen canvas, set before any screen class loads. */
	public static int screenHeight;
	/** The larger of {@link #screenWidth} and {@link #screenHeight}. */
	public static int screenSize;
	/** Soft-key labels: slot 0 left, slot 1 right ({@code null} = none). */
	final String[] labels = new String[2];

	/** Creates a screen with no soft-key labels. */
	public BaseScreen() {
	}

	/**
	 * Handles a key press.
	 *
	 * @param key mapped key code
	 */
	public abstract void handleKey(int key);

	/**
	 * Handles a key release. A screen that tracks held keys overrides it;
	 * the others ignore releases.
	 *
	 * @param key mapped key code
	 */
	public void onKeyReleased(int key) {
	}

	/**
	 * Advances the screen by one frame. A static screen has nothing to
	 * advance and keeps this default.
	 *
	 * @param dt time since the previous frame in ms
	 */
	public void advance(int dt) {
	}

	/**
	 * Paints the screen into the persistent off-screen image. The image is
	 * cleared only when another screen is swapped in, so pixels that are
	 * not painted keep this screen's earlier content.
	 *
	 * @param g graphics context of the off-screen image
	 */
	public abstract void paintBox(Graphics g);

	/**
	 * Sets the label of a soft key.
	 *
	 * @param text label ({@code null} = none)
	 * @param slot {@code 0} left soft key, {@code 1} right soft key
	 */
	public void setText(String text, int slot) {
		labels[slot] = text;
	}
}
