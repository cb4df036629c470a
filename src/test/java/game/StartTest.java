/*
 * Starts in state 0 and waits for the menu in state 2, then presses 5 and checks the menu music
 * and a cursor at 0. Up from item 0 wraps to 6.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void startsAtLogoThenMenuScrollsAndWraps() throws Exception {
        startGame();
        assertEquals(0, GameCanvas.gameState);
        waitState(2, 15000);
        press(53);
        assertTrue("menu music plays", soundPlaying(0));
        assertEquals(0, intField(GameCanvas.class, "menuIndex"));
        press(-1);
        assertEquals("up from the first item wraps to the last", 6, intField(GameCanvas.class, "menuIndex"));
        // From 6 the first down wraps to 0 and the second reaches 1, which checks the wrap in both
        // directions.
        press(-2);
        press(-2);
        assertEquals(1, intField(GameCanvas.class, "menuIndex"));
    }
}
