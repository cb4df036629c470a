package game.actor;

/**
 * The hero's animation ids (actions of sprite 0) for each hero action: row = hero action, entries
 * = the animations that action plays. Literal ids used elsewhere: 24-27 combo steps, 33-35
 * finishers, 38 soul collecting, 39/40 weapon switch effects, 41/44 magic cast, 42/45 code wait.
 */
public interface Steerable {
    /**
     * Read as actionIds[heroAction][i]. Rows 7, 8, 15-17, 20, 21 and 25-27 are empty, so indexing
     * them throws. An id repeated within a row, such as 54 in row 24, lets several sub-steps share
     * one animation.
     */
    int[][] actionIds = {
        {0},                                    // 0 stand
        {1, 2},                                 // 1 walk, stop
        {3},                                    // 2 turn
        {24, 25, 26, 16, 27, 24, 25, 17},       // 3 attack: [3] air attack, [7] air attack stance 1
        {4},                                    // 4 death
        {5},                                    // 5 hurt
        {6, 7, 8, 9, 10, 11, 12, 13, 8, 14, 15}, // 6 air: start, rise, fall, diagonal jump, fall
                                                // loop, diagonal double jump, double jump, apex,
                                                // -, hurt in the air, walk off a ledge
        {},
        {},
        {18, 19, 20, 18, 21, 22, 23, 28, 29},   // 9 crouch: idle, down, done, -, hurt, attack,
                                                // attack stance 1, slide, low stand-up
        {30, 31},                               // 10 land, land after a long fall
        {32},                                   // 11
        {37},                                   // 12 dodge
        {33},                                   // 13 finisher
        {46},                                   // 14
        {},
        {},
        {},
        {47, 47, 47, 48},                       // 18: [3] hurt
        {49, 50, 51},                           // 19 push: ready, -, pushing
        {},
        {},
        {52},                                   // 22 low stand-up
        {53},                                   // 23 climb on
        {54, 54, 54, 54, 54, 54, 54, 54, 55},   // 24: [1] play, [8] hurt
        {},
        {},
        {},
        {56}                                    // 28
    };
}
