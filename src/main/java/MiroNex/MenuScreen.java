/*
 * Shows one modal menu panel at a time over the game canvas, with all state in static fields. show
 * picks a title, body text or list, option keys and banners for a menu id, then starts a slide-in.
 * paint grows or shrinks the panel over 500 ms, calling setContentHeight and layout each frame,
 * and draws the title, body lines, option rows, scroll arrows and finally the frame. onKey moves
 * the selection, scroll position or grid cursor, or starts a slide-out and sets confirmRequested
 * or closeRequested. activateSelected, polled later, acts on the chosen option by menu id and pops
 * the screen. show must run before paint or onKey, because it sets owner.
 */
package MiroNex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen {

	// ======================================================
	private static int panelWidth = 9 * MainCanvas.screenWidth / 10;
	/**
	 * Pixels of space added above and below each section and at the sides of body text.
	 */
	private static int padding = 4;
	/**
	 * Width of the panel interior: the panel width minus the left and right frame pieces, sprite
	 * parts 6 and 7. openText and openList compute it again.
	 */
	private static int textWidth = panelWidth - (byte) MainCanvas.spriteSheet.parts[6].width
			- (byte) MainCanvas.spriteSheet.parts[7].width;
	/**
	 * panelX centers the panel horizontally. panelY is set by setContentHeight so that the current
	 * animated height is centered vertically.
	 */
	private static int panelX, panelY;
	private static MainCanvas owner;
	private static String title;
	private static String[] items;
	/**
	 * String ids of the option rows, resolved with BitmapFont.getString when painted. selectedKey
	 * indexes into this array.
	 */
	private static byte[] keys;
	private static int selectedKey;
	private static boolean centered;
	/**
	 * Height of the top frame strip, sprite part 4. Content starts this far below panelY.
	 */
	private static byte topOffset;
	/**
	 * The menuState passed to show. paint uses it to pick a drawing style, and activateSelected
	 * uses it to pick an action.
	 */
	private static int menuId;
	/**
	 * Set by onKey and consumed by activateSelected. Confirm runs the menu action; close only pops
	 * the screen.
	 */
	private static boolean confirmRequested;
	private static boolean closeRequested;

	// ---- slide animation ----
	private static int startTime;
	/**
	 * Together with startTime these drive paint's 500 ms animation. maxHeight is the full target
	 * height computed by layout.
	 */
	private static boolean slidingIn;
	private static boolean slidingOut;
	private static int maxHeight;

	// ---- text input character grid ----
	private static char[][] charGrid;
	/**
	 * One empty string per grid row, passed to openList so the list has one line per row. drawRow
	 * draws the characters from charGrid.
	 */
	private static String[] rows;
	private static int charWidth;
	private static int cursorCol;
	private static int cursorRow;
	/**
	 * Set by buildGrid to columnCount minus the column of the last character, and used as the
	 * horizontal shift of the last grid row.
	 */
	private static int lastRowLength;

	// ======================================================

	private static void openText(MainCanvas canvas, int id, String title, String body,
			byte[] options, byte defaultOption, boolean isCentered) {
		// Wraps the body to the text width, finds defaultOption in options to preselect it, then
		// lays out without scroll arrows.
		owner = canvas;
		menuId = id;
		centered = true;

		// Centers the panel: with a canvas 240 wide and a panel 216 wide, (240 - 216) >> 1 = 12.
		panelX = (MainCanvas.canvasWidth - panelWidth) >> 1;
		topOffset = (byte) MainCanvas.spriteSheet.parts[4].height;
		textWidth = panelWidth - (byte) MainCanvas.spriteSheet.parts[6]
				.width - (byte) MainCanvas.spriteSheet.parts[7].width;

		// Title and keys are cleared first so a null argument does not leave the previous menu's
		// values in place.
		MenuScreen.title = null;
		keys = null;

		if (title != null)
			MenuScreen.title = title;
		if ((options != null) && (options.length > 0)) {
			keys = options;

			// The last matching entry wins. If no entry matches, selectedKey keeps whatever index
			// the previous menu left.
			for (int i = 0; i < keys.length; ++i) {
				if (keys[i] == defaultOption)
					selectedKey = i;
			}
		}

		if ((body != null) && (body.length() > 0)) {
			// Wrap width is the text width minus padding on both sides, in font 2, which every
			// draw call here uses.
			items = BitmapFont.wrapText(body, (byte) 2, (textWidth - (padding << 1)));
			// A new body always starts scrolled to its first line.
			topIndex = 0;
		} else {
			items = null;
		}

		layout(false);
	}

	// ======================================================

	private static int contentHeight;

	private static void layout(boolean needScroll) {
		// Each section is padding plus its content plus padding, and is zero when the section is
		// absent. Each option or body row takes one baseline plus 2 pixels; for example, two keys
		// with a baseline of 10 and padding 4 give 4 + 2 * 12 + 4 = 32.
		int titleHeight = ((title == null) ? 0 : padding + BitmapFont.baselines[2]
				+ padding);
		int keyRowsHeight = ((keys == null) ? 0 : (padding + keys.length
				* (BitmapFont.baselines[2] + 2) + padding));
		int bodyHeight = ((items == null) ? 0 : padding + (items.length * (BitmapFont.baselines[2] + 2))
				+ padding);

		int navigationHeight = 0;
		// Records whether a row is reserved for the scroll arrows, which paint and onKey read.
		scrollable = needScroll;
		if (scrollable) {
			navigationHeight = padding
					+ MainCanvas.spriteSheet.parts[37].height
					+ padding;
		}

		// The full panel height includes the top and bottom frame strips, sprite parts 4 and 5.
		maxHeight = titleHeight
				+ keyRowsHeight
				+ bodyHeight
				+ navigationHeight
				+ MainCanvas.spriteSheet.parts[4].height
				+ MainCanvas.spriteSheet.parts[5].height;

		// The height is capped so that twice the height of sprite part 20 stays free on the
		// canvas.
		if (maxHeight > MainCanvas.canvasHeight
				- (MainCanvas.spriteSheet.parts[20].height << 1)) {
			maxHeight = MainCanvas.canvasHeight
					- (MainCanvas.spriteSheet.parts[20].height << 1);
		}

		if (items != null) {
			// The body area comes from contentHeight, which is the height last set by
			// setContentHeight. During a slide the number of visible lines therefore tracks the
			// current height.
			listHeight = (contentHeight - titleHeight - keyRowsHeight - navigationHeight);
			if (listHeight < 0)
				listHeight = 0;

			// Counts the whole lines that fit: a list height of 100, padding 4 and rows of 12 give
			// (100 - 8) / 12 = 7.
			visibleCount = ((listHeight - (padding << 1)) / (BitmapFont.baselines[2] + 2));

			// the body does not fit: lay out again with the scroll arrows
			if ((visibleCount < items.length) && (!needScroll) && (!slidingOut) && (!slidingIn)) {
				// The inner call passes true, so it cannot recurse again. The check is skipped
				// while sliding, so the arrows do not switch on and off as the height changes.
				layout(true);
			}
		}
	}

	// ======================================================

	// ---- scrollable item list ----
	private static int listHeight;
	/**
	 * visibleCount is the number of body lines that fit; topIndex is the first body line drawn.
	 */
	private static int visibleCount;
	private static int topIndex;
	private static boolean scrollable;

	private static void openList(MainCanvas owner, int id, String title, String[] items, byte[] options,
			boolean isCentered) {
		// Like openText, except the items are used as lines with no wrapping, there are no option
		// keys, and selectedKey starts at 0.
		MenuScreen.owner = owner;
		menuId = id;
		centered = isCentered;

		panelX = (MainCanvas.canvasWidth - panelWidth) >> 1;
		topOffset = (byte) MainCanvas.spriteSheet.parts[4].height;
		textWidth = (panelWidth - (byte) MainCanvas.spriteSheet.parts[6].width)
				- (byte) MainCanvas.spriteSheet.parts[7].width;
		keys = null;
		MenuScreen.title = null;

		if (title != null)
			MenuScreen.title = title;
		selectedKey = 0;
		if ((items != null) && (items.length > 0)) {
			// The array is kept as passed. For menu 9 it is owner.highScoreNames, which paint
			// indexes again alongside owner.highScores.
			MenuScreen.items = items;
			topIndex = 0;
		} else {
			MenuScreen.items = null;
		}

		layout(false);
	}

	private static void setContentHeight(int height) {
		// Negative heights are ignored and the previous layout is kept. For a canvas 320 high and
		// a height of 200, panelY = 60, and contentHeight is 200 minus the two frame strips.
		if (height < 0)
			return;

		panelY = (MainCanvas.canvasHeight - height) >> 1;
		contentHeight = ((height - (byte) MainCanvas.spriteSheet.parts[4].height) - (byte) MainCanvas.spriteSheet.parts[5].height);
		layout(false);
	}

	// ======================================================

	private static void buildGrid(int panelWidth) {
		// Finds the widest character of string 0, measured with a trailing space, so that each
		// cell includes spacing.
		int charWidth = 0;
		String characters = BitmapFont.getString(0);

		for (int i = 0, len = characters.length(); i < len; ++i) {
			char ch = characters.charAt(i);
			charWidth = (Math.max(BitmapFont.textWidth((ch + " "), 2),
					charWidth));
		}

		// Columns are the whole cells that fit, and the cell width is then spread over the full
		// width. For 200 pixels and a widest glyph of 14: 200 / 14 = 14 columns, then 200 / 14 =
		// 14 pixels per cell.
		int columnCount = (panelWidth / charWidth);
		MenuScreen.charWidth = (panelWidth / columnCount);

		// Row count rounds up: 30 characters in 14 columns give 3 rows. Unfilled cells of the last
		// row keep '\0', which the cursor code treats as the end of that row.
		charGrid = new char[(characters.length() + columnCount - 1) / columnCount][columnCount];
		rows = new String[charGrid.length];

		for (int i = 0; i < charGrid.length; ++i) {
			rows[i] = "";
			for (int col = 0; col < charGrid[0].length; ++col) {
				charGrid[i][col] = characters.charAt((i * columnCount) + col);

				// When the last character is placed, the inner loop stops. For 30 characters in 14
				// columns it lands at row 2, column 1, so lastRowLength = 14 - 1 = 13.
				if (((i * columnCount) + col + 1) >= characters.length()) {
					lastRowLength = (columnCount - col);
					break;
				}
			}
		}
	}

	private static void drawRow(Graphics g, int drawX, int drawY, int rowIndex) {
		// The blue color is only for the cursor rectangle; the caller's color is restored at the
		// end.
		int savedColor = g.getColor();
		g.setColor(0x0000FF);

		for (int i = 0; i < charGrid[rowIndex].length; ++i) {
			final int GLYPH_WIDTH = BitmapFont.advanceWidth(2,
					charGrid[rowIndex][i]);
			int x;

			// Each glyph is centered in its cell. The last row is also shifted right by charWidth
			// * lastRowLength / 2.
			if (rowIndex == (charGrid.length - 1)) {
				final int CENTERED_OFFSET = (charWidth * lastRowLength) >> 1;
				x = ((drawX + CENTERED_OFFSET) + (charWidth * i) + ((charWidth - GLYPH_WIDTH) >> 1));
			} else
				x = ((drawX + (charWidth * i)) + ((charWidth - GLYPH_WIDTH) >> 1));

			BitmapFont.drawText(g, x, drawY, ("" + charGrid[rowIndex][i]), 2);

			// Draws the cursor box 2 pixels left of and 1 pixel above the glyph, with its width
			// widened by 3 pixels and its height set to the line height.
			if ((i == cursorCol) && (rowIndex == cursorRow))
				g.drawRect((x - (1 << 1)), (drawY - 1), (GLYPH_WIDTH + 3),
						(BitmapFont.baselines[2] + 2));
		}
		g.setColor(savedColor);
	}

	private static int findColumn(int destRow, int sourceRow, int sourceCol) {
		// Chooses the column when the cursor moves between rows whose x offsets differ. Ordinary
		// rows keep the same column. Going into or out of the shifted last row, it steps right
		// until a cell lies within half a cell of the source x. It reads charGrid[cursorRow],
		// which onKey has already set to destRow.
		int destCol = 0;

		if (destRow == charGrid.length - 1) {
			int sourceX = (charWidth * sourceCol);
			int centeredOffset = (charWidth * lastRowLength) >> 1;

			if (centeredOffset + (charWidth * destCol) < sourceX) {
				for (;;) {
					// Example: charWidth 14 and lastRowLength 13 give an offset of 91. sourceCol 8
					// gives sourceX 112. Column 0 is 21 away, which is more than 7; column 1 at
					// 105 is 7 away, so the result is 1.
					if (Math.abs(sourceX - (((charWidth * lastRowLength) >> 1) + (charWidth * destCol))) <= (charWidth >> 1))
						break;

					++destCol;
					if (destCol >= (charGrid[cursorRow].length - 1))
						break;
				}
			}
			// Steps back over empty '\0' cells so the cursor lands on a real character.
			for (; charGrid[cursorRow][destCol] == '\0'; --destCol)
				;
		} else if (sourceRow == charGrid.length - 1) {
			int sourceX = (((charWidth * lastRowLength) >> 1) + (charWidth * sourceCol));

			for (;;) {
				if (Math.abs(sourceX - (charWidth * destCol)) <= (charWidth >> 1))
					break;

				++destCol;
				if (destCol >= (charGrid[cursorRow].length - 1))
					break;
			}
		} else {
			destCol = sourceCol;
		}

		return destCol;
	}

	static void paint(Graphics g) {
		// maskHeight is the panel height for this frame. Zero means nothing is drawn.
		int maskHeight = 0;
		final int INTERVAL = 500;

		if ((MainCanvas.currentTimeMs() - startTime) < INTERVAL) {
			int elapsed = (MainCanvas.currentTimeMs() - startTime);

			if (slidingIn) {
				int minHeight = (MainCanvas.spriteSheet.parts[4].height)
						+ (MainCanvas.spriteSheet.parts[5].height);

				// Linear growth from the two frame strips to maxHeight: with 20 and 220, after 250
				// ms the height is 20 + 250 * 200 / 500 = 120.
				maskHeight = (minHeight + (elapsed * (maxHeight - minHeight) / INTERVAL));
				setContentHeight(maskHeight);
			} else if (slidingOut) {
				// Shrinks from maxHeight to 0: with 220, after 250 ms the height is 110.
				maskHeight = (maxHeight - (elapsed * maxHeight / INTERVAL));
				setContentHeight(maskHeight);
			}
		} else {
			// After the interval only slidingIn is cleared. A finished slide-out leaves slidingOut
			// set, so maskHeight stays 0 and nothing is drawn until show resets it.
			if (slidingIn)
				slidingIn = false;
			if (!slidingIn & !slidingOut) {
				setContentHeight(maxHeight);
				maskHeight = maxHeight;
			}
		}

		// Below the combined height of the two frame strips, neither content nor frame is drawn.
		if (maskHeight < (MainCanvas.spriteSheet.parts[4].height)
				+ (MainCanvas.spriteSheet.parts[5].height))
			return;

		// Fills the interior from the inner edge of the left frame piece, below the top strip, at
		// the current content height.
		g.setColor(0xEEDD6F);
		g.fillRect(panelX
				+ MainCanvas.spriteSheet.parts[6].width, panelY
				+ topOffset, textWidth, contentHeight);
		int drawY = (panelY + topOffset);

		if (title != null) {
			int drawX;

			drawY += padding;

			// Each row is drawn only if it fits the current content height, so sections appear one
			// by one while the panel slides in.
			if ((drawY + BitmapFont.baselines[2]) <= panelY + topOffset + contentHeight) {
				final int TEXT_WIDTH = BitmapFont.textWidth(title, 2);
				// The title is centered on the canvas centerX, not on panelX.
				drawX = (MainCanvas.centerX - (TEXT_WIDTH >> 1));

				BitmapFont.drawText(g, drawX, drawY, title, 2);

				int arrowY = (BitmapFont.baselines[2] - MainCanvas.spriteSheet.parts[35].height) >> 1;

				// Sprite parts 35 and 36 flank the title only when the title plus twice each
				// part's width fits in textWidth. Each part sits one part width away from the
				// text.
				if ((((MainCanvas.spriteSheet.parts[35].width << 1) + (MainCanvas.spriteSheet.parts[36].width << 1)) + BitmapFont.textWidth(
						title, 2)) <= textWidth) {
					BitmapFont.drawGlyph(g,
							MainCanvas.spriteSheet,
							35,
							(drawX - (MainCanvas.spriteSheet.parts[35].width << 1)),
							(drawY + arrowY));

					BitmapFont.drawGlyph(
							g,
							MainCanvas.spriteSheet,
							36,
							(drawX + TEXT_WIDTH + MainCanvas.spriteSheet.parts[36].width),
							(drawY + arrowY));
				}
				drawY += BitmapFont.baselines[2];
			}
			drawY += padding;
		}

		if (items != null) {
			drawY += padding;

			// Null entries are skipped without using a row. Drawing stops at the bottom edge or,
			// when scrollable, after visibleCount lines.
			for (int i = topIndex; i < items.length; ++i) {
				if (items[i] == null)
					continue;
				if (drawY + BitmapFont.baselines[2] > panelY + topOffset + contentHeight)
					break;
				else if ((scrollable) && ((i - topIndex) >= visibleCount))
					break;

				final int TEXT_WIDTH = BitmapFont.textWidth(items[i], 2);

				// Four styles: centered lines; lines split at the first space into a left part and
				// a right-aligned part, where lines without a space are not drawn; menu 9 as a
				// ranked score table; menu 19 as grid rows.
				if (centered && (menuId != 9)
						&& (menuId != 19)) {
					BitmapFont.drawText(g, (MainCanvas.centerX - (TEXT_WIDTH >> 1)), drawY,
							items[i], 2);
				} else if (!centered && (menuId != 9)
						&& (menuId != 19)) {
					int indexOfSpace = items[i].indexOf(" ");

					if (indexOfSpace != -1) {
						String left = items[i].substring(0, indexOfSpace);
						String right = items[i].substring(indexOfSpace + 1, items[i].length());

						final int WIDTH = BitmapFont.textWidth(right, 2);
						BitmapFont.drawText(g, panelX + padding
								+ (byte) MainCanvas.spriteSheet.parts[6].width, drawY,
								left, 2);
						BitmapFont.drawText(g, (panelX
								+ (byte) MainCanvas.spriteSheet.parts[6].width + textWidth)
								- padding - WIDTH, drawY, right, 2);
					}
				} else if ((menuId == 9)
						&& (menuId != 19)) {
					// The rank comes from the index, so highScoreNames and highScores must run
					// parallel to the items.
					String left = ((i + 1) + ". " + owner.highScoreNames[i]);
					BitmapFont.drawText(g, panelX + padding
							+ (byte) MainCanvas.spriteSheet.parts[6].width, drawY, left,
							2);

					String right = String.valueOf(owner.highScores[i]);
					final int RIGHT_WIDTH = BitmapFont.textWidth(right, 2);

					BitmapFont.drawText(g, (panelX + (byte) MainCanvas.spriteSheet.parts[6].width + textWidth)
							- padding - RIGHT_WIDTH, drawY, right, 2);
				} else if (menuId == 19) {
					drawRow(g, (panelX + padding + (byte) MainCanvas.spriteSheet.parts[6].width),
							drawY, i);
				}

				drawY += (BitmapFont.baselines[2] + 2);
			}
			drawY += padding;
		}
		if (keys != null) {
			drawY += padding;

			// Option rows stop at the bottom edge of the current content height, each taking one
			// baseline plus 2 pixels.
			for (int i = 0; (i < keys.length)
					&& ((drawY + BitmapFont.baselines[2]) <= (panelY + topOffset) + contentHeight); ++i, drawY += (BitmapFont.baselines[2] + 2)) {
				String key = BitmapFont.getString(keys[i]);
				int TEXT_WIDTH = BitmapFont.textWidth(key, 2);
				int drawX = (MainCanvas.centerX - (TEXT_WIDTH >> 1));

				BitmapFont.drawText(g, drawX, drawY, key, 2);

				if (i == selectedKey) {
					// The selected row is bracketed by sprite parts 18 and 19. Both offsets use
					// the width of part 18.
					int arrowY = (BitmapFont.baselines[2] - MainCanvas.spriteSheet.parts[18].height) >> 1;

					BitmapFont.drawGlyph(
							g,
							MainCanvas.spriteSheet,
							18,
							drawX - (MainCanvas.spriteSheet.parts[18].width << 1),
							drawY + arrowY);

					BitmapFont.drawGlyph(g, MainCanvas.spriteSheet,
							19, drawX + TEXT_WIDTH
									+ MainCanvas.spriteSheet.parts[18].width,
							drawY + arrowY);

				}
			}
			drawY += padding;
		}

		// At the top only part 37 is drawn, at the end only part 38, and in between both sit side
		// by side at the screen center. The minus binds before >>, so (screenWidth - width) >> 1
		// centers a single arrow.
		if (scrollable) {
			drawY += padding;

			if (topIndex == 0) {
				BitmapFont.drawGlyph(g, MainCanvas.spriteSheet,
						37, (MainCanvas.screenWidth
								- MainCanvas.spriteSheet.parts[37].width >> 1), drawY);
			} else if (topIndex + visibleCount >= items.length) {
				BitmapFont.drawGlyph(g, MainCanvas.spriteSheet,
						38, (MainCanvas.screenWidth
								- MainCanvas.spriteSheet.parts[38].width >> 1), drawY);
			} else {
				BitmapFont.drawGlyph(g, MainCanvas.spriteSheet,
						38, (MainCanvas.screenWidth / 2)
								- MainCanvas.spriteSheet.parts[38].width, drawY);

				BitmapFont.drawGlyph(g, MainCanvas.spriteSheet,
						37, (MainCanvas.screenWidth / 2), drawY);
			}
		}
		// The frame is drawn last, over the content, at the animated height. The clip is then
		// reset to the whole canvas.
		drawFrame(g, panelX, panelY, panelWidth, maskHeight);
		g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
	}

	// ======================================================

	static void activateSelected() {
		// Does nothing while owner.fadeState is nonzero or no request is pending, so the request
		// waits until the fade ends. A close request skips the switch and only pops.
		if ((owner.fadeState != 0) || ((!closeRequested) && !confirmRequested))
			return;
		if (!closeRequested) {
			// the confirm is taken once: a menu opened later waits for its own key
			confirmRequested = false;
			// Option ids are the ones show passed for the same menu. Cases 1 and 3 break and reach
			// resetInput, which pops the menu. Cases that call setScreen or pushScreen return
			// without popping.
			switch (menuId) {
			case 1:
				// Option 33 turns the setting on, and any other option turns it off.
				owner.soundOn = keys[selectedKey] == 33;
				owner.sfx.setEnabled(owner.soundOn);
				break;

			case 2:
				// Menus built with options {9, 10} run their action on 9, and any other choice
				// only pops the menu.
				if (keys[selectedKey] == 9) {
					owner.stop();
					return;
				}
				resetInput();
				return;

			case 3:
				owner.vibrateOn = keys[selectedKey] == 33;
				break;

			case 5:
				if (keys[selectedKey] == 26) {
					MainCanvas.currentLevel = owner.unlockedLevel;
					owner.setScreen(1);
					return;
				}
				if (keys[selectedKey] == 27) {
					owner.pushScreen(6);
					return;
				}
				return;

			case 6:
				if (keys[selectedKey] == 9) {
					owner.unlockedLevel = 0;
					MainCanvas.currentLevel = 0;
					owner.firstRun = true;
					owner.setScreen(1);
					return;
				}
				resetInput();
				return;

			case 10:
				if (keys[selectedKey] == 30) {
					owner.pushScreen(1);
					return;
				}
				if (keys[selectedKey] == 32) {
					owner.pushScreen(3);
					return;
				}
				return;

			case 11:
				if (keys[selectedKey] == 26) {
					owner.setScreen(2);
					return;
				}
				if (keys[selectedKey] == 27) {
					owner.pushScreen(13);
					return;
				}
				if (keys[selectedKey] == 30) {
					owner.pushScreen(1);
					return;
				}
				if (keys[selectedKey] == 29) {
					owner.pushScreen(12);
					return;
				}
				if (keys[selectedKey] == 7) {
					owner.pushScreen(2);
					return;
				}
				return;

			case 12:
				if (keys[selectedKey] == 9) {
					owner.setScreen(0);
					return;
				}
				resetInput();
				return;

			case 13:
				if (keys[selectedKey] == 9) {
					owner.setScreen(7);
					return;
				}
				resetInput();
				return;

			case 14:
				owner.setScreen(0);
				owner.soundOn = keys[selectedKey] == 33;
				owner.sfx.setEnabled(owner.soundOn);
				return;

			case 15:
				// Level 10 is set back to 9 with level 9 unlocked. If isHighScore holds, menu 30
				// opens; otherwise level 9 continues to setScreen(6).
				if (MainCanvas.currentLevel == 10) {
					MainCanvas.currentLevel = 9;
					owner.unlockedLevel = 9;
					if (owner.isHighScore()) {
						owner.pushScreen(30);
						return;
					}
				}
				if (MainCanvas.currentLevel == 7) {
					owner.setScreen(1);
					return;
				}
				owner.setScreen(6);
				return;

			case 16:
				if (keys[selectedKey] == 9) {
					owner.setScreen(7);
					return;
				}
				owner.setScreen(0);
				return;

			case 17:
				owner.pushScreen(15);
				return;

			case 18:
				owner.setScreen(4);
				return;

			case 19:
				// The name typed in the grid menu is held in title and saved with
				// owner.totalItems.
				owner.addHighScore(title, owner.totalItems);
				owner.setScreen(1);
				return;

			case 30:
				if (keys[selectedKey] == 9) {
					owner.pushScreen(19);
					return;
				}
				owner.setScreen(0);
				return;

			case 42: {
				// Acts only when the left banner is 9, which show sets for this menu.
				if (owner.bannerIds[0] == 9) {
					MIDlet midlet = MiroNex.getInstance();
					String shortNumber = midlet.getAppProperty("Short-Number");
					MIDlet codeMidlet = MiroNex.getInstance();

					// on success the unlock entry is taken out of the menu
					if (MainCanvas.loadResource(shortNumber, codeMidlet.getAppProperty("Code"))) {
						// Removes the first menu entry equal to string 74 by copying around index
						// j. For length 5 and j = 2, entries 0 to 1 are copied, then entries 3 to
						// 4 go into slots 2 to 3.
						for (int j = 0; j < MenuController.menuItems.length; ++j) {
							if (MenuController.menuItems[j]
									.equals(BitmapFont.getString(74))) {
								String[] newItems = new String[MenuController.menuItems.length - 1];

								System.arraycopy(MenuController.menuItems, 0, newItems, 0, j);
								System.arraycopy(MenuController.menuItems, j + 1, newItems, j,
										newItems.length - j);
								MenuController.menuItems = newItems;
								break;
							}
						}
						// This menu is replaced by menu 43 when loadResource returns true, and by
						// menu 44 otherwise.
						owner.popScreen();
						owner.pushScreen(43);
						MainCanvas.secretUnlocked = false;
						return;
					}
					owner.popScreen();
					owner.pushScreen(44);
					return;
				}
				resetInput();
				return;
			}

			default:
				break;
			}
		}
		resetInput();
	}

	// ======================================================

	static void onKey(int key, int type) {
		// Menu 31 at levels other than 2 and 6 closes on any key.
		if ((menuId == 31)
				&& ((MainCanvas.currentLevel != 2) && (MainCanvas.currentLevel != 6))) {
			closeRequested = true;
			owner.hideBanners();
			return;
		}
		// Up and down wrap the grid cursor across rows, move the option selection clamped at both
		// ends, or scroll the body clamped to items.length - visibleCount.
		if ((key == Canvas.KEY_NUM2) || (type == Canvas.UP)) {
			if (menuId == 19) {
				int sourceRow = cursorRow;
				if (--cursorRow < 0)
					cursorRow = charGrid.length - 1;

				cursorCol = findColumn(cursorRow, sourceRow, cursorCol);
				return;
			}
			if ((keys != null) && (keys.length > 0)) {
				selectedKey = BitmapFont.clamp(--selectedKey, 0, keys.length - 1);
			} else if (scrollable) {
				topIndex = BitmapFont.clamp(--topIndex, 0, items.length - visibleCount);
			}
		} else if ((key == Canvas.KEY_NUM8) || (type == Canvas.DOWN)) {
			if (menuId == 19) {
				int sourceRow = cursorRow;
				if (++cursorRow == charGrid.length)
					cursorRow = 0;

				cursorCol = findColumn(cursorRow, sourceRow, cursorCol);
				return;
			}
			if ((keys != null) && (keys.length > 0)) {
				selectedKey = BitmapFont.clamp(++selectedKey, 0, keys.length - 1);
			} else if (scrollable) {
				topIndex = BitmapFont.clamp(++topIndex, 0, items.length - visibleCount);
			}
		} else if ((key == Canvas.KEY_NUM6) || (type == Canvas.RIGHT)) {
			if (menuId == 19) {
				++cursorCol;
				// Moving right past the row end or onto an empty cell goes to the first cell of
				// the next row, and from the last row back to row 0.
				if (cursorCol == charGrid[cursorRow].length || charGrid[cursorRow][cursorCol] == '\0') {
					cursorCol = 0;
					if (++cursorRow == charGrid.length) {
						cursorRow = 0;
						return;
					}
				}
				return;
			}
		} else if ((key == Canvas.KEY_NUM4) || (type == Canvas.LEFT)) {
			if (menuId == 19) {
				// Moving left from column 0 goes to the last column of the previous row. Wrapping
				// into the last row steps back over empty cells.
				if (--cursorCol < 0) {
					cursorCol = charGrid[cursorRow].length - 1;
					if (--cursorRow < 0) {
						cursorRow = charGrid.length - 1;

						while (charGrid[cursorRow][cursorCol] == '\0')
							--cursorCol;
						return;
					}
				}
			}
		} else if ((key == -6) || (key == Canvas.KEY_NUM5) || (type == Canvas.FIRE)) {
			// left soft key, 5 or fire
			if (menuId == 31) {
				closeRequested = true;
				owner.hideBanners();
				return;
			}
			// In the grid, 5 or fire appends the character under the cursor while the name stays
			// under half the usable width. The left soft key skips this and confirms the name.
			if ((menuId == 19)
					&& ((key == Canvas.KEY_NUM5) || (type == Canvas.FIRE))) {
				if (BitmapFont.textWidth((title + charGrid[cursorRow][cursorCol]),
						2) < (textWidth - (padding << 1)) >> 1)
					title += charGrid[cursorRow][cursorCol];
				return;
			}
			// With the left banner at 21, the key closes the menu unless the right banner is also
			// 21, in which case the key is ignored.
			if ((owner.bannerIds[0] == 21)
					&& (owner.bannerIds[1] != 21)) {
				closeRequested = true;
				owner.hideBanners();
				return;
			} else if (owner.bannerIds[0] == 21)
				return;

			// Confirm starts the slide-out and raises the flag; activateSelected performs the
			// action later.
			startSlide();
			confirmRequested = true;
			owner.hideBanners();
		} else if (key == -7) {
			// right soft key
			if (menuId == 19) {
				// In the grid, the right soft key deletes the last typed character.
				if (title.length() > 0)
					title = title.substring(0, title.length() - 1);
				return;
			}
			// The right soft key is ignored while the right banner is 21.
			if (owner.bannerIds[1] == 21)
				return;

			startSlide();
			closeRequested = true;
			owner.hideBanners();
		}
	}

	// ======================================================

	private static void startSlide() {
		// Restarts the clock so paint measures the 500 ms slide from this key press.
		startTime = MainCanvas.currentTimeMs();
		slidingOut = true;
		slidingIn = false;
	}

	private static void resetInput() {
		// Pops the menu's screen and clears closeRequested. confirmRequested was already cleared
		// in activateSelected.
		owner.popScreen();
		closeRequested = false;
	}

	// ======================================================

	public static boolean show(MainCanvas canvas, int menuState, String[] highscores) {
		boolean shown;

		// Starts the slide-in and sets default banners 8 and 11. Unknown ids return false with
		// banners set but not shown.
		owner = canvas;
		startTime = MainCanvas.currentTimeMs();
		slidingOut = false;
		slidingIn = true;
		owner.setBanners(8, 11);

		shown = false;
		switch (menuState) {
		case 1:
			// The current setting is passed as the default option, so the selection arrows start
			// on it.
			openText(owner, menuState, BitmapFont.getString(30), BitmapFont.getString(18),
					new byte[] { 33, 34 }, (byte) (owner.soundOn ? 33 : 34), true);
			shown = true;
			break;

		case 2:
			openText(owner, menuState, BitmapFont.getString(7), BitmapFont.getString(22),
					new byte[] { 9, 10 }, (byte) 9, true);
			shown = true;
			break;

		case 3:
			openText(owner, menuState, BitmapFont.getString(32), BitmapFont.getString(19),
					new byte[] { 33, 34 }, (byte) (owner.vibrateOn ? 33 : 34), true);
			shown = true;
			break;

		case 5:
			openText(owner, menuState, BitmapFont.getString(2), null,
					new byte[] { 26, 27 }, (byte) 26, true);
			shown = true;
			break;

		case 6:
			openText(owner, menuState, BitmapFont.getString(27), BitmapFont.getString(20),
					new byte[] { 9, 10 }, (byte) 9, true);
			shown = true;
			break;

		case 7:
			owner.setBanners(21, 11);
			openText(owner, menuState, BitmapFont.getString(3), BitmapFont.getString(52),
					null, (byte) 0, true);
			shown = true;
			break;

		case 8: {
			owner.setBanners(21, 11);
			String aboutTitle = BitmapFont.getString(6);
			String versionLabel = BitmapFont.getString(65);
			// Falls back to a fixed string when the application property is absent.
			String version = MiroNex.getInstance().getAppProperty("MIDlet-Version");
			if (version == null)
				version = "1.0.0";
			openText(owner, menuState, aboutTitle, versionLabel + version, null, (byte) 0, true);
			shown = true;
			break;
		}

		case 9:
			owner.setBanners(21, 11);
			// The list shows the names; paint adds rank and score per line.
			openList(owner, menuState, BitmapFont.getString(4), owner.highScoreNames, null, false);
			shown = true;
			break;

		case 10:
			openText(owner, menuState, BitmapFont.getString(5), null,
					new byte[] { 30, 32 }, (byte) 30, true);
			shown = true;
			break;

		case 11:
			openText(owner, menuState, null, null,
					new byte[] { 26, 27, 30, 29 }, (byte) 26, true);
			shown = true;
			break;

		case 12:
			openText(owner, menuState, null, BitmapFont.getString(23),
					new byte[] { 9, 10 }, (byte) 9, true);
			shown = true;
			break;

		case 13:
			openText(owner, menuState, null, BitmapFont.getString(24),
					new byte[] { 9, 10 }, (byte) 9, true);
			shown = true;
			break;

		case 14:
			openText(owner, menuState, BitmapFont.getString(30), BitmapFont.getString(18),
					new byte[] { 33, 34 }, (byte) (owner.soundOn ? 33 : 34), true);
			owner.setBanners(8, 21);
			shown = true;
			break;

		case 15:
			openList(owner, menuState, BitmapFont.getString(66), highscores, null, true);
			owner.setBanners(12, 21);
			shown = true;
			break;

		case 16:
			openText(owner, menuState, null, BitmapFont.getString(25),
					new byte[] { 9, 10 }, (byte) 9, true);
			owner.setBanners(8, 21);
			shown = true;
			break;

		case 17:
			openText(owner, menuState, null, BitmapFont.getString(54), null, (byte) 0, true);
			owner.setBanners(12, 21);
			shown = true;
			break;

		case 18: {
			// The body text depends on the level. For levels outside 0 to 9 nothing is opened, and
			// the previous menu's content remains.
			switch (MainCanvas.currentLevel) {
			case 0:
				openText(owner, menuState, null, BitmapFont.getString(55), null, (byte) 0, true);
				break;
			case 1:
				openText(owner, menuState, null, BitmapFont.getString(56), null, (byte) 0, true);
				break;
			case 2:
				openText(owner, menuState, null, BitmapFont.getString(57), null, (byte) 0, true);
				break;
			case 3:
				openText(owner, menuState, null, BitmapFont.getString(58), null, (byte) 0, true);
				break;
			case 4:
				openText(owner, menuState, null, BitmapFont.getString(59), null, (byte) 0, true);
				break;
			case 5:
				openText(owner, menuState, null, BitmapFont.getString(60), null, (byte) 0, true);
				break;
			case 6:
				openText(owner, menuState, null, BitmapFont.getString(61), null, (byte) 0, true);
				break;
			case 7:
				openText(owner, menuState, null, BitmapFont.getString(62), null, (byte) 0, true);
				break;
			case 8:
				openText(owner, menuState, null, BitmapFont.getString(63), null, (byte) 0, true);
				break;
			case 9:
				openText(owner, menuState, null, BitmapFont.getString(64), null, (byte) 0, true);
				break;
			default:
				break;
			}
			owner.setBanners(35, 11);
			shown = true;
			break;
		}

		case 19:
			// The grid is built first so rows exists for openList. Its width is the text area
			// minus padding, and the empty title holds the name being typed.
			buildGrid(textWidth - (padding << 1));

			openList(owner, menuState, "", rows, null, true);
			owner.setBanners(36, 37);
			shown = true;
			break;

		case 30:
			openText(owner, menuState, null, BitmapFont.getString(51),
					new byte[] { 9, 10 }, (byte) 9, true);
			owner.setBanners(8, 21);
			shown = true;
			break;

		case 31:
			// The text differs at levels 2 and 6, the same levels for which onKey does not close
			// menu 31 on any key.
			if (MainCanvas.currentLevel == 2) {
				openText(owner, menuState, null, BitmapFont.getString(45), null, (byte) 0, true);
			} else if (MainCanvas.currentLevel == 6) {
				openText(owner, menuState, null, BitmapFont.getString(44), null, (byte) 0, true);
			} else {
				openText(owner, menuState, null, BitmapFont.getString(43), null, (byte) 0, true);
			}
			owner.setBanners(21, 21);
			shown = true;
			break;

		case 32:
			openText(owner, menuState, null, BitmapFont.getString(48), null, (byte) 0, true);
			owner.setBanners(26, 21);
			shown = true;
			break;

		case 33:
			openText(owner, menuState, null, BitmapFont.getString(46), null, (byte) 0, true);
			owner.setBanners(26, 21);
			shown = true;
			break;

		case 34:
			openText(owner, menuState, null, BitmapFont.getString(50), null, (byte) 0, true);
			owner.setBanners(26, 21);
			shown = true;
			break;

		case 35:
			openText(owner, menuState, null, BitmapFont.getString(49), null, (byte) 0, true);
			owner.setBanners(26, 21);
			shown = true;
			break;

		case 36:
			openText(owner, menuState, null, BitmapFont.getString(39), null, (byte) 0, true);
			owner.setBanners(26, 21);
			shown = true;
			break;

		case 37:
			openText(owner, menuState, null, BitmapFont.getString(41), null, (byte) 0, true);
			owner.setBanners(26, 21);
			shown = true;
			break;

		case 38:
			openText(owner, menuState, null, BitmapFont.getString(42), null, (byte) 0, true);
			owner.setBanners(26, 21);
			shown = true;
			break;

		case 39:
			openText(owner, menuState, null, BitmapFont.getString(40), null, (byte) 0, true);
			owner.setBanners(26, 21);
			shown = true;
			break;

		case 40:
			openText(owner, menuState, null, BitmapFont.getString(47), null, (byte) 0, true);
			owner.setBanners(26, 21);
			shown = true;
			break;

		case 41:
			openText(owner, menuState, null, BitmapFont.getString(53), null, (byte) 0, true);
			owner.setBanners(26, 21);
			shown = true;
			break;

		case 42:
			owner.setBanners(9, 10);
			// A second line of text is appended to string 71 after a line break.
			openText(owner, menuState, null, BitmapFont.getString(71)
					+ "\r\n \u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c 110 \u0440\u0443\u0431. \u0441 \u041d\u0414\u0421",
					null, (byte) 0, true);
			shown = true;
			break;

		case 43:
			owner.setBanners(21, 11);
			openText(owner, menuState, null, BitmapFont.getString(72), null, (byte) 0, true);
			shown = true;
			break;

		case 44:
			owner.setBanners(21, 11);
			openText(owner, menuState, null, BitmapFont.getString(73), null, (byte) 0, true);
			shown = true;
			break;

		default:
			break;
		}
		// Banners are shown only when an id matched.
		if (shown) {
			owner.showBanners();
		}
		return shown;
	}

	// ======================================================

	private static void drawFrame(Graphics g, int x, int y, int width, int height) {
		// Saves the caller's clip, clips vertically to the overlap of that clip and the frame
		// rectangle, draws the frame tiles, then restores the clip.
		final int CLIP_X = g.getClipX();
		final int CLIP_Y = g.getClipY();
		final int CLIP_W = g.getClipWidth();
		final int CLIP_H = g.getClipHeight();

		int regionY;
		int regionHeight;

		// Handle top clipping
		if (y < CLIP_Y) {
			regionY = CLIP_Y;
			regionHeight = (CLIP_Y + CLIP_H - regionY);
		} else {
			regionY = y;
			regionHeight = (CLIP_Y + CLIP_H - regionY);
		}

		// Handle bottom clipping
		if ((regionY + regionHeight) > (y + height))
			regionHeight = (y + height - regionY);

		// Graphics and BitmapFont get the same region, so every tile is cut at the same edge.
		g.setClip(x, regionY, width, regionHeight);
		BitmapFont.setClip(x, regionY, width, regionHeight);

		final int SIDE_WIDTH_L = MainCanvas.spriteSheet.parts[0].width;
		final int SIDE_WIDTH_R = MainCanvas.spriteSheet.parts[1].width;
		final int HORIZ_WIDTH = MainCanvas.spriteSheet.parts[4].width;

		// The top and bottom strips are tiled between the corners. The last tile is pulled back to
		// end flush: for an inner span from 8 to 208 with 16-pixel tiles, the tile at 200 moves to
		// 192.
		for (int i = x + SIDE_WIDTH_L; i < ((x + width) - SIDE_WIDTH_R); i += HORIZ_WIDTH) {
			if ((i + HORIZ_WIDTH) > ((x + width) - SIDE_WIDTH_R))
				i = ((x + width - SIDE_WIDTH_R) - HORIZ_WIDTH);

			BitmapFont.drawGlyphAt(g, MainCanvas.spriteSheet, 4,
					i, y, x, regionY, width, regionHeight);
			BitmapFont.drawGlyphAt(g, MainCanvas.spriteSheet,
					5, i, y + height
							- MainCanvas.spriteSheet.parts[5].height, x, regionY, width,
					regionHeight);
		}
		final int VERT_HEIGHT_TOP = MainCanvas.spriteSheet.parts[0].height;
		final int VERT_HEIGHT_BOTTOM = MainCanvas.spriteSheet.parts[2].height;
		final int SIDE_HEIGHT = MainCanvas.spriteSheet.parts[6].height;

		// The side pieces are tiled the same way between the top and bottom corner heights.
		for (int j = y + VERT_HEIGHT_TOP; j < ((y + height) - VERT_HEIGHT_BOTTOM); j += SIDE_HEIGHT) {
			if ((j + SIDE_HEIGHT) > ((y + height) - VERT_HEIGHT_BOTTOM))
				j = ((y + height - VERT_HEIGHT_BOTTOM) - SIDE_HEIGHT);
			// Left pieces are drawn only when x is not negative. Right pieces are drawn only when
			// they start left of the panel's right edge.
			if (x >= 0)
				BitmapFont.drawGlyphAt(g, MainCanvas.spriteSheet,
						6, x, j, x, regionY, width, regionHeight);
			if (((x + width) - MainCanvas.spriteSheet.parts[7].width) < (panelX + panelWidth))
				BitmapFont.drawGlyphAt(g, MainCanvas.spriteSheet,
						7, x + width
								- MainCanvas.spriteSheet.parts[7].width, j, x, regionY, width,
						regionHeight);
		}

		// draw the corners
		if (x >= 0)
			BitmapFont.drawGlyphAt(g, MainCanvas.spriteSheet,
					0, x, y, x, regionY, width, regionHeight);
		if (x >= 0)
			BitmapFont.drawGlyphAt(
					g,
					MainCanvas.spriteSheet,
					2,
					x,
					y + height
							- MainCanvas.spriteSheet.parts[2].height,
					x, regionY, width, regionHeight);
		if (((x + width) - MainCanvas.spriteSheet.parts[1].width) < (panelX + panelWidth))
			BitmapFont.drawGlyphAt(
					g,
					MainCanvas.spriteSheet,
					1,
					x
							+ width
							- MainCanvas.spriteSheet.parts[1].width,
					y, x, regionY, width, regionHeight);

		if (((x + width) - MainCanvas.spriteSheet.parts[1].width) < (panelX + panelWidth))
			BitmapFont.drawGlyphAt(g, MainCanvas.spriteSheet,
					3,
					x + width
							- MainCanvas.spriteSheet.parts[3].width, y
							+ height
							- MainCanvas.spriteSheet.parts[3].height,
					x, regionY, width, regionHeight);

		// Clears the font clip and restores the caller's clip so later drawing is not cut to the
		// frame.
		BitmapFont.clearClip();
		g.setClip(CLIP_X, CLIP_Y, CLIP_W, CLIP_H);
	}
}
