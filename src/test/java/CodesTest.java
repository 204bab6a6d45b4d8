/*
 * Damages the boat in hub entry 0, types 3300 and expects health back at the maximum looked up
 * through the unit's type. After closing boxes, typing 03032 must set selectedUnit to 2 before
 * list code 11 shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: the digit codes refill the boat's health and skip levels, each with its message. */
public class CodesTest {
	@Test
	public void repairAndSkipCodes() throws Exception {
		Phone.toMainMenu(false);
		Phone.newGameToHub();
		Phone.hubToMission(0);
		// Damage comes first so that full health after the code can only come from the refill; the
		// next assertion confirms there was damage.
		BattleMap.damageUnit((byte) 0, 3, false);
		int full = GameMenu.maxHealth[GameMenu.levelIndexes[BattleMap.unitType[0]]];
		assertTrue(BattleMap.unitHealth[0] < full);
		for (int d : new int[] { 3, 3, 0, 0 }) {
			Phone.digit(d);
		}
		assertEquals(full, BattleMap.unitHealth[0]);
		Phone.closeBoxesUntilGame();
		for (int d : new int[] { 0, 3, 0, 3, 2 }) {
			Phone.digit(d);
		}
		assertEquals(2, BattleMap.selectedUnit);
		Phone.closeBoxesUntilScreen(11);
	}
}
