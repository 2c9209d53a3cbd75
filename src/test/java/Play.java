import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.runner.RunWith;

/**
 * What a player does to the MIDlet: keys and frames, through GameScreen's own methods, each frame
 * painted as the game loop paints it. Loaded inside the MIDlet by MidletRunner.
 */
@RunWith(MidletRunner.class)
public abstract class Play {

    /**
     * These are the raw codes handed to keyPressed. The number keys use Canvas.KEY_NUM constants
     * instead.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Image frame;

    static GameScreen screen() {
        return CannonFodder.screen;
    }

    /** One turn of the game loop. */
    static void step() {
        screen().updateScreen();
        // One offscreen image, sized to the game's screen the first time, is reused for every
        // painted frame.
        if (frame == null) {
            frame = Image.createImage(GameScreen.screenW, GameScreen.screenH);
        }
        screen().paint(frame.getGraphics());
    }

    static void steps(int count) {
        for (int i = 0; i < count; i++) {
            step();
        }
    }

    /** Keydown, one frame, keyup. */
    static void press(int keyCode) {
        hold(keyCode, 1);
    }

    /**
     * The key is released only after the frames have run, so the game sees it held for each of
     * them.
     */
    static void hold(int keyCode, int frames) {
        screen().keyPressed(keyCode);
        steps(frames);
        screen().keyReleased(keyCode);
    }

    static int state() {
        return ((Number) get(GameScreen.class, "state")).intValue();
    }

    /** From the splash through the title to the main menu. */
    static void toMenu() {
        // This never returns if FIRE cannot reach state 3.
        while (state() != 3) {
            press(FIRE);
        }
    }

    /** Fire on the main menu's first item, then through the intro and the status screen to play. */
    static void newGame() {
        toMenu();
        press(FIRE);
        toPlay();
    }

    static void toPlay() {
        // At most five presses are made, so a test that never reaches play fails on its asserts
        // rather than hanging. Pressing stops as soon as the state is 6.
        for (int i = 0; i < 5 && state() != 6; i++) {
            press(FIRE);
        }
    }

    /** The debug menu's way to a stage: the code 7, 8, 6, 1, then level and stage, then fire. */
    static void playStage(int level, int stage) {
        toMenu();
        press(Canvas.KEY_NUM7);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM1);
        for (int i = 0; i < level; i++) {
            press(RIGHT);
        }
        press(DOWN);
        for (int i = 0; i < stage; i++) {
            press(RIGHT);
        }
        press(FIRE);
        toPlay();
    }

    /** Puts the leader at p, facing angle, and lets the view follow it as it does after 800 ms. */
    static void moveLeader(Point p, int angle) {
        ActorManager leader = ActorManager.findLeader();
        leader.setPosition(p);
        leader.angle = angle;
        set(screen(), "prevTime", new Long(0));
        steps(25);
    }

    /** Lets the next frame check the stage's status at once rather than after 1.5 s. */
    static void checkStatus() {
        set(screen(), "lastStatusCheck", new Long(0));
        step();
    }

    static Object get(Object owner, String name) {
        try {
            // A Class owner means a static field, which is read with a null instance.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            // Reflection failures are rethrown unchecked, so the callers need not declare them.
            throw new IllegalStateException(e.toString());
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static Field field(Object owner, String name) {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        try {
            // getDeclaredField searches the named class only, not its superclasses.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
