package app.map;

import game.data.GameData;

import engine.core.gfx.Animation;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The map of one level: two drawn tile layers, their lookup tables, the tile strips and the
 * collision layer. The map file holds every level:
 *
 * <pre>
 * u16 levelCount, then per level: s32 byte length, then
 *   u16 W, u16 H (tiles of 16 x 16 pixels), u8 layerCount
 *   u8 stripCount, stripCount strip records (see Animation.read)
 *   u16 g; 2g x s8 ground lookup (definition, transform); u16 ga; 2ga x s8 ground defs (strip, frame)
 *   u16 i; 2i x s8 item lookup;                           u16 ia; 2ia x s8 item defs
 *   W*H x s8 ground cells, W*H x s8 item cells (-1 empty), W*H x u8 collision cells
 * </pre>
 *
 * A collision cell is a type in its low six bits (0 empty, 4-9 and 12 slopes, 7 flat ground, 10
 * solid, 11 ledge, 14 blocker, 17 one-way floor) with flags in the high bits (0x80 picks the high
 * end of a slope).
 */
public final class Input {
	public static Input cache;
	public static Animation[] animations;
	public static final int tileWidth = 16;
	public static final int tileHeight = 16;
	/** The raw collision byte that tileAt read last. */
	public static int lastCell;

	public int m_tilesWide;
	public int m_tilesHigh;
	public int m_pixelsWide;
	public int m_pixelsHigh;
	public int m_layerCount;
	public byte[] m_layer0Tiles;
	public byte[] m_layer1Tiles;
	public byte[] m_groundLookup;
	public byte[] m_groundAnims;
	public byte[] m_itemLookup;
	public byte[] m_itemAnims;
	/** Map size in pixels. */
	public int width;
	public int height;
	/** Collision cells per row. */
	public int stride;
	public byte[] tiles;
	/** Collision cells that sweepBox replaced, cell index to the original value. */
	private Hashtable swept = new Hashtable();

	public static Input getInstance() {
		if (cache == null) {
			cache = new Input();
		}
		return cache;
	}

	public void load(int level, String path) {
		// The level file is read again on each load. Only the chosen level is parsed.
		InputStream stream = Input.class.getResourceAsStream(path);
		if (stream == null) {
			throw new RuntimeException("missing " + path);
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			int levels = in.readUnsignedShort();
			if (level >= levels) {
				throw new RuntimeException("no level " + level + " in " + path);
			}
			// Each earlier level is passed over by its byte length. The chosen level's own length
			// is read only to move past it.
			for (int i = 0; i < level; i++) {
				GameData.skip(in, in.readInt());
			}
			in.readInt();
			// The current map is dropped only once the chosen level's block has been reached, so a
			// level number out of range throws while the old map is still whole.
			release(true);
			m_tilesWide = in.readUnsignedShort();
			m_tilesHigh = in.readUnsignedShort();
			m_layerCount = in.readUnsignedByte();
			// The collision, ground and item layers share one row length. Every cell index is row
			// * stride + col.
			stride = m_tilesWide;
			m_pixelsWide = width = m_tilesWide * tileWidth;
			m_pixelsHigh = height = m_tilesHigh * tileHeight;
			animations = new Animation[in.readUnsignedByte()];
			for (int i = 0; i < animations.length; i++) {
				animations[i] = Animation.read(in);
				animations[i].load();
			}
			m_groundLookup = readPairs(in);
			m_groundAnims = readPairs(in);
			m_itemLookup = readPairs(in);
			m_itemAnims = readPairs(in);
			// The three layers follow in order: ground, items, collision.
			int cells = m_tilesWide * m_tilesHigh;
			m_layer0Tiles = new byte[cells];
			in.readFully(m_layer0Tiles);
			m_layer1Tiles = new byte[cells];
			in.readFully(m_layer1Tiles);
			tiles = new byte[cells];
			in.readFully(tiles);
		} catch (IOException e) {
			throw new RuntimeException("bad " + path + ": " + e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	private static byte[] readPairs(DataInputStream in) throws IOException {
		byte[] pairs = new byte[in.readUnsignedShort() << 1];
		in.readFully(pairs);
		return pairs;
	}

	/** The collision type of a cell; columns beside the map and rows below it are solid. */
	public int tileAt(int col, int row) {
		// Rows above the map read as empty, so an actor can move above the top edge. Beyond the
		// sides and below the bottom, cells read as solid.
		if (row < 0) {
			lastCell = 0;
			return 0;
		}
		if (col < 0 || col >= m_tilesWide || row >= m_tilesHigh) {
			lastCell = 10;
			return 10;
		}
		// lastCell keeps the flag bits, while the return value drops them. For example, a cell of
		// 0x87 leaves lastCell 135 and returns type 7.
		lastCell = tiles[row * stride + col] & 0xff;
		return lastCell & 0x3f;
	}

	public int getLayer2Tile(int col, int row) {
		return tileAt(col, row);
	}

	/**
	 * Writes a collision value into every cell under a pixel box (left, top, right, bottom; the
	 * right and bottom pixels excluded). With remember set the replaced values are kept, and a value
	 * of -1 puts the kept values back.
	 */
	public void sweepBox(short[] box, int value, boolean remember) {
		// >> 4 turns pixels into 16-pixel cells. One is taken from right and bottom so that a box
		// ending on a cell edge leaves out the next cell: right 32 gives column 1. A negative
		// pixel gives a negative cell, which the bounds check skips.
		int left = box[0] >> 4;
		int right = box[2] - 1 >> 4;
		int top = box[1] >> 4;
		int bottom = box[3] - 1 >> 4;
		for (int row = top; row <= bottom; row++) {
			for (int col = left; col <= right; col++) {
				if (col < 0 || col >= m_tilesWide || row < 0 || row >= m_tilesHigh) {
					continue;
				}
				int cell = row * stride + col;
				Integer key = new Integer(cell);
				// A value of -1 restores only the remembered cells inside this box, whatever
				// remember is.
				if (value < 0) {
					Byte old = (Byte) swept.get(key);
					if (old != null) {
						tiles[cell] = old.byteValue();
						swept.remove(key);
					}
				} else {
					// Only the first value replaced is kept, so after repeated sweeps a restore
					// gives back the map's value rather than an earlier sweep's.
					if (remember && !swept.containsKey(key)) {
						swept.put(key, new Byte(tiles[cell]));
					}
					tiles[cell] = (byte) value;
				}
			}
		}
	}

	/** Sets one cell of layer 0 (ground), 1 (items) or 2 (collision). */
	public void setTile(int layer, int col, int row, int value) {
		int cell = row * stride + col;
		if (layer == 0) {
			m_layer0Tiles[cell] = (byte) value;
		} else if (layer == 1) {
			m_layer1Tiles[cell] = (byte) value;
		} else {
			tiles[cell] = (byte) value;
		}
	}

	/** Drops the level's cells and tables; clearState also drops the tile strips. */
	public void release(boolean clearState) {
		m_layer0Tiles = null;
		m_layer1Tiles = null;
		m_groundLookup = null;
		m_groundAnims = null;
		m_itemLookup = null;
		m_itemAnims = null;
		tiles = null;
		// The remembered cell indices belong to the map being dropped.
		swept.clear();
		if (clearState && animations != null) {
			for (int i = 0; i < animations.length; i++) {
				if (animations[i] != null) {
					animations[i].release();
				}
			}
			animations = null;
		}
	}
}
