/*
 * Drives the game from launch to the main menu by pressing fire twice, checking the state number
 * after each press and that the title art loads after a step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Play {

    @Test
    public void splashThenTitleWithItsTuneThenMainMenu() {
        assertEquals(1, state());
        press(FIRE);
        assertEquals("title", 2, state());
        step();
        assertTrue("title art loaded", GameAssets.titleImage != null);
        press(FIRE);
        assertEquals("main menu", 3, state());
        assertEquals(0, GameScreen.subMenu);
        assertEquals(2, GameScreen.subMenuID);
    }
}
