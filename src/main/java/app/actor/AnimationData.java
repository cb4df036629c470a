package app.actor;

import game.data.GameData;

import engine.core.gfx.Animation;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One sprite: its actions (frame sequences), frames (parts placed from image strips), the two
 * boxes of each frame and the motion record of each action. The sprites live in one file:
 *
 * <pre>
 * u16 stripCount, stripCount strip records (see Animation.read)
 * u16 spriteCount, spriteCount times: s32 byte length (0 = no sprite), then
 *   u16 A; A x s16 sequenceLengths; A x s16 actionOffsets; A x s16 boxOffsets
 *   u16 n; n x s16 sequenceData (two words per step: frame | hold << 10, attack word)
 *   u16 F; 2F x u8 frameBoxes; F x s16 partCounts; F x s16 frameOffsets
 *   u16 a; 4a x s16 boxRowsA (box A rows: left, top, right, bottom)
 *   u16 b; 4b x s16 boxRowsB (box B rows)
 *   u16 m; 5m x s8 motionData (velX, velY, accX, accY, unused)
 *   u16 q; q x s32 partData (transform << 28 | part << 18 | dx << 9 | dy, 9-bit signed offsets)
 *   u16 p; p x s32 parts (strip id << 16 | frame in the strip)
 *   u8 actorCount; per slot: s16 baseParts, s16 defaultPose, u8 v, v x s16 partVariants
 * </pre>
 */
public final class AnimationData {
	/** The strip table getAnimation reads. */
	public static Animation[] current;
	/** The strips that part slots index. */
	public static Animation[] partStates;

	short[] sequenceLengths;
	short[] actionOffsets;
	short[] boxOffsets;
	short[] sequenceData;
	byte[] frameBoxes;
	short[] partCounts;
	short[] frameOffsets;
	short[] boxRowsA;
	short[] boxRowsB;
	byte[] motionData;
	int[] partData;
	int[] parts;
	int actorCount;
	short[] baseParts;
	short[] activeParts;
	short[] defaultPose;
	short[][] partVariants;

	public Animation getAnimation(int animId) {
		return current[animId];
	}

	public void release() {
		sequenceLengths = null;
		actionOffsets = null;
		boxOffsets = null;
		sequenceData = null;
		frameBoxes = null;
		partCounts = null;
		frameOffsets = null;
		boxRowsA = null;
		boxRowsB = null;
		motionData = null;
		partData = null;
		parts = null;
		baseParts = null;
		activeParts = null;
		defaultPose = null;
		partVariants = null;
	}

	/**
	 * Reads the requested sprites into sprites[id] (ids already loaded are kept) and loads every
	 * strip their parts use into anims[strip].
	 */
	public static void load(String path, int[] ids, AnimationData[] sprites, Animation[] anims) {
		// The sprite file is opened and parsed on every call, so loading sprites in one call costs
		// a single pass over the file.
		InputStream stream = AnimationData.class.getResourceAsStream(path);
		if (stream == null) {
			throw new RuntimeException("missing " + path);
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			// Every strip record is read, though none is loaded yet, because the records come
			// before the sprites and a part can name any strip by index.
			Animation[] strips = new Animation[in.readUnsignedShort()];
			for (int i = 0; i < strips.length; i++) {
				strips[i] = Animation.read(in);
			}
			int count = in.readUnsignedShort();
			// wanted is sized by the file's sprite count, so an id at or past that count throws
			// here. Listing an id twice is harmless.
			boolean[] wanted = new boolean[count];
			for (int i = 0; i < ids.length; i++) {
				wanted[ids[i]] = true;
			}
			for (int id = 0; id < count; id++) {
				// The length is read for every sprite so that a sprite that is not wanted, is
				// empty or is already loaded can be skipped. A length of 0 skips nothing.
				int length = in.readInt();
				if (!wanted[id] || length == 0 || sprites[id] != null) {
					GameData.skip(in, length);
					continue;
				}
				AnimationData data = read(in);
				sprites[id] = data;
				// The high 16 bits of a part are its strip. A strip that several sprites share is
				// loaded once, because anims keeps it after the first load.
				for (int k = 0; k < data.parts.length; k++) {
					int strip = data.parts[k] >>> 16;
					if (anims[strip] == null) {
						strips[strip].load();
						anims[strip] = strips[strip];
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("bad " + path + ": " + e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		// This always replaces partStates, so a caller that needs the previous table must save it
		// and restore it.
		partStates = anims;
	}

	/**
	 * Releases and clears the listed sprites (ids never loaded are skipped), then the strips that
	 * only they used.
	 */
	public static void unload(int[] ids, AnimationData[] sprites, Animation[] anims) {
		// A strip is marked only while a sprite being dropped uses it. The second pass unmarks
		// every strip that a remaining sprite still uses. That pass must come after the dropped
		// sprites are nulled, or their own strips would be unmarked again.
		boolean[] dropped = new boolean[anims.length];
		for (int i = 0; i < ids.length; i++) {
			AnimationData data = sprites[ids[i]];
			if (data == null) {
				continue;
			}
			for (int k = 0; k < data.parts.length; k++) {
				dropped[data.parts[k] >>> 16] = true;
			}
			data.release();
			sprites[ids[i]] = null;
		}
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				for (int k = 0; k < sprites[i].parts.length; k++) {
					dropped[sprites[i].parts[k] >>> 16] = false;
				}
			}
		}
		for (int a = 0; a < anims.length; a++) {
			if (dropped[a] && anims[a] != null) {
				anims[a].release();
				anims[a] = null;
			}
		}
	}

	private static AnimationData read(DataInputStream in) throws IOException {
		AnimationData d = new AnimationData();
		int actions = in.readUnsignedShort();
		d.sequenceLengths = GameData.readShorts(in, actions);
		d.actionOffsets = GameData.readShorts(in, actions);
		d.boxOffsets = GameData.readShorts(in, actions);
		d.sequenceData = GameData.readShorts(in, in.readUnsignedShort());
		int frames = in.readUnsignedShort();
		// Two box bytes per frame.
		d.frameBoxes = new byte[frames << 1];
		in.readFully(d.frameBoxes);
		d.partCounts = GameData.readShorts(in, frames);
		d.frameOffsets = GameData.readShorts(in, frames);
		// Four shorts per row (left, top, right, bottom).
		d.boxRowsA = GameData.readShorts(in, in.readUnsignedShort() << 2);
		d.boxRowsB = GameData.readShorts(in, in.readUnsignedShort() << 2);
		// Five bytes per motion record.
		d.motionData = new byte[in.readUnsignedShort() * 5];
		in.readFully(d.motionData);
		d.partData = readInts(in, in.readUnsignedShort());
		d.parts = readInts(in, in.readUnsignedShort());
		d.actorCount = in.readUnsignedByte();
		d.baseParts = new short[d.actorCount];
		d.activeParts = new short[d.actorCount];
		d.defaultPose = new short[d.actorCount];
		d.partVariants = new short[d.actorCount][];
		for (int i = 0; i < d.actorCount; i++) {
			d.baseParts[i] = in.readShort();
			d.defaultPose[i] = in.readShort();
			d.partVariants[i] = GameData.readShorts(in, in.readUnsignedByte());
		}
		return d;
	}

	private static int[] readInts(DataInputStream in, int n) throws IOException {
		int[] a = new int[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readInt();
		}
		return a;
	}
}
