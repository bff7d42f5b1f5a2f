import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The background, the five columns, the rising bubbles, the clock and the level table.
 */
public final class Field {

    /**
     * The bottom 36 pixels of the screen are the status bar.
     */
    public static int fieldHeight;
    /**
     * Left edge of the five columns.
     */
    public static int offsetX;
    /**
     * Gap in pixels between columns.
     */
    public static int spacing = 5;
    public static Sprite bubbleSprite;
    public static Assets bubbleImage;
    public static Sprite smallIndicator;
    public static Sprite largeIndicator;
    public static int stage;
    public static boolean transitioning;
    public static int minutes;
    public static int seconds;
    /**
     * Read from record 2. Application divides 160 by it for the timed rise.
     */
    public static int skill = 1;
    /**
     * One row a level, 1 to 16: colours, starting rows, locked balls. Levels 5, 9 and 13 are
     * the bonus levels.
     */
    public static final int[][] layout = {
        {3, 2, 0}, {3, 2, 0}, {3, 3, 0}, {4, 3, 0},
        {4, 3, 0}, {4, 3, 1}, {5, 3, 1}, {5, 4, 1},
        {5, 4, 0}, {6, 4, 2}, {6, 4, 2}, {6, 4, 3},
        {7, 4, 2}, {7, 5, 3}, {8, 5, 3}, {8, 5, 4}
    };
    private static Image background;
    private static WrappingSprites bubbles;
    private static int ticks;

    private Field() {
    }

    public static void setBackground(int n) {
        stage = n;
        // n picks one of the five backgrounds at imageNames 2 to 6, so it must stay within 0..4.
        background = Assets.getImage(Game.imageNames[2 + n]);
    }

    /**
     * Each of the five loads moves the loading bar.
     */
    public static void loadImages() {
        for (int i = 0; i < 5; i++) {
            Assets.getImage(Game.imageNames[2 + i]);
        }
    }

    public static void prepare(Graphics g) {
        g.setClip(0, 0, Game.width, Game.height);
    }

    public static int columnX(int column) {
        // With offsetX 22, a 35-pixel bubble and spacing 5, column 2 starts at 22 + 2 * 40 = 102.
        return offsetX + column * (bubbleImage.getWidth() + spacing);
    }

    /**
     * Draws only what is loaded, since the loader thread may still be loading while this paints.
     */
    public static void drawBackground(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (Game.screen != 3 || bubbleImage == null) {
            return;
        }
        int top = Application.board.top;
        for (int c = 0; c < 5; c++) {
            // The column strip is drawn in 13-pixel slices, from the board top down to the status
            // bar.
            for (int y = top; y < fieldHeight; y += 13) {
                bubbleImage.drawCell(g, 0, 0, bubbleImage.getWidth(), 13, 0, columnX(c), y, top);
            }
        }
        if (bubbles != null) {
            bubbles.drawAll(g);
        }
    }

    /**
     * Zeroes the clock, or in a campaign starts it from the time saved in record 6, and, once the
     * bubble sprite is loaded, builds the rising bubbles.
     */
    public static void init() {
        int time = Game.gameMode == 1 ? Game.readRecordInt(6) : 0;
        // The saved clock is in seconds, so 125 gives 2:05.
        minutes = time / 60;
        seconds = time % 60;
        ticks = 0;
        bubbles = null;
        if (bubbleSprite != null) {
            WrappingSprites rising = new WrappingSprites();
            rising.height = -Game.height;
            for (int i = 0; i < 6; i++) {
                // Each bubble starts at a random column (0..4) and a random height.
                rising.add(bubbleSprite, columnX(Game.randomUpTo(4)), Game.randomUpTo(Game.height), 0);
            }
            bubbles = rising;
        }
    }

    /**
     * The clock runs at 16 ticks a second, only while a game is played.
     */
    public static void update() {
        if (bubbles != null) {
            bubbles.scrollStep++;
        }
        // ticks only counts while play runs, so the clock stops while paused and during level
        // changes.
        if (Game.screen == 3 && Application.running && !Application.paused && !transitioning && ++ticks == 16) {
            ticks = 0;
            if (++seconds == 60) {
                seconds = 0;
                minutes++;
            }
        }
    }

    /**
     * Fills Application.stageData for Game.level, bottom first. Levels and campaign take their
     * table row and always start alike; the other modes grow with the level. No colour stands
     * three in a line.
     */
    public static void loadLayout(int[][] table) {
        int[] row;
        Random random;
        if (Game.gameMode == 0 || Game.gameMode == 1) {
            row = table[Game.level - 1];
            // Seeding with the level number makes each table level start alike every time.
            random = new Random(Game.level);
        } else {
            // Other modes get 3 rows, no locked balls, and the same colour count as
            // Application.anyType.
            row = new int[]{Math.min(3 + Game.level / 2, 8), 3, 0};
            random = new Random();
        }
        int base = Game.isBonusLevel() ? 23 : 15;
        // Every column starts with the same number of balls.
        int[][] data = new int[5][row[1]];
        for (int i = 0; i < row[1]; i++) {
            for (int c = 0; c < 5; c++) {
                int colour;
                do {
                    // Redrawn while the colour would be a third in a line, either with the two
                    // below in the column or the two to the left in the row. With three or more
                    // colours a choice always exists, so the loop ends.
                    colour = random.nextInt(row[0]);
                } while (i >= 2 && (data[c][i - 1] - 7) % 8 == colour && (data[c][i - 2] - 7) % 8 == colour
                        || c >= 2 && (data[c - 1][i] - 7) % 8 == colour && (data[c - 2][i] - 7) % 8 == colour);
                data[c][i] = base + colour;
            }
        }
        // Keeps trying random places until row[2] different balls are locked. A place that is
        // already locked is skipped because its type is below 15.
        for (int locked = 0; locked < row[2]; ) {
            int c = random.nextInt(5);
            int i = random.nextInt(row[1]);
            if (data[c][i] >= 15) {
                // Keeps the colour: 17 and 25 both become 9.
                data[c][i] = 7 + (data[c][i] - 7) % 8;
                locked++;
            }
        }
        Application.stageData = data;
    }

    /**
     * How many levels from level 1 on have a score, at most 15: the highest level-menu entry that
     * may be played.
     */
    public static int maxLevelIndex() {
        int count = 0;
        // Counts up to the first level without a score.
        while (count < 15 && Game.levelScoreValues[count] > 0) {
            count++;
        }
        return count;
    }

    public static int savedLevel() {
        return Game.readRecordInt(4);
    }
}
