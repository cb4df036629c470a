/*
 * Runs the player-controlled actor. Each frame think() first reacts to a pending hit flag or to
 * death. It then advances the combo input window and dispatches on the current action number to a
 * chain of try* handlers, which read InputState and switch action and animation. It ends with
 * physics, camera clamping and the alert countdown. onUpdate() attaches the hero to other actors
 * and releases it through ridingOn, while paint() and paintHud() draw the sprite, the alert marker
 * and the bonus counter. Combo tables, the alert, bonus, boost and blocked state, and the loaded
 * images are static, so every Hero instance shares them.
 */
package game.actor;

import engine.core.audio.MusicPlayer;
import app.actor.PlacedActor;
import game.Config;
import game.GameCanvas;
import game.RandomUtil;
import game.data.GameData;
import game.input.InputState;
import game.save.SaveStore;
import game.view.Camera;
import game.view.ScreenEffects;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Hero extends Actor implements Steerable {
    Actor leftTarget;
    Actor rightTarget;
    /**
     * Set while key 1024 is held in tryActivateBoost and cleared when it is released, either there
     * or in the action-30 branch of think, which then returns to idle.
     */
    public static boolean boostActive;
    public static final int[][][] costTable;

    /**
     * Three rows of two levels: initNewGame zeroes them, load reads them row by row and copyFrom
     * copies exactly 3 by 2, so the shape set in the instance initializer must stay as it is.
     */
    public short[][] skillLevels;
    /**
     * Read from the save as a full int; while it is above zero, the boost action switches menu
     * button 4 from action 9 to action 8.
     */
    public int skillPoints;
    /**
     * Becomes true on the fifth qualifying hit counted in triggerEvent and opens the window in
     * which key 16 starts tryMagicAttack; resetAlert clears it.
     */
    private static boolean alertActive;
    public static PlacedActor bonusSprite;
    /**
     * Frames left in the alert window: set to 50 when it opens and counted down in think; reaching
     * zero, or the death action, calls resetAlert.
     */
    private static int alertTimer;
    /**
     * Qualifying hits since the last resetAlert; it keeps counting during an alert, but only the
     * step from four to five has an effect.
     */
    private static int alertCounter;
    /**
     * Allows one mid-air move per airborne stretch in action 6: the first key-1 or pickSpeed press
     * sets it and only tryBlock clears it.
     */
    private static boolean blocked;
    /**
     * Frames left in which updateCombo still records the next combo key: 12 after each step, -1
     * once a key was taken, and counted down only while positive.
     */
    private int comboTimer;
    /**
     * Key code for each step of each combo; row i belongs to bit i of comboMask.
     */
    private static int[][] comboKeys;
    /**
     * Animation id for each step, parallel to comboKeys row by row and step by step.
     */
    private static int[][] comboSteps;
    private static int comboLength;
    /**
     * Bit i stays set while combo i can still continue; startCombo seeds it, and bits are cleared
     * as combos finish or lose out to another combo.
     */
    private static int comboMask;
    /**
     * Index of the next step, shared by every combo, so all enabled combos advance together.
     */
    private static byte comboIndex;
    /**
     * Row of the combo whose next key was seen, or -1; updateCombo sets it and continueCombo
     * consumes it.
     */
    private static int comboPending;
    /**
     * 0, 1 or 2, set by triggerEvent from the template type of the actor whose hit opened the
     * alert; it picks the animations in tryMagicAttack and onQteSuccess and how action 13 looks
     * for targets.
     */
    public int type;
    /**
     * Frames the bonus counter stays on screen; showBonus sets it to 10 and each paintHud call
     * counts it down by one.
     */
    private static int bonusTimer;
    /**
     * Number of showBonus calls since the counter last ran out; paintHud sets it back to 0 once
     * bonusTimer reaches 0.
     */
    private static int bonusCount;
    /**
     * Thirty glyphs: indices 0 to 9, 10 to 19 and 20 to 29 are three sets of the ten digits,
     * chosen by paintHud according to bonusTimer.
     */
    private static Image[] digitImages;
    private static Image[] bonusImages;

    /**
     * Restores the base state, then loads the static images and bonus sprite only on first use, so
     * later resets and further instances reuse them, and ends in idle action 0 with its column-0
     * animation.
     */
    public final void reset() {
        super.reset();
        moveFlags |= 16777217;
        applyGravityStep();
        if (digitImages == null) {
            digitImages = new Image[30];
            Image image = RandomUtil.loadImage("combo/LJSZ_2");
            image.getWidth();
            int index;
            // Each strip is cut into ten cells laid side by side, cell n starting at x = n * 25,
            // so digit 3 of the first set is the 25 by 25 square at x 75; the third strip uses
            // 21-pixel steps and 21 by 23 cells.
            for (index = 0; index < 10; ++index) {
                digitImages[index] = Image.createImage(image, index * 25, 0, 25, 25, 0);
            }
            image = RandomUtil.loadImage("combo/LJSZ_2");
            for (index = 10; index < 20; ++index) {
                digitImages[index] = Image.createImage(image, (index - 10) * 25, 0, 25, 25, 0);
            }
            image = RandomUtil.loadImage("combo/LJSZ_3");
            for (index = 20; index < 30; ++index) {
                digitImages[index] = Image.createImage(image, (index - 20) * 21, 0, 21, 23, 0);
            }
        }
        if (bonusImages == null) {
            bonusImages = new Image[1];
            bonusImages[0] = RandomUtil.loadImage("combo/LJWZ");
        }
        triggerAction(0, -1, true);
        if (bonusSprite == null) {
            // Created once with sprite data 41 and action 61; think animates it and paint draws it
            // above the hero only while the alert is active.
            bonusSprite = new PlacedActor(GameData.spriteData[41], 0, 0);
            bonusSprite.setAction(61);
        }
    }

    /**
     * Zeroes every skill level, taking the width of row 0 for every row, which fits the 3 by 2
     * shape.
     */
    public final void initNewGame() {
        for (int row = 0; row < skillLevels.length; ++row) {
            for (int col = 0; col < skillLevels[0].length; ++col) {
                skillLevels[row][col] = 0;
            }
        }
    }

    /**
     * Every stat is cleared to 0 before initStats(1) runs, so no value from a previous game
     * survives that initStats leaves alone.
     */
    public final void resetStats() {
        for (int index = 0; index < stats.length; ++index) {
            stats[index] = 0;
        }
        initStats(1);
    }

    /**
     * Applies the hero block of a save: stats, skill levels, soul points and position, as
     * SaveStore wrote them.
     */
    public final void load(byte[] data) {
        if (data == null) {
            return;
        }
        // The block is read strictly in this order: every stat as a short, the skill levels row by
        // row as shorts, the skill points as an int, then two shorts for setPosition. Java
        // evaluates arguments left to right, so the first of those shorts is the first argument.
        // Changing the order or a field width makes existing blocks read wrongly.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < stats.length; i++) {
                stats[i] = in.readShort();
            }
            for (int i = 0; i < skillLevels.length; i++) {
                for (int j = 0; j < skillLevels[i].length; j++) {
                    skillLevels[i][j] = in.readShort();
                }
            }
            skillPoints = in.readInt();
            // the hero's row keeps where it was saved: properties 8 and 9
            setPosition(in.readShort(), in.readShort());
        } catch (IOException e) {
            // A short or damaged block stops at the failing field: whatever was read before it is
            // already applied, the rest keeps its old values, and the error goes to Config.check.
            Config.check(false, "hero save: " + e);
        }
    }

    /**
     * Puts the save just read from the given record back on the hero.
     */
    public final void restore(int record) {
        // The record number is not read: the bytes come from SaveStore.data, which must already
        // hold the loaded save, and a null there leaves the hero unchanged.
        load(SaveStore.data);
    }

    public final void leaveScene() {
        pathId = -1;
    }

    /**
     * In the code screen think() does not run, so the hero's pose is advanced here. The hero's
     * stun (no damage taken) counts down here; the Hunter kinds count theirs down in think().
     */
    public final void move() {
        // State 29 is the one tryMagicAttack switches to; only then is the animation advanced
        // here, while updateStatus runs in every state.
        if (GameCanvas.gameState == 29) {
            animation.updateAnimation();
        }
        updateStatus();
    }

    /**
     * Copies position, the stats array up to this hero's own length, the skill points and the 3 by
     * 2 skill levels; action, animation and the static state stay as they are, and a null source
     * is ignored.
     */
    public final void copyFrom(Hero source) {
        if (source == null) {
            return;
        }
        posX = source.posX;
        posY = source.posY;
        System.arraycopy(source.stats, 0, stats, 0, stats.length);
        skillPoints = source.skillPoints;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 2; ++col) {
                skillLevels[row][col] = source.skillLevels[row][col];
            }
        }
    }

    /**
     * Bit 0 of moveFlags is set only for actions 0, 1, 2 and 30 while the hero rides nothing; any
     * other action clears it, and so does any action while ridingOn is set, e.g. action 1 on a
     * ridden actor. Every call resets defaultInput to 1547.
     */
    public final boolean setAction(int actionNo) {
        super.setAction(actionNo);
        if (actionNo != 1 && actionNo != 0 && actionNo != 2 && actionNo != 30 || ridingOn != null) {
            moveFlags &= -2;
        } else {
            moveFlags |= 1;
        }
        defaultInput = 1547;
        return true;
    }

    /**
     * Sets the action through setAction and clears hit; when the flag is true it also starts that
     * action's animation, mostly column 0 of its row in Steerable.actionIds. The sub argument is
     * never read, and actions without a case here, such as 3, 4 and 19, only change the action
     * number.
     */
    public final boolean triggerAction(int main, int sub, boolean action) {
        setAction(main);
        hit = false;
        if (action) {
            switch (main) {
                case 0:
                    setAnimation(Steerable.actionIds[0][0]);
                    break;
                case 1:
                    setAnimation(Steerable.actionIds[1][0]);
                    break;
                case 2:
                    setAnimation(Steerable.actionIds[2][0]);
                    break;

                case 5:
                    setAnimation(Steerable.actionIds[5][0]);
                    break;
                case 6:
                    setAnimation(Steerable.actionIds[6][1]);
                    break;

                case 9:
                    setAnimation(Steerable.actionIds[9][0]);
                    break;
                case 10:
                    // Action 10 uses column 1 of its row when the current pose is column 4 of row
                    // 6, otherwise column 0.
                    if (animId == Steerable.actionIds[6][4]) {
                        playAnimation(Steerable.actionIds[10][1], 8, -1);
                    } else {
                        playAnimation(Steerable.actionIds[10][0], 8, -1);
                    }
                    break;
                case 11:
                    setAnimation(Steerable.actionIds[11][0]);
                    break;
                case 12:
                    setAnimation(Steerable.actionIds[12][0]);
                    break;
                case 13:
                    setAnimation(Steerable.actionIds[13][0]);
                    break;
                case 14:
                    setAnimation(Steerable.actionIds[14][0]);
                    break;
                case 18:
                    setAnimation(Steerable.actionIds[18][0]);
                    break;
                case 22:
                    setAnimation(Steerable.actionIds[22][0]);
                    break;
                case 24:
                    animation.setFlag(10);
                    setAnimation(Steerable.actionIds[24][1]);
                    break;
                case 28:
                    setAnimation(Steerable.actionIds[28][0]);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Returns 8 when the argument differs from the hasFlag(-2147483647) test and 4 otherwise, so
     * pickStep(true) and pickStep(false) always give the two opposite keys and swap when that flag
     * changes; with the flag clear, true gives 8 and false gives 4.
     */
    private int pickStep(boolean flag) {
        return flag ^ hasFlag(-2147483647) ? 8 : 4;
    }

    /**
     * Same scheme with keys 64 and 32: with the flag clear, pickSpeed(true) is 64 and
     * pickSpeed(false) is 32. followBox tests the same flag to choose which edges of the two boxes
     * to line up.
     */
    private int pickSpeed(boolean flag) {
        return flag != hasFlag(-2147483647) ? 64 : 32;
    }

    /**
     * When the base class accepts the damage, stunTimer is set to 10; attackNearby never strikes
     * an actor whose stunTimer is above zero.
     */
    public final boolean takeDamage(int damage) {
        if (super.takeDamage(damage)) {
            stunTimer = 10;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Key 1024 held switches to action 30 with animation 38; think ignores the result, so the
     * try-calls after it in the same frame can still replace action 30.
     */
    private boolean tryActivateBoost() {
        if (InputState.held(1024)) {
            boostActive = true;
            setAction(30);
            setAnimation(38);
            return true;
        } else {
            boostActive = false;
            return false;
        }
    }

    /**
     * Holding pickStep(true) starts action 1 with its column-0 animation.
     */
    private boolean tryJump() {
        if (InputState.held(pickStep(true))) {
            triggerAction(1, -1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only during an alert and when key 16 was pressed, and needs more than 50 in stats[3].
     * With 51 it spends 50, leaving 1, puts the game in state 29 and the hero in action 29 with an
     * animation by type, and returns true. With exactly 50 it shows the floating text, ends the
     * alert, sets state 4 and returns false.
     */
    private boolean tryMagicAttack() {
        if (alertActive && InputState.pressed(16)) {
            if (stats[3] > 50) {
                stats[3] -= 50;
                GameCanvas.setState(29);
                setAction(29);
                stunTimer = 5;
                if ((type == 0) || (type == 2)) {
                    setAnimation(41);
                } else if (type == 1) {
                    setAnimation(44);
                }
                if (MusicPlayer.soundOn) {
                    MusicPlayer.play(5, 1);
                }
                return true;
            } else {
                addFloatingText(0, "魔法值不足", (byte) 1);
                resetAlert();
                GameCanvas.setState(4);
            }

            return false;
        }
        return false;
    }

    /**
     * Checked in priority order: key 1 starts action 6 with its column-1 animation; otherwise
     * pickSpeed(true) starts action 6 with column 3 without turning, and pickSpeed(false) does the
     * same after turning around.
     */
    private boolean tryMove() {
        if (InputState.pressed(1) || InputState.held(1)) {
            triggerAction(6, -1, true);
            return true;
        }
        if (InputState.pressed(pickSpeed(true)) || InputState.held(pickSpeed(true))) {
            triggerAction(6, -1, false);
            setAnimation(Steerable.actionIds[6][3]);
            return true;
        }
        if (InputState.pressed(pickSpeed(false)) || InputState.held(pickSpeed(false))) {
            flipHorizontal();
            triggerAction(6, -1, false);
            setAnimation(Steerable.actionIds[6][3]);
            return true;
        }

        return false;
    }

    /**
     * Key 2, pressed or held, enters action 9; both branches do the same.
     */
    private boolean trySpecial() {
        if (!InputState.pressed(2)) {
            if (InputState.held(2)) {
                triggerAction(9, -1, true);
                return true;
            }
        } else {
            triggerAction(9, -1, true);
            return true;
        }

        return false;
    }

    /**
     * Whenever climbing is false this succeeds at once, putting the hero in action 6 with
     * animation column 10 and hit set. So in every think branch that tests it first, the later
     * try-calls run only while climbing is true.
     */
    private boolean tryFollowDash() {
        if (!climbing) {
            hit = true;
            setAction(6);
            setAnimation(Steerable.actionIds[6][10]);
            return true;
        } else {
            // Positions are fixed point with 8 fractional bits and tiles are 16 pixels, so col and
            // row name the tile just under the hero's foot point; e.g. posY 0x5F00 is pixel 95,
            // plus 1 gives 96, which is row 6.
            int col = ((posX >> 8) / 16);
            int row = (((posY >> 8) + 1) / 16);
            if (action == 9) {
                if (GameCanvas.spriteRenderer.map.tileAt(col, row) == 17 && InputState.pressed(2)) {
                    loop = false;
                    // In action 9, pressing key 2 over tile type 17 moves the hero down by 4096,
                    // which is 16 pixels or one tile, and into the same action-6 state.
                    posY += 4096;
                    hit = true;
                    setAction(6);
                    setAnimation(Steerable.actionIds[6][10]);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Stance toggling runs first, so key 2048 works even without a shot. Key 16384 enters action 3
     * and runs a whole combo start at once: startCombo enables combo 0 in stance 0 and combo 1
     * otherwise, updateCombo sees the same press, and continueCombo plays step 0. In stance 0 that
     * is animation 24, with comboIndex left at 1 and comboTimer at 12.
     */
    private boolean tryShoot() {
        toggleStance();
        if (InputState.pressed(16384)) {
            setAction(3);
            startCombo(stats[20] == 0 ? 1 : 2);
            updateCombo();
            continueCombo();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Allocates an actor slot and then spawns into it by lastAllocIndex, so the two calls must
     * stay together. The effect appears at the hero's pixel x, at the hero's pixel y plus
     * animation.cells[1] minus 16, facing the same way.
     */
    private void spawnStanceEffect(int effectAction) {
        app.actor.Actor.allocActor(0);
        int px = (posX >> 8);
        int py = (posY >> 8) + animation.cells[1] - 16;
        app.actor.Actor.spawnActor(app.actor.Actor.lastAllocIndex, effectAction, px, py, facing());
    }

    /**
     * Key 2048 flips stats[20] between 0 and 1, sets menu button 3 to action 6 for 0 or 7 for 1,
     * and spawns effect 40 or 39 to match. The stance then picks the combo, the swing sound and
     * the mid-air and finishing animations.
     */
    private boolean toggleStance() {
        if (InputState.pressed(2048)) {
            stats[20] ^= 1;
            if (stats[20] == 0) {
                GameCanvas.menuButtons[3].setAction(6);
                spawnStanceEffect(40);
            } else {
                GameCanvas.menuButtons[3].setAction(7);
                spawnStanceEffect(39);
            }

            return true;
        }
        return false;
    }

    /**
     * Enters action 13 with an animation by type (33, 34 or 35); the first setAnimation(33) is
     * what stays for any type outside 0 to 2.
     */
    public final void onQteSuccess() {
        setAction(13);
        setAnimation(33);
        switch (type) {
            case 0:
                setAnimation(33);
                break;
            case 1:
                setAnimation(34);
                break;
            case 2:
                setAnimation(35);
                break;
        }
        if (MusicPlayer.soundOn) {
            MusicPlayer.play(4, 1);
        }
    }

    /**
     * Only while climbing: clears blocked, which re-arms the mid-air move of action 6, clears hit
     * and enters action 10.
     */
    private boolean tryBlock() {
        if (climbing) {
            blocked = false;
            hit = false;
            triggerAction(10, -1, true);
            return true;
        }
        return false;
    }

    /**
     * keyIndex is ORed into comboMask as a bit set, not used as an index: 1 enables combo 0, 2
     * enables combo 1 and -1 enables all. The step index and pending combo are reset, and the
     * first key has 12 frames.
     */
    private void startCombo(int keyIndex) {
        comboTimer = 12;
        comboPending = -1;
        comboMask = 0;
        if (keyIndex == -1) {
            comboMask = -1;
        } else {
            comboMask |= keyIndex;
        }
        comboIndex = 0;
    }

    // Picks the first combo whose next key was pressed and drops the combos that no longer match.
    private void updateCombo() {
        if (comboTimer <= 0) {
            return;
        }
        // Runs once per think frame, only while the window is open; the first match closes it by
        // setting -1 until continueCombo reopens it.
        comboTimer -= 1;
        for (int index = 0; index < comboLength; ++index) {
            if ((comboMask & 1 << index) != 0 && InputState.pressed(comboKeys[index][comboIndex])) {
                comboPending = index;
                for (int jndex = 0; jndex < comboLength; ++jndex) {
                    // A rival combo is dropped if its key for this step was not pressed, or if
                    // this step is already its last.
                    if (index != jndex && (comboMask & 1 << jndex) != 0
                            && (!InputState.pressed(comboKeys[jndex][comboIndex]) || comboIndex >= comboKeys[jndex].length - 1)) {
                        comboMask &= ~(1 << jndex);
                    }
                }
                comboTimer = -1;
                return;
            }
        }
    }

    /**
     * Only the first step plays unconditionally; later steps need flag 1073807360, which
     * attackNearby adds on contact and think removes after each step ends, so a combo chains only
     * while its steps keep landing. For combo 0 the steps are 24, 25 and 26; after 26 comboIndex
     * equals its length 3 and its bit is cleared.
     */
    private boolean continueCombo() {
        if (comboPending < 0) {
            return false;
        }
        if ((hasFlag(1073807360)) || comboIndex == 0) {
            setAnimation(comboSteps[comboPending][comboIndex]);
            comboTimer = 12;
            comboIndex += 1;
            if (comboIndex >= comboSteps[comboPending].length) {
                comboMask &= ~(1 << comboPending);
            }
            comboPending = -1;
            return true;
        }
        return false;
    }

    /**
     * Strikes with the hero's box 2: nothing happens when that box has zero width or height, or
     * while isAnimFinished() is false. Outside action 13 the swing sound follows the stance.
     */
    public final void attackNearby() {
        computeBox(2, Actor.boxA);
        if (Actor.boxA[0] == Actor.boxA[2] || Actor.boxA[1] == Actor.boxA[3]) {
            return;
        }
        if (!isAnimFinished()) {
            return;
        }
        if ((action != 13) && MusicPlayer.soundOn) {
            if (stats[20] == 0) {
                MusicPlayer.play(1, 1);
            } else {
                MusicPlayer.play(2, 1);
            }
        }
        // Walks the active actors through the activeHead/actorNext linked list without stopping at
        // the first hit, so one swing can strike several actors.
        int index = GameCanvas.activeHead;
        while (index != -1) {
            Actor other;
            other = GameCanvas.actorSlots[index];
            // An actor of template type 36 in animation 0 only gets a flag on overlap; the damage
            // test below is separate.
            if (GameData.templateTypes[other.classId] == 36 && other.animId == 0 && overlapsWith(other)) {
                other.addFlags(1074790400);
            }
            // A target must have class flag bit 1, positive stats[1], no stun left, the flag
            // tested here set, and an overlapping box.
            if ((GameData.classFlags[other.classId] & 1) != 0
                    && other.stats[1] > 0
                    && other.stunTimer <= 0
                    && other.hasFlag(-2147483640)
                    && overlapsWith(other)) {
                // Hits made during action 13 never count toward the alert.
                if ((action != 13)
                        && ((GameData.classFlags[other.classId] & 4) != 0)) {
                    triggerEvent(other);
                }
                // Marks the hero with the flag that continueCombo needs to chain the next step.
                addFlags(1073807360);
                syncFrame();
                other.addFlags(1082130432);
                other.evaluateOption(this);
            }
            index = GameCanvas.actorNext[index];
        }
    }

    /**
     * Counts qualifying hits; the fifth, while no alert runs, opens a 50-frame alert. Type then
     * comes from the struck actor's template type (51, 52, 55, 56 and 58 give 0; 53 and 57 give 1;
     * 70 gives 2; any other keeps the previous type). Type 0 sets menu button 0 to action 1, type
     * 1 sets button 1 to action 3, and anything else sets button 2 to action 5.
     */
    private void triggerEvent(Actor target) {
        ++alertCounter;
        if (!alertActive && alertCounter >= 5) {
            alertActive = true;
            alertTimer = 50;
            switch (GameData.templateTypes[target.classId]) {
                case 51:
                case 52:
                case 55:
                case 56:
                case 58:
                    type = 0;
                    break;
                case 53:
                case 57:
                    type = 1;
                    break;
                case 70:
                    type = 2;
                default:
                    break;
            }
            switch (type) {
                case 0:
                    GameCanvas.menuButtons[0].setAction(1);
                    break;
                case 1:
                    GameCanvas.menuButtons[1].setAction(3);
                    break;
                default:
                    GameCanvas.menuButtons[2].setAction(5);
                    break;
            }
        }
    }

    /**
     * The argument is not read; health goes up by a fixed 20, then clampHealth is applied.
     */
    public final void restoreHealth(int param) {
        stats[1] += 20;
        clampHealth();
    }

    /**
     * The argument is not read; stats[3] goes up by a fixed 20, then clampBars is applied.
     */
    public final void restoreMana(int param) {
        stats[3] += 20;
        clampBars();
    }

    /**
     * Puts buttons 0, 1 and 2 back on actions 0, 2 and 4, the partners of the 1, 3 and 5 set by
     * triggerEvent, and restarts the hit count from zero.
     */
    public static void resetAlert() {
        alertCounter = 0;
        alertActive = false;
        GameCanvas.menuButtons[0].setAction(0);
        GameCanvas.menuButtons[1].setAction(2);
        GameCanvas.menuButtons[2].setAction(4);
    }

    /**
     * Each call restarts the 10-frame display and adds one, so calls that come before the previous
     * display runs out add up.
     */
    public static void showBonus() {
        bonusTimer = 10;
        bonusCount++;
    }

    /**
     * Nothing is drawn until the second bonus of one display. Anchor 10 is Graphics.RIGHT |
     * Graphics.VCENTER, so each image is right-aligned at xPos, and xPos then moves left by its
     * width: label, units, tens, hundreds. Example: bonusCount 23 facing 1 draws the label ending
     * at x 240, then 3 to its left, then 2.
     */
    public final void paintHud(Graphics paint) {
        int xPos = 0;
        if (bonusTimer > 0 && bonusCount > 1) {
            xPos = facing() == 1 ? 240 : 100;
            paint.drawImage(bonusImages[0], xPos, 80, 10);
            xPos -= bonusImages[0].getWidth();
            // the digit set fades with the remaining display time
            if (bonusTimer > 8) {
                paint.drawImage(digitImages[bonusCount % 10], xPos, 80, 10);
                int decimal = bonusCount / 10 % 10;
                if (decimal > 0) {
                    xPos -= digitImages[0].getWidth();
                    paint.drawImage(digitImages[decimal], xPos, 80, 10);
                }
                int integer = bonusCount / 100;
                if (integer > 0) {
                    xPos -= digitImages[0].getWidth();
                    paint.drawImage(digitImages[integer], xPos, 80, 10);
                }
            } else if (bonusTimer > 6) {
                paint.drawImage(digitImages[10 + bonusCount % 10], xPos, 80, 10);
                int decimal = bonusCount / 10 % 10;
                if (decimal > 0) {
                    xPos -= digitImages[10].getWidth();
                    paint.drawImage(digitImages[decimal + 10], xPos, 80, 10);
                }
                int integer = bonusCount / 100;
                if (integer > 0) {
                    xPos -= digitImages[10].getWidth();
                    paint.drawImage(digitImages[integer + 10], xPos, 80, 10);
                }
            } else {
                paint.drawImage(digitImages[20 + bonusCount % 10], xPos, 80, 10);
                int decimal = bonusCount / 10 % 10;
                if (decimal > 0) {
                    xPos -= digitImages[20].getWidth();
                    paint.drawImage(digitImages[decimal + 20], xPos, 80, 10);
                }
                int integer = bonusCount / 100;
                if (integer > 0) {
                    xPos -= digitImages[20].getWidth();
                    paint.drawImage(digitImages[integer + 20], xPos, 80, 10);
                }
            }
        }
        // Counted down after drawing; the call that finds it at 0 clears the count, so the next
        // showBonus starts again from 1.
        if (bonusTimer > 0) {
            bonusTimer -= 1;
        } else if (bonusTimer == 0) {
            bonusCount = 0;
        }
    }

    /**
     * Skipped while moving is set. Actors with class flag 32 are tested for riding through
     * isTargetable, and other actors with class flag 16 are attached or released through
     * setTargetState.
     */
    public final void onUpdate() {
        if (moving) {
            return;
        }
        int index = GameCanvas.activeHead;
        Actor actor;
        while (index != -1) {
            if ((actor = GameCanvas.actorSlots[index]).hasClassFlag(32)) {
                // Actors for which isOutsideRoom(30, 30) holds are left out.
                if (actor.isOutsideRoom(30, 30)) {
                    index = GameCanvas.actorNext[index];
                    continue;
                }
                // the pending push is applied only while the contact is tested
                if (pendingJump != 0) {
                    pendingDx += pendingJump;
                }
                // updateMounted runs only when isTargetable reports that the hero rides something.
                if (actor != this && isTargetable(actor)) {
                    updateMounted();
                }
                // The push is taken back, so pendingDx is shifted only during the test: pendingDx
                // 0 with pendingJump 2048 is 2048 while tested and 0 afterwards.
                if (pendingJump != 0 && pendingDx != 0) {
                    pendingDx -= pendingJump;
                }
            } else if (actor != this && actor.hasClassFlag(16)) {
                actor.copyBox(1, Actor.boxB);
                if (!actor.climbing) {
                    GameCanvas.hero.setTargetState(2, actor);
                } else if (hitTestBox(actor.posX, actor.posY, Actor.boxB, 10)) {
                    setTargetState(1, actor);
                    // bumpMode keeps the directions within mask 6 that checkHitDirections reports
                    // for this contact.
                    bumpMode = checkHitDirections(actor, 6);
                    updateMounted();
                } else {
                    setTargetState(2, actor);
                }
            }
            index = GameCanvas.actorNext[index];
        }
    }

    /**
     * Template types 21, 23 and 29 count only a contact in direction bit 2, and types 32 and 37
     * one in bits 4 or 8 (mask 12). If the hero already rides this actor, it stays on until their
     * box-1 rectangles stop overlapping, which clears ridingOn and bumpMode. The result is whether
     * the hero rides anything at all, so it is true even while ridingOn points at a different
     * actor.
     */
    public final boolean isTargetable(Actor actor) {
        switch (GameData.templateTypes[actor.classId]) {
            case 21:
            case 23:
            case 29:
                if (ridingOn == actor && ridingOn != null) {
                    ridingOn.computeBox(1, Actor.boxA);
                    computeBox(1, Actor.boxB);
                    if (ridingOn == actor && !RandomUtil.boxesOverlap(Actor.boxA, Actor.boxB)) {
                        bumpMode = 0;
                        ridingOn = null;
                        return false;
                    }
                } else {
                    int hitMask;
                    if (((hitMask = checkHitDirections(actor, 2)) & 2) != 0) {
                        bumpMode = hitMask;
                        ridingOn = actor;
                        return true;
                    }
                }
                break;
            case 32:
            case 37:
                if (ridingOn == actor && ridingOn != null) {
                    ridingOn.computeBox(1, Actor.boxA);
                    computeBox(1, Actor.boxB);
                    if (ridingOn == actor && !RandomUtil.boxesOverlap(Actor.boxA, Actor.boxB)) {
                        bumpMode = 0;
                        ridingOn = null;
                        return false;
                    }
                } else {
                    int hitMask;
                    if (((hitMask = checkHitDirections(actor, 12)) & 12) != 0) {
                        bumpMode = hitMask;
                        ridingOn = actor;
                        return true;
                    }
                }
        }

        if (ridingOn != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mode 1 attaches to the actor and, when every condition below holds, starts the push action
     * 19 against it. Mode 2 detaches only if the given actor is the one ridden: it stops that
     * actor's velX and leaves action 19 for idle. Other modes do nothing.
     */
    private void setTargetState(int param, Actor actor) {
        switch (param) {
            case 1:
                // While the column-0 pose of action 19 is showing, ridingOn is not replaced.
                if (ridingOn == null || !ridingOn.equals(actor)) {
                    if (animId != Steerable.actionIds[19][0]) {
                        ridingOn = actor;
                    }
                }
                // The push starts only from actions 1 or 2, at exactly the same posY as the actor,
                // while climbing and touching neither wall nor floor.
                if (actor != null && canSee(actor) && (action == 1 || action == 2) && actor.hasClassFlag(16) && posY == actor.posY && climbing && !touchesWall && !touchesFloor) {
                    setAction(19);
                    setAnimation(Steerable.actionIds[19][0]);
                    followBox();
                }
                break;
            case 2:
                if (ridingOn != null && ridingOn.equals(actor)) {
                    ridingOn.velX = 0;
                    ridingOn = null;
                    if (action == 19) {
                        triggerAction(0, -1, true);
                        bumpMode = 0;
                    }
                }
                break;
        }
    }

    /**
     * Keeps the hero against the ridden actor. The actor takes the hero's velX, and the hero's
     * posX is set so that one edge of its box meets the opposite edge of the actor's box, the pair
     * chosen by the pickStep flag. The subtraction binds before the shift, so the pixel difference
     * is scaled by 256 into fixed point. Touching a wall outside the two action-19 poses releases
     * the actor instead.
     */
    private void followBox() {
        if (ridingOn == null) {
            Config.check(false, "m_relativeMisc is null(in followBox())");
            return;
        }
        ridingOn.velX = velX;
        ridingOn.copyBox(1, Actor.boxA);
        copyBox(1, Actor.boxB);
        if (hasFlag(-2147483647)) {
            if (touchesWall && animId != Steerable.actionIds[19][0] && animId != Steerable.actionIds[19][1]) {
                setTargetState(2, ridingOn);
            } else {
                posX = ridingOn.posX + (Actor.boxA[2] - Actor.boxB[0] << 8);
                if (velX != 0) {
                    // With a nonzero velX, this frame's horizontal speed is taken back out of the
                    // new posX.
                    posX -= velX;
                }
            }
        } else if (touchesWall && animId != Steerable.actionIds[19][0] && animId != Steerable.actionIds[19][1]) {
            setTargetState(2, ridingOn);
        } else {
            posX = ridingOn.posX + (Actor.boxA[0] - Actor.boxB[2] << 8);
            if (velX != 0) {
                posX -= velX;
            }
        }
    }

    /**
     * Returns true without doing anything when the base think() rejects the frame. Otherwise it
     * returns false only in game states 2 and 23, where physics, clamping and the alert countdown
     * are also skipped.
     */
    public final boolean think() {
        if (super.think()) {
            Hero hero = this;
            // Alive means positive stats[1] and not removed; action 4 is let through so the dying
            // animation can finish. A pending hit flag picks a reaction that fits the action
            // (column 9, 4, 8 or 3 of rows 6, 9, 24 and 18), any other action becomes action 5,
            // and the flag and attacking are cleared so the hit is handled only once.
            if (hero.stats[1] > 0 && !hero.removed || hero.action == 4) {
                if (hero.hasFlag(1074790400)) {
                    if (hero.action == 6) {
                        hero.setAnimation(Steerable.actionIds[6][9]);
                    } else if (hero.action == 9) {
                        hero.setAnimation(Steerable.actionIds[9][4]);
                    } else if (hero.action == 24) {
                        hero.setAnimation(Steerable.actionIds[24][8]);
                    } else if (hero.action == 18) {
                        hero.setAnimation(Steerable.actionIds[18][3]);
                    } else {
                        hero.setAction(5);
                        if (!hero.attacking) {
                            hero.setAnimation(Steerable.actionIds[5][0]);
                        }
                    }

                    hero.removeFlags(1074790400);
                    hero.attacking = false;
                }
            } else {
                // With no health left and not yet dying, the hero enters action 4; from then on
                // the branch above handles it.
                hero.setAction(4);
                hero.setAnimation(Steerable.actionIds[4][0]);
                hero.removeFlags(1074790400);
                hero.attacking = false;
            }
            Hero ah = this;
            // updateCombo runs before the action switch, so a key pressed during an attack
            // animation is recorded even on frames when continueCombo is not reached.
            ah.updateCombo();
            switch (ah.action) {
                case 0:
                    int standId = Steerable.actionIds[0][0];
                    ah.tryActivateBoost();
                    if (ScreenEffects.enabled) {
                        ScreenEffects.enabled = false;
                    }
                    // The short-circuit order sets priority: cast, dash, shot, magic attack.
                    // Steering is read only when none of them fires and the standing animation is
                    // showing. Turning with pickStep(false) uses up the frame; otherwise
                    // trySpecial is tried, and then tryMove and tryJump both run, so a jump key
                    // overrides a move in the same frame.
                    if (!ah.tryCast() && !ah.tryFollowDash() && !ah.tryShoot() && !ah.tryMagicAttack() && ah.animId == standId) {
                        ah.phase += ah.getMoveScale();
                        boolean turned;
                        if (!InputState.held(ah.pickStep(false)) && !InputState.pressed(ah.pickStep(false))) {
                            turned = false;
                        } else {
                            ah.flipHorizontal();
                            turned = true;
                        }
                        if (!turned && !ah.trySpecial()) {
                            ah.tryMove();
                            ah.tryJump();
                        }
                    }
                    break;
                case 1:
                    int runId = Steerable.actionIds[1][0];
                    int steadyId = Steerable.actionIds[1][1];
                    ah.tryActivateBoost();
                    // While the run animation plays, a held pickStep(true) keeps moving. With
                    // phase starting at 0 and move scale 1, releasing the key on the fifth frame
                    // goes straight to idle, or turns and restarts action 1 if pickStep(false) is
                    // held. Releasing on the twelfth frame, with phase at or past 10, plays the
                    // steady animation.
                    if (!ah.tryMove() && (!ah.tryFollowDash()) && !ah.tryCast() && !ah.tryShoot() && !ah.trySpecial()) {
                        if (ah.animId == runId) {
                            ah.phase += ah.getMoveScale();
                            if (InputState.held(ah.pickStep(true))) {
                                ah.tryMove();
                            } else {
                                if (ah.phase >= 10 * ah.getMoveScale()) {
                                    ah.phase = 0;
                                    ah.removeFlags(1077936128);
                                    ah.setAnimation(steadyId);
                                } else {
                                    if (InputState.held(ah.pickStep(false))) {
                                        ah.flipHorizontal();
                                        ah.triggerAction(1, -1, true);
                                    } else {
                                        ah.triggerAction(0, -1, true);
                                    }
                                }
                            }
                        } else if (ah.animId == steadyId && ah.animation.hasFlag(4)) {
                            ah.addFlags(1077936128);
                            ah.triggerAction(0, -1, true);
                        }
                    }
                    break;
                case 2:
                    ah.phase += ah.getMoveScale();
                    int clearId = Steerable.actionIds[2][0];
                    ah.tryActivateBoost();
                    // tryMove appears twice in the chain, the second only after the first returned
                    // false for the same input; once the clearId animation ends with no step key
                    // held, the hero goes idle.
                    if (!ah.tryFollowDash() && !ah.tryMove() && !ah.tryCast() && !ah.tryShoot() && !ah.trySpecial() && !ah.tryMove() && ah.animId == clearId) {
                        if (InputState.held(ah.pickStep(true))) {
                            ah.triggerAction(1, -1, true);
                        } else {
                            if (ah.animation.hasFlag(4)) {
                                ah.triggerAction(0, -1, true);
                            }
                        }
                    }
                    break;
                case 3:
                    // At each animation end the next combo step plays if one is pending and a hit
                    // landed, otherwise the hero idles. The hit flag is removed after that
                    // decision, so each further step needs a fresh hit, and attackNearby strikes
                    // on every frame of the step.
                    if (!ah.tryFollowDash() && !ah.tryCast() && !ah.tryMagicAttack()) {
                        if (ah.animation.hasFlag(4)) {
                            if (!ah.continueCombo()) {
                                ah.triggerAction(0, -1, true);
                            }
                            ah.removeFlags(1073807360);
                        }

                        ah.attackNearby();
                    }
                    break;
                case 4:
                    // When the dying animation ends, the game goes to state 23 with input cleared
                    // and killCounts[2] counts one more; state 23 then also stops physics below.
                    if (ah.animId == Steerable.actionIds[4][0] && ah.animation.hasFlag(4)) {
                        GameCanvas.setState(23);
                        InputState.clear();
                        GameCanvas.killCounts[2] += 1;
                    }
                    break;
                case 5:
                    if (ah.animation.hasFlag(4)) {
                        ah.triggerAction(0, -1, true);
                    }
                    break;
                case 6:
                    int continueId = Steerable.actionIds[6][1];
                    int doneId = Steerable.actionIds[6][2];
                    int fallId = Steerable.actionIds[3][3];
                    int airId = Steerable.actionIds[3][7];
                    int hurtId = Steerable.actionIds[6][3];
                    int dashId = Steerable.actionIds[6][6];
                    int damageId = Steerable.actionIds[6][4];
                    int lossId = Steerable.actionIds[6][5];
                    int blockId = Steerable.actionIds[6][9];
                    int landId = Steerable.actionIds[6][7];
                    // Stays false only while tryBlock has not taken over; when it has, the landing
                    // logic below is skipped.
                    boolean handled = false;
                    if (ah.hit) {
                        if (ah.tryBlock()) {
                            handled = true;
                        } else {
                            // a shot in mid-air replaces the steering for this frame
                            boolean shot = false;
                            if (ah.animId != fallId && ah.animId != airId && InputState.pressed(16384)) {
                                ah.removeFlags(1077936128);
                                if (ah.stats[20] == 0) {
                                    ah.setAnimation(fallId);
                                } else {
                                    ah.setAnimation(airId);
                                }

                                if (MusicPlayer.soundOn) {
                                    if (ah.stats[20] == 0) {
                                        MusicPlayer.play(1, 1);
                                    } else {
                                        MusicPlayer.play(2, 1);
                                    }
                                }

                                shot = true;
                            }

                            if (!shot) {
                                // blocked allows one of these mid-air moves per airborne stretch.
                                // Key 1 gives the column-6 animation; a pickSpeed key gives the
                                // column-5 animation with velX set to 2048 toward the facing side,
                                // after turning first for pickSpeed(false). Each keeps three
                                // quarters of velY, e.g. -2048 becomes -1536.
                                if (InputState.pressed(1) && !blocked) {
                                    blocked = true;
                                    ah.triggerAction(6, -1, false);
                                    ah.setAnimation(Steerable.actionIds[6][6]);
                                    ah.velY = ah.velY * 3 / 4;
                                } else if (!blocked && ah.hit) {
                                    if (InputState.pressed(ah.pickSpeed(true))) {
                                        blocked = true;
                                        ah.triggerAction(6, -1, false);
                                        ah.setAnimation(Steerable.actionIds[6][5]);
                                        ah.velY = ah.velY * 3 / 4;
                                        ah.velX = 2048 * ah.facing();
                                    } else {
                                        if (InputState.pressed(ah.pickSpeed(false))) {
                                            blocked = true;
                                            ah.triggerAction(6, -1, false);
                                            ah.setAnimation(Steerable.actionIds[6][5]);
                                            ah.flipHorizontal();
                                            ah.velY = ah.velY * 3 / 4;
                                            ah.velX = 2048 * ah.facing();
                                        }
                                    }
                                }

                                // Step keys queue pendingJump as 2048 toward the facing side
                                // (facing() << 11), but only with no horizontal speed and while
                                // riding nothing; pickStep(false) first turns around unless the
                                // hop animation is showing.
                                int hopId = Steerable.actionIds[3][3];
                                if (InputState.pressed(ah.pickStep(false))) {
                                    if (ah.animId != hopId) {
                                        ah.flipHorizontal();
                                    }

                                    if (ah.velX == 0 && ah.ridingOn == null) {
                                        ah.pendingJump = ah.facing() << 11;
                                    }
                                }

                                if (InputState.pressed(ah.pickStep(true)) || InputState.held(ah.pickStep(true))) {
                                    if (ah.velX == 0 && ah.ridingOn == null) {
                                        ah.pendingJump = ah.facing() << 11;
                                    }
                                }

                                // Without a mid-air move, while velY is positive accY grows by 256
                                // per frame until it equals 768 (0, 256, 512, 768). While velY is
                                // zero or negative and phase is within four frame steps, the
                                // column-1 and column-3 animations get -256 added to velY per
                                // frame with key 1 held, otherwise half of accY.
                                if (!blocked) {
                                    if (ah.velY > 0) {
                                        ah.accY = ah.accY != 768 ? ah.accY + 256 : 768;
                                    }

                                    if (ah.velY <= 0 && ah.phase < 4 * app.actor.Actor.getFrameStep()) {
                                        if (ah.animId == Steerable.actionIds[6][1]) {
                                            if (InputState.held(1)) {
                                                ah.velY += -256;
                                            } else {
                                                ah.velY += ah.accY >> 1;
                                            }
                                        } else if (ah.animId == Steerable.actionIds[6][3]) {
                                            if (InputState.held(1)) {
                                                ah.velY += -256;
                                            } else {
                                                ah.velY += ah.accY >> 1;
                                            }
                                        }
                                    }
                                }
                            }

                            // When hitAbove is set while velY is zero or negative, velY is
                            // negated.
                            if (ah.velY <= 0 && ah.hitAbove) {
                                ah.velY = -ah.velY;
                            }
                        }
                    }

                    if (!handled) {
                        // The column-1 animation switches to the landing animation as soon as velY
                        // is zero or positive.
                        if (ah.animId == continueId) {
                            if (ah.animId != Steerable.actionIds[6][0]) {
                                ah.hit = true;
                            }

                            if (ah.velY >= 0) {
                                ah.removeFlags(1077936128);
                                ah.setAnimation(landId);
                            }
                        } else {
                            if (ah.animId != hurtId && ah.animId != dashId && ah.animId != lossId) {
                                if (ah.animId == landId) {
                                    if (ah.animation.hasFlag(4)) {
                                        ah.removeFlags(1077936128);
                                        // continueId is compared as a value: an id of 0 leads to
                                        // doneId, any other to damageId.
                                        if (continueId == 0) {
                                            ah.setAnimation(doneId);
                                        } else {
                                            ah.setAnimation(damageId);
                                        }
                                    }
                                } else if (ah.animId == fallId || ah.animId == airId) {
                                    ah.attackNearby();
                                    if (ah.animation.hasFlag(4)) {
                                        ah.setAnimation(doneId);
                                    }
                                } else if (ah.animId == blockId) {
                                    if (ah.animation.hasFlag(4)) {
                                        ah.tryFollowDash();
                                    }

                                    ah.hit = true;
                                } else {
                                    ah.tryBlock();
                                }
                            } else {
                                if (ah.animId != Steerable.actionIds[6][0]) {
                                    ah.hit = true;
                                }

                                // The dash and column-5 animations stay until velY is no longer
                                // negative; the break leaves the switch early, but physics below
                                // still runs.
                                if (ah.animId == dashId || ah.animId == lossId) {
                                    if (ah.velY < 0) {
                                        break;
                                    }
                                    ah.removeFlags(1077936128);
                                    ah.setAnimation(landId);
                                }
                            }
                        }
                    }
                    break;
                case 9:
                    int specId = Steerable.actionIds[9][0];
                    int castId = Steerable.actionIds[9][1];
                    int castDoneId = Steerable.actionIds[9][2];
                    int attackId = Steerable.actionIds[9][4];
                    int finishId = Steerable.actionIds[9][5];
                    int shortId = Steerable.actionIds[9][7];
                    // The stance can change here too. In the specId pose, key 1 runs
                    // updateDirection and then idles with input cleared; otherwise pickStep(false)
                    // turns, key 16384 starts finishId, or finishId + 1 in stance 1, and releasing
                    // pickStep(true) plays shortId. Every other animation of this action returns
                    // to specId when it ends, and only the finishing ones strike.
                    ah.tryActivateBoost();
                    ah.toggleStance();
                    if (!ah.tryFollowDash() && !ah.tryMagicAttack()) {
                        if (ah.animId == castDoneId) {
                            if (ah.animation.hasFlag(4)) {
                                ah.setAnimation(specId);
                            }
                        } else if (ah.animId == castId) {
                            if (ah.animation.hasFlag(4)) {
                                // When castId ends, updateDirection decides from the terrain
                                // whether to stay in action 9, enter 22 or go idle.
                                ah.updateDirection();
                            }
                        } else if (ah.animId == specId) {
                            if (ah.animId == specId) {
                                ah.animation.clearFlag(1);
                            }

                            if (InputState.pressed(1)) {
                                ah.updateDirection();
                                ah.triggerAction(0, -1, true);
                                InputState.clear();
                            } else {
                                if (InputState.pressed(ah.pickStep(false))) {
                                    ah.flipHorizontal();
                                } else if (InputState.pressed(16384)) {
                                    // the second stance uses the following animation
                                    if (ah.stats[20] == 0) {
                                        ah.setAnimation(finishId);
                                    } else {
                                        ah.setAnimation(finishId + 1);
                                    }
                                } else if (InputState.wasReleased(ah.pickStep(true))) {
                                    ah.animation.clearFlag(1);
                                    ah.setAnimation(shortId);
                                }
                            }
                        } else if (ah.animId == attackId) {
                            if (ah.animation.hasFlag(4)) {
                                ah.setAnimation(specId);
                            }
                        } else if (ah.animId == finishId || ah.animId == finishId + 1) {
                            if (ah.animation.hasFlag(4)) {
                                ah.setAnimation(specId);
                            }

                            ah.attackNearby();
                        } else if (ah.animId == shortId) {
                            if (ah.animation.hasFlag(4)) {
                                ah.setAnimation(specId);
                            }
                        }
                    }
                    break;
                case 10:
                    ah.tryActivateBoost();
                    // Action 10 goes to idle only when every try fails and its animation has
                    // ended; tryFollowDash appears twice, the second only after the first failed.
                    if (!ah.tryFollowDash() && !ah.tryJump() && !ah.tryMove() && !ah.tryCast() && !ah.tryFollowDash() && !ah.tryShoot() && !ah.tryMagicAttack() && ah.animation.hasFlag(4)) {
                        ah.triggerAction(0, -1, true);
                    }
                    break;
                case 12:
                    if (!ah.tryJump() && !ah.tryMove() && !ah.tryFollowDash() && !ah.tryShoot() && !ah.tryMagicAttack()) {
                        // When the cast animation ends, the stun set by tryCast is cleared.
                        if (ah.animation.hasFlag(4)) {
                            ah.triggerAction(0, -1, true);
                            ah.stunTimer = 0;
                        }

                        // Horizontal motion stops when velX is zero or points the way the hero
                        // faces; backward motion is kept, e.g. facing 1 with velX -512 leaves -512
                        // and the hero keeps sliding.
                        if (ah.velX * ah.facing() >= 0) {
                            ah.accX = 0;
                            ah.velX = 0;
                        }
                    }
                    break;
                case 13:
                    if (!ah.tryFollowDash()) {
                        if (ah.animation.hasFlag(4)) {
                            if (!ah.continueCombo()) {
                                ah.triggerAction(0, -1, true);
                            }

                            ah.removeFlags(1073807360);
                        }

                        // stunTimer is held at 2 on every frame of action 13.
                        ah.stunTimer = 2;
                        if (ah.type == 0) {
                            ah.attackNearby();
                        } else {
                            // the other types hit every visible actor on screen
                            if (ah.isAnimFinished()) {
                                // Uses the same hit tests as attackNearby, but also requires the
                                // target's animation box, moved to its pixel position, to meet
                                // Camera.cameraRect, and flag -2147483616 to be clear. action is
                                // normally still 13 here, so triggerEvent is reached only when the
                                // lines above have already switched to idle.
                                for (int index = GameCanvas.activeHead; index != -1; index = GameCanvas.actorNext[index]) {
                                    Actor other;
                                    if ((other = GameCanvas.actorSlots[index]) != null && other.hasClassFlag(1)) {
                                        System.arraycopy(other.animation.cells, 0, Actor.boxA, 0, 4);
                                        RandomUtil.offsetBox(Actor.boxA, other.posX >> 8, other.posY >> 8);
                                        if (RandomUtil.boxesOverlap(Camera.cameraRect, Actor.boxA) && !other.hasFlag(-2147483616)) {
                                            if (GameData.templateTypes[other.classId] == 36 && other.animId == 0 && ah.overlapsWith(other)) {
                                                other.addFlags(1074790400);
                                            }

                                            if ((GameData.classFlags[other.classId] & 1) != 0 && other.stats[1] > 0 && other.stunTimer <= 0 && other.hasFlag(-2147483640) && ah.overlapsWith(other)) {
                                                if (ah.action != 13 && (GameData.classFlags[other.classId] & 4) != 0) {
                                                    ah.triggerEvent(other);
                                                }

                                                ah.addFlags(1073807360);
                                                ah.syncFrame();
                                                other.addFlags(1082130432);
                                                other.evaluateOption(ah);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // In the ready pose, holding key 4 while the hero's posX is greater than the
                    // ridden actor's, or key 8 while it is smaller, starts the push animation; the
                    // other direction goes idle, and followBox runs in both cases. Any other key
                    // press goes idle.
                    if (ah.animId == Steerable.actionIds[19][0]) {
                        if (InputState.held(4) || InputState.held(8)) {
                            boolean leftHeld = InputState.held(4);
                            boolean towardBox = leftHeld && ah.posX > ah.ridingOn.posX || !leftHeld && ah.posX < ah.ridingOn.posX;
                            if (towardBox) {
                                ah.setAnimation(Steerable.actionIds[19][2]);
                            } else {
                                ah.triggerAction(0, -1, true);
                            }

                            ah.followBox();
                        } else if (InputState.anyPressed()) {
                            ah.triggerAction(0, -1, true);
                        }
                    } else if (ah.animId == Steerable.actionIds[19][2]) {
                        ah.followBox();
                        // The push ends when the actor stops (velX 0) or the key for the facing
                        // side is let go: facing -1 needs key 4 held, facing 1 needs key 8. The
                        // hero then idles, is moved out of any boundary by resolveBoundary and
                        // loses its horizontal speed.
                        if (ah.ridingOn != null && (ah.velX == 0 || ah.animId == Steerable.actionIds[19][2] && (ah.facing() == -1 && !InputState.held(4) || ah.facing() == 1 && !InputState.held(8)))) {
                            ah.triggerAction(0, -1, true);
                            ah.computeBox(1, Actor.boxA);
                            ah.resolveBoundary(null, Actor.boxA);
                            ah.velX = 0;
                        }
                    }
                    break;
                case 23:
                    // When the column-0 animation ends, the hero returns to action 0 with the
                    // standing animation and moves down by 256, one pixel; animation flag 8 is
                    // cleared both before and after the switch.
                    if (ah.animId == Steerable.actionIds[23][0] && ah.animation.hasFlag(4)) {
                        ah.animation.clearFlag(8);
                        ah.updateMounted();
                        ah.setAction(0);
                        ah.playAnimation(Steerable.actionIds[0][0], 8, 3);
                        ah.posY += 256;
                        ah.animation.clearFlag(8);
                    }
                    break;
                case 29:
                    // While the magic attack runs, stunTimer is held at 4 and the animation is
                    // advanced once more here.
                    ah.stunTimer = 4;
                    ah.animation.updateAnimation();
                    break;
                case 30:
                    // Letting go of key 1024 ends the boost and returns to idle.
                    if (!InputState.held(1024)) {
                        boostActive = false;
                    }

                    if (!boostActive) {
                        ah.triggerAction(0, -1, true);
                    }

                    // With unspent skill points, menu button 4 changes from action 9 to action 8;
                    // any other action of that button is left as it is.
                    if (ah.skillPoints > 0 && GameCanvas.menuButtons[4].actionId == 9) {
                        GameCanvas.menuButtons[4].setAction(8);
                    }
            }

            // States 2 and 23 freeze physics, camera clamping and the alert timer, and make think
            // return false.
            if (GameCanvas.gameState != 2 && GameCanvas.gameState != 23) {
                updatePhysics();
                if (Camera.hasHardBounds) {
                    clampToBox(Camera.cameraRect);
                }

                if (alertActive) {
                    // The alert lasts 50 frames from triggerEvent, and dying ends it at once;
                    // bonusSprite animates only during an alert, the same condition under which
                    // paint draws it.
                    if (alertTimer > 0) {
                        --alertTimer;
                        if (alertTimer <= 0) {
                            resetAlert();
                        }

                        if (ah.action == 4) {
                            alertTimer = 0;
                            resetAlert();
                        }
                    }
                    bonusSprite.updateAnimation();
                }

                return true;
            }

            return false;
        }
        return true;
    }

    /**
     * The effect is drawn first, so the sprite covers it. During an alert, outside state 29, the
     * marker is centred on the hero's box 1 and placed 10 pixels above boxA[1]; the sum binds
     * before the shift, so a box from x 100 to 120 puts it at x 110.
     */
    public final void paint(Graphics g) {
        if (animation == null) {
            return;
        }
        paintEffect(g);
        animation.setPosition(posX >> 8, posY >> 8);
        animation.drawScrolled(g, null);
        if (GameCanvas.gameState != 29) {
            if (alertActive) {

                computeBox(1, Actor.boxA);
                bonusSprite.setX(Actor.boxA[0] + Actor.boxA[2] >> 1);
                bonusSprite.setY(Actor.boxA[1] - 10);
                bonusSprite.drawScrolled(g, null);
            }
        }
    }

    public final byte[][] getSaveSchema() {
        return new byte[][]{Actor.bodyFrames, new byte[0]};
    }

    /**
     * Picks what follows action 9 by scanning terrain with box 1 in the facing direction. If
     * hitAbove is then set, the hero stays in action 9. Otherwise the pose in column 8 of row 9
     * leads to action 22, restarted with playAnimation(animId, 1, 1), and any other pose leads to
     * idle.
     */
    private void updateDirection() {
        if (action == 15) {
            playAnimation(Steerable.actionIds[0][0], 8, -1);
        }
        if (animId == Steerable.actionIds[9][8]) {
            setAnimation(Steerable.actionIds[22][0]);
        } else {
            setAnimation(Steerable.actionIds[0][0]);
        }
        computeBox(1, Actor.boxA);
        scanTerrain(Actor.boxA, facing());
        if (hitAbove) {
            triggerAction(9, -1, true);
        } else if (animId == Steerable.actionIds[22][0]) {
            triggerAction(22, -1, true);
            playAnimation(animId, 1, 1);
        } else {
            triggerAction(0, -1, true);
        }
    }

    /**
     * Key 256, or pickStep(false) during an attack, enters action 12. stunTimer is set to the
     * duration of the new animation, and action 12 sets it back to 0 when that animation ends.
     */
    private boolean tryCast() {
        if (InputState.pressed(256) || action == 3 && InputState.pressed(pickStep(false))) {
            animation.clearFlag(15);
            triggerAction(12, -1, true);
            stunTimer = animation.getDuration(animId);
            return true;
        }
        return false;
    }

    static {
        // Costs indexed by type (0..2), then by row (0 or 1), then by level (0..5); the sixth
        // entries serve the top level 5: the bonus on reaching it and the cost line still drawn.
        costTable = new int[][][]{{{20, 40, 70, 100, 150, 150}, {100, 150, 250, 400, 500, 600}}, {{10, 20, 30, 40, 50, 50}, {50, 100, 200, 400, 500, 600}}, {{20, 40, 70, 100, 150, 150}, {5, 10, 20, 40, 60, 80}}};
        // Combo 0 is three presses of key 16384 playing animations 24, 25 and 26; combo 1 is a
        // single press playing 27. Rows of comboKeys and comboSteps must keep matching lengths,
        // and comboLength must stay within the 32 bits of comboMask.
        comboKeys = new int[][]{{16384, 16384, 16384}, {16384}};
        comboSteps = new int[][]{{24, 25, 26}, {27}};
        comboLength = comboKeys.length;
    }

    {
        // Every Hero starts with three rows of two zero levels, the shape that load and copyFrom
        // depend on.
        skillLevels = new short[][]{{0, 0}, {0, 0}, {0, 0}};
    }
}
