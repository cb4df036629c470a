package game.data;

import app.actor.AnimationData;
import engine.core.gfx.Animation;
import game.GameCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's tables: sprites and strips, actor classes, the actor rows and scenes of the loaded
 * level, text styles and questions. Files (DataInputStream, big-endian):
 *
 * <pre>
 * /bin/base.bin   u16 spriteCount, u16 stripCount,
 *                 u16 levelCount, per level: u16 n, n x s16 sprite ids,
 *                 s16 portraitSprite, s16 textAnimIndex,
 *                 u16 styleCount, per style: s16 colour index, s16 font (0 small, 1 medium, 2 large),
 *                 s32 flags
 * /bin/actor.bin  u16 classCount, per class: s16 type, s16 sprite, s16 flags,
 *                 u16 levelCount, per level: s32 byte length, u16 actorCount,
 *                 per actor: u16 row length, that many s16 (the actor's row)
 * /bin/scene.bin  u16 questionCount, per question: UTF text, u16 n, n x s16 signs,
 *                 u8 k, k x UTF options,
 *                 u16 levelCount, per level: s32 byte length, u16 sceneCount,
 *                 per scene: s16 length in frames, u8 members,
 *                 per member: s16 actor id, u16 records, records x 9 bytes (track)
 * </pre>
 *
 * An actor row: [0] class, [1] eye offset, [2] flags, [3] action, [4] kind, [5] event group,
 * [6] unused, [7] start animation, [8] x, [9] y, [10..13] zone box (left, top, right, bottom),
 * [14] unused, [15..] class parameters (property keys 16399 and up).
 */
public final class GameData {
    /**
     * getInstance hands out one object, but every field is static, so the object itself holds no
     * data.
     */
    private static GameData instance;

    public static int spriteCount;
    public static AnimationData[] spriteData;
    public static Animation[] animations;
    public static short[][] levelSprites;
    public static short portraitSprite;
    public static short textAnimIndex;

    public static short[] templateTypes;
    public static short[] classSprites;
    public static short[] classFlags;

    public static int actorCount;
    public static short[] actorData;
    /**
     * Row i occupies actorData[actorOffsets[i]] up to the next row's offset. Rows of 17 and 20
     * shorts give offsets 0 and 17, and 37 shorts in all.
     */
    public static int[] actorOffsets;

    public static int sceneCount;
    public static short[] sceneLengths;
    public static short[] sceneActorCounts;
    public static short[][] sceneActors;
    public static byte[][][] scripts;
    public static byte[][][] sceneExtras;

    public static short[][] textStyles;
    public static String[] questionTexts;
    public static short[][] questionSigns;
    public static String[][] questionOptions;
    public static int[] questionAnswers;
    public static int flags;

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    private static DataInputStream open(String path) {
        // getResourceAsStream returns null for a missing resource; it is turned into an exception
        // here instead of an NPE on the first read.
        InputStream stream = GameData.class.getResourceAsStream(path);
        if (stream == null) {
            throw new RuntimeException("missing " + path);
        }
        return new DataInputStream(stream);
    }

    private static void close(DataInputStream in) {
        // A failure to close is ignored, since everything needed has already been read.
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    public static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    /** Skips the blocks of the levels before the given one; the next s32 is the level's length. */
    private static void skipLevels(DataInputStream in, int level, String path) throws IOException {
        // Example: for level 2, the blocks of levels 0 and 1 are skipped by their s32 lengths,
        // then level 2's own length is read. A level at or past the count throws.
        int levels = in.readUnsignedShort();
        if (level >= levels) {
            throw new RuntimeException("no level " + level + " in " + path);
        }
        for (int i = 0; i < level; i++) {
            skip(in, in.readInt());
        }
        // The wanted level's length is not needed: its contents are read by their own counts.
        in.readInt();
    }

    public static void skip(DataInputStream in, int n) throws IOException {
        while (n > 0) {
            // skipBytes may skip fewer bytes than asked, even none. readByte forces progress and
            // throws EOFException at the end, so the loop cannot spin.
            int done = in.skipBytes(n);
            if (done <= 0) {
                in.readByte();
                done = 1;
            }
            n -= done;
        }
    }

    public static void loadBaseData() {
        DataInputStream in = open("/bin/base.bin");
        try {
            spriteCount = in.readUnsignedShort();
            spriteData = new AnimationData[spriteCount];
            animations = new Animation[in.readUnsignedShort()];
            levelSprites = new short[in.readUnsignedShort()][];
            for (int i = 0; i < levelSprites.length; i++) {
                levelSprites[i] = readShorts(in, in.readUnsignedShort());
            }
            portraitSprite = in.readShort();
            textAnimIndex = in.readShort();
            textStyles = new short[in.readUnsignedShort()][];
            for (int i = 0; i < textStyles.length; i++) {
                textStyles[i] = readShorts(in, 2);
            }
            flags = in.readInt();
        } catch (IOException e) {
            // A file cut short ends in EOFException here, and level loading stops with a
            // RuntimeException.
            throw new RuntimeException("bad /bin/base.bin: " + e);
        } finally {
            close(in);
        }
    }

    public static void loadActorData() {
        DataInputStream in = open("/bin/actor.bin");
        try {
            int classes = in.readUnsignedShort();
            // Parallel arrays indexed by class id.
            templateTypes = new short[classes];
            classSprites = new short[classes];
            classFlags = new short[classes];
            for (int i = 0; i < classes; i++) {
                templateTypes[i] = in.readShort();
                classSprites[i] = in.readShort();
                classFlags[i] = in.readShort();
            }
        } catch (IOException e) {
            throw new RuntimeException("bad /bin/actor.bin: " + e);
        } finally {
            close(in);
        }
    }

    public static void loadSceneData() {
        DataInputStream in = open("/bin/scene.bin");
        try {
            int count = in.readUnsignedShort();
            questionTexts = new String[count];
            questionSigns = new short[count][];
            questionOptions = new String[count][];
            questionAnswers = new int[count];
            for (int i = 0; i < count; i++) {
                questionTexts[i] = in.readUTF();
                questionSigns[i] = readShorts(in, in.readUnsignedShort());
                questionOptions[i] = new String[in.readUnsignedByte()];
                for (int k = 0; k < questionOptions[i].length; k++) {
                    questionOptions[i][k] = in.readUTF();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("bad /bin/scene.bin: " + e);
        } finally {
            close(in);
        }
    }

    /**
     * Loads the level's actor rows and scenes, and allocates the canvas's per-actor tables for
     * them.
     */
    public static void loadLevel(int level) {
        DataInputStream in = open("/bin/actor.bin");
        try {
            // Skips the class table, six bytes per class (three s16). This must match the record
            // loadActorData reads.
            skip(in, in.readUnsignedShort() * 6);
            skipLevels(in, level, "/bin/actor.bin");
            actorCount = in.readUnsignedShort();
            actorOffsets = new int[actorCount];
            short[][] rows = new short[actorCount][];
            int total = 0;
            for (int i = 0; i < actorCount; i++) {
                rows[i] = readShorts(in, in.readUnsignedShort());
                actorOffsets[i] = total;
                total += rows[i].length;
            }
            // Rows vary in length, so the total is known only after all of them are read; the
            // second loop packs them.
            actorData = new short[total];
            for (int i = 0; i < actorCount; i++) {
                System.arraycopy(rows[i], 0, actorData, actorOffsets[i], rows[i].length);
            }
        } catch (IOException e) {
            throw new RuntimeException("bad /bin/actor.bin: " + e);
        } finally {
            close(in);
        }
        // Replaced on every load, one entry per actor id of the new level.
        GameCanvas.actorToSlot = new short[actorCount];
        GameCanvas.actorRegionMask = new long[actorCount];

        in = open("/bin/scene.bin");
        try {
            // The question block has no length prefix, so it is walked record by record. UTF
            // strings carry their own length, and each sign is 2 bytes.
            int questions = in.readUnsignedShort();
            for (int i = 0; i < questions; i++) {
                in.readUTF();
                skip(in, in.readUnsignedShort() * 2);
                int options = in.readUnsignedByte();
                for (int k = 0; k < options; k++) {
                    in.readUTF();
                }
            }
            skipLevels(in, level, "/bin/scene.bin");
            sceneCount = in.readUnsignedShort();
            sceneLengths = new short[sceneCount];
            sceneActorCounts = new short[sceneCount];
            sceneActors = new short[sceneCount][];
            scripts = new byte[sceneCount][][];
            for (int s = 0; s < sceneCount; s++) {
                sceneLengths[s] = in.readShort();
                int members = in.readUnsignedByte();
                // At most 255, since it is read as a u8.
                sceneActorCounts[s] = (short) members;
                sceneActors[s] = new short[members];
                scripts[s] = new byte[members][];
                for (int m = 0; m < members; m++) {
                    sceneActors[s][m] = in.readShort();
                    // Nine bytes per record, so 4 records take 36 bytes. readFully throws
                    // EOFException if the file is shorter.
                    scripts[s][m] = new byte[in.readUnsignedShort() * 9];
                    in.readFully(scripts[s][m]);
                }
            }
            // The same arrays as scripts, not a copy: a change made through one shows in the
            // other.
            sceneExtras = scripts;
        } catch (IOException e) {
            throw new RuntimeException("bad /bin/scene.bin: " + e);
        } finally {
            close(in);
        }
    }
}
