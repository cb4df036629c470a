package engine.core.gfx;

import game.ClipRotateDrawer;
import game.RandomUtil;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of one image strip: frame f is the rectangle rects[4f..4f+3] (x, y, w, h) of the
 * image. A strip may name several images with the same layout (poses, such as recoloured copies);
 * pose 0 is drawn until setCell picks another.
 */
public final class Animation {
    private String[] names;
    private Image[] poses;
    private short[] frames;
    private Image image;
    private short[] rects;

    public Animation(String[] names, short[] frames) {
        this.names = names;
        this.frames = frames;
        // rects points at this strip's frames from the start, so sizes can be read before load.
        // image stays null until load.
        this.rects = frames;
    }

    /**
     * Reads one strip record without loading its images: u8 image count, that many UTF bare image
     * names, u16 frame count, then x, y, w, h as shorts for each frame.
     */
    public static Animation read(DataInputStream in) throws IOException {
        String[] names = new String[in.readUnsignedByte()];
        for (int i = 0; i < names.length; i++) {
            names[i] = in.readUTF();
        }
        // Four shorts (x, y, w, h) per frame.
        short[] frames = new short[in.readUnsignedShort() << 2];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = in.readShort();
        }
        return new Animation(names, frames);
    }

    /**
     * Loads the images by their bare names ("/" + name + ".png"). A missing image is an error in
     * the data, so it throws.
     */
    public void load() {
        poses = new Image[names.length];
        for (int i = 0; i < names.length; i++) {
            poses[i] = RandomUtil.loadImage(names[i]);
            if (poses[i] == null) {
                throw new RuntimeException("image not found: " + names[i]);
            }
        }
        // Loading resets the strip to its own pose 0 and its own frames, undoing any setCell that
        // targeted it.
        image = poses[0];
        rects = frames;
    }

    public int getWidth(int frame) {
        // Each frame takes four entries, width third: frame 3 reads rects[14].
        return rects[(frame << 2) + 2];
    }

    public int getHeight(int frame) {
        return rects[(frame << 2) + 3];
    }

    /**
     * Draws one frame with its top-left corner at x, y. The transform is a code 0..7 (0 none, 1-3
     * quarter turns, 4 and 5 the flips, 6 and 7 flip plus a quarter turn).
     */
    public void draw(Graphics g, int frame, int x, int y, int anchor, int transform) {
        int i = frame << 2;
        ClipRotateDrawer.getInstance().drawRotated(g, image, rects[i], rects[i + 1], rects[i + 2],
                rects[i + 3], x, y, anchor, transform);
    }

    /**
     * Makes the slot strip draw this strip's image of the given pose, with this strip's frames.
     */
    public void setCell(Animation slot, int pose) {
        // This changes slot, not this strip. pose must be below this strip's image count, and this
        // strip must be loaded.
        slot.image = poses[pose];
        slot.rects = frames;
    }

    public void release() {
        // names and frames are kept, so load() can run again after a release.
        poses = null;
        image = null;
    }
}
