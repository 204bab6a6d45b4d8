import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: a first start shows the language list, the sound question, then the main menu. */
public class StartTest {
	@Test
	public void firstStartAsksLanguageThenSoundThenShowsMenu() throws Exception {
		Phone.start();
		assertEquals("language list on a first start", -1, Phone.screenCode());
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(0);
		assertFalse(SoundManager.isEnabled());
		assertTrue(ResourceCache.getString(4).length() > 0);
	}
}
