import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One entry of a {@link Config} list or a {@link MessageBox}: a text
 * wrapped to a width, a picture, or an icon followed by a text.
 *
 * <p>The text breaks at {@code '\n'} and, by {@link Font#stringWidth(String)},
 * at spaces; {@code ""} alone is one blank line. {@link #width} is the
 * actual content width (the widest line) and {@link #height} the full
 * height. Flag {@code 0x02} centres the item and its lines.</p>
 */
public final class MenuItem {
	/** Font of every item: monospace, plain, medium. */
	private static final Font font = Font.getFont(32, 0, 0);
	/** Content width in pixels. */
	public int width;
	/** Content height in pixels. */
	public int height;
	/** Layout flags; {@code 0x02} centres. */
	public int flags;
	/** The wrapped text lines. */
	private final String[] lines;
	/** Frame drawn left of the text or alone, {@code -1} for none. */
	private final int frame;
	/** Horizontal space taken by {@link #frame} before the text. */
	private final int indent;

	/**
	 * Creates a text item.
	 *
	 * @param text     text; {@code '\n'} starts a new line
	 * @param maxWidth width to wrap to
	 * @param flags    layout flags
	 */
	public MenuItem(String text, int maxWidth, int flags) {
		this(text, maxWidth, flags, null);
	}

	/**
	 * Creates an item with a frame: a picture when the text is empty,
	 * otherwise an icon followed by the text on the same line.
	 *
	 * @param text     text; {@code '\n'} starts a new line
	 * @param maxWidth width to wrap to
	 * @param flags    layout flags
	 * @param frames   frame in element 0 ({@code null} = none)
	 */
	public MenuItem(String text, int maxWidth, int flags, int[] frames) {
		this.flags = flags;
		frame = frames == null ? -1 : frames[0];
		int frameW = frame == -1 ? 0 : ResourceCache.getFrameField(frame, 2);
		int frameH = frame == -1 ? 0 : ResourceCache.getFrameField(frame, 3);
		if (frame != -1 && text.length() == 0) {
			lines = new String[0];
			indent = 0;
			width = frameW;
			height = frameH;
			return;
		}
		indent = frame == -1 ? 0 : frameW + 2;
		lines = wrap(text, maxWidth - indent);
		int w = 0;
		for (int i = 0; i < lines.length; ++i) {
			w = Math.max(w, font.stringWidth(lines[i]));
		}
		width = indent + w;
		height = Math.max(frameH, lines.length * font.getHeight());
	}

	/**
	 * Breaks a text into lines at {@code '\n'} and at the last space that
	 * keeps a line within the width; a word wider than the width is cut.
	 *
	 * @param text     text to break
	 * @param maxWidth line width in pixels
	 * @return the lines
	 */
	private static String[] wrap(String text, int maxWidth) {
		Vector out = new Vector();
		int start = 0;
		while (true) {
			int nl = text.indexOf('\n', start);
			String para = nl == -1 ? text.substring(start) : text.substring(start, nl);
			do {
				int end = para.length();
				while (end > 1 && font.stringWidth(para.substring(0, end)) > maxWidth) {
					int space = para.lastIndexOf(' ', end - 1);
					end = space > 0 ? space : end - 1;
				}
				out.addElement(para.substring(0, end));
				para = para.substring(end).trim();
			} while (para.length() > 0);
			if (nl == -1) {
				break;
			}
			start = nl + 1;
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	/**
	 * Draws the item in the current colour, keeping the caller's clip.
	 *
	 * @param g graphics context
	 * @param x left edge of the item
	 * @param y top edge of the item
	 */
	public void draw(Graphics g, int x, int y) {
		if (frame != -1) {
			int top = lines.length == 0 ? y : y + (height - ResourceCache.getFrameField(frame, 3) >> 1);
			ResourceCache.drawFrame(x + ResourceCache.getFrameField(frame, 4), top + ResourceCache.getFrameField(frame, 5), frame, g);
		}
		g.setFont(font);
		for (int i = 0; i < lines.length; ++i) {
			int lx = x + indent;
			if ((flags & 0x02) != 0) {
				lx += width - indent - font.stringWidth(lines[i]) >> 1;
			}
			g.drawString(lines[i], lx, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
