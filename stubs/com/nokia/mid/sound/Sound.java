/*
 * Stand-in for the phone's Nokia Sound API class of this name, which no package registry serves.
 * It keeps its state honestly; WAV data is handed on to the emulator's javax.microedition.media,
 * tone data is only kept (the emulator has no player for it), so it never reports playing.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private final byte[] data;
    private final int format;
    private Player player;

    public Sound(byte[] data, int format) {
        this.data = data;
        this.format = format;
    }

    /** loop 0 repeats forever, n plays n times. */
    public void play(int loop) {
        stop();
        if (format != FORMAT_WAV) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.setLoopCount(loop == 0 ? -1 : loop);
            player.start();
        } catch (Exception e) {
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public int getState() {
        return player != null && player.getState() == Player.STARTED ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
