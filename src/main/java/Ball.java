/*
 * Animated 21-pixel ball sprite whose type picks its frame sequence, with per-ball counters that
 * the game steps once per tick. nextOffset yields a five-step shake, and launch with
 * finishCountdown gives a one-tick delay. After setDelay, repeated advance calls run the delay,
 * then one scoring step that updates the shared chainCount and may spawn a Particle, then a
 * 10-tick hold before returning true. setType keeps Application's ball registry in step when the
 * type changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Ball extends Sprite
{

    public byte type;
    public boolean active = false;
    public byte spin;
    public byte angle;
    public byte bounce;
    public byte wait;
    public byte phase = 0;
    public boolean moving = false;
    /**
     * Position in the nextOffset shake, from 0 to 4.
     */
    private byte stepIndex = 0;
    public boolean armed = false;
    private byte delay = 0;
    private byte timer = 0;
    public boolean flipped = false;
    private boolean launched = false;
    private boolean scored = false;
    /**
     * Ticks that advance waits after the scoring step; the constructor and setType reset it to 10.
     */
    private int hold;
    /**
     * Overlay drawn on types 7 to 14, shared by all balls and loaded once in the static
     * initializer.
     */
    private static Sprite shadow;
    /**
     * Shared across all balls: the position in the current chain, cycling from 1 up to
     * Progress.maxChain.
     */
    public static int chainCount = 1;

    public Ball(int kind) {
        super(Assets.getImage(Game.imageNames[8]), 21, 21);
        hold = 10;
        Tag.of("Ball");
        type = (byte) kind;
        applyFrames(kind);
    }

    final void setType(int type) {
        // Registry membership is checked once, before the type changes. The ball is removed under
        // its old type and re-added under the new one only if it was in neither waiting nor
        // inPlay, and only when canUse accepts that type.
        boolean notReady = !Application.waiting.contains(this) && !Application.inPlay.contains(this);
        if (notReady && Application.canUse(this.type)) {
            Application.removeBall(this);
        }
        hold = 10;
        this.type = (byte) type;
        applyFrames(type);
        if (notReady && Application.canUse(this.type)) {
            Application.addBall(this);
        }

    }

    private void applyFrames(int ty) {
        // Types 7–14 map to frame type+28 and types 15–31 to type+12, so types 7 and 23 both show
        // frame 35. Type 5 and unlisted types keep the current sequence.
        switch (ty) {

            case 0:
                setFrameSequence(new int[]{
                    0
                });
                return;

            case 1:
                setFrameSequence(new int[]{
                    1, 2, 3, 4, 5, 6
                });
                return;

            case 2:
                setFrameSequence(new int[]{
                    7, 8
                });
                return;

            case 3:
                setFrameSequence(new int[]{
                    9, 10, 11, 12
                });
                return;

            case 4:
                setFrameSequence(new int[]{
                    13, 14, 15, 16
                });
                return;

            case 5:
            default:
                break;

            case 6:
                setFrameSequence(new int[]{
                    21, 22, 23, 24, 25
                });
                return;

            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                setFrameSequence(new int[]{
                    (ty + 35) - 23
                });
                return;

            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                setFrameSequence(new int[]{
                    (ty + 27) - 15
                });
                return;

            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                setFrameSequence(new int[]{
                    ty + 28
                });
                return;

            case 32:
                setFrameSequence(new int[]{
                    21
                });
                break;
        }
    }

    final void drawBall(Graphics g) {
        paint(g);
        // Only types 7 to 14 get the shadow overlay, using frame 26 at the ball's own position.
        if (type >= 7 && type <= 14) {
            shadow.setFrame(26);
            shadow.setPosition(getX(), getY());
            shadow.paint(g);
        }
    }

    public final int nextOffset() {

        // Five calls return -4, 4, -2, 2 and 0, which sum to zero, so the shake ends where it
        // began.
        switch (stepIndex) {

            case 0:
                stepIndex++;
                return -4;

            case 1:
                stepIndex++;
                return 4;

            case 2:
                stepIndex++;
                return -2;

            case 3:
                stepIndex++;
                return 2;

            case 4:
                stepIndex = 0;
                moving = false;
                // On the final step, with hints on and at level 3, 8 or 15, Game.countdown is set
                // to 10.
                if (Game.showHint) {
                    switch (Game.level) {

                        case 3:
                        case 8:
                        case 15:
                            Game.countdown = 10;
                            break;
                    }
                }
                return 0;
        }
        return 0;
    }

    public final void launch() {
        launched = true;
        // With timer at 1, finishCountdown returns false once and then true on the next call,
        // which also clears launched.
        timer = 1;
    }

    public final void setDelay(int j) {
        delay = (byte) j;
        armed = true;
    }

    public final boolean advance() {
        // An unarmed ball never finishes. Once armed, the delay ticks pass, one tick scores, the
        // hold ticks pass, and every later call returns true.
        if (armed) {
            if (delay > 0) {
                delay--;
                return false;
            }
            if (!scored) {
                scored = true;
                // Only a chain standing at 1 spawns a Particle, at the ball's position offset by
                // (5, 8). For example, with maxChain 3, successive scores see chainCount 1, 2, 3
                // and then reset to 1. With maxChain 1 it stays at 1 and every score spawns one.
                if (chainCount == 1)
                {
                    Application.particles.addElement(new Particle(getX() + 10-5, getY() + 10-2));
                    if (chainCount != Progress.maxChain){
                        chainCount++;
                    }
                } else if (chainCount == Progress.maxChain) {
                chainCount = 1;
                }
                else{
                chainCount++;
                }
                return false;
            }
            if (hold > 0) {
                hold--;
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean finishCountdown() {
        if (launched) {
            if (timer > 0) {
                timer--;
                return false;
            } else {
                launched = false;
                return true;
            }
        } else {
            return false;
        }
    }

    static {
        shadow = Game.loadSprite(8);
    }
}
