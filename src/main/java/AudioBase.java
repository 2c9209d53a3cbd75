/**
 * Subclasses implement loadSounds, playSound and stopSound; no state is kept here.
 */
public abstract class AudioBase {

    public abstract void loadSounds();
    public abstract void playSound(int sfx);
    public abstract void stopSound();
}
