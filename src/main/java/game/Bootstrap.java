package game;

/**
 * Start-up work that must run before anything else in GameCanvas: the first statement of its
 * static initializer.
 */
final class Bootstrap {

    private Bootstrap() {
    }

    /**
     * Loads the digit strips of the floating damage numbers. Actor reads RandomUtil.fontImage and
     * fontImageSmall, and nothing else assigns them.
     */
    static void init() {
        // Either strip is null when its image fails to load; drawTextImage then draws the number
        // with the font instead.
        RandomUtil.fontImage = RandomUtil.loadImage("damage");
        RandomUtil.fontImageSmall = RandomUtil.loadImage("damageSmall");
    }
}
