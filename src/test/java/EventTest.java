import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: in mission 2 (reached with the skip code) a random event is announced in a message. */
public class EventTest {
	@Test
	public void randomEventIsAnnounced() throws Exception {
		Phone.toMainMenu(false);
		Phone.newGameToHub();
		Phone.hubToMission(0);
		for (int d : new int[] { 0, 3, 0, 3, 0 }) {
			Phone.digit(d);
		}
		Phone.closeBoxesUntilScreen(11);
		Phone.fireThrough(12, 6, 15);
		Phone.hubToMission(0);
		assertEquals(1, BattleMap.selectedUnit);
		assertTrue(BattleMap.menuOpen);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				BattleMap.unitHealth[0] = 100;
				return BattleMap.eventActive && GameController.currentScreen() instanceof MessageBox;
			}
		}, 120000);
		assertTrue(BattleMap.statusText.length() > 0);
	}
}
