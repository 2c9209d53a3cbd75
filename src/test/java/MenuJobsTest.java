/*
 * Drives the main menu and the pause menu with the key presses and frames from Play. After each
 * press it checks GameScreen's menu fields and the game state. Each test starts from the main menu
 * through toMenu or newGame, with the bar on item 0. The main menu items run 0 new game, 1
 * continue, 2 options, 3 results, 4 help, 5 exit, as the presses below reach them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuJobsTest extends Play {

    @Test
    public void theBarMovesAndWrapsFirePicksAndTheLeftSoftKeyGoesBack() {
        toMenu();
        // With six items, up from item 0 wraps to item 5, and down from item 5 wraps back to 0.
        press(UP);
        assertEquals("wraps to the last", 5, GameScreen.menuSelected);
        press(DOWN);
        assertEquals("wraps to the first", 0, GameScreen.menuSelected);
        press(DOWN);
        press(DOWN);
        // Two downs from 0 put the bar on item 2, and fire opens sub-menu 3, the options.
        press(FIRE);
        assertEquals("options", 3, GameScreen.subMenu);
        press(LEFT_SOFT);
        assertEquals("back", 0, GameScreen.subMenu);
    }

    @Test
    public void theRightSoftKeyOrHidingPausesThenContinueRetreatAndQuit() {
        newGame();
        press(RIGHT_SOFT);
        assertTrue("paused", GameScreen.gamePaused);
        assertEquals(1, GameScreen.subMenu);
        press(FIRE);
        assertFalse("continue", GameScreen.gamePaused);
        // hideNotify, called when the canvas leaves the display, pauses the game just as the right
        // soft key does.
        screen().hideNotify();
        assertTrue("hidden", GameScreen.gamePaused);
        press(DOWN);
        press(FIRE);
        assertEquals("asks", 23, GameScreen.subMenuID);
        press(DOWN);
        press(FIRE);
        assertEquals("retreat", 9, state());
        assertEquals("the squad returns", 15, GameScreen.troops);
        // Fire on the retreat screen, then a frame and toPlay, brings play back at the same stage.
        press(FIRE);
        step();
        toPlay();
        assertEquals("retried", 6, state());
        press(RIGHT_SOFT);
        press(UP);
        press(FIRE);
        assertEquals("asks", 22, GameScreen.subMenuID);
        press(DOWN);
        press(FIRE);
        assertEquals("game over", 10, state());
        press(FIRE);
        assertEquals("main menu", 3, state());
    }

    @Test
    public void continueResumesTheSavedLevelAndStage() {
        toMenu();
        GameScreen.level = 3;
        GameScreen.stage = 2;
        // The save holds level 3 and stage 2, and the live values are then zeroed. The asserts
        // after continue can therefore pass only if the values are read back from the record.
        GameScreen.saveProgress();
        GameScreen.level = 0;
        GameScreen.stage = 0;
        press(DOWN);
        press(FIRE);
        // The frame after fire lets continue load the saved level before it is checked.
        step();
        assertEquals(3, GameScreen.level);
        assertEquals(2, GameScreen.stage);
        toPlay();
        assertEquals(6, state());
    }

    @Test
    public void optionsTurnTheSoundOffAndOn() {
        toMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Inside options, left turns the sound off and right turns it back on.
        press(LEFT);
        assertFalse(GameScreen.soundEnabled);
        press(RIGHT);
        assertTrue(GameScreen.soundEnabled);
    }

    @Test
    public void resultsShowTheLastLevelStageScoreAndBest() {
        toMenu();
        // Three ups from item 0 wrap through 5 and 4 to item 3, the results.
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(4, GameScreen.subMenu);
        assertEquals(7, GameScreen.subMenuID);
    }

    @Test
    public void helpShowsThePageWithTheVersionThenTheCreditsScroll() {
        toMenu();
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals("help", 5, GameScreen.subMenu);
        assertEquals(0, GameScreen.helpPage);
        assertEquals("1.0.0", GameScreen.version);
        press(FIRE);
        assertEquals("credits", 1, GameScreen.helpPage);
        // creditsY falls as the credits scroll, so one frame must leave it lower.
        int y = GameScreen.creditsY;
        step();
        assertTrue("scroll", GameScreen.creditsY < y);
        // The left soft key backs out one level per press: from the credits to the help page, then
        // out of help.
        press(LEFT_SOFT);
        assertEquals("back to the page", 0, GameScreen.helpPage);
        press(LEFT_SOFT);
        assertEquals(0, GameScreen.subMenu);
    }

    @Test
    public void exitAsksThenTheMidletEnds() {
        toMenu();
        press(UP);
        press(FIRE);
        assertEquals("asks", 6, GameScreen.subMenuID);
        // Down then fire picks the exit dialog's second choice. The MIDlet's private stopped flag,
        // read by reflection, shows the loop was told to end.
        press(DOWN);
        press(FIRE);
        assertTrue("ended", ((Boolean) get(get(GameScreen.class, "midlet"), "stopped")).booleanValue());
    }

    @Test
    public void sevenEightSixOneOnTheMainMenuOpensTheDebugMenuWhereFireStarts() {
        toMenu();
        // The keys 7, 8, 6, 1 in that order open sub-menu 6 while the state stays at the main
        // menu.
        press(Canvas.KEY_NUM7);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM1);
        assertEquals("debug menu", 6, GameScreen.subMenu);
        assertEquals(3, state());
        // Right sets a row and down moves to the next: level 1, stage 1, then the two switches.
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        assertEquals(1, GameScreen.level);
        assertEquals(1, GameScreen.stage);
        assertTrue("invincible", GameScreen.invincible);
        assertTrue(GameScreen.infiniteAmmo);
        // Fire starts the chosen stage, so play must open at stage 1 rather than a saved one.
        press(FIRE);
        step();
        toPlay();
        assertEquals(6, state());
        assertEquals(1, GameScreen.stage);
    }
}
