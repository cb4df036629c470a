/*
 * Draws a tile map through a 256 by 320 wrap-around buffer image of 16 by 16 tiles. updateView
 * works out the tile window in view and calls repaintRegion only for the rows and columns newly
 * exposed since the last call. paint then copies the 240 by 288 view out of the buffer, splitting
 * the copy where it wraps, and initBuffer must run before either method. prepare turns on a
 * per-level custom mode, in which view coordinates are scaled to a custom map size, a background
 * image is drawn at a water line and items are painted straight to the screen by paintTiles.
 */
package app.map;

import game.GameCanvas;
import game.RandomUtil;
import game.view.Camera;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
	public Input map;

	private static int bufferWidth;
	private static int bufferHeight;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static int lastLeft; // 这些是最后一次画完的图块坐标点
	private static int lastRight;
	private static int lastTop;
	private static int lastBottom;
	private static boolean m_isSuperDoorLevelChanged = false;// 超级之门的场景是否切换
	private static int m_superDoorLevelWidth; // 超级之门的自定义地图的宽度
	private static int m_superDoorLevelHeight;// 超级之门的自定义地图的高度
	/**
	 * Layer indices compared with the layer loop counter in repaintRegion.
	 */
	private static byte layerGround = 0;
	private static byte layerItems = 1;
	private static byte layerActors = 2;
	private static boolean drawWholeMap = true;// 是否用缓冲图画整张地图
	// 下面这些是超级之门的数组数据 start
	private static short levelWidths[] = { 320, 336, 320, 336, 320, 336, 320,
			336, 320, 336, 320, 336, 320, 336, 320, 336, 320, 336 };
	private static short superDoorLevelWater[] = { 336, 336, 336, 336, 336,
			336, 336, 336, 336 };
	private static String[] superDoorLevelImageName = { "level2", "level1",
			"level1", "level1", "level2", "level2", "level3", "level3",
			"level4", "level4", "level2" };
	// 超级之门的数组数据 end

	/***** current level *****/
	private static Image m_superDoorLevelImage;// 超级之门的自定义地图的画面
	private static short m_superDoorLevelWater;// 超级之门的自定义地图的水面开始画的高度坐标

	public MapView(Input map) {
		this.map = map;
	}

	public static void initBuffer() {
		bufferWidth = 256;
		bufferHeight = 320;// 此为缓冲图的宽和高
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
	}

	public final void updateView(int pixelX, int pixelY, boolean mustRedraw) {
		if (m_isSuperDoorLevelChanged) {
			// Scales view pixels from the map's scroll range onto the custom map's range; a range
			// of 0 becomes 240 (or 288), which avoids dividing by zero. With a map width of 480
			// and a custom width of 320, pixelX 120 becomes 120 * 80 / 240 = 40.
			int x = map.m_pixelsWide - 240 == 0 ? 240 : map.m_pixelsWide - 240;
			int y = map.m_pixelsHigh - 288 == 0 ? 288 : map.m_pixelsHigh - 288;
			pixelX = (pixelX * (m_superDoorLevelWidth - 240)) / x;
			pixelY = (pixelY * (m_superDoorLevelHeight - 288)) / y;
		}
		// The window is columns left..left+15 and rows top..top+19.
		int left = pixelX / 16;// 向下取整，图块为16*16
		int right = left + 15; // 16 tiles wide
		int top = pixelY / 16;// 同上
		int bottom = top + 18 + 1; // 18 tiles high
		// 多画1行

		if (mustRedraw) {// 被强制重画地图
			// A full repaint also records the window, so the checks below find no change.
			repaintRegion(left, top, right, bottom);
			lastLeft = left;
			lastRight = right;
			lastTop = top;
			lastBottom = bottom;
		}
		// Horizontal repaints:
		if (lastLeft != left || lastRight != right) { // 上一次重画的左边和右边的坐标点，水平移动的时候，x轴的变化更新
			int minX, maxX;
			// Only newly exposed columns are drawn: going from columns 2-17 to 3-18 repaints
			// column 18, and going back from 3-18 to 2-17 repaints column 2.
			if (lastLeft < left) { // 向右移动
				minX = lastRight + 1;// 上次画的右边界的下一列
				maxX = right; // 这一次画的右坐标点
			} else {// 我向左移动
				minX = left; // 左到新坐标点
				maxX = lastLeft - 1;
			}
			repaintRegion(minX, top, maxX, bottom);
			lastLeft = left;
			lastRight = right;
		}
		// Vertical repaints:
		if (lastTop != top || lastBottom != bottom) {
			int minY, maxY;
			if (lastTop < top) {
				minY = lastBottom + 1;// 试图向下移动，底部往下
				maxY = bottom;
			} else {
				minY = top;
				maxY = lastTop - 1;
			}
			// Rows use the same scheme over the new column range.
			repaintRegion(left, minY, right, maxY);
			lastTop = top;
			lastBottom = bottom;
		}
	}

	/**
	 * Clamps the rectangle to the map, then draws each tile at (tile * 16) mod buffer size, so a
	 * given tile always lands in the same buffer cell. x and y wrap by subtraction as they step.
	 */
	private void repaintRegion(int minX, int minY, int maxX, int maxY) {
		int y, x;
		int layer;
		int tile = 0;
		// Check left, right, top, and bottom against the edges of the map: 这里是怕数组越界
		if (minX < 0)
			minX = 0;
		if (minY < 0)
			minY = 0;
		if (maxX >= map.m_tilesWide)
			maxX = map.m_tilesWide - 1;
		if (maxY >= map.m_tilesHigh)
			maxY = map.m_tilesHigh - 1;

		y = (minY * 16) % bufferHeight;
		for (int tileY = minY; tileY <= maxY; tileY++) {
			x = (minX * 16) % bufferWidth;
			for (int tileX = minX; tileX <= maxX; tileX++) {
				for (layer = 0; layer < map.m_layerCount; layer++) {
					int id = (map.m_tilesWide * tileY) + tileX;
					if (layer == layerGround) {
						tile = map.m_layer0Tiles[id];
						// Negative values other than -1 are read as their low byte, so -2 becomes
						// 254, while -1 stays negative and draws nothing.
						if (tile < -1) {
							tile &= 0xFF;
						}
					} else if (layer == layerItems) {
						tile = map.m_layer1Tiles[id];
						if (tile < -1) {
							tile &= 0xFF;
						}
					} else if (layer == layerActors) {
						tile = map.getLayer2Tile(tileX, tileY);
					}
					if (tile >= 0) {
						if (layer == layerGround) { // Ground
							try {
								// groundLookup holds two bytes per tile (an unsigned index into
								// groundAnims, then draw flags), and groundAnims holds two bytes
								// per index (animation, unsigned frame).
								byte _tileID = map.m_groundLookup[tile << 1];
								int iTileID = _tileID & 0xFF; // Convert to
																// unsigned
								byte flags = map.m_groundLookup[(tile << 1) + 1];

								int nTile = iTileID << 1;

								byte animIndex = map.m_groundAnims[nTile++];
								int animFrame = map.m_groundAnims[nTile] & 0xFF;
								Input.animations[animIndex].draw(bufferGraphics,
										animFrame, x, y, Graphics.TOP | Graphics.LEFT, flags);
							} catch (Exception ex) {
								// A bad ground entry is printed and skipped, so the rest of the
								// region still draws.
								ex.printStackTrace();
							}
						} else if (layer == layerItems) { // Items
							// Item tiles are kept out of the buffer in custom mode; paintTiles
							// draws them onto g there.
							if (!m_isSuperDoorLevelChanged) {
								int _tileID = map.m_itemLookup[tile << 1] & 0xFF;
								byte flags = map.m_itemLookup[(tile << 1) + 1];

								int nTileID = _tileID << 1;
								byte animID = map.m_itemAnims[nTileID++];
								int animFrame = map.m_itemAnims[nTileID] & 0xFF;

								Input.animations[animID].draw(bufferGraphics,
										animFrame, x, y, Graphics.TOP
												| Graphics.LEFT, flags);

							}
						}
					}
				}
				x += 16;
				if (x >= bufferWidth)
					x -= bufferWidth;
			}

			y += 16;
			if (y >= bufferHeight)
				y -= bufferHeight;
		}

	}

	/**
	 * 缓冲图上每个图块都是16*16。
	 * pixelX and pixelY define the upper left corner of the screen on the
	 * buffer.
	 */
	public final void paint(Graphics g, int pixelX, int pixelY) {
		int userX, userY;
		int x1 = 0, x2, y1 = 0, y2 = 0;
		int tempX = pixelX, tempY = pixelY;
		if (m_isSuperDoorLevelChanged) { // 如果是超级之门的自定义地图
			int x = map.m_pixelsWide - 240 == 0 ? 240 : map.m_pixelsWide - 240; // 除数
			int y = map.m_pixelsHigh - 288 == 0 ? 288 : map.m_pixelsHigh - 288;
			x1 = (pixelX * (m_superDoorLevelWidth - 240)) / x;
			y1 = (pixelY * (m_superDoorLevelHeight - 288)) / y;
			// 按自定义地图的尺寸换算出缓冲图上的坐标
			userX = x1 % bufferWidth; // 屏幕的左上角
			x2 = (x1 + 240) % bufferWidth; // 屏幕的右下角
			y2 = 0;
			// At or past the custom map's bottom, y2 stays 0, so the split branch draws all 288
			// rows from the fixed userY plus a zero-height piece.
			if (y1 >= m_superDoorLevelHeight - 288) {// 已到地图底部，固定画最底下一屏
				userY = (m_superDoorLevelHeight - 288) % bufferHeight;// 屏幕的左上角
			} else {
				userY = y1 % bufferHeight;// 屏幕的左上角
				y2 = (y1 + 288) % bufferHeight;// 屏幕的右下角
			}
		} else {
			// Buffer coordinates are view pixels mod buffer size, and x2/y2 mark where the view's
			// far edge falls, so x2 <= userX means the view wraps horizontally.
			userX = pixelX % bufferWidth; // 屏幕的左上角
			userY = pixelY % bufferHeight;// 屏幕的左上角
			x2 = (pixelX + 240) % bufferWidth; // 屏幕的右下角
			y2 = (pixelY + 288) % bufferHeight;// 屏幕的右下角
		}

		// With drawWholeMap false, tiles are drawn straight to g and the buffer is not read.
		if (!drawWholeMap) {
			int startY = (short) (tempY / 16);
			int startX = (short) (tempX / 16);
			byte offsetY = (byte) (tempY % 16);
			byte offsetX = (byte) (tempX % 16);
			paintTiles(g, startX, startY, offsetX, offsetY);

		} else {
			// Up to four drawBuffer calls are made: pixelX 200 gives userX 200 and x2 184, so 56
			// columns come from buffer x 200-255 at screen x 0 and 184 columns from buffer x 0 at
			// screen x 56.
			if (x2 > userX) { // Draw left to right
				if (y2 > userY) {// draw top to bottom
					drawBuffer(g, userX, userY, 240, 288, 0, 0);
				} else {// Split into two rectangles
					drawBuffer(g, userX, userY, 240, 288 - y2, 0, 0);
					drawBuffer(g, userX, 0, 240, y2, 0, 288 - y2);
				}
			} else {
				if (y2 > userY) {// draw top to bottom
					drawBuffer(g, userX, userY, 240 - x2, 288, 0, 0);
					drawBuffer(g, 0, userY, x2, 288, 240 - x2, 0);
				} else {// Split into four rectangles
					drawBuffer(g, userX, userY, 240 - x2, 288 - y2, 0, 0);
					drawBuffer(g, userX, 0, 240 - x2, y2, 0, 288 - y2);
					drawBuffer(g, 0, userY, x2, 288 - y2, 240 - x2, 0);
					drawBuffer(g, 0, 0, x2, y2, 240 - x2, 288 - y2);
				}
			}
		}
		/********* 超级之门 start ***************/
		if (GameCanvas.isFlagSet((byte) 1)
				|| GameCanvas.isFlagSet((byte) 2)) {// 画自定义地图的水面
			int scrollY = 0;
			// 计算出当前自定义地图高度应该画水的位置
			g.setClip(0, 0, 240, 320);
			// Flag 2 pins the background vertically; otherwise it scrolls with Camera.cameraY.
			if (GameCanvas.isFlagSet((byte) 2)) {
				scrollY = 0;
			} else {
				scrollY = Camera.cameraY;
			}
			if (m_superDoorLevelImage != null) {

				// Drawn at x 0 and again one image width to its left, with the bottom edge at the
				// water line.
				g.drawImage(m_superDoorLevelImage, 0, m_superDoorLevelWater
						- scrollY,
						Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(m_superDoorLevelImage, 0 - 1
						* m_superDoorLevelImage.getWidth(),
						m_superDoorLevelWater - scrollY,
						Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		/********* 超级之门 end ***************/
		if (m_isSuperDoorLevelChanged) {
			// 自定义地图时，在背景上直接画出图块
			int startY = (short) (tempY / 16);
			// In custom mode, items are drawn onto g over the background image at the unscaled
			// view position.
			int startX = (short) (tempX / 16);
			byte offsetY = (byte) (tempY % 16);
			byte offsetX = (byte) (tempX % 16);
			paintTiles(g, startX, startY, offsetX, offsetY);
		}
	}

	// 不经过缓冲图，直接把屏幕范围内的图块画到g上
	private void paintTiles(Graphics g, int minX, int minY, int offsetX,
			int offsetY) {
		// Covers 16 columns and 21 rows from the view's top-left tile, shifted up and left by the
		// view's pixel offset within that tile; tempX 37 gives column 2 and offset 5.
		int maxY = minY + 20;
		int maxX = minX + 15;
		// Repaint the tiles within the given rectangle:
		for (int y = minY; y <= maxY; y++) {
			if (y < 0) // 上下左右的极限
				continue;
			// Rows only increase, so the first row past the map ends the whole loop, while a
			// column past the right edge ends only its row.
			if (y >= map.m_tilesHigh){
				return;
			}

			for (int x = minX; x <= maxX; x++) {
				if (x < 0)
					continue;
				if (x >= map.m_tilesWide)
					break;
				// 计算要画的屏幕坐标位置
				int screenX = (x - minX) * Input.tileWidth - offsetX;
				int screenY = (y - minY) * Input.tileHeight - offsetY;
				// First paint the ground
				int tile, id = (y * map.m_tilesWide) + x;
				tile = map.m_layer0Tiles[id];
				if (tile != -1)
					tile &= 0xFF; 
				
				// Ground is not drawn here in custom mode.
				if (!m_isSuperDoorLevelChanged && tile >= 0) {
					byte _tileID = map.m_groundLookup[tile << 1];
					byte flags = map.m_groundLookup[(tile << 1) + 1];
					int nTile = _tileID << 1;

					byte animIndex = map.m_groundAnims[nTile++];
					byte animFrame = map.m_groundAnims[nTile];
					Input.animations[animIndex].draw(g, animFrame, screenX,
							screenY, Graphics.TOP | Graphics.LEFT, flags);
				}

				// Paint the Item
				tile = map.m_layer1Tiles[(y * map.m_tilesWide) + x];
				if (tile != -1)
					tile &= 0xFF;

				if (tile >= 0) {
					int _tileID = map.m_itemLookup[tile << 1] & 0xFF;
					byte flags = map.m_itemLookup[(tile << 1) + 1];
					int nTileID = _tileID << 1;
					byte animID = map.m_itemAnims[nTileID++];// 这个是动画索引
					int animFrame = map.m_itemAnims[nTileID] & 0xFF;
					Input.animations[animID].draw(g, animFrame, screenX,
							screenY, Graphics.TOP | Graphics.LEFT, flags);
				}
			}
		}
	}

	// 把缓冲图中从(xp, yp)开始的一块画到屏幕的(x, y)处
	private static void drawBuffer(Graphics graphics, int xp, int yp, int width,
			int height, int x, int y) {
		// Clips to the destination rectangle and offsets the whole buffer so buffer point (xp, yp)
		// lands at (x, y); only the clipped part shows.
		graphics.setClip(x, y, width, height);
		graphics.drawImage(bufferImage, x - xp, y - yp,
				Graphics.TOP | Graphics.LEFT);
	}

	/***************** current level ****************************/

	public static void prepare(int level) {
		// Flag 1 or 2 turns on custom mode for the level, with width and height read at
		// levelWidths[level*2] and [level*2+1]. With 9 pairs and 9 water entries, level must be 0
		// to 8. Otherwise the mode and the image are cleared.
		boolean isUnLock = GameCanvas.isFlagSet((byte) 1)
				|| GameCanvas.isFlagSet((byte) 2);
		if (isUnLock) {
			m_isSuperDoorLevelChanged = true;// 更新背景图
			m_superDoorLevelWidth = levelWidths[level * 2];
			// 其实为height
			m_superDoorLevelHeight = levelWidths[level * 2 + 1];
			m_superDoorLevelImage = RandomUtil
					.loadImage(superDoorLevelImageName[level]);
			m_superDoorLevelWater = superDoorLevelWater[level];// 水面从新计算
		} else {
			m_isSuperDoorLevelChanged = false;
			m_superDoorLevelImage = null;
		}
	}
}
