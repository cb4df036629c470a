/*
 * Adds a world position to Actor and draws it either relative to Camera.cameraX/cameraY or at
 * fixed coordinates, mirrored whenever facing is -1.
 */
package app.actor;

import game.view.Camera;

import javax.microedition.lcdui.Graphics;

public final class PlacedActor extends Actor {

	private int x, y;

	public PlacedActor(AnimationData data) {
		super(data);
	}

	public PlacedActor(AnimationData data, int x, int y) {
		super(data);
		this.x = x;
		this.y = y;
	}

	/**
	 * Unlike the other constructors, this loads the given action and its first frame's cells at
	 * once.
	 */
	public PlacedActor(AnimationData data, int x, int y, int actionID) {
		super(data);
		this.x = x;
		this.y = y;
		setAction(actionID);
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void setY(int y) {
		this.y = y;
	}

	/**
	 * Subtracting the camera origin turns world coordinates into screen coordinates, and passing
	 * null draws the default pose.
	 */
	public final void drawScrolled(Graphics g, short[] poseOverride) {
		boolean inter = (getFacing() == -1) ? true : false;
		drawFrame(g, actionId, sequenceIndex, x - Camera.cameraX, y
				- Camera.cameraY, inter, null);
	}

	public final void drawFixed(Graphics g) {
		boolean inter = (getFacing() == -1) ? true : false;
		drawFrame(g, actionId, sequenceIndex, x, y, inter, null);
	}
}
