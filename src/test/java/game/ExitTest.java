/*
 * Drives the exit prompt of main menu item 6 twice. Fire on the starting no entry returns to the
 * main menu. Moved with -1 and confirmed, the prompt shows the advert page, and the program ends
 * only after a -7 press on that page.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends GameHarness {

    @Test
    public void noReturnsToMenuYesShowsTheAdvertPageThenEnds() throws Exception {
        startAtMenu();
        selectMenuItem(6);
        assertEquals(8, GameCanvas.gameState);
        assertEquals("the cursor starts on no", 1, intField(GameCanvas.class, "menuIndex"));
        press(-5);
        waitState(2, 2000);
        selectMenuItem(6);
        press(-1);
        press(-5);
        frames(2);
        assertTrue("advert page", ((Boolean) field(GameCanvas.class, "showingAd")).booleanValue());
        assertFalse(midletEnded());
        press(-7);
        waitEnded(3000);
    }
}
