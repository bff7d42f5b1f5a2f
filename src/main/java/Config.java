/*
 * Full-screen canvas that owns the game loop thread. Each pass updates the Game, forwards show and
 * hide notifications, advances the frame counter, runs a timed scroll on screen 7, repaints
 * synchronously, sleeps toward a 62 ms frame and dispatches queued keys. Key events from the event
 * thread are stored under this object's lock as one pending press and one pending release. On
 * screen 3 while unpaused they are dispatched at once instead. The loop ends when stopped is set,
 * then stops music and exits the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class Config extends GameCanvas implements Runnable, CommandListener
{

    /**
     * Set to end run; it is checked once per frame.
     */
    public static boolean stopped = false;
    private Game game;
   
    private static int idleTicks = 0;
    private static int frameMillis;
    private static boolean shown = false;
    private static boolean hidden = false;
    private Thread loop;
    /**
     * -123123999 marks that no key is pending; a newer key overwrites one the loop has not yet
     * taken.
     */
    private int pendingPress;
    private int pendingRelease;

    public Config() {
        super(false);

        pendingPress = -123123999;
        pendingRelease = -123123999;
        setFullScreenMode(true);
        Game.width = getWidth();
        Game.height = getHeight();
        Field.fieldHeight = Game.height-36;
        Game.centerX = Game.width / 2;
        Game.centerY = Game.height / 2;
        game = new Game();
        loop = new Thread(this);
        // The loop thread starts before the initial screen is chosen below. A language of 0 leads
        // to screen 5 without loading a language.
        loop.start();
        if (Game.language == 0) {
            Game.changeScreen(5);
            return;
        } else {
            Game.loadLanguage();
            Game.changeScreen(0);
        }
    }

    public final void run() {
        
        while (!stopped) {
            final long frameStart = System.currentTimeMillis();
            try {
                game.update();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // showNotify and hideNotify only set flags; the handlers run here on the loop thread.
            if (shown) {
                shown = false;
                Game.onShow();
            }

            if (hidden) {
                hidden = false;
                game.onHide();
            }

            Game.frameCount++;
            if (Game.screen == 7) {
                idleTicks++;
                // idleTicks is static and counts only frames spent on screen 7. The field scrolls
                // 5 pixels per frame on ticks 21–39 and from tick 61 on, and at tick 80 the game
                // moves to screen 1.
                if (idleTicks > 20 && idleTicks < 40 || idleTicks > 60) {
                    Field.offsetX += 5;
                }
                if (idleTicks == 80) {
                    Game.changeScreen(1);
                }
            }
            // serviceRepaints blocks until paint finishes, so the timing below includes drawing.
            repaint();
            serviceRepaints();
            long frameEnd = System.currentTimeMillis();

            int elapsedFrame = (int) (frameEnd - frameStart);
            // A frame over 500 ms counts as a full 62 ms frame (1000/16 in integer math), so no
            // sleep follows. Otherwise, for example, a 20 ms frame sleeps 42 ms.
            if (elapsedFrame > 500) {
                frameMillis = 1000 / 16;
            } else {
                frameMillis = elapsedFrame;
            }

            long sleepTime = 1000 / 16 - frameMillis;
            if (sleepTime > 0L) {
                try {
                    frameMillis = 1000 / 16;
                    Thread.sleep(sleepTime);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
            }
           
            if (Game.screen == 3 && !Application.paused) {
                // in this state keys are dispatched directly by the key handlers
            } else {

                // Each key is taken and cleared under the lock keyPressed and keyReleased store
                // it under, so a key that comes while the previous one is dispatched is kept.
                int key;
                if (pendingPress != -123123999 ){
                synchronized (this) { key = pendingPress; pendingPress = -123123999; }
                dispatchKey(key, true);
                }
                if (pendingRelease != -123123999){
                synchronized (this) { key = pendingRelease; pendingRelease = -123123999; }
                dispatchKey(key, false);
                }
            }

	}

        Game.stopMusic(true);
        Main.main.exitMidlet();
    }

    public final void paint(Graphics g)
    {
        
        // The per-frame draw statistics are zeroed before drawing, so Assets accumulates one
        // frame's totals.
        Assets.paintMillis = 0L;
        Assets.regionMillis = 0L;
        Assets.drawCount = 0;
        try {
            game.paint(g);
        } catch (Exception exception ) {
            exception.printStackTrace();
        }
    }

    public final void keyPressed(int code) {

        synchronized (this) { pendingPress = code; }
        // While play is unpaused, the key is dispatched on the event thread at once and its
        // pending slot cleared, so the loop never sees it.
        if (Game.screen == 3 && !Application.paused) {
            if (pendingPress != -123123999) {

                dispatchKey(pendingPress, true);
                pendingPress = -123123999;
                return;
            }
        }
       
    }

    public final void keyReleased(int code) {

        synchronized (this) { pendingRelease = code; }
        if (Game.screen == 3 && !Application.paused) {

            if (pendingRelease != -123123999) {

                dispatchKey(pendingRelease, false);
                pendingRelease = -123123999;
            } 

        }
        // This uses the raw code. 16 or KEY_NUM6 releases right, 18 or KEY_NUM4 releases left, and
        // moveActive drops only when neither direction is still held.
        switch (code) {

            case 16:
            case Canvas.KEY_NUM6:

                Application.rightHeld = false;
                if (!Application.leftHeld && !Application.rightHeld) {
                 
                    Application.moveActive = false;
                }
                return;

            case 18:
            case Canvas.KEY_NUM4:

                Application.leftHeld = false;
                if (Application.leftHeld || Application.rightHeld) {
                    return;
                } else {
                    Application.moveActive = false;
                    return;
                }

            default:
                return;
        }
    }

    public final void showNotify() {
        shown = true;
    }

    public final void hideNotify() {
        hidden = true;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    private void dispatchKey(int keyCode, boolean isPress) {

        int t = keyCode;
        // Absolute values 1 to 7 map to 15, 17, 18, 16, 21, 19 and 20, so -1 and 1 both give 15.
        // Other codes pass through, made positive.
        switch (Math.abs(keyCode)) {

            case 1:
                t = 15;
                break;

            default:
                break;

            case 2:
                t = 17;
                break;

            case 3:
                t = 18;
                break;

            case 4:
                t = 16;
                break;

            case 5:
                t = 21;
                break;

            case 6:
                t = 19;
                break;

            case 7:
                t = 20;
                break;
        }
        if (isPress) {
            game.keyPressed(Math.abs(t));
            return;
        } else {

            game.keyReleased(Math.abs(t));
            return;
        }

    }
}
