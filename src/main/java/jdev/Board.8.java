package jdev;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Board {
	byte[] bytes;
	static short DEFAULT_SIZE;
	int count;
	private int[][] grid;
	int[][] ownerGrid;
	protected byte mode = 0;
	byte[] cellFlags, extraBytes;
	String[] labels;
	protected short[] cursor, font, bounds;
	short[] state;
	private short[] auxShorts, auxShortsA;
	protected Vector sprites = new Vector(), frames, effects;
	protected Vector entries2;
	protected GameCanvas view;
	private byte[] auxBytes;
	private byte[] cursorData;
	protected int[] counter;
	protected boolean redraw, busy;

	// Reads the entry's position (j) and packed attributes (b); returns its name when s is set.
	final String getText(int i, short[] j, byte[] b, boolean s) {
		String[] row;
		if (i < 0)
			return "";
		if (j != null) {
			int entry = view.accessSlot(this.entries2, i, 1, 0, null, false);
			j[0] = (short) ((entry >> 8) & 0xFF);
			j[1] = (short) ((entry >> 0) & 0xFF);
		}
		if (b != null) {
			int entry = view.accessSlot(this.entries2, i, 2, 0, null, false);
			b[0] = (byte) ((entry >> 25) & 127);
			b[1] = (byte) ((entry >> 18) & 127);
			b[2] = (byte) ((entry >> 13) & 31);
			b[3] = (byte) ((entry >> 8) & 31);
			b[4] = (byte) ((entry >> 3) & 31);
			b[5] = (byte) ((entry >> 0) & 7);
		}
		if (s) {
			row = new String[1];
			view.accessSlot(this.entries2, i, 0, 0, row, false);
			return row[0];
		} else
			return null;
	}

	// Reads (s false) or clamps and writes (s true) one bit field of the four packed slots of entry i.
	final int accessField(int i, int j, int[] k, boolean s) {
		int rtrn = -1;
		if (s) {
			switch (j) {
				case 1:
				case 2:
				case 3:
					rtrn = view.accessSlot(this.effects, i, 0, 0, null, false);
					break;
				case 4:
				case 5:
					rtrn = view.accessSlot(this.effects, i, 1, 0, null, false);
					break;
				case 6:
				case 7:
					rtrn = view.accessSlot(this.effects, i, 2, 0, null, false);
					break;
				case 8:
				case 9:
					rtrn = view.accessSlot(this.effects, i, 3, 0, null, false);
					break;
			}
			switch (j) {
				case 1:
					k[0] = k[0] < 0 ? 0 : k[0];
					k[0] = k[0] > 7 ? 7 : k[0];
					rtrn &= 0xc7ffffff;
					rtrn |= k[0] << 27;
					break;
				case 2:
					k[0] = k[0] < 0 ? 0 : k[0];
					k[0] = k[0] > 1048575 ? 1048575 : k[0];
					rtrn &= 0xf800007f;
					rtrn |= k[0] << 7;
					break;
				case 3:
					k[0] = k[0] < 10 ? 10 : k[0];
					k[0] = k[0] > 100 ? 100 : k[0];
					rtrn &= 0xffffff80;
					rtrn |= k[0] << 0;
					break;
				case 4:
					k[0] = k[0] < 0 ? 0 : k[0];
					k[0] = k[0] > 999 ? 999 : k[0];
					rtrn &= 0xc00fffff;
					rtrn |= k[0] << 20;
					break;
				case 5:
					k[0] = k[0] < 0 ? 0 : k[0];
					k[0] = k[0] > 1048575 ? 1048575 : k[0];
					rtrn &= 0xfff00000;
					rtrn |= k[0] << 0;
					break;
				case 6:
					k[0] = k[0] < 0 ? 0 : k[0];
					k[0] = k[0] > 999 ? 999 : k[0];
					rtrn &= 0xc00fffff;
					rtrn |= k[0] << 20;
					break;
				case 7:
					k[0] = k[0] < 10000 ? 10000 : k[0];
					k[0] = k[0] > 1000000 ? 1000000 : k[0];
					rtrn &= 0xfff00000;
					rtrn |= k[0] << 0;
					break;
				case 8:
					k[0] = (k[0] < 0 || k[0] > 1) ? 0 : k[0];
					rtrn &= 0xfffbffff;
					rtrn |= k[0] << 18;
					break;
				case 9:
					k[0] = k[0] < 0 ? 0 : k[0];
					k[0] = k[0] > 200000 ? 200000 : k[0];
					rtrn &= 0xfffc0000;
					rtrn |= k[0] << 0;
					break;
			}
			switch (j) {
				case 1:
				case 2:
				case 3:
					rtrn = view.accessSlot(this.effects, i, 0, rtrn, null, true);
					break;
				case 4:
				case 5:
					rtrn = view.accessSlot(this.effects, i, 1, rtrn, null, true);
					break;
				case 6:
				case 7:
					rtrn = view.accessSlot(this.effects, i, 2, rtrn, null, true);
					break;
				case 8:
				case 9:
					rtrn = view.accessSlot(this.effects, i, 3, rtrn, null, true);
					break;
			}
		} else {
			switch (j) {
				case 0:
					for (int m = 0; m < k.length; m++)
						k[m] = accessField(i, m + 1, null, false);
					break;
				case 1:
					rtrn = (view.accessSlot(this.effects, i, 0, 0, null, false) >> 27) & 7;
					break;
				case 2:
					rtrn = (view.accessSlot(this.effects, i, 0, 0, null, false) >> 7) & 1048575;
					break;
				case 3:
					rtrn = (view.accessSlot(this.effects, i, 0, 0, null, false) >> 0) & 127;
					break;
				case 4:
					rtrn = (view.accessSlot(this.effects, i, 1, 0, null, false) >> 20) & 1023;
					break;
				case 5:
					rtrn = (view.accessSlot(this.effects, i, 1, 0, null, false) >> 0) & 1048575;
					break;
				case 6:
					rtrn = (view.accessSlot(this.effects, i, 2, 0, null, false) >> 20) & 1023;
					break;
				case 7:
					rtrn = (view.accessSlot(this.effects, i, 2, 0, null, false) >> 0) & 1048575;
					break;
				case 8:
					rtrn = (view.accessSlot(this.effects, i, 3, 0, null, false) >> 18) & 1;
					break;
				case 9:
					rtrn = (view.accessSlot(this.effects, i, 3, 0, null, false) >> 0) & 262143;
					break;
			}
		}
		return rtrn;
	}

	final int[] filterIndices(boolean f, int sort, int sort2, int sort3, boolean ascendancy, boolean subFlag,
							  int field, int[] a, boolean second) {
		int size = 0;
		int amount = 35;
		if (!f) {
			amount = 148;
			if (packedByte(1, 0, false) == 6)
				amount = 149;
		}
		if (sort > 0 || field > 0) {
			for (int x = 0; x < amount; x++) {
				if (f) {
					if (field > 0) {
						boolean run = true;
						for (int c = 0; c < a.length; c++)
							if (accessField(x, field, null, false) == a[c]) {
								run = false;
								break;
							}
						if (!run)
							continue;
					}
					if (sort > 0 && accessField(x, sort, null, false) != sort2)
						continue;
					size++;
				} else {
					if (!second ? fieldValue(x, 1, null, false) <= 0
							|| fieldValue(x, 1, null, false) > 7
							: !(fieldValue(x, 1, null, false) <= 0
							|| fieldValue(x, 1, null, false) > 7))
						continue;
					if (field > 0) {
						boolean run = true;
						for (int c = 0; c < a.length; c++)
							if (fieldValue(x, field, null, false) == a[c]) {
								run = false;
								break;
							}
						if (!run)
							continue;
					}
					if (subFlag && fieldValue(x, 8, null, false) < 50)
						continue;
					if (sort > 0 && fieldValue(x, sort, null, false) != sort2)
						continue;
					size++;
				}
			}
		} else
			size = amount;
		int[] rtrn = new int[size];
		size = 0;
		for (int x = 0; size < rtrn.length; x++) {
			if (sort > 0 || field > 0) {
				if (f) {
					if (field > 0) {
						boolean run = true;
						for (int c = 0; c < a.length; c++)
							if (accessField(x, field, null, false) == a[c]) {
								run = false;
								break;
							}
						if (!run)
							continue;
					}
					if (sort > 0 && accessField(x, sort, null, false) != sort2)
						continue;
				} else {
					if (!second ? fieldValue(x, 1, null, false) <= 0
							|| fieldValue(x, 1, null, false) > 7
							: !(fieldValue(x, 1, null, false) <= 0
							|| fieldValue(x, 1, null, false) > 7))
						continue;
					if (field > 0) {
						boolean run = true;
						for (int c = 0; c < a.length; c++)
							if (fieldValue(x, field, null, false)
									== a[c]) {
								run = false;
								break;
							}
						if (!run)
							continue;
					}
					if (subFlag && fieldValue(x, 8, null, false) < 50)
						continue;
					if (sort > 0 && fieldValue(x, sort, null, false) != sort2)
						continue;
				}
			}
			rtrn[size++] = x;
		}
		if (sort3 > 0)
			for (int x = 0; x < rtrn.length; x++)
				for (int y = rtrn.length - 1; y > x; y--) {
					int first;
					int next;
					if (f) {
						first = accessField(rtrn[y - 1], sort3, null, false);
						next = accessField(rtrn[y], sort3, null, false);
					} else {
						first = fieldValue(rtrn[y - 1], sort3, null, false);
						next = fieldValue(rtrn[y], sort3, null, false);
					}
					boolean flag = ascendancy ? first > next : first < next;
					if (flag) {
						int temp = rtrn[y - 1];
						rtrn[y - 1] = rtrn[y];
						rtrn[y] = temp;
					}
				}
		return rtrn;
	}

	private int[] pickIndices(int[] ownerIndices) {
		int[] a = new int[ownerIndices.length];
		int b = 0;
		for (int x = 0; x < ownerIndices.length; x++)
			if (fieldValue(ownerIndices[x], 10, null, false) == 0
					&& nextRandom(100) > 80) {
				b++;
				a[x] = 1;
			}
		int[] c = new int[b];
		for (int x = b = 0; x < a.length; x++)
			if (a[x] == 1)
				c[b++] = x;
		return c;
	}

	private void drawBoard(Graphics graphics) {
		final int[] PLAYER_COLORS = new int[] {};
		view.drawFrameImage(graphics, cursor[0], bounds[6] + (bounds[8] / 2), bounds[7] + (bounds[9] / 2),
				state, 0, 0, -1);
		for (int i = 0; i < effects.size() / 2 - 1; i++) {
			short[] bn = new short[4];
			getText(i, bn, null, false);
			bn[0] += bounds[6];
			bn[1] += bounds[7];
			bn[2] = (short) (bn[0] + 12);
			bn[3] = (short) (bn[1] + 10);
			if (state != null && GameCanvas.intersects(state, bn))
				view.drawVectorSprite(graphics, bn[0], bn[1], accessField(i, 1, null, false) - 1,
						state, frames, i / 30,
						(i == bounds[2] || i == auxBytes[0]) && counter[0] % 4 < 2);
		}
		view.drawLayerSprite(graphics, frames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
				0, -1, null);
		view.drawNumber(graphics, 32, 9, "" + packedByte(4, 0, false) + "", true,
				font);
		view.drawNumber(graphics, 66, 9, "" + packedByte(5, 0, false) + "", true,
				font);
		view.drawTextBox(GameCanvas.screenWidth - 11, 2, 0, graphics,
				getText(bounds[2], null, null, true), true, 5, null, view.uiLayer);
		short[] from = new short[2];
		getText(bounds[2], from, null, false);
		short[] to = new short[2];
		if (auxBytes == null)
			return;
		getText(auxBytes[0], to, null, false);
		from[0] += bounds[6] + 3 + 3;
		from[1] += bounds[7] + 1 + 2;
		to[0] += bounds[6] + 3 + 3;
		to[1] += bounds[7] + 1 + 2;
		// dotted line between the two entries, with one larger marker moving along it
		short[] dn = new short[2];
		int sub2 = 8;
		int xDiff = from[0] * 100 - to[0] * 100;
		int yDiff = from[1] * 100 - to[1] * 100;
		xDiff /= sub2;
		yDiff /= sub2;
		for (int i = 0; i < sub2; i++) {
			dn[0] = (short) (((from[0]) - (i * (xDiff / 100)) - (i * (xDiff % 100) / 100))
					- ((Math.abs(xDiff) % 100 * i) % 100 < 50 ? 0 : xDiff / Math.abs(xDiff)));
			dn[1] = (short) ((from[1]) - (i * (yDiff / 100)) - (i * (yDiff % 100) / 100)
					- ((Math.abs(yDiff) % 100 * i) % 100 < 50 ? 0 : yDiff / Math.abs(yDiff)));
			if (i == counter[0] / 4 % sub2) {
				graphics.setColor(PLAYER_COLORS[accessField(bounds[2], 1, null,
						false) - 1]);
				graphics.fillRect(dn[0] - 1, dn[1] - 1, 3, 3);
			} else {
				graphics.setColor(0xffffff);
				graphics.fillRect(dn[0], dn[1], 1, 1);
			}
		}
		int x1, y1;
		x1 = y1 = 0;
		view.drawFrame(graphics, x1 + 4, y1 + 156, GameCanvas.screenWidth - 8,
				GameCanvas.screenHeight - 162, 0, 1, view.uiLayer);
		GameCanvas.drawShadowText(getText(bounds[2], null, null, true), x1 + 8,
				y1 + 160, graphics, 14605532, 0);
		GameCanvas.drawShadowText(getText(auxBytes[0], null, null, true), x1 + GameCanvas.screenWidth - 8
						- view.font.stringWidth(getText(auxBytes[0], null, null, true)),
				y1 + 160, graphics, 14605532, 0);
		y1 += 156 + (view.font.getHeight() + 10);
		for (int i = x1, b = GameCanvas.screenWidth - 8 - 10; i < b; i += 10) {
			if (auxShorts[0] == i / 10)
				view.drawLayerSprite(graphics, view.uiLayer, x1 + 8 + i, y1, 2, 6, null);
			else
				view.drawLayerSprite(graphics, view.uiLayer, x1 + 8 + i, y1, 2, 4, null);
		}
	}

	private void drawGridPanel(Graphics graphics) {
		int i = 1;
		drawIconRow(graphics, new byte[]{}, (short) i, (short) 32);
		view.drawFrame(graphics, 7, 30, 162, 149, -1, 2,
				sprites);
		drawGrid(graphics, 11, 34, 154, 141, grid, auxShortsA[0],
				auxShortsA[1], cursorData, true);
	}

	private void drawOptions(Graphics graphics) {
		int i = 1;
		drawIconRow(graphics, new byte[]{}, (short) i, (short) 0);
		drawBadge(graphics, 148, GameCanvas.screenWidth / 2 - 16, 36,
				-2, true);
		final int selIndex = packedByte(3, 0, false);
		int x = (GameCanvas.screenWidth - 144) / 2;
		for (int idx = 0; idx < 5; idx++) {
			int xOff = idx / 3 * 74;
			int yOff = 51 + 36 + idx % 3 * 22;
			GameCanvas.drawShadowText(view.lookupString(view.strings[9], idx), x + xOff, yOff, graphics,
					(idx == selIndex ? 14605532 : 9737364), 0);
			xOff += 42 + 3;
			view.drawLayerSprite(graphics, view.uiLayer, x + xOff, yOff, 2,
					idx == selIndex ? 7 : 5, null);
			xOff += 2;
			switch (idx) {
				case 0:
					view.drawNumber(graphics, x + xOff, yOff, "" + (count >> 15 & 0x07) + "", false, null);
					break;
				case 1:
					view.drawNumber(graphics, x + xOff, yOff, "" + (count >> 12 & 0x07) + "", false, null);
					break;
				case 2:
					view.drawNumber(graphics, x + xOff + 12 + 10, yOff, "" + (count >> 8 & 0x0F) + "",
							true, null);
					break;
				case 3:
					view.drawNumber(graphics, x + xOff, yOff, "" + (count >> 4 & 0x0F) + "", false, null);
					break;
				case 4:
					view.drawNumber(graphics, x + xOff, yOff, "" + (count >> 0 & 0x0F) + "", false, null);
					break;
			}
			xOff += 10 + 2;
			if (idx == 2)
				xOff += 10 + 2;
			view.drawLayerSprite(graphics, view.uiLayer, x + xOff, yOff, 2, idx == selIndex ? 6 : 4,
					null);
		}
		int xOff = 0;
		GameCanvas.drawShadowText(view.lookupString(view.strings[9], 5), x + xOff,
				153, graphics,
				5 == selIndex ? 14605532 : 9737364, 0);
		xOff += 34;
		view.drawTextBox(x + xOff, 153, 48, graphics, labels[0], false, 3, null, sprites);
		xOff = GameCanvas.screenWidth - 12 - 2;
		view.drawLabel(xOff, 153, graphics,
				5 == selIndex ? 2 : 3, (short) 128, true, null);
	}

	private void drawKeypad(Graphics graphics) {
		int i = 1;
		drawIconRow(graphics, new byte[]{}, (short) i, (short) 64);
		byte c = 16;
		int sx = 20;
		int sy = 31;
		for (int a = 0; a < c - 1; a++) {
			fieldValue(148, 28 + a, null, false);
			view.drawTextBox(sx + a % 3 * 53, sy + a / 3 * 25, 32, graphics,
					view.lookupString(view.strings[0xb], a), false, 6 - fieldValue(148,
							12 + a, null, false), null, view.uiLayer);
		}
		view.drawTextBox(sx + 53, sy + (c - 1) / 3 * 25, 32, graphics,
				view.lookupString(view.strings[0xb], c - 1), false, 6 - fieldValue(148,
						27, null, false), null, view.uiLayer);
	}

	private void drawSummary2(Graphics graphics) {
		int i = 1;
		drawIconRow(graphics, new byte[]{}, (short) i, (short) 0);
		int selIndex = packedByte(3, 0, false);
		for (int count = 0; count < 3; count++) {
			GameCanvas.drawShadowText(view.lookupString(view.strings[12], 3 + count), 12 + 14,
					48 + count * 32, graphics,
					selIndex == count ? 14605532 : 9737364, 0);
			if (count == 0) {
				view.drawLayerSprite(graphics, view.uiLayer, 10 + GameCanvas.screenWidth / 2,
						48 + count * 32, 2,
						selIndex == count ? 7 : 5, null);
				GameCanvas.drawShadowText(
						view.lookupString(view.strings[13],
								fieldValue(148, 4, null, false)
										- 1),
						15 + 16 + GameCanvas.screenWidth / 2
								- view.font.stringWidth(view.lookupString(view.strings[13],
								fieldValue(148, 4, null, false)
										- 1)) / 2, 48 + count * 32, graphics,
						selIndex == count ? 14605532 : 9737364, 0);
				view.drawLayerSprite(graphics, view.uiLayer, 20 + 32 + GameCanvas.screenWidth / 2,
						48 + count * 32, 2,
						selIndex == count ? 6 : 4, null);
			} else {
				view.drawLayerSprite(graphics, sprites, 10 + GameCanvas.screenWidth / 2,
						48 + count * 32, 7,
						selIndex == count ? 3 : 1, null);
				GameCanvas.drawShadowText(
						"" + fieldValue(148, 4 + count, null, false),
						15 + 16 + GameCanvas.screenWidth / 2
								- view.font.stringWidth(
								"" + fieldValue(148, 4 + count, null, false)) / 2,
						48 + count * 32, graphics,
						selIndex == count ? 14605532 : 9737364, 0);
				view.drawLayerSprite(graphics, sprites, 20 + 32 + GameCanvas.screenWidth / 2,
						48 + count * 32, 7,
						selIndex == count ? 4 : 2, null);
			}
		}
		GameCanvas.drawShadowText("", 12 + 14, 144,
				graphics, 14605532, 0);
		view.drawFrame(graphics, 10 + GameCanvas.screenWidth / 2,
				144, 48, 0, -1, 3, sprites);
		view.drawNumber(graphics, GameCanvas.screenWidth / 2 + 56,
				146, ""
						+ counter[2] + "", true, null);
	}

	private void drawLetters(Graphics graphics) {
		int i = 1;
		drawIconRow(graphics, new byte[]{}, (short) i, (short) 64);
		byte c = 16;
		int sx = 20;
		int sy = 31;
		for (int a = 0; a < c - 1; a++) {
			fieldValue(148, 28 + a, null, false);
			view.drawTextBox(sx + a % 3 * 53, sy + a / 3 * 25, 32, graphics,
					view.lookupString(view.strings[10], a), false, 6 - fieldValue(148,
							28 + a, null, false), null, view.uiLayer);
		}
		view.drawTextBox(sx + 53, sy + (c - 1) / 3 * 25, 32, graphics,
				view.lookupString(view.strings[10], c - 1), false, 6 - fieldValue(148,
						43, null, false), null, view.uiLayer);
	}
}
