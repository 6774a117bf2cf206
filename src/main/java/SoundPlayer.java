/*
 * Plays one sound resource each through a prefetched MIDP Player, using AMR for ".amr" names and
 * MIDI otherwise. A static reference tracks the last sound started, and a new sound stops it
 * unless it is still playing and has a higher priority.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

	private static boolean soundEnabled = true;
	private Player player = null;
	private static SoundPlayer current = null;
	private int priority;

	private SoundPlayer(String resource, int prio) {
		// Any failure leaves player null, and then play does nothing for this sound.
		InputStream stream = getClass().getResourceAsStream(resource);
		try {
			String type = "audio/midi";
			if (resource.endsWith(".amr")) {
				type = "audio/amr";
			}
			player = Manager.createPlayer(stream, type);
			player.prefetch();
		} catch (Exception ex) {
		}
		priority = prio;
	}

	public SoundPlayer(String resource) {
		this(resource, 0);
	}

	public SoundPlayer() {
	}

	private void stopPlayer() {
		if (player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
			} catch (Exception ex) {
			}
		}
	}

	public final void play() {
		if (!soundEnabled) {
			return;
		}
		if (player == null) {
			return;
		}
		// Only a running sound with strictly higher priority blocks this one; equal priority
		// replaces it.
		if (current != null && current.player != null
				&& current.player.getState() == Player.STARTED
				&& current.priority > priority) {
			return;
		}
		stopCurrent();
		try {
			player.start();
			current = this;
		} catch (Exception ex) {
		}
	}

	private static void stopCurrent() {
		if (current != null) {
			current.stopPlayer();
			current = null;
		}
	}

	public final void close() {
		try {
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			player.close();
		} catch (Exception ex) {
		}
		// Cleared even when stopping or closing throws, so later play calls return early.
		player = null;
	}
}
