import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Five columns of balls, bottom first. Three or more of one colour in a line burst, the balls
 * above close up, and each further round of bursts is one chain step.
 */
public final class Board {

    /**
     * Index 0 of each column is the bottom ball.
     */
    public final Vector[] columns = new Vector[5];
    /**
     * How many balls a column holds; one more ends the game.
     */
    public final int rows;
    /**
     * Top of the columns; above it is room for the pointer and the waiting ball.
     */
    public final int top;
    private int chain;
    private boolean bursting;

    public Board() {
        for (int c = 0; c < 5; c++) {
            columns[c] = new Vector();
        }
        // Keeps 50 pixels above the columns for the pointer and the waiting ball, with rows 21
        // pixels high. A 284-pixel field gives 11 rows and a top of 53.
        rows = (Field.fieldHeight - 50) / 21;
        top = Field.fieldHeight - rows * 21;
    }

    public static int colour(int type) {
        // Gives 0 to 7 for types 7 to 30, so 9, 17 and 25 are all colour 2. The burst type 6 gives
        // -1, which is no colour.
        return (type - 7) % 8;
    }

    public static boolean matches(int type) {
        // Locked balls (7 to 14) and burst balls (6) never form or extend a line.
        return type >= 15 && type <= 30;
    }

    public final int slotY(int row) {
        // Row 0 rests on the bottom edge of the field. With a 284-pixel field its top is at 263.
        return Field.fieldHeight - (row + 1) * 21;
    }

    public final int ballX(int column) {
        // Centres the 21-pixel ball in its column's bubble strip.
        return Field.columnX(column) + (Field.bubbleImage.getWidth() - 21) / 2;
    }

    public final Ball ballAt(int column, int row) {
        // Positions off the board give null, so neighbour checks at the edges need no bounds
        // checks of their own.
        if (column < 0 || column > 4 || row < 0 || row >= columns[column].size()) {
            return null;
        }
        return (Ball) columns[column].elementAt(row);
    }

    /**
     * A fresh level from Application.stageData; the waiting balls take its colours.
     */
    public final void reset() {
        clear();
        for (int c = 0; c < 5; c++) {
            for (int i = 0; i < Application.stageData[c].length; i++) {
                Ball ball = new Ball(Application.stageData[c][i]);
                ball.setPosition(ballX(c), slotY(i));
                columns[c].addElement(ball);
                Application.addBall(ball);
            }
        }
        // Between levels this gives the waiting balls colours the new board has. In init the list
        // is empty here and is refilled afterwards.
        for (int i = 0; i < Application.waiting.size(); i++) {
            ((Ball) Application.waiting.elementAt(i)).setType(Application.nextType());
        }
        chain = 0;
        bursting = false;
        // Only the per-level score restarts; Progress.score keeps running.
        Progress.levelScore = 0;
        Application.running = true;
        Application.finished = false;
        Application.overlay = -1;
    }

    public final void clear() {
        for (int c = 0; c < 5; c++) {
            for (int i = 0; i < columns[c].size(); i++) {
                // Keeps settled in step with the board.
                Application.removeBall((Ball) columns[c].elementAt(i));
            }
            columns[c].removeAllElements();
        }
        bursting = false;
    }

    /**
     * Puts a landed ball on top of its column and looks for lines. Returns true when it made one.
     */
    public final boolean land(Ball ball, int column) {
        // The slot is taken before addElement, so the ball goes just above the old top.
        ball.setPosition(ballX(column), slotY(columns[column].size()));
        columns[column].addElement(ball);
        Application.addBall(ball);
        // Each landing starts a fresh chain. update raises it for every further round.
        chain = 0;
        return match();
    }

    public final boolean overflow() {
        for (int c = 0; c < 5; c++) {
            if (columns[c].size() > rows) {
                return true;
            }
        }
        return false;
    }

    public final boolean isBursting() {
        return bursting;
    }

    /**
     * Marks every ball in a line of three or more, scores them and unlocks their locked
     * neighbours. Returns true when any ball burst.
     */
    public final boolean match() {
        // The shared buffer is emptied on entry and on exit, so nothing stays in it between calls.
        Vector found = Application.stageBuffer;
        found.removeAllElements();
        for (int c = 0; c < 5; c++) {
            for (int i = 0; i < columns[c].size(); i++) {
                // Runs down each column and across each row from every ball. collect only counts a
                // run from its first ball, so no run is found twice.
                collect(found, c, i, 0, 1);
                collect(found, c, i, 1, 0);
            }
        }
        if (found.size() == 0) {
            return false;
        }
        chain++;
        for (int n = 0; n < found.size(); n++) {
            Ball ball = (Ball) found.elementAt(n);
            // A ball scores 10 points, or 20 for bonus types, times the chain step. Four plain
            // balls on step 2 score 80.
            Progress.score += (ball.type >= 23 ? 20 : 10) * chain;
            Progress.levelScore += (ball.type >= 23 ? 20 : 10) * chain;
            // Type 6 marks a burst ball. setDelay(n) gives each ball its place in the found list.
            ball.setType(6);
            ball.setDelay(n);
        }
        for (int c = 0; c < 5; c++) {
            for (int i = 0; i < columns[c].size(); i++) {
                Ball ball = ballAt(c, i);
                // A locked ball beside a burst ball (not diagonally) turns plain; adding 8 keeps
                // its colour, so 10 becomes 18. This runs after the found balls were set to 6,
                // which is what burst looks for.
                if (ball.type >= 7 && ball.type <= 14 && (burst(c, i - 1) || burst(c, i + 1) || burst(c - 1, i) || burst(c + 1, i))) {
                    ball.setType(ball.type + 8);
                }
            }
        }
        found.removeAllElements();
        bursting = true;
        return true;
    }

    private boolean burst(int column, int row) {
        Ball ball = ballAt(column, row);
        return ball != null && ball.type == 6;
    }

    /**
     * Adds the run that starts at (column, row) and goes on by (dc, dr), when it is three or more
     * long and does not continue behind its start.
     */
    private void collect(Vector found, int column, int row, int dc, int dr) {
        Ball first = ballAt(column, row);
        // Returns when the ball behind the start has the same colour, so a run is taken only from
        // its first ball.
        if (!matches(first.type) || sameColour(ballAt(column - dc, row - dr), first)) {
            return;
        }
        int length = 1;
        while (sameColour(ballAt(column + dc * length, row + dr * length), first)) {
            length++;
        }
        // Runs shorter than three add nothing. The contains check stops a ball that is in both a
        // row and a column from being scored twice.
        for (int n = 0; length >= 3 && n < length; n++) {
            Ball ball = ballAt(column + dc * n, row + dr * n);
            if (!found.contains(ball)) {
                found.addElement(ball);
            }
        }
    }

    private static boolean sameColour(Ball ball, Ball first) {
        return ball != null && matches(ball.type) && colour(ball.type) == colour(first.type);
    }

    /**
     * One tick of the bursts: burst balls leave their columns, the balls above close up, and once
     * all are gone the board is looked at again for the next chain step.
     */
    public final void update() {
        if (!bursting) {
            return;
        }
        boolean left = false;
        for (int c = 0; c < 5; c++) {
            for (int i = 0; i < columns[c].size(); i++) {
                Ball ball = ballAt(c, i);
                if (ball.armed) {
                    ball.nextFrame();
                    if (ball.advance()) {
                        // i-- keeps the next ball from being skipped after the removal.
                        columns[c].removeElementAt(i--);
                    } else {
                        left = true;
                    }
                }
            }
            for (int i = 0; i < columns[c].size(); i++) {
                // Closes the gaps: every remaining ball moves to the slot of its new index.
                ballAt(c, i).setPosition(ballX(c), slotY(i));
            }
        }
        if (!left) {
            // Runs only once every armed ball has gone. A new line found now is the next chain
            // step and scores at a higher multiplier.
            bursting = match();
        }
    }

    /**
     * Every column gets a new ball at the bottom, of any of the mode's colours.
     */
    public final void rise() {
        for (int c = 0; c < 5; c++) {
            Ball ball = new Ball(Application.anyType());
            // The new ball goes in at the bottom and pushes the column up. That may overflow it,
            // which Application.update checks.
            columns[c].insertElementAt(ball, 0);
            Application.addBall(ball);
            for (int i = 0; i < columns[c].size(); i++) {
                ballAt(c, i).setPosition(ballX(c), slotY(i));
            }
        }
        // During a burst the next match is left to update, so a chain step is not counted twice.
        if (!bursting) {
            chain = 0;
            bursting = match();
        }
    }

    public final void paint(Graphics g) {
        for (int c = 0; c < 5; c++) {
            for (int i = 0; i < columns[c].size(); i++) {
                ballAt(c, i).drawBall(g);
            }
        }
    }
}
