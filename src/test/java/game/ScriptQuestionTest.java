package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.core.script.SoundManager;
import game.data.GameData;

import org.junit.Test;

public class ScriptQuestionTest extends ScriptHarness {

    /** The hermit's question; its answers lead to different lines, then play goes on. */
    private static String askHermit(int option) throws Exception {
        placeHero(280);
        walkUntilScript(54);
        readUntil(18);
        assertTrue(GameData.questionTexts[GameCanvas.questionIndex].startsWith("老人"));
        answer(option);
        waitWindow(15);
        String line = SoundManager.texts[GameCanvas.textIndex];
        settle();
        return line;
    }

    @Test
    public void theSecondAnswerIsRightAndScoresTheFirstIsNot() throws Exception {
        startAtMenu();
        startPlay();
        assertTrue(askHermit(1).startsWith("老人：哈哈，正是"));
        // From a fresh start, the right answer leaves variable 0 at 500.
        assertEquals(500, SoundManager.variables[0]);

        // back to the menu, and the checkpoint from the level start loaded: the hermit asks again
        press(-6);
        waitState(7, 2000);
        selectMenuItem(3);
        press(-5);
        waitState(2, 3000);
        selectMenuItem(1);
        waitState(4, 30000);
        assertTrue(askHermit(0).startsWith("老人：非也非也"));
        // Loading the checkpoint puts variable 0 back to 0, so the 500 scored earlier is gone.
        assertEquals(0, SoundManager.variables[0]);
    }
}
