import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Binary resource loader and cache.
 *
 * <h3>Resource files</h3>
 * <ul>
 *   <li><code>/h</code>  – Global index of the 44 resource IDs. Each record
 *       contains an offset, the name of the file holding the resource, and
 *       the byte length of the resource within that file.</li>
 *   <li><code>/g</code>  – Frame-group table of 18 groups. Each group is a
 *       list of frame indices into {@link #frames}.</li>
 * </ul>
 *
 * <h3>Cache</h3>
 * {@link #imageCache} is a 44-slot array. Slot 0 holds the string
 * table (<code>String[]</code>); slots 1–18 hold sprite sheet
 * {@link javax.microedition.lcdui.Image} objects; higher slots hold raw
 * <code>byte[]</code> data.
 *
 * <h3>String table</h3>
 * Slot 0 holds 194 strings, read from the block selected by
 * {@link #langIndex}. Loading can be restricted to the range
 * [{@link #strLoadStart}, {@link #strLoadEnd}].
 *
 * <h3>Frame table</h3>
 * {@link #frames} holds up to 416 entries, each a {@code short[7]}:
 * {@code [srcX, srcY, width, height, anchorX, anchorY, sheetId]}.
 * Entries are filled while sprite sheets are loaded inside
 * {@link #loadImages(int)}.
 */
public final class ResourceCache {

	/**
	 * Resource cache. Slot 0 is the string array ({@code String[]}),
	 * slots 1-18 hold sprite sheet {@link javax.microedition.lcdui.Image}
	 * objects and higher slots hold raw {@code byte[]} data.
	 */
	private static Object[] imageCache;
	/**
	 * Frame table. Each entry is a {@code short[7]} containing
	 * {@code [srcX, srcY, width, height, anchorX, anchorY, sheetId]}.
	 * Populated during {@link #loadImages(int)}.
	 */
	public static short[][] frames;
	/**
	 * Global index table parsed from the {@code /h} file. Element 0 is an
	 * {@code int[]} of file offsets, element 1 is a {@code String[]} of
	 * file names, and element 2 is an {@code int[]} of per-resource
	 * sizes within those files.
	 */
	private static Object[] headerCache;
	/** Frame-group table parsed from the {@code /g} file. */
	private static short[][] groupTable;
	/**
	 * Single one-element resource-ID row, used to request one resource
	 * at a time through the row-based load and unload methods.
	 */
	private static short[][] smallTable;
	/** Index of the string block to load into the string table. */
	private static int langIndex = 0;
	/**
	 * Start index for selective string loading. When not {@code -1},
	 * only strings in {@code [strLoadStart, strLoadEnd]} are stored.
	 * Reset to {@code -1} after each string table load.
	 */
	private static int strLoadStart = -1;
	/**
	 * End index for selective string loading. When not {@code -1},
	 * reading stops after this index. Reset to {@code -1} after each
	 * string table load.
	 */
	private static int strLoadEnd = -1;

	/** Not instantiable. */
	private ResourceCache() {
	}

	/**
	 * Initialises the resource cache and frame table arrays.
	 */
	public static final void init() {
		// Both sizes are fixed: 44 matches the record count read from /h, and frame indices from
		// sprite entries must stay below 416.
		imageCache = new Object[44];
		frames = new short[416][];
	}

	/**
	 * Loads (or returns cached) the global index header from the
	 * {@code /h} file.
	 * <p>
	 * Format: 44 records of [offset: int, name: UTF, size: int]
	 * </p>
	 *
	 * @return array of 3 objects: {@code int[] offsets},
	 *         {@code String[] names}, {@code int[] sizes}
	 */
	private static synchronized Object[] loadHeader() {
		// The header is parsed only once. If a read fails, the remaining entries stay null or
		// zero, and that partial header is cached anyway.
		if (headerCache != null) {
			return headerCache;
		}
		Object[] arr = new Object[3];
		String[] names = new String[44];
		int[] offsets = new int[44];
		int[] sizes = new int[44];
		try {
			DataInputStream dis = new DataInputStream(GameController.midlet
					.getClass().getResourceAsStream("/h"));
			// Field order per record is offset, name, size, and it must match the file byte for
			// byte.
			for (int i = 0; i < 44; ++i) {
				offsets[i] = dis.readInt();
				names[i] = dis.readUTF();
				sizes[i] = dis.readInt();
			}
			dis.close();
		} catch (IOException ioe) {
		}
		arr[0] = offsets;
		arr[1] = names;
		arr[2] = sizes;
		headerCache = arr;
		return arr;
	}

	/**
	 * Returns a resource-ID row.
	 * <p>
	 * On the first invocation, also creates the single-entry row and
	 * loads the frame-group table from the {@code /g} file.
	 * Format of {@code /g}: 18 groups of {count: short, then count shorts}
	 * </p>
	 *
	 * @param rowIndex the resource-ID row to return
	 * @return the short[] holding the resource IDs of this row
	 */
	public static final synchronized short[] loadIndexRow(int rowIndex) {
		// The first call also loads the group table, so getGroup works only after loadIndexRow has
		// run once. If /g is missing, every group stays null.
		if (smallTable == null) {
			smallTable = new short[1][];
			smallTable[0] = new short[1];
			groupTable = new short[18][];
			try {
				InputStream stream = GameController.midlet.getClass()
						.getResourceAsStream("/g");
				if (stream != null) {
					DataInputStream dis = new DataInputStream(stream);
					for (int i = 0; i < 18; ++i) {
						short[] entry = new short[dis.readShort()];
						for (int j = 0; j < entry.length; ++j) {
							entry[j] = dis.readShort();
						}
						groupTable[i] = entry;
					}
					dis.close();
				}
			} catch (IOException ioe) {
			}
		}

		// Only row 0 exists; any other rowIndex throws ArrayIndexOutOfBoundsException.
		return smallTable[rowIndex];
	}

	/**
	 * Sets the index of the string block that is loaded into the
	 * string table (slot 0).
	 *
	 * @param index string block index (0–5)
	 */
	public static final void setLangIndex(int index) {
		langIndex = index;
	}

	/**
	 * Skips exactly {@code n} bytes from the stream, retrying on
	 * short skips.
	 *
	 * @param dis the stream
	 * @param n   number of bytes to skip
	 */
	private static void skipFully(DataInputStream dis, int n)
			throws IOException {
		int skipped = 0;
		// skipBytes may skip fewer bytes than asked, so this loops until n is reached. An n of
		// zero or less skips nothing.
		while (skipped < n) {
			skipped += dis.skipBytes(n - skipped);
		}
	}

	/**
	 * Reads exactly {@code length} bytes from the stream, retrying on
	 * short reads.
	 *
	 * @param dis   the stream
	 * @param buf   destination buffer
	 * @param length number of bytes to read
	 * @return the buffer (same object passed in)
	 */
	private static byte[] readFully(DataInputStream dis, byte[] buf,
			int length) throws IOException {
		int offset = 0;
		while (offset < length) {
			// read may return fewer bytes than requested, so this loops until length bytes are in
			// buf.
			offset += dis.read(buf, offset, length - offset);
		}
		return buf;
	}

	/**
	 * Loads a single resource by ID and caches it. The requested ID is
	 * placed in the single-entry row, which is then loaded through
	 * {@link #loadImages(int)}.
	 *
	 * @param resourceId the resource ID to load
	 * @return the array of loaded resources (one element)
	 */
	public static final synchronized Object loadObject(int resourceId) {
		// The shared row is overwritten here. Both this method and loadImages lock the class, so
		// no other caller can change row[0] before the load.
		short[] row = loadIndexRow(0);
		row[0] = (short) resourceId;
		return loadImages(0);
	}

	/**
	 * Loads the resources of a resource-ID row from the files
	 * referenced by the global index.
	 * <p>
	 * For each resource ID in {@link #loadIndexRow(int)}:
	 * </p>
	 * <ul>
	 *   <li><strong>ID &lt; 1</strong> – String table. Always read again
	 *       from its file into {@code imageCache[0]}.</li>
	 *   <li><strong>ID &lt; 19</strong> – Sprite sheet. Frame data is read
	 *       and the sheet image is either decoded from embedded bytes or
	 *       loaded from a named PNG file.</li>
	 *   <li><strong>ID &gt;= 19</strong> – Raw bytes are read and cached.</li>
	 * </ul>
	 * <p>
	 * Resources already present in {@link #imageCache} are returned directly.
	 * When a different file is needed, the previous stream is closed first.
	 * After all streams are closed, sprite sheets stored as named PNG files
	 * are loaded via {@link Image#createImage(String)} and cached.
	 * </p>
	 *
	 * @param rowIndex the resource-ID row to load from
	 * @return array of loaded objects ({@link Image} or {@code byte[]})
	 */
	public static final synchronized Object[] loadImages(int rowIndex) {
		Object[] header = loadHeader();
		String[] names = (String[]) header[1];
		int[] offsets = (int[]) header[0];
		int[] sizes = (int[]) header[2];
		short[] resourceIds = loadIndexRow(rowIndex);
		// Instantiate result array
		Object[] resources = new Object[resourceIds.length];
		String[] pngNames = new String[resourceIds.length];
		try {
			int bytesRead = 0;
			String previousName = "";
			DataInputStream dis = null;
			for (int i = 0; i < resourceIds.length; ++i) {
				short id = resourceIds[i];
				if (id < 0 || id > 44) {
					continue;
				}
				// Slot 0 is never served from the cache, so a new langIndex or string range takes
				// effect on every load.
				if (imageCache[id] != null && id != 0) {
					// Already in cache
					resources[i] = imageCache[id];
					continue;
				}
				// Load from file
				if (!names[id].equals(previousName)) {
					if (dis != null) {
						dis.close();
					}
					dis = new DataInputStream(GameController.midlet
							.getClass().getResourceAsStream(
									new StringBuffer().append("/")
											.append(names[id]).toString()));
					bytesRead = 0;
				}
				// Skip in-between bytes to the resource
				int skipAmount = offsets[id] - bytesRead;
				skipFully(dis, skipAmount);
				bytesRead += skipAmount;
				// Read data from the resource, to the cache if needed
				pngNames[i] = readEntry(dis, id, sizes[id]);
				// Null means readEntry already cached the resource. A name means the sheet is a
				// PNG file and is created after the loop.
				if (pngNames[i] == null) {
					resources[i] = imageCache[id];
				}
				// Set values for next read
				bytesRead += sizes[id];
				previousName = names[id];
			}
			if (dis != null) {
				dis.close();
			}
			for (int i = 0; i < pngNames.length; ++i) {
				if (pngNames[i] != null) {
					resources[i] = Image
							.createImage(new StringBuffer().append("/")
									.append(pngNames[i]).toString());
					// The cache stores PNG sheets under their IDs, so later loads return them
					// directly.
					imageCache[resourceIds[i]] = resources[i];
				}
			}
		} catch (IOException ioe) {
		}
		// After an IOException, resources loaded so far stay cached and the unreached elements are
		// null.
		return resources;
	}

	/**
	 * Reads one resource entry from the current file stream.
	 * <p>
	 * Cases:
	 * </p>
	 * <ul>
	 *   <li><strong>id &lt; 1</strong> – String table. Reads 6 block
	 *       descriptors ({@code [name, size]} each), skips
	 *       {@code size[langIndex]} bytes, then reads up to 194 strings
	 *       into {@code imageCache[0]}. Returns {@code null}.</li>
	 *   <li><strong>id &lt; 19</strong> – Sprite sheet. Reads frame data
	 *       into {@link #frames}, then either returns the PNG file name
	 *       stored in the entry or, when none is stored, decodes the
	 *       embedded image into {@code imageCache[id]} and returns
	 *       {@code null}.</li>
	 *   <li><strong>id &gt;= 19</strong> – Raw resource. Reads the bytes
	 *       into {@code imageCache[id]}. Returns {@code null}.</li>
	 * </ul>
	 *
	 * @param dis    the input stream
	 * @param id     the resource ID
	 * @param length the resource byte length from the global index
	 * @return file name of a PNG to load afterwards, or {@code null}
	 */
	private static String readEntry(DataInputStream dis, int id, int length)
			throws IOException {
		// String entry
		if (id < 1) {
			String[] packs = new String[6];
			int[] sizes = new int[6];
			for (int i = 0; i < 6; ++i) {
				packs[i] = dis.readUTF();
				sizes[i] = dis.readInt();
			}
			// Skips exactly sizes[langIndex] bytes past the six descriptors. langIndex outside 0–5
			// throws.
			skipFully(dis, sizes[langIndex]);
			// The array is reused, so strings outside a selective range keep the values from
			// earlier loads.
			if (imageCache[0] == null) {
				imageCache[0] = new String[194];
			}
			String[] strings = (String[]) imageCache[0];
			for (int i = 0; i < 194; ++i) {
				// Strings outside the range are still read, because that is how the stream moves
				// past them.
				if (strLoadStart != -1 && (i < strLoadStart || i > strLoadEnd)) {
					dis.readUTF();
				} else {
					strings[i] = dis.readUTF();
				}
				// Example: start 10 and end 20 read up to index 21 and then stop, storing strings
				// 10–20.
				if (strLoadEnd != -1 && i > strLoadEnd) {
					break;
				}
			}
			// A selective range applies to one load only.
			strLoadStart = -1;
			strLoadEnd = -1;
			return null;
		}
		// Sprite entry
		if (id < 19) {
			int bytesRead = 0;
			short startFrame = dis.readShort();
			short endFrame = dis.readShort();
			// Two header shorts (4 bytes) plus six shorts (12 bytes) per frame. Example: frames 10
			// to 15, end exclusive, take 5*12+4 = 64 bytes.
			bytesRead += (endFrame - startFrame) * 12 + 4;
			// Read in frame values
			for (int i = startFrame; i < endFrame; ++i) {
				short[] frameData = new short[7];
				for (int j = 0; j < 6; ++j) {
					frameData[j] = dis.readShort();
				}
				// unload uses the sheet ID to find this sheet's frames, and drawFrame uses it to
				// pick the image.
				frameData[6] = (short) id;
				frames[i] = frameData;
			}
			// Name of the PNG file, if one is stored
			byte[] b = new byte[8];
			// Zero bytes are dropped from the 8-byte name field. A field with no non-zero byte
			// means the image is embedded.
			String pngName = "";
			for (int i = 0; i < 8; ++i) {
				b[i] = dis.readByte();
				if (b[i] != 0) {
					pngName = new StringBuffer().append(pngName)
							.append((char) b[i]).toString();
				}
			}
			bytesRead += 8;
			if (!pngName.equals("")) {
				// Image is from a PNG file
				skipFully(dis, length - bytesRead);
				return pngName;
			}
			// The remaining bytes are the encoded image. Example: size 1000 with 64+8 header bytes
			// leaves 928.
			b = new byte[length - bytesRead];
			// Read and instantiate the sprite
			b = readFully(dis, b, b.length);
			Image img = Image.createImage(b, 0, b.length);
			imageCache[id] = img;
		} // Raw entry
		else {
			byte[] data = new byte[length];
			data = readFully(dis, data, data.length);
			imageCache[id] = data;
		}
		return null;
	}

	/**
	 * Unloads a single resource by placing its ID in the single-entry
	 * row and delegating to {@link #unload(int)}.
	 *
	 * @param resourceId the resource ID to unload
	 */
	public static final synchronized void unloadSet(int resourceId) {
		short[] row = loadIndexRow(0);
		row[0] = (short) resourceId;
		unload(0);
	}

	/**
	 * Unloads the resources of a resource-ID row from the cache.
	 * <p>
	 * For each resource ID in the row:
	 * </p>
	 * <ul>
	 *   <li><strong>0 &lt; ID &lt; 19</strong> – Frame table entries
	 *       referencing this sprite sheet are set to {@code null}, then
	 *       the cache slot is nulled.</li>
	 *   <li><strong>Otherwise</strong> – Cache slot is nulled directly.</li>
	 * </ul>
	 * <p>
	 * Afterwards {@link System#gc()} is called.
	 * </p>
	 *
	 * @param rowIndex the resource-ID row to unload
	 */
	public static final synchronized void unload(int rowIndex) {
		short[] resourceIds = loadIndexRow(rowIndex);
		for (int i = 0; i < resourceIds.length; ++i) {
			short id = resourceIds[i];
			// Dropping this sheet's frames keeps drawFrame from being called with a frame whose
			// image slot is null.
			if (id < 19 && id > 0) {
				for (int k = 0; k < frames.length; ++k) {
					short[] frameEntry = frames[k];
					if (frameEntry != null && frameEntry[6] == id) {
						frames[k] = null;
					}
				}
				imageCache[id] = null;
				continue;
			}
			// Clearing ID 0 makes getString throw NullPointerException until the strings are
			// loaded again.
			imageCache[id] = null;
		}
		System.gc();
	}

	/**
	 * Retrieves a cached resource by its global resource ID.
	 *
	 * @param id the resource ID
	 * @return the cached resource, or {@code null} if not loaded
	 */
	public static final Object getCached(int id) {
		// id must lie in 0–43.
		return imageCache[id];
	}

	/**
	 * Retrieves the string with the given index from the string table.
	 *
	 * @param id the string index
	 * @return the string value
	 */
	public static final String getString(int id) {
		return ((String[]) getCached(0))[id];
	}

	/**
	 * Returns a string after substituting positional parameters.
	 * <p>
	 * The string may contain <code>%1</code>, <code>%2</code>,
	 * … placeholders. Each placeholder is replaced by the corresponding
	 * entry in {@code params} (0-based).
	 * </p>
	 *
	 * @param templateId the string index in the table
	 * @param params     array of replacement strings (indexed 0+)
	 * @return the formatted string
	 */
	public static final String formatString(int templateId, String[] params) {
		String s = getString(templateId);
		String result = "";
		int pos = 0;
		int current;
		// Every % must be followed by a digit; %1 maps to params[0]. Example: "Got %1 of %2" with
		// {"3","5"} gives "Got 3 of 5".
		while ((current = s.indexOf('%', pos)) != -1) {
			result = new StringBuffer().append(result)
					.append(s.substring(pos, current)).toString();
			result = new StringBuffer().append(result)
					.append(params[s.charAt(current + 1) - '1']).toString();
			// Moves past both the % and its digit.
			pos = current + 2;
		}
		return new StringBuffer().append(result)
				.append(s.substring(pos, s.length())).toString();
	}

	/**
	 * Reads the six string block names stored at the start of resource 0.
	 *
	 * @return array of 6 block names
	 */
	public static final synchronized String[] loadNames() {
		String[] fileNames = new String[6];
		Object[] header = loadHeader();
		String[] names = (String[]) header[1];
		String fileName = names[0];
		int offset = ((int[]) header[0])[0];
		try {
			DataInputStream dis = new DataInputStream(GameController.midlet
					.getClass().getResourceAsStream(
							new StringBuffer().append("/").append(fileName)
									.toString()));
			// The block names are the first data of resource 0, so the code skips only to its
			// offset.
			skipFully(dis, offset);
			for (int i = 0; i < 6; ++i) {
				fileNames[i] = dis.readUTF();
				dis.readInt();
			}
			dis.close();
		} catch (IOException ioe) {
		}
		return fileNames;
	}

	/**
	 * Returns the frame-index array for the given group ID.
	 *
	 * @param groupId the group ID (0-based)
	 * @return array of frame indices into {@link #frames}
	 */
	public static final short[] getGroup(int groupId) {
		// groupTable stays null until loadIndexRow has been called once.
		return groupTable[groupId];
	}

	/**
	 * Returns a value at the specified field position within a frame entry.
	 * Each frame is a {@code short[7]} containing
	 * {@code [srcX, srcY, w, h, anchorX, anchorY, sheetId]}.
	 *
	 * @param frameIndex the frame index into {@link #frames}
	 * @param field      field index (0–6)
	 * @return the short value at the given frame/field position
	 */
	public static final int getFrameField(int frameIndex, int field) {
		return frames[frameIndex][field];
	}

	/**
	 * Draws a group frame by resolving the frame index through the
	 * group table and delegating to {@link #drawFrame(int, int, int, Graphics)}.
	 *
	 * @param x          screen x of the frame anchor
	 * @param y          screen y of the frame anchor
	 * @param sheetIndex frame index within the group
	 * @param groupId    group ID
	 * @param g          the graphics context
	 */
	public static final void drawGroupFrame(int x, int y, int sheetIndex,
			int groupId, Graphics g) {
		// sheetIndex is a position within the group; the group maps it to a frame index.
		drawFrame(x, y, getGroup(groupId)[sheetIndex], g);
	}

	/**
	 * Draws a single frame to the graphics context.
	 * <p>
	 * The frame is placed so that its anchor lies at {@code (x, y)}.
	 * The method intersects the frame with the current clip rectangle,
	 * draws the sheet through that clip, and restores the previous clip.
	 * </p>
	 *
	 * @param x         screen x of the frame anchor
	 * @param y         screen y of the frame anchor
	 * @param frameIdx  frame index into {@link #frames}
	 * @param g         graphics context
	 */
	public static final void drawFrame(int x, int y, int frameIdx,
			Graphics g) {
		short[] f = frames[frameIdx];
		// Moves the top-left corner so the anchor lands on (x, y). Example: x 50 and anchorX 8
		// give px 42.
		int px = x - f[4];
		int py = y - f[5];
		int originX = px;
		int originY = py;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int fw = f[2];
		int fh = f[3];
		// These four steps intersect the frame with the clip. Example: px 42, width 20 and clip x
		// 50 leave 12 pixels starting at 50.
		if (px < clipX) {
			fw -= clipX - px;
			px = clipX;
		}
		if (py < clipY) {
			fh -= clipY - py;
			py = clipY;
		}
		if (px + fw > clipX + clipW) {
			fw = clipX + clipW - px;
		}
		if (py + fh > clipY + clipH) {
			fh = clipY + clipH - py;
		}
		// A width or height of zero or less means the frame lies outside the clip. Nothing is
		// drawn and the clip is left as it was.
		if (fw > 0 && fh > 0) {
			g.setClip(px, py, fw, fh);
			// Offsetting by (srcX, srcY) puts the frame's source rectangle at the origin; the clip
			// hides the rest of the sheet. 20 is TOP|LEFT.
			g.drawImage((Image) imageCache[f[6]], originX - f[0], originY - f[1],
					20);
			// Restores the caller's clip.
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}
}
