/*
 * Checks load game twice. With no save it only raises a notice, cleared by -7, and stays on the
 * main menu. After a new game, chosen values are set on the hero and on script variable 0, the
 * hero saves at the first save point, and the pause menu leads back to the main menu. Loading must
 * then restore every value and a position past x 200.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.core.script.SoundManager;

import org.junit.Test;

public class LoadGameTest extends GameHarness {

    @Test
    public void withoutASaveSaysSoThenPlaysFromTheSaveWithTheHerosProgress() throws Exception {
        startAtMenu();
        selectMenuItem(1);
        assertTrue("没有存档 shown", ((Boolean) field(GameCanvas.class, "confirmShown")).booleanValue());
        assertEquals(2, GameCanvas.gameState);
        press(-7);
        assertFalse(((Boolean) field(GameCanvas.class, "confirmShown")).booleanValue());

        startPlay();
        GameCanvas.hero.stats[5] = 77;
        GameCanvas.hero.skillLevels[1][0] = 2;
        GameCanvas.hero.skillPoints = 9;
        SoundManager.variables[0] = 5;
        walkToSavePoint();
        backToPlay();
        press(-6);
        waitState(7, 2000);
        selectMenuItem(3);
        press(-5);
        waitState(2, 3000);
        // Changed after saving, so only a real load can bring back the asserted values.
        GameCanvas.hero.stats[5] = 1;
        GameCanvas.hero.skillPoints = 0;
        SoundManager.variables[0] = 0;

        selectMenuItem(1);
        waitState(4, 30000);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(77, GameCanvas.hero.stats[5]);
        assertEquals(2, GameCanvas.hero.skillLevels[1][0]);
        assertEquals(9, GameCanvas.hero.skillPoints);
        assertEquals(5, SoundManager.variables[0]);
        assertTrue("at the save point, not the level start", GameCanvas.hero.posX >> 8 > 200);
    }
}
