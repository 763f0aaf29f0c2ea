/*
 * Walks a cursor through two slot tables, cellWidths and altLines, as a small state machine with
 * states 901, 902 and 907, then acts on where it lands. search sets the state from the slot at the
 * given start and saves that starting state in the range fields. It then steps in the direction
 * chosen by mode until it reaches a flagged slot. It returns 0 on success, and -1 when the state
 * is unknown, the position goes negative or a slot pair repeats, restoring the saved state in the
 * last two cases. findRowOf backs the repeat check by scanning the pairs that search records in
 * candidates. applyOffset compares the live state with the saved one and either warns or
 * dispatches on the state.
 */
package app.screen;

import core.data.model.FormModel;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public abstract class FormCanvas extends Canvas {
	private FormModel model = null;
	private String modelPath = "/model.xml";
	private int cursorPos;
	/**
	 * Current state of the walk; search only handles 901, 902 and 907, and any other value in its
	 * loop ends the walk with -1.
	 */
	private int currentState = 902;
	/**
	 * Level used with altLines in state 907: 1 or 2 when a step sets it, or read from values[start
	 * + 3] at the start; it is 0 in the other states.
	 */
	private int depth = 0;
	/**
	 * Set with every state change: 21 or 23 for 901, and 28 or 30 for 902 and 907, picked by mode.
	 */
	private int rangeStep = 30;
	private int position = 0;
	/**
	 * Holds isFlagSet for the current slot; search's loop stops as soon as a step lands on a slot
	 * where it is true.
	 */
	private boolean debugMode = false;
	/**
	 * Array that position indexes: the array passed to search at first, then cellWidths or
	 * altLines after each step.
	 */
	private int[] currentPath;
	private int parseState;
	private String currentText;
	/**
	 * rangeMax through rangeSlots hold the state, depth, step, position, flag and array that
	 * search saves at its start and restores when the walk fails.
	 */
	private int rangeMax = 902;
	private int rangeMin = 0;
	private int rangeSpan = 30;
	private int rangeCursor = 0;
	private boolean rangeLocked = false;
	private int[] rangeSlots;
	/**
	 * Flat list of (slot value, next value) pairs visited by search, two Integers per pair; it is
	 * only non-null while search runs.
	 */
	private Vector candidates;
	/**
	 * Slot index to resume at in cellWidths after a detour into altLines; -1 means none.
	 */
	private int pendingIndex = -1;
	/**
	 * States 901 and 902 index cellWidths, while 907 indexes altLines.
	 */
	protected int[] cellWidths;
	protected int[] altLines;
	protected boolean paused2;
	protected boolean dirty3;
	protected boolean loading;
	protected boolean dirty4;
	protected boolean dirty5;
	protected boolean loaded;
	protected boolean enabled;
	private int bottomPadding = 8;
	private int leftPadding = 8;
	private int marginRight = 8;
	protected AnimationTask listener;
	/**
	 * Only warns when the live state, position and array still equal the snapshot search saved,
	 * for example after a failed search restored it; the array test is by reference. Otherwise 907
	 * pushes the position as a subroutine, and 901 or 902 navigate to it with offset; other states
	 * do nothing.
	 */
	private void applyOffset(int offset) {
		if ( rangeMax == this.currentState && rangeCursor == this.position &&
				this.rangeSlots == this.currentPath ) {
			this.showWarning();
			return;
		}
		if ( this.currentState == 907 )
			this.pushSubroutine(this.position);
		else if ( this.currentState == 902 || this.currentState == 901 )
			this.navigateTo(this.position, offset);
	}
	private int search(int[] values, int start, int mode) {
		this.candidates = new Vector();
		int result = 0;
		this.position = start;
		this.currentPath = values;
		// The start slot's value chooses the initial state; for 907 the depth comes from
		// values[start + 3], so the array must reach that far.
		if ( values[start] == 901 ) {
			this.currentState = 901;
			this.depth = 0;
			this.debugMode = this.isFlagSet(values, start);
			// Modes 1 and 2 pick different steps. Any other mode gets the mode 2 step here but
			// makes no move in the loop, so the first pass records the start slot and the second
			// finds it again, returning -1.
			switch ( mode ) {
			case 1: this.rangeStep = 21;
				break;
			case 2: this.rangeStep = 23;
				break;
			default: this.rangeStep = 23;
			}
		}
		else if ( values[start] == 902 ) {
			this.currentState = 902;
			this.depth = 0;
			this.debugMode = this.isFlagSet(values, start);
			switch ( mode ) {
			case 1: this.rangeStep = 28;
				break;
			case 2: this.rangeStep = 30;
				break;
			default: this.rangeStep = 30;
			}
		}
		else if ( values[start] == 907 ) {
			this.currentState = 907;
			this.depth = values[start + 3];
			this.debugMode = this.isFlagSet(values, start);
			switch ( mode ) {
			case 1: this.rangeStep = 28;
				break;
			case 2: this.rangeStep = 30;
				break;
			default: this.rangeStep = 30;
			}
		}
		else
			result = -1;
		// Remember the starting state so it can be restored when no new slot is reached.
		this.rangeMax = this.currentState;
		this.rangeMin = this.depth;
		this.rangeSpan = this.rangeStep;
		this.rangeCursor = this.position;
		this.rangeLocked = this.debugMode;
		this.rangeSlots = this.currentPath;
		// Cleared so the loop runs at least once even when the start slot is flagged; that flag is
		// kept in rangeLocked.
		this.debugMode = false;
		// Step until a flagged slot is reached or a slot repeats.
		while ( !this.debugMode && result == 0 ) {
			// ples and pos describe the slot before this step; the helpers below measure from it.
			int[] ples = this.currentPath;
			int pos = this.position;
			_block:
			{
				this.debugMode = false;
				switch ( this.currentState ) {
				case 901: {
					if ( mode == 2 ) {
						// Moving forward from 901 with a target tries the first depth-1 entry of
						// altLines, then the next cellWidths slot, and otherwise falls back to the
						// snapshot. Without a target only the next cellWidths slot is tried.
						if ( this.hasTarget(ples) ) {
							int slot = this.findColumnOf(-1, 1);
							if ( slot >= 0 ) {
								this.position = slot;
								this.currentPath = this.altLines;
								this.currentState = 907;
								this.depth = 1;
								this.rangeStep = 30;
								this.debugMode = this.isFlagSet(this.altLines, slot);
								break _block;
							}
							int level = this.nextSibling(pos);
							if ( level >= 0 ) {
								this.position = level;
								this.currentPath = this.cellWidths;
								this.currentState = 902;
								this.depth = 0;
								this.rangeStep = 30;
								this.debugMode = this.isFlagSet(this.cellWidths, level);
								break _block;
							}
							// Falling back puts the walk on the start slot again; if that slot was
							// flagged the loop ends there with 0, otherwise the next step starts
							// from it.
							this.position = this.rangeCursor;
							this.currentPath = this.rangeSlots;
							this.currentState = this.rangeMax;
							this.depth = this.rangeMin;
							this.rangeStep = this.rangeSpan;
							this.debugMode = this.rangeLocked;
							break _block;
						}
						int level = this.nextSibling(pos);
						if ( level > 0 ) {
							this.position = level;
							this.currentPath = this.cellWidths;
							this.currentState = 902;
							this.depth = 0;
							this.rangeStep = 30;
							this.debugMode = this.isFlagSet(this.cellWidths, level);
							break _block;
						}
						this.position = this.rangeCursor;
						this.currentPath = this.rangeSlots;
						this.currentState = this.rangeMax;
						this.depth = this.rangeMin;
						this.rangeStep = this.rangeSpan;
						this.debugMode = this.rangeLocked;
						break _block;
					}
					// Moving back from 901 first tries the previous cellWidths block before
					// cursorPos. With a target it then tries the depth-2 and depth-1 altLines
					// entries searched from length - 40, then the end-of-block slot, and otherwise
					// the snapshot.
					if ( mode == 1 ) {
						int level = this.findPreviousBlock(this.cursorPos);
						if ( level >= 0 ) {
							this.position = level;
							this.currentPath = this.cellWidths;
							this.currentState = 902;
							this.depth = 0;
							this.rangeStep = 28;
							this.debugMode = this.isFlagSet(this.cellWidths, level);
							break _block;
						}
						if ( this.hasTarget(ples) ) {
							int blockStart = this.findIndexOf(this.altLines.length - 40, 2);
							if ( blockStart >= 0 ) {
								this.position = blockStart;
								this.currentPath = this.altLines;
								this.currentState = 907;
								this.depth = 2;
								this.rangeStep = 28;
								this.debugMode = this.isFlagSet(this.altLines, blockStart);
								break _block;
							}
							int column = this.findColumnOf(this.altLines.length - 40, 1);
							if ( column >= 0 ) {
								this.position = column;
								this.currentPath = this.altLines;
								this.currentState = 907;
								this.depth = 1;
								this.rangeStep = 28;
								this.debugMode = this.isFlagSet(this.altLines, column);
								break _block;
							}
							int end = this.findEndOfBlock();
							if ( end >= 0 ) {
								this.position = end;
								this.currentPath = this.cellWidths;
								this.currentState = 902;
								this.depth = 0;
								this.rangeStep = 28;
								this.debugMode = this.isFlagSet(this.cellWidths, end);
								break _block;
							}
							this.position = this.rangeCursor;
							this.currentPath = this.rangeSlots;
							this.currentState = this.rangeMax;
							this.depth = this.rangeMin;
							this.rangeStep = this.rangeSpan;
							this.debugMode = this.rangeLocked;
							break _block;
						}
						// Without a target nothing moves, so the same slot is recorded twice and
						// the search ends with -1, at the latest on the next pass.
						break _block;
					}
					break _block;
				}
				// Going forward from 902 takes the next sibling directly when isInRange holds or
				// there is no target. Otherwise the walk detours into depth-2 altLines and keeps
				// the sibling in pendingIndex so the 907 branch can return to it.
				case 902: {
					if ( mode == 2 ) {
						int level = this.nextSibling(pos);
						if ( level >= 0 ) {
							if ( this.isInRange(pos, level) || !this.hasTarget(ples) ) {
								this.position = level;
								this.currentPath = this.cellWidths;
								this.currentState = 902;
								this.depth = 0;
								this.rangeStep = 30;
								this.debugMode = this.isFlagSet(this.cellWidths, level);
								break _block;
							}
							int slot = this.findColumnOf(-1, 2);
							if ( slot >= 0 ) {
								this.pendingIndex = level;
								this.position = slot;
								this.currentPath = this.altLines;
								this.currentState = 907;
								this.depth = 2;
								this.rangeStep = 30;
								this.debugMode = this.isFlagSet(this.altLines, slot);
								break _block;
							}
							this.position = level;
							this.currentPath = this.cellWidths;
							this.currentState = 902;
							this.depth = 0;
							this.rangeStep = 30;
							this.debugMode = this.isFlagSet(this.cellWidths, level);
							break _block;
						}
						// With no next sibling, a target leads into depth-2 altLines; otherwise
						// the walk wraps to slot 0 in state 901.
						if ( this.hasTarget(ples) ) {
							int slot = this.findColumnOf(-1, 2);
							if ( slot >= 0 ) {
								this.position = slot;
								this.currentPath = this.altLines;
								this.currentState = 907;
								this.depth = 2;
								this.rangeStep = 30;
								this.debugMode = this.isFlagSet(this.altLines, slot);
								break _block;
							}
							this.position = 0;
							this.currentPath = this.cellWidths;
							this.currentState = 901;
							this.depth = 0;
							this.rangeStep = 23;
							this.debugMode = this.isFlagSet(this.cellWidths, 0);
							break _block;
						}
						this.position = 0;
						this.currentPath = this.cellWidths;
						this.currentState = 901;
						this.depth = 0;
						this.rangeStep = 23;
						this.debugMode = this.isFlagSet(this.cellWidths, 0);
						break _block;
					}
					// Backward mirror using findPreviousBlock and depth 1. pendingIndex is set
					// before the altLines lookup, so it stays set even when no entry is found.
					if ( mode == 1 ) {
						int lev = this.findPreviousBlock(pos);
						if ( lev >= 0 ) {
							if ( this.isInRange(pos, lev) || !this.hasTarget(ples) ) {
								this.position = lev;
								this.currentPath = this.cellWidths;
								this.currentState = 902;
								this.depth = 0;
								this.rangeStep = 28;
								this.debugMode = this.isFlagSet(this.cellWidths, lev);
								break _block;
							}
							this.pendingIndex = lev;
							int slot = this.findColumnOf(-1, 1);
							if ( slot >= 0 ) {
								this.position = slot;
								this.currentPath = this.altLines;
								this.currentState = 907;
								this.depth = 1;
								this.rangeStep = 28;
								this.debugMode = this.isFlagSet(this.altLines, slot);
								break _block;
							}
							this.position = lev;
							this.currentPath = this.cellWidths;
							this.currentState = 902;
							this.depth = 0;
							this.rangeStep = 28;
							this.debugMode = this.isFlagSet(this.cellWidths, lev);
							break _block;
						}
						if ( this.hasTarget(ples) ) {
							int slot = this.findColumnOf(-1, 1);
							if ( slot >= 0 ) {
								this.position = slot;
								this.currentPath = this.altLines;
								this.currentState = 907;
								this.depth = 1;
								this.rangeStep = 28;
								this.debugMode = this.isFlagSet(this.altLines, slot);
								break _block;
							}
							// If findEndOfBlock returns a negative index, the pos >= 0 test below
							// ends the search with -1.
							int endIdx = this.findEndOfBlock();
							this.position = endIdx;
							this.currentPath = this.cellWidths;
							this.currentState = 902;
							this.depth = 0;
							this.rangeStep = 28;
							this.debugMode = this.isFlagSet(this.cellWidths, endIdx);
							break _block;
						}
						int endIdx = this.findEndOfBlock();
						this.position = endIdx;
						this.currentPath = this.cellWidths;
						this.currentState = 902;
						this.depth = 0;
						this.rangeStep = 28;
						this.debugMode = this.isFlagSet(this.cellWidths, endIdx);
						break _block;
					}
					break _block;
				}
				// Forward in 907 first tries the next altLines entry at the same depth after pos.
				case 907: {
					if ( mode == 2 ) {
						int level = this.findColumnOf(pos, this.depth);
						if ( level >= 0 ) {
							this.position = level;
							this.currentPath = this.altLines;
							this.currentState = 907;
							this.rangeStep = 30;
							this.debugMode = this.isFlagSet(this.altLines, level);
							break _block;
						}
						// Leaving depth 1 prefers cursorPos itself when it is positive, then
						// depth-2 altLines, then the next sibling, and otherwise wraps to slot 0
						// in 901.
						if ( this.depth == 1 ) {
							level = this.cursorPos > 0 ? this.cursorPos : this.nextSibling(this.cursorPos);
							if ( level >= 0 ) {
								this.position = level;
								this.currentPath = this.cellWidths;
								this.currentState = 902;
								this.depth = 0;
								this.rangeStep = 30;
								this.debugMode = this.isFlagSet(this.cellWidths, level);
								break _block;
							}
							int slot = this.findColumnOf(pos, 2);
							if ( slot >= 0 ) {
								this.position = slot;
								this.currentPath = this.altLines;
								this.currentState = 907;
								this.depth = 2;
								this.rangeStep = 30;
								this.debugMode = this.isFlagSet(this.altLines, slot);
								break _block;
							}
							level = this.nextSibling(this.cursorPos);
							if ( level >= 0 ) {
								this.position = level;
								this.currentPath = this.cellWidths;
								this.currentState = 902;
								this.depth = 0;
								this.rangeStep = 30;
								this.debugMode = this.isFlagSet(this.cellWidths, level);
								break _block;
							}
							this.position = 0;
							this.currentPath = this.cellWidths;
							this.currentState = 901;
							this.depth = 0;
							this.rangeStep = 23;
							this.debugMode = this.isFlagSet(this.cellWidths, 0);
							break _block;
						}
						// Leaving depth 2 returns to the next cellWidths slot after cursorPos,
						// adjusted by pendingIndex. If pendingIndex lies past that slot it is used
						// instead; if it is that slot, an unflagged slot is skipped. Example:
						// nextSibling gives 4 and pendingIndex is 6, so the walk resumes at 6.
						level = this.nextSibling(this.cursorPos);
						if ( level >= 0 && this.pendingIndex >= level ) {
							if ( this.pendingIndex == level ) {
								if ( !this.isFlagSet(this.cellWidths, level) ) {
									level = this.nextSibling(level);
								}
							}
							else
								level = this.pendingIndex;
						}
						// pendingIndex is consumed here whichever branch ran.
						this.pendingIndex = -1;
						if ( level >= 0 ) {
							this.position = level;
							this.currentPath = this.cellWidths;
							this.currentState = 902;
							this.depth = 0;
							this.rangeStep = 30;
							this.debugMode = this.isFlagSet(this.cellWidths, level);
							break _block;
						}
						this.position = 0;
						this.currentPath = this.cellWidths;
						this.currentState = 901;
						this.depth = 0;
						this.rangeStep = 23;
						this.debugMode = this.isFlagSet(this.cellWidths, 0);
						break _block;
					}
					// Backward in 907 tries the previous altLines entry at the same depth. At
					// depth 2 it then tries the first flagged cellWidths slot, a depth-1 entry and
					// the previous block, and otherwise slot 0 in 901.
					if ( mode == 1 ) {
						int level = this.findIndexOf(pos, this.depth);
						if ( level >= 0 ) {
							this.position = level;
							this.currentPath = this.altLines;
							this.currentState = 907;
							this.rangeStep = 28;
							this.debugMode = this.isFlagSet(this.altLines, level);
							break _block;
						}
						if ( this.depth == 2 ) {
							level = this.findFirstFlagged();
							if ( level >= 0 ) {
								this.position = level;
								this.currentPath = this.cellWidths;
								this.currentState = 902;
								this.depth = 0;
								this.rangeStep = 28;
								this.debugMode = this.isFlagSet(this.cellWidths, level);
								break _block;
							}
							int column = this.findIndexOf(pos, 1);
							if ( column >= 0 ) {
								this.position = column;
								this.currentPath = this.altLines;
								this.currentState = 907;
								this.depth = 1;
								this.rangeStep = 28;
								this.debugMode = this.isFlagSet(this.altLines, column);
								break _block;
							}
							int lev = this.findPreviousBlock(this.cursorPos);
							if ( lev >= 0 ) {
								this.position = lev;
								this.currentPath = this.cellWidths;
								this.currentState = 902;
								this.depth = 0;
								this.rangeStep = 28;
								this.debugMode = this.isFlagSet(this.cellWidths, lev);
								break _block;
							}
							this.position = 0;
							this.currentPath = this.cellWidths;
							this.currentState = 901;
							this.depth = 0;
							this.rangeStep = 23;
							this.debugMode = this.isFlagSet(this.cellWidths, 0);
							break _block;
						}
						// The depth-1 exit mirrors the forward case, using findPreviousBlock and
						// the opposite comparison on pendingIndex.
						int blockStart = this.findPreviousBlock(this.cursorPos);
						if ( blockStart >= 0 && this.pendingIndex <= blockStart ) {
							if ( this.pendingIndex == blockStart ) {
								if ( !this.isFlagSet(this.cellWidths, blockStart) ) {
									blockStart = this.findPreviousBlock(blockStart);
								}
							}
							else
								blockStart = this.pendingIndex;
						}
						this.pendingIndex = -1;
						if ( blockStart >= 0 ) {
							this.position = blockStart;
							this.currentPath = this.cellWidths;
							this.currentState = 902;
							this.depth = 0;
							this.rangeStep = 28;
							this.debugMode = this.isFlagSet(this.cellWidths, blockStart);
							break _block;
						}
						this.position = 0;
						this.currentPath = this.cellWidths;
						this.currentState = 901;
						this.depth = 0;
						this.rangeStep = 21;
						this.debugMode = this.isFlagSet(this.cellWidths, 0);
						break _block;
					}
					break _block;
				}
				// An unknown state ends the walk with -1; the restore below is skipped because it
				// sits inside the result == 0 test.
				default:
					result = -1;
					break _block;
				}
			}
			if ( result == 0 ) {
				ples = this.currentPath;
				pos = this.position;
				// Record each visited slot; reaching one twice ends the search.
				if ( pos >= 0 ) {
					// The pair is the slot value and the one after it, so pos + 1 must lie inside
					// the array.
					int stateId = ples[pos];
					int gotoTarget = ples[pos + 1];
					int idx = this.findRowOf(stateId, gotoTarget);
					if ( idx < 0 && this.candidates != null && this.candidates.size() >= 0 ) {
						Integer sid = new Integer(stateId);
						this.candidates.addElement(sid);
						Integer gt = new Integer(gotoTarget);
						this.candidates.addElement(gt);
					}
					else
						result = -1;
				}
				else
					result = -1;
				// Any failure restores the saved state, so callers see the cursor where search
				// began.
				if ( result != 0 ) {
					this.currentState = this.rangeMax;
					this.depth = this.rangeMin;
					this.rangeStep = this.rangeSpan;
					this.position = this.rangeCursor;
					this.debugMode = this.rangeLocked;
					this.currentPath = this.rangeSlots;
				}
			}
		}
		// After this, candidates is null again, so findRowOf can only be used while a search is
		// running.
		this.candidates = null;
		System.gc();
		return result;
	}
	/**
	 * Scans the flat pairs two entries at a time and returns the even index where both values
	 * match, or -1. For candidates [5, 9, 7, 3], findRowOf(7, 3) skips index 0 and returns 2,
	 * while findRowOf(9, 7) returns -1 because pairs never straddle.
	 */
	private int findRowOf(int stateId, int gotoTarget) {
		int result = -1;
		int nextId = 0;
		int nextGoto = 0;
		for ( int i = 0; i < this.candidates.size(); i += 2 ) {
			// The casts rely on unboxing; every element is an Integer added by search.
			nextId = (Integer)this.candidates.elementAt(i);
			nextGoto = (Integer)this.candidates.elementAt(i + 1);
			if ( nextId == stateId && nextGoto == gotoTarget ) {
				result = i;
				break;
			}
		}
		return result;
	}
}
