/*
 * Name-entry widget with six letter columns plus an OK column; each slot holds an index into
 * letters. handleKey changes the selected letter or moves the cursor, and pressing fire on the OK
 * column sets done so the caller can read the name with getText. paint lays out every column on
 * each call and also advances the blink timer, so the blink rate follows the paint rate. charCodes
 * turn a letter index into a font sprite frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Dialog {

    private int totalHeight;
    private int[] slotX = {
        0, 0, 0, 0, 0, 0, 0
    };
    private int[] slotY = {
        0, 0, 0, 0, 0, 0, 0
    };
    public int slotCount;
    private Sprite letterSprite;
    private Sprite cursorSprite;
    private Sprite okSprite;
    /**
     * 27 symbols: an index reaching 27 wraps to 0, and -1 wraps to 26.
     */
    private String letters[] = {
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "."
    };
    /**
     * ASCII codes parallel to letters; subtracting 32 gives the font frame, so 'A' (65) gives
     * frame 33.
     */
    private int charCodes[] = {
        65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
        75, 76, 77, 78, 79, 80, 81, 82, 83, 84,
        85, 86, 87, 88, 89, 90, 46
    };
    /**
     * Letter index per column: slot 0 starts at 'A' and slots 1 to 5 at '.'.
     */
    public int slots[];
    public int confirmPosition;
    /**
     * Selected column, from 0 to slotCount, where slotCount is the OK column.
     */
    public int cursor;
    public boolean done;
    private boolean blinkOn;
    private int blinkTicks;

    public Dialog(int width, Sprite letterSprite, Sprite cursorSprite, Sprite okSprite) {
        done = false;
        blinkOn = false;
        blinkTicks = 0;
        slotCount = 6;
        this.letterSprite = letterSprite;
        this.cursorSprite = cursorSprite;
        this.okSprite = okSprite;
        // Height of one column: two arrow rows and three letter rows, with their gaps.
        totalHeight = 3 * letterSprite.getHeight() + 12 + 2 * cursorSprite.getHeight();
        slots = new int[7];
        slots[0] = 0;
        for (int itr = 1; itr < 6; itr++) {
            slots[itr] = 26;
        }

        cursor = 0;
    }

    public final void paint(Graphics g, int x, int y) {
        // The blink state flips on every 17th paint call, because the counter runs from 0 to 16
        // and resets when it toggles.
        if (blinkTicks > 15) {
            blinkOn = !blinkOn;
            blinkTicks = 0;
        } else {
            blinkTicks++;
        }
        x += 2;
        int top = y;

        // Index slotCount is the OK column, which is why the loop uses <=.
        for (int slotIndex = 0; slotIndex <= slotCount; slotIndex++) {

            // every column starts again at the top
            y = top + 2;
            // Up arrow: frame 0 over a letter column. In the OK column the arrow frames are
            // swapped and shifted 6 pixels right.
            if (cursor == slotIndex) {

                cursorSprite.setFrame(0);
                if (slotIndex == slotCount) {
                    cursorSprite.setFrame(1);
                    cursorSprite.setPosition(x + 6, y + 15);
                } else {
                    cursorSprite.setPosition(x, y);
                }
                // Arrows show on 5 of every 8 frames (frameCount % 8 in 3..7).
                if (Game.frameCount % 8L > 2L) {
                    cursorSprite.paint(g);
                }
            }
            y += 2 + cursorSprite.getHeight();


            // Row two: the selected column previews the previous letter with wrapping, for example
            // '.' above 'A'.
            if (cursor == slotIndex && slotIndex != slotCount) {
                letterSprite.setFrame(charCodes[wrapIndex(slots[slotIndex] - 1)] - 32);
                letterSprite.setPosition(x, y);
                letterSprite.paint(g);
            }
            y += 2 + letterSprite.getHeight();



            // Row three: the current letter blinks in the selected column and stays steady
            // elsewhere. The OK sprite sits in this row and blinks when selected.
            if (cursor == slotIndex && !blinkOn && slotIndex != slotCount) {
                letterSprite.setFrame(charCodes[slots[slotIndex]] - 32);
                letterSprite.setPosition(x, y);
                letterSprite.paint(g);
            }
            if (cursor != slotIndex && slotIndex != slotCount) {
                letterSprite.setFrame(charCodes[slots[slotIndex]] - 32);
                letterSprite.setPosition(x, y);
                letterSprite.paint(g);
            }
            slotX[slotIndex] = letterSprite.getX();
            slotY[slotIndex] = letterSprite.getY();
            if (slotIndex == slotCount && cursor != slotIndex) {
                okSprite.setPosition(x + 2, y - 4);
                okSprite.paint(g);
            }
            if (slotIndex == slotCount && cursor == slotIndex && !blinkOn) {
                okSprite.setPosition(x + 2, y - 4);
                okSprite.paint(g);
            }
            y += 2 + letterSprite.getHeight();
            // Row four previews the next letter with wrapping, for example 'A' below '.'.
            if (cursor == slotIndex && slotIndex != slotCount) {
                letterSprite.setFrame(charCodes[wrapIndex(slots[slotIndex] + 1)] - 32);
                letterSprite.setPosition(x, y);
                letterSprite.paint(g);
            }
            y += 2 + letterSprite.getHeight();


            if (cursor == slotIndex) {

                cursorSprite.setFrame(1);
                if (slotIndex == slotCount) {
                    cursorSprite.setFrame(0);
                    cursorSprite.setPosition(x + 6, y - 10);
                } else {
                    cursorSprite.setPosition(x, y);
                }
                if (Game.frameCount % 8L > 2L) {
                    cursorSprite.paint(g);
                }
            }

            // Columns sit side by side, each as wide as the arrow sprite plus 2 pixels.
            x += 2 + cursorSprite.getWidth();
        }
    }

    public final void handleKey(int key) {

        switch (key) {

            case 15:
            case Canvas.KEY_NUM2:

                // Up: the next letter, wrapping past '.' to 'A'.
                slots[cursor]++;

                if (slots[cursor] == letters.length) {
                    slots[cursor] = 0;
                }
                break;

            case 16:
            case Canvas.KEY_NUM6:

                if (slots[cursor] == indexOfChar(96)) {
                    slots[cursor] = indexOfChar(97);
                }
                // Right stops at the OK column, and left below stops at column 0.
                cursor++;
                if (cursor == slotCount + 1) {
                    cursor = slotCount;
                }
                break;

            case 17:
            case Canvas.KEY_NUM8:

                // Down: the previous letter, wrapping from 'A' to '.'.
                slots[cursor]--;
                if (slots[cursor] == -1) {
                    slots[cursor] = letters.length - 1;
                }
                break;

            case 18:
            case Canvas.KEY_NUM4:

                if (slots[cursor] == indexOfChar(96)) {
                    slots[cursor] = indexOfChar(97);
                }
                cursor--;
                if (cursor == -1) {
                    cursor = 0;
                }
                break;

            case 19:
            case 21:
            case Canvas.KEY_NUM5:

                // Fire on OK sets done. getText's result is discarded here, so the caller reads
                // the name with getText.
                if (cursor == slotCount) {
                    getText();
                    done = true;
                    return;
                }
                if (slots[cursor] == indexOfChar(96)) {
                    slots[cursor] = indexOfChar(97);
                    if (cursor > 0) {
                        cursor--;
                        return;
                    }
                } else if (cursor < slotCount) {
                    cursor++;
                    return;
                }
        }
    }

    public final int getHeight() {
        return totalHeight;
    }

    public final String getText() {
        // Joins the first slotCount letters; for example, slots 0, 1, 26, 26, 26, 26 give
        // "AB....".
        StringBuffer sb = new StringBuffer(slotCount);
        for (int i = 0; i < slotCount; i++) {
            sb.append(letters[slots[i]]);
        }

        return sb.toString();
    }

    private int wrapIndex(int index) {
        if (index == -1) {
            index = letters.length - 1;
        } else if (index == letters.length) {
            index = 0;
        }
        return index;
    }

    /**
     * Returns -1 when the code is not in charCodes.
     */
    private int indexOfChar(int key) {
        for (int i = 0; i < charCodes.length; i++) {
            if (key == charCodes[i]) {
                return i;
            }
        }

        return -1;
    }
}
