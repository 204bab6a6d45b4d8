import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu screen: a title, a scrolling list of {@link MenuItem} entries, an
 * optional footer line and two soft-key commands.
 *
 * <p>Entries are either content (text or pictures) or selectable, each
 * selectable entry carrying a command. Commands: {@code 0} activates the
 * selected entry, {@code 1} shows {@link #createScreen(int)} of its
 * argument, {@code 2} and above are sent to {@link GameMenu#handleEvent}
 * through {@link GameController#sendEvent(int, Object)} with this screen
 * as the argument. An entry with command {@code -1} runs soft key 0's
 * command. A value entry shows Off/On and toggles with left, right and
 * fire before its command runs.</p>
 *
 * <p>Keys: up/down (2/8) move the selection over enabled entries, or
 * scroll when there is none further; fire (5) selects; the soft keys
 * run their commands.</p>
 */
public final class Config extends BaseScreen {
	/** Frame of the list's up arrow ({@code -1} = none). */
	public static int upArrowFrame = -1;
	/** Frame of the list's down arrow ({@code -1} = none). */
	public static int downArrowFrame = -1;
	/** Up arrow frame for {@link MessageBox}: the list arrow when the last screen was built. */
	public static int boxUpArrow = -1;
	/** Down arrow frame for {@link MessageBox}: the list arrow when the last screen was built. */
	public static int boxDownArrow = -1;
	/** Controller that paints backgrounds and adds the dynamic entries. */
	private static GameMenu boundMenu;
	/** Font of the title, the list and the soft keys. */
	private static final Font font = Font.getFont(32, 0, 0);
	/** Height of the title line and of the soft-key line. */
	private static final int LINE = font.getHeight() + 4;
	/** Command of a content entry: not selectable. */
	private static final int CONTENT = -2;
	/** Title string ids of the screens 0..17. */
	private static final short[] titles = { 43, 5, 16, 6, 7, 4, 66, 66, 66, 187, 60, 49, 59, 19, 20, 187, 48, 44 };
	/** Width that entries wrap to. */
	public int itemWidth;
	/** Index of the selected entry, {@code -1} for none. */
	public int selectedIndex = -1;
	/** Screen code: -1 language list, 0..17 see {@link #createScreen(int)}. */
	private final int code;
	/** Title drawn in the top line. */
	private final String title;
	/** The entries. */
	private MenuItem[] items = new MenuItem[24];
	/** Text of each entry, kept to rebuild it. */
	private String[] texts = new String[24];
	/** Command of each entry, {@link #CONTENT} for content. */
	private int[] commands = new int[24];
	/** Argument of each entry's command. */
	private int[] args = new int[24];
	/** Value of each entry: {@code -1} none, else 0 off / 1 on. */
	private int[] values = new int[24];
	/** Whether each entry can be selected. */
	private boolean[] enabled = new boolean[24];
	/** Number of entries. */
	private int count = 0;
	/** Commands of soft keys 0 and 1 ({@code -1} = none). */
	private final int[] slotCodes = { -1, -1 };
	/** Arguments of the soft-key commands. */
	private final int[] slotArgs = new int[2];
	/** Footer line below the list, or {@code null}. */
	private MenuItem footer;
	/** Vertical scroll offset of the list in pixels. */
	private int scrollY = 0;

	/**
	 * Creates an empty menu.
	 *
	 * @param title title text
	 * @param code  screen code passed to {@link GameMenu#paint(Graphics, int)}
	 */
	public Config(String title, int code) {
		this.title = title;
		this.code = code;
		itemWidth = screenWidth - 44;
	}

	/**
	 * Sets the controller that paints backgrounds and fills screens.
	 *
	 * @param menu the controller
	 */
	public static void bindMenu(GameMenu menu) {
		boundMenu = menu;
	}

	/**
	 * Builds a menu screen: its title, static entries and commands, then
	 * the dynamic entries of {@link GameMenu#fillMenuItems(Config, int)}.
	 * 0 main menu, 1 options, 2 sound prompt, 3 help, 4 about, 5 mode
	 * choice, 6-8 story, 9 and 15 headquarters, 10 mission failed,
	 * 11 mission complete, 12 promotion or award, 13 status, 14 unit,
	 * 16 briefing, 17 level list.
	 *
	 * @param code screen code
	 * @return the new screen
	 */
	public static Config createScreen(int code) {
		Config c = new Config(ResourceCache.getString(titles[code]), code);
		switch (code) {
		case 0:
			c.add(1, 27, 0);
			c.add(4, 22, 0);
			c.add(5, 1, 1);
			c.add(6, 15, 0);
			c.add(7, 1, 4);
			c.add(8, 9, 0);
			c.command(0, 0, 0, 0);
			break;
		case 1:
			c.add(10, 2, 0);
			c.setValue(0, 0);
			c.command(0, 0, 0, 0);
			c.command(1, 2, 1, 0);
			break;
		case 2:
			c.add(13, 6, 0);
			c.add(15, 7, 0);
			c.command(0, 0, 0, 0);
			break;
		case 4:
			c.addItem(new MenuItem("", c.itemWidth, 2));
		case 3:
		case 5:
			c.command(1, 2, 1, 0);
			break;
		case 7:
			c.command(1, 4, 21, 0);
		case 6:
		case 8:
			c.command(0, 3, 1, 15);
			break;
		case 9:
		case 15:
			c.add(17, 17, 0);
			c.add(18, 18, 0);
			c.add(42, 1, 17);
			c.add(19, 1, 13);
			c.add(20, 1, 14);
			c.add(22, 1, 0);
			c.command(0, 0, 0, 0);
			break;
		case 10:
			c.command(0, 41, 14, 0);
			c.command(1, 22, 1, 0);
			break;
		case 11:
			c.command(0, 3, 20, 0);
			break;
		case 12:
			c.command(0, 3, 19, 0);
			break;
		case 16:
			c.command(0, 23, 14, 0);
		case 13:
		case 14:
			c.command(1, 2, 1, 15);
			break;
		case 17:
			// Levels reached so far, in level order, so that the selected index is the level.
			for (int i = 0; i <= BattleMap.selectedUnit && i < 14; ++i) {
				c.addItem(new MenuItem(ResourceCache.formatString(186, new String[] { "" + (i + 1) }), c.itemWidth, 2), 12);
			}
			c.setSelected(c.count - 1);
			c.command(0, 0, 0, 0);
			c.command(1, 2, 1, 15);
			break;
		default:
			break;
		}
		if (boundMenu != null) {
			boundMenu.fillMenuItems(c, code);
		}
		boxUpArrow = upArrowFrame;
		boxDownArrow = downArrowFrame;
		return c;
	}

	/** Adds a selectable entry showing string {@code textId}. */
	private void add(int textId, int command, int arg) {
		texts[count] = ResourceCache.getString(textId);
		addItem(new MenuItem(texts[count], itemWidth, 2), command);
		args[count - 1] = arg;
	}

	/** Sets a soft-key command whose label is string {@code textId}. */
	private void command(int slot, int textId, int command, int arg) {
		addCommand(slot, ResourceCache.getString(textId), command, arg);
	}

	/**
	 * Sets the command of a soft key and its label.
	 *
	 * @param slot    {@code 0} left, {@code 1} right
	 * @param label   label text
	 * @param command command
	 * @param arg     command argument (the screen code for command 1)
	 */
	public void addCommand(int slot, String label, int command, int arg) {
		slotCodes[slot] = command;
		slotArgs[slot] = arg;
		setText(label, slot);
	}

	/**
	 * Adds a selectable entry. The first one added becomes selected.
	 *
	 * @param item    the entry
	 * @param command its command, {@code -1} for soft key 0's
	 */
	public void addItem(MenuItem item, int command) {
		items[count] = item;
		commands[count] = command;
		args[count] = -1;
		values[count] = -1;
		enabled[count] = command != CONTENT;
		++count;
		if (selectedIndex == -1 && command != CONTENT) {
			selectedIndex = count - 1;
		}
	}

	/**
	 * Adds a content entry that cannot be selected.
	 *
	 * @param item the entry
	 */
	public void addItem(MenuItem item) {
		addItem(item, CONTENT);
	}

	/**
	 * Sets the footer line drawn below the list.
	 *
	 * @param text  footer text
	 * @param frame icon drawn before the text, {@code -1} for none
	 */
	public void addLabel(String text, int frame) {
		footer = new MenuItem(text, itemWidth, 2, frame < 0 ? null : new int[] { frame });
	}

	/**
	 * Removes an entry; the entries after it move up.
	 *
	 * @param index entry index
	 */
	public void removeItem(int index) {
		--count;
		for (int i = index; i < count; ++i) {
			items[i] = items[i + 1];
			texts[i] = texts[i + 1];
			commands[i] = commands[i + 1];
			args[i] = args[i + 1];
			values[i] = values[i + 1];
			enabled[i] = enabled[i + 1];
		}
		if (selectedIndex > index) {
			--selectedIndex;
		} else if (selectedIndex == index) {
			reselect(index);
		}
	}

	/**
	 * Selects an entry and scrolls it into view.
	 *
	 * @param index entry index
	 */
	public void setSelected(int index) {
		selectedIndex = index;
		if (index >= 0) {
			int top = 0;
			for (int i = 0; i < index; ++i) {
				top += items[i].height + 2;
			}
			if (top < scrollY) {
				scrollY = top;
			}
			if (top + items[index].height > scrollY + viewHeight()) {
				scrollY = top + items[index].height - viewHeight();
			}
		}
	}

	/**
	 * Makes an entry a value entry showing Off or On.
	 *
	 * @param index entry index
	 * @param value {@code 0} off, {@code 1} on
	 */
	public void setValue(int index, int value) {
		values[index] = value;
		rebuild(index);
	}

	/**
	 * @param index entry index
	 * @return the entry's value, {@code -1} when it is no value entry
	 */
	public int getValue(int index) {
		return values[index];
	}

	/**
	 * Enables or disables an entry; a disabled entry is drawn grey and
	 * skipped by the selection.
	 *
	 * @param index entry index
	 * @param on    {@code true} to enable
	 */
	public void setEnabled(int index, boolean on) {
		enabled[index] = on && commands[index] != CONTENT;
		if (!on && selectedIndex == index) {
			reselect(index);
		}
	}

	/** Selects the first enabled entry from {@code index} on, else the last one before it. */
	private void reselect(int index) {
		int next = find(index, 1);
		setSelected(next >= 0 ? next : find(index - 1, -1));
	}

	/**
	 * @return the first enabled entry from {@code start} on in direction
	 *         {@code dir}, or {@code -1}
	 */
	private int find(int start, int dir) {
		for (int i = start; i >= 0 && i < count; i += dir) {
			if (enabled[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces the text of an entry.
	 *
	 * @param index entry index
	 * @param text  new text
	 */
	public void setText(int index, String text) {
		texts[index] = text;
		rebuild(index);
	}

	/** Rebuilds an entry from its text and, for a value entry, its value. */
	private void rebuild(int i) {
		if (texts[i] == null) {
			texts[i] = "";
		}
		String text = values[i] < 0 ? texts[i] : texts[i] + ": " + ResourceCache.getString(values[i] == 0 ? 12 : 11);
		items[i] = new MenuItem(text, itemWidth, items[i].flags);
	}

	/** Height of the list area between the title line and the footer and soft-key line. */
	private int viewHeight() {
		return 204 - 2 * LINE - (footer == null ? 0 : footer.height + 2);
	}

	/**
	 * Moves the selection to the next enabled entry in a direction, or
	 * scrolls by 20 pixels when there is none.
	 */
	private void move(int dir) {
		int next = find(selectedIndex + dir, dir);
		if (next >= 0) {
			setSelected(next);
			return;
		}
		int total = -2;
		for (int i = 0; i < count; ++i) {
			total += items[i].height + 2;
		}
		scrollY = Math.max(0, Math.min(scrollY + 20 * dir, total - viewHeight()));
	}

	/** Runs the selected entry, or soft key 0's command when there is none. */
	private void select() {
		int i = selectedIndex;
		if (i >= 0 && enabled[i]) {
			if (values[i] >= 0) {
				setValue(i, 1 - values[i]);
			}
			if (commands[i] != -1) {
				run(commands[i], args[i]);
				return;
			}
		}
		if (slotCodes[0] > 0) {
			run(slotCodes[0], slotArgs[0]);
		}
	}

	/** Runs a command: 0 select, 1 show screen {@code arg}, 2 and above send an event. */
	private void run(int command, int arg) {
		if (command == 0) {
			select();
		} else if (command == 1) {
			GameController.setScreen(createScreen(arg));
		} else if (command >= 2) {
			GameController.sendEvent(command, this);
		}
	}

	/** Moves, toggles or runs commands; digits 2, 4, 5, 6, 8 act as the arrows and fire. */
	public void handleKey(int key) {
		switch (key) {
		case 1:
		case 12:
			move(-1);
			break;
		case 2:
		case 18:
			move(1);
			break;
		case 3:
		case 4:
		case 14:
		case 16:
			if (selectedIndex >= 0 && values[selectedIndex] >= 0) {
				select();
			}
			break;
		case 7:
		case 15:
			select();
			break;
		case 5:
		case 6:
			run(slotCodes[key - 5], slotArgs[key - 5]);
			break;
		default:
			break;
		}
	}

	/** Paints the background, the title, the list with its arrows and the footer. */
	public void paintBox(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (boundMenu != null) {
			boundMenu.paint(g, code);
		}
		int x = screenWidth - itemWidth >> 1;
		int top = BattleMap.panelY + LINE;
		int view = viewHeight();
		g.setFont(font);
		if (title.length() > 0) {
			int w = font.stringWidth(title);
			g.setColor(0);
			g.fillRect((screenWidth - w >> 1) - 2, BattleMap.panelY + 1, w + 4, LINE - 2);
			g.setColor(0xFFFFFF);
			g.drawString(title, screenWidth - w >> 1, BattleMap.panelY + 2, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(x - 2, top, itemWidth + 4, view);
		int y = top - scrollY;
		int bottom = y;
		for (int i = 0; i < count; ++i) {
			MenuItem item = items[i];
			int ix = (item.flags & 0x02) != 0 ? x + (itemWidth - item.width >> 1) : x;
			// The selected entry gets a bar across the list; the others a black strip behind them.
			g.setColor(i == selectedIndex ? 0x3050A0 : 0);
			if (i == selectedIndex) {
				g.fillRect(x - 2, y - 1, itemWidth + 4, item.height + 2);
			} else {
				g.fillRect(ix - 2, y - 1, item.width + 4, item.height + 2);
			}
			g.setColor(enabled[i] || commands[i] == CONTENT ? 0xFFFFFF : 0x808080);
			item.draw(g, ix, y);
			y += item.height + 2;
			bottom = y - 2;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (footer != null) {
			int fx = x + (itemWidth - footer.width >> 1);
			int fy = top + view + 2;
			g.setColor(0);
			g.fillRect(fx - 2, fy - 1, footer.width + 4, footer.height + 2);
			g.setColor(0xFFFFFF);
			footer.draw(g, fx, fy);
		}
		if (upArrowFrame >= 0 && ResourceCache.frames[upArrowFrame] != null && scrollY > 0) {
			ResourceCache.drawFrame(x + itemWidth + 4 + ResourceCache.getFrameField(upArrowFrame, 4), top + ResourceCache.getFrameField(upArrowFrame, 5), upArrowFrame, g);
		}
		if (downArrowFrame >= 0 && ResourceCache.frames[downArrowFrame] != null && bottom > top + view) {
			ResourceCache.drawFrame(x + itemWidth + 4 + ResourceCache.getFrameField(downArrowFrame, 4), top + view - ResourceCache.getFrameField(downArrowFrame, 3) + ResourceCache.getFrameField(downArrowFrame, 5), downArrowFrame, g);
		}
	}
}
