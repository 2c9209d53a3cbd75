/*
 * Plays short tone clips through one reused Nokia Sound object, with a clip's bytes chosen by
 * index into a table filled from ".ott" files named in GameAssets.soundNames. loadSounds must run
 * before playSound, and the listener callback keeps playState in step when playback ends.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public final class SoundEffects extends AudioBase implements SoundListener {

    private Sound sound = null;
    /**
     * Set by playSound and cleared by the listener callback on the sound's thread, hence volatile.
     */
    private volatile int playState = Sound.SOUND_STOPPED;

    private static byte[][] soundData = new byte[GameAssets.soundNames.length][];

    public final void loadSounds() {
        for (int i = 0; i < GameAssets.soundNames.length; i++) {
            soundData[i] = GameAssets.getEntryBytes(new StringBuffer().append(GameAssets.soundNames[i]).append(".ott").toString());
        }
    }

    public final void soundStateChanged(Sound sound, int state) {
        // Only the stop events of this class's own Sound object clear the state.
        if (sound == this.sound && state == Sound.SOUND_STOPPED) {
            this.playState = Sound.SOUND_STOPPED;
        }
    }

    public final void stopSound() {
        if (sound != null) {
            sound.stop();
        }
    }

    public final void playSound(int index) {
        // With sound turned off, no Sound object is created and nothing plays.
        if (!GameScreen.soundEnabled) {
            return;
        }

        try {
            // Create the sound object if needed
            if (this.sound == null) {
                this.sound = new Sound(soundData[index], Sound.FORMAT_TONE);
                this.sound.setSoundListener(this);
            }

            // Stop any existing playback
            if (this.playState == Sound.SOUND_PLAYING) {
                this.sound.stop();
            }

            // Initialize and play the sound
            this.sound.init(soundData[index], Sound.FORMAT_TONE);
            this.sound.play(1);
            this.playState = Sound.SOUND_PLAYING;
        } catch (Exception e) {
            // Mark as stopped on error
            this.playState = Sound.SOUND_STOPPED;
        }
    }
}
