package jdev;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Draws the game's screens: the scrolling grid panel, badges and icon rows,
// the summary and detail views, and the mode and tab layouts.
public final class Board {

	byte bytes[];

	static final short DEFAULT_SIZE;

	byte buffer[];

	// Packed level digits drawn by drawBadge.
	int count;

	int grid2[][];

	protected byte mode = 0;

	// Column types for the grid panel; entry 0 selects the table kind.
	byte gridColumns[];

	// Bit mask of the screen parts to repaint.
	protected byte redrawMask;

	protected Vector entries;

	protected GameCanvas view;

	String labels[];

	int counters[];

	protected short backgrounds[];

	// ticks[0] drives the blinking of the cursor and arrows.
	protected int ticks[];

	protected short glyphs[];

	protected short panel[];

	short state[];

	// Column and row scroll offsets of the grid panel.
	short cursor[];

	boolean statsVisible;

	protected String texts[][];

	Vector iconsA;

	Vector dataItems;

	protected Vector icons;

	protected Vector sprites = new Vector();

	protected Vector markers;

	final void drawGrid(Graphics graphics, int x, int y, int w, int h,
			int[][] rows, int colOffset, int rowOffset, byte[] colTypes, boolean focused) {
		// Column scroller over an item list: a name column on the left,
		// then one column per field chosen by colTypes.
		int left = x;
		int top = y;
		int width = w;
		int height = h;
		short bounds[] = {
			(short)left, (short)top, (short)(left + width), (short)(top + height)
		};
		graphics.setClip(left, top, width, height);
		graphics.setColor(5050884);
		graphics.fillRect(left - 2, top - 2, width + 4, height + 4);
		// Initial reserve is twice the width of one wide glyph plus 10 pixels. A column is only
		// started while this much room remains to its right.
		int reserveW = 2 * view.font.stringWidth("\u540d") + 10;
		graphics.setClip(left, top, width, height);
		x += 5;
		GameCanvas.drawShadowText("" + countActiveRows(rows), x, y, graphics, focused ? 14605532 : 9737364, 0);
		int markY = y + view.lineHeight + 4;
		int rowSlot = 0;
		// Marker column: one slot per visible row. A sprite appears only when that row's second
		// field is positive.
		while(markY < y + h) {
			graphics.setClip(left, top, width, height);
			graphics.setColor(0);
			graphics.fillRect(x - 2, markY + 2, 15, view.lineHeight - 1);
			if(rows != null && rows.length > rowSlot + rowOffset && rows[rowSlot + rowOffset][1] > 0)
				view.drawLayerSprite(graphics, sprites,
					x - 4, markY + (view.lineHeight - 7) / 2, 7, 0, bounds);
			markY += view.lineHeight + 4;
			rowSlot++;
		}
		graphics.setClip(left, top, width, height);
		x += 20;
		// colTypes[0] picks both the name column's heading and how names are resolved: 0 goes
		// through entryLabel, anything else through nameOf.
		short nameBox[] = view.drawLabel(x, y, graphics, 3, (short)-1, false,
			(colTypes[0] == 0 ? view.fetchLabel(view.words[12], 2) : view.fetchLabel(view.words[9], 5)) + "\u3000");
		int nameY = y + nameBox[3];
		int nameRow = 0;
		while(nameY < y + h) {
			graphics.setClip(left, top, width, height);
			graphics.setColor(0);
			// The first visible row is filled in a different colour from the rows below it.
			if(nameRow == 0)
				graphics.setColor(12525600);
			graphics.fillRect(x - 4, nameY, nameBox[2] + 8, nameBox[3] - 1);
			if(rows != null && rows.length > nameRow + rowOffset) {
				String s;
				if(colTypes[0] == 0)
					s = entryLabel(rows[nameRow + rowOffset][0], null, null, true);
				else
					s = nameOf(rows[nameRow + rowOffset][0]);
				GameCanvas.drawShadowText(s, x - 4, nameY + (nameBox[3] - view.font.getHeight()) / 2, graphics,
					focused ? 14605532 : 9737364, 0);
			}
			nameY += nameBox[3];
			nameRow++;
		}
		int cellX = x + nameBox[2] + 10;
		int ci = 0;
		// Columns are laid out left to right until the next one would cut into reserveW, which is
		// recomputed after each column for the column that follows it.
		while(cellX < left + width - reserveW) {
			graphics.setClip(left, top, width, height);
			// Entries from index 1 on are the columns, so the loop also stops when colOffset has
			// scrolled past the last one.
			if(colTypes.length - 1 < ci + colOffset + 1)
				break;
			// A cell is at least as wide as the first caption. Numeric types widen it to their
			// widest sample value, e.g. "1000000" for types 1, 4 and 6 in kind 0.
			int minTextW = view.font.stringWidth(view.fetchLabel(view.words[15], 0));
			{
				int j = 0;
				if(colTypes[0] == 0)
					switch(colTypes[ci + colOffset + 1] + 1) {
					case 1: // '\001'
						j = 48;
						break;
	
					case 2: // '\002'
					case 5: // '\005'
					case 7: // '\007'
						j = view.font.stringWidth("1000000");
						break;
	
					case 3: // '\003'
					case 4: // '\004'
					case 6: // '\006'
						j = view.font.stringWidth("999");
						break;
	
					case 9: // '\t'
						j = view.font.stringWidth("200000");
						break;
					}
				else
					switch(colTypes[ci + colOffset + 1] + 1) {
					case 1: // '\001'
					case 3: // '\003'
						j = 48;
						break;
	
					case 2: // '\002'
					case 5: // '\005'
					case 6: // '\006'
					case 8: // '\b'
					case 9: // '\t'
						j = view.font.stringWidth("999");
						break;
	
					case 7: // '\007'
						j = view.font.stringWidth("10000");
						break;
					}
				if(j > minTextW)
					minTextW = j;
			}
			short box[];
			// Types 0 to 10 use the table's own caption list. From 11 on, (t - 11) / 16 picks the
			// list and (t - 11) % 16 the index, e.g. type 13 gives words[11] index 2 and type 27
			// gives words[10] index 0.
			if(colTypes[ci + colOffset + 1] + 1 < 12)
				box = view.drawTextBox(cellX, y, minTextW, graphics, colTypes[0] == 0 ? 
				view.fetchLabel(view.words[15], colTypes[ci + colOffset + 1]) : 
				view.fetchLabel(view.words[12], colTypes[ci + colOffset + 1]), false, 6, null, sprites);
			else
				box = view.drawTextBox(cellX, y, minTextW, graphics, (colTypes[ci + colOffset + 1] - 11) / 16 == 0 ? 
				view.fetchLabel(view.words[11], (colTypes[ci + colOffset + 1] - 11) % 16) : 
				view.fetchLabel(view.words[10], (colTypes[ci + colOffset + 1] - 11) % 16), false, 6, null, sprites);
			int textY = y + box[3];
			for(int ri = 0; textY < y + h; ri++) {
				graphics.setClip(left, top, width, height);
				graphics.setColor(0);
				if(ri == 0)
					graphics.setColor(12525600);
				graphics.fillRect(cellX - 4, textY, box[2] + 8, box[3] - 1);
				if(rows != null && rows.length > ri + rowOffset) {
					String s;
					if(colTypes[0] == 0) {
						switch(colTypes[ci + colOffset + 1] + 1) {
						case 1: // '\001'
						{
							int k;
							// In kind 0 a stat of 0 is shown as 10. Values 1 to 7 resolve to a
							// name through tableValue, and the rest index words[16].
							if((k = unitStat(rows[ri + rowOffset][0], 
								colTypes[ci + colOffset + 1] + 1, null, false)) == 0)
								k = 10;
							switch(k) {
							case 1: // '\001'
							case 2: // '\002'
							case 3: // '\003'
							case 4: // '\004'
							case 5: // '\005'
							case 6: // '\006'
							case 7: // '\007'
								s = nameOf(tableValue(k, 0, false));
								break;
							default:
								s = view.fetchLabel(view.words[16], k);
								break;
							}
							break;
						}
	
						case 8: // '\b'
							s = nameOf(rows[ri + rowOffset][0]);
							break;
	
						default:
							s = "" + 
							unitStat(rows[ri + rowOffset][0], colTypes[ci + colOffset + 1] + 1, null, false);
							break;
						}
					} else {
						switch(colTypes[ci + colOffset + 1] + 1) {
						case 1: // '\001'
						{
							int k;
							// Unlike kind 0, a zero stat is not replaced here, so it indexes
							// words[16] at 0.
							switch(k = unitStat(rows[ri + rowOffset][0], 
								colTypes[ci + colOffset + 1] + 1, null, false)) {
							case 1: // '\001'
							case 2: // '\002'
							case 3: // '\003'
							case 4: // '\004'
							case 5: // '\005'
							case 6: // '\006'
							case 7: // '\007'
								s = nameOf(tableValue(k, 0, false));
								break;
							default:
								s = view.fetchLabel(view.words[16], k);
								break;
							}
							break;
						}
	
						case 3: // '\003'
							s = entryLabel(rows[ri + rowOffset][0], null, null, true);
							break;
	
						case 4: // '\004'
							// The stored value is 1-based, so 1 maps to label 0.
							s = view.fetchLabel(view.words[13], fieldValue(rows[ri + rowOffset][0], 
								colTypes[ci + colOffset + 1] + 1, null, false) - 1);
							break;
	
						case 10: // '\n'
						{
							int i1 = fieldValue(rows[ri + rowOffset][0], 
							colTypes[ci + colOffset + 1] + 1, null, false);
							s = view.fetchLabel(view.words[1], i1);
							break;
						}
	
						case 12: // '\f'
						case 13: // '\r'
						case 14: // '\016'
						case 15: // '\017'
						case 16: // '\020'
						case 17: // '\021'
						case 18: // '\022'
						case 19: // '\023'
						case 20: // '\024'
						case 21: // '\025'
						case 22: // '\026'
						case 23: // '\027'
						case 24: // '\030'
						case 25: // '\031'
						case 26: // '\032'
						case 27: // '\033'
						case 28: // '\034'
						case 29: // '\035'
						case 30: // '\036'
						case 31: // '\037'
						case 32: // ' '
						case 33: // '!'
						case 34: // '"'
						case 35: // '#'
						case 36: // '$'
						case 37: // '%'
						case 38: // '&'
						case 39: // '\''
						case 40: // '('
						case 41: // ')'
						case 42: // '*'
						case 43: // '+'
							// For these types the words[11] entry is the value shifted by 16.
							s = view.fetchLabel(view.words[11], fieldValue(rows[ri + rowOffset][0], 
							colTypes[ci + colOffset + 1] + 1, null, false) + 16);
							break;
	
						default:
							s = "" + 
							fieldValue(rows[ri + rowOffset][0], colTypes[ci + colOffset + 1] + 1, null, false);
							break;
						}
					}
					GameCanvas.drawShadowText(s, cellX - 4, textY + (box[3] - view.font.getHeight()) / 2, graphics,
						focused ? 14605532 : 9737364, 0);
				}
				textY += box[3];
			}
			// Width kept free on the right for the next column.
			if(colTypes.length - 1 >= ci + colOffset + 2) {
				// Starts from the caption width and grows to a wider sample value. If no column
				// follows, reserveW keeps its previous value.
				reserveW = view.font.stringWidth(view.fetchLabel(view.words[15], 0));
				int j = 0;
				if(colTypes[0] == 0)
				switch(colTypes[ci + colOffset + 2] + 1) {
				case 2: // '\002'
				case 5: // '\005'
				case 7: // '\007'
					j = view.font.stringWidth("1000000");
					break;
	
				case 3: // '\003'
				case 4: // '\004'
				case 6: // '\006'
					j = view.font.stringWidth("999");
					break;
	
				case 9: // '\t'
					j = view.font.stringWidth("200000");
					break;
	
				default:
					break;
				}
				else
				switch(colTypes[ci + colOffset + 2] + 1) {
				case 2: // '\002'
				case 5: // '\005'
				case 6: // '\006'
				case 8: // '\b'
				case 9: // '\t'
					j = view.font.stringWidth("999");
					break;
	
				case 3: // '\003'
					j = 48;
					break;
	
				case 7: // '\007'
					j = view.font.stringWidth("10000");
					break;
	
				default:
					break;
				}
				if(j > reserveW)
					reserveW = j;
			}
			cellX += box[2] + 10;
			ci++;
		}
		// Scroll arrows: left while columns are hidden on the left, right while colOffset has not
		// reached the last column.
		if(colOffset > 0)
			view.drawLayerSprite(graphics, view.uiLayer, left, top + height / 2, 2, 7, bounds);
		if(colOffset < colTypes.length - 2)
			view.drawLayerSprite(graphics, view.uiLayer, left + width, top + height / 2, 2, 6, bounds);
		if(rowOffset > 0)
			view.drawLayerSprite(graphics, view.uiLayer, left + width / 2, top, 2, 2, bounds);
		// A down arrow is shown while rows remain below the top one.
		if(rowOffset < rows.length - 1)
			view.drawLayerSprite(graphics, view.uiLayer, left + width / 2, top + height, 2, 3, bounds);
	}
	
	final byte[] drawBadge(Graphics graphics, int encoded, int x, int y, int state, boolean packedLevel) {
		// Badge: ids below 100 use the first icon bank, ids from 100 on use the
		// second bank with frame encoded % 100.
		byte size[] = {
			34, 46
		};
		// Only states -1 and -2 draw a frame, in two colours. The two offset rectangles leave the
		// corners unfilled. Other states draw no frame.
		switch(state) {
		case -2: // '\uFFFE'
			graphics.setColor(8600320);
			graphics.fillRect(x - 1, y, size[0], size[1] - 2);
			graphics.fillRect(x, y - 1, size[0] - 2, size[1]);
			break;
	
		case -1: // '\uFFFF'
			graphics.setColor(13959168);
			graphics.fillRect(x - 1, y, size[0], size[1] - 2);
			graphics.fillRect(x, y - 1, size[0] - 2, size[1]);
			break;
		}
		// count packs five digits: bits 15-17, 12-14, 8-11, 4-7 and 0-3. For count = 0x12345 the
		// digits are 2, 2, 3, 4, 5.
		if(packedLevel) {
			// Ids 148 to 152 fall in the second bank with encoded / 147 == 1, so each digit is
			// drawn as the frame of its own sprite.
			drawBadge(graphics, 148, x, y, count >> 15 & 7, false);
			drawBadge(graphics, 149, x, y, count >> 12 & 7, false);
			drawBadge(graphics, 150, x, y, count >> 8 & 0xF, false);
			drawBadge(graphics, 151, x, y, count >> 4 & 0xF, false);
			drawBadge(graphics, 152, x, y, count & 0xF, false);
		} else
			switch(encoded / 100) {
			case 0: // '\0'
				view.drawLayerSprite(graphics, iconsA, x + 16, y + 22, encoded, -1, null);
				break;
	
			case 1: // '\001'
				// Ids 100 to 146 draw frame -1. From 147 to 199 the state is passed as the frame.
				// Ids of 200 or more draw no icon.
				switch(encoded / 147) {
				case 0: // '\0'
					view.drawLayerSprite(graphics, dataItems, x + 16, y + 22, encoded % 100, -1, null);
					break;
	
				case 1: // '\001'
					view.drawLayerSprite(graphics, dataItems, x + 16, y + 22, encoded % 100, state, null);
					break;
				}
				break;
			}
		// The overlay is drawn in every call, including each recursive digit call.
		view.drawLayerSprite(graphics, sprites, x, y, 6, -1, null);
		return size;
	}
	
	private void drawIconRow(Graphics graphics, byte[] icons, short hint, short hasStats) {
		// Screen frame with a centred row of icons and optional corner labels.
		graphics.setColor(5050884);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		view.drawFrame(graphics, 4, 6, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 10, 5050884, 1, view.uiLayer);
		view.drawLayerSprite(graphics, sprites, GameCanvas.screenWidth / 2, 0, 4, -1, null);
		// With no icons the corner labels are skipped as well.
		if(icons == null)
			return;
		// Icons are 16 px apart and centred. Four icons on a 176 px screen start at 88 - 32 = 56.
		int i = GameCanvas.screenWidth / 2 - 8 * icons.length;
		for(int j = 0; j < icons.length; j++) {
			// The icon id indexes a sheet six wide, e.g. 21 gives column 3, row 3.
			view.drawIconAt(graphics, i, 5, icons[j] % 6, icons[j] / 6, false, glyphs);
			i += 16;
		}

		if(hint > 0)
			view.drawLabel(14, GameCanvas.screenHeight - 26, graphics, 2, hint, false, null);
		if(hasStats > 0)
			view.drawLabel(GameCanvas.screenWidth - 14, GameCanvas.screenHeight - 26, graphics, 2, hasStats, true, null);
	}

	private void drawSummary(Graphics graphics) {
		view.drawFrameImage(graphics, backgrounds[0], panel[6] + panel[8] / 2, panel[7] + panel[9] / 2, state, 0, 0, -1);
		// Only markers.size() / 2 - 1 entries are drawn. Each one is culled unless its 12x10 box,
		// shifted by panel[6] and panel[7], meets the view rectangle in state.
		for(int j1 = 0; j1 < markers.size() / 2 - 1; j1++) {
			short hit[] = new short[4];
			entryLabel(j1, hit, null, false);
			hit[0] = (short)(hit[0] + panel[6]);
			hit[1] = (short)(hit[1] + panel[7]);
			hit[2] = (short)(hit[0] + 12);
			hit[3] = (short)(hit[1] + 10);
			// The selected entry blinks, two ticks on and two off, while state[4] is 0.
			if(GameCanvas.intersects(state, hit))
				view.drawVectorSprite(graphics, hit[0], 
				hit[1], unitStat(j1, 1, null, false) - 1, state, icons, j1 / 30, j1 == panel[2] && (state[4] != 0 || ticks[0] % 4 < 2));
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, 14);
		graphics.fillRect(0, 137, GameCanvas.screenWidth, 14);
		graphics.setColor(5050884);
		graphics.fillRect(1, 1, GameCanvas.screenWidth - 2, 12);
		graphics.fillRect(1, 138, GameCanvas.screenWidth - 2, 12);
		view.drawLayerSprite(graphics, icons, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1, null);
		view.drawNumber(graphics, 32, 9, "" + stateValue(4, 0, false), true, glyphs);
		view.drawNumber(graphics, 66, 9, "" + stateValue(5, 0, false), true, glyphs);
		view.drawTextBox(GameCanvas.screenWidth - 11, 2, 0, graphics, entryLabel(panel[2], null, null, true), true, state[4] == 0 ? 5 : 6, null, view.uiLayer);
		// While statsVisible is false the values are masked with "****".
		if(panel[3] == 1) {
			view.drawFrame(graphics, state[0] + 7, state[1] + 18, 86, state[3] - state[1] - 36, 0, 0, view.uiLayer);
			int ai[] = {
				5, 3, 1, 4
			};
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for(int k1 = 0; k1 < ai.length; k1++) {
				graphics.setColor(3677696);
				graphics.drawString(view.fetchLabel(view.words[15], ai[k1]) + ":" + 
				(statsVisible ? "" + unitStat(panel[2], ai[k1] + 1, null, false) : "****"), state[0] + 11, 
				state[1] + 26 + (view.font.getHeight() + 2) * k1, 0);
			}

		}
		if((redrawMask & 2) != 0) {
			view.drawFrame(graphics, 4, 156, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 160, 0, 1, view.uiLayer);
			byte abyte0[][] = {
				{
					26, 29
				}, {
					6, 35
				}, {
					32, 35
				}, {
					8, 1
				}
			};
			int cur = stateValue(3, 0, false);
			// A 2x2 grid: i2 / 2 picks the column and i2 % 2 the row. A box is highlighted only
			// when it matches stateValue(3) and state[4] is non-zero.
			for(int i2 = 0; i2 < 4; i2++)
				view.drawTextBox(15 + i2 / 2 * ((GameCanvas.screenWidth - 64) / 2 + 34), 156 + i2 % 2 * 22, (GameCanvas.screenWidth - 64) / 2, graphics, null, false, cur == i2 && state[4] != 0 ? 5 : 6, abyte0[i2], view.uiLayer);
		}
		if(state[4] == 0) {
			// The arrow pairs alternate every two ticks, and which pair blinks depends on
			// state[4].
			if(ticks[0] % 4 > 1)
				view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth / 2, 146, 2, 8, null);
			else
				view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth / 2, 146, 2, 0, null);
			view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth / 2, 146, 2, 3, null);
		} else {
			view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth / 2, 146, 2, 2, null);
			if(ticks[0] % 4 < 2)
				view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth / 2, 146, 2, 9, null);
			else
				view.drawLayerSprite(graphics, view.uiLayer, GameCanvas.screenWidth / 2, 146, 2, 1, null);
		}
	}

	private void drawDetails(Graphics graphics) {
		// Detail layout: icon row, the entry's title and two info lines, then
		// one of three bodies chosen by state[3].
		if((redrawMask & 7) == 7) {
			// The header is repainted only when all three low bits of redrawMask are set.
			drawIconRow(graphics, new byte[]{2, 3, 21, 27}, (short)1, (short)0);
			GameCanvas.drawShadowText(entryLabel(state[4], null, null, true), state[0] - 36, state[1] - 46, graphics, 14605532, 0);
			// A zero stat is shown as 10, the same as in the grid's kind 0.
			int i = unitStat(state[4], 1, null, false);
			if(i == 0)
				i = 10;
			String s;
			if(i > 0 && i < 8)
				s = nameOf(tableValue(i, 0, false));
			else
				s = view.fetchLabel(view.words[16], i);
			GameCanvas.drawShadowText(view.fetchLabel(texts[0][3], 0) + s, state[0] + 20, state[1] - 46, graphics, 14605532, 0);
			int j = unitStat(state[4], 8, null, false);
			// Caption indices 0 and 1 are used for the line prefixes, so values start at index 3.
			String s1 = view.fetchLabel(texts[0][3], j + 3);
			GameCanvas.drawShadowText(view.fetchLabel(texts[0][3], 1) + s1, state[0] + 20, state[1] - 46 + view.font.getHeight() + 2, graphics, 14605532, 0);
		}
		if((redrawMask & 1) != 0) {
			String as[] = view.splitIntoRows(texts[0][2]);
			// state[6] chooses the focus: 0 focuses the button list, and any other value focuses
			// the grid.
			paintButtonList(graphics, state[1], state[2], as, state[3], state[6] == 0, false);
			view.drawLayerSprite(graphics, view.uiLayer, (state[0] - 4) / 2, state[1] - 3, 2, state[6] == 0 ? 3 : 1, null);
			view.drawLayerSprite(graphics, view.uiLayer, state[2] / 2 + state[0] - 8, state[1] - 3, 2, state[6] != 0 ? 3 : 1, null);
			// state[3] selects the body: 0 shows five stats, 1 shows two, 2 shows the scrolling
			// grid.
			switch(state[3]) {
			case 0: // '\0'
			{
				int ai[] = {
					5, 3, 1, 4, 6
				};
				for(int j1 = 0; j1 < ai.length; j1++) {
					GameCanvas.drawShadowText(view.fetchLabel(view.words[15], ai[j1]) + ":" + (statsVisible ? "" + unitStat(state[4], ai[j1] + 1, null, false) : "****"), state[0] + 4, state[1] + 4 + (view.font.getHeight() + 2) * j1, graphics, 14605532, 0);
				}

				break;
			}

			case 1: // '\001'
			{
				int ai1[] = {
					2, 8
				};
				for(int k1 = 0; k1 < ai1.length; k1++) {
					GameCanvas.drawShadowText(view.fetchLabel(view.words[15], ai1[k1]) + ":" + (statsVisible ? "" + unitStat(state[4], ai1[k1] + 1, null, false) : "****"), state[0] + 4, state[1] + 4 + (view.font.getHeight() + 4) * k1, graphics, 14605532, 0);
				}

				break;
			}

			case 2: // '\002'
				drawGrid(graphics, state[0] + 4, state[1] + 4, GameCanvas.screenWidth - state[0] - 12, state[2] - 8, grid2, cursor[0], cursor[1], gridColumns, state[6] != 0);
				break;
			}
		}
	}

	private void drawModeSelect(Graphics graphics) {
		// One text box per mode, the current one highlighted.
		drawIconRow(graphics, new byte[]{11, 12, 20}, (short)1, (short)32);
		int k = stateValue(3, 0, false);
		int i = GameCanvas.screenWidth / 2;
		// Five boxes, each half the screen wide, start a quarter of the way in and are spaced 29
		// px apart.
		for(int j = 0; j < 5; j++)
			view.drawTextBox(i / 2, 32 + j * 29, i, graphics, view.fetchLabel(view.words[8], j), false, k == j ? 5 : 6, null, view.uiLayer);
	}
	
	private void drawTabs(Graphics graphics) {
		if((redrawMask & 7) == 7)
			drawIconRow(graphics, new byte[]{28, 18, 12, 20}, (short)1, (short)16);
		if((redrawMask & 1) != 0) {
			int i = stateValue(1, 0, false);
			for(int j = 0; j < 6; j++) {
				// Six badges in two columns of three, 75 px and 48 px apart. For example, j = 4
				// lands at (88, 82).
				int l = 13 + j / 3 * 75;
				int i1 = 34 + j % 3 * 48;
				// The selected tab gets frame state -1 and the others -2.
				drawBadge(graphics, tableValue(j + 1, 0, false), l, i1, i == j ? -1 : -2, false);
			}

		}
		if((redrawMask & 2) != 0) {
			for(int k = 0; k < 6; k++) {
				GameCanvas.drawShadowText(view.fetchLabel(view.words[16], k + 1), 50 + k / 3 * 75, 44 + k % 3 * 48, graphics, 14605532, 0);
			}

		}
		if((redrawMask & 4) != 0) {
			int l = 49;
			for(int j1 = 0; j1 < 2; j1++) {
				int k1 = 62;
				for(int i2 = 0; i2 < 3; i2++) {
					view.drawVectorSprite(graphics, l, k1, j1 * 3 + i2, null, sprites, 0, false);
					view.drawNumber(graphics, l + 14, k1, "" + bytes[j1 * 3 + i2], false, null);
					k1 += 48;
				}

				l += 75;
			}

		}
	}
}
