package game.input;

import javax.microedition.lcdui.Canvas;

/**
 * Key state as bit masks, shared by the canvas and the hero.
 *
 * keys is the level of the keys held now: GameCanvas.keyPressed sets a key's bit and keyReleased
 * clears it. poll() runs once a frame and takes the frame's snapshot; pressed/held/anyPressed/
 * wasReleased answer against it. A key that goes down during the frame is folded into the
 * snapshot when it is first asked about (GameCanvas also sets bits itself, to fake a confirm, and
 * tests them in the same frame). A key pressed and released between two polls is kept for the
 * next poll by toMask, which keyReleased calls just before it clears the bit, so a quick tap still
 * counts once.
 *
 * Masks: 1 up (arrow, 2), 2 down (arrow, 8), 4 left (arrow, 4), 8 right (arrow, 6), 16 key 0,
 * 32 key 1, 64 key 3, 256 key 7, 512 key 9, 1024 '*', 2048 '#', 4096 left soft key,
 * 8192 right soft key, 16384 centre key or 5.
 */
public final class InputState {

    /** Keys held now, one bit per key. */
    public static volatile int keys;

    /** The snapshot of this frame and of the frame before. */
    private static int current;
    /**
     * pressed() and wasReleased() compare the snapshot against this, so it changes only in poll()
     * and clear().
     */
    private static int previous;

    /** Taps released before a poll saw them, kept for the next poll. */
    private static int taps;

    private InputState() {
    }

    /**
     * The mask bit of a key code (MIDP codes for the digits, '*' and '#'; -1..-4 arrows, -5 centre,
     * -6 and -7 soft keys). Other keys give 0.
     */
    public static int toMask(int keyCode) {
        // Mask 128 is given to no key.
        int mask;
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2:
                mask = 1;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                mask = 2;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                mask = 4;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                mask = 8;
                break;
            case Canvas.KEY_NUM0:
                mask = 16;
                break;
            case Canvas.KEY_NUM1:
                mask = 32;
                break;
            case Canvas.KEY_NUM3:
                mask = 64;
                break;
            case Canvas.KEY_NUM7:
                mask = 256;
                break;
            case Canvas.KEY_NUM9:
                mask = 512;
                break;
            case Canvas.KEY_STAR:
                mask = 1024;
                break;
            case Canvas.KEY_POUND:
                mask = 2048;
                break;
            case -6:
                mask = 4096;
                break;
            case -7:
                mask = 8192;
                break;
            case -5:
            case Canvas.KEY_NUM5:
                mask = 16384;
                break;
            default:
                mask = 0;
                break;
        }
        // keyReleased calls this just before clearing the bit: a key that is down but not yet in
        // the frame's snapshot would be lost, so it is kept for the next poll.
        synchronized (InputState.class) {
            // Example: 5 goes down after a poll and comes up before the next one. Its bit is in
            // keys but not in current, so it lands in taps, and the next poll makes pressed(16384)
            // true for that one frame.
            if ((keys & mask) != 0 && (current & mask) == 0) {
                taps |= mask;
            }
        }
        return mask;
    }

    /**
     * Takes the snapshot of a new frame. Called once a frame, before the frame is painted.
     */
    public static synchronized void poll() {
        previous = current;
        // A tap is added for one poll only, because taps is emptied here and in snapshot().
        current = keys | taps;
        taps = 0;
    }

    /** Adds keys that went down since the poll to this frame's snapshot. */
    private static synchronized int snapshot() {
        // previous is left alone, so a key folded in mid-frame still counts as pressed for the
        // rest of the frame.
        current |= keys | taps;
        taps = 0;
        return current;
    }

    /**
     * A key of mask went down in this frame.
     */
    public static boolean pressed(int mask) {
        // Example: previous 0 and snapshot 16384 give pressed(16384) true. If the key is still
        // held on the next frame, previous is 16384 and it gives false.
        return (snapshot() & ~previous & mask) != 0;
    }

    /**
     * A key of mask is down in this frame.
     */
    public static boolean held(int mask) {
        return (snapshot() & mask) != 0;
    }

    /**
     * Any key went down in this frame.
     */
    public static boolean anyPressed() {
        return (snapshot() & ~previous) != 0;
    }

    /**
     * A key of mask was down in the frame before and is up in this one.
     */
    public static boolean wasReleased(int mask) {
        // This goes through snapshot(), so a key pressed again before this frame asks counts as
        // not released.
        return (previous & ~snapshot() & mask) != 0;
    }

    /**
     * Forgets every key, held or pressed: a key still held counts again only when pressed anew.
     */
    public static synchronized void clear() {
        keys = 0;
        current = 0;
        previous = 0;
        taps = 0;
    }
}
