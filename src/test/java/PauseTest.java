import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: a paused mission resumes at the main menu, whose Continue returns to the mission. */
public class PauseTest {
	@Test
	public void pauseAndResumeKeepTheMission() throws Exception {
		Phone.toMainMenu(false);
		Phone.newGameToHub();
		Phone.hubToMission(0);
		RMIDlet midlet = (RMIDlet) GameController.midlet;
		midlet.pauseApp();
		assertTrue(BattleMap.isOver);
		midlet.startApp();
		Phone.waitForScreen(0);
		Phone.press(Phone.FIRE);
		Phone.waitForGame();
		int facing = BattleMap.facingAngle[0];
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		Thread.sleep(1000);
		assertNotEquals(facing, BattleMap.facingAngle[0]);
	}
}
