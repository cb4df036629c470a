/*
 * Checks the pause menu of play, state 7, which is reached by the left soft key and also by hiding
 * the canvas. 5 on the first item continues, and help and settings are each left with -7. After
 * -1, 5 asks for confirmation: -7 there keeps the pause, while 5 reopens the prompt and a second 5
 * returns to the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayPauseTest extends GameHarness {

    @Test
    public void leftSoftKeyOrHidingPausesPlayWithContinueHelpSettingsAndBackToMenu() throws Exception {
        startAtMenu();
        startPlay();
        press(-6);
        assertEquals(7, GameCanvas.gameState);
        press(53);
        assertEquals("继续游戏", 4, GameCanvas.gameState);
        canvas.hideNotify();
        canvas.showNotify();
        frames(2);
        assertEquals("hidden in play", 7, GameCanvas.gameState);
        press(-2);
        press(53);
        assertEquals("帮助", 9, GameCanvas.gameState);
        press(-7);
        assertEquals(7, GameCanvas.gameState);
        press(-2);
        press(-2);
        press(53);
        assertEquals("设置", 21, GameCanvas.gameState);
        press(-7);
        assertEquals(7, GameCanvas.gameState);
        press(-1);
        press(53);
        press(-7);
        assertEquals("the confirm's back keeps the pause", 7, GameCanvas.gameState);
        press(53);
        press(53);
        assertEquals("返回主菜单", 2, GameCanvas.gameState);
    }
}
