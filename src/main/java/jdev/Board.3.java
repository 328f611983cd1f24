package jdev;

public final class Board {
	protected GameCanvas view;
	byte[] cellFlags;
	int count;
	short[] state;
	short[] items;
	byte[] buffer;
	boolean moved;
	byte direction;
	static final short DEFAULT_SIZE;
	int[] counters;
	protected boolean busy;
	protected byte redrawFlags;
	protected short[] bounds;
	protected byte mode = 0;
	byte[] extraData;
	byte[] bytes;
	int[][] grid2;
	private boolean bExit;

	// Switches the sub-state flag in state[6] and forces a full redraw.
	private void resetPhase(int phase, int step) {
		// setupMode runs only when leaving a nonzero sub-state, not on every call with phase 0.
		if(phase == 0 && this.state[6] != 0) {
			this.state[6] = 0;
			this.setupMode(step);
		}

		if(phase == 1 && this.state[6] == 0) {
			this.state[6] = 1;
		}

		// 127 sets all seven low flags, even when the phase did not change.
		this.redrawFlags = 127;
	}

	// Handles keys while moving the cursor over the board.
	private void handleMoveKey(int key) {
		this.playTrack(0);
		// If the direction without its sign does not match the current slot plus one, the key is
		// not handled. The direction is negated, step 9 runs, and the input stays uncleared.
		if(Math.abs(this.direction) != this.getIndex(1, 0, false) + 1) {
			this.direction = (byte)(-this.direction);
			this.runStep(9, -1);
		} else {
			this.redrawFlags |= 1;
			boolean flag = false;
			int value = this.getIndex(3, 0, false);
			switch(key) {
			case -7:
				// state[4] selects cursor movement when 0 and changes index 3 when 1.
				this.state[4] = (short)((this.state[4] + 1) % 2);
				this.redrawFlags = 127;
				break;
			case -6:
			case -5:
			case 53:
				if(this.direction == this.getInt(this.bounds[2], 1, null, false)) {
					this.bounds[4] = (short)value;
					this.runStep(10, -1);
				} else {
					this.redrawFlags = 127;
					this.bounds[3] = (short)((this.bounds[3] + 1) % 2);
					// moved holds when the cell's value minus one equals the current slot, or
					// otherwise when its flag is positive.
					this.moved = this.getInt(this.bounds[2], 1, null, false) - 1 == this.getIndex(1, 0, false);
					if(!this.moved) {
						this.moved = (this.cellFlags[this.bounds[2]] > 0);
					}

					this.view.clearInput();
				}
				break;
			case -4:
			case 54:
				if(this.state[4] == 0) {
					if(this.bounds[3] == 0) {
						this.bounds[2] = (short)this.findNearestHeir(this.bounds[2], 1);
						flag = true;
					}
				} else {
					// Left and right switch pairs by two, wrapping within 0..3. For example, 3
					// becomes 5 and then 1.
					value += 2;
					if(value > 3) {
						value -= 4;
					}

					this.getIndex(3, value, true);
					this.redrawFlags |= 2;
				}
				break;
			case -3:
			case 52:
				if(this.state[4] == 0) {
					if(this.bounds[3] == 0) {
						this.bounds[2] = (short)this.findNearestHeir(this.bounds[2], 3);
						flag = true;
					}
				} else {
					value -= 2;
					if(value < 0) {
						value += 4;
					}

					this.getIndex(3, value, true);
					this.redrawFlags |= 2;
				}
				break;
			case -2:
			case 56:
				if(this.state[4] == 0) {
					if(this.bounds[3] == 0) {
						this.bounds[2] = (short)this.findNearestHeir(this.bounds[2], 0);
						flag = true;
					}
				} else {
					// Up and down toggle within the pairs {0,1} and {2,3}: 0 goes to 1, 1 to 0, 2
					// to 3 and 3 to 2.
					++value;
					if(value > 3) {
						value = 2;
					} else if(value == 2) {
						value = 0;
					}

					this.getIndex(3, value, true);
					this.redrawFlags |= 2;
				}
				break;
			case -1:
			case 50:
				if(this.state[4] == 0) {
					if(this.bounds[3] == 0) {
						this.bounds[2] = (short)this.findNearestHeir(this.bounds[2], 2);
						flag = true;
					}
				} else {
					// This gives the same in-pair toggle as the up key.
					--value;
					if(value < 0) {
						value = 1;
					} else if(value == 1) {
						value = 3;
					}

					this.getIndex(3, value, true);
					this.redrawFlags |= 2;
				}
				break;
			case 42:
				this.runStep(8, this.bounds[2]);
				// state[5] records the step that the back key in the select and grid handlers runs
				// again.
				this.state[5] = 9;
				break;
			default:
				break;
			}

			if(this.bounds[3] == 0) {
				if(flag) {
					short[] temp = new short[4];
					this.getText(this.bounds[2], temp, null, false);
					this.bounds[0] = temp[0];
					this.bounds[1] = temp[1];
					// The cell box is 12 by 10 after the shift by bounds[6] and bounds[7]. A view
					// from 0 to 200 wide gives an inner band from 50 to 150.
					temp[0] += this.bounds[6];
					temp[1] += this.bounds[7];
					temp[2] = (short)(temp[0] + 12);
					temp[3] = (short)(temp[1] + 10);
					// Inner half of the visible area; scroll only when the cursor leaves it.
					short[] rect = new short[]{(short)(this.state[0] + (this.state[2] - this.state[0]) / 4), (short)(this.state[1] + (this.state[3] - this.state[1]) / 4), (short)(this.state[2] - (this.state[2] - this.state[0]) / 4), (short)(this.state[3] - (this.state[3] - this.state[1]) / 4)};
					if(!GameCanvas.intersects(rect, temp)) {
						this.clampView(this.bounds[0], this.bounds[1], false, false, this.state);
					}
				}

				this.redrawFlags |= 1;
			}

			// A key of 0 means no input, so nothing is cleared.
			if(key != 0) {
				this.view.clearInput();
			}

		}
	}

	private void handleSelectKey(int key) {
		switch(key) {
		case -6:
			this.runStep(this.state[5], -1);
			this.redrawFlags = 127;
			break;
		case -4:
		case 54:
			if(this.state[3] == 2) {
				if(this.state[6] == 1) {
					this.items[0]++;
					// The index stops two below the extraData length. With a length of 5 it stops
					// at 3.
					if(this.items[0] > this.extraData.length - 2) {
						this.items[0] = (short)(this.extraData.length - 2);
					}
				} else {
					// The first right press only enters the sub-state and does not advance the
					// index.
					this.state[6] = 1;
				}

				this.redrawFlags |= 1;
			}
			break;
		case -3:
		case 52:
			if(this.state[3] == 2) {
				if(this.state[6] == 1) {
					this.items[0]--;
					// Stepping left past the first item also leaves the sub-state, so a later
					// right press must re-enter it before counting.
					if(this.items[0] < 0) {
						this.items[0] = 0;
						this.state[6] = 0;
					}
				}

				this.redrawFlags |= 1;
			}
			break;
		case -2:
		case 56:
			if(this.state[3] == 2 && this.state[6] == 1) {
				this.items[1]++;
				// When grid2 is empty the upper bound is -1, so the index falls back to 0.
				if(this.items[1] > this.grid2.length - 1) {
					this.items[1] = (short)(this.grid2.length - 1);
					if(this.items[1] < 0) {
						this.items[1] = 0;
					}
				}
			} else {
				this.state[3]++;
				if(this.state[3] > 2) {
					this.state[3] = 0;
				}
			}

			this.redrawFlags |= 1;
			break;
		case -1:
		case 50:
			if(this.state[3] == 2 && this.state[6] == 1) {
				this.items[1]--;
				if(this.items[1] < 0) {
					this.items[1] = 0;
				}
			} else {
				this.state[3]--;
				if(this.state[3] < 0) {
					this.state[3] = 2;
				}
			}

			this.redrawFlags |= 1;
			break;
		default:
			break;
		}

		if(key != 0) {
			this.view.clearInput();
		}

	}

	private void handleOptionKey(int key) {
		int value = this.getIndex(3, 0, false);
		switch(key) {
		case -7:
			this.runStep(7, -1);
			this.state[4] = 148;
			this.state[5] = 1;
			this.redrawFlags = 127;
			break;
		case -6:
			this.bExit = true;
			this.runStep(9, -1);
			break;
		case -5:
		case 53:
			// Option indices do not map to steps in order: index 1 runs step 4 and index 2 runs
			// step 3.
			switch(value) {
			case 0:
				this.runStep(2, -1);
				break;
			case 1:
				this.runStep(4, -1);
				break;
			case 2:
				this.runStep(3, -1);
				break;
			case 3:
				this.runStep(5, -1);
				break;
			case 4:
				this.runStep(6, -1);
				break;
			default:
				break;
			}
			break;
		case -2:
		case 56:
			++value;
			if(value > 4) {
				value = 0;
			}

			this.getIndex(3, value, true);
			this.redrawFlags |= 1;
			break;
		case -1:
		case 50:
			--value;
			if(value < 0) {
				value = 4;
			}

			this.getIndex(3, value, true);
			this.redrawFlags |= 1;
			break;
		default:
			break;
		}

		if(key != 0) {
			this.view.clearInput();
		}

	}

	// Moves through a 2x3 slot grid: left/right jump by three, up/down wrap within a column.
	private void handleSlotKey(int key) {
		int value = this.getIndex(1, 0, false);
		switch(key) {
		case -7:
			this.runStep(1, -1);
			break;
		case -6:
		case -5:
		case 53:
			this.bExit = true;
			this.runStep(9, -1);
			break;
		case -4:
		case 54:
			// This moves to the other column with a wrap of six. For example, 4 becomes 7 and then
			// 1.
			value += 3;
			if(value > 5) {
				this.getIndex(1, value - 6, true);
			} else {
				this.getIndex(1, value, true);
			}

			this.redrawFlags |= 1;
			break;
		case -3:
		case 52:
			value -= 3;
			if(value < 0) {
				this.getIndex(1, value + 6, true);
			} else {
				this.getIndex(1, value, true);
			}

			this.redrawFlags |= 1;
			break;
		case -2:
		case 56:
			// This wraps inside a column, so 2 goes to 0 and 5 goes to 3. The down key does the
			// reverse.
			++value;
			if(value > 5) {
				this.getIndex(1, 3, true);
			} else if(value == 3) {
				this.getIndex(1, 0, true);
			} else {
				this.getIndex(1, value, true);
			}

			this.redrawFlags |= 1;
			break;
		case -1:
		case 50:
			--value;
			if(value == 2) {
				this.getIndex(1, 5, true);
			} else if(value < 0) {
				this.getIndex(1, 2, true);
			} else {
				this.getIndex(1, value, true);
			}

			this.redrawFlags |= 1;
			break;
		default:
			break;
		}

		if(key != 0) {
			this.view.clearInput();
		}

	}

	private void handleGridKey(int key) {
		int value = this.getIndex(3, 0, false);
		switch(key) {
		case -6:
			this.runStep(this.state[5], -1);
			this.redrawFlags = 127;
			break;
		case -4:
		case 54:
			// Right jumps eight ahead, and any result of 16 or more lands on 12. So both 8 and 12
			// end at 12.
			value += 8;
			if(value >= 16) {
				value = 12;
			}

			this.getIndex(3, value, true);
			this.redrawFlags |= 1;
			break;
		case -3:
		case 52:
			value -= 8;
			if(value < 0) {
				value = 0;
			}

			this.getIndex(3, value, true);
			this.redrawFlags |= 1;
			break;
		case -2:
		case 56:
			// Cycling state[3] over 0..3 also resets index 3 to 0.
			++this.state[3];
			this.getIndex(3, 0, true);
			if(this.state[3] > 3) {
				this.state[3] = 0;
			}

			this.redrawFlags |= 1;
			break;
		case -1:
		case 50:
			--this.state[3];
			this.getIndex(3, 0, true);
			if(this.state[3] < 0) {
				this.state[3] = 3;
			}

			this.redrawFlags |= 1;
			break;
		default:
			break;
		}

		if(key != 0) {
			this.view.clearInput();
		}

	}
}
