/*
 * Starts level 0 at x 2800, walks into the chest event and pages through dialogs until state 31.
 * It then checks that -4 and -3 move puzzleCursor, that 5 shifts grid row 1 one cell right, and
 * that -7 returns to play.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptPuzzleTest extends ScriptHarness {

    private static int cursor() throws Exception {
        return intField(GameCanvas.class, "puzzleCursor");
    }

    @Test
    public void theChestsArrowsAnd5PushARowAndTheRightSoftKeyLeaves() throws Exception {
        startAtMenu();
        startPlay();
        placeHero(2800);
        walkUntilScript(54);
        readUntil(31);
        frames(2);
        assertEquals("on the first arrow of the right side", 0, cursor());
        press(-4);
        assertEquals(1, cursor());
        press(-3);
        assertEquals(0, cursor());

        // The clone keeps the row as it was before the push, in case the grid row is changed in
        // place.
        int[] row = ((int[][]) field(GameCanvas.class, "puzzleGrid"))[1].clone();
        press(53);
        int[] pushed = ((int[][]) field(GameCanvas.class, "puzzleGrid"))[1];
        // For a row {a,b,c,d,e,f} the push must give {0,a,b,c,d,e}: a 0 enters on the left and the
        // last cell drops out.
        assertArrayEquals("row 1 pushed right", new int[] {0, row[0], row[1], row[2], row[3], row[4]}, pushed);

        press(-7);
        assertEquals(4, GameCanvas.gameState);
    }
}
