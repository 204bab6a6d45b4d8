/*
 * Runs a free battle, puts a ship 50 pixels ahead of the player and fires one bow torpedo. It then
 * waits until the ship's health reaches zero and the ship is removed, and checks that the sinking
 * added to elapsed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 7 and 8: free battle; a torpedo fired runs, hits the ship ahead and sinks it. */
public class TorpedoTest {
	@Test
	public void freeBattleTorpedoSinksShipAhead() throws Exception {
		Phone.toMainMenu(false);
		Phone.newGameToHub();
		Phone.hubToMission(1);
		assertTrue(BattleMap.demoMode);
		assertTrue("free battle sends random waves", BattleMap.waveChance > 0 && BattleMap.waveInterval > 0);
		int cells = BattleMap.bowTorpedoes;
		int angle = BattleMap.facingAngle[0] >> 8;
		// The player's fixed-point position is shifted down by 8; steps of 50/360 of the cosine
		// and sine table values along its facing place the ship straight ahead.
		int x = (BattleMap.unitX[0] >> 8) + BattleMap.cosFast(angle) * 50 / 360;
		int y = (BattleMap.unitY[0] >> 8) + BattleMap.sinTable[angle] * 50 / 360;
		final byte ship = 20;
		BattleMap.initUnit(ship, (byte) 4, x, y, (short) 0, (byte) 12, (byte) 0, (byte) -1, (byte) -1);
		Phone.press(Phone.FIRE);
		assertEquals(cells - 1, BattleMap.bowTorpedoes);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return BattleMap.unitHealth[ship] <= 0;
			}
		});
		// The ship is removed only after its health reaches zero, so the two waits follow each
		// other.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !BattleMap.unitAlive[ship];
			}
		});
		assertTrue("the sinking scores", BattleMap.elapsed > 0);
	}
}
