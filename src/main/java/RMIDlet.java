import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point.
 *
 * <p>Drives {@link GameController} through its states. On the first
 * {@code startApp()} the MIDlet registers itself with the controller;
 * later calls (resumes) switch to a different state.</p>
 */
public class RMIDlet extends MIDlet {
	/**
	 * Called by the application management software to start or resume
	 * the MIDlet. On the first call {@link GameController#midlet} is set.
	 */
	public final void startApp() throws MIDletStateChangeException {
		// A null midlet marks the first start. It must be set before any resource load, because
		// ResourceCache opens every file through GameController.midlet.getClass().
		if (GameController.midlet == null) {
            GameController.midlet = this;
			GameController.setState(1);
		} else {
			GameController.setState(3);
		}
	}

	/** Switches to the paused state and notifies the platform that pause is complete. */
	public final void pauseApp() {
		GameController.setState(2);
		// Tells the platform the MIDlet is now in the Paused state.
		notifyPaused();
	}

	/** Delegates to {@link GameController#shutdown()}. */
	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		GameController.shutdown();
	}
}
