/*
 * Holds the state of one world object and drives it each frame. The state covers a fixed-point
 * position, velocity and acceleration, a PlacedActor animation, a stateFlags bitset that is
 * mirrored into GameData.actorData, and stat and counter tables. bind loads an object's row by
 * actorId, reset starts its motion and animation, sleep hands the slot back to GameCanvas, and
 * release frees the slot. Each frame think applies any hit that is waiting, and updatePhysics
 * sweeps the collision box against the tile map, calls scanTerrain and onUpdate, then
 * applyPendingMotion. Hits work in two steps: attackTargets or tryInteract flags the victim and
 * fills its scores through evaluateOption, and the victim's next think turns those scores into
 * takeDamage and knockback. The static boxA and boxB are scratch buffers shared by every actor, so
 * any method that fills them overwrites the last caller's result.
 */
package game.actor;

import engine.core.math.MathUtil;
import app.actor.PlacedActor;
import app.map.Input;
import engine.core.script.SoundManager;
import game.Config;
import game.GameCanvas;
import game.RandomUtil;
import game.data.GameData;
import game.view.Camera;
import game.view.ScreenEffects;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {
    public boolean active;
    public boolean flipped = false;
    /**
     * Shared across all actors; setAction(4) lowers it by one for actors carrying the matching
     * flag, but only while it is not negative.
     */
    public static int pendingCount = 0;
    public static Actor sharedActor;
    public PlacedActor animation;
    public int slot;
    public int actorId;
    public int classId;
    public int group;
    public int parentId = -1;
    public int posX; // fixed point, 8 fractional bits
    public int posY; // fixed point, 8 fractional bits
    public int prevX;
    public int prevY;
    public int velX;
    public int velY;
    public int accX;
    public int accY;
    public int kind;
    public int action; // current sprite action
    public int spriteIndex;
    public int animId;
    public int stunTimer;
    public boolean hit;
    /**
     * Shared scratch rectangles as {left, top, right, bottom}. overlaps, canSee,
     * checkHitDirections, castRay and others fill them on each call, so a result must be used
     * before the next such call.
     */
    public static short[] boxA = new short[4];
    public static short[] boxB = new short[4];
    public int stateFlags;
    public int phase;
    public boolean moving;
    public int slideX;
    public int slideY;
    public boolean effectActive;
    public int deathAction;
    public int nextAction;
    public int delay;
    public int effectTimer;
    public boolean loop;
    public boolean climbing;
    // stats: [1] health, [2] max health, [19] level
    public short[] stats = new short[38];
    /**
     * reset zeroes every entry. Entries 25 and 26 are filled by setSoundCues and passed to
     * Particle.spawn in tryTrigger; tryTrigger also reads other entries by the keys its caller
     * gives.
     */
    public int[] counters = new int[27];
    private int prevAction;
    public int pathId;
    public int pathStep = 0;
    public byte[][] tableA;
    public byte[][] tableB;
    public short speedScale;
    public short score = 0;
    public byte[] scratch;
    public boolean removed;
    public boolean alive; // health above zero, kept by bind and clampHealth
    /**
     * Static, so every actor shares it. updateCamera combines it with defaultInput and clears it
     * after use, unless one of the lock bits it tests is set, in which case the lock carries into
     * the next frame.
     */
    public static int inputBits;
    /**
     * Fallback for the low two bytes of inputBits: each byte is taken from here when the matching
     * byte of inputBits is zero.
     */
    public int defaultInput;
    /**
     * Fixed camera point, in pixels, used by updateCamera when one of its lock bits is set.
     */
    public static int fixedX;
    public static int fixedY;
    private int targetY;
    int pendingDx;
    private int pendingDy;
    private short[] boundsBuf;
    private short[] clampBounds;
    private boolean clampEnabled;
    public int moveFlags;
    public int pendingJump;
    private int slopeA;
    int collisionFlags;
    private int[] newBox;
    private int[] oldBox;
    private short[] candidateBox;
    public boolean blockedAhead;
    public boolean touchesWall;
    public boolean touchesCeiling;
    public boolean touchesFloor;
    public boolean hitAbove;
    public boolean hitBelow;
    public boolean hitLeftEdge;
    public boolean hitRightEdge;
    private boolean onLedge;
    private int ledgeDir;
    /**
     * Tile-type bitsets: tileFlags and resolveBoundary test 1 << tileType against them, so a tile
     * counts as a member when its type's bit is present.
     */
    private static int maskSpecial = 131072;
    private static int maskHazard = 101504;
    private static int maskSolid = 101376;
    /**
     * Turn a tile index into the pixel edge just outside that tile: sides 0 and 1 give (tile + 1)
     * * 16, sides 2 and 3 give tile * 16 - 1. Example: tile 5 gives 96 for a left or top edge and
     * 79 for a right or bottom edge.
     */
    private static final short[] cornerAdd = {1, 1, 0, 0};
    private static final short[] cornerSub = {0, 0, -1, -1};
    /**
     * Filled on the victim by evaluateOption and read by think: [0] hit animation, [1] pause
     * offset, [2] knockback in pixels, [3] damage, [4] animation speed multiplier.
     */
    private int[] scores;
    private int animSpeed;
    boolean attacking;
    /**
     * Set to -1 at the start of updateMounted and to 10 where contact with the mount is found.
     */
    private byte stopNear;
    private byte stopAbove;
    private byte stopFar;
    private byte stopBelow;
    /**
     * Bit mask read by updateMounted: 2 lands the rider on top, 1 bumps it from below, 4 and 8
     * push it out sideways.
     */
    public int bumpMode;
    /**
     * Another actor this one rests on. clearLinks drops it in both directions, and updateMounted
     * resolves contact against it.
     */
    public Actor ridingOn;
    public static final byte[] bodyFrames = {2, 3, 8, 9, 7};
    /**
     * Entries are String[8] arrays of label, age, kind, x, y, rise, drift and jitter.
     * addFloatingText appends them and paintExtras advances and removes them.
     */
    private Vector floatingTexts;
    private int effectId;
    private PlacedActor effectAnim;
    public boolean wantsAttack;
    private boolean enraged;
    /**
     * Percent chance, compared with randomBetween(0, 100) in takeDamage, that a hit sets
     * wantsAttack instead of doing damage.
     */
    public short aggression;
    private static byte defaultAnimCount = 5;
    /**
     * Actor ids to spawn later; releaseSlot spawns slots[0] once health drops below
     * lowHealthThreshold.
     */
    public int[] slots;
    public short lowHealthThreshold;
    private int spawnDelay;
    PlacedActor markAnim;
    int reachX;
    int reachY;

    /**
     * Allocates this actor's own box and score buffers, so that only boxA and boxB are shared
     * between instances.
     */
    public Actor() {
        this.boundsBuf = new short[4];
        this.clampBounds = new short[4];
        this.newBox = new int[4];
        this.oldBox = new int[4];
        this.candidateBox = new short[4];
        this.scores = new int[5];
        this.floatingTexts = new Vector();
        this.effectId = -1;
        this.slots = new int[defaultAnimCount];
        this.spawnDelay = 0;
    }

    /**
     * Returns the actor to a clean start: no motion, no stun, no links, and empty counters and
     * floating texts.
     */
    public void reset() {
        this.velX = 0;
        this.velY = 0;
        this.accX = 0;
        this.accY = 0;
        this.stunTimer = 0;
        this.phase = 0;
        // Sets the flag that setAnimation checks, so the setAnimation(animId) call at the end
        // loads its starting velocity and acceleration from the animation data.
        addFlags(1077936128);
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.hit = false;
        this.parentId = -1;
        this.moving = false;
        this.effectActive = false;
        this.climbing = false;
        this.attacking = false;
        // The animation is built only once, and only when a sprite is assigned; a later clearLinks
        // drops it so that a later reset rebuilds it.
        if (this.animation == null && this.spriteIndex != -1) {
            this.animation = new PlacedActor(GameData.spriteData[this.spriteIndex], this.posX >> 8, this.posY >> 8);
        }
        for (int i = 0; i < this.counters.length; i++) {
            this.counters[i] = 0;
        }
        this.pathId = -1;
        this.ridingOn = null;
        this.floatingTexts.removeAllElements();
        setAnimation(this.animId);
        SoundManager.enqueueActor(this);
        addFlags(1074266112);
    }

    /**
     * Frees the slot unless the actor is unbound, is following a path while a scene runs, or
     * carries a flag that pins it; the caller gets false in those cases and must keep the actor.
     */
    public final boolean release() {
        if (this.slot < 0) {
            return false;
        } else if (GameCanvas.sceneIndex >= 0 && this.pathId >= 0) {
            return false;
        } else if (hasFlag(-2147483136)) {
            return false;
        } else {
            this.slot = -1;
            return true;
        }
    }

    /**
     * Attaches the actor to a free slot. It fails when the actor already has one, and also fails
     * for a data-backed actor whose stored flags block it, unless force is set.
     */
    public final boolean bind(int newSlot, int id, boolean force) {
        if (this.slot >= 0) {
            return false;
        }
        this.actorId = id;
        this.alive = true;
        if (this.actorId >= 0) {
            // Property keys index the actor's row in actorData: 2 flags, 0 class, 8 and 9 position
            // in pixels, 4 kind, 5 group, 7 animation, 3 action. Example: property 8 = 100 gives
            // posX 25600.
            this.stateFlags = getProperty(2);
            if (!force && hasFlag(-2147483646)) {
                return false;
            }
            this.classId = getProperty(0);
            this.posX = getProperty(8) << 8;
            this.posY = getProperty(9) << 8;
            this.kind = getProperty(4);
            this.group = getProperty(5);
            this.spriteIndex = GameData.classSprites[this.classId];
            this.flipped = hasFlag(-2147483584);
            // Runs only in debug builds, and prints a warning when the class's sprite data is
            // missing.
            if (Config.debugEnabled && hasFlag(-2147483640)
                    && this.spriteIndex > 0 && GameData.spriteData[this.spriteIndex] == null) {
                System.out.println("you are a foolish pig");
                System.out.println(new StringBuffer().append("m_classID>>=").append(this.classId)
                        .append("   Animationsi's flag is not seleceted").toString());
            }
            this.animId = getProperty(7);
            this.action = getProperty(3);
        } else {
            this.stateFlags = -2147483636;
        }
        this.slot = newSlot;
        return true;
    }

    /**
     * Breaks riding links in both directions and drops the animation; bind and reset rebuild state
     * later.
     */
    public final void clearLinks() {
        if (this.ridingOn != null) {
            this.ridingOn = null;
        }
        if (GameCanvas.hero.ridingOn == this) {
            GameCanvas.hero.ridingOn = null;
        }
        if (this.animation != null) {
            this.animation.reset();
            this.animation = null;
        }
    }

    /**
     * Deactivates the actor: it adjusts its flags, stops horizontal motion, hands the slot to
     * GameCanvas.deactivateActor and stores the flags back into the data row.
     */
    public final void sleep(boolean unused) {
        if (this.slot < 0) {
            return;
        }
        addFlags(-2147483392);
        removeFlags(-2147483136);
        addFlags(-2147483646);
        this.velX = 0;
        if (this.actorId >= 0) {
            // Only the bits kept by the 0x300000ff mask are stored, so all other flags are lost
            // when the actor is bound again.
            setProperty((short) 2, this.stateFlags & 0x300000ff);
        }
        int index = this.slot;
        // The successor is read before deactivateActor unlinks the slot. If an iteration is about
        // to visit this slot, GameCanvas.iterNext moves past it so the active list can still be
        // walked.
        int next = GameCanvas.actorNext[index];
        if (GameCanvas.deactivateActor(index) != null) {
            clearLinks();
            if (GameCanvas.iterNext == index) {
                GameCanvas.iterNext = next;
            }
        }
        setProperty((short) 2, this.stateFlags & 0x300000ff);
    }

    /**
     * Writes into actorData at the row offset for actorId plus the low byte of key; the value is
     * cut to a short. Does nothing for actors without a row.
     */
    public final void setProperty(short key, int value) {
        if (this.actorId < 0) {
            return;
        }
        if (this.actorId >= 0) {
            GameData.actorData[(key & 0xff) + GameData.actorOffsets[this.actorId]] = (short) value;
        }
    }

    /**
     * Static form of setProperty for any actor id; negative ids are ignored.
     */
    public static void setPropertyOf(int id, short key, int value) {
        if (id < 0) {
            return;
        }
        GameData.actorData[(key & 0xff) + GameData.actorOffsets[id]] = (short) value;
    }

    /**
     * Drops the top two bits of the argument, as addFlags and removeFlags do, and reports true
     * only when every remaining bit is set; an argument of 0 is always true.
     */
    public final boolean hasFlag(int flags) {
        int mask = flags & 0x3fffffff;
        if ((this.stateFlags & mask) == mask) {
            return true;
        }
        return false;
    }

    /**
     * Negative values set the left-facing flag that facing() reads, and positive values clear it;
     * zero leaves the facing unchanged.
     */
    public final void setDirection(int dir) {
        if (dir < 0) {
            addFlags(-2147483647);
            if (this.animation != null) {
                this.animation.setFacing(-1);
                return;
            }
        } else if (dir > 0) {
            removeFlags(-2147483647);
            if (this.animation != null) {
                this.animation.setFacing(1);
            }
        }
    }

    /**
     * Faces toward the other actor using the sign of the x offset; an equal x leaves the facing as
     * it is.
     */
    public final void turnToward(Actor other) {
        setDirection(other.posX - this.posX);
    }

    public final int facing() {
        if (hasFlag(-2147483647)) {
            return -1;
        }
        return 1;
    }

    /**
     * Only 1 maps to 1; every other value, zero included, maps to -1.
     */
    public static int toDirection(int value) {
        if (value == 1) {
            return 1;
        }
        return -1;
    }

    /**
     * Takes whole pixels and stores them as 8-bit fixed point.
     */
    public final void setPosition(int x, int y) {
        this.posX = x << 8;
        this.posY = y << 8;
    }

    /**
     * True when the other actor lies on the side this actor faces: the sign of the XOR is negative
     * exactly when the offset and facing have opposite signs. Example: offset 512 (the other is to
     * the left) with facing -1 gives a negative result. The callers act on a false result, when
     * the other is behind.
     */
    public final boolean isBehind(Actor other) {
        if (((this.posX - other.posX) ^ facing()) < 0) {
            return true;
        }
        return false;
    }

    /**
     * Only the low 30 bits of the argument reach stateFlags.
     */
    public final void addFlags(int flags) {
        this.stateFlags |= flags & 0x3fffffff;
    }

    public final void removeFlags(int flags) {
        this.stateFlags &= ~(flags & 0x3fffffff);
    }

    public final boolean hasClassFlag(int flag) {
        if ((GameData.classFlags[this.classId] & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests box 1 of both actors in world coordinates, using the shared boxA and boxB.
     */
    public final boolean overlaps(Actor other) {
        computeBox(1, boxA);
        other.computeBox(1, boxB);
        return RandomUtil.boxesOverlap(boxA, boxB);
    }

    /**
     * Copies the four shorts stored at offset 10 of the id's data row into the box and returns the
     * same array. canSee uses this stored rectangle.
     */
    public static short[] loadBoundingBox(int id, short[] box) {
        System.arraycopy(GameData.actorData,
                GameData.actorOffsets[id] + 10, box, 0, 4);
        return box;
    }

    /**
     * Reads a property from this actor's data row. Actors without a row read their parent's row,
     * and return 0 when they have no parent either.
     */
    public final short getProperty(int key) {
        if (this.actorId < 0) {
            int parent = this.parentId;
            int index = key;
            if (parent < 0) {
                return 0;
            }
            return GameData.actorData[(index & 0xff) + GameData.actorOffsets[parent]];
        }
        return GameData.actorData[(key & 0xff) + GameData.actorOffsets[this.actorId]];
    }

    /**
     * Box 1 is animation cells 0 to 3, and any other value of which gives cells 4 to 7. The box is
     * shifted from local offsets to world pixels.
     */
    public final void computeBox(int which, short[] box) {
        int offset = which == 1 ? 0 : 4;
        System.arraycopy(this.animation.cells, offset, box, 0, 4);
        RandomUtil.offsetBox(box, this.posX >> 8, this.posY >> 8);
    }

    /**
     * Copies cells 0 to 3 whatever which is, and leaves them in the actor's local coordinates.
     */
    public final void copyBox(int which, short[] box) {
        System.arraycopy(this.animation.cells, 0, box, 0, 4);
    }

    /**
     * Switches the action and records it in the data row. stats[25] and stats[26] hold the current
     * and previous action until think resets them to -1. An argument of -1 is rejected with false.
     */
    public boolean setAction(int newAction) {
        if (newAction == -1) {
            return false;
        }
        setProperty((short) 3, newAction);
        this.prevAction = this.action;
        this.action = newAction;
        if (this.animation != null) {
            this.animation.clearFlag(15);
        }
        short prev = (short) this.prevAction;
        short curr = (short) this.action;
        this.stats[25] = curr;
        this.stats[26] = prev;
        this.phase = 0;
        if (newAction == 124) {
            addFlags(1075838976);
        }
        if (newAction == 4) {
            if (hasFlag(-2147483584)) {
                this.flipped = false;
            }
            if (hasFlag(-2147483520) && pendingCount >= 0) {
                pendingCount--;
            }
        }
        return true;
    }

    /**
     * Starts an animation at the actor's pixel position and facing, then reads that animation's
     * four motion bytes into velocity and acceleration in fixed point, mirrored on x when the
     * actor faces left. Example: bytes {3, 0, 0, 1} facing left give velX -768 and accY 256.
     */
    public final void setAnimation(int anim) {
        this.animId = anim;
        if (this.animation == null) {
            System.out.println(new StringBuffer().append("actorID>>>").append(this.actorId).append(">>>>的动画数据为null").toString());
            // With no animation, only animId changes, so the next reset or setAnimation call uses
            // it.
            return;
        }
        this.animation.setFacing(facing());
        this.animation.setPosition(this.posX >> 8, this.posY >> 8);
        this.animation.setAction(anim);
        if (hasFlag(1077936128)) {
            byte[] motion = this.animation.readBox();
            this.velX = motion[0] << 8;
            this.velY = motion[1] << 8;
            this.accX = motion[2] << 8;
            this.accY = motion[3] << 8;
            if (hasFlag(-2147483647)) {
                this.velX = -this.velX;
                this.accX = -this.accX;
            }
        }
        addFlags(1077936128);
        // A zero animSpeed makes think fall back to facing() as the step multiplier.
        this.animSpeed = 0;
    }

    public final void playAnimation(int anim, int ignoredA, int ignoredB) {
        if (this.animation == null) {
            return;
        }
        this.animation.setFlag(1);
        setAnimation(anim);
        // Forced to 1 after setAnimation, so playback starts at the second sequence entry.
        this.animation.sequenceIndex = 1;
    }

    public final void updateAnimation() {
        if (this.animation == null) {
            return;
        }
        this.animation.updateAnimation();
    }

    /**
     * Makes this actor the focus of a scene, but only while the hero has health left. A different
     * actor that held the focus is taken off its path and put to sleep first.
     */
    public final void selectAsTarget() {
        if (GameCanvas.hero.stats[1] > 0) {
            if (GameCanvas.focusActor != null && GameCanvas.focusActor != this) {
                GameCanvas.focusActor.pathId = -1;
                GameCanvas.focusActor.sleep(false);
            }
            addFlags(-2147483646);
            if (this.actorId >= 0) {
                setProperty((short) 2, this.stateFlags & 0x300000ff);
            }
            GameCanvas.sceneIndex = GameCanvas.findSceneIndex(this.actorId);
            GameCanvas.focusSlot = this.actorId;
            GameCanvas.focusActor = this;
            // -1 makes the scene frame count start again, so runScene matches from the first
            // record.
            GameCanvas.sceneFrame = -1;
        }
    }

    /**
     * Plays this actor's scene path. The records are 9 bytes each: frame as a short at 0, action
     * code at 2, x at 4, y at 6 and a flag byte at 8. When the current frame matches a record,
     * that record is applied; otherwise pathStep moves until its record brackets the frame.
     */
    public final void runScene() {
        int base;
        byte flagsByte;
        byte[] records;
        int count = (records = GameData.scripts[GameCanvas.sceneIndex][this.pathId]).length / 9;
        while (true) {
            base = this.pathStep * 9;
            flagsByte = records[base + 8];
            if (GameCanvas.sceneFrame == RandomUtil.readShort(records[base], records[base + 1])) {
                // A record is applied only on ticks divisible by 3, which matches the 3 ticks per
                // frame used in the interpolation below.
                if (GameCanvas.sceneTick % 3 == 0) {
                    if ((flagsByte & 2) == 2) {
                        removeFlags(-2147483640);
                    } else {
                        addFlags(-2147483640);
                    }
                    // Bit 1 of the flag byte sets the flag that makes facing() return -1, and a
                    // clear bit faces right.
                    if ((flagsByte & 1) == 1) {
                        addFlags(-2147483647);
                    } else {
                        removeFlags(-2147483647);
                    }
                    if ((flagsByte & 8) == 8) {
                        this.pathId = -1;
                        return;
                    }
                    // Bit 4 ends the path and puts the actor to sleep, unless it is the scene's
                    // focus actor, which keeps running.
                    if ((flagsByte & 4) == 4 && this.actorId != GameCanvas.focusSlot) {
                        this.pathId = -1;
                        sleep(false);
                        return;
                    }
                    int actionCode = records[base + 2] & 0xff;
                    this.posX = RandomUtil.readShort(records[base + 4], records[base + 4 + 1]) << 8;
                    this.posY = RandomUtil.readShort(records[base + 6], records[base + 6 + 1]) << 8;
                    // Only actors of template type 2 pass action codes to ScreenEffects or the
                    // camera; every actor still plays the code as its animation.
                    if (GameData.templateTypes[this.classId] == 2) {
                        if (actionCode == 1){
                            ScreenEffects.setEnabled(true);
                        }
                        else if (actionCode == 2){
                            ScreenEffects.setEnabled(false);
                        }
                        if (actionCode == 9) {
                            ScreenEffects.startTransition(1);
                        } else if (actionCode == 10) {
                            ScreenEffects.startTransition(2);
                        } else if (actionCode == 11) {
                            ScreenEffects.startTransition(0);
                        } else if (actionCode != 12 && actionCode != 13 && this.spriteIndex == 3) {
                            GameCanvas.resetCamera();
                        }
                    }
                    setAnimation(actionCode);
                }
                break;
            }
            // Steps through the records only while the frame has not passed the last record; the
            // frame is read unsigned for that test. Leaving via the first record clears a flag and
            // stops at step 0.
            if (GameCanvas.sceneFrame <= (RandomUtil.readShort(records[records.length - 9], records[records.length - 9 + 1]) & 0xffff)
                    && (GameCanvas.sceneFrame <= RandomUtil.readShort(records[base], records[base + 1])
                    || GameCanvas.sceneFrame >= RandomUtil.readShort(records[base + 9], records[base + 1 + 9]))) {
                if (GameCanvas.sceneFrame < RandomUtil.readShort(records[base], records[base + 1])) {
                    this.pathStep--;
                    if (this.pathStep < 0) {
                        removeFlags(-2147483640);
                        this.pathStep = 0;
                        return;
                    }
                } else if (GameCanvas.sceneFrame >= RandomUtil.readShort(records[base + 9], records[base + 1 + 9])) {
                    this.pathStep++;
                }
            } else {
                break;
            }
        }
        // With no motion of its own, the actor is placed along the straight line between this
        // record and the next. Example: frames 10 to 20, x 100 to 160, sceneTick 45 give span 30,
        // elapsed 15 and x 130.
        if (this.velX == 0 && this.velY == 0 && this.accX == 0 && this.accY == 0) {
            if (this.pathStep < count - 1) {
                short startX = RandomUtil.readShort(records[base + 4], records[base + 4 + 1]);
                short startY = RandomUtil.readShort(records[base + 6], records[base + 6 + 1]);
                short endX = RandomUtil.readShort(records[base + 4 + 9], records[base + 4 + 9 + 1]);
                short endY = RandomUtil.readShort(records[base + 6 + 9], records[base + 6 + 9 + 1]);
                int span = (RandomUtil.readShort(records[base + 9], records[base + 1 + 9])
                        - RandomUtil.readShort(records[base], records[base + 1])) * 3;
                int elapsed = GameCanvas.sceneTick - RandomUtil.readShort(records[base], records[base + 1]) * 3;
                this.posX = startX + (endX - startX) * elapsed / span << 8;
                this.posY = startY + (endY - startY) * elapsed / span << 8;
                return;
            }
            return;
        }
        // An actor that moves by itself integrates its own motion instead, slowed by scaleMotion
        // like other motion.
        this.velX += scaleMotion(this.accX);
        this.velY += scaleMotion(this.accY);
        this.posX += scaleMotion(this.velX);
        this.posY += scaleMotion(this.velY);
    }

    private static int scaleMotion(int value) {
        // a third of the motion while the screen effect is enabled
        if (ScreenEffects.enabled) {
            // Integer division truncates toward zero, so 256 becomes 85 and -256 becomes -85.
            return value / 3;
        }
        return value;
    }

    /**
     * Sets the camera centre from this actor's position plus offsets taken from input bytes. The
     * low byte moves the view vertically by 18 pixels per unit from 8, and the second byte moves
     * it horizontally by 15 pixels per unit from 8. Example: low byte 10 puts the target 36 pixels
     * above the actor.
     */
    public final void updateCamera() {
        int high;
        int lowBits;
        int combined;
        // The top byte always comes from inputBits, while each of the low two bytes falls back to
        // defaultInput when inputBits leaves it zero.
        if (((combined = (lowBits = (high = inputBits & ~0xffffff)
                | ((inputBits & 0xff) != 0 ? inputBits : this.defaultInput) & 0xff)
                | ((inputBits & 0xff00) != 0 ? inputBits : this.defaultInput) & 0xff00)
                & 0x10000000) == 0 && (combined & 0x20000000) == 0) {
            this.targetY = (this.posY >> 8) - ((combined & 0xff) - 8) * 18;
        }
        int scrollX = ((combined & 0xff00) - 2048 >> 8) * 15;
        // The horizontal lead is mirrored for a left-facing actor, but only when the offset came
        // from defaultInput rather than from inputBits.
        if (facing() == -1 && (inputBits & 0xff00) == 0) {
            scrollX = -scrollX;
        }
        int camX = (this.posX >> 8) - scrollX;
        // These bits lock the view to fixedX, fixedY or both; a locked x also keeps the actor
        // inside the view.
        if ((combined & 0x2000000) != 0) {
            camX = fixedX;
            clampToView();
        } else if ((combined & 0x4000000) != 0) {
            this.targetY = fixedY;
        } else if ((combined & 0x8000000) != 0) {
            camX = fixedX;
            this.targetY = fixedY;
            clampToView();
        }
        // These bits keep the current view centre and override the locks above.
        if ((combined & 0x40000000) != 0 || (combined & 0x20000000) != 0) {
            camX = Camera.viewCenterX;
            this.targetY = Camera.viewCenterY;
        }
        Camera.setViewCenter(camX, this.targetY);
        if ((combined & 0x2000000) == 0 && (combined & 0x4000000) == 0 && (combined & 0x8000000) == 0
                && (combined & 0x10000000) == 0 && (combined & 0x40000000) == 0 && (combined & 0x20000000) == 0) {
            inputBits = 0;
        }
    }

    /**
     * Keeps the actor within 120 pixels of the view centre, padded by the box edge on its facing
     * side, and only stops motion toward the edge it passed. Example: centre 200 and cells[0] = -8
     * give a left limit of 88 pixels.
     */
    private void clampToView() {
        short boundsOffset = facing() == 1 ? this.animation.cells[0] : this.animation.cells[2];
        if (this.posX <= Camera.viewCenterX - 120 + Math.abs(boundsOffset) << 8 && this.velX <= 0) {
            this.posX = Camera.viewCenterX - 120 + Math.abs(boundsOffset) << 8;
            this.velX = this.accX = 0;
        } else if (this.posX >= Camera.viewCenterX + 120 - Math.abs(boundsOffset) << 8 && this.velX >= 0) {
            this.posX = Camera.viewCenterX + 120 - Math.abs(boundsOffset) << 8;
            this.velX = this.accX = 0;
        }
    }

    /**
     * Same rule as clampToView, with the limits taken from box[0] and box[2] instead of the view
     * centre.
     */
    public final void clampToBox(short[] box) {
        computeBox(1, boxA);
        short boundsOffset = facing() == 1 ? this.animation.cells[0] : this.animation.cells[2];
        if (this.posX <= box[0] + Math.abs(boundsOffset) << 8 && this.velX <= 0) {
            this.posX = box[0] + Math.abs(boundsOffset) << 8;
            this.velX = this.accX = 0;
        } else if (this.posX >= box[2] - Math.abs(boundsOffset) << 8 && this.velX >= 0) {
            this.posX = box[2] - Math.abs(boundsOffset) << 8;
            this.velX = this.accX = 0;
        }
    }

    /**
     * Counts the stun down by one per call and never lets it go below zero.
     */
    public final void updateStatus() {
        this.stunTimer--;
        if (this.stunTimer <= 0) {
            this.stunTimer = 0;
        }
    }

    /**
     * Keeps the anchor cell 8, and the chosen cell when boundIndex is not -1, on the same world
     * point across an animation change: it adds the old offset, switches, then subtracts the new
     * one. Example: old cells[8] 4 and new 10 move posX by -6 pixels.
     */
    public final void applyOffset(int anim, int ignored, int boundIndex) {
        this.posX += this.animation.cells[8] << 8;
        if (boundIndex != -1) {
            this.posY += this.animation.cells[boundIndex] << 8;
        }
        setAnimation(anim);
        this.posX -= this.animation.cells[8] << 8;
        if (boundIndex != -1) {
            this.posY -= this.animation.cells[boundIndex] << 8;
        }
    }

    /**
     * Clears the one-frame physics inputs and opens the clamp bounds.
     */
    public final void resetPhysics() {
        this.moveFlags = 0;
        this.pendingJump = 0;
        this.slopeA = 0;
        this.collisionFlags = 0;
        resetClamp(null);
    }

    /**
     * Wide-open bounds so that no edge is clamped until clampEnabled is set again.
     */
    private void resetClamp(short[] box) {
        clampBounds[0] = -32767;
        clampBounds[1] = -32767;
        clampBounds[2] = 32767;
        clampBounds[3] = 32767;
        clampEnabled = false;
    }

    /**
     * Moves the actor with terrain collision when moveFlags has the collision bit. It sweeps the
     * leading edges of box 1 through the tile map, shortens the motion to what fits, settles onto
     * slopes, and stores the result in pendingDx and pendingDy before onUpdate and
     * applyPendingMotion.
     */
    public final void updatePhysics() {
        if ((this.moveFlags & 0x1000000) != 0) {
            this.collisionFlags = 0;
            computeBox(1, this.boundsBuf);
            // A zero-width or zero-height box skips the sweep, and pendingDx and pendingDy keep
            // their current values.
            if (this.boundsBuf[0] != this.boundsBuf[2] && this.boundsBuf[1] != this.boundsBuf[3]) {
                int dx = this.velX + this.pendingJump;
                int dy = this.velY;
                // When the grounded bit is set and there is no vertical motion, the sweep probes
                // 20 pixels down so contact with the floor is still found.
                if (this.velY == 0 && (this.moveFlags & 1) != 0) {
                    this.collisionFlags |= 1;
                    dy = 5120;
                }
                // The leading edges: moving right uses the right edge (2) and moving left the left
                // edge (0); moving down uses the bottom (3) and moving up the top (1).
                int axisX = dx >= 0 ? 2 : 0;
                int axisY = dy >= 0 ? 3 : 1;
                System.arraycopy(this.boundsBuf, 0, this.candidateBox, 0, 4);
                // Only the leading edges are pushed out, by the whole-pixel part of the motion, so
                // the candidate box covers the swept area.
                this.candidateBox[axisX] += dx >> 8;
                this.candidateBox[axisY] += dy >> 8;
                short[] current = this.boundsBuf;
                short[] candidate = this.candidateBox;
                int hitMask = 0;
                int resultMask;
                if (candidate[axisX] != current[axisX] || candidate[axisY] != current[axisY]) {
                    // The clamp applies once: an edge outside clampBounds snaps to the bound on
                    // that side and is marked as hit, and then the clamp is reset.
                    if (this.clampEnabled) {
                        if (candidate[axisX] < this.clampBounds[0] || candidate[axisX] > this.clampBounds[2]) {
                            candidate[axisX] = this.clampBounds[axisX];
                            hitMask = 4;
                        }
                        if (candidate[axisY] < this.clampBounds[1] || candidate[axisY] > this.clampBounds[3]) {
                            candidate[axisY] = this.clampBounds[axisY];
                            hitMask |= 8;
                        }
                        resetClamp(null);
                    }
                    // Converts edges to 16-pixel tile indices. When moving down, edgeY is one
                    // pixel below the bottom, and stepX and stepY are -1 or +1 in the direction of
                    // travel.
                    int half = axisY >> 1;
                    short curX = current[axisX];
                    int edgeY = current[axisY] + half;
                    short curX2 = current[2 - axisX];
                    short curY2 = current[4 - axisY];
                    short candX = candidate[axisX];
                    short candY = candidate[axisY];
                    int tileA = curX >> 4;
                    int tileB = curX2 >> 4;
                    int tileCandX = candX >> 4;
                    int tileEdge = edgeY >> 4;
                    int tileCurY2 = curY2 >> 4;
                    int tileCandY = candY >> 4;
                    int stepX = axisX - 1;
                    int stepY = axisY - 2;
                    int alongX;
                    // Walks the swept tiles column by column, and each column row by row. A
                    // vertically blocking tile (bit 8, or 512 when moving down) pulls the vertical
                    // edge back to that tile's border and shortens the rows for later columns. A
                    // bit-4 tile met while checking horizontal travel pulls the horizontal edge
                    // back and ends the sweep.
                    int scanTile = (alongX = tileEdge == tileCandY ? 1 : 0) != 0 ? tileA : tileB;
                    int scanEnd = tileCandX + stepX;
                    int scanLimit = tileCandY + stepY;
                    scanColumns: while (scanTile != scanEnd) {
                        if (alongX == 0) {
                            alongX = scanTile == tileA ? 1 : 0;
                        }
                        int needCheck = alongX == 0 ? 1 : 0;
                        int scanPos = alongX != 0 ? tileCurY2 : tileEdge;
                        while (true) {
                            int pos = scanPos;
                            if (scanPos != scanLimit) {
                                if (needCheck == 0) {
                                    needCheck = pos == tileEdge ? 1 : 0;
                                }
                                int flagsHere = tileFlags(scanTile, pos);
                                if (needCheck == 0 || (flagsHere & 8) == 0 && ((flagsHere & 512) == 0 || stepY != 1)) {
                                    if (alongX != 0 && (flagsHere & 4) != 0) {
                                        hitMask |= 4;
                                        // Example: moving right into tile column 5 stops the right
                                        // edge at pixel 79, and moving left into it stops the left
                                        // edge at 96.
                                        candidate[axisX] = (short) ((scanTile + cornerAdd[axisX] << 4) + cornerSub[axisX]);
                                        break;
                                    }
                                    scanPos = pos + stepY;
                                    continue;
                                }
                                hitMask |= 8;
                                candidate[axisY] = (short) ((pos + cornerAdd[axisY] << 4) + cornerSub[axisY]);
                                scanLimit = pos + stepY;
                            }
                            scanTile += stepX;
                            continue scanColumns;
                        }
                        break;
                    }
                    resultMask = hitMask;
                    // A downward sweep that meets a floor lands the actor; without vertical motion
                    // the actor keeps its state.
                    this.climbing = dy == 0 ? this.climbing : stepY == 1 && (hitMask & 8) != 0;
                } else {
                    resultMask = 0;
                }
                this.collisionFlags |= resultMask;
                if ((this.moveFlags & 4) != 0) {
                    this.collisionFlags |= resultMask;
                }
                // The deltas are how far each leading edge actually moved, in pixels, after the
                // sweep shortened the motion.
                this.oldBox[0] = this.boundsBuf[0];
                this.oldBox[1] = this.boundsBuf[1];
                this.oldBox[2] = this.boundsBuf[2];
                this.oldBox[3] = this.boundsBuf[3];
                this.newBox[0] = this.candidateBox[0];
                this.newBox[1] = this.candidateBox[1];
                this.newBox[2] = this.candidateBox[2];
                this.newBox[3] = this.candidateBox[3];
                int deltaX = this.newBox[axisX] - this.oldBox[axisX];
                int deltaY = this.newBox[axisY] - this.oldBox[axisY];
                // When not moving up, the tile under the moved origin is checked for slope types.
                // If none is found there, the row below is tried; a tile with bit 0x80 checks the
                // row above first.
                if (this.velY >= 0) {
                    int probeX = (this.posX >> 8) + deltaX;
                    int probeY = (this.posY >> 8) + deltaY;
                    int tileCol = probeX >> 4;
                    int tileRow = probeY >> 4;
                    int tileVal = GameCanvas.spriteRenderer.map.tileAt(tileCol, tileRow);
                    int groundY;
                    findGround:
                    {
                        int tileBit;
                        if (((tileBit = 1 << tileVal) & 0x13f0) == 0) {
                            tileRow = probeY + 1 >> 4;
                            tileVal = GameCanvas.spriteRenderer.map.tileAt(tileCol, tileRow);
                            if (((tileBit = 1 << tileVal) & 0x13f0) == 0) {
                                groundY = -1;
                                break findGround;
                            }
                        } else if ((tileBit & 0x80) != 0) {
                            tileVal = GameCanvas.spriteRenderer.map.tileAt(tileCol, --tileRow);
                            if (((tileBit = 1 << tileVal) & 0x13f0) == 0) {
                                tileRow++;
                                tileVal = GameCanvas.spriteRenderer.map.tileAt(tileCol, tileRow);
                                tileBit = 1 << tileVal;
                            }
                        }
                        // The slope rises with x unless bit 0x80 of Input.lastCell is set;
                        // otherwise the x offset inside the tile is mirrored. Flag 0x40 or 0x80
                        // records which case applied.
                        if ((tileBit & 0x1370) != 0) {
                            int offsetInTile = probeX & 0xf;
                            if ((Input.lastCell & 0x80) == 0) {
                                offsetInTile = 16 - offsetInTile;
                                this.collisionFlags |= 0x40;
                            } else {
                                this.collisionFlags |= 0x80;
                            }
                            if ((tileBit & 0x70) != 0) {
                                // The ground height inside the tile depends on the tile type: a
                                // third of the rise for one group, half for another (which also
                                // sets 0x100), and the full diagonal for the rest. Example,
                                // diagonal: row 3 with mirrored offset 10 gives groundY 54.
                                groundY = (tileRow + 1 << 4) - ((6 - tileVal << 4) + offsetInTile) / 3;
                            } else if ((tileBit & 0x300) != 0) {
                                groundY = (tileRow + 1 << 4) - ((9 - tileVal << 4) + offsetInTile) / 2;
                                this.collisionFlags |= 0x100;
                            } else {
                                groundY = (tileRow + 1 << 4) - offsetInTile;
                            }
                        } else {
                            groundY = tileRow << 4;
                        }
                    }
                    // The origin is lowered or raised to one pixel above the ground and flag 8 is
                    // set. Example: probeY 50 and groundY 54 add 3 to deltaY.
                    if (groundY >= 0) {
                        deltaY += groundY - probeY - 1;
                        this.collisionFlags |= 8;
                    }
                }
                // An unshortened move keeps its sub-pixel part; a shortened one is cut to whole
                // pixels. Example: dx 640 with deltaX 2 stays 640, but deltaX 1 gives 256.
                if (dx >> 8 == deltaX) {
                    this.pendingDx = dx;
                } else {
                    this.pendingDx = deltaX << 8;
                }
                if (dy >> 8 == deltaY) {
                    this.pendingDy = dy;
                } else {
                    this.pendingDy = deltaY << 8;
                }
            }
            // scanTerrain sees the box where the scaled pending motion will put it, so the contact
            // flags describe the next position.
            computeBox(1, boxA);
            if (this.pendingDx != 0) {
                boxA[0] += scaleMotion(this.pendingDx) >> 8;
                boxA[2] += scaleMotion(this.pendingDx) >> 8;
            }
            if (this.pendingDy != 0) {
                boxA[1] += scaleMotion(this.pendingDy) >> 8;
                boxA[3] += scaleMotion(this.pendingDy) >> 8;
            }
            scanTerrain(boxA, facing());
        } else {
            // Without the collision bit, velocity passes through unchanged and no contacts are
            // reported.
            this.collisionFlags = 0;
            this.pendingDx = this.velX;
            this.pendingDy = this.velY;
        }
        // onUpdate runs after the collision results are known but before they are applied, so an
        // override can still change pendingDx and pendingDy.
        onUpdate();
        applyPendingMotion();
        // The jump impulse and slope value last for one frame only.
        this.pendingJump = 0;
        this.slopeA = 0;
    }

    /**
     * Position advances by the pending motion before velocity takes the acceleration. Moveflag
     * 0x20 freezes both, and the pending values are cleared either way.
     */
    public final void applyPendingMotion() {
        if ((this.moveFlags & 0x20) == 0) {
            this.posX += scaleMotion(this.pendingDx);
            this.posY += scaleMotion(this.pendingDy);
            this.velX += scaleMotion(this.accX);
            this.velY += scaleMotion(this.accY);
        }
        this.pendingDy = 0;
        this.pendingDx = 0;
    }

    /**
     * The same integration as applyPendingMotion, but it uses raw velocity with no collision.
     */
    public final void applyVelocity() {
        this.posX += scaleMotion(this.velX);
        this.posY += scaleMotion(this.velY);
        this.velX += scaleMotion(this.accX);
        this.velY += scaleMotion(this.accY);
    }

    /**
     * Tries a 100-pixel drop for one call so the sweep settles the actor onto the ground below,
     * then removes the vertical speed again.
     */
    public final void applyGravityStep() {
        this.velY = 25600;
        updatePhysics();
        this.velY = 0;
    }

    /**
     * Mirrors the box and offset cells around the origin, and shifts posX by left plus right so
     * the box keeps its world place. Example: cells -10 and 6 become -6 and 10, and posX moves -4
     * pixels, so the left edge stays at posX - 10.
     */
    public final void flipHorizontal() {
        short left = this.animation.cells[0];
        short right = this.animation.cells[2];
        this.posX += left + right << 8;
        this.animation.setCell(0, -right);
        this.animation.setCell(2, -left);
        short offX = this.animation.cells[8];
        short offY = this.animation.cells[9];
        this.animation.setCell(8, -offX);
        this.animation.setCell(9, -offY);
        short box4 = this.animation.cells[4];
        short box6 = this.animation.cells[6];
        this.animation.setCell(4, -box4);
        this.animation.setCell(6, -box6);
        setDirection(-facing());
        this.animation.setFacing(facing());
        this.velX = -this.velX;
        this.accX = -this.accX;
    }

    public final void clearCollisionFlags() {
        this.blockedAhead = false;
        this.touchesWall = false;
        this.touchesFloor = false;
        this.hitAbove = false;
        this.hitBelow = false;
        this.hitLeftEdge = false;
        this.hitRightEdge = false;
        this.onLedge = false;
        this.touchesCeiling = false;
    }

    /**
     * Sets the contact booleans from the tile codes in and around the box. Codes are the low 6 or
     * 7 bits of each map byte, and codes of 10 and up block, except 17. Columns are ordered from
     * the leading side given by dir. box[1] is raised to 1 in place when it is above the map.
     */
    public final void scanTerrain(short[] box, int dir) {
        clearCollisionFlags();
        // A bottom edge at or beyond the map's last row, or at or above the top, ends the scan
        // with only blockedAhead set.
        if (box[3] >= GameCanvas.spriteRenderer.map.height - 1 || box[3] <= 0) {
            this.blockedAhead = true;
            return;
        }
        if (box[1] <= 0) {
            box[1] = 1;
        }
        if (box[0] <= 1) {
            if (dir > 0) {
                this.touchesFloor = true;
            } else {
                this.touchesWall = true;
                this.touchesCeiling = true;
            }
        }
        if (box[2] >= GameCanvas.spriteRenderer.map.width - 1) {
            if (dir < 0) {
                this.touchesFloor = true;
            } else {
                this.touchesWall = true;
                this.touchesCeiling = true;
            }
        }
        // The outer indices are one pixel outside each box edge, so the side scans look at the
        // tile next to the box.
        int leftCol = box[0] / 16;
        int rightCol = box[2] / 16;
        int topRow = box[1] / 16;
        int bottomRow = box[3] / 16;
        int midCol = (box[0] + box[2]) / 32;
        int midRow = (box[1] + box[3]) / 32;
        int leftOuter = (box[0] - 1) / 16;
        int rightOuter = (box[2] + 1) / 16;
        int topOuter = (box[1] - 1) / 16;
        int bottomOuter = (box[3] + 1) / 16;
        int startCol;
        int endCol;
        int startOuter;
        int endOuter;
        if (dir > 0) {
            startCol = rightCol;
            endCol = leftCol;
            startOuter = rightOuter;
            endOuter = leftOuter;
        } else {
            startCol = leftCol;
            endCol = rightCol;
            startOuter = leftOuter;
            endOuter = rightOuter;
        }
        int rowTop = topRow * GameCanvas.spriteRenderer.map.stride;
        int rowBottom;
        int idx = (rowBottom = bottomRow * GameCanvas.spriteRenderer.map.stride) + midCol;
        byte tile2;
        // Code 14 under the bottom centre ends the scan early with blockedAhead set.
        if (((tile2 = GameCanvas.spriteRenderer.map.tiles[idx]) & 0x3f) == 14) {
            this.blockedAhead = true;
            return;
        }
        // Checks the leading outer column from top to bottom row; code 10 also sets
        // touchesCeiling.
        int cursor = rowTop + startOuter;
        int row = topRow - 1;
        while (row != bottomRow) {
            row++;
            byte cell;
            if (((cell = GameCanvas.spriteRenderer.map.tiles[cursor]) & 0x7f) >= 10 && (cell & 0x7f) != 17) {
                this.touchesWall = true;
                if ((cell & 0x7f) == 10) {
                    this.touchesCeiling = true;
                }
            }
            cursor += GameCanvas.spriteRenderer.map.stride;
        }
        // Checks the leading outer column down to the middle row: code 11 with a free tile above
        // sets onLedge.
        int cursor2 = rowTop + startOuter;
        int row2 = topRow - 1;
        while (row2 != midRow) {
            row2++;
            byte cell;
            if (((cell = GameCanvas.spriteRenderer.map.tiles[cursor2]) & 0x3f) == 11) {
                if ((GameCanvas.spriteRenderer.map.tiles[cursor2
                        - GameCanvas.spriteRenderer.map.stride] & 0x7f) < 10) {
                    this.onLedge = true;
                }
            }
            cursor2 += GameCanvas.spriteRenderer.map.stride;
        }
        // Checks the bottom row, or the row below it when the outer bottom edge reaches it, from
        // the leading column to the trailing one. hitLeftEdge marks a hit in the leading column
        // and hitRightEdge one in the trailing column. While climbing, code 17 also counts as
        // ground.
        int probe = rowBottom + startCol;
        if (bottomOuter > bottomRow) {
            probe += GameCanvas.spriteRenderer.map.stride;
        }
        int scan = startCol + dir;
        while (scan != endCol) {
            scan -= dir;
            byte cell;
            if (((cell = GameCanvas.spriteRenderer.map.tiles[probe]) & 0x3f) == 11) {
                this.ledgeDir = (GameCanvas.spriteRenderer.map.tiles[probe + dir] & 0x3f) < 10
                        ? -dir : dir;
            }
            if ((cell & 0x7f) >= 10 && (cell & 0x7f) != 17 || isSolidTile(cell) || this.climbing && (cell & 0x7f) == 17) {
                this.hitBelow = true;
                if (scan == startCol) {
                    this.hitLeftEdge = true;
                }
                if (scan == endCol) {
                    this.hitRightEdge = true;
                }
                if ((cell & 0x3f) == 14) {
                    this.blockedAhead = true;
                }
            }
            probe -= dir;
        }
        // Any blocking code in the trailing outer column sets touchesFloor.
        int cursor3 = rowTop + endOuter;
        int row3 = topRow - 1;
        while (row3 != bottomRow) {
            row3++;
            byte cell;
            if (((cell = GameCanvas.spriteRenderer.map.tiles[cursor3]) & 0x7f) >= 10) {
                this.touchesFloor = true;
            }
            cursor3 += GameCanvas.spriteRenderer.map.stride;
        }
        // Checks the top row, or the row above it, for overhead blocks and for code-11 ledges that
        // have a blocking tile beyond them.
        int cursor4 = rowTop + startCol;
        if (topOuter < topRow) {
            cursor4 -= GameCanvas.spriteRenderer.map.stride;
        }
        int scan2 = startCol + dir;
        while (scan2 != endCol) {
            scan2 -= dir;
            byte cell;
            if (((cell = GameCanvas.spriteRenderer.map.tiles[cursor4]) & 0x3f) == 11
                    && (GameCanvas.spriteRenderer.map.tiles[cursor4 + dir] & 0x3f) >= 10
                    && scan2 != endCol) {
                this.onLedge = true;
            }
            if ((cell & 0x7f) >= 10 && (cell & 0x7f) != 17) {
                this.hitAbove = true;
            }
            cursor4 -= dir;
        }
        byte cell;
        // cursor4 + dir is the last column scanned. A blocking tile there cancels the ledge when
        // the top is also hit.
        if (this.hitAbove && this.onLedge && ((cell = GameCanvas.spriteRenderer.map.tiles[cursor4 + dir]) & 0x7f) >= 10) {
            this.onLedge = false;
        }
    }

    /**
     * Codes 4 to 9 in the low 6 bits count as solid.
     */
    public static boolean isSolidTile(int tile) {
        if ((tile & 0x3f) >= 4 && (tile & 0x3f) <= 9) {
            return true;
        }
        return false;
    }

    /**
     * Pushes the actor sideways out of solid tiles. It tests the two top corners of area, scans
     * columns from the free side with rows down to the bottom, moves area's edge in place, and
     * shifts posX by the same amount. Returns true only when the edge moved.
     */
    protected final boolean resolveBoundary(short[] box, short[] area) {
        int first = 0;
        int second = 0;
        short[] original = new short[4];
        System.arraycopy(area, 0, original, 0, 4);
        short[] probe = new short[4];
        int leftSolid = (1 << GameCanvas.spriteRenderer.map.tileAt(area[0] / 16, area[1] / 16) & maskSolid) != 0
                ? 1 : 0;
        int rightSolid = (1 << GameCanvas.spriteRenderer.map.tileAt(area[2] / 16, area[1] / 16) & maskSolid) != 0
                ? 1 : 0;
        // With both corners alike, the probe starts at the centre; otherwise it starts from the
        // corner that is not solid.
        if (leftSolid == rightSolid) {
            probe[0] = probe[2] = (short) ((area[0] + area[2]) / 2);
            probe[1] = probe[3] = (short) ((area[1] + area[3]) / 2);
        } else if (leftSolid != 0) {
            probe[0] = probe[2] = area[2];
            probe[1] = probe[3] = area[1];
        } else {
            probe[0] = probe[2] = area[0];
            probe[1] = probe[3] = area[1];
        }
        int side = 0;
        int startCol = probe[0] / 16;
        int endCol = area[2] / 16;
        int startRow = probe[1] / 16;
        int endRow = area[3] / 16;
        int step = 1;
        if (leftSolid != 0) {
            step = -1;
            side = 0;
        }
        // Checked after the left corner, so when both corners are solid the scan runs right and
        // moves area[2].
        if (rightSolid != 0) {
            step = 1;
            side = 2;
        }
        // A leftward scan stops past the area's left column; the scan itself moves area[0].
        int stopCol = step == 1 ? endCol + 1 : area[0] / 16 - 1;
        for (int col = startCol; col != stopCol; col += step) {
            for (int row = startRow; row != endRow + 1; row++) {
                int flags;
                // Each column with a solid tile overwrites the edge, so the last one scanned
                // decides. Example: a rightward scan with solid tiles in columns 5 and 6 ends with
                // area[2] = 95.
                if (((flags = tileFlags(col, row)) & 4) != 0) {
                    area[side] = (short) ((col + cornerAdd[side] << 4) + cornerSub[side]);
                    break;
                }
            }
        }
        int delta;
        if ((delta = area[side] - original[side]) != 0) {
            this.posX += delta << 8;
            return true;
        }
        return false;
    }

    /**
     * Maps a tile type to flag 4, 8 and 512 by its membership in the three masks; one tile can set
     * several flags.
     */
    private static int tileFlags(int col, int row) {
        int bit = 1 << GameCanvas.spriteRenderer.map.tileAt(col, row);
        int flags = 0;
        if ((bit & maskSolid) != 0) {
            flags = 4;
        }
        if ((bit & maskHazard) != 0) {
            flags |= 8;
        }
        if ((bit & maskSpecial) != 0) {
            flags |= 512;
        }
        return flags;
    }

    /**
     * Tests this actor's box 2 against the other's box 1; a null actor never overlaps.
     */
    public final boolean overlapsWith(Actor other) {
        if (other != null) {
            computeBox(2, boxA);
            other.computeBox(1, boxB);
            return RandomUtil.boxesOverlap(boxA, boxB);
        } else {
            return false;
        }
    }

    /**
     * Called on the victim with the attacker as other; reads the attacker's current sequence entry
     * into the scores that think later applies. The damage is the attacker's stats[5], scaled by
     * (power + 10) / 10 for powers 0 to 9, plus randomBetween(0, 5). Example: stats[5] 20, power
     * 5, roll 3 gives 33.
     */
    public final void evaluateOption(Actor other) {
        for (int i = 0; i < this.scores.length; i++) {
            this.scores[i] = 255;
        }
        this.scores[0] = other.animation.getFieldLow(other.animId, other.animation.sequenceIndex);
        this.scores[1] = other.getFrameCount();
        // Victims with class flag 2 take no knockback, and the attacker's scores[2] is zeroed too.
        if (hasClassFlag(2)) {
            int[] scoresAlias = this.scores;
            other.scores[2] = 0;
            scoresAlias[2] = 0;
        } else {
            this.scores[2] = other.frameShift() * other.facing();
        }
        int rand = RandomUtil.randomBetween(0, 5);
        if (other.framePower() >= 0 && other.framePower() < 10) {
            this.scores[3] = other.framePower() * other.stats[5] / 10 + other.stats[5] + rand;
        } else {
            if (other == GameCanvas.hero && GameCanvas.hero.action == 13) {
                this.scores[3] = (other.stats[5] << 1) + rand;
            } else {
                this.scores[3] = other.stats[5] + rand;
            }
            int branch;
            if ((branch = other.framePower()) == 10) {
                ScreenEffects.startBlink(16);
            } else {
                if (branch == 11) {
                    ScreenEffects.shake(2, 1000);
                } else if (branch == 12) {
                    ScreenEffects.setEnabled(true);
                }
            }
        }
        this.scores[4] = other.facing();
    }

    private int getFrameCount() {
        return this.animation.getFieldMid(this.animId, this.animation.sequenceIndex);
    }

    private int frameShift() {
        return this.animation.getFieldMidHigh(this.animId, this.animation.sequenceIndex);
    }

    private int framePower() {
        return this.animation.getFieldHigh(this.animId, this.animation.sequenceIndex);
    }

    /**
     * The same field evaluateOption stores in scores[1], so the attacker's pause matches the
     * victim's.
     */
    public final void syncFrame() {
        this.animation.pauseOffset = getFrameCount();
    }

    /**
     * True on a tick where the current sequence entry has a part and its frame timer is at zero.
     * The hit checks and think's position step act only on such ticks.
     */
    public final boolean isAnimFinished() {
        if (this.animation == null) {
            return false;
        } else if (this.animation.hasPart(this.animId, this.animation.sequenceIndex)
                && this.animation.frameTime == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTargetable(Actor other) {
        return false;
    }

    /**
     * Hook called by updatePhysics between the collision sweep and applyPendingMotion.
     */
    public void onUpdate() {
    }

    /**
     * Runs after think() each frame; the hero overrides it. Other actors finish their frame in
     * think().
     */
    public void move() {
    }

    /**
     * Tests the other's body box against this actor's stored rectangle, taken from the parent's
     * row when actorId is -1.
     */
    public final boolean canSee(Actor other) {
        other.computeBox(1, boxA);
        if (this.actorId == -1) {
            loadBoundingBox(this.parentId, boxB);
        } else {
            loadBoundingBox(this.actorId, boxB);
        }
        return RandomUtil.boxesOverlap(boxA, boxB);
    }

    /**
     * Returns the sides of contact as bits of dirs: 4 and 8 for the sides, chosen by this actor's
     * facing, 1 for the other coming down onto this one, and 2 for the reverse. A side is tested
     * only when the two are closing in, unless bit 16 forces it. Closing edges are extended by the
     * pending motion for the test and restored afterwards.
     */
    public final int checkHitDirections(Actor other, int dirs) {
        int hits = 0;
        if ((dirs & 15) == 0) {
            return 0;
        }
        other.computeBox(1, boxA);
        computeBox(1, boxB);
        int forced = (dirs & 16) != 0 ? 1 : 0;
        if ((dirs & 4) == 4) {
            int check;
            int sideA;
            int sideB;
            if (!hasFlag(-2147483647)) {
                check = other.pendingDx >= 0 && this.pendingDx <= 0 || other.posX < this.posX ? 0
                        : 1;
                sideA = 0;
                sideB = 2;
            } else {
                check = other.pendingDx <= 0 && this.pendingDx >= 0 || other.posX > this.posX ? 0 : 1;
                sideA = 2;
                sideB = 0;
            }
            if (forced != 0 || check != 0) {
                if (check != 0) {
                    boxA[sideA] += other.pendingDx >> 8;
                    boxB[sideB] += this.pendingDx >> 8;
                }
                if (RandomUtil.boxesOverlap(boxA, boxB)) {
                    hits = 4;
                }
                if (check != 0) {
                    boxA[sideA] -= other.pendingDx >> 8;
                    boxB[sideB] -= this.pendingDx >> 8;
                }
            }
        }
        if ((dirs & 8) == 8) {
            int check;
            int sideA;
            int sideB;
            if (!hasFlag(-2147483647)) {
                check = other.pendingDx <= 0 && this.pendingDx >= 0 || other.posX > this.posX ? 0 : 1;
                sideA = 2;
                sideB = 0;
            } else {
                check = other.pendingDx >= 0 && this.pendingDx <= 0 || other.posX < this.posX ? 0 : 1;
                sideA = 0;
                sideB = 2;
            }
            if (forced != 0 || check != 0) {
                if (check != 0) {
                    boxA[sideA] += other.pendingDx >> 8;
                    boxB[sideB] += this.pendingDx >> 8;
                }
                if (RandomUtil.boxesOverlap(boxA, boxB)) {
                    hits |= 8;
                }
                if (check != 0) {
                    boxA[sideA] -= other.pendingDx >> 8;
                    boxB[sideB] -= this.pendingDx >> 8;
                }
            }
        }
        if ((dirs & 1) == 1) {
            int check;
            // The test is skipped when neither actor closes vertically, or when this actor's
            // centre is above the other's bottom.
            check = other.pendingDy <= 0 && this.pendingDy >= 0
                    || (this.posY >> 8)
                            + (this.animation.cells[1] + this.animation.cells[3]) / 2 < (other.posY >> 8)
                                    + other.animation.cells[3] ? 0 : 1;
            if (forced != 0 || check != 0) {
                if (check != 0) {
                    boxA[3] += other.pendingDy >> 8;
                    boxB[1] += this.pendingDy >> 8;
                }
                if (RandomUtil.boxesOverlap(boxA, boxB)) {
                    hits |= 1;
                }
                if (check != 0) {
                    boxA[3] -= other.pendingDy >> 8;
                    boxB[1] -= this.pendingDy >> 8;
                }
            }
        }
        if ((dirs & 2) == 2) {
            int check;
            check = other.pendingDy >= 0 && this.pendingDy <= 0
                    || (this.posY >> 8)
                            + (this.animation.cells[3] + this.animation.cells[1]) / 2 > (other.posY >> 8)
                                    + other.animation.cells[1] ? 0 : 1;
            if (forced != 0 || check != 0) {
                if (check != 0) {
                    boxA[1] += other.pendingDy >> 8;
                    boxB[3] += this.pendingDy >> 8;
                }
                if (RandomUtil.boxesOverlap(boxA, boxB)) {
                    hits |= 2;
                }
                if (check != 0) {
                    boxA[1] -= other.pendingDy >> 8;
                    boxB[3] -= this.pendingDy >> 8;
                }
            }
        }
        return hits;
    }

    /**
     * Resolves contact with the actor being ridden. Vertical motion lands the rider on top or
     * bumps it underneath depending on bumpMode bits 2 and 1. Otherwise bits 4 and 8 push it out
     * sideways with one pixel of clearance. Contact on top or below is reported through hitAbove
     * and hitBelow.
     */
    public final void updateMounted() {
        if (this.ridingOn != null) {
            Actor mount = this.ridingOn;
            int mounted;
            if (mount == null) {
                mounted = 0;
            } else {
                this.stopFar = -1;
                this.stopBelow = -1;
                this.stopAbove = -1;
                this.stopNear = -1;
                // Vertical offset between rider and mount in whole pixels, used to detect resting
                // contact without motion.
                int dy = this.posY - mount.posY >> 8;
                mount.copyBox(1, boxA);
                boolean verticalContact = true;
                if (this.pendingDy > 0) {
                    if ((this.bumpMode & 2) != 0) {
                        // Landing puts the rider's origin on the mount's top edge and stops all
                        // pending and vertical motion.
                        this.posY = mount.posY + (boxA[1] << 8);
                        this.stopBelow = 10;
                    } else {
                        verticalContact = false;
                    }
                    if (verticalContact) {
                        this.pendingDx = 0;
                        this.pendingDy = 0;
                        this.accY = 0;
                    }
                } else if (this.pendingDy < 0) {
                    if ((this.bumpMode & 1) != 0) {
                        // Hitting the underside places the origin at the mount's bottom edge and
                        // reverses the upward motion.
                        this.posY = mount.posY + (boxA[3] << 8);
                        this.stopAbove = 10;
                        this.pendingDy = -this.pendingDy;
                    } else {
                        verticalContact = false;
                    }
                } else if (dy + this.animation.cells[3] == boxA[1]) {
                    this.stopBelow = 10;
                } else if (dy + this.animation.cells[1] == boxA[3]) {
                    this.stopAbove = 10;
                } else {
                    verticalContact = false;
                }
                if (!verticalContact) {
                    if ((this.bumpMode & 4) != 0) {
                        if (hasFlag(-2147483647)) {
                            this.stopNear = 10;
                        } else {
                            this.stopFar = 10;
                        }
                        if (this.stopNear == 10) {
                            this.posX = mount.posX
                                    + (mount.animation.cells[2] - this.animation.cells[0] << 8);
                            this.posX += 256;
                            // A mount with class flag 16 lets the rider keep its horizontal motion
                            // after the push.
                            if (this.ridingOn != null && !this.ridingOn.hasClassFlag(16)) {
                                this.pendingDx = 0;
                                this.velX = 0;
                            }
                        } else if (this.stopFar == 10) {
                            this.posX = mount.posX
                                    + (mount.animation.cells[0] - this.animation.cells[2] << 8);
                            this.posX -= 256;
                            if (this.ridingOn != null && !this.ridingOn.hasClassFlag(16)) {
                                this.pendingDx = 0;
                                this.velX = 0;
                            }
                        }
                    } else if ((this.bumpMode & 8) != 0) {
                        if (!hasFlag(-2147483647)) {
                            this.stopNear = 10;
                        } else {
                            this.stopFar = 10;
                        }
                        if (this.stopNear == 10) {
                            this.posX = mount.posX
                                    + (mount.animation.cells[2] - this.animation.cells[0] << 8);
                            this.posX += 256;
                            if (this.ridingOn != null && !this.ridingOn.hasClassFlag(16)) {
                                this.pendingDx = 0;
                                this.velX = 0;
                            }
                        } else if (this.stopFar == 10) {
                            this.posX = mount.posX
                                    + (mount.animation.cells[0] - this.animation.cells[2] << 8);
                            this.posX -= 256;
                            if (this.ridingOn != null && !this.ridingOn.hasClassFlag(16)) {
                                this.pendingDx = 0;
                                this.velX = 0;
                            }
                        }
                    }
                }
                mounted = 1;
            }
            if (mounted != 0) {
                if (this.stopAbove == 10) {
                    this.hitAbove = true;
                }
                if (this.stopBelow == 10) {
                    this.hitBelow = true;
                }
            }
        }
    }

    /**
     * Per-frame logic. It returns false when the game is in state 2, when registration removed the
     * actor, or when a blocking flag is set, and true otherwise. A hit waiting from evaluateOption
     * is applied here through takeDamage and the scores.
     */
    public boolean think() {
        if (GameCanvas.gameState == 2) {
            return false;
        }
        // Registration with SoundManager happens only outside the listed game states and while no
        // effect or slide holds a lock. The action change recorded in stats[25] and stats[26] is
        // then reset to -1.
        if (GameCanvas.gameState != 16 && GameCanvas.gameState != 19 && GameCanvas.gameState != 15
                && GameCanvas.gameState != 17 && GameCanvas.gameState != 18 && SoundManager.effectLocks == 0
                && SoundManager.slideLocks == 0) {
            boolean removedByTrigger = false;
            if (this.group >= 0 && !this.removed && !SoundManager.pickLocked) {
                SoundManager.registerActor(this);
                this.stats[25] = -1;
                this.stats[26] = -1;
                removedByTrigger = this.removed;
            }
            if (removedByTrigger) {
                return false;
            }
        }
        if (hasFlag(-2147483616)) {
            return false;
        }
        Actor self = this;
        if (self.hasFlag(1082130432)) {
            self.removeFlags(1082130432);
            // Only a hit takeDamage accepts plays the hit animation, pauses and knocks back; class
            // flag 8 routes the knockback through pendingJump so the physics sweep can stop it.
            if (self.takeDamage(self.scores[3])) {
                if (self.enraged && GameCanvas.hero.animId == 26) {
                    self.enraged = false;
                    self.setAnimation(2);
                } else {
                    self.enraged = false;
                    self.setAnimation(self.scores[0]);
                }
                self.animSpeed = self.scores[4];
                self.animation.pauseOffset = self.scores[1];
                if (self.hasClassFlag(8)) {
                    self.pendingJump = self.scores[2] << 8;
                } else {
                    self.posX += self.scores[2] << 8;
                }
                self.attacking = true;
                if (Camera.hasHardBounds) {
                    self.clampToBox(Camera.cameraRect);
                }
            }
        }
        // Moves the actor by the frame's shift, in pixels, times animSpeed, or times facing() when
        // animSpeed is 0.
        if (isAnimFinished()) {
            if (frameShift() != 0) {
                int multiplier = this.animSpeed == 0 ? facing() : this.animSpeed;
                if (hasClassFlag(8)) {
                    this.pendingJump = ((frameShift() << 8) * multiplier);
                } else {
                    this.posX += (frameShift() << 8) * multiplier;
                }
            }
        }
        return true;
    }

    /**
     * Hits the hero when this actor's box 2 is non-empty, the frame is ready and the boxes
     * overlap; the hero takes the hit on its next think.
     */
    public final void tryInteract() {
        computeBox(2, boxA);
        if (boxA[0] == boxA[2] || boxA[1] == boxA[3]) {
            return;
        }
        if (!isAnimFinished()) {
            return;
        }
        if (overlapsWith(GameCanvas.hero)) {
            syncFrame();
            GameCanvas.hero.addFlags(1082130432);
            GameCanvas.hero.evaluateOption(this);
        }
    }

    /**
     * Moves the animation to the current pixel position before drawing, then draws any effect over
     * it.
     */
    public void paint(Graphics graphics) {
        if (this.animation == null) {
            return;
        }
        this.animation.setPosition(this.posX >> 8, this.posY >> 8);
        this.animation.drawScrolled(graphics, null);
        paintEffect(graphics);
    }

    // true when the given box placed at (x, y) lies within 10 pixels of this actor's box
    public final boolean hitTestBox(int x, int y, short[] box, int ignored) {
        if (box[0] == box[2]) {
            return false;
        }
        copyBox(1, boxA);
        short[] own = boxA;
        // x and y are in fixed point, and box is relative to them; the test runs in this actor's
        // local pixel coordinates.
        int dx = x - this.posX >> 8;
        int dy = y - this.posY >> 8;
        if (dx + box[0] <= own[2] + 10 && dy + box[1] <= own[3] + 10) {
            if (dx + box[2] >= own[0] - 10 && dy + box[3] >= own[1] - 10) {
                return true;
            }
            return false;
        }
        return false;
    }

    public byte[][] getSaveSchema() {
        return new byte[][]{bodyFrames, new byte[0]};
    }

    /**
     * Queues a short-lived label above the actor, in screen coordinates at creation time. A null
     * text shows the number. Labels from takeDamage start with "-" for damage, which makes
     * paintExtras use the image font. The drift is randomBetween(-22, -18) and the jitter
     * randomBetween(-4, 4).
     */
    public final void addFloatingText(int value, String text, byte kind) {
        if (text == null) {
            text = String.valueOf(value);
        }
        short bottom = this.animation.cells[1];
        int imgHeight = 0;
        if (RandomUtil.fontImage != null)
		{
            RandomUtil.fontImage.getWidth();
            imgHeight = RandomUtil.fontImage.getHeight();
		}
        String label = text;
        String ageText = String.valueOf(0);
        String kindText = String.valueOf(kind);
        String xText = String.valueOf((this.posX >> 8) - Camera.cameraX);
        String yText = String.valueOf((this.posY >> 8) + bottom - imgHeight - Camera.cameraY);
        String riseText = String.valueOf(RandomUtil.randomBetween(0, 1));
        String driftText = String.valueOf(RandomUtil.randomBetween(-22, -18));
        String jitterText = String.valueOf(RandomUtil.randomBetween(-4, 4));
        this.floatingTexts.addElement(new String[]{label, ageText, kindText, xText, yText, riseText, driftText, jitterText});
    }

    /**
     * Draws and ages every queued label once per call. Image-font labels move by jitter and drift
     * each frame, while plain labels are drawn above (cx, cy) and rise 2 pixels per age step. An
     * entry is dropped once its age reaches 6.
     */
    public final void paintExtras(Graphics graphics, int cx, int cy) {
        if (this.floatingTexts.size() == 0) {
            return;
        }
        int charW = 0;
        int charH = 0;
        if (RandomUtil.fontImage != null) {
            charW = RandomUtil.fontImage.getWidth() / 10;
            charH = RandomUtil.fontImage.getHeight() / 10;
        }
        for (int index = 0; index < this.floatingTexts.size(); index++) {
            String[] entry;
            int age;
			int kind;
			int xPos;
			int yPos;
			int rise;
			int drift;
			int jitter;
            age = Integer.parseInt((entry = (String[]) this.floatingTexts.elementAt(index))[1]);
            kind = Integer.parseInt(entry[2]);
            xPos = Integer.parseInt(entry[3]);
            yPos = Integer.parseInt(entry[4]);
            rise = Integer.parseInt(entry[5]);
            drift = Integer.parseInt(entry[6]);
            jitter = Integer.parseInt(entry[7]);
            if (entry[0].startsWith("-")) {
                age++;
                if (kind == 0) {
                    int textWidth = entry[0].length() * charW >> 1;
                    xPos += jitter;
                    drift = scaleToScreen(drift);
                    yPos += drift;
                    RandomUtil.drawTextImage(graphics, RandomUtil.fontImage, entry[0],
                            new int[] { 0, xPos, yPos, textWidth << 1, charH }, Graphics.TOP | Graphics.LEFT);
                } else {
                    xPos += jitter;
                    drift = scaleToScreen(drift);
                    yPos += drift;
                    int textWidth = entry[0].length() * charW >> 1;
                    RandomUtil.drawTextImage(graphics,RandomUtil.fontImageSmall, entry[0],
                            new int[] {0, xPos, yPos, textWidth << 1, 10 }, Graphics.TOP | Graphics.LEFT);
                }
            } else if (++age > 0) {
                RandomUtil.drawString(graphics, entry[0], cx, cy - 70 - (age << 1), Graphics.HCENTER | Graphics.BOTTOM, 15979870, 0);
            }
            // The entry is taken out and put back at the same index with the updated values, or
            // left out when it is too old.
            this.floatingTexts.removeElementAt(index);
            if (age < 6) {
                entry[1] = String.valueOf(age);
                entry[2] = String.valueOf(kind);
                entry[3] = String.valueOf(xPos);
                entry[4] = String.valueOf(yPos);
                entry[5] = String.valueOf(rise);
                entry[6] = String.valueOf(drift);
                entry[7] = String.valueOf(jitter);
                this.floatingTexts.insertElementAt(entry, index);
            }
        }
    }

    /**
     * Adds 4 to the value. Example: a drift of -20 gives offsets of -16, -12, -8, -4, 0 and 4 over
     * six frames, so the label rises, slows and falls.
     */
    private static int scaleToScreen(int value) {
        return ((value << 8) + 1152) >> 8;
    }

    /**
     * Keeps stats[3] within 0 to stats[4] and health within 0 to stats[2]; unlike clampHealth, it
     * leaves alive unchanged.
     */
    public final void clampBars() {
        if (this.stats[3] < 0) {
            this.stats[3] = 0;
        } else if (this.stats[3] > this.stats[4]) {
            this.stats[3] = this.stats[4];
        }
        if (this.stats[1] < 0) {
            this.stats[1] = 0;
            return;
        }
        if (this.stats[1] > this.stats[2]) {
            this.stats[1] = this.stats[2];
        }
    }

    /**
     * Records a new effect id, but builds the overlay only when none is playing, centred on the
     * box top 20 pixels above it.
     */
    public final void setEffect(int effect) {
        if (this.effectId != effect) {
            this.effectId = effect;
            if (this.effectId != -1) {
                short textAnim = GameData.textAnimIndex;
                if (this.effectAnim == null) {
                    int effectX = (this.posX >> 8) + (this.animation.cells[0] + this.animation.cells[2]) / 2;
                    int effectY = (this.posY >> 8) + this.animation.cells[1] - 20;
                    this.effectAnim = new PlacedActor(GameData.spriteData[textAnim], effectX, effectY, this.effectId);
                }
            }
        }
    }

    /**
     * drawSprite returning true ends the effect and frees it for the next setEffect.
     */
    public final void paintEffect(Graphics graphics) {
        if (this.effectAnim == null) {
            return;
        } else if (GameCanvas.drawSprite(graphics, this.effectAnim)) {
            this.effectAnim = null;
            this.effectId = -1;
        }
    }

    /**
     * Lowers slideX and slideY by the speed on each axis. Once both reach zero, the move ends and
     * SoundManager.slideLocks drops. Camera and physics update only while still moving.
     */
    public final void runEvent() {
        if (this.velX == 0) {
            this.slideX = 0;
        } else {
            this.slideX -= Math.abs(this.velX);
        }
        if (this.slideX <= 0) {
            this.slideX = 0;
        }
        if (this.velY == 0) {
            this.slideY = 0;
        } else {
            this.slideY -= Math.abs(this.velY);
        }
        if (this.slideY <= 0) {
            this.slideY = 0;
        }
        if (this.slideX <= 0 && this.slideY <= 0) {
            this.moving = false;
            SoundManager.slideLocks--;
        }
        if (!this.moving) {
            return;
        }
        if (Camera.target != null) {
            Camera.target.updateCamera();
        } else {
            GameCanvas.hero.updateCamera();
        }
        updatePhysics();
    }

    /**
     * Plays a timed effect: it waits delay ticks, starts nextAction once (delay -1 marks that),
     * then lowers effectTimer each time the animation raises flag 4. At zero, it releases the
     * effect lock and either plays deathAction or holds the last sequence entry.
     */
    public final void runSilentEvent() {
        if (!this.effectActive) {
            return;
        } else if (this.delay > 0) {
            this.delay--;
            return;
        } else {
            if (this.nextAction > 0 && this.delay == 0) {
                this.delay = -1;
                this.animation.clearFlag(15);
                setAnimation(this.nextAction);
            }
            updateAnimation();
            if (this.effectTimer > 0 && this.animation.hasFlag(4)) {
                this.effectTimer--;
                if (this.effectTimer > 0) {
                    this.animation.clearFlag(4);
                }
            }
            if (this.effectTimer == 0) {
                this.effectActive = false;
                SoundManager.effectLocks--;
                if (this.loop) {
                    setAnimation(this.deathAction);
                } else {
                    int i = this.animation.getSequenceLength(this.animId) - 1;
                    this.animation.startAction(this.animId, i, facing());
                }
            }
            if (Camera.target != null) {
                Camera.target.updateCamera();
                return;
            }
            GameCanvas.hero.updateCamera();
            return;
        }
    }

    /**
     * Class 0 and the enabled screen effect give 1, and everything else gives 3.
     */
    public final int getMoveScale() {
        if (this.classId == 0) {
            return 1;
        } else if (ScreenEffects.enabled) {
            return 1;
        } else {
            return 3;
        }
    }

    /**
     * Creates a copy of the live actor bound to id parent: same class, kind, animation, group and
     * sprite. x and y are fixed point, and -1 takes the source's value. Returns null when no slot
     * is free, or puts the new actor back to sleep when the parent is not active.
     */
    public static Actor spawn(int parent, int x, int y, boolean reverse) {
        GameCanvas.selectActor(parent);
        Actor created;
        if ((created = GameCanvas.activateActor(-1, true)) == null) {
            return null;
        } else if (GameCanvas.actorToSlot[parent] != -1) {
            Actor src = GameCanvas.actorSlots[GameCanvas.actorToSlot[parent]];
            if (x == -1) {
                created.posX = src.posX;
            } else {
                created.posX = x;
            }
            if (y == -1) {
                created.posY = src.posY;
            } else {
                created.posY = y;
            }
            created.kind = src.kind;
            created.classId = src.classId;
            created.animId = src.animId;
            created.group = src.group;
            created.spriteIndex = created.classId < 0 ? -1 : GameData.classSprites[created.classId];
            if (src.hasFlag(-2147483584)) {
                created.flipped = true;
                created.addFlags(-2147483584);
            }
            if (src.hasFlag(-2147483520)) {
                created.addFlags(-2147483520);
            }
            created.setDirection(reverse ? -1 : 1);
            created.reset();
            // Set after reset, which clears parentId, so the property lookups go through the
            // parent's row.
            created.parentId = parent;
            if (created.animId != -1) {
                created.setAnimation(created.animId);
            }
            created.addFlags(-2147483640);
            created.addFlags(-2147483644);
            return created;
        } else {
            created.sleep(false);
            return null;
        }
    }

    /**
     * Applies a positive amount as damage and a negative one as healing. It acts only while not
     * stunned and alive, and then returns true even when the hit was turned into wantsAttack.
     * Example: amount 30 with a critical roll gives -60, so health 50 becomes 0 and alive false.
     */
    public boolean takeDamage(int amount) {
        if (this.stunTimer <= 0 && this.stats[1] > 0) {
            int dmg = -amount;
            Actor self = this;
            if (dmg < 0) {
                if (self.stats[1] > 0 && self.stunTimer <= 0) {
                    // The aggression roll turns the hit into an attack wish with no damage, but
                    // never while the hero is in action 13.
                    if (RandomUtil.randomBetween(0, 100) < self.aggression && GameCanvas.hero.action != 13) {
                        self.wantsAttack = true;
                    } else {
                        // A roll above 80 doubles the damage and sets enraged, which changes the
                        // hit animation in think and the spark chosen below.
                        if (RandomUtil.randomBetween(0, 100) > 80) {
                            self.enraged = true;
                            dmg <<= 1;
                            self.addFloatingText(dmg, null, (byte) 1);
                        } else if (dmg != 0) {
                            self.addFloatingText(dmg, null, (byte) 0);
                        }
                        hitEffect:
                        {
                            // Spawns a hit spark from sprite 34 at this actor's x and the middle
                            // of the hero's box 2. The kind depends on the hero's action and type,
                            // its stats[20], and whether the hit enraged this actor.
                            if (GameCanvas.hero != self) {
                                Hero hero;
                                (hero = GameCanvas.hero).computeBox(2, boxA);
                                int hx = self.posX >> 8;
                                int hy = (boxA[1] + boxA[3]) / 2;
                                app.actor.Actor.allocActor(34);
                                if (hero.action == 13) {
                                    if (hero.type == 1) {
                                        app.actor.Actor.spawnActor(app.actor.Actor.lastAllocIndex, 14, hx, self.posY >> 8, hero.facing());
                                        break hitEffect;
                                    }
                                    if (hero.type == 2) {
                                        int jitterX = RandomUtil.randomBetween(0, 10);
                                        int jitterY = RandomUtil.randomBetween(0, 10);
                                        app.actor.Actor.spawnActor(app.actor.Actor.lastAllocIndex, 15, hx + jitterX - 5, (self.posY >> 8) - jitterY, hero.facing());
                                        break hitEffect;
                                    }
                                }
                                if (hero.stats[20] == 0) {
                                    if (self.enraged)
                                    {
                                        app.actor.Actor.spawnActor(app.actor.Actor.lastAllocIndex, 10, hx, hy, hero.facing());
									}
                                    else
									{
                                        app.actor.Actor.spawnActor(app.actor.Actor.lastAllocIndex, 9, hx, hy, hero.facing());
									}
                                } else if (self.enraged) {
                                    app.actor.Actor.spawnActor(app.actor.Actor.lastAllocIndex, 12, hx, hy, hero.facing());
								}
                                else
								{
                                    app.actor.Actor.spawnActor(app.actor.Actor.lastAllocIndex, 11, hx, hy, hero.facing());
								}

                            }
                        }
                        self.stats[1] += dmg;
                        if (self.stats[1] <= 0) {
                            self.addFlags(1074790400);
                        }
                        self.clampHealth();
                    }
                }
            } else if (dmg > 0) {
                self.addFloatingText(dmg, new StringBuffer().append("生命+").append(dmg).toString(), (byte) 1);
                self.stats[1] += dmg;
                self.clampHealth();
            }
            addFlags(1074790400);
            return true;
        }
        return false;
    }

    /**
     * Keeps health within 0 to stats[2] and keeps alive in step with it.
     */
    public final void clampHealth() {
        if (this.stats[1] < 0) {
            this.stats[1] = 0;
        } else if (this.stats[1] > this.stats[2]) {
            this.stats[1] = this.stats[2];
        }
        this.alive = this.stats[1] > 0;
    }

    /**
     * Refills health and stats[3] to their maxima and resets the other base stats for the given
     * level.
     */
    public final void initStats(int level) {
        this.stats[1] = this.stats[2] = defaultStat(0);
        this.stats[3] = this.stats[4] = defaultStat(1);
        this.stats[5] = defaultStat(2);
        this.stats[6] = defaultStat(3);
        this.stats[19] = (short) level;
        this.stats[15] = defaultStat(4);
    }

    private static short defaultStat(int which) {
        switch (which) {
            case 0:
                return 300;
            case 1:
                return 100;
            case 2:
                return 10;
            case 3:
                return 0;
            case 4:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Levels up when stats[7] is positive and at least stats[15]; the level is capped at 99.
     * initStats sets stats[15] to 0, so afterwards any positive stats[7] is enough.
     */
    public final boolean tryLevelUp() {
        if (this.stats[7] >= this.stats[15] && this.stats[7] > 0) {
            this.stats[7] = 0;
            this.stats[19]++;
            if (this.stats[19] >= 99) {
                this.stats[19] = 99;
            }
            initStats(this.stats[19]);
            return true;
        }
        return false;
    }

    /**
     * Spawns the actor stored in slots[0] at this actor's place once health falls below
     * lowHealthThreshold. Clearing the entry to -1 keeps it from spawning twice.
     */
    public final void releaseSlot(int index) {
        if (this.slots[0] < 0) {
            return;
        } else {
            boolean lowHealth = false;
            if (this.stats[1] < this.lowHealthThreshold) {
                lowHealth = true;
            }
            if (lowHealth) {
                spawn(this.slots[0], -1, -1, false);
                this.slots[0] = -1;
            }
        }
    }

    // steps toward the target position by at most the given speed; true once it is reached
    public final boolean moveToward(int targetX, int targetY, int speed) {
        // All values are fixed point, and the step is limited to the remaining distance. When that
        // distance is under one pixel, it returns true without moving.
        int dist = MathUtil.distance(targetX - this.posX, targetY - this.posY);
        int step;
        if ((step = Math.abs(speed)) > dist) {
            step = dist;
        }
        if (step == 0) {
            if (this.posX == targetX && this.posY == targetY) {
                return true;
            }
            return false;
        }
        if (dist >> 8 == 0) {
            return true;
        }
        // The step is split by the whole-pixel offsets. Example: a target 10 pixels right at speed
        // 1024 gives stepX 1024, 4 pixels.
        int stepX = step * (targetX - this.posX >> 8) / (dist >> 8);
        int stepY = step * (targetY - this.posY >> 8) / (dist >> 8);
        if (stepX == 0) {
            this.posX = targetX;
        }
        if (stepY == 0) {
            this.posY = targetY;
        }
        int nextX = stepX + this.posX;
        int nextY = stepY + this.posY;
        // A step that would cross the target on either axis snaps to it.
        if ((this.posX <= targetX ? 1 : 0) != (nextX <= targetX ? 1 : 0)) {
            nextX = targetX;
        }
        if ((this.posY <= targetY ? 1 : 0) != (nextY <= targetY ? 1 : 0)) {
            nextY = targetY;
        }
        this.posX = nextX;
        this.posY = nextY;
        if (nextX >> 8 == targetX >> 8 && nextY >> 8 == targetY >> 8) {
            return true;
        }
        return false;
    }

    /**
     * Offers this actor to the hero as the nearest target on its left or right side, and only
     * while it is on screen and alive. A current candidate at the same or a smaller distance is
     * kept.
     */
    public final void followBox2() {
        Hero hero = GameCanvas.hero;
        System.arraycopy(this.animation.cells, 0, boxA, 0, 4);
        RandomUtil.offsetBox(boxA, this.posX >> 8, this.posY >> 8);
        boolean inRange;
        if (!(inRange = RandomUtil.boxesOverlap(Camera.cameraRect, boxA))) {
            return;
        }
        // Compares box centres in fixed point: shifting the cell sum by 7 equals half the sum
        // shifted by 8.
        int left = this.posX + (this.animation.cells[2] + this.animation.cells[0] << 7) < hero.posX + (hero.animation.cells[2] + hero.animation.cells[0] << 7) ? 1 : 0;
        int alive = this.stats[1] > 0 ? 1 : 0;
        Actor candidate;
        if (left != 0 && alive != 0 && inRange) {
            candidate = hero.leftTarget;
        } else {

            candidate = hero.rightTarget;
        }
        if (candidate != null && alive != 0 && MathUtil.distance(hero.posX - candidate.posX, hero.posY - candidate.posY) <= MathUtil.distance(hero.posX - this.posX, hero.posY - this.posY)) {
            return;
        }
        if (left != 0 && alive != 0 && inRange) {
            hero.leftTarget = this;
        } else if (alive != 0) {

            hero.rightTarget = this;
        }
    }

    // walks a ray from the box centre; returns the first actor hit or null when blocked or off screen
    public final Actor castRay(int dirX, int dirY, boolean flag, int lineColor, int orientation) {
        if (dirX == 0 && dirY == 0) {
            return null;
        }
        computeBox(1, boxA);
        // Starts at the centre of box 1, in fixed point.
        int originX = boxA[0] + boxA[2] << 7;
        int originY = boxA[1] + boxA[3] << 7;
        int len = MathUtil.distance(dirX, dirY);
        // Scales the direction to a reach of 512 pixels in fixed point, taking len as the vector's
        // length.
        int reachDx = (dirX << 8) / len << 9;
        int reachDy = (dirY << 8) / len << 9;
        int checkActors = 1;
        int endY = originY + reachDy;
        int endX = originX + reachDx;
        int curY = originY;
        int curX = originX;
        int stepX = 0;
        int stepY = 0;
        int lastCol = -1;
        int lastRow = -1;
        int hitId = -2;
        // Marches in steps of about 2 pixels; hitId stays -2 when the full length is walked
        // without stopping.
        int steps = Math.max(Math.abs(endX - curX), Math.abs(endY - curY)) / 2 >> 8;
        int top = Camera.cameraY;
        if (steps > 0) {
            stepX = (endX - curX) / steps;
            stepY = (endY - curY) / steps;
        }
        march: for (int n = 0; n < steps; n++) {
            int col = (curX >> 8) / 16;
            int row = (curY >> 8) / 16;
            if (col != lastCol || row != lastRow) {
                // Tile codes 10 and 17, or leaving a 240 by 288 pixel window from the camera's
                // top-left corner, stop the ray with -1.
                if (GameCanvas.spriteRenderer.map.tileAt(col, row) == 10
                        || GameCanvas.spriteRenderer.map.tileAt(col, row) == 17 || curX >> 8 <= Camera.cameraX
                        || curX >> 8 >= Camera.cameraX + 240 || curY >> 8 <= top || curY >> 8 >= Camera.cameraY + 288) {
                    hitId = -1;
                    break;
                }
                lastCol = col;
                lastRow = row;
            }
            if (checkActors != 0) {
                for (int index = GameCanvas.activeHead; index >= 0; index = GameCanvas.actorNext[index]) {
                    Actor other;
                    // Only actors with class flag 32 can be hit, and a hit needs the point inside
                    // their box 1.
                    if ((other = GameCanvas.actorSlots[index]).hasClassFlag(32) && other != this
                            && curX >= other.posX + (other.animation.cells[0] << 8)
                            && curX <= other.posX + (other.animation.cells[2] << 8)
                            && curY >= other.posY + (other.animation.cells[1] << 8)
                            && curY <= other.posY + (other.animation.cells[3] + 1 << 8)) {
                        hitId = other.actorId;
                        break march;
                    }
                }
            }
            curX += stepX;
            curY += stepY;
        }
        this.reachX = curX;
        this.reachY = curY;
        int result = hitId;
        // A blocked ray shows the marker animation, created once; any other result drops it.
        if (hitId == -1) {
            if (this.markAnim == null) {
                this.markAnim = new PlacedActor(GameData.spriteData[34]);
                this.markAnim.setAction(13);
            }
        } else {
            this.markAnim = null;
        }
        // The line is drawn three pixels thick: stacked sideways unless orientation is 2 or 3,
        // then stacked vertically.
        if (result != -2 && lineColor >= 0) {
            ScreenEffects.drawLine(lineColor, originX >> 8, originY >> 8, this.reachX >> 8, this.reachY >> 8);
            if (orientation != 2 && orientation != 3) {
                ScreenEffects.drawLine(lineColor, (originX >> 8) + 1, originY >> 8, (this.reachX >> 8) + 1, this.reachY >> 8);
                ScreenEffects.drawLine(lineColor, (originX >> 8) - 1, originY >> 8, (this.reachX >> 8) - 1, this.reachY >> 8);
            } else {
                ScreenEffects.drawLine(lineColor, originX >> 8, (originY >> 8) + 1, this.reachX >> 8, (this.reachY >> 8) + 1);
                ScreenEffects.drawLine(lineColor, originX >> 8, (originY >> 8) - 1, this.reachX >> 8, (this.reachY >> 8) - 1);
            }
        }
        if (result >= 0) {
            return GameCanvas.actorSlots[GameCanvas.actorToSlot[result]];
        }
        return null;
    }

    /**
     * Hits every active actor that has class flag 1, is alive, not stunned and carries the target
     * flag, when this actor's box 2 overlaps it. Each victim takes the damage on its next think.
     */
    public void attackTargets() {
        computeBox(2, boxA);
        if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
            if (!isAnimFinished()) {
                return;
            }
            for (int index = GameCanvas.activeHead; index != -1; index = GameCanvas.actorNext[index]) {
                Actor target = GameCanvas.actorSlots[index];
                if ((GameData.classFlags[target.classId] & 1) != 0 && target.stats[1] > 0 && target.stunTimer <= 0
                        && target.hasFlag(-2147483640) && overlapsWith(target)) {
                    addFlags(1073807360);
                    syncFrame();
                    target.addFlags(1082130432);
                    target.evaluateOption(this);
                }
            }
            return;
        }
    }

    /**
     * A chance roll at counters[chanceKey] percent spawns counters[spawnKey] once per doneKey.
     * When the roll fails, or spawnKey is -1, a particle may fire instead. Example:
     * counters[chanceKey] 30 spawns when randomBetween(0, 100) is at most 30.
     */
    public final void tryTrigger(int spawnKey, int chanceKey, int doneKey) {
        if (spawnKey == -1 || RandomUtil.randomBetween(0, 100) > this.counters[chanceKey]) {
            // A failed roll spawns the particle once per doneKey, or on every call when doneKey is
            // -1, and only when counters[25] is positive.
            if (doneKey == -1 || this.counters[doneKey] != 0) {
                if (doneKey == -1) {
                    if (this.counters[25] <= 0) {
                        return;
                    }
                    Particle.spawn(this.counters[25], GameData.spriteData[34], this.posX >> 8, this.posY >> 8,
                            this.counters[26]);
                }
                return;
            }
            this.counters[doneKey] = 1;
            if (this.counters[25] <= 0) {
                return;
            }
            Particle.spawn(this.counters[25], GameData.spriteData[34], this.posX >> 8, this.posY >> 8,
                    this.counters[26]);
            return;
        }
        if (this.counters[doneKey] == 0) {
            computeBox(2, boxA);
            if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
                this.counters[doneKey] = 1;
                if (this.counters[spawnKey] < 0) {
                    return;
                }
                Actor spawned;
                // The child appears at this x and the top of box 2, facing the same way, and
                // starts action 15.
                if ((spawned = spawn(this.counters[spawnKey], this.posX, boxA[1] << 8, facing() == -1)) != null) {
                    spawned.setAction(15);
                }
            }
        }
    }

    /**
     * Copies two properties into the counters that tryTrigger passes to Particle.spawn.
     */
    public final void setSoundCues(int paramKey, int effectKey) {
        this.counters[25] = getProperty(effectKey);
        this.counters[26] = getProperty(paramKey);
    }

    /**
     * Tests the pixel position against the camera rectangle widened by the margins on each side.
     */
    public final boolean isOutsideRoom(int marginX, int marginY) {
        int x = this.posX >> 8;
        int y = this.posY >> 8;
        if (x >= Camera.cameraRect[0] - marginX && x <= Camera.cameraRect[2] + marginX
                && y >= Camera.cameraRect[1] - marginY && y <= Camera.cameraRect[3] + marginY) {
            return false;
        }
        return true;
    }
}
