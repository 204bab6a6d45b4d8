// Placeholder resource generator: builds /h, /g and the pack /p that ResourceCache reads, from src/main/data.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources at build time (run on the host JVM:
 * {@code java src/build/ResourceGenerator.java <data dir> <output dir>}).
 * <ul>
 * <li>0: strings.txt, six language blocks of 194 strings</li>
 * <li>1..18: frames.txt, flat-colour PNG sheets with their frame tables; /g from its groups</li>
 * <li>19..26: a silent MIDI file each</li>
 * <li>27: map.txt; 28..43: levels/0..15.txt, section n at GameMenu.buttonCodes[n]</li>
 * </ul>
 * All resources go into one pack file, indexed by /h.
 */
public final class ResourceGenerator {
	static final int STRINGS = 194, RESOURCES = 44, GROUPS = 18, FRAMES = 416;
	static final String PACK = "p";
	/** Resource id of each level section, as GameMenu.buttonCodes gives it. */
	static final int[] SECTION_IDS = { 28, 29, 30, 31, 32, 34, 35, 33, 40, 37, 38, 39, 36, 42, 41, 43 };
	/** Map characters by corner state (0 deep, 1 periscope depth, 2 shallow, 3 land) and their colours. */
	static final String STATES = "~-.@";
	static final int[] STATE_RGB = { 0x0b2e59, 0x1f5c99, 0x4d94c2, 0x5e7f2e };

	public static void main(String[] args) throws IOException {
		Path in = Paths.get(args[0]), out = Paths.get(args[1]);
		byte[][] res = new byte[RESOURCES][];
		res[0] = strings(lines(in.resolve("strings.txt")));
		List<String> map = lines(in.resolve("map.txt"));
		short[][] groups = sheets(lines(in.resolve("frames.txt")), res, map);
		for (int i = 19; i <= 26; i++) {
			res[i] = silentMidi();
		}
		res[27] = mapData(map);
		for (int n = 0; n < 16; n++) {
			res[SECTION_IDS[n]] = level(new String(Files.readAllBytes(in.resolve("levels/" + n + ".txt")), StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream pack = new ByteArrayOutputStream(), head = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(head);
		for (int i = 0; i < RESOURCES; i++) {
			h.writeInt(pack.size());
			h.writeUTF(PACK);
			h.writeInt(res[i].length);
			pack.write(res[i]);
		}
		ByteArrayOutputStream g = new ByteArrayOutputStream();
		DataOutputStream gd = new DataOutputStream(g);
		for (short[] group : groups) {
			gd.writeShort(group.length);
			for (short f : group) {
				gd.writeShort(f);
			}
		}
		Files.createDirectories(out);
		Files.write(out.resolve("h"), head.toByteArray());
		Files.write(out.resolve("g"), g.toByteArray());
		Files.write(out.resolve(PACK), pack.toByteArray());
		System.out.println("ResourceGenerator: " + pack.size() + " bytes in /" + PACK);
	}

	/** Lines without blank lines and '#' comments (a '#' and everything after it). */
	static List<String> lines(Path p) throws IOException {
		List<String> r = new ArrayList<String>();
		for (String s : Files.readAllLines(p, StandardCharsets.UTF_8)) {
			int c = s.indexOf('#');
			s = (c < 0 ? s : s.substring(0, c)).trim();
			if (!s.isEmpty()) {
				r.add(s);
			}
		}
		return r;
	}

	static IllegalArgumentException error(String msg) {
		return new IllegalArgumentException(msg);
	}

	/** Resolves the escapes \n, \\ and \\uXXXX. */
	static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				if (c == 'n') {
					c = '\n';
				} else if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	/** Resource 0: six descriptors {UTF name; int bytes to skip}, then six blocks of 194 UTF strings. */
	static byte[] strings(List<String> src) throws IOException {
		List<String> names = new ArrayList<String>();
		String[] text = new String[STRINGS];
		for (String s : src) {
			if (s.startsWith("@")) {
				names.add(unescape(s.substring(1)));
				continue;
			}
			int sp = s.indexOf(' ');
			int id = Integer.parseInt(sp < 0 ? s : s.substring(0, sp));
			if (text[id] != null) {
				throw error("string " + id + " defined twice");
			}
			text[id] = sp < 0 ? "" : unescape(s.substring(sp + 1));
			for (int i = text[id].indexOf('%'); i >= 0; i = text[id].indexOf('%', i + 2)) {
				if (i + 1 >= text[id].length() || text[id].charAt(i + 1) < '1' || text[id].charAt(i + 1) > '9') {
					throw error("string " + id + ": '%' without a digit");
				}
			}
		}
		if (names.size() != 6) {
			throw error("strings.txt needs six @name;locale lines");
		}
		byte[][] blocks = new byte[6][];
		for (int k = 0; k < 6; k++) {
			String prefix = k == 0 ? "" : "[" + names.get(k).substring(names.get(k).indexOf(';') + 1) + "] ";
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			for (int i = 0; i < STRINGS; i++) {
				d.writeUTF(prefix + (text[i] != null ? text[i] : "Text " + i));
			}
			blocks[k] = b.toByteArray();
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		int skip = 0;
		for (int k = 0; k < 6; k++) {
			d.writeUTF(names.get(k));
			d.writeInt(skip);
			skip += blocks[k].length;
		}
		for (byte[] block : blocks) {
			d.write(block);
		}
		return b.toByteArray();
	}

	/** An anchor token: a number, c (half the size) or e (the full size). */
	static int anchor(String t, int size) {
		return t.equals("c") ? size / 2 : t.equals("e") ? size : Integer.parseInt(t);
	}

	/**
	 * Sheets 1..18 into res from frames.txt: short start, short end, (end - start) x 6 shorts
	 * {srcX, srcY, w, h, anchorX, anchorY}, 8 zero bytes, then the PNG. Returns the groups.
	 */
	static short[][] sheets(List<String> src, byte[][] res, List<String> map) throws IOException {
		int[][] range = new int[19][];
		List<List<int[]>> frames = new ArrayList<List<int[]>>();
		short[][] groups = new short[GROUPS][];
		int[] owner = new int[FRAMES];
		int sheet = 0;
		for (int i = 0; i < 19; i++) {
			frames.add(new ArrayList<int[]>());
		}
		for (String line : src) {
			String[] t = line.split("\\s+");
			if (t[0].equals("sheet")) {
				sheet = Integer.parseInt(t[1]);
				range[sheet] = new int[] { Integer.parseInt(t[2]), Integer.parseInt(t[3]) };
				for (int f = range[sheet][0]; f < range[sheet][1]; f++) {
					if (owner[f] != 0) {
						throw error("sheets " + owner[f] + " and " + sheet + " overlap at frame " + f);
					}
					owner[f] = sheet;
				}
			} else if (t[0].equals("group")) {
				short[] gr = new short[t.length - 2];
				for (int i = 0; i < gr.length; i++) {
					gr[i] = Short.parseShort(t[i + 2]);
				}
				groups[Integer.parseInt(t[1])] = gr;
			} else {
				String[] r = t[0].split("-");
				int w = Integer.parseInt(t[1]), h = Integer.parseInt(t[2]);
				int rgb = t[5].equals("map") ? -1 : Integer.parseInt(t[5], 16);
				for (int f = Integer.parseInt(r[0]); f <= Integer.parseInt(r[r.length - 1]); f++) {
					if (owner[f] != sheet) {
						throw error("frame " + f + " is outside sheet " + sheet);
					}
					frames.get(sheet).add(new int[] { f, w, h, anchor(t[3], w), anchor(t[4], h), rgb });
				}
			}
		}
		for (int i = 0; i < GROUPS; i++) {
			if (groups[i] == null || groups[i].length == 0) {
				throw error("group " + i + " is missing or empty");
			}
			for (short f : groups[i]) {
				if (owner[f] == 0) {
					throw error("group " + i + ": frame " + f + " is in no sheet");
				}
			}
		}
		for (int s = 1; s <= 18; s++) {
			if (range[s] == null) {
				throw error("sheet " + s + " is missing");
			}
			res[s] = sheet(range[s], frames.get(s), map);
		}
		return groups;
	}

	/** One sheet: frames packed in rows into a flat-colour PNG; equal size and colour share one rectangle. */
	static byte[] sheet(int[] range, List<int[]> list, List<String> map) throws IOException {
		int start = range[0], end = range[1];
		short[][] table = new short[end - start][];
		Map<String, int[]> placed = new HashMap<String, int[]>();
		List<int[]> rects = new ArrayList<int[]>();
		int width = 64, x = 0, y = 0, rowH = 0;
		for (int[] f : list) {
			width = Math.max(width, f[1]);
		}
		for (int[] f : list) {
			String key = f[1] + "x" + f[2] + ":" + f[5];
			int[] at = placed.get(key);
			if (at == null) {
				if (x + f[1] > width) {
					x = 0;
					y += rowH;
					rowH = 0;
				}
				at = new int[] { x, y };
				placed.put(key, at);
				rects.add(new int[] { x, y, f[1], f[2], f[5] });
				x += f[1];
				rowH = Math.max(rowH, f[2]);
			}
			table[f[0] - start] = new short[] { (short) at[0], (short) at[1], (short) f[1], (short) f[2], (short) f[3], (short) f[4] };
		}
		BufferedImage img = new BufferedImage(width, Math.max(1, y + rowH), BufferedImage.TYPE_INT_RGB);
		for (int[] r : rects) {
			for (int py = 0; py < r[3]; py++) {
				for (int px = 0; px < r[2]; px++) {
					int rgb = r[4];
					if (rgb < 0) {
						String row = map.get(py * map.size() / r[3]);
						rgb = STATE_RGB[STATES.indexOf(row.charAt(px * row.length() / r[2]))];
					}
					img.setRGB(r[0] + px, r[1] + py, rgb);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(start);
		d.writeShort(end);
		for (short[] f : table) {
			for (int j = 0; j < 6; j++) {
				d.writeShort(f == null ? (j == 2 || j == 3 ? 1 : 0) : f[j]);
			}
		}
		d.write(new byte[8]);
		d.write(png.toByteArray());
		return b.toByteArray();
	}

	/** A Standard MIDI File (format 0, 96 ticks a beat) holding one silent beat. */
	static byte[] silentMidi() {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
				96, (byte) 0xFF, 0x2F, 0 };
	}

	/**
	 * Map (raw id 27): byte columns C, short rows R, then C * R bytes column by column, each byte
	 * holding four 2-bit corner states (bits 7-6 top-left, 5-4 top-right, 3-2 bottom-left, 1-0
	 * bottom-right). Each char of map.txt sets a whole byte (2 x 2 corners).
	 */
	static byte[] mapData(List<String> map) throws IOException {
		int cols = map.get(0).length(), rows = map.size();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(cols);
		d.writeShort(rows);
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < rows; r++) {
				if (map.get(r).length() != cols) {
					throw error("map row " + r + " is not " + cols + " wide");
				}
				int s = STATES.indexOf(map.get(r).charAt(c));
				if (s < 0) {
					throw error("map row " + r + ": unknown char");
				}
				d.writeByte(s << 6 | s << 4 | s << 2 | s);
			}
		}
		return b.toByteArray();
	}

	/**
	 * A level section: whitespace-separated tokens, '#' comments to the end of the line; an
	 * integer is one byte, s&lt;N&gt; a short, i&lt;N&gt; an int, "text" a UTF string.
	 */
	static byte[] level(String src) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		int i = 0, n = src.length();
		while (i < n) {
			char c = src.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '#') {
				while (i < n && src.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '"') {
				int j = i + 1;
				while (src.charAt(j) != '"') {
					j += src.charAt(j) == '\\' ? 2 : 1;
				}
				d.writeUTF(unescape(src.substring(i + 1, j)));
				i = j + 1;
			} else {
				int j = i;
				while (j < n && !Character.isWhitespace(src.charAt(j)) && src.charAt(j) != '#') {
					j++;
				}
				String t = src.substring(i, j);
				i = j;
				if (t.charAt(0) == 's') {
					d.writeShort(Integer.parseInt(t.substring(1)));
				} else if (t.charAt(0) == 'i') {
					d.writeInt(Integer.parseInt(t.substring(1)));
				} else {
					int v = Integer.parseInt(t);
					if (v < -128 || v > 255) {
						throw error("byte out of range: " + t);
					}
					d.writeByte(v);
				}
			}
		}
		return b.toByteArray();
	}
}
