/*
 * EffectPlayer keeps a static table of Sound objects read from a data stream and plays one at a
 * time, remembering which is current so it can be stopped or left running. Until loadSounds has
 * run, playSound finds nothing and returns quietly.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;

final class EffectPlayer
{
	private static Sound[] sounds;
	private static Sound currentSound;
	private static int currentIndex;
	private static boolean enabled = true;
	static
	{
		EffectPlayer.currentIndex = -1;
	}
	/**
	 * Stops only a recorded sound, but always forgets the current index.
	 */
	public static final void stopSound()
	{
		if ((currentIndex >= 0) && (currentSound != null)) {
			currentSound.stop();
		}
		currentIndex = -1;
	}
	public static final void playSound(int index)
	{
		if (!enabled){
			return;
		}
		
		if (MainCanvas.getSetting(1) == 0) {
			return;
		}
		
		// Indexes 0 and 1 loop forever; all others play once.
		boolean loop = (index >= 0) && (index <= 1);
		try{
			if ((sounds == null) || (index < 0) || (index >= sounds.length) || (sounds[index] == null)){
				if ((loop) && (currentIndex >= 0)) {
					stopSound();
				}
				return;
			}
			// While the current sound is playing, a repeat request for the same looping index
			// leaves it running, and any other request stops it first.
			if ((currentIndex >= 0) && (currentSound != null) && (currentSound.getState() == Sound.SOUND_PLAYING)){
				if ((currentIndex == index) && (loop)) {
					return;
				}
				stopSound();
			}
			// a loop count of 0 repeats forever
			sounds[index].play(loop ? 0 : 1);
			currentSound = sounds[index];
			currentIndex = index; return;
		}
		catch (Exception e) { return; }
	}
	
	/**
	 * Stream layout: a short count, then entries of a type byte (1 is WAV, 2 is tone), a short
	 * length, that many data bytes, a short id count with one id byte each, and a trailing short.
	 * Any other type ends loading, and an entry that throws is skipped.
	 */
	public static final void loadSounds(DataInputStream init)
	{
		sounds = new Sound[14];
		int c;
		try {
			c = init.readShort();
		} catch (IOException ex) {
			throw EffectPlayer.<RuntimeException>rethrow(ex);
		}
		while (c-- > 0){
			try {
				byte type = init.readByte();// type
				if (type == 1 || type == 2)
				{
					int index = init.readShort();// length
					byte[] data = new byte[index];
					init.readFully(data, 0, index);
					Sound sound = new Sound(data, (type == 1) ? Sound.FORMAT_WAV : Sound.FORMAT_TONE);
					index = init.readShort();
					while (index-- > 0) {
						 sounds[init.readByte()] = sound; //soundID
					}
					init.readShort();
				}else{
					return;}
			}catch (Exception ex){
				// a broken entry is skipped
			}
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
