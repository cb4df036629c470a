/*
 * Opens menu item 3 (state 21), presses down then -5 to turn music and sound off, and up then -5
 * to turn them back on. After each change it checks the flags and menu sound 0 once the game is
 * back in state 2.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.core.audio.MusicPlayer;

import org.junit.Test;

public class SettingsTest extends GameHarness {

    @Test
    public void noTurnsMusicAndSoundOffAndYesBackOn() throws Exception {
        startAtMenu();
        selectMenuItem(3);
        assertEquals(21, GameCanvas.gameState);
        press(-2);
        press(-5);
        waitState(2, 2000);
        assertFalse(MusicPlayer.musicOn);
        assertFalse(MusicPlayer.soundOn);
        assertFalse("menu music stopped", soundPlaying(0));
        selectMenuItem(3);
        press(-1);
        press(-5);
        waitState(2, 2000);
        assertTrue(MusicPlayer.musicOn);
        assertTrue(MusicPlayer.soundOn);
        // Two frames give the menu time to start its music again before soundPlaying(0) is read.
        frames(2);
        assertTrue("menu music plays again", soundPlaying(0));
    }
}
