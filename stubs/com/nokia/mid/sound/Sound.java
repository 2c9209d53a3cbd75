package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API's Sound, a device that no registry serves and the host lacks:
 * it keeps the tune it is given, plays nothing, and reports playing (0) and stopped (1) to its
 * listener.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    /**
     * Plays no sound and ignores loop, unlike Nokia's Sound.
     */
    public void play(int loop) {
        report(SOUND_PLAYING);
    }

    public void stop() {
        report(SOUND_STOPPED);
    }

    private void report(int state) {
        if (listener != null) {
            listener.soundStateChanged(this, state);
        }
    }
}
