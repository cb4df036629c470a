/*
 * Runs the scripted behaviour of level actors such as camera zones, scrolling sections, moving
 * platforms, traps, beams, rising water and save points, choosing one branch per frame from the
 * actor's template type after the base think() succeeds. Each branch reads its settings from
 * properties into counters and stats on the first frame after reset() raises flag 1074266112, then
 * clears that flag, so later frames run only from counters. Branches share static state with Actor
 * and Camera (inputBits, fixedX/fixedY, soft and hard camera bounds, pendingCount, sharedActor)
 * and with each other through activeChild, grabTarget and spawnedChild. paint() draws the base
 * actor, the screen lines and an optional markAnim overlay, while the private helpers spawn enemy
 * waves, damage the hero and stop the hero at the edge of a scrolling view.
 */
package game.actor;

import game.GameCanvas;
import game.RandomUtil;
import game.data.GameData;
import game.save.SaveStore;
import game.view.Camera;
import game.view.ScreenEffects;
import engine.core.math.MathUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Per-class scripted behaviour: think() picks a branch from GameData.templateTypes[classId], and each
 * branch reads its settings from properties once, on the frame where flag 1074266112 is set.
 */
public final class ActorScript extends Actor {
    private static byte modeKey = 0;
    /**
     * Counter index that case 32 fills from property 16401 and hands to tryTrigger, together with
     * chanceKey and doneKey, as the three counter slots it works with.
     */
    private static byte spawnKey = 1;
    private static byte chanceKey = 2;
    private static byte doneKey = 3;
    /**
     * Animation ids for case 32, one row per stage and one column per mode in counters[0]. Row 0
     * is idle, row 1 is the death animation when stats[1] falls to zero, row 2 is the mode-0
     * follow-up, row 3 is the hit reaction and row 4 is the last animation before sleeping. For
     * example, a mode-1 actor that is hit plays stateTable[3][1], which is 0.
     */
    private static byte[][] stateTable = new byte[][]{{0, 1}, {2, 2}, {3}, {1, 0}, {3}};
    /**
     * Animation ids for the case 21 platform: row 0 is played while it rests at an end of its
     * track, row 1 while it moves.
     */
    private static final byte[][] moveTable = new byte[][]{{0}, {1}};
    /**
     * Pause counter for the case 39 sweeping beam. It stays at -1 until the first pause, then
     * counts frames up to counters[2] and drops back to 0 each time the beam fires.
     */
    private int frameCount = -1;
    /**
     * Static, so every case 5 actor shares it: it holds the child spawned most recently, and the
     * next spawn puts that child to sleep first. As a result, at most one of these children stays
     * awake.
     */
    private static Actor activeChild;
    /**
     * Actor taken over by a case 5 actor through its counters[2] id. Any case 5 reset clears it,
     * and after that it is set at most once.
     */
    private static Actor grabTarget;
    /**
     * Follower spawned by a case 4 scroller. It is static, so only one scroller's child is tracked
     * at a time. Action 0 moves this follower into place before the scroller sleeps.
     */
    private static Actor spawnedChild;
    /**
     * Latch for the case 103 save point, so each instance saves only once. Nothing in this class
     * sets it back to false.
     */
    private boolean saved = false;
    /**
     * Animation ids for the stages of case 28: row 0 is waiting, row 1 is flight and row 3 is the
     * landing that ends in sleep.
     */
    private static final byte[][] phaseTable = new byte[][]{{0}, {1}, {-1}, {2}};

    public final void paint(Graphics g) {
        // Positions here are fixed point with 8 fraction bits, so the >> 8 below turns them into
        // pixels. For example, 0x1280 becomes 18.
        super.paint(g);
        ScreenEffects.drawLines(g);
        if (this.markAnim != null) {
            // The overlay follows reachX/reachY, not posX/posY, and is drawn on the shared
            // GameCanvas.graphics rather than on g. Case 39 sets markAnim to null and resets it
            // whenever its beam pauses or turns off.
            this.markAnim.setPosition(this.reachX >> 8, this.reachY >> 8);
            this.markAnim.updateAnimation();
            this.markAnim.drawScrolled(GameCanvas.graphics, null);
        }
    }

    /**
     * Actors with class flag 8 get their physics reset and moveFlags 16777217 set before the base
     * reset runs. Case 35 sets the same moveFlags value when its drop starts.
     */
    public final void reset() {
        if (this.hasClassFlag(8)) {
            this.resetPhysics();
            this.moveFlags |= 16777217;
        }
        super.reset();
        // Each think branch treats flag 1074266112 as its signal to read properties, and clears
        // it. This line sets it again on each reset, so an actor reads them once per activation.
        this.addFlags(1074266112);
    }

    /**
     * Returns false without running any branch when the base think() declines the frame; otherwise
     * it always returns true, whatever the branch does.
     */
    public final boolean think() {
        if (!super.think()) {
            return false;
        }
        // Each case below begins by checking flag 1074266112. In most cases that first frame only
        // loads settings and breaks, so the actual behaviour starts one frame later. Case 3 and
        // case 39 go on with their behaviour in the same frame.
        switch (GameData.templateTypes[this.classId]) {
            case 3: {
                // camera zone: locks the camera or restricts input while the hero is inside
                if (this.hasFlag(1074266112)) {
                    // Case 3 settings: counters[0]/[1] pin the hero's x/y, counters[2]/[3] are
                    // input nibbles, counters[4] selects soft bounds, counters[5] selects hard
                    // bounds, counters[6] widens the hard bounds, counters[8]–[11] keep or open
                    // each soft edge, and counters[12] is the moveCamera argument. Counters 13–18
                    // and 22 configure enemy waves.
                    this.counters[0] = this.getProperty(16399);
                    this.counters[1] = this.getProperty(16400);
                    this.counters[2] = this.getProperty(16401);
                    this.counters[3] = this.getProperty(16402);
                    this.counters[4] = this.getProperty(16403);
                    this.counters[5] = this.getProperty(16406);
                    this.counters[6] = this.getProperty(16404);
                    this.counters[7] = this.getProperty(16405);
                    this.counters[8] = this.getProperty(16407);
                    this.counters[9] = this.getProperty(16408);
                    this.counters[10] = this.getProperty(16409);
                    this.counters[11] = this.getProperty(16410);
                    this.counters[12] = this.getProperty(16411);
                    this.counters[13] = this.getProperty(16412);
                    // Property 16413 goes to counters[16], right after source 13's template, so
                    // each wave source's interval is read from the property that follows it. This
                    // gives the pairs (13,16), (14,17) and (15,18) that spawnAt uses.
                    this.counters[16] = this.getProperty(16413);
                    this.counters[14] = this.getProperty(16414);
                    this.counters[17] = this.getProperty(16415);
                    this.counters[15] = this.getProperty(16416);
                    this.counters[18] = this.getProperty(16417);
                    this.counters[22] = this.getProperty(16418);
                    this.counters[24] = this.getProperty(16419);
                    // counters[24] is an actor id. actorToSlot maps it to a live slot, or to a
                    // negative value when that actor isn't loaded, so a missing actor simply
                    // leaves sharedActor as it was.
                    if (this.counters[24] >= 0 && GameCanvas.actorToSlot[this.counters[24]] >= 0) {
                        Actor.sharedActor = GameCanvas.actorSlots[GameCanvas.actorToSlot[this.counters[24]]];
                    }
                    this.removeFlags(1074266112);
                }
                // Soft-bounds mode. A zone that was active deactivates once the hero's box no
                // longer overlaps the zone's bounding box.
                if (this.counters[4] != 0) {
                    Actor.loadBoundingBox(this.actorId, Actor.boxA);
                    GameCanvas.hero.computeBox(1, Actor.boxB);
                    if (Camera.hasSoftBounds && !RandomUtil.boxesOverlap(Actor.boxA, Actor.boxB)) {
                        this.active = false;
                    }
                    boolean anyActive = false;
                    for (int i = GameCanvas.activeHead; ; i = GameCanvas.actorNext[i]) {
                        if (i < 0) {
                            Camera.hasSoftBounds = false;
                            break;
                        }
                        Actor actor = GameCanvas.actorSlots[i];
                        if (GameData.templateTypes[actor.classId] == 3 && actor.active) {
                            anyActive = true;
                            break;
                        }
                    }
                    if (anyActive) break;
                    Actor.loadBoundingBox(this.actorId, Actor.boxA);
                    GameCanvas.hero.computeBox(1, Actor.boxB);
                    // Entering the zone: the zone's bounding box becomes the camera's soft bounds.
                    // Each of counters[8]–[11] that is zero then opens one edge to the map limit,
                    // in the order left, right, top, bottom. For example, counters[9] = 0 on a
                    // 2000-pixel map sets the right bound to 1999.
                    if (!Camera.hasSoftBounds && RandomUtil.boxesOverlap(Actor.boxA, Actor.boxB)) {
                        Camera.hasSoftBounds = true;
                        this.active = true;
                        Actor.loadBoundingBox(this.actorId, Actor.boxA);
                        System.arraycopy(Actor.boxA, 0, Camera.softBounds, 0, 4);
                        if (this.counters[8] == 0) {
                            Camera.softBounds[0] = 0;
                        }
                        if (this.counters[9] == 0) {
                            Camera.softBounds[2] = (short) (GameCanvas.spriteRenderer.map.width - 1);
                        }
                        if (this.counters[10] == 0) {
                            Camera.softBounds[1] = 0;
                        }
                        if (this.counters[11] == 0) {
                            Camera.softBounds[3] = (short) (GameCanvas.spriteRenderer.map.height - 1);
                        }
                        if (this.counters[12] == 1) {
                            Camera.moveCamera(true);
                        } else {
                            Camera.moveCamera(false);
                        }
                    }
                } else if (this.counters[5] != 0) {
                    if (this.canSee(GameCanvas.hero)) {
                        if (!Camera.hasHardBounds) {
                            System.arraycopy(Camera.cameraRect, 0, Camera.hardBounds, 0, 4);
                            Camera.hardBounds[0] = (short) (Camera.hardBounds[0] - this.counters[6]);
                            Camera.hardBounds[2] = (short) (Camera.hardBounds[2] + this.counters[6]);
                        }
                        Camera.hasHardBounds = true;
                    }
                } else {
                    Actor.loadBoundingBox(this.actorId, Actor.boxA);
                    GameCanvas.hero.computeBox(1, Actor.boxB);
                    if (!RandomUtil.boxesOverlap(Actor.boxA, Actor.boxB)) {
                        if (this.counters[5] == 0 && (this.counters[0] != 0 || this.counters[1] != 0)) {
                            Actor.inputBits = 0;
                        }
                        break;
                    }
                    // With no axis pinned, the low nibbles of counters[2] and counters[3] are ORed
                    // into bits 8–11 and 0–3. For example, counters[2] = 3 and counters[3] = 5 add
                    // 0x305. Otherwise, bit 0x8000000 pins both axes, 0x2000000 pins x only and
                    // 0x4000000 pins y only, and the pinned values come from the zone's position
                    // in pixels.
                    if (this.counters[0] == 0 && this.counters[1] == 0) {
                        Actor.inputBits |= (this.counters[2] & 0xF) << 8;
                        Actor.inputBits |= this.counters[3] & 0xF;
                    } else if (this.counters[0] != 0 && this.counters[1] != 0) {
                        Actor.fixedX = this.posX >> 8;
                        Actor.fixedY = this.posY >> 8;
                        Actor.inputBits |= 0x8000000;
                    } else if (this.counters[0] != 0) {
                        Actor.inputBits |= 0x2000000;
                        Actor.fixedX = this.posX >> 8;
                    } else if (this.counters[1] != 0) {
                        Actor.inputBits |= 0x4000000;
                        Actor.fixedY = this.posY >> 8;
                    }
                }
                // Puts animId into the bits from 24 upward, alongside the bits set above.
                // inputBits is only ever ORed here, so it accumulates until some branch clears it.
                Actor.inputBits |= this.animId << 24;
                if (this.counters[5] != 0 && Camera.hasHardBounds) {
                    // Up to three wave sources tick each frame while hard bounds hold. Each uses
                    // its own timer (counters[19]–[21]) and interval, and all share the cap in
                    // counters[22].
                    if (this.counters[23] <= this.counters[22]) {
                        this.spawnAt(13, 19, 16);
                        this.spawnAt(14, 20, 17);
                        this.spawnAt(15, 21, 18);
                    }
                    // the zone is cleared once no enemy remains inside the locked area
                    boolean cleared = true;
                    // An enemy keeps the zone closed while it has class flag 1, has an animation,
                    // stands inside hardBounds in pixels, has flag -2147483584 without flag
                    // -2147483616, and is alive. One such enemy is enough to stop the search.
                    for (int i = GameCanvas.activeHead; i != -1; i = GameCanvas.actorNext[i]) {
                        Actor actor = GameCanvas.actorSlots[i];
                        if (actor != null && actor.hasClassFlag(1) && actor.animation != null
                                && RandomUtil.containsPoint(Camera.hardBounds, actor.posX >> 8, actor.posY >> 8)
                                && actor.hasFlag(-2147483584) && !actor.hasFlag(-2147483616) && actor.alive) {
                            cleared = false;
                            break;
                        }
                    }
                    // Once the area is clear, the lock is lifted, the shared spawn count returns
                    // to zero so later zones start fresh, input is released and this zone sleeps.
                    if (cleared && Camera.hasHardBounds) {
                        Camera.hasHardBounds = false;
                        Actor.pendingCount = 0;
                        this.sleep(false);
                        Actor.inputBits = 0;
                        this.counters[0] = 0;
                        this.counters[1] = 0;
                    }
                }
                break;
            }
            case 4: {
                if (this.hasFlag(1074266112)) {
                    this.removeFlags(1074266112);
                    // Case 4 settings: counters[0] is the starting action (-1 means 0),
                    // counters[2] and counters[1] are the x and y scroll speeds, already in fixed
                    // point, and counters[3] is the follower template. stateFlags is written back
                    // into property 2.
                    this.counters[0] = this.getProperty(16399);
                    this.counters[2] = this.getProperty(16400) << 8;
                    this.counters[1] = this.getProperty(16401) << 8;
                    this.counters[3] = this.getProperty(16402);
                    spawnedChild = null;
                    if (this.counters[0] == -1) {
                        this.setAction(0);
                    } else {
                        this.setAction(this.counters[0]);
                    }
                    this.addFlags(-2147483644);
                    this.setProperty((short) 2, this.stateFlags);
                    break;
                }
                // Action 0 ends the scroll. It releases input, moves the follower to the view
                // offset (cameraX+120, cameraY+288) and sets that follower's counters[0] to 1.
                // Because + binds tighter than <<, a cameraX of 400 gives x = 520 << 8 = 133120.
                if (this.action == 0) {
                    Actor.inputBits = 0;
                    if (spawnedChild != null) {
                        spawnedChild.counters[0] = 1;
                        spawnedChild.posX = Camera.cameraX + 120 << 8;
                        spawnedChild.posY = Camera.cameraY + 288 << 8;
                    }
                    this.sleep(false);
                    break;
                }
                if (this.action == 1) {
                    // Action 1 centres the view vertically on this actor and pins the hero to it.
                    Camera.setViewCenter(Camera.viewCenterX, this.posY >> 8);
                    Actor.fixedX = this.posX >> 8;
                    Actor.fixedY = this.posY >> 8;
                    Actor.inputBits |= 0x8000000;
                    break;
                }
                if (this.action == 2) {
                    if (this.counters[1] != 0) {
                        // If the view centre lies above the scroller, the scroller first snaps to
                        // the view centre, so scrolling continues from where the camera already
                        // is. It then moves by counters[1] each frame and drags the view with it.
                        if (Camera.viewCenterY < this.posY >> 8) {
                            this.posY = Camera.viewCenterY << 8;
                        }
                        this.posY += this.counters[1];
                        Camera.setViewCenter(Camera.viewCenterX, this.posY >> 8);
                        Actor.inputBits |= 0x20000000;
                    }
                    // The follower is spawned 50 pixels below the view offset, only once per
                    // scroller activation. Its box top and bottom are stored in its counters[1]
                    // and [2] in fixed point.
                    if (this.counters[3] > 0 && spawnedChild == null) {
                        int x = Camera.cameraX + 120 << 8;
                        int y = Camera.cameraY + 288 + 50 << 8;
                        spawnedChild = Actor.spawn(this.counters[3], x, y, false);
                        Actor.loadBoundingBox(this.counters[3], Actor.boxA);
                        if (spawnedChild != null) {
                            spawnedChild.counters[1] = Actor.boxA[1] << 8;
                            spawnedChild.counters[2] = Actor.boxA[3] << 8;
                        }
                    }
                    this.blockHeroAtViewEdge();
                    break;
                }
                if (this.action == 3) {
                    if (this.counters[2] != 0) {
                        int minX;
                        if (Camera.viewCenterX < this.posX >> 8) {
                            this.posX = Camera.viewCenterX << 8;
                        }
                        // minX is the left edge of a 240-pixel view. Scrolling stops for good
                        // (counters[2] = 0) when moving left with minX at 0 or below, or when
                        // moving right with minX at the map width minus 241 or more. For example,
                        // on a 1000-pixel map it stops when minX reaches 759.
                        if ((minX = Camera.viewCenterX - 120) <= 0 && this.counters[2] < 0) {
                            this.counters[2] = 0;
                        } else if (minX >= GameCanvas.spriteRenderer.map.width - 240 - 1 && this.counters[2] > 0) {
                            this.counters[2] = 0;
                        }
                        this.posX += this.counters[2];
                        Camera.setViewCenter(this.posX >> 8, Camera.viewCenterY);
                        Actor.inputBits |= 0x40000000;
                    }
                    // The horizontal scroller places its follower at view offset (120, 320) and
                    // does not record its box.
                    if (this.counters[3] > 0 && spawnedChild == null) {
                        int x = Camera.cameraX + 120 << 8;
                        int y = Camera.cameraY + 320 << 8;
                        spawnedChild = Actor.spawn(this.counters[3], x, y, false);
                    }
                    this.blockHeroAtViewEdge();
                    break;
                }
                break;
            }
            case 5: {
                if (this.hasFlag(1074266112)) {
                    this.removeFlags(1074266112);
                    grabTarget = null;
                    // Case 5 settings: counters[0] is the child template and counters[2] is the id
                    // of an actor to take over. counters[1] latches the first sighting, and
                    // nothing here clears it.
                    this.counters[0] = this.getProperty(16399);
                    this.counters[2] = this.getProperty(16400);
                    break;
                }
                if (this.canSee(GameCanvas.hero) && this.counters[1] == 0) {
                    this.addFlags(-2147483136);
                    this.counters[1] = 1;
                    // The previous child from any case 5 actor sleeps before the new one is
                    // spawned at this actor's position.
                    if (activeChild != null) {
                        activeChild.sleep(false);
                    }
                    Actor child = Actor.spawn(this.counters[0], this.posX, this.posY, false);
                    if (child != null) {
                        child.removeFlags(-2147483640);
                        activeChild = child;
                    }
                    Camera.setViewCenter(this.posX >> 8, this.posY >> 8);
                }
                // The takeover happens at most once per activation. It needs the hero in view, a
                // positive id, no current grabTarget and the target loaded in a slot. Flags are
                // then cleared on the target, and this actor's stateFlags are copied into the
                // target's property 2.
                if (!this.canSee(GameCanvas.hero) || !(this.counters[2] > 0) || grabTarget != null || GameCanvas.actorToSlot[this.counters[2]] < 0) break;
                grabTarget = GameCanvas.actorSlots[GameCanvas.actorToSlot[this.counters[2]]];
                grabTarget.removeFlags(-2147483616);
                grabTarget.setProperty((short) 2, this.stateFlags);
                grabTarget.removeFlags(-2147483640);
                break;
            }
            case 21: {
                if (this.hasFlag(1074266112)) {
                    this.removeFlags(1074266112);
                    // Case 21 settings: counters[0] is the start mode (1 = after a delay, 0 = once
                    // ridden or moved), counters[1] is speed, counters[2] is track length,
                    // counters[3] is direction (0 and 1 vertical, 2 and 3 horizontal) and
                    // counters[4] is the delay.
                    this.counters[0] = this.getProperty(16399);
                    this.counters[1] = this.getProperty(16400);
                    this.counters[2] = this.getProperty(16401);
                    this.counters[3] = this.getProperty(16402);
                    this.counters[4] = this.getProperty(16403);
                    // counters[5] always ends up as the larger end coordinate and counters[6] as
                    // the smaller, while counters[7] is the sign of travel. For example, with
                    // prevY at 200 pixels, length 64 and direction 0, the ends are 200 and 136 and
                    // the first move goes toward 136.
                    if (this.counters[3] == 0) {
                        this.counters[7] = -1;
                        this.counters[5] = this.prevY >> 8;
                        this.counters[6] = (this.prevY >> 8) + this.counters[2] * this.counters[7];
                    } else if (this.counters[3] == 1) {
                        this.counters[7] = 1;
                        this.counters[6] = this.prevY >> 8;
                        this.counters[5] = (this.prevY >> 8) + this.counters[2] * this.counters[7];
                    } else if (this.counters[3] == 2) {
                        this.counters[7] = -1;
                        this.counters[5] = this.prevX >> 8;
                        this.counters[6] = (this.prevX >> 8) + this.counters[2] * this.counters[7];
                    } else if (this.counters[3] == 3) {
                        this.counters[7] = 1;
                        this.counters[6] = this.prevX >> 8;
                        this.counters[5] = (this.prevX >> 8) + this.counters[2] * this.counters[7];
                    }
                    this.setAction(0);
                    this.setAnimation(moveTable[0][0]);
                    break;
                }
                this.computeBox(1, Actor.boxA);
                GameCanvas.hero.isTargetable(this);
                // phase grows by getMoveScale per frame and is compared with counters[4] times the
                // same scale, so the delay lasts about counters[4] frames whatever the scale.
                this.phase += this.getMoveScale();
                switch (this.action) {
                    case 0: {
                        if (this.counters[0] == 1) {
                            if (this.phase > this.counters[4] * this.getMoveScale()) {
                                this.setAction(1);
                                this.setAnimation(moveTable[1][0]);
                                if (this.counters[3] == 1 || this.counters[3] == 0) {
                                    // The speed sign comes only from counters[7], because
                                    // counters[1] goes through Math.abs. For example, speed 2 and
                                    // sign -1 give velY = -512, which is 2 pixels per frame
                                    // upward.
                                    this.velY = Math.abs(this.counters[1]) * this.counters[7] << 8;
                                    break;
                                }
                                this.velX = Math.abs(this.counters[1]) * this.counters[7] << 8;
                                break;
                            }
                            break;
                        }
                        // Mode 0 starts moving when the hero rides this platform or when its
                        // position changed since the last frame. Any counters[0] value other than
                        // 0 or 1 never starts the platform.
                        if (this.counters[0] != 0 || GameCanvas.hero.ridingOn != this && this.posY == this.prevY && this.posX == this.prevX) break;
                        this.setAction(1);
                        this.setAnimation(moveTable[1][0]);
                        if (this.counters[3] == 1 || this.counters[3] == 0) {
                            this.velY = Math.abs(this.counters[1]) * this.counters[7] << 8;
                            break;
                        }
                        this.velX = Math.abs(this.counters[1]) * this.counters[7] << 8;
                        break;
                    }
                    case 1: {
                        this.applyVelocity();
                        // at either end of the track: snap, reverse direction and pause
                        if (this.counters[7] == 1) {
                            if (this.counters[3] == 1 || this.counters[3] == 0) {
                                if (this.posY < this.counters[5] << 8) break;
                                this.posY = this.counters[5] << 8;
                                this.counters[7] = -this.counters[7];
                                this.setAction(0);
                                this.setAnimation(moveTable[0][0]);
                                break;
                            }
                            if (this.posX < this.counters[5] << 8) break;
                            this.posX = this.counters[5] << 8;
                            this.counters[7] = -this.counters[7];
                            this.setAction(0);
                            this.setAnimation(moveTable[0][0]);
                            break;
                        }
                        if (this.counters[3] == 1 || this.counters[3] == 0) {
                            if (this.posY > this.counters[6] << 8) break;
                            this.posY = this.counters[6] << 8;
                            this.counters[7] = -this.counters[7];
                            this.setAction(0);
                            this.setAnimation(moveTable[0][0]);
                            break;
                        }
                        if (this.posX > this.counters[6] << 8) break;
                        this.posX = this.counters[6] << 8;
                        this.counters[7] = -this.counters[7];
                        this.setAction(0);
                        this.setAnimation(moveTable[0][0]);
                    }
                }
                // A riding hero is kept on top of the platform: hero y is the platform y plus
                // animation cell 1 in fixed point. On horizontal tracks the platform's velX is
                // handed to the hero through pendingJump, which is zeroed while the platform
                // waits.
                if (GameCanvas.hero.ridingOn == null || GameCanvas.hero.ridingOn != this) break;
                GameCanvas.hero.posY = this.posY + (this.animation.cells[1] << 8);
                if (this.counters[3] == 2 || this.counters[3] == 3) {
                    GameCanvas.hero.pendingJump = this.velX;
                }
                if (this.action != 0) break;
                GameCanvas.hero.pendingJump = 0;
                break;
            }
            case 22: {
                if (this.hasFlag(1074266112)) {
                    this.removeFlags(1074266112);
                    // Case 22 settings: counters[0] is the warning delay and counters[1] the
                    // active duration. The map is swept over this actor's box with 17 and true,
                    // and stage 2 sweeps the same box again with -1 and false.
                    this.counters[0] = this.getProperty(16400);
                    this.counters[1] = this.getProperty(16401);
                    this.counters[2] = 20;
                    this.computeBox(1, Actor.boxB);
                    GameCanvas.spriteRenderer.map.sweepBox(Actor.boxB, 17, true);
                    this.setAction(0);
                    break;
                }
                Actor hero = GameCanvas.hero;
                switch (this.action) {
                    case 0: {
                        // The countdown advances only while the hero is seen and hitBelow is set
                        // on the hero.
                        if (!this.canSee(hero) || !hero.hitBelow) break;
                        this.phase += this.getMoveScale();
                        if (this.phase <= this.counters[0] * this.getMoveScale()) break;
                        this.setAction(1);
                        this.setAnimation(1);
                        this.animation.setFlag(8);
                        break;
                    }
                    case 1: {
                        // Stage 1 waits for the animation end flag 4. While the hero stays in view
                        // the count goes on to stage 2; if the hero leaves view, phase restarts at
                        // zero.
                        if (!this.animation.hasFlag(4)) break;
                        if (this.canSee(hero)) {
                            this.phase += this.getMoveScale();
                            if (!(this.phase > this.counters[0] * this.getMoveScale())) break;
                            this.setAction(2);
                            this.setAnimation(1);
                            this.animation.setFlag(8);
                            break;
                        }
                        this.phase = 0;
                        break;
                    }
                    case 2: {
                        // Stage 2 holds for ten scaled frames before the map sweep and the switch
                        // to animation 2. Stage 3 then runs physics until counters[1] scaled
                        // frames pass and returns to stage 0.
                        this.phase += this.getMoveScale();
                        if (!(this.phase > 10 * this.getMoveScale())) break;
                        this.computeBox(1, Actor.boxB);
                        GameCanvas.spriteRenderer.map.sweepBox(Actor.boxB, -1, false);
                        this.setAction(3);
                        this.setAnimation(2);
                        break;
                    }
                    case 3: {
                        this.phase += this.getMoveScale();
                        if (this.phase > this.counters[1] * this.getMoveScale()) {
                            this.setAction(0);
                            this.setAnimation(0);
                        }
                        this.updatePhysics();
                        this.animation.setFlag(8);
                    }
                }
                break;
            }
            case 28: {
                if (this.hasFlag(1074266112)) {
                    this.removeFlags(1074266112);
                    // Case 28 settings: counters[1] is the launch speed and counters[2] the wait
                    // in frames. counters[3] latches the first sighting.
                    this.counters[0] = this.getProperty(16399);
                    this.counters[1] = this.getProperty(16400);
                    this.counters[2] = this.getProperty(16401);
                    break;
                }
                if (phaseTable[0][0] == this.animId) {
                    // On first sight the actor remembers its own pixel position in counters[6]/[7]
                    // and jumps to the centre of its bounding box, whose coordinates are kept in
                    // counters[4]/[5]. For example, a box 0,0,100,40 gives centre 50,20.
                    if (this.canSee(GameCanvas.hero) && this.counters[3] == 0) {
                        this.addFlags(-2147483640);
                        Actor.loadBoundingBox(this.actorId, Actor.boxB);
                        this.counters[4] = (Actor.boxB[0] + Actor.boxB[2]) / 2;
                        this.counters[5] = (Actor.boxB[1] + Actor.boxB[3]) / 2;
                        this.counters[3] = 1;
                        this.counters[6] = this.posX >> 8;
                        this.counters[7] = this.posY >> 8;
                        this.posX = this.counters[4] << 8;
                        this.posY = this.counters[5] << 8;
                    }
                    if (this.counters[3] == 1) {
                        ++this.phase;
                        // After counters[2] frames the actor returns to the remembered spot and
                        // launches toward the box centre. The angle is taken from the
                        // spot-to-centre offset, and the speed counters[1] is split into x and y
                        // by cosScaled and sinScaled.
                        if (this.phase >= this.counters[2]) {
                            this.posX = this.counters[6] << 8;
                            this.posY = this.counters[7] << 8;
                            this.setAnimation(phaseTable[1][0]);
                            int angle = MathUtil.angleTo(this.counters[4] - this.counters[6] << 8, this.counters[5] - this.counters[7] << 8);
                            this.velX = MathUtil.cosScaled(this.counters[1], angle) << 8;
                            this.velY = MathUtil.sinScaled(this.counters[1], angle) << 8;
                            this.turnToward(GameCanvas.hero);
                        }
                    }
                    break;
                }
                if (phaseTable[1][0] == this.animId) {
                    this.updatePhysics();
                    this.applyPendingMotion();
                    // The flight ends when hitBelow is set, which switches to the phaseTable[3]
                    // animation.
                    if (!this.hitBelow) break;
                    this.setAnimation(phaseTable[3][0]);
                    break;
                }
                if (phaseTable[3][0] != this.animId) break;
                // The landing stage tries to interact every frame until its animation sets end
                // flag 4, then sleeps.
                this.tryInteract();
                if (!this.animation.hasFlag(4)) break;
                this.sleep(false);
                break;
            }
            case 32: {
                if (this.hasFlag(1074266112)) {
                    this.removeFlags(1074266112);
                    this.counters[0] = this.getProperty(16399);
                    // Case 32 settings: counters[0] is the mode (0 or 1), spawnKey and chanceKey
                    // hold the trigger settings, and stats[1] and stats[2] both start at the hit
                    // points from property 16400. Sound cues come from properties 16403 and 16404.
                    this.counters[spawnKey] = this.getProperty(16401);
                    this.counters[chanceKey] = this.getProperty(16402);
                    this.stats[1] = this.stats[2] = this.getProperty(16400);
                    this.setSoundCues(16403, 16404);
                    this.setAction(0);
                    break;
                }
                // Flag 1074790400 starts a hit reaction. The flag is cleared here, so each one is
                // handled once, and the animation end flag is cleared so that action 3 waits for
                // the new animation.
                if (this.hasFlag(1074790400)) {
                    this.setAction(3);
                    if (this.counters[0] == 0) {
                        this.setAnimation(stateTable[3][0]);
                    } else {
                        this.setAnimation(stateTable[3][1]);
                    }
                    this.removeFlags(1074790400);
                    this.animation.clearFlag(4);
                    this.animation.setFlag(8);
                }
                switch (this.action) {
                    case 1: {
                        // Mode 0 dies into action 2 and a lasting animation. Mode 1 calls
                        // tryTrigger every frame of the death animation, then plays
                        // stateTable[4][0] in action 124 and sleeps when that finishes.
                        if (this.counters[0] == 0) {
                            this.setAction(2);
                            this.setAnimation(stateTable[2][0]);
                            this.animation.setFlag(8);
                            this.addFlags(-2147483136);
                            break;
                        }
                        if (this.counters[0] != 1) break;
                        this.tryTrigger(spawnKey, chanceKey, doneKey);
                        if (!this.animation.hasFlag(4)) break;
                        this.setAction(124);
                        this.setAnimation(stateTable[4][0]);
                        break;
                    }
                    case 3: {
                        // After a hit, zero or fewer hit points go to the death action. Otherwise
                        // the actor returns to idle once the hit animation ends. Both branches
                        // take the column that matches the mode.
                        if (this.counters[0] == 0) {
                            if (this.stats[1] <= 0) {
                                this.setAction(1);
                                this.setAnimation(stateTable[1][0]);
                                break;
                            }
                            if (!this.animation.hasFlag(4)) break;
                            this.setAction(0);
                            this.setAnimation(stateTable[0][0]);
                            break;
                        }
                        if (this.counters[0] != 1) break;
                        if (this.stats[1] <= 0) {
                            this.setAction(1);
                            this.setAnimation(stateTable[1][1]);
                            break;
                        }
                        if (!this.animation.hasFlag(4)) break;
                        this.setAction(0);
                        this.setAnimation(stateTable[0][1]);
                        break;
                    }
                    case 124: {
                        if (!this.animation.hasFlag(4)) break;
                        this.sleep(false);
                    }
                }
                break;
            }
            case 35: {
                if (this.hasFlag(1074266112)) {
                    this.removeFlags(1074266112);
                    // Case 35 settings: stats[5] is the damage, hit points are 1, and counters[0]
                    // and [1] are the first two tryTrigger slots. It uses animation.setAction
                    // rather than setAction, so the stage lives in animation.actionId.
                    this.stats[5] = this.getProperty(16399);
                    this.stats[2] = 1;
                    this.stats[1] = 1;
                    this.counters[0] = this.getProperty(16400);
                    this.counters[1] = this.getProperty(16401);
                    this.setSoundCues(16402, 16403);
                    this.animation.setAction(0);
                    break;
                }
                if (this.hasFlag(1074790400)) {
                    this.removeFlags(1074790400);
                    this.animation.clearFlag(4);
                    this.animation.setFlag(8);
                    this.animation.setAction(3);
                }
                // Stage 0 waits until the hero's box overlaps this actor's bounding box. Stage 1
                // plays its animation, then stage 2 falls with physics.
                if (this.animation.actionId == 0) {
                    Actor.loadBoundingBox(this.actorId, Actor.boxA);
                    GameCanvas.hero.computeBox(1, Actor.boxB);
                    if (RandomUtil.boxesOverlap(Actor.boxA, Actor.boxB)) {
                        this.animation.setAction(1);
                        break;
                    }
                    break;
                }
                if (this.animation.actionId == 1) {
                    if (!this.animation.hasFlag(4)) break;
                    this.animation.setAction(2);
                    this.moveFlags |= 16777217;
                    break;
                }
                if (this.animation.actionId == 2) {
                    this.updatePhysics();
                    // Hitting the hero while falling sets flags on the hero and calls
                    // evaluateOption on it with this actor. Landing, shown by hitBelow, just goes
                    // to stage 3, which triggers and then sleeps when its animation ends.
                    if (GameCanvas.hero.overlaps(this)) {
                        this.animation.setAction(3);
                        GameCanvas.hero.addFlags(1082130432);
                        GameCanvas.hero.evaluateOption(this);
                        break;
                    }
                    if (!this.hitBelow) break;
                    this.animation.setAction(3);
                    break;
                }
                if (this.animation.actionId != 3) break;
                this.tryTrigger(0, 1, 2);
                if (!this.animation.hasFlag(4)) break;
                this.sleep(false);
                break;
            }
            case 36: {
                if (this.hasFlag(1074266112)) {
                    this.removeFlags(1074266112);
                    // Case 36 settings: one hit point, counters[2] from property 16401 and sound
                    // cues from properties 16399 and 16400. A hit in animation 0 plays animation
                    // 1, then the actor triggers and sleeps after animation 2.
                    this.stats[1] = 1;
                    this.counters[2] = this.getProperty(16401);
                    this.setSoundCues(16399, 16400);
                    break;
                }
                if (this.animId == 0) {
                    if (!this.hasFlag(1074790400)) break;
                    this.setAnimation(1);
                    break;
                }
                if (this.animId == 1) {
                    if (!this.animation.hasFlag(4)) break;
                    this.tryTrigger(-1, -1, -1);
                    this.setAction(124);
                    this.setAnimation(2);
                    break;
                }
                if (this.action != 124 || !this.animation.hasFlag(4)) break;
                this.sleep(false);
                break;
            }
            case 38: {
                if (this.hasFlag(1074266112)) {
                    this.removeFlags(1074266112);
                    // Case 38 settings: counters[0] is the cycle delay in frames and stats[5] is
                    // the damage. Once the hero has been seen, counters[1] keeps the count running
                    // even if the hero leaves view, until animation 1 starts.
                    this.counters[0] = this.getProperty(16399);
                    this.stats[5] = this.getProperty(16400);
                    this.setAnimation(0);
                    break;
                }
                if (this.animId == 0) {
                    if (this.canSee(GameCanvas.hero)) {
                        this.counters[1] = 1;
                    }
                    if (this.counters[1] != 1) break;
                    ++this.phase;
                    if (this.phase >= this.counters[0]) {
                        this.setAnimation(1);
                        this.phase = 0;
                        this.counters[1] = 0;
                    }
                    break;
                }
                if (this.animId == 1) {
                    if (!this.animation.hasFlag(4)) break;
                    this.setAnimation(2);
                    break;
                }
                if (this.animId != 2) break;
                // Animation 2 is the active phase that tries to interact each frame, then the
                // cycle returns to animation 0.
                this.tryInteract();
                if (!this.animation.hasFlag(4)) break;
                this.setAnimation(0);
                break;
            }
            case 39: {
                if (this.hasFlag(1074266112)) {
                    this.removeFlags(1074266112);
                    // Case 39 settings: counters[0] is the mode, counters[1] the sweep limit,
                    // counters[2] the end pause, counters[5] the ray count, counters[6] the
                    // rotation step, counters[7] the ray y component, counters[8] and [9] the off
                    // and on durations, and stats[5] the damage. No break follows, so the beam
                    // runs in the same frame.
                    this.counters[0] = this.getProperty(16399);
                    this.counters[1] = this.getProperty(16400);
                    this.counters[2] = this.getProperty(16401);
                    this.counters[5] = this.getProperty(16402);
                    this.counters[7] = this.getProperty(16403);
                    this.counters[6] = this.getProperty(16404);
                    this.counters[8] = this.getProperty(16405);
                    this.counters[9] = this.getProperty(16406);
                    this.stats[5] = this.getProperty(16407);
                    this.setAnimation(1);
                }
                if (this.animId == 0) {
                    this.setAnimation(1);
                }
                if (this.counters[0] == 0 || this.counters[0] == 1) {
                    // sweeping beam: pauses at both ends of its swing
                    if (this.counters[4] == -this.counters[1] || this.counters[4] == this.counters[1]) {
                        int fire;
                        if (this.markAnim != null) {
                            this.markAnim.reset();
                            this.markAnim = null;
                        }
                        int interval = this.counters[2];
                        if (this.frameCount < 0) {
                            this.frameCount = 0;
                        }
                        if (++this.frameCount < interval) {
                            fire = 0;
                        } else {
                            this.frameCount = 0;
                            fire = 1;
                        }
                        if (fire == 0) {
                            if (this.animId != 2) {
                                this.setAnimation(2);
                            }
                            break;
                        }
                        if (this.animId != 3) {
                            this.setAnimation(3);
                        }
                        // When the beam fires at the positive end, direction 1 is chosen and the
                        // step below moves it down at once. For example, with a limit of 3 the
                        // sweep runs 3, 2, 1, 0, -1, -2, -3, pauses and comes back.
                        this.counters[3] = this.counters[4] > 0 ? (short) 1 : 0;
                    } else if (this.castRay(this.counters[4], this.counters[7], true, 65280, this.counters[0]) == GameCanvas.hero) {
                        this.hurtHero();
                    }
                    if (this.counters[3] == 1) {
                        this.counters[4]--;
                    } else {
                        this.counters[4]++;
                    }
                } else if (this.counters[0] == 2) {
                    if (this.counters[5] > 0) {
                        // Mode 2 casts counters[5] rays spaced evenly over 360 degrees and turns
                        // them by counters[6] each frame. For example, 4 rays are 90 degrees apart
                        // at counters[4], +90, +180 and +270.
                        int delta = 360 / this.counters[5];
                        int i = 0;
                        while (i < this.counters[5]) {
                            int vx = MathUtil.lookupTrig(1, this.counters[4] + delta * i);
                            int vy = -MathUtil.lookupTrig(0, this.counters[4] + delta * i);
                            if (this.castRay(vx, vy, true, 16737677, this.counters[0]) == GameCanvas.hero) {
                                this.hurtHero();
                            }
                            ++i;
                        }
                        this.counters[4] += this.counters[6];
                        // Keeps the base angle inside 0..359. A base of 0 becomes 360 and then
                        // returns to 0, while 5 with a step of -10 becomes 355.
                        if (this.counters[4] <= 0) {
                            this.counters[4] += 360;
                        }
                        if (this.counters[4] >= 360) {
                            this.counters[4] -= 360;
                        }
                    }
                } else if (this.counters[0] == 3 || this.counters[0] == 4) {
                    int dx = 0;
                    int dy = 0;
                    ++this.phase;
                    // Modes 3 and 4 repeat a cycle: off in animation 1 until phase passes
                    // counters[8], wind-up in animation 2 until it ends, then firing in animation
                    // 3 until phase passes counters[9]. Only the firing stage reaches the ray
                    // cast, including the frame on which it switches back to off.
                    if (this.animId == 1) {
                        if (this.markAnim != null) {
                            this.markAnim.reset();
                            this.markAnim = null;
                        }
                        if (this.phase > this.counters[8]) {
                            this.setAnimation(2);
                        }
                        break;
                    }
                    if (this.animId == 2) {
                        if (this.animation.hasFlag(4)) {
                            this.phase = 0;
                            this.setAnimation(3);
                        }
                        break;
                    }
                    if (this.animId == 3 && this.phase > this.counters[9]) {
                        this.phase = 0;
                        this.setAnimation(1);
                    }
                    // Mode 3 fires horizontally and mode 4 vertically. The sign comes from flag
                    // -2147483647, and the step size is one pixel in fixed point.
                    if (this.counters[0] == 3) {
                        if (this.hasFlag(-2147483647)) {
                            dx = -256;
                        } else {
                            dx = 256;
                        }
                        dy = 0;
                    } else if (this.counters[0] == 4) {
                        dx = 0;
                        if (this.hasFlag(-2147483647)) {
                            dy = -256;
                        } else {
                            dy = 256;
                        }
                    }
                    if (this.castRay(dx, dy, true, 16711680, this.counters[0]) == GameCanvas.hero) {
                        this.hurtHero();
                    }
                }
                break;
            }
            case 40: {
                if (this.hasFlag(1074266112)) {
                    this.removeFlags(1074266112);
                    // Case 40 settings: velY is read from property 16399 and converted to fixed
                    // point.
                    this.velY = this.getProperty(16399) << 8;
                    break;
                }
                if (this.counters[0] == 0) {
                    // viewBottom is the view offset 288 pixels below cameraY, in fixed point.
                    // While that offset lies above counters[2], an actor below waterTop moves by
                    // velY, and otherwise it is pinned to waterTop. waterTop is never above the
                    // view offset or counters[1].
                    int viewBottom = Camera.cameraY + 288 << 8;
                    int waterTop = Math.max(this.counters[1], viewBottom);
                    if (viewBottom < this.counters[2]) {
                        if (this.posY > waterTop) {
                            this.posY += this.velY;
                        } else {
                            this.posY = waterTop;
                        }
                    }
                }
                // The hero is stopped through blockedAhead while its box 1 overlaps this actor's
                // box 2.
                this.computeBox(2, Actor.boxA);
                GameCanvas.hero.computeBox(1, Actor.boxB);
                if (RandomUtil.boxesOverlap(Actor.boxA, Actor.boxB)) {
                    GameCanvas.hero.blockedAhead = true;
                    break;
                }
                break;
            }
            case 103: {
                // save point
                boolean sees = this.canSee(GameCanvas.hero);
                // Saves only from animation 0, with the hero in view and no earlier save by this
                // instance. The hero's properties 8 and 9 take this point's pixel position, and
                // property 2 keeps only bits 0–7 and 28–29 of the hero's stateFlags.
                if (!(this.animId != 0 || !sees || this.saved)) {
                    GameCanvas.hero.setProperty((short) 8, this.posX >> 8);
                    GameCanvas.hero.setProperty((short) 9, this.posY >> 8);
                    GameCanvas.hero.setProperty((short) 2, GameCanvas.hero.stateFlags & 0x300000FF);
                    // The runtime state is gathered before the two save records are written, so
                    // both records hold this checkpoint.
                    GameCanvas.saveRuntimeState();
                    SaveStore.save("KINGOFHADES_GAME", 1);
                    SaveStore.save("EVIL_HUNTER2_CONFIG", 1);
                    this.saved = true;
                    this.addFloatingText(-1, "\u5df2\u4fdd\u5b58", (byte)-1);
                    break;
                }
                break;
            }
            case 104: {
                // Flag -2147483640 follows whether the hero is in view: it is set while the hero
                // is seen and cleared otherwise.
                if (this.canSee(GameCanvas.hero)) {
                    this.addFlags(-2147483640);
                    break;
                }
                this.removeFlags(-2147483640);
                break;
            }
        }
        return true;
    }

    /**
     * Ticks one wave source. counters[src] is the template, and a negative value disables the
     * source. No timer advances while the shared pendingCount is at the cap in counters[22]. With
     * an interval of 30 the first spawn comes on the 30th call and then every 30 calls, at
     * position (-1, -1). Each spawn also tells sharedActor, unless it is in action 4 or 124, to
     * take action 8 with animation 4.
     */
    private void spawnAt(int src, int timer, int interval) {
        if (this.counters[src] >= 0 && Actor.pendingCount < this.counters[22]) {
            this.counters[timer]++;
            if (this.counters[timer] < this.counters[interval]) {
                return;
            }
            this.counters[timer] = 0;
            ++Actor.pendingCount;
            Actor.spawn(this.counters[src], -1, -1, false);
            if (Actor.sharedActor != null && Actor.sharedActor.action != 4 && Actor.sharedActor.action != 124) {
                Actor.sharedActor.setAction(8);
                Actor.sharedActor.setAnimation(4);
            }
        }
    }

    /**
     * Deals stats[5] damage to the hero and returns true only when takeDamage reports a hit, in
     * which case the hero's animation is reset to 0. The callers in this class ignore the result.
     */
    private boolean hurtHero() {
        if (GameCanvas.hero.takeDamage(this.stats[5])) {
            GameCanvas.hero.setAnimation(0);
            return true;
        }
        return false;
    }

    /**
     * Uses the scroller's vertical speed in counters[1]. While scrolling up, the hero is blocked
     * once its y plus animation cell 1 reaches camera rect entry 3. While scrolling down, it is
     * blocked once its y plus cell 3 reaches entry 1. A speed of zero never blocks.
     */
    private void blockHeroAtViewEdge() {
        Actor hero = GameCanvas.hero;
        if (Camera.cameraRect[3] <= hero.animation.cells[1] + (hero.posY >> 8) && this.counters[1] < 0) {
            hero.blockedAhead = true;
            return;
        }
        if (Camera.cameraRect[1] >= hero.animation.cells[3] + (hero.posY >> 8) && this.counters[1] > 0) {
            hero.blockedAhead = true;
        }
    }

    /**
     * The save schema has two rows: the shared bodyFrames and an empty second row.
     */
    public final byte[][] getSaveSchema() {
        return new byte[][]{Actor.bodyFrames, {}};
    }
}
