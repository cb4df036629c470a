/*
 * Checks that loading a level writes a checkpoint, and that walking onto a save point shows the
 * text "已保存" and writes a new one. The saved hero block is then decoded by hand at its fixed
 * offsets: 38 stats shorts (76 bytes) and six skill-level shorts (12 bytes) put skillPoints at
 * byte 88.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.actor.Actor;
import game.save.SaveStore;

import java.util.Vector;

import org.junit.Test;

public class CheckpointTest extends GameHarness {

    @Test
    public void levelLoadSavesAndASavePointSavesAndSaysSo() throws Exception {
        startAtMenu();
        startPlay();
        assertTrue("checkpoint after the level load", SaveStore.exists("KINGOFHADES_GAME"));
        // An odd value set after the level-load save, so finding it in the block shows that the
        // save point wrote again.
        GameCanvas.hero.skillPoints = 7;
        Actor savePoint = walkToSavePoint();
        Vector texts = (Vector) field(Actor.class, savePoint, "floatingTexts");
        assertEquals("已保存", ((String[]) texts.elementAt(0))[0]);
        assertTrue(SaveStore.load("KINGOFHADES_GAME", 1));
        byte[] hero = SaveStore.data;
        // Big-endian int at bytes 88..91, as DataOutputStream.writeInt lays it out.
        assertEquals("soul points saved", 7, ((hero[88] & 0xff) << 24 | (hero[89] & 0xff) << 16 | (hero[90] & 0xff) << 8 | hero[91] & 0xff));
        // Bytes 92..93 hold the saved x, in whole units, so it is compared with posX shifted right
        // by 8.
        assertEquals("position of the save point", savePoint.posX >> 8, (short) ((hero[92] & 0xff) << 8 | hero[93] & 0xff));
    }
}
