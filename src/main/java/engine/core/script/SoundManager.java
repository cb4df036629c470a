package engine.core.script;

import app.actor.AnimationData;
import engine.core.gfx.Animation;
import game.GameCanvas;
import game.RandomUtil;
import game.actor.Actor;
import game.data.GameData;
import game.view.Camera;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The script engine: the level's texts, its triggers and its event scripts, read from
 * /bin/script.bin. An actor of an event group checks its group's triggers each frame in play;
 * a trigger that fires starts its script in state 16, where run() steps the commands until one
 * hands the frame to another state (dialog, question, camera, scene, picture...). Coming back to
 * state 16 resumes the script after that command.
 *
 * A script is a byte array of commands: one opcode byte, then a fixed number of big-endian
 * shorts (ARGS). Jump targets are byte offsets into the same script. tools/genscript.py writes
 * the file (DataOutputStream):
 *
 * <pre>
 * s16 varCount, varCount x s8 variableKinds (2: reset on each level load), s16 switchCount
 * s16 levelCount, per level: s32 byte length of the block, then
 *   s16 textCount,    per text: UTF text, s16 n, n x s16 signs (charIndex, kind, arg triples)
 *   s16 triggerCount, per trigger: s16 group, condition, argument, script, switch (-1 none)
 *   s16 scriptCount,  per script: s16 length, length bytes of commands
 * </pre>
 *
 * A trigger belongs to the actors whose row [5] (event group) equals its group. Conditions: 0 the
 * hero's box meets the actor's, widened by argument pixels (it fires on entering); 1 the actor's
 * action became argument; 2 the actor died; 3 the actor appeared (was started). A trigger that
 * fires sets its switch, and a set switch keeps it from firing again.
 */
public final class SoundManager {

    /** END: the script is over, back to play (state 4). */
    private static final int END = 0;
    /** DIALOG kind, speaker, align, portrait, text: state 15. */
    private static final int DIALOG = 1;
    /** QUESTION q: state 18; the choice lands in GameData.questionAnswers[q]. */
    private static final int QUESTION = 2;
    /** IF_ANSWER q, answer, target: jumps when the question was answered so. */
    private static final int IF_ANSWER = 3;
    /** JUMP target. */
    private static final int JUMP = 4;
    /** SET_VAR var, value. */
    private static final int SET_VAR = 5;
    /** ADD_VAR var, value. */
    private static final int ADD_VAR = 6;
    /** IF_VAR var, value, target: jumps when the variable holds the value. */
    private static final int IF_VAR = 7;
    /** SET_SW switch, value. */
    private static final int SET_SW = 8;
    /** IF_SW switch, target: jumps when the switch is on. */
    private static final int IF_SW = 9;
    /** CAMERA x, y, speed: pans the view centre to world pixel x,y (speed 8.8, 0 = default), state 17. */
    private static final int CAMERA = 10;
    /** SCENE scene, focusActor: plays the level's cutscene, state 19. */
    private static final int SCENE = 11;
    /** PICTURE sprite, frame, text, transition: caption picture, state 30. */
    private static final int PICTURE = 12;
    /** PUZZLE: the push puzzle (state 31); it leaves to play, so the script ends here. */
    private static final int PUZZLE = 13;
    /** MOVE actor, dx, dy, speed, anim: slides the actor by dx,dy pixels (speed px per frame). */
    private static final int MOVE = 14;
    /** EFFECT actor, anim, loops, delay, afterAnim: plays an animation loops times (afterAnim -1 holds the last frame). */
    private static final int EFFECT = 15;
    /** WAIT: play runs until every move and effect has ended, then the script goes on. */
    private static final int WAIT = 16;
    /** SET_PROP actor, key, value: writes a row property (live actors take action, anim and position at once). */
    private static final int SET_PROP = 17;
    /** ACTIVATE actor: wakes it (clears row flag 2) and brings it in. */
    private static final int ACTIVATE = 18;
    /** SLEEP actor: puts it to sleep. */
    private static final int SLEEP = 19;
    /** SET_TILE layer, col, row, tile: changes a map tile, kept across level changes. */
    private static final int SET_TILE = 20;
    /** LEVEL level, x, y, dir: loads the level with the hero at x,y; the script resumes there. */
    private static final int LEVEL = 21;
    /** NAME_ENTRY var: the score (var + 100 a kill) goes to the name entry (26) and the ending. */
    private static final int NAME_ENTRY = 22;
    /** RANKING: the high-score table (25); it leaves to the main menu, so the script ends here. */
    private static final int RANKING = 23;

    /** Number of short operands of each opcode. */
    private static final byte[] ARGS = {0, 5, 1, 3, 1, 2, 2, 3, 2, 2, 3, 2, 4, 0, 5, 5, 0, 3, 1, 1, 4, 4, 1, 0};

    /** Trigger conditions. */
    private static final int ON_TOUCH = 0;
    /**
     * The ARGS array is indexed by opcode, so its order must match the opcode numbers. An opcode
     * past 23 throws.
     */
    private static final int ON_ACTION = 1;
    private static final int ON_DEATH = 2;
    private static final int ON_APPEAR = 3;

    public static boolean active;
    public static SoundManager runner;
    public static String[] texts;
    public static short[][] textSigns;
    public static int[] variables;
    public static byte[] variableKinds;
    public static int[] savedVariables;
    public static byte[] switches;
    /** The level's scripts. */
    public static byte[][] scripts;
    /** The level's triggers: {group, condition, argument, script, switch (-1: none)}. */
    public static short[][] triggers;
    public static int slideLocks;
    public static int effectLocks;
    public static boolean pickLocked;

    /** Per trigger: the hero met the actor at the last check (touch triggers fire on entry). */
    private static boolean[] touching;
    /** Actors started since their last trigger check. */
    private static Vector appeared = new Vector();
    /** Actors moved by the script since its last WAIT. */
    private static Vector movers = new Vector();
    /** A script changed map tiles this frame. */
    private static boolean tilesChanged;
    private static short[] actorBox = new short[4];
    private static short[] heroBox = new short[4];

    public boolean finished;
    /** A LEVEL command is loading the level where this script goes on. */
    private boolean changingLevel;
    private byte[] code;
    private int pc;

    private SoundManager(byte[] code) {
        this.code = code;
    }

    private static DataInputStream open() throws IOException {
        InputStream in = SoundManager.class.getResourceAsStream("/bin/script.bin");
        if (in == null) {
            throw new IOException("/bin/script.bin not found");
        }
        return new DataInputStream(in);
    }

    /**
     * Reads the header of script.bin: the variables with their kinds, and the switch count.
     */
    public static void init() {
        // The tables are empty before the file is read, so a missing or broken file leaves scripts
        // able to run with no variables or switches.
        variableKinds = new byte[0];
        variables = new int[0];
        savedVariables = new int[0];
        switches = new byte[0];
        DataInputStream in = null;
        try {
            in = open();
            int count = in.readShort();
            variableKinds = new byte[count];
            in.readFully(variableKinds);
            variables = new int[count];
            savedVariables = new int[count];
            switches = new byte[in.readShort()];
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
        }
        // Any script that was running is dropped, along with its locks.
        runner = null;
        pickLocked = false;
        slideLocks = 0;
        effectLocks = 0;
    }

    /**
     * Reads the level's block of script.bin: texts with their signs, triggers and scripts.
     */
    public static void loadLevel(int level) {
        // The tables start empty, so a level beyond the file's last one has no texts, triggers or
        // scripts.
        texts = new String[0];
        textSigns = new short[0][];
        triggers = new short[0][];
        scripts = new byte[0][];
        DataInputStream in = null;
        try {
            in = open();
            // This passes the header: one kind byte per variable, then the switch count.
            GameData.skip(in, in.readShort());
            in.readShort();
            int levels = in.readShort();
            // The count stops at the file's level count, so a missing level reads nothing instead
            // of failing.
            for (int i = 0; i < level && i < levels; i++) {
                GameData.skip(in, in.readInt());
            }
            if (level < levels) {
                in.readInt();
                int count = in.readShort();
                texts = new String[count];
                textSigns = new short[count][];
                for (int i = 0; i < count; i++) {
                    texts[i] = in.readUTF();
                    textSigns[i] = GameData.readShorts(in, in.readShort());
                }
                count = in.readShort();
                triggers = new short[count][];
                for (int i = 0; i < count; i++) {
                    // Five shorts per trigger: group, condition, argument, script, switch.
                    triggers[i] = GameData.readShorts(in, 5);
                }
                count = in.readShort();
                scripts = new byte[count][];
                for (int i = 0; i < count; i++) {
                    scripts[i] = new byte[in.readShort()];
                    in.readFully(scripts[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partly read level is thrown away, so no half-filled table is used.
            texts = new String[0];
            textSigns = new short[0][];
            triggers = new short[0][];
            scripts = new byte[0][];
        } finally {
            close(in);
        }
        // All flags start false, so a hero who already stands inside a touch area fires it at the
        // first check.
        touching = new boolean[triggers.length];
        // Both lists hold actors of the level being left.
        appeared.removeAllElements();
        movers.removeAllElements();
        slideLocks = 0;
        effectLocks = 0;
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static boolean hasSlides() {
        return slideLocks > 0;
    }

    public static boolean hasEffects() {
        return effectLocks > 0;
    }

    /**
     * The live actor of a level actor id, or null when it is not active.
     */
    public static Actor findActor(int actorId) {
        if (actorId < 0 || GameCanvas.actorToSlot == null || actorId >= GameCanvas.actorToSlot.length) {
            return null;
        }
        short slot = GameCanvas.actorToSlot[actorId];
        // A negative slot means the actor is not active.
        if (slot < 0) {
            return null;
        }
        return GameCanvas.actorSlots[slot];
    }

    /**
     * Called when an actor starts (Actor.reset): an actor of an event group gets one "appear"
     * check at its next trigger check.
     */
    public static void enqueueActor(Actor actor) {
        if (actor == GameCanvas.hero) {
            // The hero starts when play starts anew: a new game, a loaded game, a continue after
            // death or a level change. Only a level change keeps the script that made it.
            if (runner != null && !runner.changingLevel) {
                runner = null;
                pickLocked = false;
                movers.removeAllElements();
            }
            return;
        }
        // Only event-group actors are queued. contains() keeps an actor that starts twice before
        // its check from being queued twice.
        if (actor.group >= 0 && !appeared.contains(actor)) {
            appeared.addElement(actor);
        }
    }

    /**
     * Checks the triggers of the actor's event group. The first one that fires spends its switch
     * and starts its script. An actor whose triggers are all spent stops checking (removed).
     */
    public static void registerActor(Actor actor) {
        // The appear mark is taken before the early return. An actor that appears while the hero
        // has no health therefore gets no appear check later.
        boolean appearedNow = appeared.removeElement(actor);
        // No trigger fires while the hero's stats[1] is 0 or less.
        if (triggers == null || GameCanvas.hero.stats[1] <= 0) {
            return;
        }
        boolean live = false;
        for (int i = 0; i < triggers.length; i++) {
            short[] trigger = triggers[i];
            if (trigger[0] != actor.group) {
                continue;
            }
            // A trigger with switch -1 is never spent, so it fires every time its condition holds.
            if (trigger[4] >= 0 && switches[trigger[4]] != 0) {
                continue;
            }
            // Any unspent trigger keeps the actor checking, even one that does not fire now.
            live = true;
            boolean fire = false;
            switch (trigger[1]) {
                case ON_TOUCH: {
                    boolean meets = heroMeets(actor, trigger[2]);
                    fire = meets && !touching[i];
                    // The flag changes only while the trigger is checked, and a fire needs a check
                    // where the hero was not met before.
                    touching[i] = meets;
                    break;
                }
                case ON_ACTION:
                    // This fires only in the check where stats[25] holds the argument and
                    // stats[26] does not.
                    fire = actor.stats[25] == trigger[2] && actor.stats[26] != trigger[2];
                    break;
                case ON_DEATH:
                    // stats[2] (max health) is 0 until the actor has set its health
                    fire = actor.stats[2] > 0 && actor.stats[1] <= 0;
                    break;
                case ON_APPEAR:
                    fire = appearedNow;
                    break;
            }
            if (fire) {
                if (trigger[4] >= 0) {
                    switches[trigger[4]] = 1;
                }
                if (trigger[1] == ON_DEATH) {
                    // The actor stops checking, so its death cannot fire again.
                    actor.removed = true;
                }
                // Only the first trigger that fires starts a script. Later triggers of the group
                // wait for the next check.
                runner = new SoundManager(scripts[trigger[3]]);
                // pickLocked stays set until finish() ends the script.
                pickLocked = true;
                GameCanvas.setState(16);
                return;
            }
        }
        if (!live) {
            actor.removed = true;
        }
    }

    /**
     * Whether the hero's box meets the actor's box (its sprite box, or its row box when it has no
     * sprite), widened by margin pixels on each side.
     */
    private static boolean heroMeets(Actor actor, int margin) {
        if (actor.animation != null) {
            // actorBox and heroBox are shared buffers, so this method must not run for two actors
            // at once.
            actor.computeBox(1, actorBox);
        } else if (actor.actorId >= 0) {
            Actor.loadBoundingBox(actor.actorId, actorBox);
        } else {
            return false;
        }
        // A negative margin shrinks the box instead of widening it.
        actorBox[0] -= margin;
        actorBox[1] -= margin;
        actorBox[2] += margin;
        actorBox[3] += margin;
        GameCanvas.hero.computeBox(1, heroBox);
        return RandomUtil.boxesOverlap(actorBox, heroBox);
    }

    /**
     * Runs each frame of state 16: steps the current script until a command hands the frame to
     * another state. A script that has ended returns to play.
     */
    public static void run() {
        active = true;
        SoundManager script = runner;
        // A pc at or past the end means the script has already finished.
        if (script == null || script.pc >= script.code.length) {
            finish(4);
            return;
        }
        script.finished = false;
        // LEVEL sets this flag during the loop below. The hero's start inside that step therefore
        // keeps the script, and the next run clears the flag.
        script.changingLevel = false;
        // The loop goes on while the state stays 16. Every path through a script must reach END or
        // a command that changes the state.
        while (GameCanvas.gameState == 16 && !script.finished) {
            script.step();
        }
        if (tilesChanged) {
            // The map view keeps drawn tiles in its buffer: draw the view anew.
            tilesChanged = false;
            GameCanvas.spriteRenderer.updateView(Camera.cameraX, Camera.cameraY, true);
        }
    }

    /**
     * Ends the script: triggers may fire again, and the game goes to the given state.
     */
    private static void finish(int state) {
        if (runner != null) {
            runner.finished = true;
            // Moving pc to the end makes a later run finish at once.
            runner.pc = runner.code.length;
        }
        pickLocked = false;
        GameCanvas.setState(state);
    }

    private int arg(int i) {
        int at = this.pc + 1 + i * 2;
        // The high byte is signed, so the bytes 0xFF 0xFE give -2.
        return (short) ((this.code[at] << 8) | (this.code[at + 1] & 0xff));
    }

    private void step() {
        // The opcode is a signed byte, and one above 127 gives a negative index that throws.
        int op = this.code[this.pc];
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        int e = 0;
        int count = ARGS[op];
        if (count > 0) a = arg(0);
        if (count > 1) b = arg(1);
        if (count > 2) c = arg(2);
        if (count > 3) d = arg(3);
        if (count > 4) e = arg(4);
        // pc moves past the operands before the command runs. Jumps then overwrite it, and a state
        // change resumes at the next command.
        this.pc += 1 + count * 2;
        switch (op) {
            case END:
                finish(4);
                break;
            case DIALOG:
                GameCanvas.sceneKind = (short) a;
                GameCanvas.speakerId = (short) b;
                GameCanvas.alignMode = (short) c;
                GameCanvas.portraitId = (short) d;
                GameCanvas.textIndex = (short) e;
                GameCanvas.setState(15);
                break;
            case QUESTION:
                GameCanvas.questionIndex = (byte) a;
                GameCanvas.setState(18);
                break;
            case IF_ANSWER:
                if (GameData.questionAnswers[a] == b) {
                    this.pc = c;
                }
                break;
            case JUMP:
                this.pc = a;
                break;
            case SET_VAR:
                variables[a] = b;
                break;
            case ADD_VAR:
                variables[a] += b;
                break;
            case IF_VAR:
                if (variables[a] == b) {
                    this.pc = c;
                }
                break;
            case SET_SW:
                switches[a] = (byte) b;
                break;
            case IF_SW:
                if (switches[a] != 0) {
                    this.pc = b;
                }
                break;
            case CAMERA:
                // World pixels become 8.8 fixed point.
                GameCanvas.cameraX = a << 8;
                GameCanvas.cameraY = b << 8;
                GameCanvas.panSpeed = c;
                GameCanvas.setState(17);
                break;
            case SCENE:
                GameCanvas.sceneIndex = a;
                GameCanvas.focusSlot = b;
                GameCanvas.focusActor = GameCanvas.getOrActivateActor(b);
                GameCanvas.sceneFrame = -1;
                GameCanvas.setState(19);
                break;
            case PICTURE:
                if (GameCanvas.animData[a] == null) {
                    // The picture goes to the canvas's own tables; play keeps drawing with the
                    // level's strips.
                    Animation[] parts = AnimationData.partStates;
                    AnimationData.load("/bin/animation.bin", new int[]{a}, GameCanvas.animData, GameCanvas.animations);
                    AnimationData.partStates = parts;
                }
                GameCanvas.spriteIndex = (short) a;
                GameCanvas.spriteFrame = (short) b;
                GameCanvas.textIndex = (short) c;
                GameCanvas.transitionKind = (short) d;
                GameCanvas.setState(30);
                break;
            case PUZZLE:
                finish(31);
                break;
            case MOVE:
                move(GameCanvas.getOrActivateActor(a), b, c, d, e);
                break;
            case EFFECT: {
                Actor actor = GameCanvas.getOrActivateActor(a);
                actor.nextAction = b;
                actor.effectTimer = c;
                actor.delay = d;
                actor.deathAction = e;
                // A non-negative afterAnim sets the actor's loop flag.
                actor.loop = e >= 0;
                actor.effectActive = true;
                // One lock per effect. WAIT holds until the count returns to 0.
                effectLocks++;
                break;
            }
            case WAIT:
                if (slideLocks > 0 || effectLocks > 0) {
                    // Stays on WAIT: play runs the moves and effects, and GameCanvas comes back
                    // to state 16 when the last one of a kind ends.
                    this.pc--;
                    this.finished = true;
                    GameCanvas.setState(4);
                } else {
                    // Once every slide has ended, the moved actors' velocities are zeroed so none
                    // keeps drifting.
                    for (int i = 0; i < movers.size(); i++) {
                        Actor actor = (Actor) movers.elementAt(i);
                        actor.velX = 0;
                        actor.velY = 0;
                    }
                    movers.removeAllElements();
                }
                break;
            case SET_PROP: {
                // The row is written first, so the value holds even when the actor is not live.
                Actor.setPropertyOf(a, (short) b, c);
                Actor actor = findActor(a);
                if (actor != null) {
                    switch (b) {
                        case 3:
                            actor.setAction(c);
                            break;
                        case 7:
                            actor.setAnimation(c);
                            break;
                        case 8:
                            // The position is given in pixels and stored in 8.8.
                            actor.posX = c << 8;
                            break;
                        case 9:
                            actor.posY = c << 8;
                            break;
                    }
                }
                break;
            }
            case ACTIVATE:
                // Bit 2 of row property 2 is cleared, keeping the row's other bits.
                Actor.setPropertyOf(a, (short) 2, GameData.actorData[2 + GameData.actorOffsets[a]] & ~2);
                GameCanvas.getOrActivateActor(a);
                break;
            case SLEEP: {
                Actor actor = findActor(a);
                if (actor != null) {
                    actor.sleep(false);
                } else {
                    // An actor that is not live gets the sleep bit set in its row.
                    Actor.setPropertyOf(a, (short) 2, GameData.actorData[2 + GameData.actorOffsets[a]] | 2);
                }
                break;
            }
            case SET_TILE:
                // The key packs the column above the low 12 bits, with the row below: column 3,
                // row 5 gives 12293. This holds only for rows below 4096.
                GameCanvas.storeActorState(1, GameCanvas.levelIndex, b << 12 | c, new short[]{(short) a, (short) d});
                GameCanvas.spriteRenderer.map.setTile(a, b, c, d);
                tilesChanged = true;
                break;
            case LEVEL:
                // The flag must be set before spawnAt, so that the hero's start keeps this script.
                this.changingLevel = true;
                GameCanvas.spawnAt(a, b, c, d, false);
                break;
            case NAME_ENTRY:
                // Each kill in killCounts[1] adds 100: a variable of 350 and 4 kills give 750.
                GameCanvas.scoreValues[4] = variables[a] + GameCanvas.killCounts[1] * 100;
                finish(26);
                break;
            case RANKING:
                finish(25);
                break;
        }
    }

    /**
     * Starts a slide of dx,dy pixels at speed pixels a frame; GameCanvas runs it in play and
     * releases the lock at its end.
     */
    private static void move(Actor actor, int dx, int dy, int speed, int anim) {
        if (dx != 0) {
            // Facing changes only when there is a sideways move, so a purely vertical slide keeps
            // it.
            actor.setDirection(dx < 0 ? -1 : 1);
        }
        if (anim >= 0) {
            actor.setAnimation(anim);
        }
        // Speed in pixels per frame becomes 8.8 velocity, so speed 2 gives 512. The slide distance
        // is kept in 8.8 as well: dx -40 gives 10240.
        actor.velX = dx == 0 ? 0 : (dx < 0 ? -speed : speed) << 8;
        actor.velY = dy == 0 ? 0 : (dy < 0 ? -speed : speed) << 8;
        // Acceleration is cleared so the slide keeps a constant speed.
        actor.accX = 0;
        actor.accY = 0;
        actor.slideX = Math.abs(dx) << 8;
        actor.slideY = Math.abs(dy) << 8;
        actor.moving = true;
        // One lock per slide, released by GameCanvas when the slide ends.
        slideLocks++;
        movers.addElement(actor);
    }
}
