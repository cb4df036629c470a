/*
 * Runs the whole game on one full-screen canvas. A frame thread polls input about every 90 ms and
 * repaints, and paint both updates and draws the screen selected by gameState. Screens change only
 * through setState, which first frees what the old screen held and then builds the new one. Actors
 * live in 180 pooled slots chained into a doubly linked active list and a free list;
 * updateActorPhysics activates and deactivates level actors as the camera moves. Level loading is
 * stepped by advanceLoading while state 3 draws a progress screen, then rebuilds the level for a
 * new game, a loaded save or a spawnAt entry that replays savedStates. Menus, dialogs, a
 * high-score table with keypad name entry, a timed code sequence and a sliding tile puzzle run as
 * further states.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import engine.core.audio.MusicPlayer;
import engine.core.gfx.Animation;
import app.map.Input;
import app.map.MapView;
import app.actor.AnimationData;
import app.actor.PlacedActor;
import engine.core.math.MathUtil;
import engine.core.script.SoundManager;

import game.actor.Actor;
import game.actor.ActorScript;
import game.actor.Hero;
import game.actor.Hunter;
import game.actor.Particle;
import game.data.GameData;
import game.input.InputState;
import game.res.GameTexts;
import game.res.Styles;
import game.save.SaveStore;
import game.view.Camera;
import game.view.ScreenEffects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The constructor starts a thread on run(). The PlayerListener callback sets a player back to time
 * 0 at each end-of-media event, so it plays again.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    // Main gameplay fields
    public static Hero hero;
    /**
     * Current screen number. paint switches on it each frame, and only setState assigns it, after
     * running the exit code for the old value.
     */
    public static int gameState;
    /**
     * The state that was current before the last setState. Help, about, the music question and the
     * exit question return with setState(prevState), so they go back to whichever screen opened
     * them.
     */
    public static int prevState;
    /**
     * Stored by each paint call. Static helpers such as drawDigits, and screens that draw through
     * this field, then use the Graphics of the frame being painted.
     */
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean started = false;
    /**
     * Per-state frame count that every setState zeroes. The logo waits for 20 of these. The
     * loading screen reuses it as an angle in degrees, adding 4 each frame modulo 360.
     */
    private static int frameCounter;
    public static GameData resources;
    /**
     * Tile-map view for the current level. Loading step 90 builds it, and it must exist before
     * startNewGame, which calls its updateView.
     */
    public static MapView spriteRenderer;
    
    // UI fields
    private static Image[] dialogButtons;
    /**
     * Full-screen picture for the menu screen that is up. Most exit branches of setState null it,
     * so only one such picture is held at a time.
     */
    private static Image backgroundImage;
    /**
     * Set by the first key press on the main menu's title view. Until then state 2 shows only the
     * press-any-key prompt and ignores menu input. Nothing in this class sets it back to false.
     */
    private static boolean introShown;
    /**
     * True while the main menu shows the prompt that no save record exists; mask 8192 dismisses
     * it.
     */
    private static boolean confirmShown;
    private static String noSaveText;
    /**
     * True while the main menu asks whether starting at level 0 may delete the existing save. Its
     * first option deletes the game record before starting.
     */
    private static boolean exitConfirm;
    private static String newGameText;
    
    // Level loading fields
    private static int loadProgress;
    /**
     * Frames spent on the loading screen. The screen finishes only after at least 100 of them,
     * even if loading is already done; that is about nine seconds at the 90 ms frame pace.
     */
    private static int loadTicks;
    /**
     * Written by recordTime and read back by getStartTime.
     */
    private static long lastTime;
    
    // Camera fields
    public static int panSpeed;
    /**
     * Per-frame pan step in 8.8 fixed point, made by splitting panSpeed along the angle to the
     * target.
     */
    private static int cameraDeltaX;
    private static int cameraDeltaY;
    /**
     * Pan target for state 17. It is compared directly with panX and panY, so callers must give it
     * in the same 8.8 units: the pixel position shifted left by 8.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Current pan position in 8.8 fixed point. updateCamera shifts it right by 8 to get the pixel
     * centre it hands to Camera.
     */
    private static int panX;
    private static int panY;
    /**
     * Frames left in the pan. When it is 0, updateCamera switches to state 16.
     */
    private static int cameraSteps;
    /**
     * Tells the loading screen what to do once level data is ready. 0 starts fresh, 1 hands the
     * save record to the hero, and 2 enters through spawnAt, replaying savedStates.
     */
    private static byte pendingAction;
    private static int fadeCounter;
    
    // Help text fields
    private static String[] helpLines;
    /**
     * Number of help pages at 5 lines each, recomputed on every help frame from helpLines.
     */
    private static int helpPageCount;
    private static int helpPage;
    
    // UI state
    private static boolean backToMenu;
    /**
     * Set by hideNotify outside gameplay and the pause menu. While true, paint draws only a resume
     * prompt, and keyPressed ignores every key except mask 16384, which clears it.
     */
    public static boolean paused;
    /**
     * Images by index: 0 is the bottom bar, 1 and 2 are the fills for the two bars drawHud clips,
     * and 3 and 4 are the background and timer strip of the code-entry panel.
     */
    private static Image[] bottomImages;
    /**
     * Five HUD sprites. releaseLevel nulls the array, so states 4 and 15 rebuild it when they find
     * it null.
     */
    public static PlacedActor[] menuButtons;
    /**
     * Top-left corners of the two 30-pixel bars, which drawHud fills from the bottom up.
     */
    private static int hpBarX;
    private static int hpBarY;
    private static int mpBarX;
    private static int mpBarY;
    
    // Script/dialog execution fields
    public static short sceneKind;
    /**
     * Script parameters read when states 15 and 30 are entered. speakerId picks the actor that
     * text signs animate. alignMode 1 moves the portrait to x 200. portraitId -1 means no
     * portrait. textIndex selects the text and its sign table.
     */
    public static short speakerId;
    public static short alignMode;
    public static short portraitId;
    public static short textIndex;
    /**
     * Wipe used by state 30; only kind 0 has a branch in this class.
     */
    public static short transitionKind;
    /**
     * Animation slot loaded for state 30 and the action shown on its sprite. State 30's exit
     * unloads that one slot again.
     */
    public static short spriteIndex;
    public static short spriteFrame;
    /**
     * Actor found from speakerId. Sign kind 1 in the text sets its animation as that character is
     * drawn.
     */
    private static Actor dialogSpeaker;
    private static String currentText;
    /**
     * Number of three-short sign entries in textSigns.
     */
    private static int signCount;
    /**
     * Sign table for currentText, stored as triples: character index, sign kind, argument. Kind 0
     * breaks the line, 1 sets the speaker's animation to the argument minus 1, 2 switches to text
     * style argument, and 3 goes back to style 0.
     */
    private static short[] textSigns;
    /**
     * Colour each page starts in. updateSpeakerDialog copies savedColor into it when it turns a
     * page.
     */
    private static int textColor;
    private static int savedColor;
    /**
     * Window into the text for the current page. Drawing starts at dialogStart, and the draw
     * routines pull dialogEnd back to the first character that does not fit; the next page then
     * starts from there.
     */
    private static int dialogStart;
    private static int dialogEnd;
    
    // Dialog/menu state
    private static int[] dialogBox;
    /**
     * Option box of the question screen, in the same five-entry layout.
     */
    private static int[] dialogBoxSecond;
    /**
     * Frames without the advance key in sceneKind 2. After 18 of them the key mask is injected to
     * turn the page.
     */
    private static int idleTicks;
    public static int menuResult;
    /**
     * Selected row. updateSelection wraps it from the last row to 0 and from 0 to the last row.
     */
    private static int menuIndex;
    private static String[] menuItems;
    private static String dialogText;
    public static byte questionIndex;
    private static short[] dialogSigns;
    /**
     * Rows shown at once, total rows, and index of the first row shown. setMenuRange sets all
     * three and zeroes menuIndex.
     */
    private static byte menuVisible;
    private static byte menuMax;
    private static byte menuScroll;
    
    // More UI fields
    private static PlacedActor dialogSprite;
    /**
     * Stat panel images. Index 5 is a strip of 11 equal glyphs that drawNumberText reads.
     */
    private static Image[] statImages;
    private static PlacedActor selectSprite;
    /**
     * Stat row chosen on the panel, 0 to 2, wrapping at both ends.
     */
    private static int selectedStat;
    private static int panelX;
    private static int panelY;
    /**
     * Raw key code of the latest press. The name entry screen reads it for multi-tap letters.
     */
    private static int lastKey;
    /**
     * Keeps the frame loop in run going; once it is false, run ends the application.
     */
    private static boolean running;
    private static int[] animIndices;
    private static int[] unloadedSprites;
    /**
     * Level that was current before setNextLevel, or -1 before the first change. Loading step 1
     * unloads this level's sprite set unless it is -1.
     */
    private static int previousLevel;
    
    // Linked list indices for actors
    public static int levelIndex;
    /**
     * Next slot in whichever list a slot sits on, active or free; -1 ends a list. actorPrev holds
     * the previous slot in the same way.
     */
    public static int[] actorNext;
    private static int[] actorPrev;
    /**
     * First active slot, or -1 when none. Every per-actor loop walks from here through actorNext.
     */
    public static int activeHead;
    /**
     * First free slot. activateActor takes this one, and deactivateActor pushes released slots
     * back on the front.
     */
    private static int freeHead;
    /**
     * Links of the per-frame draw list that renderActors builds in layer order.
     */
    private static int[] drawNext;
    /**
     * Next slot to visit. It is read before the current actor runs, so an actor that leaves the
     * active list during its update does not break the walk.
     */
    public static int iterNext;
    
    /**
     * Maps a level actor id to its slot, or -1 while the actor is not active.
     */
    public static short[] actorToSlot;
    /**
     * For each level actor, the bits of the 256-pixel map cells its rectangle covers.
     * computeVisibleCells builds them, and they are tested against the camera's cells.
     */
    public static long[] actorRegionMask;
    /**
     * The 180 pooled actors. startNewGame fills every slot and puts the hero in slot 0.
     */
    public static Actor[] actorSlots;
    /**
     * Template type used when activateActor is called with a negative actor id. selectActor sets
     * it, and a successful creation sets it back to -1.
     */
    private static int pendingSpawnType;
    /**
     * Passed to the map view's updateView. It is true after startNewGame and false after the next
     * view update.
     */
    private static boolean firstFrame;
    
    // Scene fields
    public static int sceneIndex;
    public static int sceneFrame;
    public static int sceneTick;
    /**
     * Slot of the actor that resetCamera wakes when a scene ends. focusActor is the actor whose
     * property 16399 picks the scene's camera mode.
     */
    public static int focusSlot;
    public static Actor focusActor;
    
    // Level transition fields
    private static int spawnX;
    private static int spawnY;
    private static int spawnDirection;
    /**
     * Set by spawnAt. After a level load with action 2 it sends the game to the script state 16
     * rather than to gameplay.
     */
    private static boolean restoring;
    /**
     * Per-level changes kept across level loads. Keys are the decimal string of a packed int (see
     * storeActorState), and values are short arrays.
     */
    private static Hashtable savedStates;
    public static Image[] borderImages;
    /**
     * Selection arrows. Index 1 is a mirrored copy made in the constructor and is drawn to the
     * right of the chosen row.
     */
    private static Image[] arrowImages;
    /**
     * Entering state 7 stores playStart, and leaving it adds the elapsed time to playTime.
     * startNewGame sets playTime to the current time.
     */
    private static long playTime;
    private static long playStart;
    /**
     * Five counters. clearKillCounts zeroes the first four at each level start; index 4 is zeroed
     * only on the paths that start at level 0.
     */
    public static int[] killCounts;
    /**
     * Index 4 is the score that state 26 places into the rank table.
     */
    public static int[] scoreValues;
    private static boolean levelReady;
    /**
     * Typewriter progress: visible characters of the current line, total wrapped lines, pages of 3
     * lines, and the line and page being revealed. helpDone turns true once the last page is
     * confirmed.
     */
    private static int visibleChars;
    private static int totalLines;
    private static int pageCount;
    private static int lineIndex;
    private static int pageIndex;
    private static boolean helpDone;
    /**
     * Checkpoint copy of the level actor records. saveRuntimeState copies GameData.actorData into
     * it, so that array must not be longer than 6000 shorts.
     */
    private static short[] savedActorData;
    /**
     * Checkpoint of hero.stats, 38 entries, which the continue screen restores.
     */
    private static int[] savedStats;
    /**
     * Checkpoint of the three stat rows, each as {level, progress}.
     */
    private static short[][] savedSkillLevels;
    private static int savedSkillPoints;
    private static Image endgameImage;
    /**
     * High-score table of six rows. The insertion in state 26 keeps it in descending score order,
     * and every name starts as the same three letters.
     */
    public static String[] rankNames;
    public static int[] rankScores;
    /**
     * Row whose name is being edited, or -1 when no row is being named.
     */
    private static int rankSelected;
    private static StringBuffer nameBuffer;
    /**
     * Character of nameBuffer being edited; it wraps at both ends.
     */
    private static int nameCursor;
    private static int blinkTicks;
    /**
     * Glyph index of '0' in KEY_CHARS, which is 26. letterBase, the index of 'A', is 0.
     */
    private static int digitBase;
    private static int letterBase;
    /**
     * Glyph order of the font image: fontImages[i] draws KEY_CHARS.charAt(i), which is 26 letters
     * followed by 10 digits.
     */
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Characters reached by repeated presses of keypad keys 0 to 9, in cycle order.
     */
    private static final String[] keypadChars;
    /**
     * Last keypad digit pressed and, for each key, the position reached in its keypadChars cycle.
     * -1 means the next press gives the first character.
     */
    private static int lastKeyDigit;
    private static int[] keyCycle;
    /**
     * Font image, cut by loadFontImages into 36 cells of 10 by 10 pixels.
     */
    private static Image fontImage;
    private static Image[] fontImages;
    
    // Code entry fields
    private static String targetCode;
    private static String enteredCode;
    /**
     * Frames left to finish the code. It starts at 42, about 3.8 seconds at 90 ms per frame.
     */
    private static int codeTimer;
    /**
     * Digits needed per level index: 3 on level 0, rising to 6 from level 6 onward. Six is also
     * the number of buttons, and levelIndex must stay below the table's 13 entries.
     */
    private static int[] codeLengths;
    private static int codeLength;
    private static PlacedActor[] codeButtons;
    /**
     * codeWrong marks a timeout and codeEntered a wrong key. Each ends the sequence after its
     * button animation.
     */
    private static boolean codeWrong;
    private static boolean codeEntered;
    /**
     * Frames of the panel's slide-in (up to 7) and of its closing countdown (from 8).
     */
    private static int introTicks;
    private static int codeDoneTicks;
    private static boolean codeSuccess;
    /**
     * Top-left corner of the timer bar inside the code panel.
     */
    private static int progressX;
    private static int progressY;
    
    // Animation fields
    public static AnimationData[] animData;
    public static Animation[] animations;
    private static PlacedActor activeSprite;
    
    // Wipe transition fields
    private static int clipLeft;
    private static int clipTop;
    private static int clipWidth;
    private static int clipHeight;
    private static int stepCount;
    private static int stepTarget;
    private static int wipeMode;
    /**
     * Selects the 240 by 288 clip and the 288 step target.
     */
    private static boolean wideScreen;
    
    // Puzzle/minigame fields
    private static Image[] numberImages;
    private static Image arrowImage;
    private static int[][] puzzleGrid;
    private static int[][] puzzleTarget;
    private static Image puzzleImage;
    private static Graphics puzzleGraphics;
    /**
     * The sixteen border cells in cursor order, each with the column in the high byte and the row
     * in the low byte; puzzleCursor indexes it.
     */
    private static short[] puzzleOrder;
    private static short puzzleCursor;
    private static int digitBoxWidth;
    private static int puzzleWidth;
    private static int puzzleHeight;
    private static int puzzleBoxX;
    private static int puzzleBoxY;
    
    // Splash screen fields
    static boolean gplusEnabled;
    public static boolean splashEnabled;
    public static SplashScreen splashScreen;
    private static boolean showingAd;
    private static String gplusUrl;
    private static String gplusUrlCopy;
    public static boolean skipIntro;
    
    static {
        // Class setup fills defaults, allocates the 180-slot actor pool and its link arrays, and
        // prepares the keypad and rank tables before any instance exists.
        Bootstrap.init();
        resources = GameData.getInstance();
        introShown = false;
        noSaveText = "\u6ca1 \u6709 \u5b58 \u6863\u3002";
        newGameText = "\u65b0\u6e38\u620f\u5c06\u5220\u9664\u5b58\u6863!";
        // 5 pixels per frame in 8.8 fixed point.
        GameCanvas.panSpeed = 1280;
        fadeCounter = 0;
        helpPage = 0;
        backToMenu = false;
        paused = false;
        hpBarX = 10;
        hpBarY = 264;
        mpBarX = 200;
        mpBarY = 264;
        int[] palette = {255, 255, 65280, 16711680, 16777215};
        Font[] fonts = {Styles.smallFont, Styles.mediumFont, Styles.largeFont};
        int[] textStyles = {0, 1, 2};
        int[] colors = {0, 1, 2};
        int[] styles = {0, 1, 2};
        running = true;
        previousLevel = -1;
        // The pool size 180 is also the loop bound in resetActors, which relinks every slot.
        actorSlots = new Actor[180];
        actorNext = new int[180];
        actorPrev = new int[180];
        drawNext = new int[180];
        MapView.initBuffer();
        pendingSpawnType = -1;
        firstFrame = true;
        savedStates = new Hashtable();
        killCounts = new int[5];
        scoreValues = new int[5];
        savedActorData = new short[6000];
        savedStats = new int[38];
        savedSkillLevels = new short[3][2];
        rankNames = new String[6];
        for (int i = 0; i < rankNames.length; i++) {
            rankNames[i] = "NEO";
        }
        rankScores = new int[6];
        nameBuffer = new StringBuffer("AAA");
        nameCursor = 0;
        // With KEY_CHARS as shown, digitBase is 26 and letterBase is 0.
        digitBase = KEY_CHARS.indexOf('0');
        letterBase = KEY_CHARS.indexOf('A');
        int smallBase = KEY_CHARS.indexOf('a');
        int keyCharsLen = KEY_CHARS.length();
        // keyCycle gets one counter per keypad key, ten in all.
        keyCycle = new int[(keypadChars = new String[]{"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"}).length];
        lastKeyDigit = -1;
        for (int i = 0; i < keyCycle.length; i++) {
            keyCycle[i] = -1;
        }
        // One image per KEY_CHARS character.
        fontImages = new Image[36];
        targetCode = "";
        enteredCode = "";
        codeLengths = new int[]{3, 3, 3, 4, 4, 5, 6, 6, 6, 6, 6, 6, 6};
        codeLength = 3;
        codeWrong = false;
        codeEntered = false;
        introTicks = 0;
        codeDoneTicks = 0;
        codeSuccess = false;
        progressX = 35;
        progressY = 48;
        animData = new AnimationData[20];
        animations = new Animation[20];
        wideScreen = true;
        digitBoxWidth = 40;
        puzzleWidth = 120;
        puzzleHeight = 120;
        puzzleBoxX = 100;
        puzzleBoxY = 140;
        gplusEnabled = true;
        splashEnabled = true;
        showingAd = false;
        skipIntro = false;
    }
    
    /**
     * Reads the two app properties and loads shared data, sound and the settings record. It then
     * prepares the images the menus need, and only after that starts the frame thread, so the
     * first paint finds them ready.
     */
    public GameCanvas() {
        String prop;
        // A missing property counts as true; otherwise only "true" in any letter case, or "1",
        // enables it.
        gplusEnabled = (prop = getAppPropertyOr("is-show-gplus", "true")) != null && 
            ("true".equals(prop.toLowerCase()) || "1".equals(prop));
        // Both fields receive the same property value. The main menu opens gplusUrl and the link
        // screen opens gplusUrlCopy.
        gplusUrl = gplusUrlCopy = getAppPropertyOr("gplus-url", "http://portal.example/go");
        super.setFullScreenMode(true);
        GameData.loadBaseData();
        SoundManager.init();
        GameData.loadActorData();
        GameData.loadSceneData();
        MusicPlayer.load("/bin/Sound.bin", (byte) 1);
        // The settings and the high-score table, so that each later write keeps what was stored.
        SaveStore.load("EVIL_HUNTER2_CONFIG", 1);
        
        // Images are created only when missing, so a second construction reuses them.
        if (dialogButtons == null) {
            dialogButtons = new Image[2];
            dialogButtons[0] = RandomUtil.loadImage("sure");
            dialogButtons[1] = RandomUtil.loadImage("ret");
        }
        if (borderImages == null) {
            borderImages = new Image[4];
        }
        if (borderImages[0] == null) {
            borderImages[0] = RandomUtil.loadImage("border");
        }
        if (arrowImages == null) {
            arrowImages = new Image[2];
        }
        if (arrowImages[0] == null) {
            arrowImages[0] = RandomUtil.loadImage("arrow");
            int w = arrowImages[0].getWidth();
            int h = arrowImages[0].getHeight();
            // Transform 2 is Sprite.TRANS_MIRROR, which gives the arrow pointing the other way.
            arrowImages[1] = Image.createImage(arrowImages[0], 0, 0, w, h, 2);
        }
        RandomUtil.finishLoading();
        new Thread(this).start();
    }
    
    /**
     * Changes screen in two steps: the first switch frees what the old state held, and the second
     * builds the new state. Calling it with the current state runs both, so that state is rebuilt
     * from scratch. Callers in paint test gameState after their update call and skip drawing when
     * it changed, because the old state's images and text may have been freed.
     */
    public static void setState(int newState) {
        // frameCounter restarts, so each state's timing counts from its own start.
        prevState = gameState;
        frameCounter = 0;
        
        switch (prevState) {
            case 0:
                backgroundImage = null;
                break;
            case 2:
                backgroundImage = null;
                ScreenEffects.closeWindows();
                MusicPlayer.stop(0);
                System.gc();
                break;
            case 3:
                ScreenEffects.closeWindows();
                backgroundImage = null;
                helpLines = null;
                break;
            case 7:
                // The time spent in the pause menu is added to playTime.
                playTime += System.currentTimeMillis() - playStart;
                ScreenEffects.closeWindows();
                backToMenu = false;
                break;
            case 8:
                ScreenEffects.closeWindows();
                break;
            case 9:
                helpLines = null;
                helpPage = 0;
                ScreenEffects.closeWindows();
                break;
            case 10:
                helpLines = null;
                ScreenEffects.closeWindows();
                break;
            case 11:
                statImages = null;
                selectSprite = null;
                System.gc();
                break;
            case 15:
                // Dialog references are dropped and the portrait sprite is reset, so the next
                // state 15 builds them from the new script parameters.
                if (dialogSpeaker != null) {
                    dialogSpeaker = null;
                }
                currentText = null;
                signCount = 0;
                textSigns = null;
                dialogBox = null;
                if (dialogSprite != null) {
                    dialogSprite.reset();
                    dialogSprite = null;
                }
                break;
            // Leaving the script state switches the script runner off and drops any key bits still
            // held.
            case 16:
                SoundManager.active = false;
                InputState.clear();
                break;
            case 18:
                InputState.clear();
                ScreenEffects.closeWindow(ScreenEffects.mainWindow);
                ScreenEffects.closeWindow(ScreenEffects.popupWindow);
                break;
            case 21:
                ScreenEffects.closeWindows();
                break;
            case 25:
                fontImage = null;
                clearFontImages();
                helpPage = 0;
                ScreenEffects.closeWindows();
                break;
            case 26:
                fontImage = null;
                clearFontImages();
                backgroundImage = null;
                ScreenEffects.closeWindows();
                break;
            case 27:
                backgroundImage = null;
                helpLines = null;
                resetMenuState();
                break;
            case 28:
                endgameImage = null;
                resetMenuState();
                break;
            case 29:
                introTicks = 0;
                enteredCode = "";
                targetCode = "";
                codeTimer = 0;
                codeButtons = null;
                codeSuccess = false;
                codeEntered = false;
                Hero.resetAlert();
                System.gc();
                break;
            case 30:
                // Unloads only the slot that entering state 30 loaded, then drops its sprite.
                AnimationData.unload(new int[]{spriteIndex}, animData, animations);
                activeSprite.reset();
                activeSprite = null;
                System.gc();
                break;
            case 31:
                puzzleGrid = null;
                puzzleTarget = null;
                puzzleGraphics = null;
                puzzleImage = null;
                puzzleOrder = null;
                numberImages = null;
                System.gc();
                break;
        }
        
        gameState = newState;
        
        switch (newState) {
            case 0:
                backgroundImage = RandomUtil.loadImage("logo");
                return;
            case 2:
                showMainMenu();
                return;
            case 3:
                // Both counters restart, and the loading screen waits for both to reach 100.
                loadProgress = 0;
                loadTicks = 0;
                if (helpLines == null) {
                    int length = GameTexts.helpTexts.length;
                    // Picks a random tip from GameTexts.helpTexts and wraps it to 210 pixels.
                    helpLines = RandomUtil.wrap(GameTexts.helpTexts[RandomUtil.randomBetween(0, length - 1)], Styles.smallFont, 210);
                }
                ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 10, 220, 300, 1, 0, 3);
                // Loading runs on its own thread while paint keeps drawing the loading screen.
                // State 3 watches loadProgress, which only advanceLoading raises.
                new LoaderThread().start();
                return;
            case 4: {
                // The game animations become the current set again.
                AnimationData.current = GameData.animations;
                if (dialogButtons == null) {
                    dialogButtons = new Image[2];
                    dialogButtons[0] = RandomUtil.loadImage("sure");
                    dialogButtons[1] = RandomUtil.loadImage("ret");
                }
                if (bottomImages == null) {
                    bottomImages = new Image[5];
                    bottomImages[0] = RandomUtil.loadImage("bottom");
                    bottomImages[1] = RandomUtil.loadImage("hp");
                    bottomImages[2] = RandomUtil.loadImage("mp");
                    bottomImages[3] = RandomUtil.loadImage("qteBackground");
                    bottomImages[4] = RandomUtil.loadImage("qteTime");
                }
                // Buttons are placed at screen offsets plus the camera position; drawHud
                // recomputes their positions every frame.
                int camX = Camera.cameraX;
                int camY = Camera.cameraY;
                if (menuButtons == null) {
                    menuButtons = new PlacedActor[5];
                    for (int i = 0; i < 5; i++) {
                        menuButtons[i] = new PlacedActor(GameData.spriteData[47], camX + 43 + i * 36, camY + 320 - 18);
                    }
                    menuButtons[0].setAction(0);
                    menuButtons[1].setAction(2);
                    menuButtons[2].setAction(4);
                    menuButtons[3].setAction(6);
                    menuButtons[4].setAction(9);
                }
                // Button 3 shows action 6 or action 7, depending on hero.stats[20].
                if (hero.stats[20] == 0) {
                    menuButtons[3].setAction(6);
                } else {
                    menuButtons[3].setAction(7);
                }
                return;
            }
            case 7:
                MusicPlayer.stopAll();
                // Start of the pause, added to playTime when the pause menu is left.
                playStart = System.currentTimeMillis();
                menuItems = GameTexts.pauseMenu;
                setMenuRange((byte) 4, (byte) menuItems.length);
                ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 107, 220, 106, 1, ScreenEffects.windowStyle, 3);
                return;
            case 8:
                menuItems = new String[]{"\u662f", "\u5426"};
                setMenuRange((byte) 2, (byte) menuItems.length);
                menuIndex = 1;
                ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 119, 220, 82, 1, ScreenEffects.windowStyle, 3);
                ScreenEffects.setFadeRect(10, 119, 220, 82);
                ScreenEffects.startFade((byte) 0, 0, 1000);
                return;
            case 9:
                if (helpLines == null) {
                    helpLines = RandomUtil.wrap("\u83dc\u5355\u64cd\u4f5c:|\u5de6\u8f6f\u952e\uff085\u952e\u6216\u4e2d\u95f4\u952e\uff09\uff1a\u786e\u5b9a|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de|\u65b9\u5411\u952e\uff082\u30018\u952e\uff09\uff1a\u79fb\u52a8\u9009\u9879|\u6e38\u620f\u64cd\u4f5c:|\u65b9\u5411\u952e\u5de6\u53f3\uff084\u30016\u952e\uff09\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8;|\u4e2d\u95f4\u952e(5\u952e)\u653b\u51fb\u3001\u52a0\u70b9;\u65b9\u5411\u952e\u4e0a\uff082\u952e\uff09\u4e0a\u8df3,\u53cc\u51fb\u53ef\u8fdb\u884c\u4e8c\u6bb5\u8df3\uff1b|\u65b9\u5411\u952e\u4e0b\uff088\u952e\uff09\u4e0b\u8e72,\u4e0b\u8e72\u65f6\u53cc\u51fb\u5de6\u53f3(4,6)\u952e\u53ef\u8fdb\u884c\u6ed1\u94f2;|1\u952e\u5411\u5de6\u4e0a\u65b9\u659c\u8df3|\u53cc\u51fb\u53ef\u8fdb\u884c\u4e8c\u6bb5\u8df3|3\u952e\u5411\u53f3\u4e0a\u65b9\u659c\u8df3,\u53cc\u51fb\u53ef\u8fdb\u884c\u4e8c\u6bb5\u8df3|7\u952e\u95ea\u907f|0\u952e\u89e6\u53d1\u6280\u80fd|\u6301\u7eed\u6309*\u952e\u6536\u96c6\u9b42\u9b44|#\u952e\u5207\u6362\u6b66\u5668|\u5de6\u8f6f\u952e\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u8c03\u51fa\u5c5e\u6027\u83dc\u5355\u3002",
                        Styles.smallFont, 210);
                }
                ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 78, 220, 163, 1, ScreenEffects.windowStyle, 3);
                ScreenEffects.setFadeRect(10, 78, 220, 163);
                ScreenEffects.startFade((byte) 0, 0, 1000);
                return;
            case 10:
                helpLines = RandomUtil.wrap("\u661f\u8fb0-\u4e2d\u56fd\u5730\u533a\u53d1\u884c\u5546|010\uff0d55550100|www.publisher.example|support@publisher.example",
                    Styles.smallFont, 230);
                ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 80, 220, 160, 1, ScreenEffects.windowStyle, 3);
                ScreenEffects.setFadeRect(10, 80, 220, 160);
                ScreenEffects.startFade((byte) 0, 0, 1000);
                return;
            case 11: {
                if (statImages == null) {
                    statImages = new Image[6];
                    statImages[0] = RandomUtil.loadImage("attribute");
                    statImages[1] = RandomUtil.loadImage("hpBorder");
                    statImages[2] = RandomUtil.loadImage("mpBorder");
                    statImages[3] = RandomUtil.loadImage("skillBorder");
                    statImages[4] = RandomUtil.loadImage("selectBorder");
                    statImages[5] = RandomUtil.loadImage("num");
                }
                // Centres the stat panel. Subtraction binds tighter than the shift, so a
                // 180-pixel-wide image gives (240 - 180) >> 1 = 30.
                panelX = 240 - statImages[0].getWidth() >> 1;
                panelY = 320 - statImages[0].getHeight() >> 1;
                selectedStat = 0;
                selectSprite = new PlacedActor(GameData.spriteData[48], 0, 0);
                selectSprite.setAction(0);
                InputState.clear();
                return;
            }
            case 15: {
                // Looks up the speaker and the text with its sign table; signCount is the number
                // of triples.
                dialogSpeaker = SoundManager.findActor(speakerId);
                currentText = SoundManager.texts[textIndex];
                textSigns = SoundManager.textSigns[textIndex];
                signCount = textSigns.length / 3;
                short portrait;
                // portraitId -1 shows no portrait. Otherwise the portrait sits at x 30, or at x
                // 200 for alignMode 1.
                if ((portrait = portraitId) != -1) {
                    short spriteId = GameData.portraitSprite;
                    int x = 30;
                    if (alignMode == 1) {
                        x = 200;
                    }
                    // Created only once per visit; leaving state 15 resets and nulls it.
                    if (dialogSprite == null) {
                        dialogSprite = new PlacedActor(GameData.spriteData[spriteId], x, 242, portrait);
                    }
                }
                dialogStart = 0;
                dialogEnd = currentText.length();
                // Every dialog starts in white.
                textColor = 0xFFFFFF;
                int camX = Camera.cameraX;
                int camY = Camera.cameraY;
                if (menuButtons == null) {
                    menuButtons = new PlacedActor[5];
                    for (int i = 0; i < 5; i++) {
                        menuButtons[i] = new PlacedActor(GameData.spriteData[47], camX + 43 + i * 36, camY + 320 - 18);
                    }
                    menuButtons[0].setAction(0);
                    menuButtons[1].setAction(2);
                    menuButtons[2].setAction(4);
                    menuButtons[3].setAction(6);
                    menuButtons[4].setAction(9);
                }
                // dialogBox mirrors the window rectangle, so the text routines know where to draw
                // and where to wrap.
                switch (sceneKind) {
                    case 0:
                    case 2:
                    case 3:
                        ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 250, 220, 64, 6, ScreenEffects.windowStyle, 3);
                        dialogBox = new int[]{0, 10, 250, 220, 64};
                        break;
                    case 1:
                        ScreenEffects.mainWindow = ScreenEffects.openWindow(20, 134, 200, 53, 6, ScreenEffects.windowStyle, 3);
                        dialogBox = new int[]{0, 20, 134, 200, 53};
                        break;
                }
                return;
            }
            case 16:
                return;
            case 17: {
                // The pan position is 8.8 fixed point: the view's centre at offset 120,144 is
                // shifted left by 8.
                panX = Camera.cameraX + 120 << 8;
                panY = Camera.cameraY + 144 << 8;
                // Angle from the current pan position to the target. The per-frame deltas are
                // panSpeed split along this angle.
                int angle = MathUtil.angleTo(cameraX - panX, GameCanvas.cameraY - panY);
                cameraDeltaX = MathUtil.cosScaled(GameCanvas.panSpeed, angle);
                cameraDeltaY = MathUtil.sinScaled(GameCanvas.panSpeed, angle);
                if (GameCanvas.panSpeed <= 0) {
                    GameCanvas.panSpeed = 1280;
                }
                // The step count is the pixel distance divided by the speed in whole pixels.
                // panSpeed is 8.8 fixed point, so 1280 means 5 pixels per step.
                cameraSteps = MathUtil.distance(Math.abs(panX - cameraX) >> 8, Math.abs(panY - cameraY) >> 8) / (GameCanvas.panSpeed >> 8);
                return;
            }
            case 18: {
                dialogText = GameData.questionTexts[questionIndex];
                dialogSigns = GameData.questionSigns[questionIndex];
                menuItems = GameData.questionOptions[questionIndex];
                dialogStart = 0;
                dialogEnd = dialogText.length();
                // Three option rows are shown when there are three or more options, otherwise two.
                if (menuItems.length >= 3) {
                    setMenuRange((byte) 3, (byte) menuItems.length);
                } else {
                    setMenuRange((byte) 2, (byte) menuItems.length);
                }
                ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 228, 220, 82, 6, ScreenEffects.windowStyle, 3);
                dialogBox = new int[]{0, 10, 228, 220, 82};
                // The second window holds the options, and the first holds the question.
                ScreenEffects.popupWindow = ScreenEffects.openWindow(50, 128, 140, 64, 6, ScreenEffects.windowStyle, 3);
                dialogBoxSecond = new int[]{0, 50, 128, 140, 64};
                InputState.clear();
                return;
            }
            case 21:
                menuItems = new String[]{"\u662f", "\u5426"};
                setMenuRange((byte) 2, (byte) menuItems.length);
                ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 119, 220, 82, 1, ScreenEffects.windowStyle, 3);
                ScreenEffects.setFadeRect(10, 119, 220, 82);
                ScreenEffects.startFade((byte) 0, 0, 1000);
                // The current setting starts selected: option 0 when music is on, option 1 when it
                // is off.
                if (MusicPlayer.musicOn) {
                    menuIndex = 0;
                } else {
                    menuIndex = 1;
                }
                return;
            case 22:
                menuItems = new String[]{"\u662f", "\u5426"};
                setMenuRange((byte) 2, (byte) menuItems.length);
                ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 119, 220, 82, 1, ScreenEffects.windowStyle, 3);
                ScreenEffects.setFadeRect(10, 119, 220, 82);
                ScreenEffects.startFade((byte) 0, 0, 1000);
                menuIndex = 1;
                return;
            case 25:
                // Creates the settings record on the first view; otherwise reloads it, so the
                // table shown is the stored one.
                if (SaveStore.exists("EVIL_HUNTER2_CONFIG")) {
                    SaveStore.load("EVIL_HUNTER2_CONFIG", 1);
                } else {
                    SaveStore.save("EVIL_HUNTER2_CONFIG", 1);
                }
                backgroundImage = RandomUtil.loadImage("mainMenu");
                fontImage = RandomUtil.loadImage("font");
                loadFontImages();
                ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 78, 220, 163, 1, ScreenEffects.windowStyle, 3);
                ScreenEffects.setFadeRect(10, 78, 220, 163);
                ScreenEffects.startFade((byte) 0, 0, 1000);
                return;
            case 26: {
                backgroundImage = RandomUtil.loadImage("mainMenu");
                // Inserts this run's score. The first row whose score is not above it takes the
                // new score, the rows below shift down one, and the last row falls off. Example:
                // scores {900, 800, 500, 0, 0, 0} with a new score of 600 insert at row 2, leaving
                // {900, 800, 600, 500, 0, 0}. An equal score goes above the old entry. A score
                // below all six rows leaves rankSelected at -1, so no row is edited.
                int score = scoreValues[4];
                int nameIdx = -1;
                int insertIdx = 0;
                while (insertIdx < rankScores.length) {
                    if (score < rankScores[insertIdx]) {
                        insertIdx++;
                        continue;
                    }
                    for (int j = rankScores.length - 2; j >= insertIdx; j--) {
                        rankScores[j + 1] = rankScores[j];
                        rankNames[j + 1] = rankNames[j];
                    }
                    rankScores[insertIdx] = score;
                    rankNames[insertIdx] = "AAA";
                    nameBuffer.delete(0, nameBuffer.length());
                    // nameBuffer receives the placeholder name that the player edits.
                    nameBuffer.insert(0, rankNames[insertIdx]);
                    nameIdx = insertIdx;
                    break;
                }
                rankSelected = nameIdx;
                fontImage = RandomUtil.loadImage("font");
                loadFontImages();
                ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 78, 220, 163, 1, ScreenEffects.windowStyle, 3);
                ScreenEffects.setFadeRect(10, 78, 220, 163);
                ScreenEffects.startFade((byte) 0, 0, 1000);
                return;
            }
            case 27:
                backgroundImage = RandomUtil.loadImage("story");
                if (backgroundImage != null) {
                    ScreenEffects.startWipe(0, 0, 240, backgroundImage.getHeight(), 16, false);
                    ScreenEffects.setWipeDirection((byte) 0);
                }
                return;
            case 28:
                endgameImage = RandomUtil.loadImage("endgame");
                return;
            case 29: {
                int camX = Camera.cameraX;
                int camY = Camera.cameraY;
                codeLength = codeLengths[levelIndex];
                codeWrong = false;
                if (codeButtons == null) {
                    codeButtons = new PlacedActor[6];
                }
                // All six buttons start on action 51, then the first codeLength buttons are set to
                // their digits. The first digit gets an offset of 10, the offset updateQte later
                // gives to the next digit expected.
                for (int i = 0; i < 6; i++) {
                    codeButtons[i] = new PlacedActor(GameData.spriteData[41], camX + 27 + i * 37, camY + 28);
                    codeButtons[i].setAction(51);
                }
                for (int i = 0; i < codeLength; i++) {
                    int digit = RandomUtil.randomBetween(0, 9);
                    targetCode = targetCode + digit;
                    if (i == 0) {
                        codeButtons[i].setAction(digit + 10);
                    } else {
                        codeButtons[i].setAction(digit);
                    }
                }
                // 42 frames to finish.
                codeTimer = 42;
                // Each active actor whose class flag bit 1 is set moves once as the sequence
                // starts.
                for (int idx = activeHead; idx >= 0; idx = iterNext) {
                    iterNext = actorNext[idx];
                    Actor actor = actorSlots[idx];
                    if ((GameData.classFlags[actor.classId] & 1) != 0) {
                        actor.move();
                    }
                }
                return;
            }
            case 30: {
                switch (transitionKind) {
                    case 0: {
                        // The wipe clip covers 240 by 288 from the top-left, and stage 0 then
                        // grows its height from 0.
                        if (wideScreen) {
                            clipLeft = 0;
                            clipTop = 0;
                            clipWidth = 240;
                            clipHeight = 288;
                        }
                        setWipeStage(0);
                        break;
                    }
                }
                currentText = SoundManager.texts[textIndex];
                signCount = (textSigns = SoundManager.textSigns[textIndex]).length / 3;
                dialogStart = 0;
                dialogEnd = currentText.length();
                textColor = 0xFFFFFF;
                // Sprite placed at 120, 160 and drawn with drawFixed.
                activeSprite = new PlacedActor(animData[spriteIndex]);
                activeSprite.setAction(spriteFrame);
                activeSprite.setPosition(120, 160);
                return;
            }
            case 31:
                initPuzzle();
                return;
        }
    }
    
    /**
     * Builds the main menu. It drops the splash screen, loads the menu picture, shows five rows of
     * GameTexts.mainMenu in a fading window, and starts track 0 when music is on. It runs on
     * entering state 2 and when the level-0 question is declined.
     */
    private static void showMainMenu() {
        if (splashScreen != null) {
            splashScreen = null;
            System.gc();
        }
        backgroundImage = RandomUtil.loadImage("mainMenu");
        menuItems = GameTexts.mainMenu;
        setMenuRange((byte) 5, (byte) menuItems.length);
        ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 180, 220, 111, 1, ScreenEffects.windowStyle, 3);
        ScreenEffects.setFadeRect(10, 180, 220, 111);
        ScreenEffects.startFade((byte) 0, 0, 1000);
        if (MusicPlayer.musicOn) {
            MusicPlayer.play(0, -1);
        }
        if (ScreenEffects.flags != null) {
            ScreenEffects.flags[14] = 0;
        }
    }
    
    /**
     * Input for the exit question, which reacts to mask 20480, the masks 16384 and 4096 together.
     * The first option frees the level when coming from the pause menu, then raises showingAd with
     * gplusEnabled, so paint shows the link screen from the next frame. The second option returns
     * to the state that asked.
     */
    private static void updateConfirmInput() {
        updateSelection();
        if (menuIndex == 0 && InputState.pressed(20480)) {
            if (prevState == 7) {
                releaseLevel(true);
            }
            gplusEnabled = true;
            showingAd = true;
        } else if (menuIndex == 1 && InputState.pressed(20480)) {
            setState(prevState);
        }
    }
    
    /**
     * Draws the exit question over the menu picture: a title above a divider line, then the two
     * options.
     */
    private static void drawExitConfirm(Graphics g) {
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        ScreenEffects.paintWindows(g);
        int y = 160 - Styles.smallFont.getHeight() + 5;
        RandomUtil.drawString(g, "\u662f\u5426\u9000\u51fa\u6e38\u620f?", 120, y - 2, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, -1);
        g.setColor(0x552D10);
        g.drawLine(60, y, 180, y);
        drawOptionList(g, new int[]{0, 120, y, 60, 60}, 0xFFFFFF, -1, 17, true, false);
        ScreenEffects.paintOverlay(g);
    }
    
    /**
     * One pan frame for state 17. A pan with 0 steps hands over to state 16 on its first frame.
     * Example: a target 100 pixels away at speed 1280 gives 100 / 5 = 20 steps of 5 pixels. The
     * level keeps running during the pan through updateLevelFrame.
     */
    private static void updateCamera() {
        if (cameraSteps == 0) {
            setState(16);
        } else {
            cameraSteps--;
            panX += cameraDeltaX;
            panY += cameraDeltaY;
            Camera.setViewCenter(panX >> 8, panY >> 8);
            updateLevelFrame();
        }
    }
    
    /**
     * Rebuilds the level's run-time state after loading. It refills all 180 slots with fresh
     * actors, puts the hero in slot 0, relinks the pool, recomputes every level actor's cell mask,
     * resets camera bounds, effects and script locks, and activates level actor 0. resetActors
     * must come first: it leaves freeHead at 0, so actor 0 binds to slot 0, whose hero object is
     * kept when the actor's template type falls to activateActor's default case.
     */
    private static void startNewGame() {
        for (int i = 0; i < actorSlots.length; i++) {
            actorSlots[i] = new Actor();
            if (actorSlots[i].animation != null) {
                actorSlots[i].animation.reset();
                actorSlots[i].animation = null;
            }
        }
        if (hero == null) {
            hero = new Hero();
        }
        hero.animation = null;
        actorSlots[0] = hero;
        resetActors();
        // Every level actor starts inactive, and its cell mask is computed here from the rectangle
        // in its record.
        for (int i = 0; i < GameData.actorCount; i++) {
            actorToSlot[i] = -1;
            copyActorRect(i, Actor.boxA);
            actorRegionMask[i] = computeVisibleCells(Actor.boxA);
        }
        Camera.hasHardBounds = false;
        Camera.hasSoftBounds = false;
        ScreenEffects.resetEffects();
        activateActor(0, true);
        hero.reset();
        Actor.inputBits = 0;
        SoundManager.active = false;
        hero.updateCamera();
        Camera.moveCamera(false);
        SoundManager.effectLocks = 0;
        SoundManager.slideLocks = 0;
        firstFrame = true;
        ScreenEffects.fadeStep = 0;
        ScreenEffects.fadeAlpha = 0;
        Actor.sharedActor = null;
        Actor.pendingCount = 0;
        InputState.clear();
        // First view update, with firstFrame true.
        spriteRenderer.updateView(Camera.cameraX, Camera.cameraY, firstFrame);
        playTime = System.currentTimeMillis();
        levelReady = false;
        Particle.particles = new Vector();
    }
    
    /**
     * Gameplay frame. Mask 4096 opens the pause menu and mask 8192 the stat panel; the level frame
     * still runs this time. If a scene is playing, its focus actor's property 16399 is 0 and 4096
     * was pressed, the loop plays the rest of the scene at once: updateLevelFrame runs until
     * updateLevelScroll passes the scene's length and resetCamera sets sceneIndex and sceneFrame
     * to -1.
     */
    private static void updateGameplay() {
        if (InputState.pressed(4096)) {
            setState(7);
        } else if (InputState.pressed(8192)) {
            setState(11);
        }
        boolean hasScene = sceneIndex >= 0;
        updateLevelFrame();
        if (focusActor != null && focusActor.getProperty(16399) == 0 && hasScene && InputState.pressed(4096)) {
            while (sceneIndex >= 0 && sceneFrame >= 0) {
                updateLevelFrame();
            }
        }
    }
    
    /**
     * Draws a play frame back to front: a black fill, then the map and background effect (skipped
     * while an effect covers the screen), then actors, the other actor module's sprites, the HUD,
     * the overlay, the windows and the hero's own HUD. ScreenEffects.update runs here, so effects
     * advance once per drawn frame.
     */
    private static void renderScene(Graphics g) {
        clearScreen(g, 0);
        ScreenEffects.update();
        if (ScreenEffects.isCovering()) {
            renderActors(g);
        } else {
            spriteRenderer.paint(g, Camera.cameraX, Camera.cameraY);
            ScreenEffects.paintBackground(g);
            renderActors(g);
        }
        app.actor.Actor.updateAndDrawAll(g);
        drawHud(g);
        ScreenEffects.paintOverlay(g);
        ScreenEffects.paintWindows(g);
        hero.paintHud(g);
    }
    
    /**
     * Fill heights are 30 pixels times current over maximum, so 45 of 90 gives 15. The clip then
     * starts 30 - 15 pixels below the bar's top, so the fill rises from the bottom. stats[2] and
     * stats[4] must not be 0.
     */
    private static void drawHud(Graphics g) {
        g.drawImage(bottomImages[0], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        // The bar image is drawn once on the left and once mirrored against the right edge.
        g.drawRegion(bottomImages[0], 0, 0, bottomImages[0].getWidth(), bottomImages[0].getHeight(), Sprite.TRANS_MIRROR, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        int filledHp = hero.stats[1] * 30 / hero.stats[2];
        int filledMp = hero.stats[3] * 30 / hero.stats[4];
        g.setClip(hpBarX, 30 + hpBarY - filledHp, 30, filledHp);
        g.drawImage(bottomImages[1], hpBarX, hpBarY, Graphics.TOP | Graphics.LEFT);
        g.setClip(mpBarX, 30 + mpBarY - filledMp, 30, filledMp);
        g.drawImage(bottomImages[2], mpBarX, mpBarY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
        // The first four buttons sit 36 pixels apart starting at x 60; button 4 sits at the right
        // edge, beside the confirm image.
        for (int i = 0; i < 4; i++) {
            menuButtons[i].setPosition(Camera.cameraX + 60 + i * 36, Camera.cameraY + 320 - 18);
            menuButtons[i].drawScrolled(g, null);
            menuButtons[i].updateAnimation();
        }
        g.drawImage(dialogButtons[0], 10, 315, Graphics.BOTTOM | Graphics.LEFT);
        menuButtons[4].setPosition(219 + Camera.cameraX, Camera.cameraY + 320 - 8);
        menuButtons[4].drawScrolled(g, null);
        menuButtons[4].updateAnimation();
    }
    
    /**
     * Update for state 19. Unlike updateLevelFrame it always advances the scene, so sceneIndex
     * must be 0 or more; updateLevelScroll returns to prevState when the scene ends.
     */
    private static void updateMap() {
        updateActorPhysics();
        updateLevelScroll();
        spriteRenderer.updateView(Camera.cameraX, Camera.cameraY, firstFrame);
        firstFrame = false;
    }
    
    private static void renderCurrent(Graphics g) {
        renderScene(g);
    }
    
    /**
     * Sets the visible row count and the total rows, and goes back to the first row with no
     * scroll.
     */
    private static void setMenuRange(byte visible, byte total) {
        menuVisible = visible;
        menuMax = total;
        menuIndex = 0;
        menuScroll = 0;
    }
    
    /**
     * Moves the selection one row for masks 1 and 2, scrolling to keep it visible and wrapping at
     * both ends. Example with 7 items and 5 visible: moving down from row 4 reaches row 5 and
     * scroll becomes 1, row 6 makes it 2, and one more move down wraps to row 0 with scroll 0.
     * Moving up from row 0 goes to row 6 with scroll 7 - 5 = 2. Input is cleared after a move, so
     * the same press is not read again in this frame.
     */
    private static void updateSelection() {
        if (InputState.pressed(1) || InputState.held(1)) {
            menuIndex--;
            if (menuIndex < menuMax - menuVisible && menuScroll >= menuIndex && menuScroll > 0) {
                menuScroll--;
            }
            if (menuIndex == -1) {
                menuIndex = menuItems.length - 1;
                menuScroll = (byte) (menuMax - menuVisible);
            }
            InputState.clear();
        } else if (InputState.pressed(2) || InputState.held(2)) {
            menuIndex++;
            if (menuIndex >= menuVisible && menuIndex <= menuMax && menuScroll + menuVisible < menuMax) {
                menuScroll++;
            }
            if (menuIndex == menuItems.length) {
                menuIndex = 0;
                menuScroll = 0;
            }
            InputState.clear();
        }
    }
    
    /**
     * Input for the question screen; nothing is read until the windows report ready. Row moves
     * follow the same rules as updateSelection. Mask 8 turns the text page, going back to the
     * start after the last page. Mask 16384 stores the chosen row in GameData.questionAnswers for
     * questionIndex and returns to the script state 16.
     */
    private static void updateDialog() {
        updateActors();
        if (!ScreenEffects.ready) {
            return;
        }
        if (InputState.pressed(1) || InputState.held(1)) {
            menuIndex--;
            if (menuIndex < menuMax - menuVisible && menuScroll >= menuIndex && menuScroll > 0) {
                menuScroll--;
            }
            if (menuIndex == -1) {
                menuIndex = menuItems.length - 1;
                menuScroll = (byte) (menuMax - menuVisible);
            }
            InputState.clear();
        } else if (InputState.pressed(2) || InputState.held(2)) {
            menuIndex++;
            if (menuIndex >= menuVisible && menuIndex <= menuMax && menuScroll + menuVisible < menuMax) {
                menuScroll++;
            }
            if (menuIndex == menuItems.length) {
                menuIndex = 0;
                menuScroll = 0;
            }
            InputState.clear();
        }
        if (InputState.pressed(8)) {
            if (dialogEnd == dialogText.length()) {
                dialogStart = 0;
                dialogEnd = dialogText.length();
            } else {
                dialogStart = dialogEnd;
                dialogEnd = dialogText.length();
            }
            InputState.clear();
        }
        if (InputState.pressed(16384)) {
            GameData.questionAnswers[questionIndex] = menuIndex;
            setState(16);
            InputState.clear();
        }
    }
    
    /**
     * Draws the question page one character at a time into dialogBox, then the options. For each
     * character the sign table is searched, and only the first matching entry is applied. A break
     * sign, or a character that would pass the box's right edge, starts a new line. The fourth
     * such break sets dialogEnd to that character, which ends the loop because its condition is i
     * < dialogEnd, and marks where the next page starts.
     */
    private static void drawDialogText(Graphics g) {
        renderScene(g);
        if (ScreenEffects.ready) {
            String text = dialogText;
            short[] sign = dialogSigns;
            int[] dialog = dialogBox;
            int lineX = dialog[1];
            int lineY = dialog[2] + 3;
            int lineCount = 0;
            g.setColor(textColor);
            g.setFont(Styles.smallFont);
            for (int i = dialogStart; i < dialogEnd; i++) {
                boolean pause = false;
                int signIdx = 0;
                int j = 0;
                while (j < sign.length / 3) {
                    if (i != sign[signIdx]) {
                        signIdx += 3;
                        j++;
                        continue;
                    }
                    switch (sign[signIdx + 1]) {
                        case 0:
                            pause = true;
                            break;
                        case 1:
                            break;
                        case 2: {
                            short type = sign[signIdx + 2];
                            g.setColor(getDialogColor(type));
                            g.setFont(getDialogFont(type));
                            break;
                        }
                        case 3: {
                            g.setColor(getDialogColor(0));
                            g.setFont(getDialogFont(0));
                            break;
                        }
                        default:
                            System.out.println("matchDialogSign():no match the dialog text sign = " + sign[j + 1]);
                            break;
                    }
                    break;
                }
                char c = text.charAt(i);
                if (pause || lineX + g.getFont().charWidth(c) > dialog[1] + dialog[3]) {
                    lineCount++;
                    lineX = dialog[1];
                    lineY += Styles.smallFontHeight;
                    if (lineCount >= 4) {
                        dialogEnd = i;
                        continue;
                    }
                }
                // Each character is drawn four times, one pixel off in each direction, in the
                // outline colour, then once on top in the text colour.
                savedColor = g.getColor();
                g.setColor(65535);
                g.drawChar(c, lineX + 1, lineY, 20);
                g.drawChar(c, lineX - 1, lineY, 20);
                g.drawChar(c, lineX, lineY + 1, 20);
                g.drawChar(c, lineX, lineY - 1, 20);
                g.setColor(savedColor);
                g.drawChar(c, lineX, lineY, 20);
                lineX += g.getFont().charWidth(c);
                // Reaching the last character marks the whole text as shown, which tells
                // updateDialog that this page is the last.
                if (i == text.length() - 1) {
                    dialogEnd = text.length();
                }
            }
            drawOptionHighlight(g, dialogBoxSecond, 65535, 11010048);
        }
    }
    
    /**
     * Draws the visible rows centred on rect[1], one line apart from rect[2] + 3. The selected row
     * has arrows on either side, placed half its estimated width (characters times
     * Styles.wideCharWidth) plus 4 from the centre. The confirm image goes at the bottom left of
     * window 0, and with showBack the back image goes at its bottom right.
     */
    private static void drawOptionList(Graphics g, int[] rect, int color, int anchor, int align, boolean full, boolean showBack) {
        int textX = rect[1];
        int textY = rect[2] + 3;
        int lineHeight = Styles.smallFontHeight;
        DirectUtils.getDirectGraphics(g); // unused DirectGraphics
        for (int i = menuScroll; i < menuVisible + menuScroll; i++) {
            if (menuIndex == i) {
                int textW = menuItems[i].length() * Styles.wideCharWidth;
                g.drawImage(arrowImages[0], textX - arrowImages[0].getWidth() / 2 - textW / 2 - 4, textY + lineHeight * (i - menuScroll), Graphics.TOP | Graphics.HCENTER);
                g.drawImage(arrowImages[1], textX + arrowImages[1].getWidth() / 2 + textW / 2 + 4, textY + lineHeight * (i - menuScroll), Graphics.TOP | Graphics.HCENTER);
            }
            RandomUtil.drawString(g, menuItems[i], textX, textY + lineHeight * (i - menuScroll), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, -1);
        }
        g.drawImage(dialogButtons[0], ScreenEffects.windows[0][1], ScreenEffects.windows[0][2] + ScreenEffects.windows[0][4], Graphics.BOTTOM | Graphics.LEFT);
        if (showBack) {
            g.drawImage(dialogButtons[1], ScreenEffects.windows[0][1] + ScreenEffects.windows[0][3], ScreenEffects.windows[0][2] + ScreenEffects.windows[0][4], Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    
    /**
     * Draws each visible row boxed across the rect's width: the selected row in colour 126, the
     * others in 65535.
     */
    private static void drawOptionHighlight(Graphics g, int[] rect, int color, int shadow) {
        int textX = rect[1];
        int textY = rect[2] + 3;
        int textW = rect[3];
        int lineHeight = Styles.smallFontHeight;
        for (int i = menuScroll; i < menuVisible + menuScroll; i++) {
            if (menuIndex == i) {
                RandomUtil.drawBoxString(g, menuItems[i], textX, textY + lineHeight * (i - menuScroll), textW, Styles.smallFontHeight, 126, 11010048);
            } else {
                RandomUtil.drawBoxString(g, menuItems[i], textX, textY + lineHeight * (i - menuScroll), textW, Styles.smallFontHeight, 65535, 11010048);
            }
        }
    }
    
    /**
     * Advances every active actor's animation without running its logic, so the scene keeps
     * animating under dialog screens.
     */
    public static void updateActors() {
        for (int idx = activeHead; idx >= 0; idx = iterNext) {
            iterNext = actorNext[idx];
            Actor actor = actorSlots[idx];
            actor.updateAnimation();
        }
    }
    
    /**
     * Input for the speaker dialog. On mask 16384, if the shown page reaches the end of the text,
     * the window closes and the script resumes in state 16. Otherwise the next page starts at
     * dialogEnd, in the colour the last page ended in. In sceneKind 2 the mask is injected into
     * InputState.keys after 18 frames without it, so the dialog turns pages by itself.
     */
    private static void updateSpeakerDialog() {
        updateActors();
        if (!ScreenEffects.ready) {
            return;
        }
        switch (sceneKind) {
            case 2:
                if (InputState.pressed(16384)) {
                    idleTicks = 0;
                } else if (++idleTicks > 18) {
                    idleTicks = 0;
                    InputState.keys |= 0x4000;
                }
                break;
        }
        if (InputState.pressed(16384)) {
            if (dialogEnd == currentText.length()) {
                ScreenEffects.hideWindow(ScreenEffects.mainWindow);
                setState(16);
            } else {
                dialogStart = dialogEnd;
                dialogEnd = currentText.length();
                textColor = savedColor;
            }
            InputState.clear();
        }
    }
    
    /**
     * Draws the play scene. Once the windows are ready it adds the portrait and two-line text for
     * kinds 0 and 3, and only the text for kind 1; kind 2 draws no text. With alignMode other than
     * 0, setFacing(-1) is applied to the portrait first.
     */
    private static void drawSpeakerDialog(Graphics g) {
        renderScene(g);
        switch (sceneKind) {
            case 0:
            case 3:
                if (alignMode == 0) {
                    if (ScreenEffects.ready) {
                        drawSpriteOnly(g, dialogSprite);
                        drawDialogLines(g, 2, -1, dialogBox, 5582096);
                    }
                } else if (ScreenEffects.ready) {
                    dialogSprite.setFacing(-1);
                    drawSpriteOnly(g, dialogSprite);
                    drawDialogLines(g, 2, -1, dialogBox, 5582096);
                }
                break;
            case 1:
                if (ScreenEffects.ready) {
                    drawDialogLines(g, 2, -1, dialogBox, 5582096);
                }
                break;
            case 2:
                break;
        }
    }
    
    /**
     * Text routine for the speaker dialog, inset 4 pixels in rect. It works like drawDialogText
     * with two lines per page. Sign kind 1 sets the speaker's animation to the sign's argument
     * minus 1 when that character is drawn, on each frame the page is drawn.
     */
    private static void drawDialogLines(Graphics g, int arg, int color, int[] rect, int shadow) {
        int lineX = rect[1] + 4;
        int lineY = rect[2] + 4;
        int lineCount = 0;
        g.setColor(textColor);
        g.setFont(Styles.smallFont);
        for (int i = dialogStart; i < dialogEnd; i++) {
            boolean pause = false;
            int signIdx = 0;
            int j = 0;
            while (j < textSigns.length / 3) {
                if (i != textSigns[signIdx]) {
                    signIdx += 3;
                    j++;
                    continue;
                }
                switch (textSigns[signIdx + 1]) {
                    case 0:
                        pause = true;
                        break;
                    case 1:
                        if (dialogSpeaker != null) {
                            dialogSpeaker.setAnimation(textSigns[signIdx + 2] - 1);
                        }
                        break;
                    case 2: {
                        short type = textSigns[signIdx + 2];
                        g.setColor(getDialogColor(type));
                        g.setFont(getDialogFont(type));
                        break;
                    }
                    case 3: {
                        g.setColor(getDialogColor(0));
                        g.setFont(getDialogFont(0));
                        break;
                    }
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = " + textSigns[j + 1]);
                        break;
                }
                break;
            }
            char c = currentText.charAt(i);
            if (pause || lineX + g.getFont().charWidth(c) > rect[1] + rect[3]) {
                lineCount++;
                lineX = rect[1] + 4;
                lineY += Styles.smallFontHeight;
                // The speaker dialog fits two lines per page. The cut point in dialogEnd becomes
                // the next page's dialogStart in updateSpeakerDialog.
                if (lineCount >= 2) {
                    dialogEnd = i;
                    continue;
                }
            }
            savedColor = g.getColor();
            g.setColor(5582096);
            g.drawChar(c, lineX + 1, lineY, 20);
            g.drawChar(c, lineX - 1, lineY, 20);
            g.drawChar(c, lineX, lineY + 1, 20);
            g.drawChar(c, lineX, lineY - 1, 20);
            g.setColor(savedColor);
            g.drawChar(c, lineX, lineY, 20);
            lineX += g.getFont().charWidth(c);
            if (i == currentText.length() - 1) {
                dialogEnd = currentText.length();
            }
        }
        // The colour in effect at the end of drawing is kept. updateSpeakerDialog puts it back when
        // paging, so a colour change carries over to the next page.
        savedColor = g.getColor();
    }
    
    /**
     * Maps column 1 of a text style to a font: 1 is medium, 2 is large, anything else is small.
     */
    private static Font getDialogFont(int type) {
        switch (GameData.textStyles[type][1]) {
            case 1: return Styles.mediumFont;
            case 2: return Styles.largeFont;
            case 0:
            default: return Styles.smallFont;
        }
    }
    
    /**
     * Column 0 of a text style indexes Styles.colors, with index 0 fixed to white.
     */
    private static int getDialogColor(int type) {
        short idx = GameData.textStyles[type][0];
        switch (idx) {
            case 0: return 0xFFFFFF;
            default: return Styles.colors[idx];
        }
    }
    
    /**
     * Advances and draws a sprite, then returns whether it has flag 4; a null sprite returns
     * false.
     */
    public static boolean drawSprite(Graphics g, PlacedActor sprite) {
        if (sprite == null) {
            return false;
        }
        sprite.updateAnimation();
        sprite.drawScrolled(g, null);
        if (sprite.hasFlag(4)) {
            return true;
        }
        return false;
    }
    
    /**
     * Draws the sprite at its own coordinates with drawFixed, then advances its animation; null
     * does nothing.
     */
    private static void drawSpriteOnly(Graphics g, PlacedActor sprite) {
        if (sprite == null) {
            return;
        }
        sprite.drawFixed(g);
        sprite.updateAnimation();
    }
    
    private static void renderBackdropOnly(Graphics g) {
        renderScene(g);
    }
    
    /**
     * Runs one frame. Each state updates and then draws only if the update left gameState
     * unchanged, because setState may have freed that state's images. The splash and link screens
     * come first, then the pause prompt, before the state dispatch.
     */
    protected final void paint(Graphics g) {
        // Reread every frame, so screens see the current effect flags.
        ScreenEffects.flags = ScreenEffects.readFlags();
        // With gplusEnabled, splashEnabled blocks all game drawing, and showingAd shows the link
        // screen. On that screen mask 20480 opens gplusUrlCopy and stops the loop, and mask 8192
        // only stops the loop.
        if (gplusEnabled) {
            if (splashEnabled) {
                return;
            }
            if (showingAd) {
                SplashScreen.paint(g, 240, 320);
                if (InputState.pressed(20480)) {
                    openUrl(CMIDlet.instance, gplusUrlCopy);
                    running = false;
                    return;
                }
                if (InputState.pressed(8192)) {
                    running = false;
                }
                return;
            }
        }
        GameCanvas.graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (paused) {
            clearScreen(g, 0);
            RandomUtil.drawString(g, "\u6309\u4e2d\u95f4\u952e(5\u952e)\u7ee7\u7eed", 120, 160, Graphics.BASELINE | Graphics.HCENTER, 0xFFFFFF, -1);
            return;
        }
        switch (gameState) {
            case 0:
                // 20 frames at about 90 ms each keep the logo up for roughly 1.8 seconds.
                if (++frameCounter >= 20) {
                    setState(2);
                }
                if (gameState == 0) {
                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                return;
            case 2:
                if (introShown) {
                    // The selection is captured before updateSelection runs at the end, so a
                    // confirm acts on the row highlighted when it was pressed.
                    int selectedIdx = menuIndex;
                    if (confirmShown) {
                        if (InputState.pressed(8192)) {
                            confirmShown = false;
                        }
                    } else if (exitConfirm) {
                        // The first option deletes the game record and clears script state.
                        // setNextLevel(0) then enters the loading state, and setState(27) moves
                        // straight on to the story screen.
                        if (InputState.pressed(20480)) {
                            if (menuIndex == 0) {
                                SaveStore.delete("KINGOFHADES_GAME");
                                clearSaveData();
                                pendingAction = 0;
                                GameCanvas.levelIndex = 0;
                                setNextLevel(0);
                                killCounts[4] = 0;
                                setState(27);
                                exitConfirm = false;
                            } else {
                                ScreenEffects.closeWindows();
                                showMainMenu();
                                exitConfirm = false;
                            }
                        }
                    } else if (InputState.pressed(20480)) {
                        // Row 0 starts at level 0 (asking first when a save exists), row 1 loads
                        // the save record, row 2 opens gplusUrl, row 3 opens the music question,
                        // row 4 help, row 5 about, and row 6 the exit question.
                        switch (selectedIdx) {
                            case 0:
                                if (SaveStore.exists("KINGOFHADES_GAME")) {
                                    exitConfirm = true;
                                    ScreenEffects.closeWindows();
                                    menuItems = new String[]{"\u662f", "\u5426"};
                                    setMenuRange((byte) 2, (byte) menuItems.length);
                                    ScreenEffects.mainWindow = ScreenEffects.openWindow(10, 119, 220, 82, 1, ScreenEffects.windowStyle, 3);
                                    ScreenEffects.setFadeRect(10, 119, 220, 82);
                                    ScreenEffects.startFade((byte) 0, 0, 1000);
                                    menuIndex = 1;
                                } else {
                                    setState(27);
                                }
                                break;
                            case 1:
                                // After a successful load, levelIndex is loaded again with action
                                // 1, which hands SaveStore.data to the hero once loading ends; a
                                // failed load shows the no-save prompt.
                                if (SaveStore.load("KINGOFHADES_GAME", 1)) {
                                    pendingAction = 1;
                                    setNextLevel(GameCanvas.levelIndex);
                                    if (hero != null) {
                                        hero.restore(1);
                                    }
                                } else {
                                    confirmShown = true;
                                }
                                break;
                            case 2:
                                openUrl(CMIDlet.instance, gplusUrl);
                                break;
                            case 3:
                                setState(21);
                                break;
                            case 4:
                                setState(9);
                                break;
                            case 5:
                                setState(10);
                                break;
                            case 6:
                                setState(8);
                                break;
                        }
                    }
                    updateSelection();
                }
                if (gameState == 2) {
                    if (!introShown) {
                        clearScreen(g, 0);
                        if (backgroundImage != null) {
                            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        RandomUtil.drawString(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 320 - 2 * Styles.smallFontHeight, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, -1);
                        if (InputState.anyPressed()) {
                            introShown = true;
                        }
                    } else {
                        clearScreen(g, 0);
                        if (backgroundImage != null) {
                            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        if (confirmShown) {
                            RandomUtil.drawPrompt(g, noSaveText, null, "\u8fd4\u56de", 0x552D10, 0xFFFFFF);
                        } else if (exitConfirm) {
                            ScreenEffects.paintWindows(g);
                            int y = 160 - Styles.smallFont.getHeight();
                            RandomUtil.drawString(g, newGameText, 120, y - 2, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, -1);
                            g.setColor(0x552D10);
                            g.drawLine(60, y, 180, y);
                            drawOptionList(g, new int[]{0, 120, y, 60, 60}, 0xFFFFFF, -1, 17, true, false);
                        } else {
                            ScreenEffects.paintWindows(g);
                            int y = ScreenEffects.windows[ScreenEffects.mainWindow][2] + 7;
                            drawOptionList(g, new int[]{0, 120, y, 60, 200}, 0xFFFFFF, -1, 17, true, false);
                            // Row 2 is redrawn in red when it is in view; its line is offset by 2
                            // - menuScroll rows.
                            if (menuScroll <= 2) {
                                RandomUtil.drawString(g, menuItems[2], 120, y + 3 + Styles.smallFontHeight * (2 - menuScroll), Graphics.TOP | Graphics.HCENTER, 16711680, -1);
                            }
                        }
                    }
                }
                return;
            case 3:
                // Loading ends once both counters reach 100, and the pending action then rebuilds
                // the level.
                if (++loadTicks >= 100 && loadProgress >= 100) {
                    loadTicks = 0;
                    switch (pendingAction) {
                        // Action 0 builds a fresh level with reset stats, cleared kill counts and
                        // no skill points.
                        case 0:
                            startNewGame();
                            clearKillCounts();
                            hero.resetStats();
                            hero.skillPoints = 0;
                            hero.initNewGame();
                            setState(4);
                            break;
                        // Action 1 has the hero read the save record's data, then moves the camera
                        // to it.
                        case 1:
                            startNewGame();
                            hero.load(SaveStore.data);
                            hero.updateCamera();
                            Camera.moveCamera(false);
                            setState(4);
                            break;
                        // Action 2 is entry through spawnAt. The hero is placed at the spawn
                        // point, one physics pass activates the actors around it, and then every
                        // savedStates entry for this level is replayed.
                        case 2:
                            clearKillCounts();
                            startNewGame();
                            hero.setPosition(spawnX, spawnY);
                            hero.setDirection(Actor.toDirection(spawnDirection));
                            hero.triggerAction(0, -1, true);
                            updateActorPhysics();
                            int targetLevel = GameCanvas.levelIndex;
                            Enumeration keys = savedStates.keys();
                            while (keys.hasMoreElements()) {
                                String key = (String) keys.nextElement();
                                // Key layout, from storeActorState: bits 30 to 31 hold the
                                // category, 24 to 29 the level, 0 to 23 the id. Category 0
                                // restores an active actor and category 1 a map tile; other
                                // categories are ignored.
                                int encoded = Integer.parseInt(key);
                                if (targetLevel != (encoded >> 24 & 0x3f)) {
                                    continue;
                                }
                                int type = encoded >> 30 & 3;
                                int idx = encoded & 0xffffff;
                                short[] data = (short[]) savedStates.get(key);
                                switch (type) {
                                    case 0:
                                        if (actorToSlot[idx] >= 0) {
                                            Actor actor = actorSlots[actorToSlot[idx]];
                                            byte[][] types;
                                            // Values are read back in the order spawnAt wrote
                                            // them: schema[0] properties first, then schema[1]
                                            // stats. Properties 2, 8, 9, 7 and 3 are also copied
                                            // into the live actor; 8 and 9 are stored in pixels
                                            // and shifted back to 8.8 here.
                                            if (actor != null && actor.hasFlag(-2147483628) && (types = actor.getSaveSchema()) != null) {
                                                int v = 0;
                                                if (types[0] != null) {
                                                    int len = types[0].length;
                                                    for (int j = 0; j < len; j++) {
                                                        short val = data[v++];
                                                        Actor.setPropertyOf(actor.actorId, types[0][j], val);
                                                        if (types[0][j] == 2) {
                                                            actor.stateFlags = val;
                                                        } else if (types[0][j] == 8) {
                                                            actor.posX = val << 8;
                                                        } else if (types[0][j] == 9) {
                                                            actor.posY = val << 8;
                                                        } else if (types[0][j] == 7) {
                                                            actor.animId = val;
                                                            actor.setAnimation(actor.animId);
                                                        } else if (types[0][j] == 3) {
                                                            actor.action = val;
                                                            actor.setAction(actor.action);
                                                        }
                                                    }
                                                }
                                                if (!actor.hasFlag(-2147483392) && types[1] != null) {
                                                    int len = types[1].length;
                                                    for (int j = 0; j < len; j++) {
                                                        actor.stats[types[1][j]] = data[v++];
                                                    }
                                                }
                                            }
                                            continue;
                                        }
                                        break;
                                    case 1:
                                        // idx holds two 12-bit fields, which are passed to setTile
                                        // together with the two stored shorts.
                                        spriteRenderer.map.setTile(data[0], idx >> 12 & 0xfff, idx & 0xfff, data[1]);
                                        continue;
                                    default:
                                        continue;
                                }
                                // An entry for an actor that is not active is skipped; the entries
                                // after it are still replayed.
                                continue;
                            }
                            hero.updateCamera();
                            Camera.moveCamera(false);
                            if (restoring) {
                                setState(16);
                            } else {
                                setState(4);
                            }
                            break;
                    }
                    // Script variables of kind 2 are reset on every load.
                    for (int i = 0; i < SoundManager.variables.length; i++) {
                        if (SoundManager.variableKinds[i] == 2) {
                            SoundManager.variables[i] = 0;
                        }
                    }
                    // A checkpoint is taken and saved after each load. State 23 restores from
                    // savedStats and savedActorData.
                    saveRuntimeState();
                    SaveStore.save("KINGOFHADES_GAME", 1);
                    InputState.clear();
                    Camera.moveCamera(false);
                    System.gc();
                }
                if (gameState == 3) {
                    clearScreen(g, 0);
                    ScreenEffects.paintWindows(g);
                    if (helpLines != null) {
                        RandomUtil.drawString(graphics, "\u6e38\u620f\u63d0\u793a:", 120, 25, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 0x552D10);
                        RandomUtil.drawLines(helpLines, 120, 20 + Styles.smallFontHeight + 10, 0xFFFFFF, 0x552D10, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    int cx = 120;
                    int cy = 160;
                    int radius = 60;
                    g.setColor(16711680);
                    g.setColor(frameCounter % 3 == 0 ? 16744960 : 16774755);
                    g.drawArc(60, 100, 120, 120, 0, 360);
                    g.setColor(frameCounter % 3 == 0 ? 16744960 : 16774755);
                    g.drawArc(45, 85, 150, 150, 0, 360);
                    // Angle in degrees. Each corner converts it to the 256-step angle used with
                    // MathUtil, and adding 85 of 256 steps places three corners about 120 degrees
                    // apart.
                    frameCounter = (frameCounter + 4) % 360;
                    int angle = frameCounter;
                    int a1 = angle * 256 / 360 % 256;
                    int x1 = cx + MathUtil.cosScaled(radius, a1);
                    int y1 = cy + MathUtil.sinScaled(radius, a1);
                    int a2 = (a1 + 85) % 256;
                    int x2 = cx + MathUtil.cosScaled(radius, a2);
                    int y2 = cy + MathUtil.sinScaled(radius, a2);
                    int a3 = (a2 + 85) % 256;
                    int x3 = cx + MathUtil.cosScaled(radius, a3);
                    int y3 = cy + MathUtil.sinScaled(radius, a3);
                    g.setColor(frameCounter % 3 == 0 ? 16744960 : 16774755);
                    g.drawLine(x1, y1, x2, y2);
                    g.drawLine(x2, y2, x3, y3);
                    g.drawLine(x3, y3, x1, y1);
                    int a4 = (angle + 60) * 256 / 360 % 256;
                    int x4 = cx + MathUtil.cosScaled(radius, a4);
                    int y4 = cy + MathUtil.sinScaled(radius, a4);
                    int a5 = (a4 + 85) % 256;
                    int x5 = cx + MathUtil.cosScaled(radius, a5);
                    int y5 = cy + MathUtil.sinScaled(radius, a5);
                    int a6 = (a5 + 85) % 256;
                    int x6 = cx + MathUtil.cosScaled(radius, a6);
                    int y6 = cy + MathUtil.sinScaled(radius, a6);
                    g.setColor(frameCounter % 3 == 0 ? 16744960 : 16774755);
                    g.drawLine(x4, y4, x5, y5);
                    g.drawLine(x5, y5, x6, y6);
                    g.drawLine(x6, y6, x4, y4);
                    // The inner triangles have radius 15 and turn ten times faster.
                    int innerAngle = 90 + frameCounter * 10;
                    int innerAngle2 = 210 + frameCounter * 10;
                    int a7 = innerAngle * 256 / 360 % 256;
                    int x7 = cx + MathUtil.cosScaled(15, a7);
                    int y7 = cy + MathUtil.sinScaled(15, a7);
                    int a8 = (a7 + 85) % 256;
                    int x8 = cx + MathUtil.cosScaled(15, a8);
                    int y8 = cy + MathUtil.sinScaled(15, a8);
                    int a9 = (a8 + 85) % 256;
                    int x9 = cx + MathUtil.cosScaled(15, a9);
                    int y9 = cy + MathUtil.sinScaled(15, a9);
                    g.setColor(frameCounter % 3 == 0 ? 16744960 : 16774755);
                    g.drawLine(x7, y7, x8, y8);
                    g.drawLine(x8, y8, x9, y9);
                    g.drawLine(x9, y9, x7, y7);
                    int a10 = (innerAngle2 + 60) * 256 / 360 % 256;
                    int x10 = cx + MathUtil.cosScaled(15, a10);
                    int y10 = cy + MathUtil.sinScaled(15, a10);
                    int a11 = (a10 + 85) % 256;
                    int x11 = cx + MathUtil.cosScaled(15, a11);
                    int y11 = cy + MathUtil.sinScaled(15, a11);
                    int a12 = (a11 + 85) % 256;
                    int x12 = cx + MathUtil.cosScaled(15, a12);
                    int y12 = cy + MathUtil.sinScaled(15, a12);
                    g.setColor(frameCounter % 3 == 0 ? 16744960 : 16774755);
                    g.drawLine(x10, y10, x11, y11);
                    g.drawLine(x11, y11, x12, y12);
                    g.drawLine(x12, y12, x10, y10);
                    g.setColor(16774755);
                    g.drawString("\u8f7d\u5165\u4e2d..." + String.valueOf(loadTicks), 120, 280, Graphics.BOTTOM | Graphics.HCENTER);
                }
                return;
            case 4:
                updateGameplay();
                if (gameState == 4) {
                    renderScene(g);
                }
                return;
            case 7:
                // Pause rows: 0 returns to play, 1 opens help, 2 opens the music question, and 3
                // asks to return to the main menu. Confirming that frees the whole level.
                updateSelection();
                if (backToMenu) {
                    if (InputState.pressed(20480)) {
                        releaseLevel(true);
                        setState(2);
                        ScreenEffects.resetFlag(14);
                    } else if (InputState.pressed(8192)) {
                        backToMenu = false;
                    }
                } else if (InputState.pressed(20480)) {
                    switch (menuIndex) {
                        case 0:
                            setState(4);
                            break;
                        case 1:
                            setState(9);
                            break;
                        case 2:
                            setState(21);
                            break;
                        case 3:
                            backToMenu = true;
                            break;
                    }
                }
                if (gameState == 7) {
                    if (backToMenu) {
                        clearScreen(g, 0);
                        RandomUtil.drawString(g, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?", 120, 160, Graphics.BASELINE | Graphics.HCENTER, 0xFFFFFF, -1);
                        g.drawImage(dialogButtons[0], 2, 318, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(dialogButtons[1], 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                    } else {
                        clearScreen(g, 0);
                        ScreenEffects.paintWindows(g);
                        int y = ScreenEffects.windows[ScreenEffects.mainWindow][2] + 2;
                        drawOptionList(g, new int[]{0, 120, y, 60, 200}, 0xFFFFFF, -1, 17, true, false);
                    }
                }
                return;
            case 8:
                updateConfirmInput();
                if (gameState == 8) {
                    drawExitConfirm(g);
                }
                return;
            case 9:
                if (InputState.pressed(8192)) {
                    setState(prevState);
                }
                if (InputState.pressed(8)) {
                    if (helpPage < helpPageCount - 1) {
                        helpPage++;
                    }
                } else if (InputState.pressed(4) && helpPage > 0) {
                    helpPage--;
                }
                if (gameState == 9) {
                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    ScreenEffects.paintWindows(g);
                    int y = ScreenEffects.windows[ScreenEffects.mainWindow][2] + 10;
                    RandomUtil.drawString(graphics, "\u5e2e\u52a9", 120, y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, -1);
                    g.setColor(0x552D10);
                    g.drawLine(60, y + 20, 180, y + 20);
                    int textY = y + 40;
                    int lineHeight = Styles.smallFontHeight + 3;
                    // Pages hold 5 lines, so 12 lines give (12 - 1) / 5 + 1 = 3 pages.
                    helpPageCount = (helpLines.length - 1) / 5 + 1;
                    if (helpPage >= helpPageCount || helpPage < 0) {
                        helpPage = (helpPage + helpPageCount) % helpPageCount;
                    }
                    int startLine = helpPage * 5;
                    for (int i = 0; i < 5 && startLine + i < helpLines.length; i++) {
                        RandomUtil.drawString(g, helpLines[startLine + i], 120, textY + lineHeight * i, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, -1);
                    }
                    if (helpPage != 0) {
                        RandomUtil.drawString(g, "\u300a", 75, ScreenEffects.windows[ScreenEffects.mainWindow][2] - 2 + ScreenEffects.windows[ScreenEffects.mainWindow][4] - 16, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 11010048);
                    }
                    if (helpPage != helpPageCount - 1) {
                        RandomUtil.drawString(g, "\u300b", 165, ScreenEffects.windows[ScreenEffects.mainWindow][2] - 2 + ScreenEffects.windows[ScreenEffects.mainWindow][4] - 16, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 11010048);
                    }
                    ScreenEffects.paintOverlay(g);
                    g.drawImage(dialogButtons[1], ScreenEffects.windows[0][1] + ScreenEffects.windows[0][3], ScreenEffects.windows[0][2] + ScreenEffects.windows[0][4], Graphics.BOTTOM | Graphics.RIGHT);
                }
                return;
            case 10:
                frameCounter += 2;
                if (InputState.pressed(8192)) {
                    setState(prevState);
                }
                if (gameState == 10) {
                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    ScreenEffects.paintWindows(g);
                    int y = ScreenEffects.windows[ScreenEffects.mainWindow][2] + 10;
                    RandomUtil.drawString(graphics, "\u5173\u4e8e", 120, y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, -1);
                    g.setColor(0x552D10);
                    g.drawLine(60, y + 20, 180, y + 20);
                    if (helpLines != null) {
                        RandomUtil.drawLines(helpLines, 120, y + 40, 0xFFFFFF, -1, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    ScreenEffects.paintOverlay(g);
                    g.drawImage(dialogButtons[1], ScreenEffects.windows[0][1] + ScreenEffects.windows[0][3], ScreenEffects.windows[0][2] + ScreenEffects.windows[0][4], Graphics.BOTTOM | Graphics.RIGHT);
                }
                return;
            case 11:
                // Holding 16384 spends one point per frame on the selected row while its level is
                // below 5. When progress reaches the cost table's threshold for that level, the
                // level rises, progress restarts at 0, and the row's bonus for the new level is
                // added. Row 0 adds to stats 1 and 2, the pair drawHud's first bar reads; row 1
                // adds to stats 3 and 4; row 2 adds to stat 5. Example: a threshold of 3 takes
                // three held frames.
                if (InputState.held(16384)) {
                    if (hero.skillPoints > 0) {
                        int stat = selectedStat;
                        short level = hero.skillLevels[stat][0];
                        if (level < 5) {
                            short value = hero.skillLevels[stat][1];
                            int maxValue = Hero.costTable[stat][0][level];
                            if (value < maxValue) {
                                value++;
                                hero.skillPoints--;
                                hero.skillLevels[stat][1] = value;
                            }
                            if (value == maxValue) {
                                short nextLevel = (short) (level + 1);
                                hero.skillLevels[stat][0] = nextLevel;
                                hero.skillLevels[stat][1] = 0;
                                switch (stat) {
                                    case 0:
                                        hero.stats[1] += Hero.costTable[stat][1][nextLevel];
                                        hero.stats[2] += Hero.costTable[stat][1][nextLevel];
                                        break;
                                    case 1:
                                        hero.stats[3] += Hero.costTable[stat][1][nextLevel];
                                        hero.stats[4] += Hero.costTable[stat][1][nextLevel];
                                        break;
                                    case 2:
                                        hero.stats[5] += Hero.costTable[stat][1][nextLevel];
                                        break;
                                }
                            }
                        }
                        // Once points run out, HUD button 4 switches from action 8 to 9.
                        if (hero.skillPoints <= 0 && menuButtons[4].actionId == 8) {
                            menuButtons[4].setAction(9);
                        }
                    }
                } else if (InputState.pressed(8192)) {
                    setState(4);
                } else if (InputState.pressed(1)) {
                    if (selectedStat > 0) {
                        selectedStat--;
                    } else {
                        selectedStat = 2;
                    }
                    selectSprite.setAction(selectedStat);
                } else if (InputState.pressed(2)) {
                    if (selectedStat < 2) {
                        selectedStat++;
                    } else {
                        selectedStat = 0;
                    }
                    selectSprite.setAction(selectedStat);
                }
                if (gameState == 11) {
                    renderScene(g);
                    g.drawImage(statImages[0], 120, 160, 3);
                    g.setColor(16776960);
                    short level0 = hero.skillLevels[0][0];
                    short level1 = hero.skillLevels[1][0];
                    short level2 = hero.skillLevels[2][0];
                    drawNumberText(g, hero.skillLevels[0][1] + "/" + Hero.costTable[0][0][level0], panelX + 69, panelY + 27);
                    drawNumberText(g, level0 + "/5", panelX + 112, panelY + 27);
                    drawNumberText(g, hero.skillLevels[1][1] + "/" + Hero.costTable[1][0][level1], panelX + 69, panelY + 63);
                    drawNumberText(g, level1 + "/5", panelX + 112, panelY + 63);
                    drawNumberText(g, hero.skillLevels[2][1] + "/" + Hero.costTable[2][0][level2], panelX + 69, panelY + 97);
                    drawNumberText(g, level2 + "/5", panelX + 112, panelY + 97);
                    if (selectedStat == 0) {
                        g.drawImage(statImages[4], panelX + 25, panelY + 39, 20);
                    } else if (selectedStat == 1) {
                        g.drawImage(statImages[4], panelX + 25, panelY + 75, 20);
                    } else if (selectedStat == 2) {
                        g.drawImage(statImages[4], panelX + 25, panelY + 110, 20);
                    }
                    drawNumberText(g, hero.skillPoints + "", panelX + 100, panelY + 150);
                    // Fill width is 110 pixels times progress over the threshold for the current
                    // level. A zero threshold in Hero.costTable would divide by zero.
                    g.setClip(panelX + 25, panelY + 42, 110 * hero.skillLevels[0][1] / Hero.costTable[0][0][level0], 6);
                    g.drawImage(statImages[1], panelX + 25, panelY + 42, 20);
                    g.setClip(panelX + 25, panelY + 78, 110 * hero.skillLevels[1][1] / Hero.costTable[1][0][level1], 6);
                    g.drawImage(statImages[2], panelX + 25, panelY + 78, 20);
                    g.setClip(panelX + 25, panelY + 113, 110 * hero.skillLevels[2][1] / Hero.costTable[2][0][level2], 6);
                    g.drawImage(statImages[3], panelX + 25, panelY + 113, 20);
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(dialogButtons[1], panelX + 132, panelY + 166, 40);
                    g.drawImage(dialogButtons[0], panelX + 14, panelY + 166, 36);
                    int camX = Camera.cameraX;
                    int camY = Camera.cameraY;
                    // While the confirm keys are held with points left, the selection sprite rides
                    // along the chosen bar, at the same proportional x as the fill, plus the
                    // camera offset.
                    if (InputState.held(20480) && hero.skillPoints > 0) {
                        switch (selectedStat) {
                            case 0:
                                selectSprite.setPosition(camX + panelX + 25 + 110 * hero.skillLevels[0][1] / Hero.costTable[0][0][level0], camY + panelY + 39);
                                break;
                            case 1:
                                selectSprite.setPosition(camX + panelX + 25 + 110 * hero.skillLevels[1][1] / Hero.costTable[1][0][level1], camY + panelY + 75);
                                break;
                            case 2:
                                selectSprite.setPosition(camX + panelX + 25 + 110 * hero.skillLevels[2][1] / Hero.costTable[2][0][level2], camY + panelY + 110);
                                break;
                        }
                        selectSprite.drawScrolled(g, null);
                        selectSprite.updateAnimation();
                    }
                }
                return;
            case 15:
                updateSpeakerDialog();
                if (gameState == 15) {
                    drawSpeakerDialog(g);
                }
                return;
            case 16:
                // The script runner does the work of state 16 and may change state itself.
                SoundManager.run();
                if (gameState == 16) {
                    renderBackdropOnly(g);
                }
                return;
            case 17:
                updateCamera();
                if (gameState == 17) {
                    renderScene(g);
                }
                return;
            case 18:
                updateDialog();
                if (gameState == 18) {
                    drawDialogText(g);
                }
                return;
            case 19:
                updateMap();
                if (gameState == 19) {
                    renderCurrent(g);
                }
                return;
            case 21:
                updateSelection();
                // Option 0 turns music and sound on and plays track 1; option 1 turns both off.
                // Either way the screen returns to the state that opened it.
                if (InputState.pressed(20480)) {
                    if (menuIndex == 0) {
                        MusicPlayer.musicOn = true;
                        MusicPlayer.soundOn = true;
                        MusicPlayer.play(1, 1);
                        if (gameState == 2) {
                            MusicPlayer.play(0, -1);
                        }
                    } else {
                        MusicPlayer.musicOn = false;
                        MusicPlayer.soundOn = false;
                        if (gameState == 2) {
                            MusicPlayer.stop(0);
                        }
                    }
                    setState(prevState);
                } else if (InputState.pressed(8192)) {
                    setState(prevState);
                }
                if (gameState == 21) {
                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    ScreenEffects.paintWindows(g);
                    int y = 160 - Styles.smallFont.getHeight();
                    RandomUtil.drawString(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 120, y, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, -1);
                    g.setColor(0x552D10);
                    g.drawLine(60, y, 180, y);
                    drawOptionList(g, new int[]{0, 120, y, 60, 60}, 0xFFFFFF, -1, 17, true, true);
                    ScreenEffects.paintOverlay(g);
                }
                return;
            case 22:
                updateSelection();
                if (InputState.pressed(20480)) {
                    // This question is answered once, then the main menu follows.
                    if (menuIndex == 0) {
                        MusicPlayer.musicOn = true;
                        MusicPlayer.soundOn = true;
                    } else {
                        MusicPlayer.musicOn = false;
                        MusicPlayer.soundOn = false;
                    }
                    ScreenEffects.closeWindows();
                    setState(2);
                }
                if (gameState == 22) {
                    clearScreen(g, 0);
                    ScreenEffects.paintWindows(g);
                    int y = 160 - Styles.smallFont.getHeight();
                    RandomUtil.drawString(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 120, y, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, -1);
                    g.setColor(0x552D10);
                    g.drawLine(60, y, 180, y);
                    drawOptionList(g, new int[]{0, 120, y, 60, 60}, 0xFFFFFF, -1, 17, true, false);
                    ScreenEffects.paintOverlay(g);
                }
                return;
            case 23:
                // Continues from the checkpoint saved when the level finished loading. Stats,
                // level actor records, script variables and skill rows are copied back, kind 2
                // variables are zeroed, and startNewGame rebuilds the actors from the restored
                // records. Mask 8192 instead frees the level and returns to the main menu.
                if (InputState.pressed(20480)) {
                    hero.resetStats();
                    resetActors();
                    System.arraycopy(savedActorData, 0, GameData.actorData, 0, GameData.actorData.length);
                    for (int i = 0; i < savedStats.length; i++) {
                        if (i < 38) {
                            hero.stats[i] = (short) savedStats[i];
                        }
                    }
                    for (int i = 0; i < SoundManager.variables.length; i++) {
                        if (SoundManager.variableKinds[i] == 2) {
                            SoundManager.variables[i] = 0;
                        }
                    }
                    for (int i = 0; i < SoundManager.savedVariables.length; i++) {
                        SoundManager.variables[i] = SoundManager.savedVariables[i];
                    }
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 2; j++) {
                            hero.skillLevels[i][j] = savedSkillLevels[i][j];
                        }
                    }
                    hero.skillPoints = savedSkillPoints;
                    startNewGame();
                    setState(4);
                } else if (InputState.pressed(8192)) {
                    releaseLevel(true);
                    setState(2);
                }
                if (gameState == 23) {
                    clearScreen(g, 0);
                    RandomUtil.drawString(g, "\u4f60\u5df2\u7ecf\u6b7b\u4ea1,\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 0x552D10);
                    String right = "\u5426";
                    String left = "\u662f";
                    RandomUtil.drawString(g, left, 0, 320 - Styles.smallFontHeight, Graphics.TOP | Graphics.LEFT, 0x552D10, 0xFFFFFF);
                    RandomUtil.drawString(g, right, 240, 320 - Styles.smallFontHeight, Graphics.TOP | Graphics.RIGHT, 0x552D10, 0xFFFFFF);
                }
                return;
            case 25:
                if (gameState == 25) {
                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    ScreenEffects.paintWindows(g);
                    int y = ScreenEffects.windows[ScreenEffects.mainWindow][2] + 5;
                    RandomUtil.drawString(graphics, "\u6297\u65e5\u82f1\u96c4\u699c", 120, y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, -1);
                    g.setColor(0x552D10);
                    g.drawLine(60, y + 20, 180, y + 20);
                    int listX = ScreenEffects.windows[ScreenEffects.mainWindow][1] + 20;
                    // The view-only screen highlights no row.
                    rankSelected = -1;
                    drawRankList(g, listX, y);
                    ScreenEffects.paintOverlay(g);
                    if (InputState.pressed(8192)) {
                        setState(2);
                    }
                }
                return;
            case 26:
                if (gameState == 26) {
                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    ScreenEffects.paintWindows(g);
                    int y = ScreenEffects.windows[ScreenEffects.mainWindow][2] + 5;
                    RandomUtil.drawString(graphics, "\u6297\u65e5\u82f1\u96c4\u699c", 120, y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, -1);
                    g.setColor(0x552D10);
                    g.drawLine(60, y + 20, 180, y + 20);
                    drawRankList(g, ScreenEffects.windows[ScreenEffects.mainWindow][1] + 20, y);
                    if (InputState.anyPressed()) {
                        // lastKey is the raw code of the latest press. Codes whose absolute value
                        // is 3 or 4 move the cursor one way or the other, wrapping. Number keys
                        // cycle letters through charForDigit and replace the character under the
                        // cursor.
                        int key = lastKey;
                        char c = charForDigit(key);
                        switch (Math.abs(key)) {
                            case 3:
                                if (--nameCursor < 0) {
                                    nameCursor = nameBuffer.length() - 1;
                                }
                                break;
                            case 4:
                                if (++nameCursor > nameBuffer.length() - 1) {
                                    nameCursor = 0;
                                }
                                break;
                        }
                        if (c != '\0') {
                            nameBuffer.setCharAt(nameCursor, c);
                        }
                    }
                    ScreenEffects.paintOverlay(g);
                    // Mask 4096 stores the typed name in the chosen row, saves the settings record
                    // and moves on to the ending.
                    if (InputState.pressed(4096)) {
                        if (rankSelected >= 0) {
                            rankNames[rankSelected] = nameBuffer.toString();
                        }
                        SaveStore.save("EVIL_HUNTER2_CONFIG", 1);
                        setState(28);
                    }
                }
                return;
            case 27:
                // Mask 4096 skips the story, and 16384 continues after the last page. Both clear
                // script state and load level 0 with action 0.
                if (InputState.pressed(4096)) {
                    clearSaveData();
                    pendingAction = 0;
                    GameCanvas.levelIndex = 0;
                    setNextLevel(0);
                    killCounts[4] = 0;
                }
                if (helpDone && InputState.pressed(16384)) {
                    clearSaveData();
                    pendingAction = 0;
                    GameCanvas.levelIndex = 0;
                    setNextLevel(0);
                    killCounts[4] = 0;
                }
                if (gameState == 27) {
                    clearScreen(g, 0);
                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    drawTypewriterText(g,
                        "\u5357\u65b9\u5c0f\u56fd\u8428\u6c83\u548c\u4f0a\u5229\u65af\u957f\u671f\u53d7\u5230\u5317\u65b9\u519b\u4e8b\u5f3a\u56fd\u963f\u5c14\u76d6\u4e9a\u5e1d\u56fd\u7684\u5a01\u80c1\uff0c\u4e3a\u4e86\u52a0\u5f3a\u519b\u4e8b\u540c\u76df\u7684\u5173\u7cfb\uff0c\u4e24\u56fd\u56fd\u738b\u51b3\u5b9a\u8fdb\u884c\u653f\u6cbb\u8054\u59fb\u3002\u867d\u8bf4\u662f\u653f\u6cbb\u8054\u59fb\uff0c\u4f46\u4f0a\u5229\u65af\u7684\u516c\u4e3b\u963f\u5e0c\u8389\u5a05\u548c\u8428\u6c83\u56fd\u7684\u738b\u5b50\u7d22\u8428\u4e5f\u4ece\u5c0f\u5c31\u9752\u6885\u7af9\u9a6c\uff0c\u56e0\u6b64\u4e24\u56fd\u5bf9\u6b64\u5a5a\u793c\u90fd\u4e07\u5206\u671f\u5f85\u3002\u5728\u7d22\u8428\u738b\u5b50\u8fce\u5a36\u963f\u5e0c\u8389\u5a05\u7684\u8def\u4e0a\uff0c\u5374\u5f97\u77e5\u963f\u5c14\u76d6\u4e9a\u5e1d\u56fd\u8d81\u4e24\u56fd\u4e0d\u5907\uff0c\u4e58\u865a\u800c\u5165\uff0c\u653b\u5165\u4f0a\u5229\u65af\u548c\u8428\u6c83\uff0c\u51b7\u6218\u591a\u5e74\u7684\u6218\u4e89\uff0c\u7ec8\u4e8e\u706b\u70ed\u8d77\u6765\u2026\u2026",
                        new int[]{0, 0, backgroundImage.getHeight(), backgroundImage.getWidth() - 3, 0});
                    RandomUtil.drawString(g, "\u6309\u4e2d\u95f4\u952e(5\u952e)\u7ee7\u7eed", 120, 310, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, -1);
                    RandomUtil.drawString(g, "\u8df3\u8fc7", 0, 320, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, -1);
                    ScreenEffects.paintOverlay(g);
                }
                return;
            case 28:
                // Once the last page has been confirmed, the screen shows a closing line, and any
                // key returns to the main menu.
                if (helpDone && InputState.anyPressed()) {
                    setState(2);
                }
                if (gameState == 28) {
                    clearScreen(g, 0);
                    clearScreen(g, 0);
                    if (helpDone) {
                        RandomUtil.drawString(g, "\u606d\u559c\u60a8\u901a\u5173\uff01\u6309\u4efb\u610f\u952e\u8fd4\u56de", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, -1);
                    } else {
                        if (endgameImage != null) {
                            g.drawImage(endgameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        drawTypewriterText(g,
                            "(\u4e00\u5757\u5de8\u77f3\u843d\u4e0b\uff0c\u963f\u5e0c\u8389\u5a05\u53ea\u89c9\u5f97\u540e\u9762\u522b\u4eba\u63a8\u4e86\u4e00\u4e0b\uff0c\u4e4b\u540e\u773c\u524d\u4e00\u9ed1\u4fbf\u5931\u53bb\u4e86\u77e5\u89c9\uff0c\u4e0d\u77e5\u8fc7\u4e86\u591a\u4e45\uff0c\u963f\u5e0c\u8389\u5a05\u8d39\u529b\u7684\u7741\u5f00\u773c\u775b)\u773c\u524d\u4e00\u7247\u65ad\u58c1\u6b8b\u57a3\uff0c\u7d22\u8428\u5374\u4e0d\u77e5\u53bb\u4e86\u54ea\u91cc.\u963f\u5e0c\u8389\u5a05\uff1a\u7d22\u8428\uff0c\u7d22\u8428\uff0c\u4f60\u5728\u54ea\u91cc\uff0c\u4f60\u8fd8\u597d\u5427\uff1f\u4e00\u7247\u5bc2\u9759\uff0c\u963f\u5e0c\u8389\u5a05\u53ea\u542c\u5230\u81ea\u5df1\u7684\u56de\u97f3\u54cd\u5f7b\u6d1e\u5185\uff01\u7a81\u7136\u4f20\u6765\u4e00\u58f0\"\u8f70\"\u7684\u54cd\u58f0\u3002\u964c\u751f\u4eba\uff1a\u60f3\u8981\u4f60\u7684\u738b\u5b50\uff0c\u8d76\u7d27\u675f\u624b\u5c31\u64d2\u5427\uff01\u963f\u5e0c\u8389\u5a05\uff1a\u96be\u9053\u6211\u5c06\u6ce8\u5b9a\u906d\u53d7\u8fd9\u8bc5\u5492\uff01\u4e0d\uff0c\u7d22\u8428\uff0c\u7b49\u7740\u6211\uff0c\u4e00\u5b9a\u4f1a\u6765\u6551\u4f60\u7684\uff01",
                            new int[]{0, 0, endgameImage.getHeight(), endgameImage.getWidth() - 3, 0});
                        RandomUtil.drawString(g, "\u6309\u4e2d\u95f4\u952e(5\u952e)\u7ee7\u7eed", 120, 320, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, -1);
                    }
                }
                return;
            case 29:
                updateQte();
                if (gameState == 29) {
                    clearScreen(g, 0);
                    renderActors(g);
                    drawQtePanel(g);
                    drawHud(g);
                }
                return;
            case 30: {
                clearScreen(g, 0);
                // This state's own animations are current only while its sprite and caption draw;
                // the previous set is put back afterwards.
                Animation[] previousAnims = AnimationData.current;
                AnimationData.current = animations;
                if (activeSprite != null) {
                    activeSprite.updateAnimation();
                    activeSprite.drawFixed(g);
                }
                switch (transitionKind) {
                    case 0:
                        // Stage 0 grows the clip height by 2 per frame from 0 to 288, which takes
                        // 144 frames. Stage 1 then moves the clip top down by 2 per frame from 0
                        // to 288, keeping the height. Stage 2 hands over to the script state. Each
                        // frame clips with the values from before that frame's step.
                        if (wipeMode == 0) {
                            g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                            clipHeight = stepCount + 2;
                            stepCount = clipHeight;
                            if (stepCount == stepTarget) {
                                stepCount = 0;
                                clipHeight = stepTarget;
                                setWipeStage(1);
                            }
                        } else if (wipeMode == 1) {
                            g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                            clipTop = stepCount + 2;
                            stepCount = clipTop;
                            if (stepCount == stepTarget) {
                                stepCount = 0;
                                clipTop = stepTarget;
                                setWipeStage(2);
                            }
                        } else if (wipeMode == 2) {
                            g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                            setState(16);
                        }
                        // Caption text over the picture: 5 lines wrapped at width 176.
                        drawCaptionText(g, textSigns, 5, new int[]{0, 0, 0, 176, 208}, 16272);
                        break;
                }
                AnimationData.current = previousAnims;
                return;
            }
            case 31:
                // Masks 4 and 1 step the cursor backward, and 8 and 2 forward. 16384 shifts the
                // selected row or column, and the cursor then moves on unless the puzzle is
                // solved.
                if (InputState.pressed(4) || InputState.pressed(1)) {
                    movePuzzleCursor(false);
                } else if (InputState.pressed(8) || InputState.pressed(2)) {
                    movePuzzleCursor(true);
                } else if (InputState.pressed(16384)) {
                    movePuzzleTile();
                    if (!isPuzzleSolved()) {
                        movePuzzleCursor(true);
                    }
                } else if (InputState.pressed(8192)) {
                    setState(4);
                }
                if (gameState == 31) {
                    drawPuzzleScreen(g);
                }
                return;
        }
    }
    
    /**
     * Caption version of the page routine. Lines are two font heights apart, a page holds 5 lines,
     * and the sign search runs over signCount entries of the given table.
     */
    private static void drawCaptionText(Graphics g, short[] signs, int type, int[] rect, int shadow) {
        int lineX = rect[1];
        int lineY = rect[2] + 3;
        int lineCount = 0;
        g.setColor(textColor);
        for (int i = dialogStart; i < dialogEnd; i++) {
            boolean pause = false;
            int signIdx = 0;
            int j = 0;
            while (j < signCount) {
                if (i != signs[signIdx]) {
                    signIdx += 3;
                    j++;
                    continue;
                }
                switch (signs[signIdx + 1]) {
                    case 0:
                        pause = true;
                        break;
                    case 1:
                        break;
                    case 2: {
                        short tp = signs[signIdx + 2];
                        g.setColor(getDialogColor(tp));
                        g.setFont(getDialogFont(tp));
                        break;
                    }
                    case 3: {
                        g.setColor(getDialogColor(0));
                        g.setFont(getDialogFont(0));
                        break;
                    }
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = " + signs[j + 1]);
                        break;
                }
                break;
            }
            char c = currentText.charAt(i);
            if (pause || lineX + g.getFont().charWidth(c) > rect[1] + rect[3]) {
                lineCount++;
                lineX = rect[1];
                lineY += Styles.smallFontHeight << 1;
                if (lineCount >= 5) {
                    dialogEnd = i;
                    continue;
                }
            }
            savedColor = g.getColor();
            g.setColor(16272);
            g.drawChar(c, lineX + 1, lineY, 20);
            g.drawChar(c, lineX - 1, lineY, 20);
            g.drawChar(c, lineX, lineY + 1, 20);
            g.drawChar(c, lineX, lineY - 1, 20);
            g.setColor(savedColor);
            g.drawChar(c, lineX, lineY, 20);
            lineX += g.getFont().charWidth(c);
            if (i == currentText.length() - 1) {
                dialogEnd = currentText.length();
            }
        }
    }
    
    /**
     * Draws digits and '/' from the 11-glyph strip, which is ordered 1 to 9, then 0, then '/'.
     * Example: '7' draws cell 6 and '0' draws cell 9. Any other character leaves a blank cell's
     * width.
     */
    private static void drawNumberText(Graphics g, String text, int x, int y) {
        int digitWidth = statImages[5].getWidth() / 11;
        int digitHeight = statImages[5].getHeight();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '/':
                    g.drawRegion(statImages[5], digitWidth * 10, 0, digitWidth, digitHeight, 0, x, y, 20);
                    break;
                case '0':
                    g.drawRegion(statImages[5], digitWidth * 9, 0, digitWidth, digitHeight, 0, x, y, 20);
                    break;
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    int num = Integer.parseInt(c + "");
                    g.drawRegion(statImages[5], (num - 1) * digitWidth, 0, digitWidth, digitHeight, 0, x, y, 20);
                    break;
            }
            x += digitWidth;
        }
    }
    
    /**
     * Records a press as a bit in InputState.keys and keeps its raw code in lastKey. While paused,
     * only mask 16384 is accepted; it unpauses and resumes the menu music on the main menu.
     */
    protected final void keyPressed(int keyCode) {
        int keyMask = InputState.toMask(keyCode);
        if (paused) {
            if (keyMask == 16384) {
                paused = false;
                if (MusicPlayer.musicOn && gameState == 2) {
                    MusicPlayer.play(0, -1);
                }
            }
        } else {
            lastKey = keyCode;
            InputState.keys |= keyMask;
        }
    }
    
    /**
     * Clears only the released key's bit, so other held keys stay set.
     */
    protected final void keyReleased(int keyCode) {
        int keyMask = InputState.toMask(keyCode);
        // lastKey keeps the key: a quick tap released before the frame still names its digit.
        InputState.keys &= ~keyMask;
    }
    
    /**
     * Frame loop. Each pass polls input, repaints, and waits for the paint to finish, then yields
     * until 90 ms have passed since the pass began; a slower frame starts the next pass at once.
     * With the splash enabled, it first creates the splash screen, or returns at once if one
     * already exists. When running turns false, it closes the application.
     */
    public final void run() {
        if (gplusEnabled && splashEnabled) {
            if (splashScreen != null) {
                return;
            }
            splashScreen = new SplashScreen(CMIDlet.instance, CMIDlet.display, 240, 320, true);
        }
        
        while (running) {
            long targetTime = System.currentTimeMillis() + 90L;
            System.currentTimeMillis();
            InputState.poll();
            repaint();
            serviceRepaints();
            while (targetTime > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!running) {
            CMIDlet.instance.notifyDestroyed();
            CMIDlet.instance.destroyApp(true);
        }
    }
    
    /**
     * Fills the whole 240 by 320 screen black and resets the clip.
     */
    private static void clearScreen(Graphics g, int color) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }
    
    /**
     * Drops the level's actor records, slot map, scene and script tables and the HUD buttons, and
     * sets scene state to -1. With clearState it also releases every sprite and animation and the
     * map input cache. Loading passes false, and advanceLoading then unloads the previous level's
     * sprites itself.
     */
    private static void releaseLevel(boolean clearState) {
        GameData.actorData = null;
        GameData.actorOffsets = null;
        actorToSlot = null;
        actorRegionMask = null;
        if (spriteRenderer != null) {
            spriteRenderer.map.release(clearState);
        }
        if (clearState) {
            for (int i = 0; i < GameData.spriteCount; i++) {
                if (GameData.spriteData[i] != null) {
                    GameData.spriteData[i].release();
                    GameData.spriteData[i] = null;
                    System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
                }
            }
            for (int i = 0; i < GameData.animations.length; i++) {
                if (GameData.animations[i] != null) {
                    GameData.animations[i].release();
                    GameData.animations[i] = null;
                }
            }
            Input.cache = null;
        }
        GameData.sceneLengths = null;
        GameData.sceneActorCounts = null;
        GameData.sceneActors = null;
        GameData.sceneExtras = null;
        sceneIndex = -1;
        sceneFrame = -1;
        focusSlot = -1;
        SoundManager.scripts = null;
        SoundManager.triggers = null;
        SoundManager.texts = null;
        Hero.bonusSprite = null;
        menuButtons = null;
    }
    
    /**
     * Returns the first short of the actor's record, the template index that activateActor and
     * selectActor pass to GameData.templateTypes; a negative id gives -1.
     */
    private static short getActorSlot(int actorId) {
        if (actorId < 0) {
            return -1;
        }
        return GameData.actorData[0 + GameData.actorOffsets[actorId]];
    }
    
    /**
     * Primes pendingSpawnType with the actor's template type, for the next activateActor call with
     * a negative id.
     */
    public static void selectActor(int actorId) {
        if (getActorSlot(actorId) < 0) {
            return;
        }
        pendingSpawnType = GameData.templateTypes[getActorSlot(actorId)];
    }
    
    /**
     * Takes the first free slot for a level actor (id 0 or more) or, with a negative id and force,
     * for a spawn of pendingSpawnType. An ActorScript, Hunter or plain Actor is created according
     * to the template type; for the default case a hero already in the slot is kept. A record with
     * flag 2 and no force skips creation and binds the object already in the slot. If bind
     * accepts, the slot moves to the head of the active list and the actor is returned; otherwise
     * the lists are unchanged and the method returns null.
     */
    public static Actor activateActor(int actorId, boolean force) {
        Config.check(freeHead >= 0, "No available actor shells!");
        Config.check(actorId < 0 || actorToSlot[actorId] < 0, "actor #" + actorId + " has been already activated.");
        short slot = (short) freeHead;
        create: {
            if (actorId >= 0 || force) {
                int typeId;
                if (actorId >= 0) {
                    short flags = GameData.actorData[2 + GameData.actorOffsets[actorId]];
                    if ((flags & 2) != 0 && !force) {
                        break create;
                    }
                    short actorTypeIdx = GameData.actorData[0 + GameData.actorOffsets[actorId]];
                    typeId = GameData.templateTypes[actorTypeIdx];
                } else {
                    typeId = pendingSpawnType;
                }
                if (typeId >= 0) {
                    switch (typeId) {
                        case 3:
                        case 4:
                        case 5:
                        case 21:
                        case 22:
                        case 28:
                        case 32:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 103:
                        case 104:
                            actorSlots[slot] = new ActorScript();
                            break;
                        case 51:
                        case 52:
                        case 53:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                        case 59:
                        case 70:
                        case 71:
                            actorSlots[slot] = new Hunter();
                            break;
                        default:
                            if (actorSlots[slot] != hero) {
                                actorSlots[slot] = new Actor();
                            }
                            break;
                    }
                    actorSlots[slot].slot = -1;
                    if (pendingSpawnType >= 0) {
                        pendingSpawnType = -1;
                    }
                }
            }
        }
        if (slot < 0) {
            return null;
        }
        if (actorSlots[slot].bind(slot, actorId, force)) {
            if (actorId >= 0) {
                actorToSlot[actorId] = slot;
            }
            // The slot leaves the free list's head and becomes the active head, so the most
            // recently activated actor is visited first.
            freeHead = actorNext[slot];
            if (freeHead >= 0) {
                actorPrev[freeHead] = -1;
            }
            actorNext[slot] = activeHead;
            if (activeHead >= 0) {
                actorPrev[activeHead] = slot;
            }
            activeHead = slot;
            Config.countActive();
            return actorSlots[slot];
        }
        return null;
    }
    
    /**
     * If the actor agrees to release, its id is unmapped, its slot is unlinked from wherever it
     * sits in the active list and pushed onto the free head, and the actor is returned for the
     * caller to tidy up. Otherwise the method returns null and nothing changes.
     */
    public static Actor deactivateActor(int slot) {
        int actorId = actorSlots[slot].actorId;
        Config.check(actorId < 0 || actorToSlot[actorId] >= 0, "actor " + actorId + " has not been activated yet.");
        if (actorSlots[slot].release()) {
            if (actorId >= 0) {
                actorToSlot[actorId] = -1;
            }
            if (actorPrev[slot] >= 0) {
                actorNext[actorPrev[slot]] = actorNext[slot];
            } else {
                activeHead = actorNext[slot];
            }
            if (actorNext[slot] >= 0) {
                actorPrev[actorNext[slot]] = actorPrev[slot];
            }
            actorPrev[slot] = -1;
            actorNext[slot] = freeHead;
            if (freeHead >= 0) {
                actorPrev[freeHead] = (short) slot;
            }
            freeHead = (short) slot;
            Config.activeCount--;
            if (Config.debugEnabled) {
                Config.log(" -- _active_actors_count " + Config.activeCount);
            }
            return actorSlots[slot];
        }
        return null;
    }
    
    public static Actor getOrActivateActor(int actorId) {
        // This assumes actorId is a valid level actor. activateActor can return null, for example
        // when bind fails, and actor.reset() would then throw.
        if (actorToSlot[actorId] < 0) {
            Actor actor = activateActor(actorId, true);
            actor.reset();
        }
        return actorSlots[actorToSlot[actorId]];
    }
    
    /**
     * Builds a draw list of the active actors that have kind 0 or more and the draw flag, sorted
     * by kind ascending with an insertion sort, and paints it back to front. An actor is inserted
     * before any existing actor of the same kind. Extras follow for every active actor, then the
     * particles.
     */
    private static void renderActors(Graphics g) {
        int drawListHead = -1;
        
        // Sort actors by draw layer
        for (int i = activeHead; i >= 0; i = actorNext[i]) {
            int priority;
            if ((priority = actorSlots[i].kind) >= 0 && actorSlots[i].hasFlag(-2147483640)) {
                int currentIdx = drawListHead;
                int prevIdx = -1;
                while (currentIdx >= 0 && actorSlots[currentIdx].kind < priority) {
                    prevIdx = currentIdx;
                    currentIdx = drawNext[currentIdx];
                }
                if (prevIdx < 0) {
                    drawListHead = i;
                } else {
                    drawNext[prevIdx] = i;
                }
                drawNext[i] = currentIdx;
            }
        }
        
        iterNext = drawListHead;
        
        // Draw actors back to front
        while (iterNext >= 0) {
            actorSlots[iterNext].paint(g);
            iterNext = drawNext[iterNext];
        }
        
        // Draw each active actor's extras in screen coordinates
        for (int i = activeHead; i >= 0; i = actorNext[i]) {
            Actor actor = actorSlots[i];
            // Positions are 8.8 fixed point; shifting by 8 and subtracting the camera gives screen
            // pixels.
            actor.paintExtras(g, (actor.posX >> 8) - Camera.cameraX, (actor.posY >> 8) - Camera.cameraY);
        }
        
        // Draw particles
        Particle.paintParticles(g, hero.posX >> 8, (hero.posY >> 8) + (hero.animation.cells[1] >> 1));
    }
    
    /**
     * One level tick: activation and actor logic, then the scene camera or the camera follow
     * (state 17 pans by itself, so the camera moves with false there), then the map view.
     */
    private static void updateLevelFrame() {
        updateActorPhysics();
        if (sceneIndex >= 0) {
            updateLevelScroll();
        } else if (gameState == 17) {
            Camera.moveCamera(false);
        } else {
            Camera.moveCamera(true);
        }
        spriteRenderer.updateView(Camera.cameraX, Camera.cameraY, firstFrame);
        firstFrame = false;
    }
    
    private static void resetActors() {
        if (Config.debugEnabled) {
            Config.activeCount = 0;
        }
        // All 180 slots are chained into one free list, 0→1→…→179, and the active list is emptied.
        // Every slot must already hold an Actor, because its slot field is written here.
        for (int i = 0; i < 180; i++) {
            actorNext[i] = (short) (i + 1);
            actorPrev[i] = (short) (i - 1);
            actorSlots[i].slot = -1;
        }
        actorPrev[0] = -1;
        actorNext[179] = -1;
        activeHead = -1;
        freeHead = 0;
    }
    
    /**
     * Works in two passes. The first walks every level actor from last to first and activates or
     * deactivates it by the rule below; deactivation also clears flag 2 in the actor's record. The
     * second runs each active actor in the first of these modes that applies: scene path playback,
     * a script slide, a script effect, or normal think and move. A slide or effect that ends with
     * the script runner finished switches to state 16 at once and skips the remaining actors this
     * frame.
     */
    private static void updateActorPhysics() {
        long visibleCells = computeVisibleCells(Camera.cameraRect);
        
        for (int i = GameData.actorCount - 1; i >= 0; i--) {
            short flags = GameData.actorData[2 + GameData.actorOffsets[i]];
            boolean isPersistent = (flags & 4) == 4;
            boolean inRegion = (actorRegionMask[i] & visibleCells) != 0L;
            boolean inCameraRange = RandomUtil.boxesOverlap(Camera.cameraRect, copyActorRect(i, Actor.boxA));
            
            short mappedSlot = actorToSlot[i];
            // Persistent actors (flag 4) stay active wherever the camera is. Others need both a
            // coarse region-mask hit and an exact rectangle overlap with the camera, or a script's
            // slide or effect still running on them, which a WAIT waits for.
            boolean shouldActivate = isPersistent || inRegion && inCameraRange
                    || mappedSlot >= 0 && (actorSlots[mappedSlot].moving || actorSlots[mappedSlot].effectActive);
            boolean shouldDeactivate = !shouldActivate;
            
            if (shouldActivate) {
                if (mappedSlot < 0) {
                    Actor actor;
                    if ((actor = activateActor(i, false)) != null) {
                        try {
                            // A failing reset is printed, and the actor stays active.
                            actor.reset();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (shouldDeactivate) {
                if (mappedSlot >= 0) {
                    Actor actor;
                    if ((actor = deactivateActor(mappedSlot)) != null) {
                        actor.clearLinks();
                    }
                }
                if ((flags & 2) == 2) {
                    Actor.setPropertyOf(i, (short) 2, flags & ~2);
                }
            }
        }
        
        boolean hasScene = sceneFrame >= 0 && sceneIndex >= 0;
        
        for (int i = activeHead; i >= 0; i = iterNext) {
            iterNext = actorNext[i];
            Actor actor = actorSlots[i];
            
            if (hasScene && actor.pathId >= 0) {
                actor.updateAnimation();
                actor.runScene();
            } else if (SoundManager.slideLocks > 0 && actor.moving && gameState != 19) {
                actor.updateAnimation();
                actor.runEvent();
                if (!SoundManager.hasSlides() && SoundManager.runner != null && SoundManager.runner.finished) {
                    setState(16);
                    return;
                }
            } else if (SoundManager.effectLocks > 0 && actor.effectActive && gameState != 19) {
                actor.runSilentEvent();
                if (!SoundManager.hasEffects() && SoundManager.runner != null && SoundManager.runner.finished) {
                    setState(16);
                    return;
                }
            } else {
                actor.updateAnimation();
                // While a script pans the view, or waits in play for its moves and effects, the
                // hero holds still, so that he cannot walk past the events it keeps from firing.
                if (gameState == 17 || SoundManager.pickLocked) {
                    if (actor != hero) {
                        actor.think();
                        actor.move();
                    }
                } else {
                    actor.think();
                    actor.move();
                    if (gameState == 16) {
                        return;
                    }
                    // When Camera.target is set, it drives the camera instead of the hero.
                    if (Camera.target != null) {
                        Camera.target.updateCamera();
                    } else if (hero == actor) {
                        hero.updateCamera();
                    }
                }
            }
        }
    }
    
    /**
     * Returns one bit per 256-pixel map cell inside the rectangle {left, top, right, bottom},
     * clamped to the map, with bit y * columns + x. Example: a 1024 by 512 map has 4 columns, and
     * a rectangle from x 300 to 600, y 0 to 200 covers cells 1 and 2 of row 0, giving mask 6. The
     * map must have at most 64 cells.
     */
    private static long computeVisibleCells(short[] camRect) {
        long mask = 0L;
        int maxX = spriteRenderer.map.width - 1 >> 8;
        int maxY = spriteRenderer.map.height - 1 >> 8;
        
        int right = camRect[2] >> 8;
        if (right > maxX) {
            right = maxX;
        }
        
        int bottom = camRect[3] >> 8;
        if (bottom > maxY) {
            bottom = maxY;
        }
        
        int top = camRect[1] >> 8;
        if (top < 0) {
            top = 0;
        }
        
        int left = camRect[0] >> 8;
        if (left < 0) {
            left = 0;
        }
        
        int rowWidth = maxX + 1;
        long rowMask = 1L << (top * rowWidth);
        
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                mask |= rowMask << x;
            }
            rowMask <<= rowWidth;
        }
        
        return mask;
    }
    
    /**
     * Copies the four-short rectangle stored at offset 10 of the actor's record into dest, and
     * returns dest.
     */
    private static short[] copyActorRect(int actorId, short[] dest) {
        System.arraycopy(GameData.actorData, GameData.actorOffsets[actorId] + 10, dest, 0, 4);
        return dest;
    }
    
    /**
     * Returns the first scene whose actor list contains the id, or -1.
     */
    public static int findSceneIndex(int actorId) {
        for (int i = 0; i < GameData.sceneCount; i++) {
            for (int j = 0; j < GameData.sceneActorCounts[i]; j++) {
                if (GameData.sceneActors[i][j] == actorId) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Ends the current scene. It clears the scene indices, wakes the focus actor and starts
     * transition 3. If the hero was on a scene path, it takes him off the path, triggers action 0
     * and masks his state flags to 0x300000ff before adding new flags.
     */
    public static void resetCamera() {
        sceneIndex = -1;
        sceneFrame = -1;
        sceneTick = -1;
        short slot;
        // focusSlot indexes actorToSlot directly, so this needs focusSlot ≥ 0. A -1 here would
        // throw.
        if ((slot = actorToSlot[focusSlot]) >= 0) {
            actorSlots[slot].sleep(false);
        }
        focusSlot = -1;
        focusActor = null;
        ScreenEffects.startTransition(3);
        if (hero.pathId >= 0) {
            hero.leaveScene();
            hero.triggerAction(0, -1, true);
            hero.stateFlags &= 0x300000ff;
            hero.addFlags(1077936128);
        }
    }
    
    /**
     * Scene tick. On the first call after selection (sceneFrame -1) it clears every active actor's
     * path, activates each scene actor with path index i, and starts transition 0 for camera modes
     * 0 and 1. After that, sceneFrame advances once every 3 ticks while ScreenEffects is enabled,
     * or on every call otherwise, and the scene ends through resetCamera at sceneLengths. The
     * focus actor's property 16399 selects the camera: 1 and 2 use the normal camera, 1 also
     * follows the hero, and other values centre on the focus actor.
     */
    private static void updateLevelScroll() {
        if (sceneFrame < 0) {
            for (int idx = activeHead; idx >= 0; idx = actorNext[idx]) {
                actorSlots[idx].pathId = -1;
            }
            sceneFrame = 0;
            sceneTick = 0;
            for (int i = 0; i < GameData.sceneActorCounts[sceneIndex]; i++) {
                Actor actor = getOrActivateActor(GameData.sceneActors[sceneIndex][i]);
                actor.pathId = i;
                actor.pathStep = 0;
                actor.runScene();
            }
            if (focusActor.getProperty(16399) == 0 || focusActor.getProperty(16399) == 1) {
                ScreenEffects.startTransition(0);
            }
            return;
        }
        
        if (ScreenEffects.enabled) {
            if (++sceneTick % 3 == 0) {
                sceneFrame++;
            }
        } else {
            sceneTick += 3;
            sceneFrame++;
        }
        
        if (sceneFrame >= GameData.sceneLengths[sceneIndex]) {
            resetCamera();
            if (gameState == 19) {
                setState(prevState);
            }
            return;
        }
        if (focusActor.getProperty(16399) == 2 || focusActor.getProperty(16399) == 1) {
            Camera.moveCamera(true);
            if (focusActor.getProperty(16399) == 1) {
                hero.updateCamera();
            }
            return;
        }
        Camera.viewCenterX = focusActor.posX >> 8;
        Camera.viewCenterY = focusActor.posY >> 8;
        if (focusActor.pathStep == 0) {
            Camera.moveCamera(true);
        } else {
            Camera.moveCamera(false);
        }
    }
    
    /**
     * Leaves the current level for levelIdx. First, each active actor with flags -2147483628
     * writes its state flags, position in pixels, animation and action back into its record. Then
     * each such actor that has a save schema stores its schema values under category 0 for the
     * current level, which the loading screen replays on a later visit. Loading then runs with
     * action 2 and places the hero at posX, posY.
     */
    public static void spawnAt(int levelIdx, int posX, int posY, int direction, boolean playScene) {
        spawnX = posX;
        spawnY = posY;
        spawnDirection = direction;
        restoring = true;
        
        // Write the core properties of every persistent actor back to the level data
        int slot = activeHead;
        while (slot >= 0) {
            Actor actor;
            if ((actor = actorSlots[slot]) != null && actor.hasFlag(-2147483628)) {
                Actor.setPropertyOf(actor.actorId, (short) 2, actor.stateFlags);
                Actor.setPropertyOf(actor.actorId, (short) 8, actor.posX >> 8);
                Actor.setPropertyOf(actor.actorId, (short) 9, actor.posY >> 8);
                Actor.setPropertyOf(actor.actorId, (short) 7, actor.animId);
                Actor.setPropertyOf(actor.actorId, (short) 3, actor.action);
            }
            slot = actorNext[slot];
        }
        
        int currentLevel = GameCanvas.levelIndex;
        slot = activeHead;
        while (slot >= 0) {
            Actor actor;
            byte[][] schemas;
            if ((actor = actorSlots[slot]) != null && actor.hasFlag(-2147483628) && (schemas = actor.getSaveSchema()) != null) {
                int baseSize = schemas[0] == null ? 0 : schemas[0].length;
                int varSize = schemas[1] == null ? 0 : schemas[1].length;
                short[] state = new short[baseSize + varSize];
                int offset = 0;
                
                if (schemas[0] != null) {
                    int i = 0;
                    while (i < baseSize) {
                        state[offset++] = actor.getProperty(schemas[0][i]);
                        i++;
                    }
                }
                if (schemas[1] != null) {
                    int i = 0;
                    while (i < varSize) {
                        state[offset++] = actor.stats[schemas[1][i]];
                        i++;
                    }
                }
                storeActorState(0, currentLevel, actor.actorId, state);
            }
            slot = actorNext[slot];
        }
        
        pendingAction = 2;
        setNextLevel(levelIdx);
    }
    
    /**
     * Remembers the level being left, for sprite unloading, and starts loading levelIdx.
     */
    private static void setNextLevel(int levelIdx) {
        previousLevel = GameCanvas.levelIndex;
        GameCanvas.levelIndex = levelIdx;
        setState(3);
    }
    
    // Key packs the category (2 bits), the level (6 bits) and the actor id (24 bits)
    public static final void storeActorState(int category, int levelIdx, int actorId, short[] data) {
        // Example: category 1, level 2 and id 0x5003 give (1 << 30) | (2 << 24) | 0x5003 =
        // 1107316739, and the replay splits 0x5003 into the 12-bit fields 5 and 3. A later store
        // with the same key replaces the earlier array.
        savedStates.put(String.valueOf((category & 3) << 30 | (levelIdx & 0x3f) << 24 | actorId & 0xffffff), data);
    }
    
    /**
     * Resets every script variable and switch, and forgets every stored level change.
     */
    private static void clearSaveData() {
        for (int i = 0; i < SoundManager.variables.length; i++) {
            SoundManager.variables[i] = 0;
        }
        for (int i = 0; i < SoundManager.switches.length; i++) {
            SoundManager.switches[i] = 0;
        }
        savedStates.clear();
    }
    
    /**
     * In gameplay the pause menu opens instead of the pause prompt. On any other screen except the
     * pause menu, the prompt shows until 16384 is pressed. Main menu music stops.
     */
    protected final void hideNotify() {
        if (gameState == 4) {
            clearScreen(graphics, 0);
            setState(7);
            paused = false;
        } else {
            paused = true;
        }
        if (gameState == 7) {
            paused = false;
        }
        if (MusicPlayer.musicOn && gameState == 2) {
            MusicPlayer.stop(0);
        }
    }
    
    /**
     * Drops any key bits left from before the canvas was hidden.
     */
    protected final void showNotify() {
        InputState.clear();
    }
    
    /**
     * Rewinds a player to its start on end of media, so it plays again.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals("endOfMedia")) {
            try {
                player.setMediaTime(0L);
            } catch (Exception e) {}
        }
    }
    
    /**
     * Zeroes the first four counters only; index 4 survives level changes.
     */
    private static void clearKillCounts() {
        for (int i = 0; i < killCounts.length - 1; i++) {
            killCounts[i] = 0;
        }
    }
    
    /**
     * Puts the typewriter back at the first page with nothing revealed.
     */
    private static void resetMenuState() {
        pageIndex = 0;
        lineIndex = 0;
        pageCount = 0;
        totalLines = 0;
        visibleChars = 0;
        helpLines = null;
        helpDone = false;
    }
    
    /**
     * Reveals the wrapped text one character per frame, three lines per page, drawing finished
     * lines above the current one. 16384 pressed while a page is revealing shows the whole page at
     * once. At the end of a page it turns to the next, and after the last page it sets helpDone
     * and returns true. The text is wrapped on the first call and kept in helpLines until
     * resetMenuState or a state exit clears it.
     */
    private static boolean drawTypewriterText(Graphics g, String text, int[] box) {
        if (text == null) {
            System.out.println("m_showString is null");
            return false;
        }
        int lineX = box[1] + 4;
        int lineY = box[2] + 4;
        int maxWidth = box[3];
        if (helpLines == null) {
            helpLines = RandomUtil.wrap(text, Styles.smallFont, maxWidth);
        }
        totalLines = helpLines.length;
        // This is the page count for 3 lines per page, rounded up: 7 lines give 3 pages.
        // totalLines holds the number of wrapped lines.
        pageCount = totalLines % 3 == 0 ? totalLines / 3 : totalLines / 3 + 1;
        RandomUtil.drawString(g, helpLines[lineIndex + pageIndex * 3].substring(0, visibleChars), lineX, lineY + lineIndex * Styles.smallFontHeight, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0x552D10);
        if (lineIndex > 0) {
            for (int i = 0; i < lineIndex; i++) {
                RandomUtil.drawString(g, helpLines[i + pageIndex * 3], lineX, lineY + i * Styles.smallFontHeight, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0x552D10);
            }
        }
        int lineLen = helpLines[lineIndex + pageIndex * 3].length();
        int targetLines;
        if (totalLines >= (pageIndex + 1) * 3) {
            targetLines = 3;
        } else {
            // A short last page keeps the remainder: 7 lines leave 1 line on page 3.
            targetLines = totalLines % 3;
        }
        if (visibleChars != lineLen && InputState.pressed(16384)) {
            lineIndex = targetLines - 1;
            visibleChars = helpLines[lineIndex + pageIndex * 3].length();
            InputState.clear();
            return false;
        }
        if (visibleChars < lineLen) {
            visibleChars++;
        }
        if (visibleChars >= lineLen) {
            lineIndex++;
            if (lineIndex < targetLines) {
                visibleChars = 0;
            }
            if (lineIndex == targetLines && pageIndex < pageCount) {
                lineIndex = targetLines - 1;
                visibleChars = lineLen;
                if (InputState.pressed(16384)) {
                    lineIndex = 0;
                    pageIndex++;
                    visibleChars = 0;
                    if (pageIndex == pageCount) {
                        pageIndex = pageCount - 1;
                        lineIndex = targetLines - 1;
                        visibleChars = lineLen;
                        helpDone = true;
                        return true;
                    }
                    InputState.clear();
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * True when any bit of flag is set in GameData.flags.
     */
    public static boolean isFlagSet(byte flag) {
        if ((GameData.flags & flag) != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Checkpoint for the continue screen. It copies hero stats, script variables, skill rows and
     * points. Each active actor then has flags -2147483646 removed and its state flags, masked to
     * 0x300000ff, written to record property 2. Finally the whole record array is copied, after
     * those writes, so the checkpoint holds the masked flags.
     */
    public static void saveRuntimeState() {
        int i = 0;
        while (i < savedStats.length) {
            if (i < 38) {
                savedStats[i] = hero.stats[i];
            } else {
                savedStats[i] = killCounts[i - 38];
            }
            i++;
        }
        i = 0;
        while (i < SoundManager.savedVariables.length) {
            SoundManager.savedVariables[i] = SoundManager.variables[i];
            i++;
        }
        i = 0;
        while (i < 3) {
            int j = 0;
            while (j < 2) {
                savedSkillLevels[i][j] = hero.skillLevels[i][j];
                j++;
            }
            i++;
        }
        savedSkillPoints = hero.skillPoints;
        i = activeHead;
        while (i >= 0) {
            actorSlots[i].removeFlags(-2147483646);
            actorSlots[i].setProperty((short) 2, actorSlots[i].stateFlags & 0x300000ff);
            i = actorNext[i];
        }
        System.arraycopy(GameData.actorData, 0, savedActorData, 0, GameData.actorData.length);
    }
    
    /**
     * Draws six rows, starting two lines below y, with the name at x and the score at x + 100. The
     * row being named is drawn from nameBuffer one glyph at a time, 9 pixels apart. The character
     * under the cursor is red and is left out on one frame in ten, so it blinks.
     */
    private static void drawRankList(Graphics g, int x, int y) {
        int rowY = y + (Styles.smallFontHeight << 1);
        for (int i = 0; i < 6; i++) {
            g.setColor(16777215);
            if (i == rankSelected) {
                int charX = x;
                for (int j = 0; j < nameBuffer.length(); j++) {
                    if (j == nameCursor) {
                        // The character under the cursor blinks
                        if (blinkTicks++ % 10 == 0) {
                            charX += 9;
                            continue;
                        }
                        g.setColor(16711680);
                    } else {
                        g.setColor(16777215);
                    }
                    drawDigits(String.valueOf(nameBuffer.charAt(j)), 0, 1, charX, rowY);
                    charX += 9;
                }
            } else {
                drawDigits(rankNames[i], 0, rankNames[i].length(), x, rowY);
            }
            g.setColor(16777215);
            drawDigits(String.valueOf(rankScores[i]), 0, String.valueOf(rankScores[i]).length(), x + 100, rowY);
            rowY += Styles.smallFontHeight;
        }
    }
    
    /**
     * Draws charCount characters from the font cells. Digits map to digitBase plus the digit,
     * other characters to their position in KEY_CHARS, and characters not found to cell 0. Glyphs
     * sit Styles.wideCharWidth apart and are drawn through the saved graphics field.
     */
    private static void drawDigits(String text, int startOffset, int charCount, int startX, int y) {
        for (int i = 0; i < charCount; i++) {
            int glyphIndex;
            char c;
            if ((c = text.charAt(i)) >= '0' && c <= '9') {
                glyphIndex = c - '0' + digitBase;
            } else {
                glyphIndex = KEY_CHARS.indexOf(c);
            }
            if (glyphIndex < 0) {
                glyphIndex = 0;
            }
            graphics.drawImage(fontImages[glyphIndex], startX + i * Styles.wideCharWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Multi-tap: repeated presses of the same number key walk through its keypadChars entry and
     * wrap. Example: key 2 pressed five times gives A, B, C, 2, A. Pressing a different key
     * restarts every cycle; a non-number key returns '\0' and forgets the last key.
     */
    private static final char charForDigit(int key) {
        int digit = -128;
        if (KEY_NUM0 <= key && key <= KEY_NUM9) {
            digit = key - KEY_NUM0;
        }
        if (digit == -128) {
            lastKeyDigit = -1;
            return '\0';
        }
        
        if (lastKeyDigit != digit) {
            lastKeyDigit = digit;
            for (int i = 0; i < keyCycle.length; i++) {
                keyCycle[i] = -1;
            }
        }
        
        keyCycle[digit]++;
        if (keyCycle[digit] > keypadChars[digit].length() - 1) {
            keyCycle[digit] = 0;
        }
        
        return keypadChars[digit].charAt(keyCycle[digit]);
    }
    
    /**
     * Cuts cell i from column i % 18 and row i / 18 of the 10-pixel grid, so cell 20 comes from x
     * 20, y 10. A failing cut is printed, and that cell keeps its earlier value.
     */
    private static void loadFontImages() {
        for (int i = 0; i < fontImages.length; i++) {
            try {
                fontImages[i] = Image.createImage(fontImage, i % 18 * 10, i / 18 * 10, 10, 10, 0);
            } catch (Exception e) {
                System.out.println("s_fontImage[" + i + "] is created Wrong ");
            }
        }
    }
    
    private static void clearFontImages() {
        if (fontImages != null) {
            for (int i = 0; i < fontImages.length; i++) {
                fontImages[i] = null;
            }
        }
    }
    
    /**
     * One frame of the code sequence, in phases: 7 intro frames; an 8-frame closing countdown that
     * ends in gameplay, calling hero.onQteSuccess first after a success; a timeout that waits for
     * flag 4 on the first button; and a wrong key that waits the same way on the button where the
     * mistake was made. Button actions are the digit plus an offset: +10 for the digit to press
     * next, +20 entered, +30 shown after a timeout, +40 wrong, and 50 on every button once
     * complete.
     */
    private static void updateQte() {
        hero.move();
        if (hero.animation.hasFlag(4)) {
            if (hero.type == 0 || hero.type == 2) {
                hero.setAnimation(42);
            } else if (hero.type == 1) {
                hero.setAnimation(45);
            }
        }
        
        for (int i = 0; i < codeLength; i++) {
            codeButtons[i].updateAnimation();
        }
        
        if (introTicks <= 6) {
            introTicks++;
            return;
        }
        
        if (codeDoneTicks > 0) {
            codeDoneTicks--;
            if (codeDoneTicks == 0) {
                if (codeSuccess) {
                    hero.onQteSuccess();
                }
                setState(4);
            }
            return;
        }
        
        if (codeWrong) {
            if (codeButtons[0].hasFlag(4)) {
                hero.triggerAction(0, -1, true);
                codeDoneTicks = 8;
            }
            return;
        }
        
        if (codeEntered && codeButtons[enteredCode.length()].hasFlag(4)) {
            hero.triggerAction(0, -1, true);
            codeDoneTicks = 8;
        }
        
        if (enteredCode.equals(targetCode)) {
            if (codeButtons[0].hasFlag(4)) {
                codeSuccess = true;
                codeDoneTicks = 8;
            }
            return;
        }
        
        if (codeTimer <= 0 && !codeWrong) {
            codeWrong = true;
            for (int i = 0; i < codeLength; i++) {
                codeButtons[i].setAction(Integer.parseInt("" + targetCode.charAt(i)) + 30);
            }
            return;
        }
        
        codeTimer--;
        if (!InputState.anyPressed()) {
            return;
        }
        
        boolean match = false;
        // Each digit maps to one key mask, and only the mask of the next expected digit counts;
        // any other key pressed this frame counts as wrong.
        char next = targetCode.charAt(enteredCode.length());
        int keyMask;
        switch (next) {
            case '0': keyMask = 16; break;
            case '1': keyMask = 32; break;
            case '2': keyMask = 1; break;
            case '3': keyMask = 64; break;
            case '4': keyMask = 4; break;
            case '5': keyMask = 16384; break;
            case '6': keyMask = 8; break;
            case '7': keyMask = 256; break;
            case '8': keyMask = 2; break;
            case '9': keyMask = 512; break;
            default: keyMask = 0; break;
        }
        
        if (InputState.pressed(keyMask)) {
            enteredCode += next;
            match = true;
        }
        
        if (match) {
            int idx = enteredCode.length();
            if (idx == codeLength) {
                codeButtons[codeLength - 1].setAction(Integer.parseInt("" + targetCode.charAt(codeLength - 1)) + 20);
            } else {
                codeButtons[idx - 1].setAction(Integer.parseInt("" + targetCode.charAt(idx - 1)) + 20);
                codeButtons[idx].setAction(Integer.parseInt("" + targetCode.charAt(idx)) + 10);
            }
            if (enteredCode.equals(targetCode)) {
                for (int i = 0; i < codeLength; i++) {
                    codeButtons[i].setAction(50);
                }
            }
        } else {
            int idx = enteredCode.length();
            codeButtons[idx].setAction(Integer.parseInt("" + targetCode.charAt(idx)) + 40);
            codeEntered = true;
        }
    }
    
    /**
     * Moves the two panel halves from y 0 to 64 over the intro, as introTicks * 64 / 6, and back
     * from 64 toward 8 over the closing countdown. Otherwise the timer strip is clipped to 172 *
     * codeTimer / 42 pixels (86 at half time), and all six buttons are drawn.
     */
    private static void drawQtePanel(Graphics g) {
        if (introTicks <= 6) {
            g.drawImage(bottomImages[3], 0, (introTicks << 6) / 6, 36);
            g.drawRegion(bottomImages[3], 0, 0, bottomImages[3].getWidth(), bottomImages[3].getHeight(), 2, 240, (introTicks << 6) / 6, 40);
        } else if (codeDoneTicks > 0) {
            g.drawImage(bottomImages[3], 0, (codeDoneTicks << 6) / 8, 36);
            g.drawRegion(bottomImages[3], 0, 0, bottomImages[3].getWidth(), bottomImages[3].getHeight(), 2, 240, (codeDoneTicks << 6) / 8, 40);
        } else {
            g.drawImage(bottomImages[3], 0, 0, 20);
            g.drawRegion(bottomImages[3], 0, 0, bottomImages[3].getWidth(), bottomImages[3].getHeight(), 2, 240, 0, 24);
            g.setClip(progressX, progressY, 172 * codeTimer / 42, 5);
            g.drawImage(bottomImages[4], progressX, progressY, 20);
            for (int i = 0; i < 6; i++) {
                codeButtons[i].drawScrolled(g, null);
            }
        }
    }
    
    /**
     * The wipe target is 288 on wide screens and 0 otherwise.
     */
    private static void setWipeTarget(int index) {
        if (wideScreen) {
            stepTarget = 288;
        } else {
            stepTarget = 0;
        }
    }
    
    /**
     * Stage 0 resets the clip height and stage 1 the clip top, each before setting the target;
     * stage 2 needs no setup.
     */
    private static void setWipeStage(int index) {
        wipeMode = index;
        switch (index) {
            case 0:
                clipHeight = 0;
                setWipeTarget(0);
                break;
            case 1:
                clipTop = 0;
                setWipeTarget(0);
                break;
        }
    }
    
    /**
     * Loads five number tiles and the arrow, builds a shuffled grid, and lists the 16 border cells
     * in puzzleOrder, going clockwise on screen: column 5 rows 1 to 4, row 5 columns 4 to 1,
     * column 0 rows 4 to 1, then row 0 columns 1 to 4.
     */
    private static void initPuzzle() {
        numberImages = new Image[5];
        for (int i = 0; i < 5; i++) {
            numberImages[i] = RandomUtil.loadImage("number3d/" + (i + 1));
        }
        arrowImage = RandomUtil.loadImage("number3d/jiantou");
        puzzleGrid = new int[6][6];
        puzzleTarget = new int[2][2];
        puzzleGraphics = (puzzleImage = Image.createImage(puzzleWidth, puzzleHeight)).getGraphics();
        try {
            generatePuzzle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        puzzleCursor = 0;
        puzzleOrder = new short[16];
        // Each entry keeps the column in the high byte and the row in the low byte,
        // walking around the border of the grid
        for (short i = 1; i <= 16; i++) {
            if (i <= 4) {
                puzzleOrder[i - 1] = (short) (0x500 | i);
            } else if (i <= 8) {
                puzzleOrder[i - 1] = (short) (9 - i << 8 | 5);
            } else if (i <= 12) {
                puzzleOrder[i - 1] = (short) (0 | 13 - i);
            } else {
                puzzleOrder[i - 1] = (short) (i - 12 << 8);
            }
        }
    }
    
    /**
     * Draws the 2 by 2 target, then redraws the 120 by 120 grid image. -1 cells are black, 0 cells
     * are blue with an arrow turned by a Sprite transform for their side, numbers are drawn as
     * tiles, and a frame marks the cursor cell. The image is centred on screen.
     */
    private static void drawPuzzleScreen(Graphics g) {
        clearScreen(g, 0);
        RandomUtil.drawString(g, "\u7f16\u7801: ", 5, 15, Graphics.TOP | Graphics.LEFT, 0xFF, 16776960);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                int val = puzzleTarget[y][x];
                g.drawRegion(numberImages[val - 1], 0, 0, 20, 20, Sprite.TRANS_NONE, 5 + x * 20, 40 + y * 20, Graphics.TOP | Graphics.LEFT);
            }
        }
        RandomUtil.fillAlphaRect(g, 5, 40, digitBoxWidth, 40, -1878038902);
        puzzleGraphics.setColor(0);
        puzzleGraphics.fillRect(0, 0, puzzleWidth, puzzleHeight);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 6; x++) {
                switch (puzzleGrid[y][x]) {
                    case -1:
                        puzzleGraphics.setColor(0);
                        puzzleGraphics.fillRect(x * 20, y * 20, 20, 20);
                        break;
                    case 0:
                        puzzleGraphics.setColor(255);
                        puzzleGraphics.fillRect(x * 20, y * 20, 19, 19);
                        if (y == 0) {
                            puzzleGraphics.drawRegion(arrowImage, 0, 0, 20, 20, 6, x * 20, y * 20, 20);
                        } else if (y == 5) {
                            puzzleGraphics.drawRegion(arrowImage, 0, 0, 20, 20, 5, x * 20, y * 20, 20);
                        }
                        if (x == 0) {
                            puzzleGraphics.drawRegion(arrowImage, 0, 0, 20, 20, 3, x * 20, y * 20, 20);
                        } else if (x == 5) {
                            puzzleGraphics.drawRegion(arrowImage, 0, 0, 20, 20, 0, x * 20, y * 20, 20);
                        }
                        break;
                    default:
                        puzzleGraphics.drawImage(numberImages[puzzleGrid[y][x] - 1], x * 20, y * 20, 20);
                        break;
                }
            }
        }
        RandomUtil.drawFrame(puzzleGraphics, (puzzleOrder[puzzleCursor] >> 8) * 20, (puzzleOrder[puzzleCursor] & 0xFF) * 20, 19, 19, 255, 16776960);
        g.drawImage(puzzleImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        RandomUtil.fillAlphaRect(g, puzzleBoxX, puzzleBoxY, digitBoxWidth, 40, -1878038902);
        g.setColor(255);
        RandomUtil.drawString(g, "\u8fd4\u56de", 240, 318, Graphics.BOTTOM | Graphics.RIGHT, 255, 16776960);
    }
    
    /**
     * Only a 0 cell can act. A 0 in column 0 shifts its row left: each cell takes its right
     * neighbour's value and column 5 becomes 0. A 0 in column 5 shifts the row right, and column 0
     * becomes 0. Rows 0 and 5 shift the column up or down in the same way. Any other cell returns
     * false without change.
     */
    private static boolean movePuzzleTile() {
        int x = puzzleOrder[puzzleCursor] >> 8;
        int y = puzzleOrder[puzzleCursor] & 0xFF;
        if (puzzleGrid[y][x] != 0) {
            return false;
        }
        if (x == 0) {
            for (int i = 0; i <= 4; i++) {
                puzzleGrid[y][i] = puzzleGrid[y][i + 1];
            }
            puzzleGrid[y][5] = 0;
        } else if (x == 5) {
            for (int i = 4; i >= 0; i--) {
                puzzleGrid[y][i + 1] = puzzleGrid[y][i];
            }
            puzzleGrid[y][0] = 0;
        }
        if (y == 0) {
            for (int i = 0; i <= 4; i++) {
                puzzleGrid[i][x] = puzzleGrid[i + 1][x];
            }
            puzzleGrid[5][x] = 0;
        } else if (y == 5) {
            for (int i = 4; i >= 0; i--) {
                puzzleGrid[i + 1][x] = puzzleGrid[i][x];
            }
            puzzleGrid[0][x] = 0;
        }
        return true;
    }
    
    /**
     * Steps the cursor through puzzleOrder, wrapping from 15 to 0 and back, and keeps stepping
     * until it stands on a 0 cell.
     */
    private static void movePuzzleCursor(boolean forward) {
        int x, y;
        do {
            if (forward) {
                puzzleCursor++;
            } else {
                puzzleCursor--;
            }
            if (puzzleCursor < 0) {
                puzzleCursor = 15;
            }
            if (puzzleCursor > 15) {
                puzzleCursor = 0;
            }
            x = puzzleOrder[puzzleCursor] >> 8;
            y = puzzleOrder[puzzleCursor] & 0xFF;
        } while (puzzleGrid[y][x] != 0);
    }
    
    /**
     * Picks the 2 by 2 target from values 1 to 5 and seeds the first four of 24 values with it, so
     * every target number is present; the other 20 are random. The values are shuffled into the
     * grid, and this repeats while the grid already matches the target.
     */
    private static void generatePuzzle() {
        int[] numbers = new int[24];
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                int val = RandomUtil.randomBetween(1, 5);
                puzzleTarget[y][x] = val;
                numbers[(y << 1) + x] = val;
            }
        }
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 6; x++) {
                if ((y == 0 || y == 5) && (x == 0 || x == 5)) {
                    puzzleGrid[y][x] = -1;
                } else {
                    puzzleGrid[y][x] = 0;
                }
            }
        }
        for (int j = 4; j < 24; j++) {
            numbers[j] = RandomUtil.randomBetween(1, 5);
        }
        while (true) {
            shuffleArray(numbers, 10);
            fillPuzzleGrid(puzzleGrid, numbers);
            if (!isPuzzleSolved()) {
                return;
            }
            System.out.println("-----Sort again-----");
        }
    }
    
    /**
     * Solved when rows 2 and 3, columns 2 and 3 of the grid equal the target.
     */
    private static boolean isPuzzleSolved() {
        int[][] grid = GameCanvas.puzzleGrid;
        int[][] target = GameCanvas.puzzleTarget;
        int startX = 2;
        int startY = 2;
        int numRows = target.length;
        int numCols = target[numRows - 1].length;
        for (int y = 0; y < numRows; y++) {
            for (int x = 0; x < numCols; x++) {
                if (grid[y + startY][x + startX] != target[y][x]) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Ten random swaps; the same index may be drawn twice, which leaves that entry in place.
     */
    private static void shuffleArray(int[] arr, int iterations) {
        int length = arr.length;
        for (int i = 0; i < 10; i++) {
            try {
                int index1 = RandomUtil.randomBetween(0, length - 1);
                int index2 = RandomUtil.randomBetween(0, length - 1);
                int temp = arr[index1];
                arr[index1] = arr[index2];
                arr[index2] = temp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Fills rows and columns 0 to 4, except cell (0, 0), with the values in order: (0, 1) takes
     * value 0 and (4, 4) value 23.
     */
    private static void fillPuzzleGrid(int[][] grid, int[] values) {
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                if (y == 0 && x == 0) continue;
                grid[y][x] = values[y * 5 + x - 1];
            }
        }
    }
    
    /**
     * Returns the trimmed value, or the default when the property is absent.
     */
    private static String getAppPropertyOr(String key, String defaultValue) {
        String value = CMIDlet.instance.getAppProperty(key);
        if (value == null) {
            return defaultValue;
        }
        return value.trim();
    }
    
    /**
     * Asks the platform to open the link, then ends the application whether or not the request
     * succeeded.
     */
    private static void openUrl(CMIDlet midlet, String url) {
        try {
            try {
                midlet.platformRequest(url);
            } catch (Exception e) {}
            midlet.notifyDestroyed();
        } catch (Exception e) {}
    }
    
    static int getLoadProgress() {
        return loadProgress;
    }
    
    static long recordTime(long time) {
        lastTime = time;
        return time;
    }
    
    /**
     * One loading step, numbered by loadProgress; most steps only count. Step 1 frees the level
     * data and unloads the previous level's sprites. Step 25 lists the new level's sprites, and
     * step 59 loads them from /bin/animation.bin. Step 80 loads scripts and level data and
     * prepares the map, and step 90 reads the map and builds spriteRenderer. The loading screen
     * finishes at 100.
     */
    static int advanceLoading() {
        loadProgress++;
        if (loadProgress == 1) {
            if (loadProgress == 1) {
                releaseLevel(false);
                if (previousLevel != -1) {
                    int levelId = previousLevel;
                    int[] indices;
                    if (levelId == -1) {
                        indices = null;
                    } else {
                        // Sprite ids are gathered in a bit set, which removes duplicates and
                        // yields them in ascending order. Example: ids {70, 3, 3} set bit 3 of
                        // word 0 and bit 6 of word 1, giving {3, 70}.
                        long[] mask = new long[GameData.spriteCount / 64 + 1];
                        int idx = GameData.levelSprites[levelId].length - 1;
                        while (idx >= 0) {
                            short val = GameData.levelSprites[levelId][idx];
                            mask[val / 64] |= 1L << val % 64;
                            idx--;
                        }
                        int[] temp = new int[GameData.spriteCount];
                        int count = 0;
                        for (int i = 0; i < GameData.spriteCount; i++) {
                            int bucket = i / 64;
                            int bit = i % 64;
                            if ((mask[bucket] & 1L << bit) != 0L) {
                                temp[count++] = i;
                            }
                        }
                        indices = new int[count];
                        System.arraycopy(temp, 0, indices, 0, count);
                    }
                    unloadedSprites = indices;
                    AnimationData.unload(indices, GameData.spriteData, GameData.animations);
                }
            }
        } else if (loadProgress == 25) {
            int levelId = levelIndex;
            long[] mask = new long[GameData.spriteCount / 64 + 1];
            int idx = 0;
            while (idx < mask.length) {
                mask[idx] = 0L;
                idx++;
            }
            idx = GameData.levelSprites[levelId].length - 1;
            while (idx >= 0) {
                short val = GameData.levelSprites[levelId][idx];
                mask[val / 64] |= 1L << val % 64;
                idx--;
            }
            int count = 0;
            int i = 0;
            while (i < GameData.spriteCount) {
                if ((mask[i / 64] & 1L << i % 64) != 0L) {
                    count++;
                }
                i++;
            }
            int[] indices = new int[count];
            count = 0;
            i = 0;
            while (i < GameData.spriteCount) {
                if ((mask[i / 64] & 1L << i % 64) != 0L) {
                    indices[count++] = i;
                }
                i++;
            }
            animIndices = indices;
        } else if (loadProgress == 59) {
            AnimationData.load("/bin/animation.bin", animIndices, GameData.spriteData, GameData.animations);
            AnimationData.current = GameData.animations;
        } else if (loadProgress == 80) {
            SoundManager.loadLevel(levelIndex);
            resources.loadLevel(levelIndex);
            MapView.prepare(levelIndex);
        } else if (loadProgress == 90) {
            Input input = Input.getInstance();
            input.load(levelIndex, "/bin/map.bin");
            spriteRenderer = new MapView(input);
        }
        return loadProgress;
    }
    
    static long getStartTime() {
        return lastTime;
    }
}
