import javax.microedition.lcdui.Graphics;

/**
 * Animated transition screen.
 *
 * <p>A sprite slides in from the right, reverses direction at each of
 * the {@link #thresholds} points and finally rests in the centre, drawn
 * over a {@link #bgColor} background.</p>
 *
 * <p>The screen moves on to {@link #endEvent} either after
 * {@link #timeout} ms (see {@link #setTimeout(int)}) or, when
 * {@link #active} is set, on any key press.</p>
 */
public final class Transition extends BaseScreen {
	/**
	 * Horizontal sprite positions at which the direction reverses.
	 * {@link #stage} counts how many of them have been passed. When
	 * {@code stage == thresholds.length} the sprite is centred.
	 */
	private static final int[] thresholds = new int[] { 10 + BaseScreen.screenWidth / 3,
			-10 + 2 * (BaseScreen.screenWidth / 3), -10 + (BaseScreen.screenWidth >> 1),
			BaseScreen.screenWidth >> 1 };
	/** Number of reversal points passed so far. */
	private static byte stage = 0;
	/** Horizontal position of the sprite in screen coordinates. */
	private static int slideX = BaseScreen.screenWidth + (BaseScreen.screenWidth >> 1);
	/** Vertical centre of the sprite ({@link BaseScreen#screenHeight screenHeight}{@code / 2}). */
	private static int slideY = BaseScreen.screenHeight >> 1;
	/** Current movement direction: {@code 0} = leftward, nonzero = rightward. */
	private static byte direction = 0;
	/** Time accumulated by {@link #advance(int)}, checked against {@link #timeout}. */
	private int elapsed = 0;
	/**
	 * Logical screen ID passed to
	 * {@link GameController#sendEndEvent(int, BaseScreen)} when the transition
	 * ends ({@code -1} = no navigation).
	 */
	public int endEvent = -1;
	/**
	 * When {@code true}, {@link #handleKey(int)} navigates to
	 * {@link #endEvent}.
	 */
	public boolean active = false;
	/** Elapsed-time limit for {@link #advance(int)} before the target fires ({@code -1} = none). */
	private int timeout = -1;
	/** Background colour for {@link #paintBox(Graphics)}. */
	private static int bgColor;

	/** Use {@link #create(int)}. */
	private Transition() {
	}

	/**
	 * Creates a transition and sets the background colour.
	 *
	 * @param bgColor colour to use for {@link #paintBox(Graphics)}
	 * @return a new transition screen
	 */
	public static final Transition create(int bgColor) {
		Transition screen = new Transition();
		// bgColor is static, so each create() changes the background of every Transition.
		screen.bgColor = bgColor;
		return screen;
	}

	/**
	 * Sets the elapsed-time limit for moving on to the target screen.
	 * Resets {@link #elapsed} to 0 first.
	 *
	 * @param ms elapsed-time limit
	 */
	public final void setTimeout(int ms) {
		elapsed = 0;
		timeout = ms;
	}

	/** Resets the elapsed counter. */
	public final void reset() {
		elapsed = 0;
	}

	/**
	 * Handles any key event by navigating to {@link #endEvent}
	 * when {@link #active} is {@code true}.
	 *
	 * @param key key code (ignored)
	 */
	public final void handleKey(int key) {
		if (endEvent != -1 && active) {
			GameController.sendEndEvent(endEvent, this);
		}
	}

	/**
	 * Advances the animation by {@code dt}.
	 * <ol>
	 *   <li>Accumulate delta and check {@link #timeout}.</li>
	 *   <li>Compute step = {@code dt × screenWidth / 120} (at least 1) and
	 *       move the sprite by that step.</li>
	 *   <li>When the sprite passes a {@link #thresholds} point,
	 *       toggle {@link #direction} and increment {@link #stage}.</li>
	 *   <li>When all reversal points are passed, centre the sprite.</li>
	 *   <li>Sleep for 20 ms.</li>
	 * </ol>
	 *
	 * @param dt time delta
	 */
	public final void advance(final int dt) {
		elapsed += dt;
		// elapsed must exceed the timeout; reaching it is not enough.
		if (endEvent != -1 && timeout != -1 && elapsed > timeout) {
			GameController.sendEndEvent(endEvent, this);
		}
		// Example: dt 60 with width 176 moves 88 pixels. The minimum of 1 keeps the sprite moving
		// when dt is 0.
		int step = dt * BaseScreen.screenWidth / 120;
		if (step < 1) {
			step = 1;
		}
		// stage, direction and slideX are static, so they carry over between instances; reset()
		// clears only elapsed.
		if (stage <= thresholds.length - 1) {
			if (direction == 0) {
				slideX -= step;
			} else {
				slideX += step;
			}
			if (direction == 0) {
				// Example at width 176: the sprite moves left to 68, right to 106, left to 78,
				// then right to 88.
				if (slideX <= thresholds[stage]) {
					direction = 1;
					++stage;
				}
			} else {
				if (slideX >= thresholds[stage]) {
					direction = 0;
					++stage;
				}
			}
			if (stage == thresholds.length) {
				// Snaps the sprite exactly to the centre after the last reversal.
				slideX = BaseScreen.screenWidth >> 1;
			}
		}
		try {
			// Blocks the calling thread for 20 ms on each advance.
			Thread.sleep(20L);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Renders the sprite over a {@link #bgColor} background.
	 *
	 * @param g graphics context
	 */
	public final void paintBox(Graphics g) {
		g.setColor(bgColor);
		g.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		// Frame 227 shows the finished state and frame 226 is drawn while sliding.
		if (stage == thresholds.length) {
			ResourceCache.drawFrame(slideX, slideY, 227, g);
			return;
		}

		ResourceCache.drawFrame(slideX, slideY, 226, g);
	}
}
