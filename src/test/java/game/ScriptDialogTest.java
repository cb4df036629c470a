/*
 * Reads the first script's two-page speech and the hero's reply. dialogStart and dialogEnd bound
 * the shown part of the text, so page one runs from 0 to firstPageEnd and page two from there to
 * the text's end. speakerId is looked up with findActor to check who talks, and 0 with alignMode 1
 * marks the hero.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import engine.core.script.SoundManager;

import org.junit.Test;

public class ScriptDialogTest extends ScriptHarness {

    @Test
    public void theSoldierSpeaksOverTwoPagesWithHisPortraitAndTheHeroReplies() throws Exception {
        startAtMenu();
        startPlay();
        walkUntilScript(54);
        waitWindow(15);
        String text = SoundManager.texts[GameCanvas.textIndex];
        assertTrue(text, text.startsWith("王子殿下"));
        assertEquals("the soldier speaks", 184, SoundManager.findActor(GameCanvas.speakerId).posX >> 8);
        assertEquals(1, GameCanvas.portraitId);
        assertNotNull("portrait drawn", field(GameCanvas.class, "dialogSprite"));
        int firstPageEnd = intField(GameCanvas.class, "dialogEnd");
        assertTrue("first page", intField(GameCanvas.class, "dialogStart") == 0 && firstPageEnd < text.length());

        // 5 turns the page without leaving state 15; the second 5 moves on to the reply.
        press(53);
        assertEquals(15, GameCanvas.gameState);
        assertEquals("second page", firstPageEnd, intField(GameCanvas.class, "dialogStart"));
        assertEquals(text.length(), intField(GameCanvas.class, "dialogEnd"));

        press(53);
        waitWindow(15);
        assertEquals("the hero replies", 0, GameCanvas.speakerId);
        assertEquals("on the right", 1, GameCanvas.alignMode);
        assertTrue(SoundManager.texts[GameCanvas.textIndex].startsWith("我明白了"));

        // walking on at once: the hero holds still while the soldier's effect and walk run, then meets the next event
        walkInto(54, 18);
        // walkInto ends at state 18, whose question text is read through questionIndex.
        assertTrue(game.data.GameData.questionTexts[GameCanvas.questionIndex].startsWith("老人"));
    }
}
