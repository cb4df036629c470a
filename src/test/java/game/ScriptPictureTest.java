/*
 * Starts in level 1, then walks from x 430 into the poster event until state 30. It checks the
 * picture slot, the caption and that clipHeight grows over five frames, waits for state 30 to end,
 * then checks the next dialog line and a 200-point rise in variables[0].
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import engine.core.script.SoundManager;

import org.junit.Test;

public class ScriptPictureTest extends ScriptHarness {

    @Test
    public void thePosterShowsItsPictureWithTheCaptionThenTheStoryGoesOn() throws Exception {
        startLevel1();
        // The score is read before the event, so the final check counts only what the poster's
        // script adds.
        int score = SoundManager.variables[0];
        placeHero(430);
        walkInto(54, 30);
        assertEquals(0, GameCanvas.transitionKind);
        assertEquals(19, GameCanvas.spriteIndex);
        assertNotNull("the picture loaded", GameCanvas.animData[19]);
        assertTrue(SoundManager.texts[GameCanvas.textIndex].startsWith("帝国悬赏令"));
        int clip = intField(GameCanvas.class, "clipHeight");
        frames(5);
        assertTrue("the wipe opens", intField(GameCanvas.class, "clipHeight") > clip);
        // State 30 may last up to a minute; the loop itself does not fail, and the dialog check
        // after it catches a stall.
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.gameState == 30 && System.currentTimeMillis() < end) {
            frames(5);
        }
        waitWindow(15);
        assertTrue(SoundManager.texts[GameCanvas.textIndex].startsWith("帝国的大将军"));
        settle();
        assertEquals(score + 200, SoundManager.variables[0]);
    }
}
