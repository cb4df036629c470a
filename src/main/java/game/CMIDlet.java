package game;

import engine.core.audio.MusicPlayer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one GameCanvas and shows it. The game's own thread, started by the canvas,
 * runs everything else and ends the MIDlet.
 */
public final class CMIDlet extends MIDlet {

    /** This MIDlet; the canvas reads app properties and opens URLs through it. */
    public static CMIDlet instance;

    /**
     * Set once, on the first startApp; a later startApp reuses it to show the canvas again.
     */
    public static Display display;

    /**
     * Null only before the first startApp, so a non-null canvas tells a resume apart from a first
     * start.
     */
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas != null) {
            // Resumed after pauseApp: the game is still there.
            display.setCurrent(canvas);
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        // The constructor reads the app properties through instance, so instance is set first.
        canvas = new GameCanvas();
        // Sound players report the end of a track to the canvas (GameCanvas.playerUpdate).
        MusicPlayer.listener = canvas;
        display.setCurrent(canvas);
        // Loads the logo: the game opens in state 0 and nothing else enters it.
        GameCanvas.setState(0);
    }

    protected void pauseApp() {
        // GameCanvas.hideNotify pauses the game.
    }

    /**
     * Public so that GameCanvas can call it after notifyDestroyed; it must not call
     * notifyDestroyed again.
     */
    public void destroyApp(boolean unconditional) {
        // Stops the sound players whether or not unconditional is set.
        MusicPlayer.stopAll();
    }
}
