package game;

import engine.core.script.SoundManager;
import game.view.ScreenEffects;

/** Plays into the level's script events: walks into them, reads their dialogs, answers their questions. */
public abstract class ScriptHarness extends GameHarness {

    /** Holds a direction key in play until a script takes the frame. */
    protected static void walkUntilScript(int key) throws Exception {
        // The walk has 15 seconds. The key is released in finally, so a timeout does not leave it
        // held.
        long end = System.currentTimeMillis() + 15000;
        canvas.keyPressed(key);
        try {
            // State 4 is play; any other state means a script took the frame.
            while (GameCanvas.gameState == 4) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no event met, the hero is at x " + (GameCanvas.hero.posX >> 8));
                }
                Thread.sleep(10);
            }
        } finally {
            canvas.keyReleased(key);
        }
    }

    /** Waits for a state whose window is open, so that keys reach it. */
    protected static void waitWindow(int state) throws Exception {
        // Keys reach a window only once ScreenEffects.ready is set. The frames on both sides let
        // the state and its effect settle.
        waitState(state, 10000);
        frames(2);
        long end = System.currentTimeMillis() + 5000;
        while (!ScreenEffects.ready && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        frames(2);
    }

    /** Turns the pages of each dialog with 5 until the game is in the state. */
    protected static void readUntil(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Only a ready dialog, state 15, gets 5; any other state is waited out until the timeout.
        while (GameCanvas.gameState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state " + state + ", still in " + GameCanvas.gameState);
            }
            if (GameCanvas.gameState == 15 && ScreenEffects.ready) {
                press(53);
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** Walks with a key into the events on the way, reading their dialogs, until the game is in the state. */
    protected static void walkInto(int key, int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gameState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state " + state + ", still in " + GameCanvas.gameState);
            }
            // Back in play, the walk resumes, so several events in a row are passed through.
            if (GameCanvas.gameState == 4) {
                walkUntilScript(key);
            } else if (GameCanvas.gameState == 15 && ScreenEffects.ready) {
                press(53);
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** Picks an option of the question on screen with down and 5. */
    protected static void answer(int option) throws Exception {
        waitWindow(18);
        // Down is pressed until menuIndex equals the option, then 5, until the question, state 18,
        // closes.
        while (GameCanvas.gameState == 18) {
            press(intField(GameCanvas.class, "menuIndex") != option ? -2 : 53);
        }
    }

    /** Reads through dialogs until no script runs and play goes on. */
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        // Play counts as going on only after 5 frames in a row in state 4 with no pick lock, so a
        // calm frame between two dialogs does not end the wait.
        int calm = 0;
        while (calm < 5) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("play did not go on, state " + GameCanvas.gameState);
            }
            boolean playing = GameCanvas.gameState == 4 && !SoundManager.pickLocked;
            calm = playing ? calm + 1 : 0;
            if (GameCanvas.gameState == 15 && ScreenEffects.ready) {
                press(53);
            } else {
                frames(1);
            }
        }
    }

    /** Moves the hero to x on his ground and waits for the view to be on him. */
    protected static void placeHero(int x) throws Exception {
        // Keeps the hero's current ground height, in pixels.
        placeHero(x, GameCanvas.hero.posY >> 8);
    }

    /** From the main menu: a new game, the exit of level 0 (是), the loading, play in level 1. */
    protected static void startLevel1() throws Exception {
        startAtMenu();
        startPlay();
        // At x 3100 the walk right meets the level exit, and option 0 answers yes.
        placeHero(3100);
        walkUntilScript(54);
        answer(0);
        long end = System.currentTimeMillis() + 30000;
        // Both the level index and the play state are needed, since loading passes through other
        // states.
        while (GameCanvas.levelIndex != 1 || GameCanvas.gameState != 4) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("level 1 not reached, state " + GameCanvas.gameState);
            }
            if (GameCanvas.gameState == 15 && ScreenEffects.ready) {
                press(53);
            } else {
                Thread.sleep(20);
            }
        }
        settle();
    }
}
