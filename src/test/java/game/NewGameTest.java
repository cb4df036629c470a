/*
 * Follows a new game from the story to play: 5 first completes a page's text, then turns it, and
 * the left soft key skips to loading, state 3, then play, state 4. It then samples screen pixels
 * of the HP and MP bars.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class NewGameTest extends GameHarness {

    @Test
    public void storyPagesThenLoadingThenPlayWithHeroAndBars() throws Exception {
        startAtMenu();
        selectMenuItem(0);
        waitState(27, 3000);
        frames(2);
        press(53);
        assertEquals("5 shows the whole page", 2, intField(GameCanvas.class, "lineIndex"));
        assertEquals(0, intField(GameCanvas.class, "pageIndex"));
        press(53);
        assertEquals("5 turns it", 1, intField(GameCanvas.class, "pageIndex"));
        press(-6);
        waitState(3, 2000);
        waitState(4, 30000);
        frames(3);
        assertEquals(112, GameCanvas.hero.posX >> 8);
        assertEquals(0, GameCanvas.hero.slot);
        // The HP bar is read at its top, y 267, and at its bottom, y 292; stats[1] at 150 changes
        // only the top pixel, and stats[3] at 0 changes the MP pixel.
        int hp = pixel(25, 267), mp = pixel(215, 292);
        assertEquals("a full HP bar", hp, pixel(25, 292));
        GameCanvas.hero.stats[1] = 150;
        GameCanvas.hero.stats[3] = 0;
        frames(2);
        assertNotEquals("half HP empties its top half", hp, pixel(25, 267));
        assertEquals(hp, pixel(25, 292));
        assertNotEquals("no MP empties its bar", mp, pixel(215, 292));
    }
}
