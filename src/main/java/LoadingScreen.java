import javax.microedition.lcdui.Graphics;

/**
 * Plain screen shown while resources load, also used for timed splash
 * pictures.
 *
 * <p>Fills the screen with {@link #color} and draws {@link #frame}
 * centred unless it is {@code -1}; {@code create(-1)} is shown while the
 * sprite sheets are unloaded, so it draws from no sheet.</p>
 *
 * <p>Like {@link Transition}, the screen sends the event {@link #endEvent}
 * through {@link GameController#sendEndEvent(int, BaseScreen)} once the
 * timeout has passed or, when {@link #active} is set, on any key.</p>
 */
public final class LoadingScreen extends BaseScreen {
	/** Event sent when the screen ends ({@code -1} = none). */
	public int endEvent = -1;
	/** When {@code true}, any key sends {@link #endEvent}. */
	public boolean active = false;
	/** Frame drawn in the centre, {@code -1} for none. */
	private final int frame;
	/** Background colour. */
	private final int color;
	/** Time accumulated by {@link #advance(int)}. */
	private int elapsed = 0;
	/** Elapsed-time limit before {@link #endEvent} is sent ({@code -1} = none). */
	private int timeout = -1;

	/** Use {@link #create(int, int)}. */
	private LoadingScreen(int frame, int color) {
		this.frame = frame;
		this.color = color;
	}

	/**
	 * Creates a loading screen on black.
	 *
	 * @param frame frame to draw in the centre, {@code -1} for none
	 * @return a new loading screen
	 */
	public static LoadingScreen create(int frame) {
		return create(frame, 0);
	}

	/**
	 * Creates a loading screen.
	 *
	 * @param frame frame to draw in the centre, {@code -1} for none
	 * @param color background colour
	 * @return a new loading screen
	 */
	public static LoadingScreen create(int frame, int color) {
		return new LoadingScreen(frame, color);
	}

	/**
	 * Sets the time after which {@link #endEvent} is sent, counted from now.
	 *
	 * @param ms time limit in ms, {@code -1} for none
	 */
	public void setTimeout(int ms) {
		elapsed = 0;
		timeout = ms;
	}

	/** Sends {@link #endEvent} when {@link #active} is set. */
	public void handleKey(int key) {
		if (endEvent != -1 && active) {
			GameController.sendEndEvent(endEvent, this);
		}
	}

	/** Counts the time and sends {@link #endEvent} once the timeout has passed. */
	public void advance(int dt) {
		elapsed += dt;
		if (endEvent != -1 && timeout != -1 && elapsed > timeout) {
			GameController.sendEndEvent(endEvent, this);
		}
	}

	/** Fills the background and draws the frame centred by its size. */
	public void paintBox(Graphics g) {
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (frame != -1) {
			short[] f = ResourceCache.frames[frame];
			ResourceCache.drawFrame((screenWidth - f[2] >> 1) + f[4], (screenHeight - f[3] >> 1) + f[5], frame, g);
		}
	}
}
