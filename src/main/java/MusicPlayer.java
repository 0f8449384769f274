/*
 * Loads two MIDI tracks from the /mid/ resources into a shared static array of looping players.
 * selectTrack then plays one track at a time, releasePlayer and releaseAll stop tracks, and
 * closeAll frees all players for good.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
	static String[] midiFiles = { "menu.mid", "bg.mid" };
	static String[] mimeTypes = { "audio/midi", "audio/midi" };
	private static Player[] players = new Player[2];
	static boolean soundEnabled = true;
	static boolean musicEnabled = true;

	public MusicPlayer() {
		for (int i = 0; i < players.length; i++) {
			InputStream resourceAsStream = getClass().getResourceAsStream("/mid/" + midiFiles[i]);
			try {
				players[i] = Manager.createPlayer(resourceAsStream, mimeTypes[i]);
				players[i].realize();
				// A loop count of -1 repeats the track until it is stopped.
				players[i].setLoopCount(-1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Stops the other track and starts this one, unless sound is off.
	public static void selectTrack(int track) {
		for (int i = 0; i < players.length; i++) {
			if (i != track) {
				// Any exception here is swallowed, including for a slot the constructor left null.
				releasePlayer(i);
			}
		}
		if (soundEnabled) {
			try {
				players[track].start();
			} catch (Exception ex) {
			}
		}
	}

	public static final void releasePlayer(int index) {
		try {
			players[index].stop();
			// Deallocate frees media resources, and a later start can acquire them again.
			players[index].deallocate();
		} catch (Exception ex) {
		}
	}

	public static final void releaseAll() {
		for (int i = 0; i < players.length; i++) {
			releasePlayer(i);
		}
	}

	public static final void closeAll() {
		for (int i = 0; i < players.length; i++) {
			// Skips slots whose creation failed.
			if (players[i] != null) {
				players[i].close();
			}
		}
	}
}
