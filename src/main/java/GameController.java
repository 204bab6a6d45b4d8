import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Application controller: the full-screen canvas, the render loop, the
 * event queue and the record stores.
 *
 * <p>Everything is static; the one instance is the canvas. Three threads
 * run besides the MIDlet's own:</p>
 * <ul>
 *   <li>the render loop ({@link #run()}): swaps in the screen requested by
 *       {@link #setScreen(BaseScreen)}, delivers queued keys, advances the
 *       current screen and paints it into a persistent off-screen image,
 *       about every 40 ms;</li>
 *   <li>the event thread: hands the events of {@link #sendEvent(int, Object)}
 *       one by one, in order, to {@link GameMenu#handleEvent(int, Object)};</li>
 *   <li>the loader: runs {@link GameMenu#changeState(int)} state 1, which
 *       waits for the event thread and the screens.</li>
 * </ul>
 */
public final class GameController extends Canvas implements Runnable {
	/** The running MIDlet; set by {@link RMIDlet} before {@link #setState(int)}. */
	public static MIDlet midlet;
	/** The canvas: the one instance. */
	private static GameController canvas;
	/** The controller that handles the events. */
	private static GameMenu menu;
	/** The screen the loop drives ({@code null} = none). */
	private static volatile BaseScreen current;
	/** The screen requested by {@link #setScreen(BaseScreen)}. */
	private static BaseScreen pending;
	/** Whether {@link #pending} waits to be swapped in. */
	private static boolean swap;
	/** The screen that has sent its event through {@link #sendEndEvent(int, BaseScreen)}. */
	private static BaseScreen fired;
	/** Whether the loop and the event thread keep running. */
	private static volatile boolean running;
	/** Queued events: number ({@link Integer}) and argument, in pairs. */
	private static final Vector events = new Vector();
	/** Queued keys: a press as its code, a release as minus its code. */
	private static final int[] keys = new int[32];
	/** Number of queued keys. */
	private static int keyCount;
	/** Off-screen image the screens paint into; never cleared between frames of one screen. */
	private static Image buffer;

	/** Creates the full-screen canvas; the mode is set before the size is first read. */
	private GameController() {
		setFullScreenMode(true);
	}

	/**
	 * Changes the application state.
	 * <ol>
	 *   <li>First start: initialises the resource cache, shows the canvas,
	 *       sets the {@link BaseScreen} sizes (before any screen class
	 *       loads), creates the {@link GameMenu}, starts the loop and the
	 *       event thread, and runs the startup load on its own thread.</li>
	 *   <li>Pause.</li>
	 *   <li>Resume: shows the canvas again.</li>
	 * </ol>
	 *
	 * @param state 1, 2 or 3
	 */
	public static void setState(int state) {
		if (state == 1) {
			ResourceCache.init();
			canvas = new GameController();
			Display.getDisplay(midlet).setCurrent(canvas);
			BaseScreen.screenWidth = canvas.getWidth();
			BaseScreen.screenHeight = canvas.getHeight();
			BaseScreen.screenSize = Math.max(BaseScreen.screenWidth, BaseScreen.screenHeight);
			buffer = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight);
			menu = new GameMenu();
			running = true;
			new Thread(canvas).start();
			new Thread() {
				public void run() {
					dispatchEvents();
				}
			}.start();
			new Thread() {
				public void run() {
					menu.changeState(1);
				}
			}.start();
		} else if (menu != null) {
			if (state == 3) {
				Display.getDisplay(midlet).setCurrent(canvas);
			}
			menu.changeState(state);
		}
	}

	/** Stops the sound and the threads (the MIDlet is being destroyed). */
	public static void shutdown() {
		if (menu != null) {
			menu.changeState(4);
		}
		running = false;
		synchronized (events) {
			events.notify();
		}
	}

	/** Leaves the program: {@link #shutdown()}, then tells the platform the MIDlet is gone. */
	public static void exitGame() {
		shutdown();
		midlet.notifyDestroyed();
	}

	/**
	 * Requests a screen. The loop swaps it in at the start of its next
	 * frame; only then does {@link #currentScreen()} return it.
	 *
	 * @param screen the screen, or {@code null} for none
	 */
	public static synchronized void setScreen(BaseScreen screen) {
		pending = screen;
		swap = true;
	}

	/**
	 * Sends the event that ends a screen: only while the screen is
	 * current, and once until another screen is swapped in.
	 *
	 * @param event event number
	 * @param src   the screen that ends
	 */
	public static synchronized void sendEndEvent(int event, BaseScreen src) {
		if (src == current && src != fired) {
			fired = src;
			sendEvent(event, src);
		}
	}

	/** @return the screen the loop drives, or {@code null} */
	public static BaseScreen currentScreen() {
		return current;
	}

	/**
	 * Queues an event for the event thread.
	 *
	 * @param event event number
	 * @param arg   argument passed on to the handler (may be {@code null})
	 */
	public static void sendEvent(int event, Object arg) {
		synchronized (events) {
			events.addElement(new Integer(event));
			events.addElement(arg);
			events.notify();
		}
	}

	/** Body of the event thread: takes the events in order and handles them. */
	private static void dispatchEvents() {
		while (running) {
			int event;
			Object arg;
			synchronized (events) {
				while (running && events.isEmpty()) {
					try {
						events.wait();
					} catch (InterruptedException ie) {
					}
				}
				if (!running) {
					return;
				}
				event = ((Integer) events.elementAt(0)).intValue();
				arg = events.elementAt(1);
				events.removeElementAt(0);
				events.removeElementAt(0);
			}
			try {
				menu.handleEvent(event, arg);
			} catch (Exception e) {
				// One failing event must not stop the queue.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads record 1 of a record store.
	 *
	 * @param name record store name
	 * @return the record's bytes
	 * @throws RecordStoreException when the store or the record does not exist
	 */
	public static byte[] loadRecord(String name) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Writes record 1 of a record store, creating the store if needed.
	 *
	 * @param data bytes to store
	 * @param name record store name
	 * @throws RecordStoreException when the store cannot be written
	 */
	public static void saveRecord(byte[] data, String name) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Deletes a record store.
	 *
	 * @param name record store name
	 * @throws RecordStoreException when the store does not exist
	 */
	public static void deleteRecord(String name) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	/**
	 * The render loop: one frame about every 40 ms while running.
	 */
	public void run() {
		Graphics g = buffer.getGraphics();
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			try {
				frame(g, (int) (now - last));
			} catch (Exception e) {
				// A failing frame is reported; the next one runs.
				e.printStackTrace();
			}
			last = now;
			repaint();
			serviceRepaints();
			long wait = 40 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * One frame: swap in the requested screen, deliver the keys, advance
	 * and paint the screen, then its soft-key labels.
	 *
	 * @param g  graphics of the off-screen image
	 * @param dt time since the previous frame in ms
	 */
	private static void frame(Graphics g, int dt) {
		int w = BaseScreen.screenWidth;
		int h = BaseScreen.screenHeight;
		synchronized (GameController.class) {
			if (swap) {
				swap = false;
				if (pending != current) {
					// A new screen starts on black; a MessageBox repaints its parent once, a
					// Transition restarts its timer.
					fired = null;
					g.setClip(0, 0, w, h);
					g.setColor(0);
					g.fillRect(0, 0, w, h);
					if (pending instanceof MessageBox) {
						((MessageBox) pending).reset();
					} else if (pending instanceof Transition) {
						((Transition) pending).reset();
					}
				}
				current = pending;
			}
		}
		BaseScreen screen = current;
		int count;
		int[] queued;
		synchronized (keys) {
			count = keyCount;
			queued = new int[count];
			System.arraycopy(keys, 0, queued, 0, count);
			keyCount = 0;
		}
		if (screen == null) {
			return;
		}
		for (int i = 0; i < count; ++i) {
			if (queued[i] > 0) {
				screen.handleKey(queued[i]);
			} else {
				screen.onKeyReleased(-queued[i]);
				// A box over the game screen forwards the presses to it; the release must
				// reach the game screen too, or the key stays held there.
				if (screen instanceof MessageBox && GameMenu.gameScreen != null) {
					GameMenu.gameScreen.onKeyReleased(-queued[i]);
				}
			}
		}
		screen.advance(dt);
		g.setClip(0, 0, w, h);
		screen.paintBox(g);
		// Soft-key labels sit on the bottom line of the centred 204-pixel panel.
		g.setClip(0, 0, w, h);
		Font font = Font.getFont(32, 0, 0);
		g.setFont(font);
		int y = (h - 204 >> 1) + 204 - 2;
		for (int slot = 0; slot < 2; ++slot) {
			String label = screen.labels[slot];
			if (label != null) {
				int lw = font.stringWidth(label);
				int x = slot == 0 ? 2 : w - 2 - lw;
				g.setColor(0);
				g.fillRect(x - 2, y - font.getHeight(), lw + 4, font.getHeight());
				g.setColor(0xFFFFFF);
				g.drawString(label, x, y, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	/** Draws the off-screen image. */
	protected void paint(Graphics g) {
		if (buffer != null) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Queues a key press. */
	protected void keyPressed(int keyCode) {
		queueKey(mapKey(keyCode));
	}

	/** Queues a key release. */
	protected void keyReleased(int keyCode) {
		queueKey(-mapKey(keyCode));
	}

	/**
	 * Adds a key to the queue; a full queue drops it.
	 *
	 * @param key mapped code, negative for a release, {@code 0} = none
	 */
	private static void queueKey(int key) {
		synchronized (keys) {
			if (key != 0 && keyCount < keys.length) {
				keys[keyCount++] = key;
			}
		}
	}

	/**
	 * Maps a device key code: digits 0-9 to 10-19 (before game actions,
	 * since phones give digits game actions too), left soft key to 5,
	 * right soft key to 6, up, down, left, right and fire to 1, 2, 3, 4, 7.
	 *
	 * @param keyCode device key code
	 * @return the mapped code, {@code 0} for a key the game does not use
	 */
	private int mapKey(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0 + 10;
		}
		if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
			return 5;
		}
		if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
			return 6;
		}
		try {
			switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
			case FIRE:
				return 7;
			default:
				return 0;
			}
		} catch (IllegalArgumentException iae) {
			return 0;
		}
	}
}
