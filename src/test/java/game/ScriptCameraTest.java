/*
 * Walks into the first script and reads through it. At state 17 the pan target is x 900. At the
 * next state 15 the view's left edge plus 120, half the 240-pixel screen, lies within 12 of 900.
 * After a second pan the view returns to within 100 of where it began.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.view.Camera;

import org.junit.Test;

public class ScriptCameraTest extends ScriptHarness {

    @Test
    public void theViewPansToTheScoutsAndBack() throws Exception {
        startAtMenu();
        startPlay();
        walkUntilScript(54);
        int start = Camera.cameraX;
        readUntil(17);
        assertEquals("pan target x 900", 900, GameCanvas.cameraX >> 8);
        readUntil(15);
        assertEquals("the view centred on x 900", 900, Camera.cameraX + 120, 12);
        readUntil(17);
        readUntil(15);
        assertTrue("the view back by the hero, x " + Camera.cameraX, Math.abs(Camera.cameraX - start) < 100);
    }
}
