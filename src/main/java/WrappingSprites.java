/*
 * Draws a group of sprites at fixed offsets from a moving point given by Progress.interpolate.
 * Each sprite wraps to the opposite screen edge once it fully leaves the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class WrappingSprites {

    private Vector sprites = new Vector();
    /**
     * Holds int[]{offsetX, offsetY, frame} per sprite, parallel to sprites; wrapping rewrites the
     * offsets.
     */
    private Vector states = new Vector();
    public int x;
    public int y;
    public int width;
    public int height;
    public int scrollStep;

    public WrappingSprites() {
        x %= Game.width;
        y %= Game.height;
    }

    public final void add(Sprite sprite, int offsetX, int offsetY, int frame) {
        sprites.addElement(sprite);
        states.addElement(new int[]{offsetX, offsetY, frame});
    }

    public final void drawAll(Graphics g) {
        short result[] = Progress.interpolate(x, y, x + width, y + height, scrollStep);
        short curX = result[0];
        short curY = result[1];
        // Drawn from last to first, so the first sprite added ends up on top.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite spr = (Sprite) sprites.elementAt(i);
            int st[] = (int[]) states.elementAt(i);
            int x2 = curX + st[0];
            int y2 = curY + st[1];
            // The wrap changes only the stored offset, so this frame still draws at x2. For
            // example, with screen width 240, curX 100 and offset 150, x2 is 250, past the edge.
            // The offset becomes -spriteWidth - 100, so the next frame starts just left of the
            // screen.
            if (x2 > Game.width) {
                st[0] = -spr.getWidth() - curX;
            } else if (x2 < -spr.getWidth()) {
                st[0] = Game.width - curX;
            }
            if (y2 > Game.height) {
                st[1] = -spr.getHeight() - curY;
            } else if (y2 < -spr.getHeight()) {
                st[1] = Game.height - curY;
            }
            spr.setPosition(x2, y2);
            spr.setFrame(st[2]);
            spr.paint(g);
        }

   }
}
