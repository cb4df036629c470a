/*
 * Enters a name in the ranking table at the level 1 gate with record stores kept in files, then
 * starts a second JVM on the same home to check that the table survived. The first run saves at a
 * save point, types a name at state 26 and plays on to the main menu. AfterRestart runs under
 * JUnitCore in the child JVM: it loads that save, walks back to the stele and checks the first
 * row's name and the score passed in as a property.
 */
package game;

import static org.junit.Assert.assertEquals;

import engine.core.script.SoundManager;

import java.io.File;

import org.junit.Test;

public class RankingKeptTest extends ScriptHarness {

    @Test
    public void theTableShowsTheNameEnteredBeforeAfterARestart() throws Exception {
        // record stores in files, as the README's start command keeps them, in a home of this test's own
        File home = File.createTempFile("home", "", new File("target"));
        // The temp file's unique name is reused as an empty directory, and user.home is set to it
        // before the game starts.
        home.delete();
        home.mkdir();
        System.setProperty("user.home", home.getPath());
        rms = "file";
        startLevel1();
        placeHero(170);
        walkToSavePoint();
        placeHero(600);
        walkUntilScript(54);
        readUntil(26);
        frames(3);
        int score = SoundManager.variables[0];
        // Multi-tap: 52 gives G, -4 moves to the next letter and 56 gives T, while the third
        // letter stays A, making the GTA checked after the restart.
        press(52);
        press(-4);
        press(56);
        press(-6);
        waitState(28, 2000);
        long end = System.currentTimeMillis() + 30000;
        // Presses 5 while state 28 lasts, for 30 seconds at most.
        while (GameCanvas.gameState == 28 && System.currentTimeMillis() < end) {
            press(53);
        }
        waitState(2, 1000);

        // the program started anew on the same record stores
        File log = new File("target/" + AfterRestart.class.getName() + ".txt");
        // The child reuses this java, classpath and home, gets the score through -Dscore and
        // writes its output to a log under target; JUnitCore exits 0 only when every test passed.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getPath(), "-Dscore=" + score, "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", AfterRestart.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        assertEquals("after the restart (see " + log + ")", 0, restart.waitFor());
    }

    /** After the restart: the saved game, whose save point saves before the stele's table is opened. */
    public static class AfterRestart extends ScriptHarness {

        /**
         * Runs in the child JVM; rms is set to file before startAtMenu, because startGame passes
         * it to the emulator.
         */
        @Test
        public void theSavePointKeepsTheTable() throws Exception {
            rms = "file";
            startAtMenu();
            selectMenuItem(1);
            waitState(4, 30000);
            settle();
            walkToSavePoint();
            placeHero(64);
            walkUntilScript(54);
            answer(0);
            waitState(25, 3000);
            assertEquals("GTA", GameCanvas.rankNames[0]);
            assertEquals(Integer.getInteger("score").intValue(), GameCanvas.rankScores[0]);
        }
    }
}
