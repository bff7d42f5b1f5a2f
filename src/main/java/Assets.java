/*
 * Keeps one decoded image per resource name in a shared static cache, and draws strips of those
 * images after simple off-screen culling. load searches the cache through find. Only on a miss
 * does it read the PNG, count the attempt in Game.loadProgress and cache the result. getImage and
 * remove use the same lookup. drawCell adds its call count and timings to the static counters,
 * which Config.paint zeroes before each frame.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Assets {

    private int width;
    private int height;
    private Image image;
    private String name;
    /**
     * Milliseconds spent in drawCell calls that reached drawRegion, including their culling
     * checks, summed over one frame.
     */
    public static long paintMillis = 0;
    public static long regionMillis = 0;
    public static int drawCount = 0;
    /**
     * Searched linearly by find, and names must match exactly.
     */
    private static Vector cache = new Vector();
    private Assets(String name, int w, int h, Image image) {
        this.name = name;
        this.width = w;
        this.height = h;
        this.image = image;
    }

    public static void remove(String s) {
        // When the name is absent, find returns null and removeElement has nothing to remove.
        cache.removeElement(find(s));
    }

    private static Assets find(String s) {
        Assets a;
        Enumeration enumeration = cache.elements();
        while (enumeration.hasMoreElements()) {
            a = (Assets) enumeration.nextElement();
            if (a.name.compareTo(s) == 0) {
                return a;
            }
        }

        return null;
    }

    public final int getWidth() {
        return width;
    }

 
    public static Image getImage(String s) {
        Assets a = load(s);
        return a.image;
    }

    public static Assets load(String s) {
        Assets a = find(s);
        if (a == null) {
            try {
                Game.loadProgress++;
                // Any failure here is swallowed below and leaves a null result, but loadProgress
                // has already been incremented.
                Image image = Image.createImage(Game.resourcePath(s) + ".png");
                int width = image.getWidth();
                int height = image.getHeight();
                a = new Assets(s, width, height, image);
                cache.addElement(a);
            } catch (Exception exception) {
            }
        }
        return a;
    }

    public final void drawCell(Graphics g, int cell, int sourceY, int width, int height, int spriteXOffset, int xOffset, int yOffset, int clipAboveY) {
        drawCount++;
        long start = System.currentTimeMillis();


        // The translation cancels out of both culling tests. They reduce to the cell ending left
        // of 0 or above 0, or starting past Game.width or Game.height. For example, a cell of
        // width 20 at xOffset -25 ends at -5 and is skipped.
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();

        // skip cells that lie completely outside the screen
        if (xOffset + width - tx < -tx || yOffset + 13 - ty < -ty) {
            return;
        }
        if (yOffset - ty > Game.height - ty || xOffset - tx > Game.width - tx) {
            return;
        }

        // regionMillis times only the drawRegion call, while paintMillis also counts the culling
        // work since start.
        long regionStart = System.currentTimeMillis();
        // Copies a strip 13 pixels tall from sourceY.
        g.drawRegion(image, 0, sourceY, width, 13, Sprite.TRANS_NONE, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
        long regionEnd = System.currentTimeMillis();

        paintMillis += regionEnd - start;
        regionMillis += regionEnd - regionStart;
    }
}
