package game;

import app.map.Input;
import game.res.Styles;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared helpers: random numbers, box tests, byte decoding, image loading and text drawing.
 * Boxes are short[4] arrays {left, top, right, bottom} in pixels, edges included.
 */
public final class RandomUtil {

    /** Digit strip for floating damage numbers: ten cells '0'..'9', each width / 10 wide. */
    public static Image fontImage;

    /** Smaller digit strip of the same layout. */
    public static Image fontImageSmall;

    private static final Random random = new Random();

    /**
     * Tile types that block a line of sight, one bit per type (types 10, 11, 15 and 16): the same
     * solid mask Actor uses for its tile collisions.
     */
    private static final int SOLID_TILES = 101376;

    /** Size of the translucent tiles that fillAlphaRect draws with. */
    private static final int TILE_W = 240;
    private static final int TILE_H = 16;

    /** The last two translucent tiles made, and their colours. */
    private static final Image[] tiles = new Image[2];
    private static final int[] tileColors = new int[2];
    /**
     * The slot the next new tile goes into. It cycles 0, 1, 0, ..., so the older of the two tiles
     * is replaced.
     */
    private static int nextTile;

    private RandomUtil() {
    }

    /**
     * A uniform random int in [lo, hi], both ends included. randomBetween(0, 1) is a coin flip.
     */
    public static int randomBetween(int lo, int hi) {
        // Bounds given the wrong way round are swapped rather than rejected.
        if (hi < lo) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        // Clearing the sign bit keeps the remainder non-negative: randomBetween(3, 5) is 3 + r %
        // 3, giving 3, 4 or 5. hi - lo + 1 must fit in an int; (Integer.MIN_VALUE,
        // Integer.MAX_VALUE) makes it 0 and the modulo throws ArithmeticException.
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo + 1);
    }

    /**
     * A big-endian short from two bytes.
     */
    public static short readShort(byte hi, byte lo) {
        // lo is masked so that its sign does not spread into the high byte. (0x01, 0xFF) gives
        // 0x01FF = 511; without the mask the result would be -1.
        return (short) ((hi << 8) | (lo & 0xff));
    }

    /**
     * True when the two boxes share at least one pixel (edges are inside).
     */
    public static boolean boxesOverlap(short[] a, short[] b) {
        // Edges count, so {0, 0, 5, 5} and {5, 5, 9, 9} overlap at the single pixel (5, 5).
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /**
     * Moves a box in place by (x, y).
     */
    public static void offsetBox(short[] box, int x, int y) {
        // The short fields take the sum narrowed to 16 bits, so a box pushed past 32767 wraps.
        box[0] += x;
        box[2] += x;
        box[1] += y;
        box[3] += y;
    }

    /**
     * True when the point lies inside the box, edges included.
     */
    public static boolean containsPoint(short[] box, int x, int y) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    /**
     * Line of sight between two pixel points on the collision map (16-pixel tiles): false when a
     * solid tile lies on the line. The line is sampled every 8 pixels and at both ends; cells off
     * the map count as the map says (Input.tileAt).
     */
    public static boolean lineClear(int x0, int y0, int x1, int y1) {
        Input map = GameCanvas.spriteRenderer.map;
        int dx = x1 - x0;
        int dy = y1 - y0;
        // steps is at least 1, so the division below is safe when both points are the same.
        // Example: dx = 40, dy = 10 gives steps = 6, which is seven samples about 6.7 pixels
        // apart.
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 8 + 1;
        for (int i = 0; i <= steps; i++) {
            // >> 4 rounds down for negative coordinates too, so x = -1 gives column -1 and not 0.
            int col = (x0 + dx * i / steps) >> 4;
            int row = (y0 + dy * i / steps) >> 4;
            if (((1 << map.tileAt(col, row)) & SOLID_TILES) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads "/" + name + ".png" from the resources; null when it is missing or cannot be decoded.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Throwable e) {
            System.out.println("image not loaded: " + name);
            return null;
        }
    }

    /**
     * Called once the start-up images are loaded. Images are not cached here, so there is nothing
     * to release.
     */
    public static void finishLoading() {
    }

    /**
     * Draws a number with a digit strip (ten cells '0'..'9' of width / 10 by the strip's height).
     * box is a window rectangle {unused, x, y, w, h}; the anchor places the digits inside it, as
     * drawString places text at a point (LEFT/HCENTER/RIGHT, TOP/VCENTER/BOTTOM). The strip has no
     * sign glyph, so other characters such as the leading '-' of a damage number are skipped.
     * Without a strip the text is drawn with the font at the box corner.
     */
    public static void drawTextImage(Graphics g, Image strip, String text, int[] box, int anchor) {
        // Without a strip, the text is drawn in white with outline 0, which is a black outline and
        // not "no outline".
        if (strip == null) {
            drawString(g, text, box[1], box[2], Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
            return;
        }
        // A 70-pixel strip gives 7-pixel cells. Any width left over after dividing by 10 is never
        // drawn.
        int cellW = strip.getWidth() / 10;
        int cellH = strip.getHeight();
        // Only the digits are counted, so the skipped '-' takes up no space when the digits are
        // aligned.
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                count++;
            }
        }
        int x = box[1];
        int y = box[2];
        // HCENTER is tested before RIGHT. Example: a 40-wide box with three 7-pixel digits gives x
        // += (40 - 21) / 2 = 9. A number wider than the box gives a negative offset, and it spills
        // out on both sides.
        if ((anchor & Graphics.HCENTER) != 0) {
            x += (box[3] - count * cellW) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += box[3] - count * cellW;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (box[4] - cellH) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += box[4] - cellH;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                g.drawRegion(strip, (c - '0') * cellW, 0, cellW, cellH, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                x += cellW;
            }
        }
    }

    /**
     * Draws text in the small font. Unless outline is -1, the text is first drawn four times one
     * pixel off in the outline colour, then once in color on top.
     */
    public static void drawString(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        if (s == null) {
            return;
        }
        // Leaves the font and the colour changed on g.
        g.setFont(Styles.smallFont);
        // -1 means "no outline", so 0xFFFFFFFF can never be used as an outline colour.
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * One drawString per line on GameCanvas.graphics, Styles.smallFontHeight apart.
     */
    public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            // Draws on GameCanvas.graphics, not on a Graphics passed in by the caller.
            drawString(GameCanvas.graphics, lines[i], x, y + i * Styles.smallFontHeight, anchor, color, outline);
        }
    }

    /**
     * Text centred across the box (x, y, w, h), vertically centred on its height.
     */
    public static void drawBoxString(Graphics g, String s, int x, int y, int w, int h, int color, int outline) {
        int top = y + (h - Styles.smallFont.getHeight()) / 2;
        drawString(g, s, x + w / 2, top, Graphics.TOP | Graphics.HCENTER, color, outline);
    }

    /**
     * A message on a dark band across the middle of the screen, with the soft key labels in the
     * bottom corners (null draws no label). The message is drawn in textColor with an outline in
     * edgeColor; the labels the other way round.
     */
    public static void drawPrompt(Graphics g, String msg, String left, String right, int edgeColor, int textColor) {
        // The band is 16 pixels taller than the font and centred on row 160. The screen size 240 x
        // 320 is written into this method.
        int h = Styles.smallFont.getHeight() + 16;
        // Alpha 0xB0 = 176 of 255, about 69% dark.
        fillAlphaRect(g, 0, 160 - h / 2, 240, h, 0xB0000000);
        drawString(g, msg, 120, 160 - Styles.smallFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER, textColor, edgeColor);
        if (left != null) {
            drawString(g, left, 2, 318, Graphics.BOTTOM | Graphics.LEFT, edgeColor, textColor);
        }
        if (right != null) {
            drawString(g, right, 238, 318, Graphics.BOTTOM | Graphics.RIGHT, edgeColor, textColor);
        }
    }

    /**
     * A two-colour frame: the outer rectangle (x, y, w, h) in outer, the one inside it in inner.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int outer, int inner) {
        g.setColor(outer);
        g.drawRect(x, y, w, h);
        g.setColor(inner);
        // drawRect covers w + 1 pixels, so the outer frame spans x .. x + w and the inner one x +
        // 1 .. x + w - 1, one pixel inside it.
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Fills a full-width band of the 240-pixel screen: rows top .. top + height - 1.
     */
    public static void fillScreen(Graphics g, int color, int top, int height) {
        g.setColor(color);
        g.fillRect(0, top, 240, height);
    }

    /**
     * A window's background: the same fill as fillAlphaRect.
     */
    public static void fillPanel(Graphics g, int x, int y, int w, int h, int color) {
        fillAlphaRect(g, x, y, w, h, color);
    }

    /**
     * Fills a rectangle with an ARGB colour, blended over what is drawn. An alpha byte of 0 or
     * 0xFF gives a plain opaque fill of the RGB colour. The blend is drawn with a translucent tile
     * made by Image.createRGBImage, so it keeps to the clip like any image.
     */
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        // A zero or negative size draws nothing and makes no tile.
        if (w <= 0 || h <= 0) {
            return;
        }
        int alpha = argb >>> 24;
        // A plain 0xRRGGBB colour has a top byte of 0, so it still fills as an opaque colour.
        if (alpha == 0 || alpha == 0xFF) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        Image tile = alphaTile(argb);
        // The last row and column of tiles are cropped. A height of 40 draws rows at 0, 16 and 32,
        // with heights 16, 16 and 8.
        for (int row = 0; row < h; row += TILE_H) {
            for (int col = 0; col < w; col += TILE_W) {
                g.drawRegion(tile, 0, 0, Math.min(TILE_W, w - col), Math.min(TILE_H, h - row), Sprite.TRANS_NONE,
                        x + col, y + row, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** A TILE_W x TILE_H image of one ARGB colour; the last two are kept. */
    private static Image alphaTile(int argb) {
        // Only two colours are kept. Cycling through three or more colours builds a new 240 x 16
        // image on every call.
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != null && tileColors[i] == argb) {
                return tiles[i];
            }
        }
        int[] pixels = new int[TILE_W * TILE_H];
        for (int i = pixels.length - 1; i >= 0; i--) {
            pixels[i] = argb;
        }
        // true keeps the alpha channel of the pixels; without it the tile would be opaque.
        Image tile = Image.createRGBImage(pixels, TILE_W, TILE_H, true);
        tiles[nextTile] = tile;
        tileColors[nextTile] = argb;
        nextTile = (nextTile + 1) % tiles.length;
        return tile;
    }

    /**
     * Breaks text into lines no wider than width pixels in the font, one character at a time (the
     * texts are Chinese). '|' forces a line break.
     */
    public static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The current line is pushed even when it is empty, so "a||b" yields "a", "", "b".
            if (c == '|') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            // The length test keeps a character wider than width from leaving an empty line
            // behind: it goes on a line of its own.
            if (lineWidth + w > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        // Empty text still yields one empty line. A trailing '|' adds no extra line.
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
