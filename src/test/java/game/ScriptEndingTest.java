/*
 * At the level 1 gate, the score goes to the first row and multi-tap name entry follows: 50 twice
 * gives B, -4 moves on, 51 gives D and the last letter stays A. The left soft key stores BDA and
 * opens state 28, which is paged with 5 until helpDone; 1 then leads to the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;

import engine.core.script.SoundManager;

import org.junit.Test;

public class ScriptEndingTest extends ScriptHarness {

    @Test
    public void theGateAsksForANameThenTheEndingThenTheMainMenu() throws Exception {
        startLevel1();
        placeHero(600);
        walkUntilScript(54);
        readUntil(26);
        frames(3);
        assertEquals("the score on the first row", SoundManager.variables[0], GameCanvas.rankScores[0]);
        press(50);
        press(50);
        press(-4);
        press(51);
        assertEquals("BDA", field(GameCanvas.class, "nameBuffer").toString());
        press(-6);
        assertEquals(28, GameCanvas.gameState);
        assertEquals("BDA", GameCanvas.rankNames[0]);

        long end = System.currentTimeMillis() + 30000;
        while (!((Boolean) field(GameCanvas.class, "helpDone")).booleanValue() && System.currentTimeMillis() < end) {
            press(53);
        }
        press(49);
        assertEquals("the main menu", 2, GameCanvas.gameState);
    }
}
