/*
 * Runs the play screen and keeps, in static fields, the state that Board, the menus and Game read
 * and write. init builds the level through Field.loadLayout and board.reset, then refills the
 * queue of waiting balls. After that, keyPressed and keyReleased only set flags, and update turns
 * them into pointer moves and drops once per tick. A dropped ball falls until it reaches its
 * column, is handed to Board.land, and the settled registry feeds nextType. paint then draws the
 * board, the pointer, the falling ball, particles, the status bar and any open box from that same
 * state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The play: the pointer over the five columns, the waiting and falling balls, the board, the
 * status bar and the in-game boxes. The menus live here too, since Game and MenuList share them.
 */
public final class Application {

    /**
     * Of the menu lists declared here, only messageBox is used by this class.
     */
    public static MenuList playMenu;
    public static MenuList languageMenu;
    public static MenuList helpMenu;
    public static MenuList recordsMenu;
    public static MenuList levelMenu;
    public static MenuList optionsMenu;
    /**
     * The in-game text box and pause list.
     */
    public static MenuList messageBox;
    /**
     * This is computed once, when the class is first loaded, so Game.height must already be set by
     * then.
     */
    public static int menuY = Game.height / 8;
    /**
     * Level of each level-menu entry, with one entry past the last level for the unlock loop.
     */
    public static int[] levelIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * paint draws these each frame and drops each one after the frame in which its life reaches 0.
     */
    public static Vector particles = new Vector();
    /**
     * The next balls; the first hangs under the pointer.
     */
    public static Vector waiting = new Vector();
    /**
     * This holds at most one ball, because update only fires while it is empty.
     */
    public static Vector inPlay = new Vector();
    /**
     * These are five columns of ball types, bottom first, filled by Field.loadLayout and read by
     * Board.reset.
     */
    public static int[][] stageData;
    /**
     * This is a scratch vector that Board.match fills and empties, so it must exist before the
     * first landing.
     */
    public static Vector stageBuffer;
    public static boolean paused;
    /**
     * -1 none, 0 pause list, 18 end text, 19 name entry, 20 level complete.
     */
    public static int overlay = -1;
    public static boolean running;
    public static boolean finished;
    public static boolean resumed;
    /**
     * 23 while the intro text shows; MenuList sets 24 when it is scrolled to its end.
     */
    public static int screenMode;
    /**
     * The pressed flags ask for one step on the next tick, and update clears them. The held flags
     * keep the repeat going until the key is released.
     */
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean firePressed;
    public static boolean rightHeld;
    public static boolean leftHeld;
    public static boolean moveActive;
    public static int messageIndex;
    public static int messageTimer;
    /**
     * This is -1 while the level banner shows; update sets it to 0 after 33 running ticks.
     */
    public static int messageState;
    public static String[] pauseItems;
    public static Sprite pointerSprite;
    public static Board board = new Board();
    /**
     * This holds every ball that counts toward winning: the balls placed on the board, whether
     * locked or not, and each ball that lands. The level is won when it is empty.
     */
    private static Vector settled = new Vector();
    public Dialog nameEntry;
    /**
     * This is the pointer's column, kept in 0 to 4 by update.
     */
    private int column;
    /**
     * This is the column of the ball in flight, so moving the pointer while the ball falls does
     * not change where it lands.
     */
    private int dropColumn;
    private int holdTicks;
    private int riseTicks;
    private int drops;
    private boolean pauseListShown;
    private Sprite hintSprite;

    public Application(int column) {
        this.column = column;
    }

    /**
     * 7 to 14 are locked types, 15 to 22 plain and 23 to 30 bonus.
     */
    public static boolean canUse(int type) {
        return type >= 7 && type <= 30;
    }

    public static void addBall(Ball ball) {
        // The check keeps the registry free of duplicates, since both Board.reset and Board.land
        // register balls.
        if (!settled.contains(ball)) {
            settled.addElement(ball);
        }
    }

    public static void removeBall(Ball ball) {
        settled.removeElement(ball);
    }

    /**
     * A colour found among the settled balls, or any of the level's colours once none are left.
     */
    static int nextType() {
        if (settled.size() > 0) {
            Ball ball = (Ball) settled.elementAt(Game.randomUpTo(settled.size() - 1));
            // The result is always an unlocked type. For example, a settled locked ball of type 9
            // has colour (9-7)%8 = 2, so on a normal level this returns 15+2 = 17.
            return (Game.isBonusLevel() ? 23 : 15) + Board.colour(ball.type);
        }
        return anyType();
    }

    /**
     * Any of the colours of the level and mode.
     */
    static int anyType() {
        // In levels and campaign the count comes from the level's table row. Other modes grow with
        // the level, for example level 5 gives min(3+2, 8) = 5 colours.
        int colours = Game.gameMode == 0 || Game.gameMode == 1 ? Field.layout[Game.level - 1][0] : Math.min(3 + Game.level / 2, 8);
        return (Game.isBonusLevel() ? 23 : 15) + Game.randomUpTo(colours - 1);
    }

    public static void keyReleased(int key) {
        switch (key) {
            case 16:
            case Canvas.KEY_NUM6:
                rightHeld = false;
                break;
            case 18:
            case Canvas.KEY_NUM4:
                leftHeld = false;
                break;
            // Other keys return before moveActive is recomputed, so they cannot stop a repeat.
            default:
                return;
        }
        // Releasing one direction while the other is still held keeps the repeat going.
        moveActive = rightHeld || leftHeld;
    }

    public static void releaseGraphics() {
        board.clear();
        waiting.removeAllElements();
        inPlay.removeAllElements();
        settled.removeAllElements();
        particles.removeAllElements();
    }

    /**
     * A new stage began: its music starts.
     */
    public static void stageUnlocked() {
        Game.stopMusic(true);
        Game.playMusic(Game.soundState);
    }

    /**
     * Runs once the game screen is loaded.
     */
    public final void init() {
        // The scratch buffer must exist before board.reset, which registers the level's balls.
        stageBuffer = new Vector();
        Field.loadLayout(Field.layout);
        board.reset();
        waiting.removeAllElements();
        inPlay.removeAllElements();
        particles.removeAllElements();
        // The queue is refilled after board.reset, so nextType draws colours from the new level's
        // settled balls.
        for (int i = 0; i < 3; i++) {
            waiting.addElement(new Ball(nextType()));
        }
        hintSprite = Game.loadSprite(112);
        riseTicks = 0;
        drops = 0;
        pauseListShown = false;
        messageIndex = Game.isBonusLevel() ? 62 : 61;
        messageTimer = 0;
        messageState = -1;
        // The order matters: keyPressed acts on selectedItem 0 to resume, 1 to toggle sound, 2 to
        // restart the music, and any later item to quit.
        pauseItems = new String[]{
            Game.strings[1], soundItem(), Game.strings[5] + " " + (Game.unlockedStage >= 2 ? "Rock" : Game.strings[57]), Game.strings[7]
        };
        // A fresh start pauses behind the intro text. Once keyPressed has set resumed, a later
        // init goes straight into play.
        paused = !resumed;
        screenMode = resumed ? 0 : 23;
        Game.playMusic(Game.soundState);
    }

    private static String soundItem() {
        return Game.strings[5] + " " + Game.strings[Game.soundOn ? 8 : 9];
    }

    public final void keyPressed(int key) {
        // Key 19 selects only in the pause list; during play it pauses instead.
        boolean select = key == 19 || key == 21 || key == Canvas.KEY_NUM5;
        // On the intro text only key 21 or 5 starts play, while 17 and 8 scroll the box.
        if (screenMode == 23 || screenMode == 24) {
            if (key == 21 || key == Canvas.KEY_NUM5) {
                screenMode = 0;
                resumed = true;
                paused = false;
            } else if (key == 17 || key == Canvas.KEY_NUM8) {
                messageBox.handleKey(key);
            }
        } else if (paused && overlay == 0) {
            // The list is shown before the key is used, so selectedItem refers to the pause items.
            showPauseList();
            if (key == 15 || key == Canvas.KEY_NUM2 || key == 17 || key == Canvas.KEY_NUM8) {
                messageBox.handleKey(key);
            } else if (key == 20 || select && messageBox.selectedItem == 0) {
                resume();
            } else if (select && messageBox.selectedItem == 1) {
                // The toggle flips soundState between 0 and 1, and soundOn follows it.
                Game.soundState = Game.soundState == 0 ? 1 : 0;
                Game.soundOn = Game.soundState == 1;
                if (Game.soundOn) {
                    Game.playMusic(-1);
                } else {
                    Game.stopMusic(true);
                }
                pauseItems[1] = soundItem();
                messageBox.setItems(pauseItems);
                // The list is rebuilt with the new sound label and the selection is put back on
                // the sound item.
                messageBox.setPosition(1);
            } else if (select && messageBox.selectedItem == 2) {
                Game.stopMusic(true);
                Game.playMusic(Game.unlockedStage);
            } else if (select) {
                gameOver();
            }
        } else if (running && !paused) {
            switch (key) {
                case 18:
                case Canvas.KEY_NUM4:
                    leftPressed = true;
                    leftHeld = true;
                    moveActive = true;
                    break;
                case 16:
                case Canvas.KEY_NUM6:
                    rightPressed = true;
                    rightHeld = true;
                    moveActive = true;
                    break;
                case 21:
                case Canvas.KEY_NUM5:
                    firePressed = true;
                    break;
                case 19:
                case 20:
                    paused = true;
                    overlay = 0;
                    break;
                default:
                    break;
            }
        }
    }

    private void resume() {
        paused = false;
        overlay = -1;
        pauseListShown = false;
    }

    private static void gameOver() {
        // Stopping play with overlay 18 makes paint show the end text. update returns early from
        // then on.
        running = false;
        paused = true;
        overlay = 18;
        messageBox.showScrollable(new String[]{Game.strings[47]}, 1);
        Game.vibrate(500);
    }

    /**
     * The pause list comes up with the first tick or key after play was paused, from a key or
     * from hiding.
     */
    private void showPauseList() {
        // The flag makes the list show only once per pause, so the selection is not reset on each
        // tick. resume clears it.
        if (!pauseListShown) {
            messageBox.showSelectable(pauseItems, 1);
            pauseListShown = true;
        }
    }

    public final void update() {
        if (paused && overlay == 0) {
            showPauseList();
        }
        if (!running || paused) {
            return;
        }
        // A new press moves at once. A held key then moves every fourth tick: holding right from
        // column 1 reaches column 2 on the first tick and column 3 four ticks later.
        if (leftPressed || rightPressed || moveActive && ++holdTicks % 4 == 0) {
            column += leftPressed || leftHeld && !rightPressed ? -1 : 1;
            // The pointer stops at the edges instead of wrapping.
            column = Math.max(0, Math.min(4, column));
            leftPressed = false;
            rightPressed = false;
        }
        if (!moveActive) {
            // The repeat count restarts, so the next hold waits a full four ticks again.
            holdTicks = 0;
        }
        // A drop needs an empty flight and a still board, and firePressed is cleared below either
        // way. A press during a burst is dropped, not queued.
        if (firePressed && inPlay.size() == 0 && !board.isBursting()) {
            Ball ball = (Ball) waiting.elementAt(0);
            waiting.removeElementAt(0);
            // The ball starts where paint drew it under the pointer.
            ball.setPosition(board.ballX(column), pointerSprite.getHeight() + 2);
            dropColumn = column;
            inPlay.addElement(ball);
            waiting.addElement(new Ball(nextType()));
            drops++;
        }
        firePressed = false;
        for (int i = 0; i < inPlay.size(); i++) {
            Ball ball = (Ball) inPlay.elementAt(i);
            // The target is the slot just above the top ball, read each tick because bursts may
            // lower the column meanwhile.
            int target = board.slotY(board.columns[dropColumn].size());
            // The ball falls 7 pixels a tick. When one more step would reach or pass the target,
            // it snaps onto it.
            if (ball.getY() + 7 < target) {
                ball.move(0, 7);
            } else if (!ball.active) {
                ball.setPosition(ball.getX(), target);
                ball.active = true;
                ball.launch();
            } else if (ball.finishCountdown()) {
                // The i-- keeps the loop from skipping the element that moved into the removed
                // ball's place.
                inPlay.removeElementAt(i--);
                // A ball that makes no line stays on top of its column marked as moving.
                if (!board.land(ball, dropColumn)) {
                    ball.moving = true;
                }
            }
        }
        for (int c = 0; c < 5; c++) {
            Ball top = board.ballAt(c, board.columns[c].size() - 1);
            if (top != null && top.moving) {
                // Only the ball on top of a column is offset sideways, from ballX by
                // Ball.nextOffset.
                top.setPosition(board.ballX(c) + top.nextOffset(), top.getY());
            }
        }
        board.update();
        // In mode 2 a row rises every 160/skill ticks, for example 160 at skill 1 and 53 at skill
        // 3. In mode 3 it rises after every 8 drops.
        if (Game.gameMode == 2 && ++riseTicks >= 160 / Field.skill || Game.gameMode == 3 && drops >= 8) {
            riseTicks = 0;
            drops = 0;
            board.rise();
        }
        // Paused ticks do not count, because update returns above.
        if (messageState == -1 && ++messageTimer > 32) {
            messageState = 0;
        }
        // Overflow is checked only between bursts, because a burst can still shorten an overfull
        // column.
        if (!board.isBursting() && board.overflow()) {
            gameOver();
        } else if (settled.size() == 0 && inPlay.size() == 0 && !board.isBursting()) {
            Game.levelWon = true;
            Game.levelCompleteShown = true;
            // A campaign keeps its clock beside the next level that Game saves in record 4.
            if (Game.gameMode == 1) {
                // The time is stored in seconds, for example 2:05 is saved as "125". Field.init
                // reads it back in campaign mode.
                Game.saveRecord(String.valueOf(Field.minutes * 60 + Field.seconds), 6);
            }
        }
    }

    public final void paint(Graphics g) {
        board.paint(g);
        // The pointer and the next ball share x with the fire code, so a drop starts exactly where
        // it was drawn.
        if (pointerSprite != null && waiting.size() > 0) {
            int x = board.ballX(column);
            pointerSprite.setPosition(x, 0);
            pointerSprite.paint(g);
            Ball next = (Ball) waiting.elementAt(0);
            next.setPosition(x, pointerSprite.getHeight() + 2);
            next.drawBall(g);
        }
        for (int i = 0; i < inPlay.size(); i++) {
            ((Ball) inPlay.elementAt(i)).drawBall(g);
        }
        for (int i = 0; i < particles.size(); i++) {
            Particle particle = (Particle) particles.elementAt(i);
            particle.draw(g);
            if (particle.life == 0) {
                particles.removeElementAt(i--);
            }
        }
        // On levels 3, 8 and 15 the hint marks the leftmost column whose top ball is unlocked and
        // matches the next ball's colour.
        if (Game.gameMode == 0 && Game.showHint && (Game.level == 3 || Game.level == 8 || Game.level == 15) && waiting.size() > 0) {
            int type = ((Ball) waiting.elementAt(0)).type;
            for (int c = 0; c < 5; c++) {
                Ball top = board.ballAt(c, board.columns[c].size() - 1);
                if (top != null && Board.matches(top.type) && Board.colour(top.type) == Board.colour(type)) {
                    hintSprite.setPosition(board.ballX(c) + 1, top.getY() - hintSprite.getHeight());
                    hintSprite.paint(g);
                    break;
                }
            }
        }
        paintStatus(g);
        Game.textMode = 2;
        if (messageState == -1) {
            g.setColor(0xffffffff);
            Game.drawText(g, Game.strings[messageIndex] + " " + Game.level, Game.width / 2, Field.fieldHeight / 2, false, Graphics.BASELINE | Graphics.HCENTER);
        }
        // Intro, pause list, end text and level complete all use messageBox on a black strip
        // starting at a third of the screen.
        if (screenMode == 23 || screenMode == 24 || overlay == 0 || overlay == 18 || overlay == 20) {
            int y = Game.height / 3;
            g.setColor(0);
            g.fillRect(0, y - 4, Game.width, messageBox.getFullHeight() + 8);
            messageBox.paint(g, 5, y);
        } else if (overlay == 19 && nameEntry != null) {
            g.setColor(0);
            g.fillRect(0, 0, Game.width, Game.height);
            // The 93 centres the dialog as if it were 93 pixels wide.
            nameEntry.paint(g, (Game.width - 93) / 2, (Game.height - nameEntry.getHeight()) / 2);
        }
    }

    /**
     * Score, level and time, the next ball on the large indicator, and the small indicator over
     * each column with one place left.
     */
    private void paintStatus(Graphics g) {
        int y = Field.fieldHeight;
        // The bar fills the area from fieldHeight down to the bottom of the screen.
        Game.fadeBar(g, 0, y, Game.width, Game.height - y, 0x3060c0, 0x001040, 0, 0, false);
        // Game drew the soft-key hint before this; the bar covers it, so it goes on top again.
        Game.textMode = 2;
        if (Game.statusText != null && !paused) {
            Game.drawText(g, Game.statusText, 1, Game.height - Game.fontSprite.getHeight() - 4, false, Graphics.TOP | Graphics.LEFT);
        }
        Game.textMode = 1;
        g.setColor(0xffffffff);
        // The clock is zero-padded, so 3 minutes 7 seconds reads "03:07".
        String time = (Field.minutes < 10 ? "0" : "") + Field.minutes + ":" + (Field.seconds < 10 ? "0" : "") + Field.seconds;
        Game.drawText(g, Game.strings[48] + " " + Progress.score, Game.width - 2, y + 2, false, Graphics.TOP | Graphics.RIGHT);
        Game.drawText(g, Game.strings[54] + " " + Game.level + "  " + Game.strings[49] + " " + time, Game.width - 2, y + 18, false, Graphics.TOP | Graphics.RIGHT);
        Field.largeIndicator.setPosition(Game.width / 2 - 24, y + 4);
        Field.largeIndicator.paint(g);
        // The large indicator shows the ball after the one under the pointer.
        if (waiting.size() > 1) {
            Ball next = (Ball) waiting.elementAt(1);
            next.setPosition(Game.width / 2 - 23, y + 7);
            next.drawBall(g);
        }
        for (int c = 0; c < 5; c++) {
            if (board.columns[c].size() == board.rows - 1) {
                Field.smallIndicator.setPosition(board.ballX(c) + 3, board.top - Field.smallIndicator.getHeight());
                Field.smallIndicator.paint(g);
            }
        }
    }
}
