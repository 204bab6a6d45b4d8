import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 8 and 9: in mission 2 (reached with the skip code) a random event is announced; sinking its target wins. */
public class EventTest {
	@Test
	public void randomEventThenSunkTargetWins() throws Exception {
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
		// The freighter at anchor (slot 1) is the mission's target.
		assertTrue(BattleMap.ammo[1] > 0);
		BattleMap.damageUnit((byte) 1, 100, true);
		Phone.closeBoxesUntilScreen(11);
		assertEquals(2, BattleMap.selectedUnit);
	}
}
