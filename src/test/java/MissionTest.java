/*
 * Drives one mission of hub entry 0 through a fixed order of inputs, each step starting from the
 * state the previous one left. First come throttle and turning, then digits 7 and 1 moving phase
 * to 6 and back to 5. Next are fire without torpedoes and the map panel opened by soft-right, with
 * its scrolling and tabs. Last, soft-left returns to list 0 with busy still set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5, 6, 8, 11 and 12: new game to a mission; steer, throttle, dive; map panel; quit. */
public class MissionTest {
	@Test
	public void newGameMissionPlayPanelAndQuit() throws Exception {
		Phone.toMainMenu(false);
		Phone.newGameToHub();
		Phone.hubToMission(0);
		assertTrue("the player's boat is on the map", BattleMap.unitAlive[0] && BattleMap.backBuffer != null);
		// Snapshot taken before any key so the later assertions can compare throttle effects,
		// facing and position against it.
		int x = BattleMap.unitX[0], y = BattleMap.unitY[0], facing = BattleMap.facingAngle[0];
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT);
		// press waits only 250 ms, so this pause gives the game loop time to turn and move the
		// boat.
		Thread.sleep(1500);
		assertEquals(2, BattleMap.throttle);
		assertNotEquals(facing, BattleMap.facingAngle[0]);
		assertTrue("the boat moves", BattleMap.unitX[0] != x || BattleMap.unitY[0] != y);
		Phone.digit(7);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return BattleMap.phase == 6;
			}
		});
		Phone.digit(1);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return BattleMap.phase == 5;
			}
		});

		// Mission 1 has no torpedoes: fire shows the out-of-ammo message.
		assertEquals(0, BattleMap.bowTorpedoes);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameController.currentScreen() instanceof MessageBox;
			}
		});
		Phone.closeBoxesUntilGame();

		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// The panel is drawn while BattleMap stays current, so the wait needs cellType 2
				// and isOver false rather than a change of screen.
				return BattleMap.cellType == 2 && GameController.currentScreen() instanceof BattleMap && !BattleMap.isOver;
			}
		});
		assertEquals(1, GameMenu.tabIndex);
		int scroll = GameMenu.scrollOffset;
		Phone.press(Phone.UP);
		assertNotEquals("the map scrolls", scroll, GameMenu.scrollOffset);
		scroll = GameMenu.scrollOffset;
		Phone.press(Phone.DOWN);
		// Only a decrease from the post-UP offset is required, not a return to the exact starting
		// offset.
		assertTrue("the map scrolls back", GameMenu.scrollOffset < scroll);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameController.currentScreen() instanceof MessageBox;
			}
		});
		// Fire closes the box shown by the panel's fire, which returns to BattleMap.
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameController.currentScreen() instanceof BattleMap;
			}
		});
		Phone.press(Phone.RIGHT);
		assertEquals(2, GameMenu.tabIndex);

		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForScreen(0);
		assertTrue("a mission in progress can be continued", BattleMap.busy);
	}
}
