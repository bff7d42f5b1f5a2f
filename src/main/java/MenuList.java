/*
 * Lays out and draws a vertical list of text items for a J2ME screen, either as a selectable menu
 * (listType 2, and 1 handled alike) or as a scrollable text page (listType 3), with an optional
 * wrapped title, scroll arrows and a scrollbar. The constructor fixes the font, line height and
 * visible row count. showScrollable or showSelectable then sets the type, wraps each item with
 * wrapText into lines stored per item, and resets the scroll state. handleKey moves the selection
 * or scroll position, downward through moveCursor, and paint renders starting from firstItem and
 * itemOffset. The sprite font lives in a static field, so every sprite-font instance draws with
 * the most recently loaded sprite.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MenuList {	
	/**
	 * Held at 20 the down arrow is drawn steadily; any lower value makes paint blink it while
	 * counting back up to 20.
	 */
	public int blinkCounter = 20;
	
	/**
	 * 3 means a scrollable text page, and 2 or 1 a selectable menu; moveCursor, handleKey,
	 * setPosition and paint all branch on it.
	 */
	private byte    listType;
	private Font    font;
	/**
	 * Shared by all instances and read by the static drawText; a constructor with fontType other
	 * than 1 replaces it.
	 */
	public static Sprite  charSprite;
	private int     fontType;
	private int     lineHeight;
	/**
	 * Each slot holds a String[] of the item's wrapped lines; joining them restores the text
	 * because wrapText keeps the separators. Capacity is 20 items.
	 */
	private Object [] items = new Object[20];
	/**
	 * Disabled menu items are painted in disabledColor; refreshItems re-enables all of them.
	 */
	public boolean [] itemEnabled = new boolean[20];
	/**
	 * When true, scrolling a text page moves a whole window (visibleRows lines) per key instead of
	 * one line.
	 */
	private boolean pageScroll;
	/**
	 * With this set, pressing down at the end of a scrollable text page raises actionPending
	 * instead of scrolling.
	 */
	private boolean wrapAround;
	/**
	 * Set by moveCursor at the end of a wrapping text page, and cleared once the pending key is
	 * dispatched or the list is refreshed.
	 */
	private boolean actionPending;
	private boolean pendingFlag = false;
	/**
	 * Index of the item drawn at the top of the window.
	 */
	private int     firstItem;
	public int     selectedItem;
	private int     itemCount;
	/**
	 * In menus, the lines of firstItem already scrolled past; on a text page, the line scroll
	 * applied to each drawn item.
	 */
	private int     itemOffset;
	private boolean layoutDirty = false;
	/**
	 * One less than the number of rows that fit; visibleRows + 1 is the window height in rows
	 * throughout the class.
	 */
	private int  visibleRows;
	/**
	 * Sum of wrapped line counts over all items, from countItems; it is -1 when there are no
	 * items.
	 */
	private int  totalRows;
	private int     fullWidth, fullHeight;
	/**
	 * Working size, reduced from fullWidth and fullHeight for a wrapped title and for scroll
	 * arrows when the items overflow.
	 */
	private int     width,     height;
	private int     topPadding;
	private int itemPadding;
	private int  margin;
	private int alignment;
	private int     defaultAlignment = Graphics.HCENTER;
	private int     textX;
	public  String [] titleLines;
	public  boolean titleWrap;
	/**
	 * 0 draws no arrows; 1 puts them at the list's left edge and 2 past its right edge, both
	 * narrowing width; 3 draws them from the list's top and reduces height by two arrow heights.
	 */
	private int   arrowLayout;
	private boolean flagG2 = false;
	private boolean scrollable = false;
	private int titleColor = 0xffff0000;
	public int  textColor = 0xffffffff;
	private int disabledColor = 0xff808080;
	private int backgroundColor = 0xffc0c0c0;
	private int scrollbarColor = 0xffff00;
	private Sprite cursorSprite;
	/**
	 * Arrow positions computed by paint: cursorY for the up arrow, cursorBottom for the down
	 * arrow.
	 */
	private int  cursorX = 0, cursorY = 0, cursorBottom = 0;

	/**
	 * Scrollbar line geometry from the last paint, derived from the arrow positions.
	 */
	private int scrollbarX;
	private int scrollTop;
	private int scrollBottom;

	private int thumbX;
	private int trackTop;
	private int trackHeight;

	/**
	 * Thumb size and its distance from the track top in pixels, recomputed on each paint.
	 */
	private int thumbHeight;
	private int thumbOffset;
	/**
	 * Measures one line as the font height (system font) or the sprite height plus 2, then adds
	 * one more pixel, so a 12-pixel system font gives a 13-pixel line. A wrapped title is split to
	 * the full width and its lines are taken off height before visibleRows is derived; an
	 * unwrapped title takes no space here. A fontType other than 1 or 2 throws after the sprite
	 * has already been loaded.
	 */
	public MenuList(int width, int height, int border, int arrowLayout, String title, boolean titleWrap, int fontType, int defaultAlignment) {
		pageScroll = wrapAround = true;
		this.fontType = fontType;
		if(fontType == 1) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN , Font.SIZE_SMALL);
		} else {
			this.charSprite = Game.loadSprite(7);
		}
		itemCount = 0;
		this.actionPending = false;
		itemPadding = 1;
		margin = 0;
		this.width  = width; this.height = height;
		this.titleWrap = titleWrap;
		fullWidth = this.width ;
		fullHeight = this.height ;
		this.arrowLayout = arrowLayout;
		switch(fontType) {
			case 1:
				lineHeight = font.getHeight();
				break;
			case 2:
				lineHeight = charSprite.getHeight() + 2;
				break;
			default:
				throw new IllegalArgumentException("Niepoprawny argument");
		}
		lineHeight++;
		if(title != null) {
			if(titleWrap)
			{
				titleLines = MenuList.wrapText(title, width, fontType, font, charSprite);
				this.height -= (titleLines.length) * lineHeight;
			} else {
				titleLines = new String[]{ title };
			}
			switch(this.defaultAlignment) {
				case Graphics.HCENTER:
				case Graphics.LEFT:
				case Graphics.RIGHT:
					break;
				default:
					throw new IllegalArgumentException("Niepoprawna warto\u015b\u0107!");
			}
		}
		// Example: height 100 and lineHeight 13 give 100/13 - 1 = 6, so seven rows are shown.
		visibleRows = this.height / lineHeight - 1;
		if(arrowLayout != 0) {
			cursorSprite = Game.loadSprite(111);
		}
	}
	/**
	 * Replaces the list with the non-null strings, each stored as its wrapped lines. After each
	 * added item every item is rewrapped. When the total first overflows the window, or stops
	 * overflowing, the width or height is changed for the arrows and all items are rewrapped again
	 * to the new size. listType must already be set, because the scroll replay depends on it. An
	 * empty string or a 21st item throws.
	 */
	public final void setItems(String[] strings) {
		firstItem = selectedItem = itemCount = 0;
		for(int i = 0; i < strings.length; i++) {
			if(strings[i] != null) {
				String text = strings[i];
				if((itemCount >= items.length && (listType != 3 || itemCount != 0)) || text.equals("")) {
					throw new IllegalArgumentException("addItem error");
				}
				items[itemCount] = new String [] { text };
				itemCount++;
				// Centres the window vertically inside height; for example, height 100 with seven
				// rows of 13 gives (100 - 91)/2 = 4 pixels.
				topPadding = ((height - ((visibleRows + 1) * lineHeight)) / 2);
				for(int j = 0; j < itemCount; j++) {
					String text1 = "";
					for(int k = 0; k < ((String [])items[j]).length; k++) {
						text1 += ((String [])items[j])[k];
					}
					// Joins the item's current lines and wraps them again, so items wrapped at an
					// older width are reflowed.
					items[j] = wrapText(text1, width - 2 * margin, fontType, font, charSprite);
				}
				this.updateTotalRows();
				// Reserve room for the scroll arrows once the items no longer fit
				if(arrowLayout != 0 && !scrollable && totalRows > visibleRows + 1) {
					if(arrowLayout == 1 || arrowLayout == 2) {
						width = fullWidth - cursorSprite.getWidth();
					} else if(arrowLayout == 3) {
						height = fullHeight - (cursorSprite.getHeight() << 1);
						height -= titleWrap ? titleLines.length * lineHeight : 0;
					}
					topPadding = ((height - ((visibleRows + 1) * lineHeight)) / 2);
					for(int j = 0; j < itemCount; j++) {
						String  itemText = "";
						for(int k = 0; k < ((String [])items[j]).length; k++) {
							itemText += ((String [])items[j])[k];
						}
						items[j] = wrapText(itemText, width - 2 * margin, fontType, font, charSprite);
					}
					this.updateTotalRows();
					scrollable = true;
				} else if(scrollable && totalRows <= visibleRows + 1) {
					if(arrowLayout == 1 || arrowLayout == 2) {
						width = fullWidth;
					} else if(arrowLayout == 3) {
						height = fullHeight;
						height -= titleWrap ? titleLines.length * lineHeight : 0;
					}
					topPadding = ((height - ((visibleRows + 1) * lineHeight)) / 2);
					for(int j = 0; j < itemCount; j++) {
						String  itemText = "";
						for(int k = 0; k < ((String [])items[j]).length; k++) {
							itemText += ((String [])items[j])[k];
						}
						items[j] = wrapText(itemText, width - 2 * margin, fontType, font, charSprite);
					}
					this.updateTotalRows();
					scrollable = false;
				}
				// Replays cursor moves from the top to get back to the selection and offset held
				// before this item was added.
				scrollTo(selectedItem, itemOffset);
			}
		}
		refreshItems();
	}
	/**
	 * Size passed to the constructor, before any reduction for the title or the arrows.
	 */
	public final int getFullWidth() {
		return fullWidth;
	}
	public final int getFullHeight() {
		return fullHeight;
	}
	/**
	 * Becomes -1 on an empty list, because countItems(0, -1) is out of range.
	 */
	private void updateTotalRows() {
		totalRows = countItems(0, itemCount - 1);
	}
	/**
	 * Sets the x anchor that paint uses for each line: width/2 for HCENTER, margin for LEFT and
	 * width - margin for RIGHT; any other value throws. Call it after setItems, because width may
	 * have shrunk for the arrows.
	 */
	private void setAlignment(int alignment) {
		this.alignment = alignment;
		switch(alignment) {
			case Graphics.HCENTER:
				if(listType == 1) {
					textX = (width / 2);
				} else {
					textX = (width / 2);
				}
				break;
			case Graphics.LEFT:
				if(listType == 1) {
					textX = (0 + margin);
				} else {
					textX = margin;
				}
				break;
			case Graphics.RIGHT:
				if(listType == 1) {
					textX = (width - margin);
				} else {
					textX = (width - margin);
				}
				break;
			default:
				throw new IllegalArgumentException("Niepoprawna warto\u015b\u0107!");
		}
	}
	/**
	 * Restores a scroll state by resetting to the top and replaying moveCursor, first until the
	 * selection reaches position, then until itemOffset reaches additionalOffset or the selected
	 * item's line count minus visibleRows + 1. Does nothing on an empty list.
	 */
	private void scrollTo(int position, int additionalOffset) {
		firstItem = itemOffset = selectedItem = 0;
		if(items[0] == null) {
			return;
		}
		for(; selectedItem < position; moveCursor()) {}
		for(int offset = ((String [])items[selectedItem]).length - visibleRows - 1; itemOffset < additionalOffset && itemOffset < offset; moveCursor()) {}
	}
	/**
	 * For menus, position is an item index; for a text page it is a line offset.
	 */
	public final void setPosition(int position) {
		if(listType != 3) {
			scrollTo(position, 0);
		} else {
			if(listType == 3) {
				scrollTo(0, position);
			}
		}
	}
	/**
	 * Menus go back to the first item with every item enabled; every type drops a pending
	 * end-of-page action.
	 */
	private void refreshItems() {
		this.itemOffset = 0;
		if (listType == 2 ||
				listType == 1) {
			setPosition(0);
			for(int i = 0; i < this.itemEnabled.length; i++) {
				itemEnabled[i] = true;
			}
		}
		actionPending = false;
	}
	/**
	 * Paints at (x, y) an optional title band, then the visible rows clipped to the list window,
	 * then, when the items overflow, the arrows with a scrollbar between them. The caller's clip
	 * is saved and restored around the rows.
	 */
	public final void paint(Graphics graphics, int x, int y) {
		if(titleLines != null && titleWrap) {
			graphics.setColor(backgroundColor);
			graphics.fillRect(x, y, fullWidth, titleLines.length * lineHeight);
			graphics.setColor(titleColor);
			for(int i = 0; i < titleLines.length; i++) {
				drawText(graphics, titleLines[i], Game.width / 2 - Game.textWidth(titleLines[i]) / 2, y + i * lineHeight, false, Graphics.TOP | Graphics.LEFT, fontType, font);
			}
			// One blank row separates the title from the list.
			y += (titleLines.length + 1) * lineHeight;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// The clip keeps partly scrolled items and long last items from drawing outside the window
		// of visibleRows + 1 rows.
		graphics.setClip(x, topPadding + y, width, (visibleRows + 1) * lineHeight + 1);
		int row = 0;
		int offset = itemOffset;
		int item = 0;
		for(int i = firstItem; i < itemCount && row < visibleRows + 1; i++) {
			if(i < itemCount || listType == 3) {
				item = i % itemCount; 
				String [] lines = (String [])items[item];
				graphics.setColor(backgroundColor);
				// The selected menu item gets a background bar as tall as its lines, but no taller
				// than the window.
				if(listType != 3 && item == selectedItem) {
					int selectionHeight = Math.min(lines.length * lineHeight, (visibleRows + 1) * lineHeight);
					graphics.fillRect(x, y + topPadding + row * lineHeight, width, selectionHeight);
				}
				graphics.setColor(0xff000000);
				graphics.setColor(listType == 3 || itemEnabled[item] ? textColor : disabledColor);
				int line = listType == 3 ? itemOffset : offset;
				for(; line < lines.length && row < visibleRows + 1; row++) {
					// Trimming removes the leading space that wrapText leaves on continuation
					// lines.
					String text = lines[line++].trim();
					MenuList.drawText(graphics, text, x + textX, y + topPadding + row * lineHeight + (itemPadding / 2), false, Graphics.TOP | alignment, fontType, font);
				}
				if(offset != 0) {
					offset = 0;
				}
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		if(scrollable) {
			if(arrowLayout == 1) {
				cursorX = x;
				cursorY = y + topPadding;
				cursorBottom = cursorY + (visibleRows + 1) * lineHeight - cursorSprite.getHeight();
			} else if(arrowLayout == 2) {
				cursorX = x + width;
				cursorY = y + topPadding;
				cursorBottom = cursorY + (visibleRows + 1) * lineHeight - cursorSprite.getHeight();
			} else if(arrowLayout == 3) {
				cursorX = width / 2 + cursorSprite.getHeight() + 2;
				cursorY = y;
				cursorBottom = y + cursorSprite.getHeight();
			}
			// The up arrow uses frame 0; the down arrow uses frame 1, or frame 2 on a wrapping
			// text page that has reached its end.
			cursorSprite.setFrame(0);
			cursorSprite.setPosition(cursorX, cursorY);
			cursorSprite.paint(graphics);
			cursorSprite.setFrame(1);
			if(listType == 3 && wrapAround && (totalRows - itemOffset - visibleRows - 1) <= 0) {
				cursorSprite.setFrame(2);
			} else {
				cursorSprite.setFrame(1);
			}
			cursorSprite.setPosition(cursorX, cursorBottom);
			// While blinkCounter is below 20, the down arrow shows only when frameCount % 8 is 3
			// to 7, and each showing counts toward 20.
			if((Game.frameCount % 8 > 2) && blinkCounter < 20) {
				cursorSprite.paint(graphics);
				blinkCounter++;
			} else if(blinkCounter == 20) {
				cursorSprite.paint(graphics);
			}
				graphics.setColor(scrollbarColor);
				graphics.setStrokeStyle(1);
				scrollbarX = cursorX + cursorSprite.getWidth() / 2;
				scrollTop = cursorY + cursorSprite.getHeight();
				scrollBottom = scrollTop + (visibleRows + 1) * lineHeight - 2 * cursorSprite.getHeight() - 1;
				graphics.drawLine(scrollbarX, scrollTop, scrollbarX, scrollBottom);
				graphics.setStrokeStyle(0);
				trackHeight = scrollBottom - scrollTop + 1;
				// Thumb height is the track's share of the content, the track squared over the
				// content height: a 60-pixel track and 10 rows of 12 give 3600/120 = 30, capped at
				// the track and at least 5.
				thumbHeight = Math.min(trackHeight * trackHeight / (totalRows * lineHeight), trackHeight);
				thumbHeight = Math.max(thumbHeight, 5);
				// Lines above the window (those before firstItem plus itemOffset) are scaled to
				// the free track: 2 lines, free track 30, 10 rows and visibleRows 4 give 2*30/5 =
				// 12. The divisor is at least 1 here, because scrollable is set only when
				// totalRows exceeds visibleRows + 1.
				thumbOffset = (countItems(0, firstItem) + itemOffset - countItems(firstItem, firstItem)) * (trackHeight - thumbHeight) / (totalRows - 1 - visibleRows);
				thumbX = scrollbarX - 3;
				trackTop = scrollTop;
				graphics.setStrokeStyle(0);
				graphics.setColor(scrollbarColor);
				graphics.fillRect(thumbX, trackTop + thumbOffset, 6, thumbHeight - 1);
				graphics.setColor(0xff000000);
				graphics.drawRect(thumbX, trackTop + thumbOffset, 6, thumbHeight - 1);
		}
	}
	/**
	 * Moves one step down. A text page scrolls by a page, or by a line, up to its last full
	 * window, or at its end with wrapAround flags an action. A menu first scrolls through the rest
	 * of a tall selected item, then selects the next item and, if the list overflows, scrolls
	 * toward centring it.
	 */
	private void moveCursor() {
		if(listType == 3) {
			if(listType == 3 && scrollable && wrapAround && (totalRows - itemOffset - visibleRows - 1) <= 0) {
				actionPending = true;
			} else {
				if(pageScroll && visibleRows > 0) {
					itemOffset = Math.min(itemOffset + visibleRows, Math.max(0, totalRows - visibleRows - 1));
				} else {
					itemOffset = Math.min(itemOffset + 1, Math.max(0, totalRows - visibleRows - 1));
				}
			}
		}
		if(listType != 2 && listType != 1) {
		} else {
			if((((String [])items[selectedItem]).length - itemOffset > visibleRows + 1)) {
				itemOffset++;
			}
			else if((selectedItem < itemCount - 1 && listType != 3) || ((selectedItem + visibleRows < totalRows - 1) && listType == 3)) {
				selectedItem++;
				if(totalRows > visibleRows + 1) {
					// Scrolls only when the new item's middle row, counted from the top of the
					// window, lies below the window's centre row.
					if(selectedItem < itemCount && (1 + visibleRows) / 2 - (visibleRows % 2) < (countItems(firstItem, Math.max(selectedItem - 1, firstItem)) - itemOffset + (((String [])items[selectedItem]).length - 1) / 2)) {
						int lineDiff = (Math.min(((String [])items[Math.max(selectedItem - 1, 0)]).length, visibleRows + 1) / 2) + 1 + ((Math.min(((String [])items[selectedItem]).length, visibleRows + 1) - 1) / 2);
						int offset = (firstItem == 0) ? 0 : countItems(0, Math.max(0, firstItem - 1));
						offset = totalRows - offset - itemOffset - visibleRows - 1;
						int offset2 = countItems(0, selectedItem - 1) + Math.min(((String [])items[selectedItem]).length - 1, visibleRows) / 2;
						offset2 -= visibleRows / 2;
						// lineDiff is half the previous item plus one plus half the new one. The
						// loop takes the smallest of that, the lines left below the window
						// (offset) and the lines needed to centre the item (offset2). Each step
						// advances itemOffset, or moves firstItem on once its last line is passed.
						for(int i = 0; i < Math.min(lineDiff, Math.min(offset, offset2)); i++) {
							if(itemOffset >= ((String [])items[firstItem]).length - 1) {
								itemOffset = 0;
								firstItem++;
								continue;
							}
							itemOffset++;
						}
					}
				}
			}
		}
		// Dispatches the pending action unless Game.gameMode is -1: screen mode 23 becomes 24 and
		// key 21 goes to Game.instance.
		if(listType == 3 && actionPending && Game.gameMode != -1) { 
			if(Application.screenMode == 23)
				Application.screenMode = 24;
			Game.instance.keyPressed(21);
			actionPending = false;
		}
	}
	/**
	 * Shows the text as a scrollable page. The type is set before setItems, which reads it while
	 * replaying the scroll; the alignment comes after, since setItems may narrow width.
	 */
	public final void showScrollable(String[] items, int alignment) {
		listType =  3;
		setItems(items);
		setAlignment(alignment);
		refreshItems();
	}
	/**
	 * Shows the strings as a selectable menu, always centred.
	 */
	public final void showSelectable(String[] items, int unused) {
		listType =  2;
		setItems(items);
		setAlignment(Graphics.HCENTER);
		refreshItems();
	}
	/**
	 * Key codes 17 and KEY_NUM8 move down through moveCursor; 15 and KEY_NUM2 move up. Other keys
	 * are ignored.
	 */
	public final void handleKey(int key) {
		switch(key) {
			case 17:
			case Canvas.KEY_NUM8:
				moveCursor();
				break;
			case 15:
			case Canvas.KEY_NUM2:
		        if(listType == 3) {
		            // Text page: back one page or one line, stopping at 0.
		            if(pageScroll && visibleRows > 0) {
		                itemOffset = Math.max(itemOffset - visibleRows, 0);
		            } else {
		                itemOffset = Math.max(itemOffset - 1, 0);
		            }
		        }
		        if(listType == 2 || listType == 1) {
					// Menu: a tall selected item is scrolled back up a line while it is partly
					// scrolled and still fills the window.
					if(((String [])items[selectedItem]).length - itemOffset >= visibleRows + 1 && itemOffset > 0) {
		                itemOffset--;
		            } else if(selectedItem > 0) {
		            		selectedItem--;
		            		if(totalRows > visibleRows + 1) {
			            		// Scrolls back only when this test on the new item's row in the
			            		// window passes. lineDiff is half the item below, rounded up, plus
			            		// half the new item; the loop takes the least of that, offset3 and
			            		// offset4. Each step decrements itemOffset, or steps firstItem
			            		// back and points itemOffset at that item's last line.
			            		if(selectedItem >= 0 && (2 + visibleRows) / 2 >= countItems(firstItem, Math.max(selectedItem, firstItem)) - itemOffset - 3 * ((String [])items[Math.max(selectedItem, firstItem)]).length / 2 + 1) {
					                int lineDiff = Math.min(((String [])items[Math.min(selectedItem + 1, itemCount - 1)]).length, visibleRows + 1);
					                int offset2 = (lineDiff + 1) / 2;
					                lineDiff = Math.min(((String [])items[selectedItem]).length, visibleRows + 1);
					                lineDiff /= 2;
					                lineDiff += offset2;
					                int offset3 = totalRows - countItems(0, selectedItem);
					                offset3 += Math.min(((String [])items[selectedItem]).length, visibleRows + 1) / 2;
					                offset3 -= (visibleRows + 1) / 2;
					                int offset4 = countItems(0, selectedItem);
					                offset4 += Math.min(((String [])items[selectedItem + 1]).length - 1, visibleRows) / 2;
					                offset4 -= visibleRows / 2;
					                for(int i = 0; i < Math.min(lineDiff, Math.min(offset3, offset4)); i++) {
					                		if (itemOffset > 0) {
					                			itemOffset--;
					                		} else {
					                			if (firstItem > 0) {
					                				firstItem--;
					                				itemOffset = ((String [])items[firstItem]).length - 1;
					                    		}
					                		}
					                }
					            }
				       		} else {
				       			// When all rows fit there is nothing to scroll, so the window is
				       			// pinned to the first item.
				       			firstItem = 0;
				       		}
	                }
					
				}
				break;
		}
	}

	/**
	 * Draws one line of text. With the system font (fontType 1) this is a plain drawString; with
	 * the sprite font each character is one sprite frame, placed left to right with a one-pixel
	 * gap.
	 */
	private static void drawText(Graphics g, String s, int x, int y, boolean ignoredFlag, int alignment, int fontType, Font pFont) {
		if(fontType == 2) {
			boolean digitsOnly = false;
			Sprite font = MenuList.charSprite;
			if(font != null || digitsOnly) {
				// Sprite text width is n glyphs plus n-1 gaps; for example, 5 characters of a
				// 6-pixel sprite give 34 pixels.
				int txtWidth  = s.length() * font.getWidth() + s.length() - 1;
				int ttx = x;
				int tty = y;
				// Only these anchor combinations move the start point; any other, TOP|LEFT
				// included, draws from (x, y).
				if(alignment == (Graphics.TOP | Graphics.RIGHT)) {			
					ttx -= txtWidth;
				}
				if(alignment == (Graphics.TOP | Graphics.HCENTER)) {
					ttx -= txtWidth / 2;
				}
				if(alignment == (Graphics.BASELINE | Graphics.HCENTER)) {
					ttx -= txtWidth / 2;
					tty -= font.getHeight() / 2;
				}
				if(alignment == (Graphics.BOTTOM | Graphics.LEFT)) {
					tty -= font.getHeight();
				}
				if(alignment == (Graphics.BOTTOM | Graphics.RIGHT)) {
					ttx -= txtWidth;
					tty -= font.getHeight();
				}
				for(int i = 0; i < s.length(); i++) {
					int ch = s.charAt(i);
					if(digitsOnly) {
						ch -= '0';
						if (ch < 0 || ch > 9) {
							continue;
						}
					} else {
						// Lower-case ASCII letters use the upper-case frames.
						if (ch >= 'a' && ch <= 'z') {
							ch -= 'a' - 'A';
						}
						int extended = -1;
						switch (ch) {
							case 225: // á
								extended = 2;
									break;
								
							case 233: // é
								extended = 3;
								break;
								
							case 237: // í
								extended = 4;
								break;
								
							case 253: // ý
								extended = 5;
								break;
								
							case 269: // č
								extended = 6;
								break;
								
							case 283: // ě
								extended = 8;
								break;
								
							case 353: // š
								extended = 9;
								break;
								
							case 367: // ů
								extended = 30;
								break;
								
							case 345: // ř
								extended = 29;
								break;
								
							case 382: // ž
								extended = 28;
								break;
								
							case 243: // ó
								extended = 59;
								break;
								
							case 328: // ň
								extended = 60;
								break;
								
							case 357: //ť
								extended = 63;
								break;
							
							case 271: // ď
								extended = 62;
								break;
								
							case 250: // ú
								extended = 61; 
								break;
						}
						// The listed accented letters and the mapExtendedChar results are frame
						// numbers as they stand; anything else is offset by 32, so space becomes
						// frame 0 and 'A' frame 33.
						if(extended != -1) {
							ch = extended;
						} else if(MenuList.mapExtendedChar(ch) != -1) {
							ch = MenuList.mapExtendedChar(ch);
						} else
						ch -= 32;
						// Characters with no frame in 0..66 are skipped without advancing, e.g.
						// '{' (123 - 32 = 91).
						if (ch < 0 || ch > 66) {
							continue;
						}
					}
					font.setPosition(ttx, tty);
					font.setFrame(ch);
					font.paint(g);
					ttx += font.getWidth() + 1;
				} 
			}
	} else 
	if(fontType == 1) {
		g.setFont(pFont);
		g.drawString(s, x, y, alignment);
	}
	}
	/**
	 * Maps four code points, two to frame 65 and two to 64; anything else returns -1, so drawText
	 * falls back to the ASCII offset.
	 */
	private static int mapExtendedChar(int ch) {
		switch (ch) {
			case 220:
			case 252:
					return 65;
			case 196:
			case 228:
				return 64;
		}
		return -1;
	}
    /**
     * Splits text into lines narrower than width, measured with the system font or at sprite width
     * + 1 per character. Breaks fall at spaces or newlines: a space stays at the start of the next
     * line and a newline at the end of its line, so concatenating the result gives the text back.
     * A word too wide for a line is split by characters. Example with 6-pixel characters and width
     * 40: "AB CDE FG" gives "AB CDE" (36 px) and " FG".
     */
    public static String[] wrapText(final String text, final int width, final int fontType, final Font pFont, final Sprite fontRef) {
        // Empty text still yields one line, a single space, so every item has at least one row.
        if (text.length() == 0) {
            return new String[] { " " };
        }
        final String string = new String(text);
        int startIndex = 0;
        int lastIndex = 0;
        final Vector v = new Vector();
        while (startIndex != -1) {
            String lastLine = null;
            // Each pass extends the candidate line to the next break; the loop ends when the
            // candidate becomes too wide, the text runs out (i is -1) or a newline is reached.
            for (int i = startIndex; i >= startIndex; ++i) {
                final int newLineIndex = string.indexOf('\n', i);
                final int spaceIndex = string.indexOf(' ', i);
                boolean hasNewLine = false;
                // Break at the nearer of the next newline and the next space
                if (newLineIndex != -1 && (spaceIndex == -1 || spaceIndex != -1 && newLineIndex < spaceIndex)) {
                    hasNewLine = true;
                    i = newLineIndex + 1;
                } else {
                    hasNewLine = false;
                    i = spaceIndex;
                }
                String line;
                if (i == -1) {
                    line = string.substring(startIndex);
                }
                else {
                    line = string.substring(startIndex, i);
                }
                int lineWidth = 0;
                switch (fontType) {
                    case 1: {
                        lineWidth = pFont.stringWidth(line);
                        break;
                    }
                    case 2: {
                        lineWidth = (fontRef.getWidth() + 1) * line.length();
                        break;
                    }
                    default: {
                        throw new IllegalArgumentException("Niepoprawny argument");
                    }
                }
                // The candidate that no longer fits is dropped, and lastLine keeps the previous
                // one.
                if (lineWidth >= width) {
                    break;
                }
                lastIndex = i;
                lastLine = line;
                if (i == -1) {
                    break;
                }
                if (hasNewLine) {
                    break;
                }
            }
            // When no break fits, or only an empty candidate does, take as many characters as stay
            // under width.
            if (lastLine == null || lastLine.equals("")) {
                int longestWidth = 0;
                int overflowIndex = 0;
                int overflow = startIndex;
                while (overflow < text.length()) {
                	char ch = text.charAt(overflow);
                    int chWidth = 0;
                    switch (fontType) {
                        case 1: {
                            chWidth = pFont.charWidth(ch);
                            break;
                        }
                        case 2: {
                            chWidth = fontRef.getWidth() + 1;
                            break;
                        }
                        default: {
                            throw new IllegalArgumentException("Niepoprawny argument");
                        }
                    }
                    if (longestWidth + chWidth >= width) {
                    	break;
                    }
                    longestWidth += chWidth;
                    ++overflow;
                }
                v.addElement(text.substring(startIndex, overflowIndex = overflow));
                startIndex = overflowIndex;
            }
            else {
                if (!lastLine.equals("")) {
                    v.addElement(lastLine);
                }
                // The next line starts at the break; -1 after the last line ends the outer loop.
                startIndex = lastIndex;
            }
        }
        final String lines[] = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }
	/**
	 * Returns the total wrapped lines of items start..end inclusive, taking the bounds in either
	 * order, or -1 if the range leaves 0..itemCount-1. With items of 2, 1 and 3 lines,
	 * countItems(0, 2) and countItems(2, 0) are both 6.
	 */
	private int countItems(int start, int end) {
		int count = 0;
		if(start > end) {
			int tmp = end;
			end = start;
			start = tmp;
		}
		if(start < 0 || end >= itemCount) {
			return -1;
		}
		for(int i = start; i <= end; i++) {
			for(int j = 0; j < ((String [])items[i]).length; j++) {
				count++;
			}
		}
		return count;
	}

    /**
     * Joins the selected item's wrapped lines, which gives back the text as it was added. Expects
     * at least one item.
     */
    public final String getSelectedText() {
    	StringBuffer s = new StringBuffer(((String [])items[selectedItem])[0]);
    	for(int i = 1; i < ((String [])items[selectedItem]).length; i++) {
    		s.append(((String [])items[selectedItem])[i]);
    	}
        return s.toString();
    }
}
