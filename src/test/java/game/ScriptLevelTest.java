/*
 * Takes a new game from the main menu to the level 0 exit event at x 3100, checks the question
 * text, answers the first option and follows the game through loading into play in level 1. It
 * pages dialogs on the way, then checks the level index, the map width and that walking still
 * moves the hero.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.data.GameData;
import game.view.ScreenEffects;

import org.junit.Test;

public class ScriptLevelTest extends ScriptHarness {

    @Test
    public void theExitAsksThenLoadsLevel1AndPlayGoesOnThere() throws Exception {
        startAtMenu();
        startPlay();
        placeHero(3100);
        walkUntilScript(54);
        waitWindow(18);
        assertEquals("要前往下一关吗？", GameData.questionTexts[GameCanvas.questionIndex]);
        answer(0);
        boolean loading = false;
        long end = System.currentTimeMillis() + 30000;
        // Unlike startLevel1, this loop ends quietly after 30 seconds; a stall shows up in the
        // loading and level assertions below.
        while ((GameCanvas.levelIndex != 1 || GameCanvas.gameState != 4) && System.currentTimeMillis() < end) {
            // The |= keeps the flag once state 3 has been seen, because the state has moved past 3
            // by the time the loop ends.
            loading |= GameCanvas.gameState == 3;
            if (GameCanvas.gameState == 15 && ScreenEffects.ready) {
                press(53);
            } else {
                Thread.sleep(10);
            }
        }
        assertTrue("the loading screen", loading);
        settle();
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals("level 1 map", 640, GameCanvas.spriteRenderer.map.width);
        // The >> 8 gives the same units that placeHero takes and the harness messages print.
        int x = GameCanvas.hero.posX >> 8;
        hold(54, 5);
        assertTrue("the hero walks in level 1", GameCanvas.hero.posX >> 8 > x);
    }
}
