/*
 * Plays frame-based animations for sprites from a shared AnimationData table, and keeps a fixed
 * pool of placed actors that are updated, drawn and freed each tick. setAction or startAction
 * picks an action and loads the current frame's box values into cells. updateAnimation advances
 * sequenceIndex by each frame's duration and reloads cells, while drawFrame decodes the frame's
 * packed part records and draws each part, mirrored when asked. Flags set the play direction,
 * one-shot play and whether a finished action holds its last frame. allocActor fills the static
 * pool, spawnActor sets a slot up, and updateAndDrawAll empties a slot once its actor reports
 * finished.
 */
package app.actor;

import engine.core.gfx.Animation;
import game.data.GameData;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	private AnimationData data; // Actor data
	public int actionId; // Current action

	public int frameTime; // Time each frame was held
	public int sequenceIndex; // Current frame
	public int pauseOffset; // Delay timer field
	private int facing = 0; // Direction actor is facing, -1 means mirrored

	private int flags; // ORed flags

	// Private internal data:
	public short[] cells = new short[12];

	// Actor flags
	private static final int FLAG_PLAY_ONCE = 0x01;
	private static final int FLAG_PLAY_REVERSE = 0x02;
	private static final int FLAG_FINISHED = 0x04;
	private static final int FLAG_HOLD_LAST_FRAME = 0x08;

	/**
	 * Shared scratch rows returned by selectSamples; each call of a given type overwrites the row
	 * that type returned before.
	 */
	private static short[] samplesB = new short[4];
	private static short[] samplesA = new short[4];

	public Actor(AnimationData data) {
		this.data = data;
	}

	public final void setFlag(int flag) {
		flags |= flag;
	}

	/**
	 * True only when every bit of the argument is set, so a combined mask needs all of its flags.
	 */
	public final boolean hasFlag(int flag) {
		if ((flags & flag) == flag)
			return true;
		return false;
	}

	public final void clearFlag(int flag) {
		flags &= ~flag;
	}

	/**
	 * Returns the actor to a neutral state before its pool slot is freed: all four flags are
	 * cleared, the timers and the frame are zeroed and facing goes back to 0, while actionId is
	 * kept.
	 */
	public final void reset() {
		clearFlag(FLAG_FINISHED | FLAG_PLAY_ONCE | FLAG_PLAY_REVERSE
				| FLAG_HOLD_LAST_FRAME);
		frameTime = 0;
		sequenceIndex = 0;
		pauseOffset = 0;
		facing = 0;
	}

	/**
	 * setAction resets sequenceIndex to the first or last frame, so the requested start frame is
	 * written afterwards and cells are reloaded for it.
	 */
	public final void startAction(int action, int sequenceIndex, int facing) {
		this.facing = facing;
		setFlag(FLAG_PLAY_ONCE);
		setAction(action);
		this.sequenceIndex = sequenceIndex;
		loadFrameData();
	}

	/**
	 * Negative ids are rejected with false and nothing changes. Reverse play starts on the last
	 * frame (a 6-frame action starts at 5), and one-shot play sets frameTime to -1 instead of 0.
	 */
	public final boolean setAction(int actionId) {
		if (actionId < 0)
			return false;
		this.actionId = actionId;
		if (hasFlag(FLAG_PLAY_REVERSE)) {
			sequenceIndex = data.sequenceLengths[this.actionId] - 1;

		} else {
			sequenceIndex = 0;
		}
		if (hasFlag(FLAG_PLAY_ONCE)) {
			frameTime = -1;
		} else {
			frameTime = 0;
		}
		clearFlag(FLAG_FINISHED);
		loadFrameData();
		return true;
	}

	/**
	 * Row A fills cells 0-3 and row B fills cells 4-7, row A's values at 2 and 0 go into cells 8
	 * and 9, and cells 10 and 11 get the averages (sum >> 1, since + binds before >>). When facing
	 * is -1, the values at 0 and 2 are negated and swapped so their order holds: with row A 0=-5
	 * and 2=10, cells 0 and 2 become -10 and 5, and cell 10 becomes -(5>>1) = -2.
	 */
	private void loadFrameData() { // 纪录设定当前这种动作
		short[] t1 = selectSamples((byte) 1, actionId, sequenceIndex);
		short[] t2 = selectSamples((byte) 2, actionId, sequenceIndex);
		setCell(1, t1[1]);
		setCell(3, t1[3]);
		setCell(5, t2[1]);
		setCell(7, t2[3]);
		setCell(11, t1[1] + t1[3] >> 1);
		if (facing == -1) {
			setCell(0, -t1[2]);
			setCell(2, -t1[0]);
			setCell(4, -t2[2]);
			setCell(6, -t2[0]);
			setCell(8, -t1[2]);
			setCell(9, -t1[0]);
			setCell(10, -(t1[2] + t1[0] >> 1));
		} else {
			setCell(0, t1[0]);
			setCell(2, t1[2]);
			setCell(4, t2[0]);
			setCell(6, t2[2]);
			setCell(8, t1[2]);
			setCell(9, t1[0]);
			setCell(10, t1[2] + t1[0] >> 1);
		}
	}

	public final void setCell(int i, int value) {
		cells[i] = (short) value;
	}

	public final void setFacing(int facing) {
		this.facing = facing;
	}

	public final int getFacing() {
		return facing;
	}

	/**
	 * Sums the 5-bit duration (bits 10-14 of each frame's first short) over all frames; a frame
	 * short of 0x0C05 adds 3 and names frame id 5.
	 */
	public final int getDuration(int actionID) { // 获取当前动作的时间
		int even = 0; // 动作延时因子
		for (int i = 0; i < data.sequenceLengths[actionID]; i++) { // 读取以这个id为作用点的动作,
			even += (data.sequenceData[data.actionOffsets[actionID] + (i << 1)] >> 10 & ((1 << 5) - 1));
		}
		return even;
	}

	public final int getSequenceLength(int actionID) {
		return data.sequenceLengths[actionID];// 就是一个action里有多少个帧
	}

	/**
	 * The low 10 bits of the frame's first short give a frame id. frameBoxes holds two unsigned
	 * bytes per id: the first picks a 4-value row of boxRowsA (type 1) and the second a row of
	 * boxRowsB (type 2). Any other type returns null.
	 */
	private short[] selectSamples(byte type, int actionID, int seqID) {
		int i = data.sequenceData[data.actionOffsets[actionID] + (seqID << 1)]
				& ((1 << 10) - 1);
		switch (type) {
		case 1:
			i = (data.frameBoxes[(i << 1)] & 0xFF) << 2;
			System.arraycopy(data.boxRowsA, i, samplesA, 0, 4);
			return samplesA;
		case 2:
			i = (data.frameBoxes[(i << 1) + 1] & 0xFF) << 2;
			System.arraycopy(data.boxRowsB, i, samplesB, 0, 4);
			return samplesB;
		}
		return null;
	}

	/**
	 * Each action's motionData record is 5 bytes wide and only its first 4 are copied into a new
	 * array, so a boxOffsets value of 3 reads bytes 15 to 18.
	 */
	public final byte[] readBox() {
		byte[] box = data.motionData;
		int offset = data.boxOffsets[actionId] * 5;
		byte[] bf = new byte[4];
		System.arraycopy(box, offset, bf, 0, bf.length);
		return bf;
	}

	// 最重要的画图
	public final void drawFrame(Graphics g, int action, int frame, int scrProjX,
			int scrProjY, boolean bInter, short[] poses) {
		int i;
		int j;
		int modSeq;
		if (poses == null) {
			poses = data.defaultPose;
		}
		// Per part slot, a pose's high byte of 0 keeps the base part and n picks variant n-1,
		// while the low byte is passed to setCell as the pose.
		for (i = 0; i < data.actorCount; i++) {
			int variant = poses[i] >> 8 & 0xff;
			int pose = poses[i] & 0xff;

			data.activeParts[i] = (variant == 0) ? data.baseParts[i]
					: data.partVariants[i][variant - 1];
			(AnimationData.partStates[data.activeParts[i]])
					.setCell(AnimationData.partStates[data.baseParts[i]], pose);
		}
		// 当前帧在帧表中的编号
		int frameId = data.sequenceData[data.actionOffsets[action]
				+ (frame << 1)] & ((1 << 10) - 1);
		// Each part record packs the part index in bits 18-27, dx in bits 9-17, dy in bits 0-8 and
		// a transform code in bits 28-30.
		for (i = 0; i < data.partCounts[frameId]; i++) {
			int offset = data.frameOffsets[frameId] + i;
			int partIndex = data.partData[offset] >> 18 & ((1 << 10) - 1);
			int dx = data.partData[offset] >> 9 & ((1 << 9) - 1);
			int dy = data.partData[offset] & ((1 << 9) - 1);
			modSeq = data.partData[offset] >> 28 & 0x7;
			// 9位有符号数
			if ((dx & 1 << 8) != 0) {
				// dx and dy are 9-bit two's complement: 0x1F0 (496) has bit 8 set and becomes 496
				// - 512 = -16.
				dx |= 0xFFFFFE00;
			}
			if ((dy & 1 << 8) != 0) {
				dy |= 0xFFFFFE00;
			}
			// A parts entry holds the animation id in its high 16 bits and the frame within that
			// animation in its low 16.
			int animId = data.parts[partIndex] >> 16 & ((1 << 16) - 1);
			int animFrame = data.parts[partIndex] & ((1 << 16) - 1);

			Animation ani = data.getAnimation(animId);
			if (ani != null) {
				// When mirrored, transform codes are remapped (0 and 4, 2 and 5, 1 to 6, 3 to 7)
				// and the offset is reflected about the origin: dx 10 with width 20 gives -30, so
				// the part spans -30..-10 instead of 10..30. Codes 6 and 7 reflect by height.
				if (bInter) {
					// 镜像时换成对应的翻转方式
					if ((j = modSeq) == 0) {
						j = 4;
					} else if (j == 4) {
						j = 0;
					} else if (j == 2) {
						j = 5;
					} else if (j == 5) {
						j = 2;
					} else if (j == 1) {
						j = 6;
					} else if (j == 3) {
						j = 7;
					} else {
						j = modSeq;
					}
					modSeq = j;
					if (modSeq != 6 && modSeq != 7) {
						dx = -dx - ani.getWidth(animFrame);
					} else {
						dx = -dx - ani.getHeight(animFrame);
					}
				}
				ani.draw(g, animFrame, scrProjX + dx, scrProjY + dy, Graphics.TOP
						| Graphics.LEFT, modSeq);
				// The clip is reset to 240 by 320 after each part, so each draw and any drawing
				// that follows starts from that clip.
				g.setClip(0, 0, 240, 320);

			}
		}
	}

	/**
	 * The frame's second short is nonzero when any of the four 4-bit fields read by the getField
	 * methods is set.
	 */
	public final boolean hasPart(int actionID, int seqID) {
		if (data.sequenceData[data.actionOffsets[actionID] + (seqID << 1) + 1]
				!= 0)
			return true;
		return false;
	}

	/**
	 * The second short holds four 4-bit fields: bits 0-3 here, then bits 4-7, 8-11 and 12-15 in
	 * the next three methods, so 0x1234 gives 4, 3, 2, 1.
	 */
	public final int getFieldLow(int actionID, int seqID) {
		return data.sequenceData[data.actionOffsets[actionID] + (seqID << 1)
				+ 1]
				& ((1 << 4) - 1);
	}

	public final int getFieldMid(int actionID, int seqID) {
		return (data.sequenceData[data.actionOffsets[actionID] + (seqID << 1)
				+ 1]
				& (((1 << 4) - 1) << 4)) >> 4;
	}

	public final int getFieldMidHigh(int actionID, int seqID) {
		return (data.sequenceData[data.actionOffsets[actionID] + (seqID << 1)
				+ 1]
				& (((1 << 4) - 1) << 8)) >> 8;
	}

	public final int getFieldHigh(int actionID, int seqID) {
		return (data.sequenceData[data.actionOffsets[actionID] + (seqID << 1)
				+ 1]
				& (((1 << 4) - 1) << 12)) >> 12;
	}

	/**
	 * Frame thresholds are duration times this same step, so the step cancels out and a frame
	 * lasts duration plus pauseOffset updates.
	 */
	public static int getFrameStep() {

		return 2 + 1;
	}

	/**
	 * 更新动作帧
	 */
	public final void updateAnimation() {
		if (actionId < 0)
			return;
		if (!hasFlag(FLAG_PLAY_REVERSE)) { // 顺序播放
			if (!hasFlag(FLAG_PLAY_ONCE))
				frameTime += getFrameStep();// 在同一个动作内时间累加
			else {
				setFlag(FLAG_FINISHED);
			}
			if (data != null && data.actionOffsets != null) {
				short offset = data.actionOffsets[actionId];// 当前动作的偏移
				try {
					if (frameTime < (((data.sequenceData[offset
							+ (sequenceIndex << 1)]
							>> 10 & ((1 << 5) - 1)) + pauseOffset) * getFrameStep()))
						return;

					// Reaching the threshold uses up any extra pause.
					pauseOffset = 0;

				} catch (Exception ex) {

					// If the frame lookup throws, the state is printed and the code falls through
					// to advance the frame.
					ex.printStackTrace();
					System.out.println("***m_actionID=" + actionId);
					System.out.println("m_actionSequenceID =" + sequenceIndex);
					System.out.println("offset =" + offset);
					System.out.println("count=" + data.sequenceLengths[actionId]);

				}
				frameTime = 0;// 重新计时
				sequenceIndex++;
				// Past the last frame the actor is marked finished and either loops to frame 0 or,
				// with FLAG_HOLD_LAST_FRAME, steps back to stay on the last frame without
				// reloading cells.
				if (sequenceIndex < data.sequenceLengths[actionId]) {
					loadFrameData();
				} else {// 播放完毕
					setFlag(FLAG_FINISHED);
					if (!hasFlag(FLAG_HOLD_LAST_FRAME)) {
						sequenceIndex = 0;
						loadFrameData();
					} else { // 播放完毕了 停在最后一帧
						sequenceIndex--;
					}
				}
			}
		} else { // 倒序动作
			// Mirrors the forward branch, stepping sequenceIndex down instead of up.
			if (!hasFlag(FLAG_PLAY_ONCE))
				frameTime += getFrameStep();
			else {
				setFlag(FLAG_FINISHED);
			}

			short offset = data.actionOffsets[actionId];
			try {
				if (frameTime < ((data.sequenceData[offset
						+ (sequenceIndex << 1)] >> 10
						& ((1 << 5) - 1)) + pauseOffset) * getFrameStep())
					return;

				pauseOffset = 0;
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("***m_actionID=" + actionId + "$m_actorID==");
				System.out.println("m_actionSequenceID =" + sequenceIndex);
				System.out.println("offset =" + offset);
				System.out.println("count=" + data.sequenceLengths[actionId]);

			}

			frameTime = 0;
			sequenceIndex--;
			// Below frame 0, the hold flag keeps frame 0; otherwise play wraps to the last frame.
			if (sequenceIndex >= 0) {

				loadFrameData();
			} else {
				setFlag(FLAG_FINISHED);
				if (hasFlag(FLAG_HOLD_LAST_FRAME)) { // 停在第一帧
					sequenceIndex++;
				} else {
					sequenceIndex = data.sequenceLengths[actionId] - 1;
					loadFrameData();
				}
			}
		}
	}

	/********************** static ******************************/
	// The placed actor list:
	private static PlacedActor[] actors = new PlacedActor[15];
	/**
	 * Slot index of the most recent successful allocActor, for passing to spawnActor.
	 */
	public static int lastAllocIndex = 0;

	/** Create a placed actor from the next free actor slot. */
	public static PlacedActor allocActor(int id) {
		// First fit over 15 slots, returning null when all are taken; the actor's data comes from
		// GameData.spriteData[id].
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == null) {
				actors[i] = new PlacedActor(GameData.spriteData[id]);

				lastAllocIndex = i;
				return actors[i];
			}
		}
		return null;
	}

	/** Spawn a placed actor at a given position with a given action. */
	public static void spawnActor(int index, int action, int x, int y,
			int facing) {
		// Empty slots are ignored. With the hold flag set, a forward action ends on its last
		// frame, and updateAndDrawAll then frees the slot.
		if (actors[index] != null) { // 这个时候对于的索引一般都不等于null
			actors[index].setFlag(FLAG_HOLD_LAST_FRAME); // 播放完停在最后一帧
			actors[index].setAction(action);
			actors[index].setFacing(facing);
			actors[index].setPosition(x, y);
		}
	}

	/**
	 * Each slot is advanced, drawn relative to the camera and only then freed if finished, so the
	 * finishing frame is still drawn.
	 */
	public static void updateAndDrawAll(Graphics g) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				actors[i].updateAnimation();
				actors[i].drawScrolled(g, null);
				if (actors[i].hasFlag(FLAG_FINISHED)) {
					actors[i].reset();
					actors[i] = null;
				}
			}
		}
	}
}
