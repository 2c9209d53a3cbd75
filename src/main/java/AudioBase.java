/**
 * Subclasses implement reset, select and tick; no state is kept here.
 */
public abstract class AudioBase {

    static {
        byte[] volume = new byte[] { 5, 35, 35, 25, 20, 30, 25, 25, 25 };
    }
    
    public abstract void reset();
    public abstract void select(int sfx);
    public abstract void tick();
}
