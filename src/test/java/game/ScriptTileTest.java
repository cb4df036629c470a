/*
 * Counts the tiles of value 10 in a two-column, five-row block of level 0. It checks the block is
 * full before the lever event and empty after it, then holds 54 and checks that the hero ends past
 * x 615.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTileTest extends ScriptHarness {

    /** The collision tiles of the stone gate of level 0 (columns 36-37, rows 12-16). */
    private static int gateTiles() {
        int solid = 0;
        for (int col = 36; col <= 37; col++) {
            for (int row = 12; row <= 16; row++) {
                // A full block gives 2 columns × 5 rows = 10; a tile of any other value adds
                // nothing.
                solid += GameCanvas.spriteRenderer.map.tileAt(col, row) == 10 ? 1 : 0;
            }
        }
        return solid;
    }

    @Test
    public void theLeverSinksTheGateAndTheHeroWalksThrough() throws Exception {
        startAtMenu();
        startPlay();
        placeHero(480);
        assertEquals("the gate stands", 10, gateTiles());
        walkUntilScript(54);
        settle();
        assertEquals("the gate sank", 0, gateTiles());
        hold(54, 25);
        assertTrue("past the gate, x " + (GameCanvas.hero.posX >> 8), GameCanvas.hero.posX >> 8 > 615);
    }
}
