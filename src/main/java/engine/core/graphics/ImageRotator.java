package engine.core.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a region of an image at a screen position in one of eight orientations (game
 * ClipRotateDrawer).
 */
public interface ImageRotator {

    /**
     * Draws the w x h region at (srcX, srcY) of src at (x, y) with the anchor, turned or flipped
     * by orientation.
     */
    void drawRotated(Graphics g, Image src, int srcX, int srcY, int w, int h, int x, int y, int anchor, int orientation);
}
