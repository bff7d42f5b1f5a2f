/*
 * Short sparkle effect of thirteen flickering crosses plus an animated flash sprite. Each draw
 * call both paints a frame and advances it, counting life down from 12. Each row of lines stores
 * one cross: its two segments, its length, a shrink-or-grow direction, a step counter and a
 * colour. draw pulses the arms in and out while jittering the whole cross.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Particle
{

 
    private static Sprite flashSprite;
   public int life = 12;
    private int lineCount = 20;
    /**
     * Per cross: [0..3] is the vertical line, [4..7] the horizontal line, [8] the length, [9] the
     * direction (0 shrinks, 1 grows), [10] the step and [11] the colour, which stays 0 until the
     * first draw sets it.
     */
    private int lines[][];

    public Particle(int x, int y) {
        lineCount = 13;
        lines= new int[lineCount][12];
        for (int i = 0; i < lineCount; i++) {
            int lineLen = Game.randomRange(5, 8);
            // An even length is raised by one, so every length is odd.
            if (lineLen % 2 == 0) {
                lineLen++;
            }
            lines[i][0] = x + lineLen / 2 + 1;
            lines[i][1] = y;
            lines[i][2] = x + lineLen / 2 + 1;
            lines[i][3] = y + lineLen;
            lines[i][4] = x;
            lines[i][5] = y + lineLen / 2;
            lines[i][6] = x + lineLen;
            lines[i][7] = y + lineLen / 2;
            lines[i][8] = lineLen;
            lines[i][9] = Game.randomUpTo(1);
            lines[i][10] = lineLen;
        }

    }

    public final void draw(Graphics g) {

        life--;
        // The flash follows the top end of cross 1, so it jitters with that cross.
        flashSprite.setPosition(lines[1][0], lines[1][1]);
        flashSprite.paint(g);
        flashSprite.nextFrame();
        for (int i = 0; i < lineCount; i++) {
            g.setColor(lines[i][11]);
       
            g.drawLine(lines[i][0], lines[i][1], lines[i][2], lines[i][3]);
          
            g.drawLine(lines[i][4], lines[i][5], lines[i][6], lines[i][7]);

            int direction = lines[i][9];
            int lifeStep = lines[i][10];
            int length = lines[i][8];
            // Both branches test the direction read before this step, so a switch takes effect on
            // the next draw. Shrinking moves each arm end in by one until the step drops below 0.
            // Growing moves them out until the step is back at the length.
            if (direction == 0) {
                if (lifeStep > length / 2) {
                    lines[i][11] = 0xFFFF00;
                } else {
                    lines[i][11] = 0xFFCC33;
                }
                if (lifeStep < 0) {

                    lines[i][9] = 1;
                }
               
                lines[i][1]++;
             
                lines[i][3]--;

               
                lines[i][4]++;
               
                lines[i][6]--;

                lines[i][10]--;
            }

            if (direction == 1) {
                if (lifeStep == length) {

                    lines[i][9] = 0;
                }
                if (lifeStep > length / 2)
                    lines[i][11] = 0xFF9900;
                else
                    lines[i][11] = 0xFF9966;
                lines[i][1]--;
                lines[i][3]++;
                lines[i][4]--;
                lines[i][6]++;

                lines[i][10]++;
            }
            // The random offsets from Game.randomRange move all four points alike, shifting the
            // cross without reshaping it; the y range reaches further positive than negative.
            int rx = Game.randomRange(-4, 4);
            int ry = Game.randomRange(-4, 8);
            lines[i][0] += rx;
            lines[i][1] += ry;
            lines[i][2] += rx;
            lines[i][3] += ry;
            lines[i][4] += rx;
            lines[i][5] += ry;
            lines[i][6] += rx;
            lines[i][7] += ry;

        }

    }

    static {
        flashSprite = Game.loadSprite(41);
    }
}
