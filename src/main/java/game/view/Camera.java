/*
 * Places the 240 by 288 view in world pixels. moveCamera turns the requested view centre into a
 * top-left corner. It clamps that corner to the optional bound rectangles and then to the map
 * size, and then either jumps there or eases toward it. setViewCenter only stores the centre, so
 * it takes effect on the next moveCamera. All state is static and shared, and ScreenEffects.update
 * adds shake offsets to cameraX and cameraY between moves.
 */
package game.view;

import game.GameCanvas;
import game.actor.Actor;

/**
 * 摄像机;摄像机是可移位的屏幕窗口,它控制左上角(屏幕中)的“世界”部分。
 *
 */
public final class Camera {

	/**
	 * World point the view should centre on; moveCamera subtracts half the view (120, 144), so
	 * these start values put the corner at 0, 0.
	 */
	public static int viewCenterX = 120;
	public static int viewCenterY = 144;

	public static int cameraX;
	public static int cameraY;

	/**
	 * Left, top, right and bottom of the view in world pixels, rebuilt as shorts at the end of
	 * each moveCamera.
	 */
	public static short[] cameraRect = new short[4];

	/**
	 * In both bound arrays, indices 0 and 2 limit x and indices 1 and 3 limit y; each array is
	 * read only while its has-flag is set.
	 */
	public static short[] hardBounds = new short[4];

	public static short[] softBounds = new short[4];

	public static boolean hasHardBounds;

	public static boolean hasSoftBounds;

	public static Actor target;

	public static void moveCamera(boolean smooth) {
		int targetX = viewCenterX - 120;
		int targetY = viewCenterY - 144;
		if (!hasHardBounds && !hasSoftBounds) {
			if (targetX < 0) {
				targetX = 0;
			}

			// The largest corner is one less than map size minus view size, so a map 400 wide
			// allows x up to 159.
			if (targetX >= GameCanvas.spriteRenderer.map.width - 240) {
				targetX = GameCanvas.spriteRenderer.map.width - 240 - 1;
			}

			if (targetY < 0) {
				targetY = 0;
			}

			if (targetY >= GameCanvas.spriteRenderer.map.height - 288) {
				targetY = GameCanvas.spriteRenderer.map.height - 288 - 1;
			}
		} else {
			if (hasHardBounds && hasSoftBounds) {
				// Narrowing writes into hardBounds, so the tighter x edges stay for later moves; y
				// here comes from softBounds only.
				if (softBounds[0] >= hardBounds[0]) {
					hardBounds[0] = softBounds[0];
				}

				if (softBounds[2] <= hardBounds[2]) {
					hardBounds[2] = softBounds[2];
				}

				if (targetX < hardBounds[0]) {
					targetX = hardBounds[0];
				}

				if (targetX >= hardBounds[2] - 240) {
					targetX = hardBounds[2] - 240 - 1;
				}

				if (targetY < softBounds[1]) {
					targetY = softBounds[1];
				}

				if (targetY >= softBounds[3] - 288) {
					targetY = softBounds[3] - 288 - 1;
				}
			} else if (hasSoftBounds) {
				if (targetX < softBounds[0]) {
					targetX = softBounds[0];
				}

				if (targetX >= softBounds[2] - 240) {
					targetX = softBounds[2] - 240 - 1;
				}

				if (targetY < softBounds[1]) {
					targetY = softBounds[1];
				}

				if (targetY >= softBounds[3] - 288) {
					targetY = softBounds[3] - 288 - 1;
				}
			} else if (hasHardBounds) {
				if (targetX < hardBounds[0]) {
					targetX = hardBounds[0];
				}

				if (targetX >= hardBounds[2] - 240) {
					targetX = hardBounds[2] - 240 - 1;
				}

				if (targetY < hardBounds[1]) {
					targetY = hardBounds[1];
				}

				if (targetY >= hardBounds[3] - 288) {
					targetY = hardBounds[3] - 288 - 1;
				}
			}

			if (targetX < 0) {
				targetX = 0;
			}

			if (targetX >= GameCanvas.spriteRenderer.map.width - 240) {
				targetX = GameCanvas.spriteRenderer.map.width - 240 - 1;
			}

			if (targetY < 0) {
				targetY = 0;
			}

			if (targetY >= GameCanvas.spriteRenderer.map.height - 288) {
				targetY = GameCanvas.spriteRenderer.map.height - 288 - 1;
			}
		}

		if (smooth) {
			int dx = targetX - cameraX;
			int dy = targetY - cameraY;
			int absX = dx >= 0 ? dx : -dx;
			int absY = dy >= 0 ? dy : -dy;
			int slope;
			// 每帧移动距离限制在30以内,保持方向
			if (absX >= absY) {
				if (absX > 30) {
					// Minor-axis slope in 8.8 fixed point: dx 90 and dy 30 give slope 85, then dx
					// becomes 30 and dy becomes 30 * 85 >> 8 = 9.
					slope = (dy << 8) / dx;
					dx = dx > 0 ? 30 : -30;
					dy = dx * slope >> 8;
				}
			} else if (absX < absY && absY > 30) {
				slope = (dx << 8) / dy;
				dy = dy > 0 ? 30 : -30;
				dx = dy * slope >> 8;
			}

			// Moves half the capped step, so a dx of 30 moves 15 and a gap of 1 truncates to 0;
			// viewCenter is left as it was on this path.
			cameraX += dx / 2;
			cameraY += dy / 2;
		} else {
			cameraX = targetX;
			cameraY = targetY;
			// Stores the clamped centre back, so later moves start from it.
			viewCenterX = cameraX + 120;
			viewCenterY = cameraY + 144;
		}

		cameraRect[0] = (short) cameraX;
		cameraRect[1] = (short) cameraY;
		cameraRect[2] = (short) (cameraX + 240);
		cameraRect[3] = (short) (cameraY + 288);
	}

	/**
	 * 设置视点中心
	 */
	public static void setViewCenter(int viewX, int viewY) {
		viewCenterX = viewX;
		viewCenterY = viewY;
	}

}
