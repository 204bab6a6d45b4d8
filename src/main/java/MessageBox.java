import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Overlay screen that displays a stack of {@link MenuItem} rows
 * with optional scrolling and arrow hints, drawn over a parent
 * {@link BaseScreen}.
 *
 * <p>The box scrolls in steps of 20 pixels when the content exceeds
 * the visible area, and can show a header frame and a row of symbols
 * around the first item.</p>
 *
 * <p>When {@link #drawBorder} is {@code false}, the box is rendered
 * without background and border. When {@link #forwardKeys} is
 * {@code true}, key events are forwarded to the parent.</p>
 */
public final class MessageBox extends BaseScreen {
	/**
	 * Frame index of the scroll-up arrow, or {@code -1} if none.
	 * Drawn at the top of the content area when scrolled down.
	 */
	private final int upArrow;
	/**
	 * Frame index of the scroll-down arrow, or {@code -1} if none.
	 * Drawn at the bottom of the content area while more content follows.
	 */
	private final int downArrow;
	/** Menu items rendered vertically inside the box. */
	private MenuItem[] items;
	/** Parent screen painted behind this box (may be {@code null}). */
	private BaseScreen parent;
	/**
	 * Prevents redundant parent repaints. Reset by {@link #reset()}
	 * so the parent is painted again once.
	 */
	private boolean parentPainted;
	/** Content area height. */
	public int height;
	/** Content area width (widest item width). */
	public int width;
	/**
	 * Y-offset from the top of the content rectangle to the point where
	 * item drawing begins. When scrolling is needed this equals the
	 * up-arrow clearance, otherwise 0.
	 */
	private int topOffset;
	/** Visible height of the scrollable item area. */
	private int viewHeight;
	/**
	 * Current vertical scroll position in pixels. Items are drawn at
	 * {@code screenY - scrollY}.
	 */
	private int scrollY;
	/**
	 * Maximum scroll offset. Zero when all content fits within
	 * {@link #viewHeight}. Set by {@link #layout()} and
	 * {@link #setMarkers(byte[], byte)}.
	 */
	private int maxScroll;
	/** Content height used by {@link #setMarkers(byte[], byte)} to compute {@link #maxScroll}. */
	public int contentHeight;
	/** {@code true} when the box was created with a text message. */
	private boolean hasMessage;
	/** When {@code false}, no background and border are drawn. */
	public boolean drawBorder;
	/**
	 * When {@code true}, key events are passed on to {@link #parent} in
	 * {@link #handleKey(int)}, followed by two {@link BaseScreen#advance(int)}
	 * calls, and the dismiss keys do not close the box.
	 */
	public boolean forwardKeys;
	/** When {@code true}, the parent is painted on every frame. */
	public boolean forceParentPaint;
	/**
	 * Symbol levels drawn in a row below the first item. Each positive
	 * entry draws one symbol.
	 */
	private byte[] markers;
	/**
	 * Offset added to frame 393 for the header frame drawn above the
	 * first item; {@code -1} when unset.
	 */
	private byte markerIndex;
	/**
	 * Symbol shapes, each a list of {@code (relX, relY, frameIndex)} triples.
	 */
	private static short[][] symbolParts = new short[][] { new short[] { -7, 0, 384 }, new short[] { -7, 0, 384, -4, 1, 392 }, new short[] { -7, 0, 384, -4, 3, 392, -4, 1, 392 }, new short[] { -7, 0, 386 }, new short[] { -7, 0, 386, -4, 1, 392 }, new short[] { -7, 0, 386, -4, 3, 392, -4, 1, 392 }, new short[] { -7, 0, 387 }, new short[] { -7, 0, 387, -4, 1, 392 }, new short[] { -7, 0, 387, -4, 3, 392, -4, 1, 392 }, new short[] { -7, 0, 388 }, new short[] { -7, 0, 388, -5, 1, 392 }, new short[] { -7, 0, 388, -5, 3, 392, -5, 1, 392 }, new short[] { -6, 0, 385 } };

	/**
	 * Constructs a new message box with the given items and height.
	 *
	 * @param items   array of menu items to render
	 * @param height  content area height
	 * @param parent  screen painted behind this box (may be {@code null})
	 * @param message text content ({@code null} = none)
	 */
	public MessageBox(MenuItem[] items, int height, BaseScreen parent,
			String message) {
		drawBorder = true;
		forwardKeys = false;
		forceParentPaint = false;
		hasMessage = false;
		maxScroll = 0;
		scrollY = 0;
		// A markerIndex of -1 keeps the header heights out of the first layout.
		markerIndex = (byte) -1;
		upArrow = Config.boxUpArrow;
		downArrow = Config.boxDownArrow;
		parentPainted = false;
		this.parent = parent;
		this.items = items;
		this.height = height;
		viewHeight = height;
		layout();
		if (message != null) {
			setText(message, 0);
			hasMessage = true;
		}
	}

	/**
	 * Calculates the layout dimensions based on the current items and
	 * enables scrolling if the content exceeds the available height.
	 * Sets {@link #topOffset}, {@link #viewHeight} and {@link #maxScroll}.
	 */
	public final void layout() {
		int maxW = 0;
		for (int i = 0; i < items.length; ++i) {
			if (maxW < items[i].width) {
				maxW = items[i].width;
			}
		}
		int totalH = 0;
		for (int i = 0; i < items.length; ++i) {
			totalH += items[i].height + 2;
		}
		// Removes the gap after the last item. Example: heights 10 and 12 give 10+2+12 = 24.
		totalH -= 2;
		if (markerIndex >= 0) {
			totalH += ResourceCache.getFrameField(384, 3);
			totalH += ResourceCache.getFrameField(393, 3);
		}
		Font font = Font.getFont(32, 0, 0);
		// Font.getFont(32, 0, 0) is the monospace face, plain style, medium size.
		final int extra = 4 + font.getHeight();
		// Caps the height so the box plus two font-line margins fit in 204 pixels. Example: font
		// height 16 gives extra 20 and a cap of 160.
		if (height + 4 > 204 - extra * 2) {
			height = 204 - extra * 2 - 4;
		}
		width = maxW;
		topOffset = 0;
		viewHeight = height;
		int upH = 0;
		if (upArrow != -1) {
			upH = ResourceCache.getFrameField(upArrow, 3) + 2;
		}
		int downH = 0;
		if (downArrow != -1) {
			downH = ResourceCache.getFrameField(downArrow, 3) + 2;
		}
		// Arrow space is reserved only when scrolling is needed. Example: totalH 200, height 160
		// and two 10-pixel arrows give viewHeight 140 and maxScroll 60.
		if (totalH > viewHeight) {
			topOffset += upH;
			viewHeight -= upH + downH;
			maxScroll = totalH - viewHeight;
		} else {
			maxScroll = 0;
		}
	}

	/**
	 * Scrolls the content down by 20 pixels, clamped to {@link #maxScroll}.
	 */
	public final void scrollDown() {
		if (scrollY + 20 > maxScroll) {
			scrollY = maxScroll;
		} else {
			scrollY += 20;
		}
	}

	/**
	 * Scrolls the content up by 20 pixels, clamped to zero.
	 */
	public final void scrollUp() {
		if (scrollY - 20 < 0) {
			scrollY = 0;
		} else {
			scrollY -= 20;
		}
	}

	/**
	 * Handles keyboard input for scrolling and dismissal.
	 * <p>
	 * Keys 1/2 scroll up/down. Keys 5/7/15 dismiss the box unless
	 * {@link #forwardKeys} is set; key 6 always dismisses it. Dismissing
	 * returns to the parent screen. When {@link #forwardKeys} is set,
	 * the key is also passed on to the parent.
	 * </p>
	 *
	 * @param key key code
	 */
	public final void handleKey(int key) {
		switch (key) {
		case 1:
			scrollUp();
			break;
		case 2:
			scrollDown();
			break;
		case 5:
		case 7:
		case 15:
			if (BattleMap.askingQuestion) {
				BattleMap.answerQuestion(true);
			}
			// With forwardKeys set, the box stays open and the key goes on to the parent below.
			if (forwardKeys || key == 6 && !hasMessage) {
				break;
			}
			BattleMap.messageClosed();
			if (parent != null) {
				// Resetting the scroll makes a reopened box start at the top.
				scrollY = 0;
				GameController.setScreen(parent);
			}
			break;
		case 6:
			if (BattleMap.askingQuestion) {
				BattleMap.answerQuestion(false);
			}
			BattleMap.messageClosed();
			if (parent != null) {
				scrollY = 0;
				GameController.setScreen(parent);
			}
			break;
		default:
			break;
		}
		// forwardKeys requires a non-null parent.
		if (forwardKeys) {
			parent.handleKey(key);
			parent.advance(0);
			parent.advance(0);
		}
	}

	/**
	 * Resets the parent-paint flag so that the parent will be
	 * repainted once by {@link #paintBox(Graphics)}.
	 */
	public final void reset() {
		if (parent != null) {
			parentPainted = false;
		}
	}

	/**
	 * Renders the content area (arrows + items + markers) at the
	 * given base coordinates.
	 * <p>
	 * Arrows (if scrolling is needed) are drawn at the top and bottom
	 * edges. The item area is clipped to
	 * {@code (x, y+topOffset, width, viewHeight)} and each item is
	 * drawn via {@link MenuItem#draw(Graphics, int, int)}.
	 * When {@link #markers} is non-null, a header frame is drawn before
	 * the first item and a centred row of symbols after it.
	 * </p>
	 *
	 * @param g graphics context
	 * @param x left edge of the content rectangle
	 * @param y top edge of the content rectangle
	 */
	public final void drawContent(Graphics g, int x, int y) {
		// The first clip spans the whole content area so the arrows can be drawn.
		g.setClip(x, y, width, height);
		if (maxScroll > 0) {
			if (upArrow != -1 && scrollY > 0) {
				ResourceCache.drawFrame(
						x + (width >> 1)
								+ ResourceCache.getFrameField(upArrow, 4)
								- (ResourceCache.getFrameField(upArrow, 2) >> 1),
						y + ResourceCache.getFrameField(upArrow, 5), upArrow, g);
			}
			if (downArrow != -1 && scrollY < maxScroll) {
				ResourceCache.drawFrame(
						x + (width >> 1)
								+ ResourceCache.getFrameField(downArrow, 4)
								- (ResourceCache.getFrameField(downArrow, 2) >> 1),
						y + height
								- ResourceCache.getFrameField(downArrow, 5)
								- ResourceCache.getFrameField(downArrow, 3),
						downArrow, g);
			}
		}
		// Items are clipped to the scroll viewport, so partly scrolled items are cut off.
		g.setClip(x, y + topOffset, width, viewHeight);
		int lineY = y + topOffset;
		for (int i = 0; i < items.length; ++i) {
			if (markers != null && i == 0) { // header frame above the first item
				int iconX = x + (width >> 1);
				int iconY = lineY - scrollY;
				int iconIdx = 393 + markerIndex;
				ResourceCache.drawFrame(iconX, iconY, iconIdx, g);
				// Advances by frame 393's height whatever variant was drawn.
				lineY += ResourceCache.getFrameField(393, 3);
			}
			// Flag 0x02 centres the item horizontally.
			int ix = (items[i].flags & 0x02) != 0 ? x
					+ (width - items[i].width >> 1)
					: x;
			items[i].draw(g, ix, lineY - scrollY);
			lineY += items[i].height + 2;
			if (markers != null && i == 0) {
				int activeCount = 0;
				for (int m = 0; m < markers.length; ++m) {
					if (markers[m] > 0) {
						++activeCount;
					}
				}
				if (activeCount != 0) {
					final int stride = 3 + ResourceCache.getFrameField(386, 2);
					// Centres the row. Example: width 100 and stride 13 with three symbols give
					// (100-26+1)>>1 = 37, so symbols sit at 37, 50 and 63.
					int markerX = x + (width - stride * (activeCount - 1) + 1 >> 1);
					int markerY = lineY - scrollY;
					for (int m = 0; m < markers.length; ++m) {
						if (markers[m] >= 1) {
							// Each slot has three shapes, chosen by level 1–3. Example: slot 1 at
							// level 2 is shape 4. Slot 4 has only shape 12.
							drawSymbol(markerX, markerY, 0 + m * 3 + markers[m] - 1, g);
							markerX += stride;
						}
					}
				}
				// The row takes frame 384's height, as layout counts it.
				lineY += ResourceCache.getFrameField(384, 3);
			}
		}
	}

	/** Paints the parent if needed, then the centred box and its content. */
	public final void paintBox(Graphics g) {
		// forceParentPaint requires a non-null parent.
		if (forceParentPaint) {
			parent.paintBox(g);
		}
		// Otherwise the parent is painted once per reset, and the code relies on its pixels
		// staying on screen.
		if (parent != null && !parentPainted) { // parent not painted yet since the last reset
			parent.paintBox(g);
			parentPainted = true;
		}
		int boxW = width + 4;
		int boxH = height + 8;
		// Centres the box in a 176×204 area. Example: width 100 gives (176-100)>>1 - 2 = 36 past
		// originX.
		int boxX = BattleMap.panelX + (176 - width >> 1) - 2;
		int boxY = BattleMap.panelY + (204 - height >> 1) - 2;
		g.setClip(boxX, boxY, boxW, boxH);
		if (drawBorder) {
			g.setColor(0); // solid black background
			g.fillRect(boxX, boxY, boxW, boxH);
			g.setColor(9013640);
			g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
		}
		g.setColor(16777215);
		drawContent(g, boxX + 2, boxY + 2);
	}

	/**
	 * Sets the symbol levels and the header frame variant, and updates
	 * the scroll configuration.
	 *
	 * @param markers    symbol levels
	 * @param variantIdx offset of the header frame from frame 393
	 */
	public final void setMarkers(byte[] markers, byte variantIdx) {
		this.markers = markers;
		markerIndex = variantIdx;
		// contentHeight must be set before this call. Each call adds frame 384's height to
		// viewHeight again.
		viewHeight += ResourceCache.getFrameField(384, 3);
		if (contentHeight > viewHeight) {
			maxScroll = contentHeight - viewHeight;
		} else {
			maxScroll = 0;
		}
	}

	/**
	 * Draws a symbol at the given coordinates.
	 * The {@code symbolIdx} indexes into {@link #symbolParts} to select
	 * the shape; each entry is a list of
	 * {@code (relX, relY, frameIndex)} triples drawn via
	 * {@link ResourceCache#drawFrame(int, int, int, Graphics)}.
	 *
	 * @param x         screen x of the symbol
	 * @param y         screen y of the symbol
	 * @param symbolIdx index into {@link #symbolParts} (0–12)
	 * @param g         graphics context
	 */
	public static final void drawSymbol(int x, int y, int symbolIdx,
			Graphics g) {
		for (int i = 0; i < symbolParts[symbolIdx].length; i += 3) {
			ResourceCache.drawFrame(x + symbolParts[symbolIdx][i],
					y + symbolParts[symbolIdx][i + 1],
					symbolParts[symbolIdx][i + 2], g);
		}
	}
}
