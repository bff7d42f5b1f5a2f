/**
 * The score of the whole game and of the level being played.
 */
public final class Progress {

    public static int score;
    public static int levelScore;
    /**
     * Ball spawns a particle on every maxChain-th popped ball.
     */
    public static int maxChain;

    private Progress() {
    }

    /**
     * Once at start-up, while the first screen loads.
     */
    public static void init() {
        maxChain = 3;
        reset();
    }

    public static void reset() {
        score = 0;
        levelScore = 0;
    }

    /**
     * The point step/256 of the way from (x1, y1) to (x2, y2). Steps past 256 go on beyond the
     * end point.
     */
    public static short[] interpolate(int x1, int y1, int x2, int y2, int step) {
        // Integer division truncates toward zero: from 0 to 100 at step 128 gives 50, from 0 to -3
        // gives -1. Results past the short range wrap.
        return new short[]{
            (short) (x1 + (x2 - x1) * step / 256), (short) (y1 + (y2 - y1) * step / 256)
        };
    }
}
