package game;

/**
 * Loads a level in the background while the loading screen (state 3) is up. The work is done by
 * GameCanvas.advanceLoading(), one step per call; its stages run on exact steps, so every step
 * from 1 to 100 is taken in turn.
 */
final class LoaderThread extends Thread {

    public void run() {
        GameCanvas.recordTime(System.currentTimeMillis());
        // Stops once a step reports 100 or more; each yield gives other threads a turn between
        // steps.
        while (GameCanvas.advanceLoading() < 100) {
            Thread.yield();
        }
        if (Config.debugEnabled) {
            Config.log("level loaded in " + (System.currentTimeMillis() - GameCanvas.getStartTime()) + " ms");
        }
    }
}
