/*
 * Opens help from menu item 4 and checks that -4 turns one page forward and -3 one page back, from
 * whatever page help opens on. It then checks that -7 leaves both help and the item 5 screen for
 * the main menu, state 2.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest extends GameHarness {

    @Test
    public void helpTurnsPagesAndBackReturnsAsAboutDoes() throws Exception {
        startAtMenu();
        selectMenuItem(4);
        assertEquals(9, GameCanvas.gameState);
        int first = intField(GameCanvas.class, "helpPage");
        press(-4);
        assertEquals(first + 1, intField(GameCanvas.class, "helpPage"));
        press(-3);
        assertEquals(first, intField(GameCanvas.class, "helpPage"));
        press(-7);
        waitState(2, 2000);
        selectMenuItem(5);
        assertEquals(10, GameCanvas.gameState);
        press(-7);
        waitState(2, 2000);
    }
}
