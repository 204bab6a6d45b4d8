import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music player.
 *
 * <p>Keeps the MIDI data of the sound resources (ids 19-26) and plays
 * one of them at a time through a MIDP 2.0 {@link Player}. Several
 * threads call it, so every method is synchronized. A device that
 * cannot play MIDI throws while the player is created or started; that
 * is swallowed, and the on/off state keeps working without sound.</p>
 */
public final class SoundManager {
	/** Sound data by resource id; the resource cache drops its copy after {@link #load(byte[], int)}. */
	private static final byte[][] sounds = new byte[44][];
	/** Whether sound is switched on (off until the player answers the sound prompt). */
	private static boolean enabled = false;
	/** The player of the sound now playing, or {@code null}. */
	private static Player player;

	/** Not instantiable. */
	private SoundManager() {
	}

	/**
	 * Switches sound on or off. Switching off stops the current sound.
	 *
	 * @param on {@code true} to switch sound on
	 */
	public static synchronized void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			stop();
		}
	}

	/** @return {@code true} when sound is switched on */
	public static synchronized boolean isEnabled() {
		return enabled;
	}

	/**
	 * Keeps the data of a sound resource.
	 *
	 * @param data MIDI file bytes ({@code null} = no sound for the id)
	 * @param id   resource id
	 */
	public static synchronized void load(byte[] data, int id) {
		sounds[id] = data;
	}

	/**
	 * Stops the current sound and plays another. Does nothing while sound
	 * is off or when the id has no data (for example {@code -1}).
	 *
	 * @param id    resource id of the sound
	 * @param loops play count: {@code -1} loops forever, {@code 1} plays once
	 */
	public static synchronized void play(int id, int loops) {
		if (!enabled || id < 0 || id >= sounds.length || sounds[id] == null) {
			return;
		}
		stop();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			player.start();
		} catch (Throwable t) {
			// No audio line or no MIDI support: the game goes on silently.
			stop();
		}
	}

	/** Stops and releases the current sound, if any. */
	public static synchronized void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable t) {
			}
			player = null;
		}
	}
}
