/*
 * Sinks the player's boat with 100 damage, closes boxes until list code 10 shows with defeated
 * set, then soft-left restarts with the boat alive and selectedUnit 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: a sunk boat fails the mission; retry starts it again. */
public class LoseTest {
	@Test
	public void sunkBoatShowsFailedScreenAndRetryRestarts() throws Exception {
		Phone.toMainMenu(false);
		Phone.newGameToHub();
		Phone.hubToMission(0);
		BattleMap.damageUnit((byte) 0, 100, false);
		Phone.closeBoxesUntilScreen(10);
		assertTrue(BattleMap.defeated);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForGame();
		assertTrue(BattleMap.unitHealth[0] > 0);
		assertEquals(0, BattleMap.selectedUnit);
	}
}
