/*
 * Holds one battle unit's grid cell, destination, animation state and stats, draws it relative to
 * the map scroll and advances it each tick. The state array packs the cell (0-1), the destination
 * (2-3), the frame index (6), the frame group (7, negative when hidden or destroyed), the
 * direction (9) and the action (10). When an animation cycle ends, update either moves the unit
 * one path step, settles it into idle or handles its defeat. These steps write occupancy bits into
 * the shared map grid. init places and hides the unit, and setAction then picks the group that
 * makes it drawable.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class Unit
{
	/**
	 * Last result of checkVisible; a change in it requests a redraw.
	 */
	protected boolean visible;
	//状态值暂存
	int[] values = new int[10];
	byte facing = 0;
	byte[] state = new byte[16];
	protected int[][] frames;
	protected int[] altFrames;
	protected int speed;
	protected short[] offset = new short[2];
	String name;
	/**
	 * team[0] picks the badge and, when it equals team[1], shows the HP bar; team[1] is passed to
	 * path finding and matched by the group switch to idle in update.
	 */
	short[] team = new short[2];
	/**
	 * Slots 0 and 1 are bit sets read by drawInfo, findBit and toBits; slot 2 is hit points.
	 */
	short[] attributes = new short[3];
	private BattleMap game;

	/**
	 * v may hold at most ten entries and attrs at least three; state slots 7 and 8 start at -1, so
	 * the unit is hidden until init and setAction run.
	 */
	public Unit(BattleMap m, short t, String n, int[] v, short[] attrs)
	{
		game = m;
		team[0] = team[1] = t;
		name = n;
		for(int i = 0; i < v.length; i++)
			values[i] = v[i];
		for(int i = 0; i < attributes.length; i++)
			attributes[i] = attrs[i];
		values[6 + 2] = values[4];
		values[6 + 3] = values[5];
		state[6 + 1] = -1;
		state[6 + 2] = -1;
	}

	final void paint(Graphics g, short[] clip)
	{
		if(state[6 + 1] < 0)
			return;
		int x = offset[0] + game.game.bounds[4 + 2];
		int y = offset[1] + game.game.bounds[4 + 3];
		// The frame index is clamped to the group's last frame, since state[6] can run up to the
		// longer overlay length.
		game.view.drawSpriteGroup(g, frames[state[6 +
							1]], x, y, Math.min(state[
							6], frames[state[6 + 1]].
							length - 1), -1, clip, values[2] - 1 == game.phase ? game.view.images.length - 1 : -1);
		if(team[0] == team[1])
		{ //hp bar
			g.setColor(0x000000);
			g.fillRect(x - 12, y - 28, 24, 4);
			if(attributes[2] > 5000)
				g.setColor(0x0000FF);
			else if(attributes[2] > 2000)
				g.setColor(0x00FF1E);
			else if(attributes[2] > 1000)
				g.setColor(0xFFFC00);
			else
				g.setColor(0xF30B02);
			// Groups 10 and 11 are setAction's group 5 (both facing pairs), the one update sets on
			// arrival and after actions; the bar turns grey there.
			if(state[6 + 1] == 2 * 5 ||
					state[6 + 1] == 2 * 5 + 1)
				g.setColor(0x737373);
			// The width scales 10000 HP to 22 pixels, e.g. 5000 HP gives 11.
			g.fillRect(x - 11, y - 27, attributes[2] * 22 / 10000, 2);
		}
	}

	final void paintOverlay(Graphics g, short[] clip)
	{
		if(altFrames != null)
			game.view.drawSpriteGroup(g, altFrames, offset[0] +
					game.game.bounds[4 + 2], offset[1] +
					game.game.bounds[4 + 3], Math.min(
							state[6], altFrames.length -
							1), -1, clip, -1);
	}

	final void drawInfo(Graphics g, int x, int y, int i)
	{
		switch(i)
		{
		case 0:
			game.game.drawBadge(g, team[0], x, y, -2, team[0] ==
					148);
			break;
		case 1: //name text
			GameCanvas.drawShadowText(name, x, y, g, 0xDEDCDC, 0);
			break;
		case 2:
			// Row 2 shows label 0 followed by a string looked up from values[0].
			GameCanvas.drawShadowText(game.view.lineAt(game.view.
					strings[12], i - 2) + game.game.getString(
					game.game.tableValue(values[i - 2], 0, false)),
					x, y, g, 0xDEDCDC, 0);
			break;
		case 3:
		case 4:
		case 6:
		case 7:
			GameCanvas.drawShadowText(game.view.lineAt(game.view.
					strings[12], i - 2) + values[i - 2],
					x, y, g, 0xDEDCDC, 0);
			break;
		// The label comes from strings[13], indexed by values[3] minus one, instead of a number.
		case 5:
			GameCanvas.drawShadowText(game.view.lineAt(game.view.
					strings[13], values[i - 2] - 1),
					x, y, g, 0xDEDCDC, 0);
			break;
		case 8:
		case 9:
			GameCanvas.drawShadowText(game.view.lineAt(game.view.
					strings[12], i - 1) + values[i - 2],
					x, y, g, 0xDEDCDC, 0);
			break;
		case 10: //current hp
			GameCanvas.drawShadowText(game.view.lineAt(game.view.
					strings[12], 6) + attributes[2],
					x, y, g, 0xDEDCDC, 0);
			break;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
			// Rows 11 to 27 each test one bit of attributes[0], row 11 the lowest, and show its
			// label only if that bit is set; rows 28 to 44 do the same for attributes[1].
			if(((int)attributes[0] >> (i - 11) & 1) == 1)
				GameCanvas.drawShadowText(game.view.lineAt(game.
						view.strings[11], i - 11), x, y, g,
						0xDEDCDC, 0);
			break;
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
			if(((int)attributes[1] >> (i - 28) & 1) == 1)
				GameCanvas.drawShadowText(game.view.lineAt(game.
						view.strings[10], i - 28), x, y, g,
						0xDEDCDC, 0);
			break;
		}
	}

	final int getValue(int kind)
	{
		if(kind < 2) //screen y offset
			return offset[1];
		// Cell-based key: 100 plus 100 per row minus the column, e.g. cell (3,2) gives 297.
		return 100 + state[1] * 100 - state[0];
	}

	/**
	 * Bits are scanned from bit 15 down, and i counts from 0 at bit 15; e.g. 0x5000 with amount 2
	 * returns 3, and fewer set bits than amount returns -1.
	 */
	protected final byte findBit(int index, int amount)
	{
		int count = 0;
		for(int i = 0; i < 16; i++)
			if(((int)attributes[index] >> (15 - i) & 1) == 1)
				if(++count == amount)
					return (byte)i; //bit found
		return -1;
	}

	/**
	 * Same order as findBit: bits[0] is bit 15.
	 */
	protected final byte[] toBits(int index)
	{
		byte[] bits = new byte[16]; //bits buffer
		for(int i = 0; i < bits.length; i++)
			bits[i] = (byte)(((int)attributes[index]
					>> (15 - i)) & 1); //get bits
		return bits;
	}

	/**
	 * Hidden, action 4 or non-positive HP all count as dead.
	 */
	final boolean isDead()
	{
		if(state[6 + 1] < 0)
			return true;
		if(state[6 + 4] == 4)
			return true;
		if(attributes[2] <= 0)
			return true;
		return false;
	}

	final boolean checkVisible(short[] clip)
	{
		boolean inView = state[6 + 1] >= 0 || frames == null;
		if(inView)
			if(frames == null)
				inView = state[0] >= game.game.bounds	[
								4 - 2] - 1 &&
					state[0] < game.game.bounds[4] + 1 &&
					state[1] >= game.game.bounds	[
							4 - 1] - 1 &&
					state[1] < game.game.bounds[4 +
							1] + 1;
			else
			{
				// Otherwise the current frame's box, placed as paint places it, is tested against
				// the clip.
				short[] bounds = { 0, 0, 0, 0 }; //bounding box of the current frame
				int x = offset[0] + game.game.bounds[4 +
								2];
				int y = offset[1] + game.game.bounds[4 +
								2 + 1];
				int[] f = frames[state[6 + 1]];
				int i = Math.min(state[6], f.length - 1);
				game.view.unionBounds(x, y, f[i], bounds, -1);
				inView = GameCanvas.intersects(clip, bounds);
			}
		// Only a change of visibility sets redraw bit 2.
		if(visible != inView)
		{
			game.game.redrawFlags |= 1 << 2;
			visible = inView;
		}
		return inView;
	}

	final boolean update()
	{
		boolean completedFrame = false; //single frame anim. completed
		if(state[6 + 1] >= 0 && frames != null)
		{ //anims
			// Zero HP or a negative values[6] removes the unit at once: its occupancy bit (field
			// 13) is cleared, and a group of -2 stops painting and animation.
			if(attributes[2] <= 0 || values[2 + 4] < 0)
			{
				game.game.setBits(state[0],
					state[1], 6 + 7, 0);
				state[6 + 1] = -2; //destroy
				game.applyActionFlags(this, 0x80, 0, facing);
				return false;
			}
			int i;
			// The low nibble of speed is a divisor: below 2 advances every tick, otherwise only
			// when counter[0] divides evenly.
			if((i = speed & 0x0F) < 2 || game.game.counter[0] % i == 0)
			{
				// A cycle lasts as long as the longer of the group and the overlay; wrapping to 0
				// marks it complete, which drives the action cases below.
				i = frames[state[6 + 1]].length;
				if(altFrames != null && i < altFrames.length)
					i = altFrames.length;
				if(state[6] + 1 < i)
					state[6]++;
				else
				{
					state[6] = 0;
					completedFrame = true;
				}
				game.game.redrawFlags |= (1 << 0);
			}
		}
		switch(state[6 + 4])
		{
		case 1:
		{
			if(completedFrame)
			{
				// Walking acts only between cycles: at the destination the unit switches to action
				// 5, group 5 and marks its cell occupied.
				if(state[0] == state[2] && state[1] == state[3])
				{
					setAction(state[6 + 3], 4 + 1, 4 + 1, null);
					game.game.setBits(state[0],
						state[1], 6 + 7, 1);
				} //reached destination
				else
				{ //compute next position
					byte[] path = game.findPath(state[0],
						state[1], state[2], state[3],
						values[3], 6, 0, team[1]);
					// Fields 14 and 15 travel with the unit to the next cell, and occupancy moves
					// from the old cell to the new one.
					game.game.setBits(path[0],
						path[1], 6 + 8,
						game.game.cellField(state[0],
							state[1], 6 + 8));
					game.game.setBits(path[0],
						path[1], 6 + 9,
						game.game.cellField(state[0],
							state[1], 6 + 9));
					game.game.setBits(path[0],
						path[1], 6 + 7, 1);
					game.game.setBits(state[0],
						state[1], 6 + 7, 0);
					int x = state[0] - path[0];
					int y = state[1] - path[1];
					state[0] = path[0];
					state[1] = path[1];
					game.game.computePosition(state[0],
						state[1], offset); //move
					// The direction comes from the step, and y is checked last so it wins. E.g. a
					// step from (4,5) to (3,5) gives x=1 and direction 3, and setAction then picks
					// group 0.
					if(x > 0)
						state[6 + 3] = 3;
					if(x < 0)
						state[6 + 3] = 1;
					if(y > 0)
						state[6 + 3] = 2;
					if(y < 0)
						state[6 + 3] = 0;
					setAction(state[6 + 3], 1, 0,
							null);
				}
			}
			break;
		}
		case 2:
		case 7:
		{
			if(completedFrame)
			{
				setAction(state[6 + 3], 4 + 1,
						4 + 1, null);
				// When team[0] differs from team[1], shown units in either list whose team[0]
				// equals this unit's team[1] also go to action 5 with this facing, skipping those
				// already in it.
				if(team[0] != team[1])
				{
					for(int j = 0; j < game.playerUnits.size(); j++)
					{
						Unit u;
						if((u = (Unit)game.playerUnits.
								elementAt(j)
								).state[6 + 1] >=
								0 && u.state[6 +
								4] != 4 + 1 && u.team[
									0] ==
								team[1])
							u.setAction(
							state[6 + 3], 4 +
							1, 4 +
							1, null);
					}
					for(int j = 0; j < game.enemyUnits.size(); j++)
					{
						Unit u;
						if((u = (Unit)game.enemyUnits.
								elementAt(j)
								).state[6 + 1] >=
								0 && u.state[6 +
								4] != 4 + 1 && u.team[
									0] ==
								team[1])
							u.setAction(
							state[6 + 3], 4 +
							1, 4 +
							1, null);
					}
				}
			}
			break;
		}
		case 4:
		{
			state[6 + 1] = -2; //destroy
			game.applyActionFlags(this, 0x80, 0, facing);
			break;
		}
		case 6:
		{
			if(completedFrame)
			{
				// Defeated after the hit cycle: shows a text built from the name, clears occupancy
				// and sets action 4, which the next update turns into destruction.
				if(attributes[2] <= 0)
				{
					game.view.showText(name + "\u88ab\u51fb\u6563",
						null, BattleMap.MESSAGE_DELAY);
					game.game.setBits(state[0],
						state[1], 6 + 7, 0);
					setAction(state[6 + 3], 4 + (
						2 - 2), 2, null);
					break;
				}
				// Otherwise the unit returns to action 0, group 0.
				setAction(state[6 + 3], 0, 0, null);
			}
			break;
		}
		}
		return false;
	}

	final void setAction(int dir, int action, int group, int[] alt)
	{
		// A dir above 3 picks a random one of 0 to 3.
		if(dir > 3)
			dir = game.game.nextRandom(4); //random direction
		state[6 + 3] = (byte)dir;
		state[6 + 4] = (byte)action;
		altFrames = alt;
		state[6] = 0;
		// Each group has two frame sets: directions 0 and 1 use group*2+1, and 2 and 3 use
		// group*2; e.g. group 5 with dir 3 gives 10.
		state[6 + 1] = (byte)(group * 2 + 1 - (dir / 2));
	}

	final void init(int x, int y, int[][] frames, int speed)
	{
		// The destination starts equal to the cell.
		state[2] = state[0] = (byte)x;
		state[3] = state[1] = (byte)y;
		visible = false;
		altFrames = null;
		game.game.computePosition(state[2], state[3], offset); //update screen position
		// Hidden until setAction chooses a group.
		state[6 + 1] = -1;
		this.speed = speed;
		this.frames = frames;
	}
}
