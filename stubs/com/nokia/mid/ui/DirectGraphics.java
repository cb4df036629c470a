// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves:
// the calls the game makes, drawn on MIDP 2.0 Graphics. Rotations are counter-clockwise.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int rotation = manipulation & 0x1FF;
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            // a vertical flip is a horizontal flip turned half way round
            flipH = !flipH;
            rotation = (rotation + ROTATE_180) % 360;
        }
        int transform;
        if (rotation == ROTATE_90) {
            transform = flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
        } else if (rotation == ROTATE_180) {
            transform = flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
        } else if (rotation == ROTATE_270) {
            transform = flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
        } else {
            transform = flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }

    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        if ((argb >>> 24) == 0) {
            return;
        }
        // Fills the points' bounding box, whereas the Nokia API fills the polygon itself.
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            left = Math.min(left, xs[xOffset + i]);
            right = Math.max(right, xs[xOffset + i]);
            top = Math.min(top, ys[yOffset + i]);
            bottom = Math.max(bottom, ys[yOffset + i]);
        }
        if (right <= left || bottom <= top) {
            return;
        }
        // a translucent image keeps the clip and blends its alpha, as the phone draws the polygon
        int[] pixels = new int[(right - left) * (bottom - top)];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        g.drawImage(Image.createRGBImage(pixels, right - left, bottom - top, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
