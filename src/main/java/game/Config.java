package game;

/**
 * Debug switches and checks.
 */
public final class Config {

    /** Extra checks and logging of the actor pool. */
    public static boolean debugEnabled = false;

    /** Number of active actors, kept by GameCanvas through countActive() and its own decrement. */
    public static int activeCount;

    private Config() {
    }

    /**
     * An assertion that does not stop the game: logs msg when ok is false.
     */
    public static void check(boolean ok, String msg) {
        if (!ok) {
            log("check failed: " + msg);
        }
    }

    public static void log(String msg) {
        System.out.println(msg);
    }

    /**
     * Counts one more active actor; logs the count in debug mode.
     */
    public static void countActive() {
        // GameCanvas does the matching decrement, so each call here must be paired with one there
        // or the count drifts.
        activeCount++;
        if (debugEnabled) {
            log(" ++ _active_actors_count " + activeCount);
        }
    }
}
