/*
 * Makes a save by leaving play through the pause menu, then selects new game over it. The prompt's
 * starting entry, no, keeps the save and the menu. Moving to yes with -1 deletes the save and
 * opens the story, state 27.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.save.SaveStore;

import org.junit.Test;

public class NewGameOverSaveTest extends GameHarness {

    @Test
    public void asksFirstNoKeepsTheSaveYesDeletesItAndStartsTheStory() throws Exception {
        startAtMenu();
        startPlay();
        press(-6);
        waitState(7, 2000);
        selectMenuItem(3);
        press(-5);
        waitState(2, 3000);
        // The save exists here with no save point visited, only play left through the pause menu.
        assertTrue(SaveStore.exists("KINGOFHADES_GAME"));

        selectMenuItem(0);
        assertTrue("新游戏将删除存档! shown", ((Boolean) field(GameCanvas.class, "exitConfirm")).booleanValue());
        assertEquals("the cursor starts on no", 1, intField(GameCanvas.class, "menuIndex"));
        press(-5);
        assertFalse(((Boolean) field(GameCanvas.class, "exitConfirm")).booleanValue());
        assertEquals(2, GameCanvas.gameState);
        assertTrue(SaveStore.exists("KINGOFHADES_GAME"));

        selectMenuItem(0);
        press(-1);
        press(-5);
        waitState(27, 3000);
        assertFalse(SaveStore.exists("KINGOFHADES_GAME"));
    }
}
