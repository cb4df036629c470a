/*
 * Kills the hero twice near a patrolling enemy and answers the death prompt each time. Key 5 must
 * restore the checkpoint from the level load: place, HP 300, stats[5] 10 and zero souls, with
 * nothing kept of the changes made since. The right soft key must go back to the menu.
 */
package game;

import static org.junit.Assert.assertEquals;

import game.actor.Hero;

import org.junit.Test;

public class DeathTest extends GameHarness {

    @Test
    public void deathOffersToContinueFromTheCheckpointOrToQuit() throws Exception {
        startAtMenu();
        startPlay();
        Hero h = GameCanvas.hero;
        // Changed after the checkpoint so that the restore can be seen to undo them.
        h.skillPoints = 9;
        h.stats[5] = 99;
        die(h);
        press(53);
        assertEquals("是 continues", 4, GameCanvas.gameState);
        assertEquals("from the checkpoint", 112, h.posX >> 8);
        assertEquals("with its stats", 300, h.stats[1]);
        assertEquals(10, h.stats[5]);
        assertEquals(0, h.skillPoints);
        die(h);
        // -7 is the right soft key, which answers 否.
        press(-7);
        assertEquals("否 quits to the menu", 2, GameCanvas.gameState);
    }

    /** Left with a little HP by the patrolling 51, which strikes it down. */
    private static void die(Hero h) throws Exception {
        h.stats[1] = 3;
        // Places the hero where the enemy patrols; waitState then waits up to 20000 for state 23,
        // the death prompt that is answered above.
        placeHero(835, 271);
        waitState(23, 20000);
    }
}
