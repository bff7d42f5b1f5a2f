/*
 * Checks Board's matching, chain scoring, unlocking, rising and overflow on the real classes
 * inside a MIDlet that Phone starts once for the class. Each test hands phone.inside the name of a
 * static method, which then runs there. That method builds a board through the board helper and
 * lands balls with Board.land. burstAll then drives Board.update until the bursts end, and the
 * scores, column sizes and types are read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the board, run inside the MIDlet on its own Board, Ball and Application. Colours:
 * type 15 + c, 23 + c on bonus levels, 7 + c while locked.
 */
public class BoardTest {

    /**
     * These are plain colours 0 to 3. A locked ball of colour c is 7 + c, and a bonus ball is 8
     * more than the plain type.
     */
    private static final int R = 15, G = 16, Y = 17, B = 18;
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start("memory");
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    static Board board(int[][] stage) {
        // The helper prepares what Board.reset and Board.match need: the bubble image for ballX,
        // the scratch buffer, the stage, level 1 and a zero score.
        Field.bubbleImage = Assets.load(Game.imageNames[71]);
        Application.stageBuffer = new Vector();
        Application.stageData = stage;
        Game.gameMode = 0;
        Game.level = 1;
        Progress.score = 0;
        Application.board.reset();
        return Application.board;
    }

    static void burstAll(Board board) {
        // 500 ticks is an upper bound, and the assertion fails the test if bursting never ends.
        for (int i = 0; i < 500 && board.isBursting(); i++) {
            board.update();
        }
        assertFalse(board.isBursting());
    }

    static int type(Board board, int column, int row) {
        return board.ballAt(column, row).type;
    }

    @Test
    public void lineAcrossColumnsBurstsAndTheBallsAboveCloseUp() throws Exception {
        phone.inside(BoardTest.class, "across");
    }

    static void across() {
        // R lands at column 2, row 0, making R R R across columns 0 to 2; column 3's G stops the
        // run. One chain step scores 3×10 = 30, and B drops to row 0.
        Board board = board(new int[][]{{R}, {R, B}, {}, {G}, {}});
        assertTrue(board.land(new Ball(R), 2));
        burstAll(board);
        assertEquals(0, board.columns[0].size());
        assertEquals(1, board.columns[1].size());
        assertEquals(B, type(board, 1, 0));
        assertEquals(board.slotY(0), board.ballAt(1, 0).getY());
        assertEquals(0, board.columns[2].size());
        assertEquals(30, Progress.score);
        assertEquals(30, Progress.levelScore);
    }

    @Test
    public void twoOfAColourMakeNoLineAndTheBallStays() throws Exception {
        phone.inside(BoardTest.class, "noLine");
    }

    static void noLine() {
        // R in columns 3 and 4 is only two in a line, and G in column 0 over R sits only
        // diagonally to column 1's G, so neither landing bursts.
        Board board = board(new int[][]{{R}, {G}, {}, {R}, {}});
        assertFalse(board.land(new Ball(R), 4));
        assertFalse(board.land(new Ball(G), 0));
        assertFalse(board.isBursting());
        assertEquals(2, board.columns[0].size());
        assertEquals(0, Progress.score);
    }

    @Test
    public void ballsThatCloseUpBurstAgainAsTheNextChainStepForDoublePoints() throws Exception {
        phone.inside(BoardTest.class, "chain");
    }

    static void chain() {
        // R lands at column 2, row 2, making R R R on row 2 for 30 points. Column 0 then closes to
        // G G G, which bursts as chain step 2 for 3×20 = 60.
        Board board = board(new int[][]{{G, G, R, G}, {Y, Y, R}, {Y, B}, {}, {}});
        assertTrue(board.land(new Ball(R), 2));
        burstAll(board);
        assertEquals(0, board.columns[0].size());
        assertEquals(2, board.columns[1].size());
        assertEquals(2, board.columns[2].size());
        assertEquals(3 * 10 + 3 * 20, Progress.score);
    }

    @Test
    public void aBurstUnlocksItsLockedNeighboursAndLockedBallsNeverMatch() throws Exception {
        phone.inside(BoardTest.class, "unlock");
    }

    static void unlock() {
        int lockedGreen = 7 + 1;
        // R lands at column 2, row 1 and bursts with the Rs on row 1. The locked green under it
        // unlocks at once, because it touches a burst ball.
        Board board = board(new int[][]{{G, R}, {G, R}, {lockedGreen}, {lockedGreen}, {lockedGreen}});
        assertTrue(board.land(new Ball(R), 2));
        assertEquals(G, type(board, 2, 0));
        burstAll(board);
        assertEquals(0, board.columns[2].size());
        assertEquals(G, type(board, 3, 0));
        assertEquals(lockedGreen, type(board, 4, 0));
        // The unlocked green makes G G G on row 0, worth 3×20 = 60 as the second step. That burst
        // unlocks column 3, but column 4 touches no burst ball and stays locked.
        assertEquals(3 * 10 + 3 * 20, Progress.score);
    }

    @Test
    public void bonusBallsScoreTwentyEach() throws Exception {
        phone.inside(BoardTest.class, "bonus");
    }

    static void bonus() {
        // Three bonus balls at chain step 1 score 3×20 = 60.
        Board board = board(new int[][]{{R + 8}, {R + 8}, {}, {}, {}});
        assertTrue(board.land(new Ball(R + 8), 2));
        assertEquals(60, Progress.score);
    }

    @Test
    public void theRegistryHoldsTheSettledColouredBallsUntilTheyBurst() throws Exception {
        phone.inside(BoardTest.class, "registry");
    }

    static void registry() throws Exception {
        // The locked ball 7+2 counts too, so the registry starts with 3 balls.
        Board board = board(new int[][]{{R, 7 + 2}, {R}, {}, {}, {}});
        java.lang.reflect.Field field = Application.class.getDeclaredField("settled");
        field.setAccessible(true);
        Vector settled = (Vector) field.get(null);
        assertEquals(3, settled.size());
        board.land(new Ball(R), 2);
        assertEquals(1, settled.size());
        // The only ball left is the unlocked former 7+2, type 17, so nextType must return Y on
        // this level.
        assertEquals(Y, Application.nextType());
        burstAll(board);
        assertEquals(1, settled.size());
    }

    @Test
    public void aRisingRowPutsABallUnderEveryColumnAndCanOverflow() throws Exception {
        phone.inside(BoardTest.class, "rise");
    }

    static void rise() {
        // Rows of alternating Y and B cannot burst, so column 0 keeps at least its Y whatever the
        // new row holds.
        Board board = board(new int[][]{{Y}, {B}, {Y}, {B}, {Y}});
        Ball top = board.ballAt(0, 0);
        board.rise();
        for (int c = 0; c < 5; c++) {
            assertEquals(2, board.columns[c].size());
        }
        assertEquals(top, board.ballAt(0, 1));
        assertEquals(board.slotY(1), top.getY());
        burstAll(board);
        assertFalse(board.overflow());
        // These balls bypass land, and alternating R and G never forms a line. Column 0 ends above
        // rows, which is an overflow.
        for (int i = 0; i < board.rows; i++) {
            board.columns[0].addElement(new Ball(R + i % 2));
        }
        assertTrue(board.overflow());
    }

    @Test
    public void risingRowsTakeAnyOfTheModesColoursNotOnlyThoseOnTheBoard() throws Exception {
        phone.inside(BoardTest.class, "riseColours");
    }

    /**
     * Arcade level 1 has three colours; the board holds only yellow (colour 2).
     */
    static void riseColours() {
        boolean other = false;
        for (int n = 0; n < 4; n++) {
            Board board = board(new int[][]{{Y}, {}, {}, {}, {}});
            // The mode is switched after reset so that rise draws from mode 3's colours: level 1
            // gives min(3, 8) = 3, that is types R to R+2.
            Game.gameMode = 3;
            board.rise();
            for (int c = 0; c < 5; c++) {
                int type = type(board, c, 0);
                // Type 6 is a new ball already marked by rise's own match, because update has not
                // yet run.
                assertTrue(type == 6 || type >= R && type < R + 3);
                other |= type != 6 && type != Y;
            }
        }
        // Over four boards at least one new ball must be a colour the board did not hold, which
        // nextType would never give.
        assertTrue(other);
    }
}
