package game.save;

import engine.core.audio.MusicPlayer;
import engine.core.script.SoundManager;

import game.GameCanvas;
import game.actor.Hero;
import game.data.GameData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The two record stores, each one record (id 1), written with DataOutputStream:
 *
 * "KINGOFHADES_GAME", the checkpoint:
 *   byte version (1); short GameCanvas.levelIndex; int[5] GameCanvas.killCounts;
 *   short n, int[n] SoundManager.variables; short n, byte[n] SoundManager.switches;
 *   short n, byte[n] GameData.questionAnswers; short n, byte[n] hero block.
 * The hero block is what Hero.load reads back (kept in data after a load):
 *   short[38] hero.stats; short[3][2] hero.skillLevels (row by row); int hero.skillPoints;
 *   short x, short y, short flags (the hero's properties 8, 9 and 2: its place and state, which a
 *   save point sets to its own place before saving).
 *
 * "EVIL_HUNTER2_CONFIG", the settings and the high-score table:
 *   boolean MusicPlayer.musicOn; boolean MusicPlayer.soundOn;
 *   short n, then n times (UTF GameCanvas.rankNames[i], int GameCanvas.rankScores[i]).
 */
public final class SaveStore {

    /**
     * These names are the record store keys. Renaming one leaves saves already written under the
     * old name unread.
     */
    private static final String GAME = "KINGOFHADES_GAME";
    private static final String CONFIG = "EVIL_HUNTER2_CONFIG";

    /**
     * readGame rejects any other first byte. Changing the layout and this number makes older
     * checkpoints fail to load.
     */
    private static final int VERSION = 1;

    /** The hero block of the checkpoint last loaded, for Hero.load. */
    public static byte[] data;

    private SaveStore() {
    }

    /**
     * Whether the record store exists.
     */
    public static boolean exists(String store) {
        // Null when the MIDlet has no record store yet.
        String[] names = RecordStore.listRecordStores();
        if (names == null) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(store)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the record back into the game. For the checkpoint this sets GameCanvas.levelIndex,
     * the kill counts, the script variables (and their checkpoint copy), the switches and the
     * question answers, and keeps the hero block in data. False when there is no such record or
     * it cannot be read; the game is then left as it was.
     */
    public static boolean load(String store, int record) {
        byte[] bytes = readRecord(store, record);
        if (bytes == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (GAME.equals(store)) {
                readGame(in);
            } else if (CONFIG.equals(store)) {
                readConfig(in);
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any failure lands here, including a negative length from readShort. readGame and
            // readConfig assign only after every read has succeeded, so the game is left
            // unchanged.
            System.out.println("save not read: " + store + " " + e);
            return false;
        }
    }

    /**
     * Writes the record from the game's current state (see the layout above).
     */
    public static void save(String store, int record) {
        byte[] bytes;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            if (GAME.equals(store)) {
                writeGame(out);
            } else if (CONFIG.equals(store)) {
                writeConfig(out);
            } else {
                return;
            }
            // The data must be flushed into the buffer before it is copied out.
            out.flush();
            bytes = buffer.toByteArray();
        } catch (IOException e) {
            // Nothing is opened or written when the data could not be built.
            return;
        }
        RecordStore rs = null;
        try {
            // true creates the store on the first save.
            rs = RecordStore.openRecordStore(store, true);
            try {
                rs.setRecord(record, bytes, 0, bytes.length);
            } catch (InvalidRecordIDException e) {
                // A new store: its first record gets id 1.
                rs.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            System.out.println("save not written: " + store + " " + e);
        } finally {
            // Closed on every path, written or not.
            close(rs);
        }
    }

    /**
     * Deletes the record store; a missing store is no error.
     */
    public static void delete(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
    }

    private static byte[] readRecord(String store, int record) {
        RecordStore rs = null;
        try {
            // false: reading never creates an empty store.
            rs = RecordStore.openRecordStore(store, false);
            return rs.getRecord(record);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static void writeGame(DataOutputStream out) throws IOException {
        out.writeByte(VERSION);
        out.writeShort(GameCanvas.levelIndex);
        // Exactly five kill counts with no length, to match the fixed five that readGame reads.
        for (int i = 0; i < 5; i++) {
            out.writeInt(GameCanvas.killCounts[i]);
        }
        int[] variables = SoundManager.variables;
        // Lengths are written as shorts, so an array must stay under 32768 entries. A larger one
        // reads back as negative and the load fails.
        out.writeShort(variables.length);
        for (int i = 0; i < variables.length; i++) {
            out.writeInt(variables[i]);
        }
        byte[] switches = SoundManager.switches;
        out.writeShort(switches.length);
        out.write(switches);
        int[] answers = GameData.questionAnswers;
        out.writeShort(answers.length);
        for (int i = 0; i < answers.length; i++) {
            // Only the low 8 bits are kept, and they are read back as signed bytes. Example: an
            // answer of 200 comes back as -56, so answers must stay within -128..127.
            out.writeByte(answers[i]);
        }
        byte[] block = heroBlock(GameCanvas.hero);
        // The length prefix lets readGame keep the block whole without knowing its layout.
        out.writeShort(block.length);
        out.write(block);
    }

    private static byte[] heroBlock(Hero hero) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // With 38 stats and 3×2 skill levels, skillPoints is at bytes 88..91 and x at 92..93 (76 +
        // 12 = 88). CheckpointTest reads those offsets.
        for (int i = 0; i < hero.stats.length; i++) {
            out.writeShort(hero.stats[i]);
        }
        for (int i = 0; i < hero.skillLevels.length; i++) {
            for (int j = 0; j < hero.skillLevels[i].length; j++) {
                out.writeShort(hero.skillLevels[i][j]);
            }
        }
        out.writeInt(hero.skillPoints);
        out.writeShort(hero.getProperty(8));
        out.writeShort(hero.getProperty(9));
        out.writeShort(hero.getProperty(2));
        out.flush();
        return buffer.toByteArray();
    }

    private static void readGame(DataInputStream in) throws IOException {
        if (in.readByte() != VERSION) {
            throw new IOException("save version");
        }
        int level = in.readShort();
        int[] kills = new int[5];
        for (int i = 0; i < 5; i++) {
            kills[i] = in.readInt();
        }
        // A negative count throws here and load() returns false.
        int[] variables = new int[in.readShort()];
        for (int i = 0; i < variables.length; i++) {
            variables[i] = in.readInt();
        }
        byte[] switches = new byte[in.readShort()];
        in.readFully(switches);
        byte[] answers = new byte[in.readShort()];
        in.readFully(answers);
        byte[] block = new byte[in.readShort()];
        in.readFully(block);

        // All read: now put it back. Arrays sized by the current data keep their size; extra
        // saved entries are dropped and missing ones stay as they are.
        GameCanvas.levelIndex = level;
        System.arraycopy(kills, 0, GameCanvas.killCounts, 0, Math.min(5, GameCanvas.killCounts.length));
        int n = Math.min(variables.length, SoundManager.variables.length);
        System.arraycopy(variables, 0, SoundManager.variables, 0, n);
        // The checkpoint copy gets the same values, so it matches what was loaded.
        System.arraycopy(variables, 0, SoundManager.savedVariables, 0, Math.min(n, SoundManager.savedVariables.length));
        System.arraycopy(switches, 0, SoundManager.switches, 0, Math.min(switches.length, SoundManager.switches.length));
        n = Math.min(answers.length, GameData.questionAnswers.length);
        for (int i = 0; i < n; i++) {
            GameData.questionAnswers[i] = answers[i];
        }
        // data is replaced only when the whole checkpoint was read.
        data = block;
    }

    private static void writeConfig(DataOutputStream out) throws IOException {
        out.writeBoolean(MusicPlayer.musicOn);
        out.writeBoolean(MusicPlayer.soundOn);
        out.writeShort(GameCanvas.rankNames.length);
        for (int i = 0; i < GameCanvas.rankNames.length; i++) {
            // Names and scores are indexed together, so rankScores must be at least as long as
            // rankNames.
            out.writeUTF(GameCanvas.rankNames[i]);
            out.writeInt(GameCanvas.rankScores[i]);
        }
    }

    private static void readConfig(DataInputStream in) throws IOException {
        boolean music = in.readBoolean();
        boolean sound = in.readBoolean();
        int count = in.readShort();
        String[] names = new String[count];
        int[] scores = new int[count];
        for (int i = 0; i < count; i++) {
            names[i] = in.readUTF();
            scores[i] = in.readInt();
        }
        // The settings change only after the whole table has been read.
        MusicPlayer.musicOn = music;
        MusicPlayer.soundOn = sound;
        int n = Math.min(count, GameCanvas.rankNames.length);
        System.arraycopy(names, 0, GameCanvas.rankNames, 0, n);
        System.arraycopy(scores, 0, GameCanvas.rankScores, 0, Math.min(n, GameCanvas.rankScores.length));
    }
}
