import org.junit.Test;

/** Jobs 14 and 15: the status and unit screens, and the level list that starts a level. */
public class HubTest {
	@Test
	public void statusUnitAndLevelList() throws Exception {
		Phone.toMainMenu(false);
		Phone.newGameToHub();
		Phone.select(3);
		Phone.waitForScreen(13);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(15);
		Phone.select(4);
		Phone.waitForScreen(14);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(15);
		Phone.select(2);
		Phone.waitForScreen(17);
		Phone.press(Phone.FIRE);
		Phone.waitForGame();
	}
}
