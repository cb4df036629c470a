package game;

import static org.junit.Assert.assertEquals;

import engine.core.script.SoundManager;

import org.junit.Test;

public class RankingKeptTest extends ScriptHarness {

    @Test
    public void theTableShowsTheNameEnteredBeforeAfterARestart() throws Exception {
        startLevel1();
        placeHero(600);
        walkUntilScript(54);
        readUntil(26);
        frames(3);
        int score = SoundManager.variables[0];
        press(52);
        press(-4);
        press(56);
        press(-6);
        waitState(28, 2000);
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gameState == 28 && System.currentTimeMillis() < end) {
            press(53);
        }
        waitState(2, 1000);

        // the saved game of level 1; the table in memory as a fresh start has it
        selectMenuItem(1);
        waitState(4, 30000);
        settle();
        for (int i = 0; i < GameCanvas.rankNames.length; i++) {
            GameCanvas.rankNames[i] = "NEO";
            GameCanvas.rankScores[i] = 0;
        }
        placeHero(64);
        walkUntilScript(54);
        answer(0);
        waitState(25, 3000);
        frames(2);
        assertEquals("GTA", GameCanvas.rankNames[0]);
        assertEquals(score, GameCanvas.rankScores[0]);
    }
}
