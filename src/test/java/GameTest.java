/*
 * Plays the MIDlet end to end through Phone. Each test starts it with an in-memory record store,
 * walks to the main menu, enters a mode through play, then reads game statics by reflection to
 * check the result. The static helpers plant board states. Phone.inside loads and runs them in the
 * MIDlet's own class loader, so they write the game's real statics, and they take no arguments
 * because inside looks them up by name alone. Key presses, sleeps and waitFor polls keep each test
 * in step with the game loop, and @After stops the MIDlet that the test started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The play in all four modes, from the main menu on, driven by keys as a player presses them.
 */
public class GameTest {

    /**
     * Ball type codes used in stage arrays and for the waiting ball. oddBallNext uses R + 4, type
     * 19, which is none of these four.
     */
    private static final int R = 15, G = 16, Y = 17, B = 18;
    private Phone phone;

    @After
    public void stop() throws Exception {
        // phone stays null when Phone.start throws before the assignment, and then there is
        // nothing to stop.
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Picks a play mode (0 Levels, 1 Campaign, 2 Survival, 3 Arcade), and in Levels the highest
     * open level, then closes the intro text.
     */
    private void play(int mode) throws Exception {
        // The first FIRE takes the main menu's top entry. Then one DOWN per mode index moves to
        // the mode, and FIRE picks it; mode 2, for example, sends FIRE, DOWN, DOWN, FIRE. Only
        // Levels opens a level list, and the extra FIRE takes the entry it opens on, which the
        // tests rely on being the highest open level.
        phone.press(Phone.FIRE);
        for (int i = 0; i < mode; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        if (mode == 0) {
            phone.press(Phone.FIRE);
        }
        // Screen 3 with screenMode 23 and paused true is the intro text over the new game. One
        // FIRE must clear the pause before any test key reaches the board.
        phone.waitFor("Game", "screen", 3);
        phone.waitFor("Application", "screenMode", 23);
        assertEquals(true, phone.get("Application", "paused"));
        phone.press(Phone.FIRE);
        phone.waitFor("Application", "paused", false);
    }

    /**
     * Game.instance holds a game object; fields such as column and hintSprite are read from it
     * rather than from Application statics.
     */
    private Object app() throws Exception {
        return phone.get(phone.get("Game", "instance"), "game");
    }

    /**
     * Application.board keeps one Vector per column in columns. The count is taken at call time,
     * so callers compare it before and after a drop.
     */
    private int size(int column) throws Exception {
        Object board = phone.get("Application", "board");
        return ((Vector[]) phone.get(board, "columns"))[column].size();
    }

    /**
     * Element 0 of a column. Tests keep this object and compare identity later, so a changed
     * column shows as a different object at index 0.
     */
    private Object bottom(int column) throws Exception {
        Object board = phone.get("Application", "board");
        return ((Vector[]) phone.get(board, "columns"))[column].elementAt(0);
    }

    private void dropAndSettle() throws Exception {
        // The 300 ms sleep lets the dropped ball enter Application.inPlay before polling starts.
        // waitFor compares with an empty Vector through Vector.equals, which matches on contents,
        // so it returns once inPlay is empty again. Without the sleep it could return before the
        // drop began.
        phone.press(Phone.FIRE);
        Thread.sleep(300);
        phone.waitFor("Application", "inPlay", new Vector());
    }

    /**
     * One records table as Game keeps it, ten "name value" rows.
     */
    private String recordLine(int table) throws Exception {
        // Index 1 is read for the campaign table, 2 for survival and 3 for arcade; callers split
        // the rows on newlines.
        return ((String[]) phone.get(phone.get("Game", "instance"), "recordLines"))[table];
    }

    private String text(Object menuList) throws Exception {
        return phone.selected(menuList);
    }

    /**
     * Puts a board of the given columns in place and the given ball under the pointer.
     */
    static void setBoard(int[][] stage, int next) {
        // paused is raised while the stage and the next ball change, and lowered only after both
        // are set. stageData is assigned before board.reset() so the reset board shows the given
        // columns, one inner array per column.
        Application.paused = true;
        Application.stageData = stage;
        Application.board.reset();
        ((Ball) Application.waiting.elementAt(0)).setType(next);
        Application.paused = false;
    }

    static void twoReds() {
        // Reds sit in columns 3 and 4, with a red under the pointer. Two RIGHT presses from column
        // 0 reach column 2, and the drop there makes three reds in a row, which empties the board.
        setBoard(new int[][]{{}, {}, {}, {R}, {R}}, R);
    }

    static void fullFirstColumn() {
        // One ball per board row. R + i % 2 gives 15, 16, 15, 16 and so on, so no two neighbours
        // match, and the yellow next ball matches neither; a drop into column 0 can only overfill
        // it.
        int[] column = new int[Application.board.rows];
        for (int i = 0; i < column.length; i++) {
            column[i] = R + i % 2;
        }
        setBoard(new int[][]{column, {}, {}, {}, {}}, Y);
    }

    @Test
    public void levelsOpenInOrderAndTheArrowDropsABallIntoItsColumn() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        // Play, then Levels, opens the level list.
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(true, phone.get("Game", "levelSelectOpen"));
        // Level 2 is still locked, so the choice is refused and the screen stays at 2.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(true, phone.get(phone.get("Game", "instance"), "lockedLevelSelected"));
        assertEquals(2, phone.get("Game", "screen"));
        // Back up to level 1, which starts with intro string 31.
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitFor("Game", "screen", 3);
        assertEquals(1, phone.get("Game", "level"));
        assertEquals(phone.string(31), text(phone.get("Application", "messageBox")));
        phone.press(Phone.FIRE);
        phone.waitFor("Application", "paused", false);
        assertEquals(-1, phone.get("Application", "messageState"));
        assertEquals(61, phone.get("Application", "messageIndex"));

        phone.inside(GameTest.class, "oddBallNext");
        // The pointer starts at column 0, so one RIGHT gives column 1, which holds Y and B. The
        // type-19 ball makes no line there and stays, so the count rises by one.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.get(app(), "column"));
        int before = size(1);
        dropAndSettle();
        assertEquals(before + 1, size(1));

        Object canvas = phone.get("Main", "canvas");
        // keyPressed and keyReleased are called directly, 800 ms apart, holding RIGHT long enough
        // to carry the pointer from column 1 to column 4. After release, moveActive must be false.
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, Phone.RIGHT);
        Thread.sleep(800);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, Phone.RIGHT);
        assertEquals(4, phone.get(app(), "column"));
        assertEquals(false, phone.get("Application", "moveActive"));
    }

    /**
     * The ball under the pointer takes a colour that makes no line in column 1.
     */
    static void oddBallNext() {
        // Column 1 holds Y then B, and the next ball is type 19, which matches none of the colours
        // on the board.
        setBoard(new int[][]{{R, G}, {Y, B}, {G, R}, {}, {}}, R + 4);
    }

    /**
     * Level 4 opens the bonus level 5, whose balls, the waiting ones too, are bonus balls.
     */
    @Test
    public void clearingTheBoardCompletesTheLevelAndFireOpensTheNext() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        // Levels 1 to 3 count as done, so the level list opens on level 4.
        phone.inside(GameTest.class, "threeLevelsDone");
        play(0);
        assertEquals(4, phone.get("Game", "level"));
        phone.inside(GameTest.class, "twoReds");
        phone.press(Phone.RIGHT, Phone.RIGHT);
        phone.press(Phone.FIRE);
        // Overlay 20 is the level-complete message, string 46, with 30 points scored for this
        // level.
        phone.waitFor("Application", "overlay", 20);
        assertEquals(phone.string(46), text(phone.get("Application", "messageBox")));
        assertEquals(30, phone.get("Progress", "levelScore"));
        phone.press(Phone.FIRE);
        // FIRE on that message starts level 5 at once, unpaused and running, with no intro pause.
        phone.waitFor("Game", "level", 5);
        assertEquals(false, phone.get("Application", "paused"));
        assertEquals(true, phone.get("Application", "running"));
        assertEquals(-1, phone.get("Application", "messageState"));
        assertEquals(62, phone.get("Application", "messageIndex"));
        // Level 4's score is kept at index 3 of levelScoreValues, and Field.maxLevelIndex reports
        // 4 on level 5; both are one less than the level number.
        assertEquals(30, ((int[]) phone.get("Game", "levelScoreValues"))[3]);
        assertEquals(4, phone.loader.loadClass("Field").getMethod("maxLevelIndex").invoke(null));
        // The bonus board starts with at least ten balls across its five columns, and every
        // waiting ball has a type of 23 or more.
        assertTrue(size(0) + size(1) + size(2) + size(3) + size(4) >= 10);
        for (Object ball : (Vector) phone.get("Application", "waiting")) {
            assertTrue((Byte) phone.get(ball, "type") >= 23);
        }
    }

    static void threeLevelsDone() {
        twoLevelsDone();
        // Index 2 is level 3; twoLevelsDone covers levels 1 and 2.
        Game.levelScoreValues[2] = 100;
    }

    @Test
    public void aFullColumnEndsTheGameAndAHighScoreGoesIntoTheRecords() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        play(0);
        phone.inside(GameTest.class, "fullFirstColumn");
        // A score of 50000 is set before the overflowing drop, so it ranks first in the levels
        // table.
        phone.set("Progress", "score", 50000);
        dropAndSettle();
        // Overlay 18 is game over with string 47. FIRE moves on to overlay 19, the name entry.
        phone.waitFor("Application", "overlay", 18);
        assertEquals(false, phone.get("Application", "running"));
        assertEquals(phone.string(47), text(phone.get("Application", "messageBox")).trim());
        phone.press(Phone.FIRE);
        phone.waitFor("Application", "overlay", 19);
        // UP turns the name's first letter from A to B, as the check below shows, and FIRE
        // confirms it. Play then returns to screen 2 with the level list still open.
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitFor("Game", "screen", 2);
        assertEquals(true, phone.get("Game", "levelSelectOpen"));
        // Two right soft keys back out to the main menu. DOWN and FIRE then open Records, and the
        // last FIRE opens its first table.
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        String[] names = text(phone.get("Game", "recordNamesList")).split("\n");
        String[] values = text(phone.get(phone.get("Game", "instance"), "recordValuesList")).split("\n");
        assertTrue(names[0], names[0].startsWith("B....."));
        assertEquals("50000", values[0].trim());
        // The table keeps exactly ten rows after the new entry.
        assertEquals(10, values.length);
    }

    @Test
    public void campaignStartsAtTheSavedLevelAndAFastFinishEntersTheTable() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        // The saved campaign level is read from record 4, so play(1) starts at level 3 rather than
        // 1.
        phone.inside(GameTest.class, "savedLevelThree");
        play(1);
        assertEquals(3, phone.get("Game", "level"));
        // Forcing level 12 makes this clear finish the campaign: string 101 shows on overlay 18
        // instead of the level-complete overlay 20.
        phone.set("Game", "level", 12);
        phone.inside(GameTest.class, "twoReds");
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.waitFor("Application", "overlay", 18);
        assertEquals(phone.string(101), text(phone.get("Application", "messageBox")));
        phone.press(Phone.FIRE);
        phone.waitFor("Application", "overlay", 19);
        // FIRE at the name entry keeps the name starting with A. The finish time must be under ten
        // seconds, and the saved level goes back to 1.
        phone.press(Phone.FIRE);
        phone.waitFor("Game", "screen", 2);
        String campaign = recordLine(1);
        assertTrue(campaign, campaign.split("\n")[0].matches("A\\.+ 00:0[0-9]"));
        assertEquals(1, phone.loader.loadClass("Field").getMethod("savedLevel").invoke(null));
    }

    @Test
    public void aClearedCampaignLevelKeepsItsClockForTheNextStart() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        play(1);
        // Field minutes and seconds are the campaign clock. Setting 4:45 before clearing level 1
        // shows whether the clock carries over.
        phone.set("Field", "minutes", 4);
        phone.set("Field", "seconds", 45);
        phone.inside(GameTest.class, "twoReds");
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.waitFor("Application", "overlay", 20);
        phone.press(Phone.FIRE);
        phone.waitFor("Game", "level", 2);
        // The left soft key opens the pause list, whose fourth entry ends the game. Here FIRE on
        // game over returns to the main menu with no name step.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("Application", "overlay", 18);
        phone.press(Phone.FIRE);
        phone.waitFor("Game", "screen", 2);
        // A single FIRE on the main menu resumes the campaign at level 2, with the clock still at
        // 4 minutes and at least 45 seconds.
        phone.press(Phone.FIRE);
        phone.waitFor("Game", "screen", 3);
        assertEquals(2, phone.get("Game", "level"));
        assertEquals(4, phone.get("Field", "minutes"));
        assertTrue((Integer) phone.get("Field", "seconds") >= 45);
    }

    static void savedLevelThree() {
        // Record 4 stores the saved campaign level as text.
        Game.saveRecord("3", 4);
    }

    @Test
    public void survivalRaisesARowEveryTenSecondsAndKeepsTheTimeSurvived() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        play(2);
        // The identity of column 0's element 0 shows whether a row was raised. It is unchanged at
        // 9 seconds with no score. By 11 seconds there is either a new element or, if the raised
        // row formed lines, some score.
        Object first = bottom(0);
        phone.waitFor("Field", "seconds", 9);
        assertSame(first, bottom(0));
        assertEquals(0, phone.get("Progress", "score"));
        phone.waitFor("Field", "seconds", 11);
        assertTrue(first != bottom(0) || (Integer) phone.get("Progress", "score") > 0);
        // Nine minutes are set so the survived time reads 09:1x when the full column ends the
        // game.
        phone.set("Field", "minutes", 9);
        phone.inside(GameTest.class, "fullFirstColumn");
        dropAndSettle();
        phone.waitFor("Application", "overlay", 18);
        phone.press(Phone.FIRE);
        phone.waitFor("Application", "overlay", 19);
        // Two RIGHTs and FIRE finish the name entry, and the name still starts with A.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.waitFor("Game", "screen", 2);
        String survival = recordLine(2);
        assertTrue(survival, survival.split("\n")[0].matches("A\\.+ 09:1[1-9]"));
    }

    @Test
    public void arcadeRaisesARowEveryEightDropsAndKeepsTheScore() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        play(3);
        // One Y or B sits in each of columns 0 to 3, and column 4 is empty. Four RIGHTs then move
        // the pointer to column 4.
        phone.inside(GameTest.class, "yellowAndBlue");
        Object first = bottom(0);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // Eight drops into column 4 alternate green on odd drops and red on even ones, so no three
        // equal balls line up. Column 0 must keep its element 0 before each drop and may change
        // only after the eighth.
        for (int drop = 1; drop <= 8; drop++) {
            assertSame(first, bottom(0));
            phone.inside(GameTest.class, drop % 2 == 0 ? "redNext" : "greenNext");
            dropAndSettle();
        }
        assertTrue(first != bottom(0) || (Integer) phone.get("Progress", "score") > 0);
        // 777 is set after the row check and before the game is ended from the pause list. It
        // lands as the fourth row of the arcade table.
        phone.set("Progress", "score", 777);
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("Application", "overlay", 18);
        phone.press(Phone.FIRE);
        phone.waitFor("Application", "overlay", 19);
        phone.press(Phone.FIRE);
        phone.waitFor("Game", "screen", 2);
        String arcade = recordLine(3);
        assertTrue(arcade, arcade.split("\n")[3].matches("A\\.+ 777"));
    }

    static void yellowAndBlue() {
        // Bottoms alternate Y, B, Y, B in columns 0 to 3, so no two neighbours match, and column 4
        // stays empty for the drops.
        setBoard(new int[][]{{Y}, {B}, {Y}, {B}, {}}, R);
    }

    /**
     * Changes only the waiting ball and leaves the board as it is.
     */
    static void redNext() {
        ((Ball) Application.waiting.elementAt(0)).setType(R);
    }

    static void greenNext() {
        ((Ball) Application.waiting.elementAt(0)).setType(G);
    }

    @Test
    public void theSoftKeyOrHidingPausesAndThePauseListWorks() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        play(0);
        // The left soft key pauses with overlay 0 and the pause list on Continue.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(true, phone.get("Application", "paused"));
        assertEquals(0, phone.get("Application", "overlay"));
        Object list = phone.get("Application", "messageBox");
        assertEquals("Continue", text(list));
        // The second entry turns sound off, sets soundState to 0 and relabels itself Sound Off.
        // The third entry is Sound Pop, and the right soft key resumes play.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(false, phone.get("Game", "soundOn"));
        assertEquals(0, phone.get("Game", "soundState"));
        assertEquals("Sound Off", text(list));
        phone.press(Phone.DOWN);
        assertEquals("Sound Pop", text(list));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(false, phone.get("Application", "paused"));

        Object canvas = phone.get("Main", "canvas");
        // hideNotify pauses the game as the soft key does. Three DOWNs from the top entry then
        // reach the fourth, which ends the game with overlay 18.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        phone.waitFor("Application", "paused", true);
        assertEquals(0, phone.get("Application", "overlay"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(18, phone.get("Application", "overlay"));
        assertEquals(false, phone.get("Application", "running"));
        assertEquals("Game over", text(phone.get("Application", "messageBox")).trim());
    }

    @Test
    public void onLevelThreeAnArrowMarksAMatchingColumnUntilADropMakesNoLine() throws Exception {
        phone = Phone.start("memory");
        phone.toMainMenu(Phone.FIRE);
        // With levels 1 and 2 done, the level list opens on level 3, where the hint arrow is
        // checked.
        phone.inside(GameTest.class, "twoLevelsDone");
        play(0);
        assertEquals(3, phone.get("Game", "level"));
        phone.inside(GameTest.class, "yellowInTheMiddle");
        // After 300 ms the hint sprite sits one pixel right of ballX(2), marking column 2, whose
        // yellow matches the yellow next ball.
        Thread.sleep(300);
        Object hint = phone.get(app(), "hintSprite");
        Object board = phone.get("Application", "board");
        int x = (Integer) board.getClass().getMethod("ballX", int.class).invoke(board, 2);
        assertEquals(x + 1, hint.getClass().getMethod("getX").invoke(hint));
        dropAndSettle();
        // The drop goes into column 0, where R makes no line with the yellow ball. 1200 ms later
        // showHint is off.
        Thread.sleep(1200);
        assertEquals(false, phone.get("Game", "showHint"));
    }

    static void twoLevelsDone() {
        // Scores of 100 mark levels 1 and 2 as done.
        Game.levelScoreValues[0] = 100;
        Game.levelScoreValues[1] = 100;
    }

    static void yellowInTheMiddle() {
        // Only column 2 holds yellow, the colour of the next ball.
        setBoard(new int[][]{{R}, {G}, {Y}, {B}, {G}}, Y);
    }
}
