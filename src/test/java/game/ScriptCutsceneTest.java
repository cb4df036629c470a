/*
 * Starts a script from x 616 and watches its scene, state 19, by polling the positions of two
 * actors every 20 ms from the test thread. The least x of each actor and the scout's last x show
 * the villager fleeing left and the scout coming and running back. A dialog line follows the
 * scene, and settle must leave sceneIndex at -1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.core.script.SoundManager;
import game.actor.Actor;

import org.junit.Test;

public class ScriptCutsceneTest extends ScriptHarness {

    /** Level 0 actor ids of the scene's two actors (tools/gendata.py level0_actors). */
    private static final int FLEER = 39;
    private static final int SCOUT = 40;

    @Test
    public void aVillagerFleesAndTheScoutComesAndRunsBack() throws Exception {
        startAtMenu();
        startPlay();
        placeHero(616);
        walkUntilScript(54);
        readUntil(19);
        assertEquals(0, GameCanvas.sceneIndex);
        int fleerLeast = 9999;
        int scoutLeast = 9999;
        int scoutLast = 0;
        while (GameCanvas.gameState == 19) {
            // findActor can return null, so each sample skips a missing actor; the minimums start
            // at 9999, so any real x replaces them.
            Actor fleer = SoundManager.findActor(FLEER);
            Actor scout = SoundManager.findActor(SCOUT);
            if (fleer != null) {
                fleerLeast = Math.min(fleerLeast, fleer.posX >> 8);
            }
            if (scout != null) {
                scoutLeast = Math.min(scoutLeast, scout.posX >> 8);
                scoutLast = scout.posX >> 8;
            }
            Thread.sleep(20);
        }
        assertTrue("the villager ran from 800 to 520, least x " + fleerLeast, fleerLeast <= 530);
        assertTrue("the scout came from 880 to 720, least x " + scoutLeast, scoutLeast <= 730);
        assertTrue("and ran back, last x " + scoutLast, scoutLast >= 880);
        waitWindow(15);
        assertTrue(SoundManager.texts[GameCanvas.textIndex].startsWith("是帝国的斥候"));
        settle();
        assertEquals(-1, GameCanvas.sceneIndex);
    }
}
