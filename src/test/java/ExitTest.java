/*
 * From the main menu, the fifth entry must end the MIDlet. This is seen as MicroEmulator dropping
 * its context for GameController.midlet, polled for up to 20 s.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 18: Exit on the main menu ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.toMainMenu(false);
		assertNotNull(MIDletBridge.getMIDletContext(GameController.midlet));
		Phone.select(4);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MIDletBridge.getMIDletContext(GameController.midlet) == null;
			}
		});
		assertNull(MIDletBridge.getMIDletContext(GameController.midlet));
	}
}
