/*
 * Starts with sound answered yes, then turns it off with RIGHT on options screen 1. From the
 * language list, one step down must make string 4 start with "[de]" and store 1 under record
 * "lang". Screens 3 and 4 open and close with soft-right, and sound must stay off throughout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 2, 3 and 4: options switch sound and change the language (stored); help and about show. */
public class OptionsTest {
	@Test
	public void optionsHelpAndAbout() throws Exception {
		Phone.toMainMenu(true);
		assertTrue("sound on from the startup question", SoundManager.isEnabled());
		Phone.select(1);
		Phone.waitForScreen(1);
		Phone.press(Phone.RIGHT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !SoundManager.isEnabled();
			}
		});
		Phone.select(1);
		Phone.waitForScreen(-1);
		Phone.select(1);
		Phone.waitForScreen(1);
		assertTrue(ResourceCache.getString(4).startsWith("[de]"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(0);
		// The language choice is read back from the record store, not from memory, so this proves
		// it was saved.
		assertEquals(1, GameController.loadRecord("lang")[0]);

		Phone.select(2);
		Phone.waitForScreen(3);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(0);
		Phone.select(3);
		Phone.waitForScreen(4);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(0);
		assertFalse(SoundManager.isEnabled());
	}
}
