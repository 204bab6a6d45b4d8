import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: a won mission shows the results, the promotion, the story and the hub; progress is saved. */
public class WinTest {
	@Test
	public void wonMissionLeadsToPromotionAndIsSaved() throws Exception {
		Phone.toMainMenu(false);
		Phone.newGameToHub();
		Phone.hubToMission(0);
		Phone.winFirstMission();
		Phone.fireThrough(12);
		assertEquals(1, BattleMap.saveVersion);
		Phone.fireThrough(6, 15);
		assertEquals(1, BattleMap.selectedUnit);
		assertEquals("level saved", 1, GameController.loadRecord("game")[4]);
	}
}
