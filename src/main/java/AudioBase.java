/**
 * Subclasses implement loadSounds, playSound and stopSound; no state is kept here.
 */
public abstract class AudioBase {

    static {
        byte[] volume = new byte[] { 5, 35, 35, 25, 20, 30, 25, 25, 25 };
    }
    
    public abstract void loadSounds();
    public abstract void playSound(int sfx);
    public abstract void stopSound();
}
