/*
 * Starts level 1, walks into the stele event and checks question 3 and its first option. It
 * answers, waits for state 25 and checks that the right soft key leads to state 2.
 */
package game;

import static org.junit.Assert.assertEquals;

import game.data.GameData;

import org.junit.Test;

public class ScriptRankingTest extends ScriptHarness {

    @Test
    public void theSteleShowsTheHighScoresAndTheRightSoftKeyGoesToTheMenu() throws Exception {
        startLevel1();
        walkUntilScript(54);
        waitWindow(18);
        assertEquals(3, GameCanvas.questionIndex);
        assertEquals("查看", GameData.questionOptions[3][0]);
        answer(0);
        waitState(25, 3000);
        frames(3);
        press(-7);
        assertEquals(2, GameCanvas.gameState);
    }
}
