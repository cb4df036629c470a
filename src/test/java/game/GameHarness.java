package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the game as the emulator does (headless, classes from the system class loader so the
 * test sees the game's static fields, record stores in memory) and plays it through key codes.
 * Each test class runs in its own JVM.
 */
public abstract class GameHarness {

    protected static GameCanvas canvas;

    /** Where the record stores are kept: "memory", or "file" as the README's start command has it. */
    protected static String rms = "memory";

    /** Frames the game has painted; it updates and draws each frame in its canvas's paint. */
    private static volatile int paints;

    protected static void startGame() throws Exception {
        // The system class loader lets the test see the same static fields as the game. In-memory
        // record stores start empty in each JVM.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms,
                "--resizableDevice", "240", "320", "game.CMIDlet"});
        // The emulator's private context gives the display component whose repaints are counted.
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        ((NoUiDisplayComponent) ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay()))
                .getDisplayComponent()).addDisplayRepaintListener(new DisplayRepaintListener() {
                    public void repaintInvoked(MutableImage image) {
                        // Every paint is one game frame, and frames(n) waits on this count.
                        paints++;
                    }
                });
        long end = System.currentTimeMillis() + 20000;
        // display stays null until the MIDlet has started.
        while (CMIDlet.display == null || !(CMIDlet.display.getCurrent() instanceof GameCanvas)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(50);
        }
        canvas = (GameCanvas) CMIDlet.display.getCurrent();
    }

    /** Starts the game and passes the logo and the "press any key" page to the main menu. */
    protected static void startAtMenu() throws Exception {
        startGame();
        waitState(2, 15000);
        frames(3);
        // 5 passes the "press any key" page.
        press(53);
        frames(3);
    }

    /** From the main menu: new game, the story skipped with the left soft key, the level loaded. */
    protected static void startPlay() throws Exception {
        selectMenuItem(0);
        waitState(27, 3000);
        frames(2);
        // The left soft key skips the story (state 27).
        press(-6);
        waitState(4, 30000);
        frames(3);
    }

    /** The first active actor of a class type, such as 103 for a save point. */
    protected static game.actor.Actor findActor(int type) {
        for (int i = 0; i < GameCanvas.actorSlots.length; i++) {
            game.actor.Actor a = GameCanvas.actorSlots[i];
            // templateTypes is indexed by classId.
            if (a != null && a.slot >= 0 && game.data.GameData.templateTypes[a.classId] == type) {
                return a;
            }
        }
        return null;
    }

    /**
     * Walks the hero right to the first save point, through any script on the way, until it saved,
     * and returns it. A pan can put the save point out of view and back into a new slot.
     */
    protected static game.actor.Actor walkToSavePoint() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // Looked up again each time, because a pan can move the save point into another slot.
        while (!Boolean.TRUE.equals(field(game.actor.ActorScript.class, findActor(103), "saved")) && System.currentTimeMillis() < end) {
            if (GameCanvas.gameState == 4) {
                // The key is not released, so its bit stays set and the hero keeps walking.
                canvas.keyPressed(54);
                Thread.sleep(10);
            } else {
                // Released while a script runs, so the hero does not walk on after it.
                canvas.keyReleased(54);
                backToPlay();
            }
        }
        // No key is left down for the next step.
        canvas.keyReleased(54);
        return findActor(103);
    }

    /** Reads through script dialogs with 5, and waits out pans and walks, until play goes on. */
    protected static void backToPlay() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (GameCanvas.gameState != 4 && System.currentTimeMillis() < end) {
            if (GameCanvas.gameState == 15 || GameCanvas.gameState == 18) {
                press(53);
            } else {
                frames(1);
            }
        }
        frames(2);
        waitState(4, 1000);
    }

    /** Puts the hero at a spot of the level (feet at y) with the view on it; the game holds still meanwhile. */
    protected static void placeHero(int x, int y) throws Exception {
        // The frame waited for here lets the update under way finish before the hero is moved.
        GameCanvas.paused = true;
        frames(1);
        // Positions are in 1/256 pixel.
        GameCanvas.hero.posX = x << 8;
        GameCanvas.hero.posY = y << 8;
        GameCanvas.hero.updateCamera();
        game.view.Camera.moveCamera(false);
        GameCanvas.paused = false;
        frames(3);
    }

    /** The colour of a pixel of the phone's screen, read between two paints. */
    protected static int pixel(final int x, final int y) throws InterruptedException {
        // -1 marks "not read yet". The masked colour is never negative, so the loop ends once the
        // runnable has run.
        final int[] rgb = {-1};
        CMIDlet.display.callSerially(new Runnable() {
            public void run() {
                ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice()
                        .getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
                rgb[0] &= 0xFFFFFF;
            }
        });
        while (rgb[0] < 0) {
            Thread.sleep(5);
        }
        return rgb[0];
    }

    /** A quick tap, as a thumb on a phone keypad gives. */
    protected static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        // Released within 5 ms, usually before the next poll, so the press goes through the tap
        // path of InputState.
        Thread.sleep(5);
        canvas.keyReleased(keyCode);
        // Two frames: one for the poll that picks up the key and one for the frame that acts on
        // it.
        frames(2);
    }

    protected static void hold(int keyCode, int frameCount) throws InterruptedException {
        canvas.keyPressed(keyCode);
        // held() is true on every frame, but pressed() only on the first.
        frames(frameCount);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /**
     * Waits until the game has painted n more frames, however slow the machine is; a game that
     * paints no more (it ended) is waited for a while only.
     */
    protected static void frames(int n) throws InterruptedException {
        int target = paints + n;
        // Each frame gets up to 1 s, plus 5 s.
        long end = System.currentTimeMillis() + 1000L * n + 5000;
        while (paints < target && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    protected static void waitState(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.gameState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state " + state + ", still in " + GameCanvas.gameState);
            }
            Thread.sleep(20);
        }
    }

    /** Reads a private static field of the game, such as the menu cursor. */
    protected static Object field(Class owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Reads a private field of one object of the game. */
    protected static Object field(Class owner, Object object, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    protected static int intField(Class owner, String name) throws Exception {
        return ((Number) field(owner, name)).intValue();
    }

    /** Whether the MIDlet has told the emulator that it ended. */
    protected static boolean midletEnded() throws Exception {
        // The emulator's MIDlet class keeps this private flag.
        Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(CMIDlet.instance);
    }

    protected static void waitEnded(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!midletEnded()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the program did not end");
            }
            Thread.sleep(20);
        }
    }

    /** Whether a sound id has a player: it was started and not stopped since. */
    protected static boolean soundPlaying(int id) throws Exception {
        Object[] players = (Object[]) field(engine.core.audio.MusicPlayer.class, "players");
        // players is indexed by sound id.
        return players != null && players[id] != null;
    }

    /** Moves the main-menu cursor to an item and selects it. */
    protected static void selectMenuItem(int item) throws Exception {
        while (intField(GameCanvas.class, "menuIndex") != item) {
            // Each press of down moves the cursor one item.
            press(-2);
        }
        press(-5);
    }
}
