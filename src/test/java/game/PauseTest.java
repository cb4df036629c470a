/*
 * Hiding and showing the canvas on the main menu leaves the game paused; -2 keeps it paused, and
 * only 5 resumes it, still on the main menu, state 2.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameHarness {

    @Test
    public void hiddenOutsidePlayShowsResumeScreenAndFiveResumes() throws Exception {
        startAtMenu();
        canvas.hideNotify();
        canvas.showNotify();
        frames(2);
        assertTrue(GameCanvas.paused);
        press(-2);
        assertTrue("only 5 resumes", GameCanvas.paused);
        press(53);
        assertFalse(GameCanvas.paused);
        assertEquals(2, GameCanvas.gameState);
    }
}
