/*
 * Selects main menu item 2 with System.out sent to a buffer, and passes when the portal link
 * appears in that output after the program ends.
 */
package game;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MoreGamesTest extends GameHarness {

    @Test
    public void requestsThePortalLinkThenEnds() throws Exception {
        startAtMenu();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // The finally puts the old stream back even if the program never ends.
        System.setOut(new PrintStream(out, true));
        try {
            selectMenuItem(2);
            waitEnded(3000);
            frames(3);
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString(), out.toString().indexOf("http://portal.example/go") >= 0);
    }
}
