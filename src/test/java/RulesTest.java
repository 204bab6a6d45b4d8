/*
 * Tests game rules by calling BattleMap, GameMenu, Config, MenuItem, LoadingScreen, GameController
 * and SoundManager directly while the started game idles. All tests share one started phone and
 * the same static game state. Tests that change the current screen therefore put the previous
 * screen back with show. Screen switches and sent events do not take effect within the call that
 * requests them, so the tests poll with Phone.waitFor until the effect is visible. Private static
 * fields are read by reflection through field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, called directly while the game idles at its first list screen. */
public class RulesTest {
	/**
	 * Built with a null argument; used only to call playNextQueued.
	 */
	private static BattleMap map;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		ResourceCache.loadObject(0); // the language list shows before the strings load
		map = new BattleMap(null);
	}

	/**
	 * Passing null to get works only because the named field is static; setAccessible lets private
	 * fields be read.
	 */
	private static Object field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * Requests the screen, then polls until GameController reports it as current.
	 */
	private static void show(final BaseScreen s) throws Exception {
		GameController.setScreen(s);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameController.currentScreen() == s;
			}
		});
	}

	@Test
	public void saveAndLoadRestoreTheProgress() throws Exception {
		byte[] awards = { 1, 0, 2, 5 };
		// Comparing the whole inventory with the four awards also requires the inventory to be
		// exactly four entries long.
		System.arraycopy(awards, 0, BattleMap.inventory, 0, 4);
		BattleMap.selectedUnit = 7;
		BattleMap.saveSeed = -123456789;
		BattleMap.fastMode = true;
		BattleMap.saveVersion = 2;
		BattleMap.unitType[0] = 3;
		BattleMap.saveGame();
		BattleMap.resetProgress();
		// fastMode is cleared by hand, so its restored value can come only from loadGame.
		BattleMap.fastMode = false;
		BattleMap.loadGame();
		assertTrue(BattleMap.selectedUnit == 7 && BattleMap.saveSeed == -123456789 && BattleMap.fastMode);
		assertTrue(BattleMap.saveVersion == 2 && BattleMap.unitType[0] == 3);
		assertArrayEquals(awards, BattleMap.inventory);
	}

	@Test
	public void messageQueue() throws Exception {
		short[] ids = (short[]) field(BattleMap.class, "queueIds");
		BattleMap.queue = 0;
		// Ids 81 to 90 are offered; only the first eight (81 to 88) are kept.
		for (int i = 0; i < 10; i++) {
			BattleMap.enqueue(81 + i, false, null);
		}
		assertEquals("a full queue drops messages", 8, BattleMap.queue);
		// Popping drops the head and shifts the rest down: 81 goes, 82 becomes ids[0] and 88 moves
		// to ids[6].
		BattleMap.popQueue();
		assertTrue(BattleMap.queue == 7 && ids[0] == 82 && ids[6] == 88);
		BattleMap.messageClosed();
		assertEquals("nothing shown, nothing dropped", 7, BattleMap.queue);
		BaseScreen menu = GameController.currentScreen();
		// Shows the head message (82) in place of the menu; closing it after the menu returns
		// removes 82 and leaves 83 at the head.
		map.playNextQueued();
		show(menu);
		BattleMap.messageClosed();
		assertTrue(BattleMap.queue == 6 && ids[0] == 83);
		BattleMap.queue = 0;
		// Without arguments the %1 placeholder stays in the text; with one argument it is
		// replaced.
		assertEquals("Version %1", BattleMap.getText(21, null));
		assertEquals("Version 2", BattleMap.getText(21, new String[] { "2" }));
	}

	@Test
	public void torpedoHitsAndScore() throws Exception {
		BattleMap.initUnit((byte) 1, (byte) 4, 600, 600, (short) 0, (byte) 12, (byte) 0, (byte) -1, (byte) -1);
		int health = BattleMap.unitHealth[1], price = GameMenu.priceA[GameMenu.levelIndexes[4]];
		BattleMap.elapsed = 0;
		// A positive timer keeps torpedo 0 running; positions are in 8-bit fixed point, hence the
		// shift by 8.
		BattleMap.shellTimer[0] = 1000;
		BattleMap.torpedoX[0] = 600 << 8;
		BattleMap.torpedoY[0] = 640 << 8;
		// Here the torpedo is 40 pixels from the unit at (600, 600), so it misses; at (605, 601)
		// it hits.
		assertFalse(BattleMap.tryAttackTarget((byte) 0));
		assertEquals(health, BattleMap.unitHealth[1]);
		BattleMap.torpedoX[0] = 605 << 8;
		BattleMap.torpedoY[0] = 601 << 8;
		assertTrue(BattleMap.tryAttackTarget((byte) 0));
		// After the hit the timer is set to -1 and elapsed, which was zeroed above, gains exactly
		// the price looked up for type 4.
		assertTrue(BattleMap.shellTimer[0] == -1 && BattleMap.unitHealth[1] < health);
		assertEquals("sunk by the player", price, BattleMap.elapsed);
		BattleMap.initUnit((byte) 2, (byte) 4, 300, 300, (short) 0, (byte) 12, (byte) 0, (byte) -1, (byte) -1);
		// With the flag false, the unit sinks but elapsed stays at the earlier price.
		BattleMap.damageUnit((byte) 2, 50, false);
		assertTrue("sunk, not by the player", BattleMap.unitHealth[2] == 0 && BattleMap.elapsed == price);
	}

	@Test
	public void wavesSpawnOnlyIntoFreeSlots() throws Exception {
		BattleMap.loadTiles();
		BattleMap.cellCols = BattleMap.mapCols;
		BattleMap.rows = BattleMap.mapRows;
		BattleMap.playerX = 600;
		BattleMap.playerY = 1200;
		BattleMap.phase = 5;
		BattleMap.initTurn();
		// spawnWave does not spawn on every call, so it is tried up to 20 times.
		for (int i = 0; i < 20 && !BattleMap.waveSpawned; i++) {
			BattleMap.spawnWave();
		}
		assertTrue("a wave spawns", BattleMap.waveSpawned && BattleMap.commanderCount > 0);
		int count = BattleMap.commanderCount;
		// Marks slots 29 to 40, twelve in all, as alive, so later calls find no free slot.
		for (int i = 29; i < 41; i++) {
			BattleMap.unitAlive[i] = true;
		}
		for (int i = 0; i < 20; i++) {
			BattleMap.spawnWave();
		}
		assertEquals("all twelve wave slots taken: nothing spawns", count, BattleMap.commanderCount);
		BattleMap.initTurn();
	}

	@Test
	public void unitWithEventTargetInViewPausesTheEvents() throws Exception {
		// Unit 5 at (300, 300), with the camera at (300, 225), is in view; for each of targets 12
		// and 17, updateUnits must set eventPaused, and removing the unit clears it.
		for (int target : new int[] { 12, 17 }) {
			BattleMap.initUnit((byte) 5, (byte) 4, 300, 300, (short) 0, (byte) 12, (byte) 0, (byte) -1, (byte) target);
			BattleMap.camX = 300;
			BattleMap.camY = 225;
			BattleMap.updateUnits();
			assertTrue("target " + target, BattleMap.eventPaused);
		}
		BattleMap.unitAlive[5] = false;
		BattleMap.updateUnits();
		assertFalse(BattleMap.eventPaused);
	}

	@Test
	public void throttleLevels() throws Exception {
		byte u = 3;
		BattleMap.loadTiles();
		BattleMap.cellCols = BattleMap.mapCols;
		BattleMap.rows = BattleMap.mapRows;
		BattleMap.initUnit(u, (byte) 4, 50, 50, (short) 0, (byte) 12, (byte) 0, (byte) -1, (byte) -1);
		int last = -1;
		// maxEnergy is 0 at level 0 and rises strictly with each level up to 4.
		for (int level = 0; level <= 4; level++) {
			BattleMap.setThrottle(u, level, false);
			assertTrue("level " + level, level == 0 ? BattleMap.maxEnergy[u] == 0 : BattleMap.maxEnergy[u] > last);
			last = BattleMap.maxEnergy[u];
		}
		BattleMap.setThrottle(u, 4, true);
		BattleMap.setThrottle(u, 3, false);
		// Dropping from 4 to 3 after the call with true sets attackPower to -1.
		assertEquals(-1, BattleMap.attackPower[u]);
		BattleMap.frameStep = 100;
		BattleMap.moveUnit(u);
		// A single move from level-4 speed leaves energy between the old and the new maximum, so
		// speed falls gradually.
		assertTrue("slows down", BattleMap.energy[u] < last && BattleMap.energy[u] > BattleMap.maxEnergy[u]);
		// Repeats the move up to 20 times while spriteHp stays positive; energy must then sit
		// exactly at the level-3 maximum.
		for (int i = 0; i < 20 && BattleMap.spriteHp[u] > 0; i++) {
			BattleMap.moveUnit(u);
		}
		assertEquals(BattleMap.maxEnergy[u], BattleMap.energy[u]);
	}

	@Test
	public void configListsMoveAndToggle() throws Exception {
		Config c = Config.createScreen(0);
		// Key 2 moves the selection down from 0 to 1; once entry 2 is disabled, the next move
		// lands on 3.
		c.handleKey(2);
		assertEquals(1, c.selectedIndex);
		c.setEnabled(2, false);
		c.handleKey(2);
		assertEquals("the disabled entry is skipped", 3, c.selectedIndex);

		BaseScreen menu = GameController.currentScreen();
		final Config options = Config.createScreen(1);
		// On the options screen, key 4 sets entry 0 to 1 and key 3 sets it back to 0.
		options.handleKey(4);
		assertEquals(1, options.getValue(0));
		// Its command, event 2: sound on, this screen shown; off sends event 26.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return SoundManager.isEnabled() && GameController.currentScreen() == options;
			}
		});
		options.handleKey(3);
		assertEquals(0, options.getValue(0));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Turning sound off must also leave menuTrack at -1.
				return !SoundManager.isEnabled() && GameMenu.menuTrack == -1;
			}
		});
		show(menu);
	}

	@Test
	public void menuItemWraps() throws Exception {
		Font font = Font.getFont(32, 0, 0);
		int h = font.getHeight();
		// The limit fits "aaa bbb" but not "ccc", so the item wraps into two lines and is as wide
		// as its widest line.
		MenuItem item = new MenuItem("aaa bbb ccc", font.stringWidth("aaa bbb") + 3, 0x02);
		assertTrue(item.height == 2 * h && item.width == font.stringWidth("aaa bbb") && item.flags == 0x02);
		// A newline breaks the line even when the whole text would fit in 100.
		item = new MenuItem("a\nb", 100, 0);
		assertTrue(item.height == 2 * h && item.width == font.stringWidth("a"));
	}

	@Test
	public void screenSendsItsEventOnceWhileCurrent() throws Exception {
		BaseScreen menu = GameController.currentScreen();
		// Event 26 off a menu clears BattleMap.pendingTrack.
		LoadingScreen ls = LoadingScreen.create(-1);
		ls.endEvent = 26;
		ls.setTimeout(10);
		// Advancing past the timeout while the screen is not current must not record it as fired.
		ls.advance(50);
		assertNotSame("not current: nothing sent", ls, field(GameController.class, "fired"));
		BattleMap.pendingTrack = 5;
		show(ls);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return BattleMap.pendingTrack == -1;
			}
		});
		BattleMap.pendingTrack = 5;
		BattleMap.currentTrack = 0;
		GameMenu.menuTrack = 7;
		Thread.sleep(200);
		// A second end event for the same screen must be ignored; event 25, sent afterwards,
		// copies menuTrack 7 into currentTrack, so when currentTrack reads 7, a repeated 26 would
		// already have reset pendingTrack.
		GameController.sendEndEvent(26, ls);
		GameController.sendEvent(25, null); // after any second 26; sets currentTrack
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return BattleMap.currentTrack == 7;
			}
		});
		assertEquals("sent only once", 5, BattleMap.pendingTrack);
		show(menu);
	}

	@Test
	public void soundWithoutAudioLine() throws Exception {
		// The sequence covers play while disabled, loading a sound and playing while enabled; none
		// of these calls may throw or switch sound off.
		SoundManager.setEnabled(false);
		SoundManager.play(19, 1);
		SoundManager.load((byte[]) ((Object[]) ResourceCache.loadObject(19))[0], 19);
		ResourceCache.unloadSet(19);
		SoundManager.setEnabled(true);
		SoundManager.play(19, 1);
		SoundManager.stop();
		assertTrue("sound stays a working setting", SoundManager.isEnabled());
		SoundManager.setEnabled(false);
	}
}
