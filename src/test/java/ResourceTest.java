/*
 * Starts the phone, waits until the startup loader has cached sheet 17, then reads back each kind
 * of generated resource through ResourceCache. It checks translated strings, sprite sheets 1 to
 * 18, sounds 19 to 26, map 27 and the first level. Sheets and sounds that this test loads itself
 * are unloaded again afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The generated resources read back through ResourceCache: strings, sheets, sounds, map, levels. */
public class ResourceTest {
	@Test
	public void generatedResourcesReadBack() throws Exception {
		Phone.start();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return ResourceCache.getCached(17) != null; // the startup loader's last sheet
			}
		});
		String[] codes = { "en", "de", "fr", "es", "it", "pt" };
		// Counting down loads language 0 last, so the string checks after the loop see its
		// strings.
		for (int i = 5; i >= 0; i--) {
			ResourceCache.setLangIndex(i);
			ResourceCache.loadObject(0);
			// Language 0 carries no prefix and every other set starts with its bracketed code; on
			// failure the message shows the actual string.
			assertTrue(ResourceCache.getString(4), i == 0 || ResourceCache.getString(4).startsWith("[" + codes[i] + "]"));
		}
		assertEquals("New game", ResourceCache.getString(4));
		assertEquals("Ship spotted to the north.", ResourceCache.formatString(81, new String[] { "Ship", "north" }));

		// First frame of each sheet 1..18 (frames.txt); sheets the game holds stay loaded.
		int[] first = { 73, 223, 226, 228, 192, 18, 233, 362, 384, 410, 403, 404, 405, 406, 407, 402, 408, 344 };
		for (int id = 1; id <= 18; id++) {
			// Recorded before loading, so that only sheets this test brought in are unloaded
			// again.
			boolean held = ResourceCache.getCached(id) != null;
			ResourceCache.loadObject(id);
			short[] f = ResourceCache.frames[first[id - 1]];
			assertTrue("sheet " + id, ResourceCache.getCached(id) instanceof Image && f[6] == id && f[2] > 0 && f[3] > 0);
			if (!held) {
				ResourceCache.unloadSet(id);
			}
		}
		for (int id = 19; id <= 26; id++) {
			byte[] midi = (byte[]) ((Object[]) ResourceCache.loadObject(id))[0];
			assertEquals("sound " + id, "MThd", new String(midi, 0, 4, "ISO-8859-1"));
			ResourceCache.unloadSet(id);
		}
		byte[] map = (byte[]) ((Object[]) ResourceCache.loadObject(27))[0];
		// The map starts with a three-byte header: a column count in one unsigned byte, then a
		// big-endian 16-bit row count, followed by one byte per cell; 25 columns and 50 rows give
		// 3 + 1250 bytes.
		int cols = map[0] & 0xff, rows = (map[1] & 0xff) << 8 | map[2] & 0xff;
		assertEquals(3 + cols * rows, map.length);
		BattleMap.loadTiles();
		// Each map cell becomes 2 by 2 tiles of 24 pixels, so 25 by 50 cells give 1200 by 2400
		// pixels.
		assertTrue("1200 x 2400 at tileSize 24", BattleMap.mapCols == cols * 2 && BattleMap.mapRows == rows * 2 && cols * 48 == 1200 && rows * 48 == 2400);
		byte[] level = (byte[]) ((Object[]) ResourceCache.loadObject(GameMenu.buttonCodes[0]))[0];
		assertTrue(level.length > 0);
		ResourceCache.unloadSet(GameMenu.buttonCodes[0]);
	}
}
