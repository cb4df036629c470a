/*
 * Runs pickup particles that burst from a point, scatter and bounce inside the camera rectangle,
 * and, while Hero.boostActive is set, fly to a given point and give the hero a skill point, health
 * or mana. spawn builds the particles and appends them to the shared particles Vector, which must
 * already exist. paintParticles is called with the target point each frame; it both moves and
 * draws every particle. A particle leaves the Vector once its sprite, after switching to its
 * closing action, reports flag 4.
 */
package game.actor;

import game.GameCanvas;
import game.RandomUtil;
import game.view.Camera;

import engine.core.math.MathUtil;
import app.actor.AnimationData;
import app.actor.PlacedActor;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Particle
{
    /**
     * Pixel position copied into the sprite; during homing it briefly holds 8.8 fixed point within
     * one call.
     */
    private int posX;

    private int posY;

    /**
     * Scatter magnitude fed to MathUtil: starts at 20 to 25 and changes by angleStep (minus 4 or
     * 5) every frame.
     */
    private int angle;

    private int angleStep;

    private PlacedActor sprite;

    /**
     * Direction on a 256-step circle, set once in spawn.
     */
    private int heading;

    /**
     * Shared list of live particles; spawn appends to it, and paintParticles removes finished
     * entries.
     */
    public static Vector particles;

    /**
     * Accumulated homing distance in 8.8 units; it grows by speed every boosted frame, so each
     * step is longer than the last.
     */
    private int travel;

    private int speed;

    private int velY;

    private int velX;

    private int accelX;

    private int accelY;

    /**
     * Frames counted only while maxFrames is not -1.
     */
    private int frames;

    /**
     * Lifetime limit; -1 means no limit, and it becomes 60 once the particle starts bouncing.
     */
    private int maxFrames = -1;

    private boolean arrived;

    private boolean expired;

    /**
     * Reward type: 1 gives a skill point, 2 gives 20 health, 3 gives 20 mana; 0 (any other spawn
     * mode) gives nothing.
     */
    private byte kind;

    /**
     * Random offset from the target, set on arrival, so collected particles cluster around the
     * point instead of stacking.
     */
    private int offsetX;

    private int offsetY;

    private boolean bouncing;

    private void setPosition(final int x, final int y)
    {
        this.posX = x;
        this.posY = y;
    }

    public Particle()
    {
    }

    /**
     * Mode 0 picks health or mana at random, and modes 1 to 3 fix kind 1 to 3 with sprite actions
     * 3 to 5. Any other mode leaves kind 0 and no action set.
     */
    public static void spawn(final int count, final AnimationData animData, final int x, final int y, final int mode)
    {
        final Particle[] arr = new Particle[count];
        for (int i = 0; i < count; ++i)
        {
            arr[i] = new Particle();
            arr[i].sprite = new PlacedActor(animData);
            if (mode == 0)
            {
                if (RandomUtil.randomBetween(0, 1) == 0)
                {
                    arr[i].kind = 2;
                    arr[i].sprite.setAction(4);
                }
                else
                {
                    arr[i].kind = 3;
                    arr[i].sprite.setAction(5);
                }
            }
            else if (mode == 1)
            {
                arr[i].kind = 1;
                arr[i].sprite.setAction(3);
            }
            else if (mode == 2)
            {
                arr[i].kind = 2;
                arr[i].sprite.setAction(4);
            }
            else if (mode == 3)
            {
                arr[i].kind = 3;
                arr[i].sprite.setAction(5);
            }
            arr[i].setPosition(x, y);
            // each particle gets its own 64-degree sector, scaled to a 256-step circle
            arr[i].heading = (RandomUtil.randomBetween(64 * i, 64 * (i + 1)) << 8) / 360;
            // From i = 5 on, the sector passes 360 degrees; for example 380 gives 270, which
            // becomes 14 after a single subtraction.
            if (arr[i].heading > 256)
            {
                arr[i].heading -= 256;
            }
            arr[i].angle = RandomUtil.randomBetween(20, 25);
            arr[i].angleStep = -RandomUtil.randomBetween(4, 5);
        }
        // Particles are added only after all are built, so the shared list never holds a
        // half-initialised particle.
        for (int j = 0; j < arr.length; ++j)
        {
            Particle.particles.addElement(arr[j]);
        }
    }

    public static void paintParticles(final Graphics g, final int x, final int y)
    {
        if (Particle.particles != null)
        {
            final Enumeration elements = Particle.particles.elements();
            while (elements.hasMoreElements())
            {
                final Particle current = (Particle) elements.nextElement();
                if (current == null)
                {
                    continue;
                }
                // Boost pulls every live particle toward (x, y). Expired particles are excluded so
                // they finish fading instead.
                if (Hero.boostActive && !current.expired)
                {
                    // A particle that already arrived skips movement and goes straight to the
                    // reward and removal step.
                    boolean done = current.arrived;
                    if (!current.arrived)
                    {
                        current.speed = 256;
                        current.travel += current.speed;
                        current.sprite.setPosition(current.posX, current.posY);
                        current.sprite.updateAnimation();
                        current.sprite.drawScrolled(g, null);
                        final int travel = current.travel;
                        final int targetY = y << 8;
                        final int targetX = x << 8;
                        // move toward the target in 8.8 fixed point
                        current.posX <<= 8;
                        current.posY <<= 8;
                        // Example: pos (0, 0), target (30, 40) gives 12800, that is 50 pixels in
                        // 8.8.
                        final int distance = MathUtil.distance(targetX - current.posX, targetY - current.posY);
                        int step = Math.abs(travel);
                        // Clamping to the remaining distance keeps the step from carrying the
                        // particle past the target.
                        if (step > distance)
                        {
                            step = distance;
                        }
                        if (step == 0)
                        {
                            if (current.posX == targetX && current.posY == targetY)
                            {
                                done = true;
                            }
                        }
                        else if (distance >> 8 == 0)
                        {
                            done = true;
                        }
                        else
                        {
                            // Step times the whole-pixel direction over the whole-pixel distance;
                            // in the example, 256 * 30 / 50 = 153 and 256 * 40 / 50 = 204.
                            int newX = step * (targetX - current.posX >> 8) / (distance >> 8);
                            int newY = step * (targetY - current.posY >> 8) / (distance >> 8);
                            // A delta that rounds to zero means that axis is already aligned, so
                            // it snaps to the target.
                            if (newX == 0)
                            {
                                current.posX = targetX;
                            }
                            if (newY == 0)
                            {
                                current.posY = targetY;
                            }
                            newX += current.posX;
                            newY += current.posY;
                            // do not overshoot the target
                            if ((current.posX <= targetX) != (newX <= targetX))
                            {
                                newX = targetX;
                            }
                            if ((current.posY <= targetY) != (newY <= targetY))
                            {
                                newY = targetY;
                            }
                            current.posX = newX;
                            current.posY = newY;
                            // Back to whole pixels; the fractional part is dropped, so the rising
                            // travel is what makes progress on later frames.
                            current.posX >>= 8;
                            current.posY >>= 8;
                            if (newX >> 8 == targetX >> 8 && newY >> 8 == targetY >> 8)
                            {
                                done = true;
                            }
                        }
                        if (done)
                        {
                            current.arrived = true;
                            current.offsetX = RandomUtil.randomBetween(-9, 9);
                            current.offsetY = RandomUtil.randomBetween(-30, 30);
                            // Actions 3 to 5 switch to 6 to 8 with flag 8. The action check keeps
                            // the switch from repeating on later frames.
                            if (current.sprite.actionId <= 5)
                            {
                                current.sprite.setFlag(8);
                                current.sprite.setAction(current.sprite.actionId + 3);
                            }
                            done = true;
                        }
                        else
                        {
                            done = false;
                        }
                    }
                    if (done)
                    {
                        // The reward is given once, on the frame flag 4 appears, and the sprite is
                        // released at the same time.
                        if (current.sprite.hasFlag(4))
                        {
                            switch (current.kind)
                            {
                                case 1:
                                {
                                    GameCanvas.hero.skillPoints++;
                                    break;
                                }
                                case 2:
                                {
                                    GameCanvas.hero.restoreHealth(20);
                                    break;
                                }
                                case 3:
                                {
                                    GameCanvas.hero.restoreMana(20);
                                    break;
                                }
                            }
                            current.sprite.reset();
                            current.sprite = null;
                            Particle.particles.removeElement(current);
                        }
                        else
                        {
                            current.sprite.drawScrolled(g, null);
                            // Until flag 4 appears, the sprite follows the moving target at its
                            // random offset.
                            current.sprite.setPosition(x + current.offsetX, y + current.offsetY);
                            current.sprite.updateAnimation();
                        }
                    }
                }
                else
                {
                    boolean expired;
                    // The post-increment compares the old count; with maxFrames 60, checks at 0 to
                    // 59 pass, and the 61st check expires the particle. The count keeps rising, so
                    // every later frame stays expired.
                    if (current.maxFrames != -1 && current.frames++ >= current.maxFrames)
                    {
                        current.expired = true;
                        if (current.sprite.actionId <= 5)
                        {
                            current.sprite.setFlag(8);
                            current.sprite.setAction(current.sprite.actionId + 3);
                        }
                        expired = true;
                    }
                    else
                    {
                        expired = false;
                    }
                    if (expired)
                    {
                        if (current.sprite.hasFlag(4))
                        {
                            current.sprite.reset();
                            current.sprite = null;
                            Particle.particles.removeElement(current);
                        }
                        else
                        {
                            current.sprite.drawScrolled(g, null);
                            current.sprite.updateAnimation();
                        }
                    }
                    else if (!current.arrived)
                    {
                        // Bouncing moves at a constant velocity (acceleration was zeroed) and
                        // starts the 60-frame lifetime.
                        if (current.bouncing)
                        {
                            current.maxFrames = 60;
                            current.posX += current.velX;
                            current.posY += current.velY;
                            current.velX += current.accelX;
                            current.velY += current.accelY;
                            current.angle += current.angleStep;
                            // Camera indices 0 and 2 bound x, and 1 and 3 bound y. Only the
                            // velocity flips; the position isn't clamped, so an escaped particle
                            // turns back on the next frame.
                            if (current.posX < Camera.cameraRect[0] || current.posX > Camera.cameraRect[2])
                            {
                                current.velX = -current.velX;
                            }
                            if (current.posY < Camera.cameraRect[1] || current.posY > Camera.cameraRect[3])
                            {
                                current.velY = -current.velY;
                            }
                        }
                        else
                        {
                            // Velocity and acceleration are rebuilt from angle and angleStep every
                            // frame, so the velocity additions below are overwritten next time.
                            // Only the position change and the new angle carry over; for example,
                            // angle 22 with step -5 runs 22, 17, 12, 7, 2, -3.
                            current.velY = MathUtil.sinScaled(current.angle, current.heading);
                            current.velX = MathUtil.cosScaled(current.angle, current.heading);
                            current.accelY = MathUtil.sinScaled(current.angleStep, current.heading);
                            current.accelX = MathUtil.cosScaled(current.angleStep, current.heading);
                            // once the deceleration no longer opposes the motion, switch to bouncing
                            if (current.velX * current.accelX >= 0 && current.velY * current.accelY >= 0)
                            {
                                current.bouncing = true;
                                current.velY = RandomUtil.randomBetween(-3, 3);
                                // velX is the same fixed value for every particle, while velY
                                // varies from -3 to 3.
                                current.velX = MathUtil.cosScaled(-3, 3);
                                current.accelY = 0;
                                current.accelX = 0;
                            }
                            else
                            {
                                current.posX += current.velX;
                                current.posY += current.velY;
                                current.velX += current.accelX;
                                current.velY += current.accelY;
                                current.angle += current.angleStep;
                            }
                        }
                        // The sprite is moved, animated and drawn only while the particle hasn't
                        // arrived. An arrived particle with boost off is neither drawn nor updated
                        // here.
                        current.sprite.setPosition(current.posX, current.posY);
                        current.sprite.updateAnimation();
                        current.sprite.drawScrolled(g, null);
                    }
                }
            }
        }
    }
}
