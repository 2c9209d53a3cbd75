/*
 * Builds the game screen in the constructor, initialises game state and saved progress, then
 * starts a thread that updates and repaints the screen every 40 ms until destroyApp sets the stop
 * flag. startApp shows the screen and pauseApp asks it for the menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CannonFodder extends MIDlet implements Runnable {

    public static GameScreen screen = null;
    private static Display display = null;
    /**
     * Written by destroyApp and read by the loop thread, so it is volatile and the loop sees the
     * change.
     */
    private volatile boolean stopped;

    public CannonFodder() {
        System.gc();
        display = Display.getDisplay(this);
        screen = new GameScreen(this);
        initGame();
        System.gc();
        this.stopped = false;
        // The loop starts only after the screen and game state exist, since it uses them from the
        // first frame.
        new Thread(this).start();
    }

    public final void startApp() {
        display.setCurrent(screen);
    }

    public final void pauseApp() {
        screen.requestMenu();
    }

    public final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        this.stopped = true;
        Display.getDisplay(this).setCurrent(null);
    }

    public final void initGame() {
        GameScreen.initGame();
        GameScreen.loadProgress();
        screen.startGame();
    }

    public final void run() {
        // Start the game loop
        long frameStart;

        while (!this.stopped) {
            frameStart = System.currentTimeMillis();

            try {
                screen.updateScreen();
                screen.repaint();
                // Waiting for the paint to finish keeps drawing inside the frame time measured
                // below.
                screen.serviceRepaints();
            } catch (Exception e) {
            }

            int elapsed = (int) (System.currentTimeMillis() - frameStart);
            // Sleep for the rest of a 40 ms frame
            int delay;
            // A frame that took 10 ms sleeps 30 ms, giving about 25 frames per second; a frame
            // over 40 ms runs the next one at once.
            if ((delay = 40 - elapsed) > 0) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                }
            }

        }

    }
}
