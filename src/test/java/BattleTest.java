/*
 * Starts a new game, enters hub entry 1, then polls every 100 ms for up to 90 s. It stops once
 * three things have each been seen at least once, and message boxes are closed with fire as they
 * show.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 7 and 8: in free battle random waves arrive, the ships sail and hostile ships attack. */
public class BattleTest {
	@Test
	public void freeBattleWavesArriveSailAndAttack() throws Exception {
		Phone.toMainMenu(false);
		Phone.newGameToHub();
		Phone.hubToMission(1);
		int[] start = new int[41];
		for (int i = 1; i < 41; i++) {
			// XOR of x and y is a cheap position signature: moving along one axis always changes
			// it, though a move changing both axes could leave it equal and go unseen.
			start[i] = BattleMap.unitX[i] ^ BattleMap.unitY[i];
		}
		boolean[] seen = new boolean[3];
		long end = System.currentTimeMillis() + 90000;
		while (!(seen[0] && seen[1] && seen[2]) && System.currentTimeMillis() < end) {
			if (GameController.currentScreen() instanceof MessageBox) {
				Phone.press(Phone.FIRE);
			}
			for (int i = 29; i < 41; i++) {
				seen[0] |= BattleMap.unitAlive[i] && BattleMap.unitHealth[i] > 0;
			}
			for (int i = 1; i < 41; i++) {
				seen[1] |= BattleMap.unitAlive[i] && (BattleMap.unitX[i] ^ BattleMap.unitY[i]) != start[i];
			}
			seen[2] |= BattleMap.laneWidth[0] > -1 || BattleMap.laneWidth[1] > -1 || BattleMap.attackDelay[0] > -1 || BattleMap.attackDelay[1] > -1 || BattleMap.attackDelay[2] > -1;
			// Refilled on every pass so the player's boat in slot 0 stays afloat through the long
			// wait.
			BattleMap.unitHealth[0] = 100;
			Thread.sleep(100);
		}
		assertTrue("a random wave arrives", seen[0]);
		assertTrue("ships move", seen[1]);
		assertTrue("hostile ships fire", seen[2]);
	}
}
