package engine.core.audio;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game's sounds: id 0 is the menu music, the other ids are short cues. They come from one
 * resource file:
 *
 *   short count; then per sound: UTF mime type, int length, length bytes
 *
 * Each play() makes a new Player from the sound's bytes, so a cue can be played again at any
 * time. Errors in playing are ignored: the game goes on without sound.
 */
public final class MusicPlayer {

    /** The music (id 0) plays only while this is set. */
    public static boolean musicOn = true;

    /** The cues (every other id) play only while this is set. */
    public static boolean soundOn = true;

    /** Told about each player's events; the MIDlet sets it to the canvas. */
    public static PlayerListener listener;

    private static byte[][] sounds;
    private static String[] types;
    private static Player[] players;

    private MusicPlayer() {
    }

    /**
     * Reads the sound file. mode is the value the canvas passes (1); every sound is kept in
     * memory whatever its value. A missing or broken file leaves the game silent.
     */
    public static synchronized void load(String path, byte mode) {
        InputStream stream = MusicPlayer.class.getResourceAsStream(path);
        if (stream == null) {
            System.out.println("no sounds: " + path);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(stream);
            // The count is signed. A negative count throws while the arrays are made, and the
            // catch below leaves the game silent.
            int count = in.readShort();
            byte[][] data = new byte[count][];
            String[] mime = new String[count];
            for (int i = 0; i < count; i++) {
                mime[i] = in.readUTF();
                data[i] = new byte[in.readInt()];
                in.readFully(data[i]);
            }
            // The tables are replaced only after the whole file is read. A file that breaks
            // partway keeps whatever was loaded before.
            sounds = data;
            types = mime;
            players = new Player[count];
        } catch (Exception e) {
            System.out.println("sounds not loaded: " + e);
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Plays sound id, loops times in all (-1: until stopped). The same sound still playing is
     * stopped first.
     */
    public static synchronized void play(int id, int loops) {
        // This check comes before stop, so with its flag off a sound that is already playing is
        // left playing.
        if (id == 0 ? !musicOn : !soundOn) {
            return;
        }
        if (sounds == null || id < 0 || id >= sounds.length) {
            return;
        }
        // Playing an id again closes its previous player first, so each id holds at most one
        // player.
        stop(id);
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), types[id]);
            if (player == null) {
                return;
            }
            // The player is stored before realize, so stop() can close it even when a later step
            // throws.
            players[id] = player;
            if (listener != null) {
                player.addPlayerListener(listener);
            }
            player.realize();
            player.prefetch();
            // A loop count of 1 is a player's default, so the call is skipped for it.
            if (loops != 1) {
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Throwable e) {
            // No audio device, or a format the phone cannot play: stay silent.
        }
    }

    /**
     * Stops sound id and releases its player.
     */
    public static synchronized void stop(int id) {
        if (players == null || id < 0 || id >= players.length) {
            return;
        }
        Player player = players[id];
        // The slot is emptied before stop and close, so it is free even when either call throws.
        // Each call has its own catch, so close still runs when stop fails.
        players[id] = null;
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable e) {
        }
        try {
            player.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Stops every sound.
     */
    public static synchronized void stopAll() {
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            stop(i);
        }
    }
}
