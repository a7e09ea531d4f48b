/*
 * Loads MIDI clips from a length-prefixed stream into realized, prefetched players held in static
 * fields shared by every instance; play first stops the current clip, and stop rewinds it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {

	private static Player[] players;

	private static int currentIndex;

	public MidiPlayer() {
	}

	/**
	 * Reads an int count, then for each clip an int byte length and that many bytes; any exception
	 * ends loading silently, leaving later slots null.
	 */
	public void load(DataInputStream is) {
		try {
			currentIndex = -1;

			int size = is.readInt();
			players = new Player[size];

			for (int i = 0; i < size; ++i) {
				byte[] midi = new byte[is.readInt()];
				is.readFully(midi);

				ByteArrayInputStream stream = new ByteArrayInputStream(midi);
				players[i] = Manager.createPlayer(stream, "audio/midi");
				players[i].realize();
				players[i].prefetch();
				stream.close();
			}
		} catch (Exception e) {
		}
	}

	public void play(int index, int playCount) {
		if (currentIndex >= 0) {
			stop();
		}

		// a play count of 0 means loop indefinitely
		if (playCount == 0) {
			// In MMAPI, a loop count of -1 repeats forever.
			playCount = -1;
		}

		try {
			// A started player rejects setLoopCount, so the count is only set when it is idle.
			if (players[index].getState() != Player.STARTED) {
				players[index].setLoopCount(playCount);
			}
			players[index].start();
			currentIndex = index;
		} catch (Exception e) {
		}
	}

	public void stop() {
		if (currentIndex >= 0 && currentIndex < players.length) {
			if (players[currentIndex].getState() == Player.STARTED) {

				try {
					// stop only pauses, so the clip is rewound for its next play
					players[currentIndex].stop();
					players[currentIndex].setMediaTime(0);
				} catch (Exception e) {
				}
			}
		}
	}
}
