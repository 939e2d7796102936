/*
 * Plays numbered sound slots from a table filled by load. Each slot maps to an entry that is
 * either encoded audio, played through one shared Player, or a tone, played with Manager.playTone.
 * play checks MainCanvas settings 0 and 1, decides whether the new sound may interrupt the one
 * running, and applies the chosen volume; setVolume changes it, also on a running player. One
 * SoundPlayer instance is the listener on every Player. Its constructor runs while the class
 * initializes, sets the platform flags and may swap in other volume tables.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
	private static int [] soundSlots = null;
	
	public static boolean isW910i = false;
	public static boolean isZ750i = false;
	public static boolean isNokia6288 = false;
	
	public static byte [] volumeLevels = {
		33, 66, 100
	};
	
	private static int currentVolume = -1;
	public static Object [] sounds;
	private static final String [] mimeSubtypes = {
		"midi",
		"x-wav",
		"mpeg",
		"basic",
		"x-tone-seq",
		"x-mid",
		"x-smaf",
		"amr",
		"amr-wb"
	};
	private static Player currentPlayer;
	public static volatile int currentIndex = -1;
	/**
	 * Declared after volumeLevels and the flags so their initializers run first and the
	 * constructor's replacements are not overwritten.
	 */
	private static final SoundPlayer listener = new SoundPlayer();

	public static final void setVolume (int level) {
		// level runs from 1 to 3; level 2 picks volumeLevels[1], which is 66 in the default table.
		currentVolume = volumeLevels[level - 1];

		if (currentPlayer == null || currentPlayer.getState() != Player.STARTED)
			return;

		VolumeControl control;

		if ((control = (VolumeControl)currentPlayer.getControl("VolumeControl")) != null)
			control.setLevel(currentVolume);
	}
	
	private static final void setLoop (Player player, int slot) throws Exception {
		// Slots 0 and 1 loop without end; every other slot plays once.
		player.setLoopCount(slot <= 1 ? -1 : 1);
	}

	public static final void stopPlayback () {
		releasePlayer();
	}

	private static final void releasePlayer () {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (Exception e) {
				// ignored
			}

			try {
				currentPlayer.deallocate();
			} catch (Exception e) {
				// ignored
			}

			try {
				currentPlayer.close();
			} catch (Exception e) {
				// ignored
			}

			currentPlayer = null;
		}

		currentIndex = -1;
	}

	public static final void play (int slot) {
		if (soundSlots == null || slot < 0 || slot >= soundSlots.length || soundSlots[slot] < 0)
			return;
		
		if (MainCanvas.getSetting(0) == 0)
			return;
		
		byte type;
		
		// When setting 1 is 0, only slots 0 and 1 play; when it is 1, only the others play; any
		// other value allows all.
		if ((type = MainCanvas.getSetting(1)) == 0 && slot > 1 ||
			type == 1 && slot <= 1)
			return;
		
		int soundIndex = soundSlots[slot];

		try {
			// With a player running, the same sound keeps playing, a sound for slot 0 or 1
			// replaces it, and any other sound is dropped.
			if (currentIndex >= 0) {
				if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
					if (soundIndex == currentIndex)
						return;

					if (slot <= 1)
						releasePlayer();
					else return;
				}

				currentIndex = -1;
			}

			if (currentPlayer != null)
				releasePlayer();

			if (sounds [soundIndex] instanceof byte []) {
				currentPlayer = createPlayerFor(soundIndex);

				if (currentPlayer != null)
					setLoop(currentPlayer, slot);

				if (startPlayer(currentPlayer))
					currentIndex = soundIndex;
				else {
					currentIndex = -1;
					currentPlayer.removePlayerListener(listener);
					currentPlayer = null;
				}
			} else {
				// tone entry: note, duration, volume
				short [] tone = (short [])sounds [soundIndex];

				try {
					Manager.playTone(tone [0], tone [1], tone [2]);
				} catch (Exception e) {
					return;
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	private static boolean startPlayer (Player player) {
		if (player != null) {
			try {
				player.prefetch();

				VolumeControl control;

				if (currentVolume >= 0 && (control = (VolumeControl)player.getControl("VolumeControl")) != null)
					control.setLevel(currentVolume);

				player.start();
				return true;
			} catch (Exception e) {
				// ignored
			}
		}

		if (player != null) {
			try {
				player.removePlayerListener(listener);
			} catch (Exception e) {
				// ignored
			}

			try {
				player.close();
			} catch (Exception e) {
				// ignored
			}
		}

		return false;
	}

	private static final Player createPlayerFor (int soundIndex) {
		return createPlayer((byte[])sounds[soundIndex]);
	}

	// the last byte of the data selects the MIME subtype
	private static final Player createPlayer (byte[] data)	{
		Player player = null;
		// The last byte is kept from the player and indexes mimeSubtypes; a final byte of 1 gives
		// audio/x-wav.
		InputStream stream = new ByteArrayInputStream(data, 0, data.length - 1);

		try {
			player = Manager.createPlayer(stream, "audio/" + mimeSubtypes[data[data.length - 1]]);
			player.realize();
			player.addPlayerListener(listener);
		} catch (Exception e) {
			try {
				player.close();
				player = null;
			} catch (Exception ex) {
				player = null;
			} 
		} finally {
			try {
				stream.close();
			} catch (java.io.IOException e) {
				// ignored
			}
		}

		return player;
	}

	public static final void load (DataInputStream stream) throws IOException {
		Object entry = null;
		short soundCount = stream.readShort();
		sounds = new Object[soundCount];
		soundSlots = new int[14];

		for (int i = 0; i < soundSlots.length; ++i) {
			soundSlots[i] = -1;
		}

		for (int count = 0; count < soundCount; ++count) {
			try {
				switch (stream.readByte()) {
				case 4:
					// Type 4 is audio data: a length, then that many bytes plus the MIME index
					// byte that createPlayer reads.
					byte[] data = new byte[stream.readShort() + 1];
					stream.readFully(data);
					entry = data;
					break;
				case 5:
					// Type 5 is a tone of note, duration and volume, the order in which play
					// passes them to playTone.
					short[] tone = new short[3];
					tone[0] = stream.readByte();
					tone[1] = stream.readShort();
					tone[2] = stream.readByte();
					entry = tone;
					break;
				default:
					// Any other type ends loading, leaving later entries null and their slots
					// unmapped.
					return;
				}

				int slotCount = stream.readShort();
				sounds[count] = entry;

				// Each listed slot now points at this entry; a later entry that names the same
				// slot replaces it.
				while (slotCount-- > 0) {
					byte slot = stream.readByte();
					soundSlots[slot] = count;
				}

				stream.readShort();
			} catch (Exception e) {
				// ignored
			}
		}
	}

	public final void playerUpdate (Player player, String event, Object eventData) {
		// Acts only on the two flagged platforms and sets the level back to currentVolume + 1
		// whenever the volume changes; the equality check ends the cycle, since setLevel posts its
		// own volumeChanged event.
		if (!isW910i && !isZ750i) {
			return;
		}

		if (!event.equals("volumeChanged")) {
			return;
		}

		VolumeControl control;

		if ((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
			if (control.getLevel() == currentVolume + 1) {
				return;
			}

			control.setLevel(currentVolume + 1);
		}
	}

	public SoundPlayer () {
		try {
			String platform;

			// Without the platform property, the flags stay false and the default table is kept.
			if ((platform = System.getProperty("microedition.platform")) == null) {
				return;
			}

			platform.toUpperCase().startsWith("SONYERICSSONK770");
			platform.toUpperCase().startsWith("SONYERICSSONK850I");
			isW910i = platform.toUpperCase().startsWith("SONYERICSSONW910I");
			isZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
			isNokia6288 = platform.toUpperCase().startsWith("NOKIA6288");

			if (isW910i || isZ750i) {
				volumeLevels = new byte[] {
					55, 75, 99
				};
			}

			if (isNokia6288) {
				volumeLevels = new byte[] {
					5, 55, 100
				};
			}
		} catch (Exception e) {
			// ignored
		}
	}
}
