package game.actor;

import engine.core.audio.MusicPlayer;

/**
 * Sounds an actor leaves playing.
 */
public final class ActorAudio {

    /** The hunter's counter-attack cue (Hunter.handleEvent plays it). */
    private static final int COUNTER_CUE = 3;

    private ActorAudio() {
    }

    /**
     * Stops the hunter's counter-attack cue when a hit makes the hunter flinch instead.
     */
    public static void stopLoop() {
        // Only cue 3 is stopped; any other sound keeps playing.
        MusicPlayer.stop(COUNTER_CUE);
    }
}
