/*
 * Draws one rectangular region of a source image at a destination point, optionally rotated or
 * mirrored, by clipping to the destination rectangle and drawing the whole image offset so that
 * only the chosen region shows. The region is sized by channelWidth and channelHeight. Its
 * transform comes from an orientation code handled by drawRotated's switch. The one shared
 * instance is reached through getInstance.
 */
package game;

import engine.core.graphics.ImageRotator;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipRotateDrawer implements ImageRotator {

	private static final int[] ROTATE_ENCODE = { 0, 6, 3, 5, 2, 1, 7, 4 };

	/**
	 * Lists the DirectGraphics transform for each orientation code, in the same order as the cases
	 * in drawRotated (index 6 is FLIP_HORIZONTAL with ROTATE_90).
	 */
	private static final int[] TRANSFORM = { 0,
			DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_180,
			DirectGraphics.ROTATE_270, DirectGraphics.FLIP_HORIZONTAL,
			DirectGraphics.FLIP_VERTICAL,
			DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90,
			DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270 };


	private static ImageRotator instance;

	/**
	 * Creates the single instance lazily on the first call and returns that same object
	 * afterwards.
	 */
	public static ImageRotator getInstance() {
		if (instance == null) {
			instance = new ClipRotateDrawer();
		}
		return instance;
	}

	private ClipRotateDrawer() {
	}

	public final void drawRotated(Graphics g, Image src, int srcX, int srcY,
			int channelWidth, int channelHeight, int baseX, int baseY,
			int anchor, int orientation) {

		DirectGraphics dg = DirectUtils.getDirectGraphics(g);


		switch (orientation) {
		case 0:
			// With no transform, shifting the image left and up by the region's offset puts the
			// region's corner exactly at the clip's corner.
			g.setClip(baseX, baseY, channelWidth, channelHeight);
			g.drawImage(src, baseX - srcX, baseY - srcY, anchor);
			break;
		case 2:
			g.setClip(baseX, baseY, channelWidth, channelHeight);
			// After a half turn the region's gap to the right and bottom edges becomes its offset.
			// For a 100-wide image with srcX 10 and width 20, that is 100-10-20=70, so the image
			// is drawn at baseX-70.
			dg.drawImage(src,
					baseX
							- (src.getWidth() - srcX - channelWidth),
					baseY
							- (src.getHeight() - srcY - channelHeight),
					anchor, DirectGraphics.ROTATE_180);
			break;
		case 1:
			// Quarter turns swap width and height, so the clip is channelHeight wide. The region's
			// top offset srcY becomes its left offset, and its gap to the right edge becomes its
			// top offset.
			g.setClip(baseX, baseY, channelHeight, channelWidth);
			dg.drawImage(src,
					baseX - srcY,
					baseY
							- (src.getWidth() - srcX - channelWidth),
					anchor, DirectGraphics.ROTATE_90);
			break;
		case 3:
			g.setClip(baseX, baseY, channelHeight, channelWidth);
			dg.drawImage(src,
					baseX
							- (src.getHeight() - srcY - channelHeight),
					baseY - srcX, anchor, DirectGraphics.ROTATE_270);
			break;
		case 6:
			g.setClip(baseX, baseY, channelHeight, channelWidth);
			dg.drawImage(src,
					baseX
							- (src.getHeight() - srcY - channelHeight),
					baseY
							- (src.getWidth() - srcX - channelWidth),
					anchor, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
			break;
		case 4:
			g.setClip(baseX, baseY, channelWidth, channelHeight);
			dg.drawImage(src,
					baseX
							- (src.getWidth() - srcX - channelWidth),
					baseY - srcY, anchor,
					DirectGraphics.FLIP_HORIZONTAL);
			break;
		case 5:
			g.setClip(baseX, baseY, channelWidth, channelHeight);
			dg.drawImage(src, baseX - srcX,
					baseY
							- (src.getHeight() - srcY - channelHeight),
					anchor,
					DirectGraphics.FLIP_VERTICAL);
			break;
		case 7:
			g.setClip(baseX, baseY, channelHeight, channelWidth);
			dg.drawImage(src, baseX - srcY, baseY - srcX, anchor,
					DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
			break;
		}

		// restore the full-screen clip
		g.setClip(0, 0, 240, 320);

	}

}
