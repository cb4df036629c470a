/*
 * Draws the full-screen effects over the game: stripe wipes, letterbox transitions, a black alpha
 * fade, queued lines, a progress bar, a white blink, camera shake, and up to six animated window
 * frames. Start methods set static state and raise a slot through setTimer. paintOverlay tests
 * those same indices (2, 8, 10, 14) in flags and advances each running effect by one frame per
 * call. Transitions chain: at the end of its steps, each mode calls startTransition with the next
 * mode. openWindow fills a window slot, and paintWindows then animates it each frame until state
 * 1; hideWindow starts the close, which ends at state 0.
 */
package game.view;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.Config;
import game.GameCanvas;
import game.RandomUtil;

import javax.microedition.lcdui.Graphics;

public final class ScreenEffects {

	/**
	 * Runs between 0 and 18; modes 1 and 5 count down, while modes 2 and 4 count up.
	 */
	public static int transitionStep;

	public static int transitionMode;

	/**
	 * Base heights of the top band (this one) and the bottom band (wipeInsetY) in modes 0, 1 and
	 * 2.
	 */
	private static int wipeInsetX;

	private static int wipeInsetY;

	private static int shakeAmount;

	private static int shakeTicks;

	/**
	 * Starts at -1, so the pre-increment makes the first wipe frame draw with tick 0.
	 */
	private static int wipeTick;

	private static byte wipeDirection;

	private static int clipX;

	private static int clipY;

	private static int clipWidth;

	private static int clipHeight;

	private static int stripeSize;

	private static int stripeCount;

	private static boolean stripeVertical;

	private static byte polygonMode;

	public static int fadeStep;

	public static int fadeAlpha;

	private static int[] polygonXs;

	private static int[] polygonYs;

	private static int polygonX;

	private static int polygonY;

	private static int polygonWidth;

	private static int polygonHeight;

	/**
	 * Room for 20 queued lines of five ints each: color, x1, y1, x2, y2 in world pixels.
	 */
	private static int[] lineBuffer;

	private static int lineCount;

	public static int[] flags;

	private static int[] timers;

	public static boolean enabled;

	public static int windowStyle;

	/**
	 * Animation steps taken per paint; it starts at 2, and any type 4 window sets it to 3 for
	 * good.
	 */
	private static int repeatCount;

	public static int mainWindow;

	public static int popupWindow;

	/**
	 * Set once a window has stayed at state 1 for more than three paints; cleared while any window
	 * animates.
	 */
	public static boolean ready;

	/**
	 * 每个窗口: [0]状态 [1]x [2]y [3]宽 [4]高 [5]颜色 [6][7]动画偏移 [8]缩放方向 [9]打开后的原状态
	 */
	public static int[][] windows;

	/**
	 * Counts paints at state 1; all slots share it, so any animating window resets it.
	 */
	private static int windowTicks;

	private static boolean barVisible;

	private static int barHeight;

	private static int barWidth;

	private static int barFullWidth;

	private static int barDivisor;

	private static int blinkTicks;

	static {
		wipeTick = -1;
		polygonXs = new int[] { 0, 240, 240, 0 };
		polygonYs = new int[] { 0, 0, 320, 320 };
		polygonWidth = 240;
		polygonHeight = 320;
		lineBuffer = new int[100];
		timers = new int[19];
		windowStyle = 2134722905;
		repeatCount = 2;
		mainWindow = -1;
		popupWindow = -1;
		ready = false;
		// Six window slots of ten ints each. A slot with state 0 is free, so openWindow reuses it.
		windows = new int[6][10];
	}

	/**
	 * 场景过场效果
	 */
	public static final void startTransition(int transition) {
		// Modes 1 and 5 count down from 18 and end in mode 3; modes 2 and 4 count up from 0 and
		// end in modes 6 and 0.
		if (transition == 1) {
			transitionMode = 1;
			transitionStep = 18;
			setTimer(1, 8);
		} else if (transition == 2) {
			transitionMode = 2;
			transitionStep = 0;
			setTimer(1, 8);
		} else if (transition == 4) {
			wipeInsetX = 0;
			wipeInsetY = 0;
			transitionMode = 4;
			transitionStep = 0;
			setTimer(1, 8);
		} else if (transition == 5) {
			// Mode 5 shrinks the bands from 64 top and 32 bottom back to nothing.
			wipeInsetX = 64;
			wipeInsetY = 32;
			transitionMode = 5;
			transitionStep = 18;
			setTimer(1, 8);
		} else if (transition == 0) {
			// Mode 0 holds the step at 0, so the bands stay at their bases of 64 top and 32
			// bottom.
			transitionStep = 0;
			wipeInsetX = 64;
			wipeInsetY = 32;
			transitionMode = 0;
			setTimer(1, 8);
		} else if (transition == 3) {
			transitionMode = 3;
			wipeInsetX = 0;
			wipeInsetY = 0;
			transitionStep = 0;
			// Mode 3 ends the transition by clearing slot 8, so paintOverlay stops drawing bands.
			setTimer(0, 8);
		} else if (transition == 6) {
			RandomUtil.fillScreen(GameCanvas.graphics, 0, 0, 320);
			// paintOverlay has no step branch for mode 6, so it stays until startTransition is
			// called again.
			transitionMode = 6;
		}

	}

	public static final void shake(int amount, int duration) {
		// A zero argument keeps the old value, so amount and duration can be changed one at a
		// time; a duration of 700 gives 10 ticks.
		if (amount != 0) {
			shakeAmount = amount;
		}

		if (duration != 0) {
			shakeTicks = duration / 70;
		}

	}

	public static final void update() {
		if (shakeTicks <= 0) {
			return;
		} else {
			// The sign flips each tick, shifting the view back and forth diagonally. A non-smooth
			// moveCamera assigns cameraX outright, so an offset added before it is lost.
			if ((shakeTicks & 1) == 0) {
				Camera.cameraX += shakeAmount;
				Camera.cameraY += shakeAmount;
			} else {
				Camera.cameraX -= shakeAmount;
				Camera.cameraY -= shakeAmount;
			}

			--shakeTicks;
			return;
		}
	}

	public static final void setWipeDirection(byte direction) {
		// Raises slot 2, which starts the stripe wipe; direction 0 makes the stripes shrink, and
		// any other value makes them grow.
		wipeDirection = direction;
		setTimer(1, 2);
	}

	public static final void startWipe(int x, int y, int width, int height, int size, boolean vertical) {
		// The clip is fixed at x 0, y 0 and width 240, with the given height. Stripes are 16
		// pixels, plus one extra to cover the remainder, so a horizontal wipe 288 high uses 19.
		clipX = 0;
		clipY = 0;
		clipWidth = 240;
		clipHeight = height;
		stripeSize = 16;
		if (vertical) {
			stripeCount = clipWidth / stripeSize + 1;
		} else {
			stripeCount = clipHeight / stripeSize + 1;
		}

		stripeVertical = vertical;
	}

	public static final void setFadeRect(int x, int y, int width, int height) {
		polygonX = x;
		polygonY = y;
		polygonWidth = width;
		polygonHeight = height;
		polygonXs = new int[] { x, x + width, x + width, x };
		polygonYs = new int[] { y, y, y + height, y + height };
	}

	public static final void startFade(byte mode, int ignored, int duration) {
		// Mode 1 takes the black from clear to opaque, and other modes go from opaque to clear.
		// 17850 is 255 times 70, so a duration of 700 gives a step of 25 and about 11 frames;
		// duration must not be 0.
		if (mode == 1) {
			fadeAlpha = 0;
		} else {
			fadeAlpha = 255;
		}

		polygonMode = mode;
		fadeStep = 17850 / duration;
		setTimer(1, 10);
	}

	public static final void drawLine(int color, int x1, int y1, int x2, int y2) {
		// Lines past the twentieth in a frame are dropped.
		if (lineCount < 20) {
			lineBuffer[lineCount * 5] = color;
			lineBuffer[lineCount * 5 + 1] = x1;
			lineBuffer[lineCount * 5 + 2] = y1;
			lineBuffer[lineCount * 5 + 3] = x2;
			lineBuffer[lineCount * 5 + 4] = y2;
			++lineCount;
		}

	}

	public static final void drawLines(Graphics g) {
		// Draws the queue from last to first and empties it, so lines must be queued again each
		// frame; subtracting the camera turns world points into screen points.
		while (lineCount > 0) {
			--lineCount;
			g.setClip(0, 0, 240, 288);
			GameCanvas.directGraphics.setARGBColor(-1929379840 | lineBuffer[lineCount * 5]);
			g.drawLine(
				lineBuffer[lineCount * 5 + 1] - Camera.cameraX,
				lineBuffer[lineCount * 5 + 2] - Camera.cameraY,
				lineBuffer[lineCount * 5 + 3] - Camera.cameraX,
				lineBuffer[lineCount * 5 + 4] - Camera.cameraY);
		}

	}

	/**
	 * 设置定时器的值
	 * @param value 定时器值
	 * @param index 定时器索引
	 */
	public static final void setTimer(int value, int index) {
		// Indices outside the 19 slots are ignored.
		if (index >= 0 && index < timers.length) {
			timers[index] = value;
		}
	}

	public static final void resetFlag(int index) {
		// Clears slot 14, which paintOverlay tests before drawing the bar.
		timers[14] = 0;
	}

	public static final int[] readFlags() {
		// Returns the live array, so a caller's writes change the slots.
		return timers;
	}

	public static final void resetEffects() {
		for (int i = 0; i < timers.length; ++i) {
			timers[i] = 0;
		}

	}

	public static final void paintOverlay(Graphics g) {
		if (flags[2] > 0) {
			// Draws while the tick is below 2 * stripeCount, then clears slot 2 and resets the
			// direction and the tick.
			if (++wipeTick >= -stripeCount && wipeTick < 2 * stripeCount) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.setColor(0);
				// Each stripe is drawn offset - stripe wide, which staggers them. With tick 5 and
				// direction 1, stripe 0 is 5 wide and stripe 3 is 2 wide; widths of 0 or less draw
				// nothing.
				int offset = wipeDirection == 0 ? stripeSize - wipeTick : wipeTick;
				int stripe;
				if (stripeVertical) {
					for (stripe = 0; stripe < stripeCount; ++stripe) {
						g.fillRect(stripe * stripeSize, 0, offset - stripe, clipHeight);
					}
				} else {
					for (stripe = 0; stripe < stripeCount; ++stripe) {
						g.fillRect(0, stripe * stripeSize, clipWidth, offset - stripe);
					}
				}
			} else {
				setTimer(0, 2);
				wipeDirection = -1;
				wipeTick = 0;
			}
		}

		// 场景过场效果
		if (flags[8] > 0) {
			// Each mode moves the step one unit per frame and, at its end, hands off through
			// startTransition.
			if (transitionMode == 1) {
				if (--transitionStep < 0) {
					transitionStep = 0;
					startTransition(3);
				}
			} else if (transitionMode == 2) {
				if (++transitionStep > 18) {
					transitionStep = 18;
					startTransition(6);
				}
			} else if (transitionMode == 4) {
				if (++transitionStep > 18) {
					transitionStep = 18;
					startTransition(0);
				}
			} else if (transitionMode == 5) {
				if (--transitionStep < 0) {
					transitionStep = 0;
					startTransition(3);
				}
			} else if (transitionMode == 0) {
				transitionStep = 0;
			}

			int step = 0;
			int insetX;
			int insetY;
			if (transitionMode == 2 || transitionMode == 1 || transitionMode == 0) {
				if (transitionStep > 18) {
					step = 18;
				} else {
					step = transitionStep;
				}

				// Both bands grow from their bases to 161 at step 18, which together covers all
				// 320 rows; with base 64, step 9 gives 64 + 9 * 97 / 18 = 112.
				insetX = wipeInsetX + step * (160 - wipeInsetX + 1) / 18;
				insetY = wipeInsetY + step * (160 - wipeInsetY + 1) / 18;
			} else if (transitionMode == 4 || transitionMode == 5) {
				step = transitionStep;
				// Modes 4 and 5 scale the bands between 0 and 64 at the top and 32 at the bottom.
				insetX = 64 * transitionStep / 18;
				insetY = 32 * transitionStep / 18;
			} else {
				insetX = 0;
				insetY = 0;
			}

			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, insetX);
			g.fillRect(0, 320 - insetY, 240, insetY);
			// Until the bands fully close, two shaded lines edge each one.
			if (step != 18) {
				g.setColor(4276545);
				g.drawLine(0, insetX, 240, insetX);
				g.drawLine(0, 320 - insetY - 1, 240, 320 - insetY - 1);
				g.setColor(6974058);
				g.drawLine(0, insetX + 1, 240, insetX + 1);
				g.drawLine(0, 320 - insetY - 2, 240, 320 - insetY - 2);
			}
		}

		if (flags[10] > 0) {
			// 先保存当前区域,淡出结束时会重置区域
			int areaX = polygonX;
			int areaY = polygonY;
			int areaWidth = polygonWidth;
			int areaHeight = polygonHeight;
			// A fade in stops at 255 and keeps slot 10 raised, so the area stays black; a fade out
			// stops at 0, resets the area to full screen and clears slot 10.
			if (polygonMode == 1) {
				fadeAlpha += fadeStep;
				if (fadeAlpha >= 255) {
					fadeAlpha = 255;
				}
			} else {
				fadeAlpha -= fadeStep;
				if (fadeAlpha <= 0) {
					fadeAlpha = 0;
					setFadeRect(0, 0, 240, 320);
					setTimer(0, 10);
				}
			}

			int argb = fadeAlpha << 24;
			g.setClip(areaX, areaY, areaWidth, areaHeight);
			GameCanvas.directGraphics.fillPolygon(polygonXs, 0, polygonYs, 0, 4, argb);
		}

		if (flags[14] > 0 && barVisible) {
			g.setColor(16777215);
			// The outline is barFullWidth + 1 wide at 44, 264; the red fill inside follows
			// barWidth.
			g.drawRoundRect(44, 264, barFullWidth + 1, barHeight, 2, 2);
			g.setColor(16711680);
			g.fillRect(45, 265, barWidth, barHeight - 1);
		}

	}

	public static final void setEnabled(boolean value) {
		if (enabled == value) {
			return;
		}
		enabled = value;

	}

	public static final int openWindow(int x, int y, int width, int height, int type, int color, int extra) {
		// Takes the first slot whose state is 0 and returns its index, or -1 when all six are in
		// use; the type becomes the starting state.
		int slot = -1;
		for (int i = 0; i < 6; ++i) {
			if (windows[i][0] == 0) {
				windows[i][0] = type;
				windows[i][1] = x;
				windows[i][2] = y;
				windows[i][3] = width;
				windows[i][4] = height;
				windows[i][5] = color;
				// Start offsets count animation steps: a type 2 step is 6 pixels and a type 5 or 6
				// step is 4. So a 120 by 80 type 2 window starts at offsets 9 and 5, an inset of
				// 54 and 30.
				if (windows[i][0] == 4) {
					windows[i][6] = width / 4 - 1;
					windows[i][7] = height / 4 - 1;
				} else if (windows[i][0] == 2) {
					windows[i][6] = width / 2 / 6 - 1;
					windows[i][7] = height / 2 / 6 - 1;
				} else if (windows[i][0] == 6) {
					windows[i][6] = 0;
					windows[i][7] = height / 2 / 4 - 1;
				} else if (windows[i][0] == 5) {
					windows[i][6] = width / 2 / 4 - 1;
					windows[i][7] = 0;
				}

				// Only type 4 reads [8], and any nonzero value makes it shrink its offsets first.
				windows[i][8] = 3;
				slot = i;
				break;
			}
		}

		return slot;
	}

	public static final void closeWindows() {
		if (windows == null) {
			return;
		}

		for (int i = 0; i < 6; ++i) {
			windows[i][0] = 0;
		}

		ready = false;
	}

	/**
	 * No upper bound check, so an index of 6 or more throws. closeWindows frees all slots.
	 */
	public static final void closeWindow(int index) {
		if (windows == null || index < 0) {
			return;
		}

		windows[index][0] = 0;
	}

	/**
	 * Turns a finished window, whose state is now 1, into its matching closing state using the
	 * opening state saved in [9]. 2 maps to 3, 5 to 7, and 6 to 8.
	 */
	public static final void hideWindow(int index) {
		if (windows == null) {
			return;
		}

		if (windows[index][9] == 2) {
			windows[index][0] = 3;
		} else if (windows[index][9] == 5) {
			windows[index][0] = 7;
		} else if (windows[index][9] == 6) {
			windows[index][0] = 8;
		}

	}

	public static final void paintWindows(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (windows == null) {
			return;
		}

		for (int i = 0; i < 6; ++i) {
			if (i < 0) {
				Config.check(false, "windowID 不正确");
			} else {
				int pass;
				int offsetX;
				int offsetY;
				int limitX;
				int limitY;
				// State 1 draws the open window; states 2, 5 and 6 open it, states 3, 7 and 8
				// close it, and state 4 pulses.
				switch (windows[i][0]) {
					case 1:
						drawWindowFrame(g, windows[i][1], windows[i][2], windows[i][3], windows[i][4], windows[i][5], 0);
						++windowTicks;
						if (windowTicks > 3) {
							ready = true;
						}
						break;
					case 2:
					case 5:
					case 6:
						windowTicks = 0;
						ready = false;
						// Takes repeatCount steps per paint and draws only on the last one.
						// Offsets 9 and 5 with two passes reach 0 after five paints.
						for (pass = 0; pass < repeatCount; ++pass) {
							offsetX = 0;
							offsetY = 0;
							if (windows[i][0] == 2) {
								offsetX = windows[i][6] * 6;
								offsetY = windows[i][7] * 6;
							} else {
								offsetX = windows[i][6] << 2;
								offsetY = windows[i][7] << 2;
							}

							if (pass == repeatCount - 1) {
								drawWindowFrame(g, windows[i][1] + offsetX, windows[i][2] + offsetY, windows[i][3] - offsetX * 2, windows[i][4] - offsetY * 2, windows[i][5], 0);
							}

							if (windows[i][0] == 2) {
								if (windows[i][6] > 0) {
									--windows[i][6];
								}

								if (windows[i][7] > 0) {
									--windows[i][7];
								}
							} else if (windows[i][0] == 5) {
								if (windows[i][6] > 0) {
									--windows[i][6];
								}
							} else if (windows[i][0] == 6) {
								if (windows[i][7] > 0) {
									--windows[i][7];
								}
							}

							// Once the offsets reach zero, the opening state is saved in [9] and
							// the window settles at state 1, once: later passes keep it. For types
							// 5 and 6, the untouched axis must already be 0.
							if (windows[i][0] != 1 && windows[i][6] == 0 && windows[i][7] == 0) {
								windows[i][9] = windows[i][0];
								windows[i][0] = 1;
							}
						}
						break;
					case 3:
					case 7:
					case 8:
						windowTicks = 0;
						ready = false;
						// Closing grows the offsets back to width or height / 2 / 4 - 1 steps,
						// then frees the slot by setting state 0.
						for (pass = 0; pass < repeatCount; ++pass) {
							offsetX = 0;
							offsetY = 0;
							limitX = 0;
							limitY = 0;
							if (windows[i][0] == 2) {
								offsetX = windows[i][6] * 6;
								offsetY = windows[i][7] * 6;
								limitX = windows[i][3] / 2 / 6 - 1;
								limitY = windows[i][4] / 2 / 6 - 1;
							} else {
								offsetX = windows[i][6] << 2;
								offsetY = windows[i][7] << 2;
								limitX = windows[i][3] / 2 / 4 - 1;
								limitY = windows[i][4] / 2 / 4 - 1;
							}

							if (pass == repeatCount - 1) {
								drawWindowFrame(g, windows[i][1] + offsetX, windows[i][2] + offsetY, windows[i][3] - offsetX * 2, windows[i][4] - offsetY * 2, windows[i][5], 0);
							}

							if (windows[i][0] == 3) {
								if (windows[i][6] < limitX) {
									++windows[i][6];
								}

								if (windows[i][7] < limitY) {
									++windows[i][7];
								}
							} else if (windows[i][0] == 7) {
								if (windows[i][6] < limitX) {
									++windows[i][6];
								}
							} else if (windows[i][0] == 8) {
								if (windows[i][7] < limitY) {
									++windows[i][7];
								}
							}

							if (windows[i][0] == 3) {
								if (windows[i][6] == limitX && windows[i][7] == limitY) {
									windows[i][0] = 0;
								}
							} else if (windows[i][0] == 7) {
								if (windows[i][6] == limitX) {
									windows[i][0] = 0;
								}
							} else if (windows[i][0] == 8 && windows[i][7] == limitY) {
								windows[i][0] = 0;
							}
						}
						break;
					case 4:
						windowTicks = 0;
						// From here on, every window takes 3 steps per paint.
						repeatCount = 3;
						int zoomPass;
						int zoomY;
						// Offsets here are raw pixels. While [8] is 0 they grow until both reach
						// width or height / 4 - 1, and then [8] flips to 1. Otherwise they shrink
						// to 0 and [8] flips back, so the frame keeps pulsing.
						if (windows[i][8] == 0) {
							for (zoomPass = 0; zoomPass < repeatCount; ++zoomPass) {
								offsetX = windows[i][6];
								zoomY = windows[i][7];
								if (zoomPass == repeatCount - 1) {
									drawWindowFrame(g, windows[i][1] + offsetX, windows[i][2] + zoomY, windows[i][3] - offsetX * 2, windows[i][4] - zoomY * 2, windows[i][5], windows[i][0]);
								}

								if (windows[i][6] < windows[i][3] / 4 - 1) {
									++windows[i][6];
								}

								if (windows[i][7] < windows[i][4] / 4 - 1) {
									++windows[i][7];
								}

								if (windows[i][6] == windows[i][3] / 4 - 1 && windows[i][7] == windows[i][4] / 4 - 1) {
									windows[i][8] = 1;
								}
							}
						} else {
							for (zoomPass = 0; zoomPass < repeatCount; ++zoomPass) {
								offsetX = windows[i][6];
								zoomY = windows[i][7];
								if (zoomPass == repeatCount - 1) {
									drawWindowFrame(g, windows[i][1] + offsetX, windows[i][2] + zoomY, windows[i][3] - offsetX * 2, windows[i][4] - zoomY * 2, windows[i][5], windows[i][0]);
								}

								if (windows[i][6] > 0) {
									--windows[i][6];
								}

								if (windows[i][7] > 0) {
									--windows[i][7];
								}

								if (windows[i][6] == 0 && windows[i][7] == 0) {
									windows[i][8] = 0;
								}
							}
						}
				}
			}
		}

	}

	private static void drawWindowFrame(Graphics g, int x, int y, int width, int height, int color, int type) {
		DirectGraphics directGraphics;
		// 类型4只画四角
		if (type != 4) {
			// Draws the panel with dark rules 3 and 5 pixels outside each edge and a lighter rule
			// at 4 between them.
			RandomUtil.fillPanel(g, x - 2, y - 2, width + 5, height + 5, color);
			g.setColor(2884868);
			g.drawLine(x, y - 5, x + width, y - 5);
			g.drawLine(x, y - 3, x + width, y - 3);
			g.drawLine(x, y + height + 3, x + width, y + height + 3);
			g.drawLine(x, y + height + 5, x + width, y + height + 5);
			g.drawLine(x - 5, y, x - 5, y + height);
			g.drawLine(x - 3, y, x - 3, y + height);
			g.drawLine(x + width + 5, y, x + width + 5, y + height);
			g.drawLine(x + width + 3, y, x + width + 3, y + height);
			g.setColor(9793852);
			g.drawLine(x, y - 4, x + width, y - 4);
			g.drawLine(x, y + height + 4, x + width, y + height + 4);
			g.drawLine(x - 4, y, x - 4, y + height);
			g.drawLine(x + width + 4, y, x + width + 4, y + height);
		}

		directGraphics = DirectUtils.getDirectGraphics(g);
		// The half sizes centre the corner image on a point 10 pixels in and 9 pixels from the top
		// or bottom at each corner; the flips and the 180 rotation mirror the one image into the
		// other three corners.
		int halfWidth = GameCanvas.borderImages[0].getWidth() >> 1;
		int halfHeight = GameCanvas.borderImages[0].getHeight() >> 1;
		if (GameCanvas.borderImages[0] != null) {
			g.drawImage(GameCanvas.borderImages[0], x - halfWidth + 10, y - halfHeight + 9, Graphics.TOP | Graphics.LEFT);
			directGraphics.drawImage(GameCanvas.borderImages[0], x - halfWidth + 10, y + height - halfHeight - 9, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
			directGraphics.drawImage(GameCanvas.borderImages[0], x + width - halfWidth - 10, y - halfHeight + 9, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			directGraphics.drawImage(GameCanvas.borderImages[0], x + width - halfWidth - 10, y + height - halfHeight - 9, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
		}

	}

	public static final void startBar(int total) {
		// A total of 0 or less leaves the bar as it was.
		if (total <= 0) {
			return;
		}

		// Keeps the full bar at 152 pixels or less: a total of 600 uses divisor 6 for 100 pixels,
		// while 1200 would give 200, so divisor 8 gives 150.
		if (total / 6 <= 152) {
			barDivisor = 6;
		} else {
			barDivisor = total / 152 + 1;
		}

		barWidth = total / barDivisor;
		barFullWidth = barWidth;
		barHeight = 10;
		barVisible = true;
	}

	public static final void setBarValue(int value) {
		// Values of 0 or less keep the last width; the divisor check stops a division by zero
		// before startBar has run.
		if (value <= 0) {
			return;
		}

		if (barDivisor <= 0) {
			return;
		}

		barWidth = value / barDivisor;

	}

	public static final void startBlink(int value) {
		// Sixteen ticks give eight white flashes, on remaining counts 15 down to 1.
		blinkTicks = 16;
	}

	/**
	 * While a blink runs, odd ticks flash the play area white behind the actors.
	 */
	public static final void paintBackground(Graphics g) {
		if (updateBlink()) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 240, 288);
		}
	}

	/**
	 * Transition 6 blacks the whole screen, so the map is not drawn under it.
	 */
	public static final boolean isCovering() {
		return transitionMode == 6;
	}

	public static final boolean updateBlink() {
		// Each call uses one tick, and once the count reaches 0 the result stays false.
		if (blinkTicks > 0) {
			--blinkTicks;
		}

		return blinkTicks % 2 == 1;
	}

}
