package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.actor.Actor;
import game.actor.ActorScript;
import game.data.GameData;
import game.save.SaveStore;

import java.util.Vector;

import org.junit.Test;

public class CheckpointTest extends GameHarness {

    @Test
    public void levelLoadSavesAndASavePointSavesAndSaysSo() throws Exception {
        startAtMenu();
        startPlay();
        assertTrue("checkpoint after the level load", SaveStore.exists("KINGOFHADES_GAME"));
        GameCanvas.hero.spawnCount = 7;
        Actor savePoint = null;
        for (int i = 0; i < GameCanvas.actorSlots.length; i++) {
            Actor a = GameCanvas.actorSlots[i];
            if (a != null && a.slot >= 0 && GameData.templateTypes[a.classId] == 103) {
                savePoint = a;
            }
        }
        int x = savePoint.posX;
        canvas.keyPressed(54);
        long end = System.currentTimeMillis() + 15000;
        while (!Boolean.TRUE.equals(field(ActorScript.class, savePoint, "saved")) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        canvas.keyReleased(54);
        Vector texts = (Vector) field(Actor.class, savePoint, "floatingTexts");
        assertEquals("已保存", ((String[]) texts.elementAt(0))[0]);
        assertTrue(SaveStore.load("KINGOFHADES_GAME", 1));
        byte[] hero = SaveStore.data;
        assertEquals("soul points saved", 7, ((hero[88] & 0xff) << 24 | (hero[89] & 0xff) << 16 | (hero[90] & 0xff) << 8 | hero[91] & 0xff));
        assertEquals("position of the save point", x >> 8, (short) ((hero[92] & 0xff) << 8 | hero[93] & 0xff));
    }
}
