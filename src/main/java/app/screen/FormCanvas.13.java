/*
 * Handles key input for a canvas that shows a form stored in flat int tables: cellWidths is the
 * main table, altLines is the alternative table, and strings holds text slots. keyPressed turns a
 * raw key code into a game action, adjusts it for screen rotation, and sends it either to
 * runAction for the focused entry or to form-level opcode slots at the start of cellWidths.
 * runAction first offers the action to executeOpcode and only falls back to built-in behaviour
 * when that declines and the slot holds 100. The scanning helpers walk entries in steps of
 * entrySize+1, and they also change entrySize as they go, so the order of calls affects the
 * result. navigateTo and pushSubroutine save the previous focus, queue codes through appendCode
 * and call startWorker.
 */
package app.screen;

import app.model.FormModel;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class FormCanvas extends Canvas
{
  private String modelPath = "/model.xml";
  private FormModel frm = null;
  private int formSize;
  private String formName;
  private int defSz = 60;
  private int lineHt = baseHeight;
  private int bkgSz = 8;
  private int hdrHt = 8;
  private int ftrHt = 8;
  /**
   * Set as current when a text box is opened from runAction.
   */
  public Display display;
  private int currentGroup;
  private int currentPage;
  private int previousPage;
  private int focusIndex;
  private int currentPage2;
  private int currentDepth;
  private int cursorY;
  protected Timer timer;
  protected FormTask task;
  protected int[] values;
  protected int valueCount;
  private boolean debug;
  private boolean data5;
  private boolean dirty2;
  protected boolean paused2;
  private boolean exitCall = false;
  protected boolean enabled;
  protected boolean exitLoad;
  protected boolean dirty4;
  protected boolean dirty5;
  protected boolean loaded;
  protected boolean dirty8;
  protected boolean confirmed;
  private boolean dirty3;
  protected int scrollX;
  protected int scrollY;
  protected int cursorRow;
  protected int columnCount;
  private boolean data2;
  private boolean data7;
  /**
   * Screen rotation in degrees; keyPressed only remaps actions for 90, 180 and 270.
   */
  private int rotate = 0;
  private boolean canScroll;
  private int scrollOffset;
  /**
   * anchorStackPtr indexes backStackArray, whose next two cells bound the range that anchorCtr may
   * step through while isAnchored is true.
   */
  private int anchorStackPtr;
  private int anchorCtr;
  private boolean isAnchored;
  private int[] backStackArray;
  /**
   * Holds the game action after the keypad fallback and the rotation remap, and runAction reads
   * it.
   */
  protected int keyAction;
  /**
   * Stride minus one of the entry type last visited: 33 for 901 entries and 39 for 902 and 907
   * entries. Helpers set it as a side effect and later helpers read it.
   */
  private int entrySize = 0;
  private int cursorPos;
  private int altTopIndex;
  private boolean focusIsSection;
  private int currentKind;
  /**
   * Focus saved before a move: previous cursorPos, previous altTopIndex, and whether the alt table
   * had focus.
   */
  private int linkFrom;
  private int linkTo;
  private boolean menuOpen;
  private int menuOffset;
  private TextInputBox tb;
  private boolean autoOffset = false;
  protected int[] cellWidths;
  /**
   * Table of 907-tagged entries, 40 ints each, that has focus when focusIsSection is true;
   * altTopIndex is the offset of the focused entry.
   */
  protected int[] altLines;
  protected StringBuffer[] strings;
  private int[][] currentCommands;
  /**
   * Pending change records, each written as <s>tag<s>id<s>text.
   */
  private StringBuffer bufferA;
  private boolean data = false;
  private boolean exitKeyEnabled = false;
  private int myException = 0;
  private MIDlet start;

  /**
   * Applies keyAction to the entry that starts at index in cells. FIRE first applies the change
   * mode at offset 38. Each action then passes its pair of offsets to executeOpcode: FIRE 26/27,
   * UP 28/29, DOWN 30/31, LEFT 32/33, RIGHT 34/35.
   */
  private void runAction(int[] cells, int index)
  {
    int i = 0;
    int j = 0;
    switch (this.keyAction)
    {
      case 8:
        // Mode 1 rewrites two records: the header text (only if cells[0] is 901), then this
        // entry's text at offset 39. In each case the old record is removed first, and a new one
        // is appended only when the text is not blank. The header part reads cells[0], cells[1]
        // and cells[32] without adding index, so it always uses the first entry of the array.
        if (cells[index + 38] == 1)
        {
          StringBuffer text;
          if ((cells[0] == 901) && (cells[32] > -1) && ((text = this.strings[cells[32]]) != null))
          {
            removeRecord(String.valueOf(901), String.valueOf(cells[1]));
            if (text.toString().trim().length() > 0)
            {
              // For example, tag 901, id 7 and text "abc" append "<s>901<s>7<s>abc".
              this.bufferA.append("<s>").append(String.valueOf(901)).append("<s>").append(String.valueOf(cells[1])).append("<s>").append((Object) this.strings[cells[32]]);
            }
          }
          StringBuffer fieldText;
          if ((cells[(index + 39)] > -1) && ((fieldText = this.strings[cells[(index + 39)]]) != null))
          {
            removeRecord(String.valueOf(902), String.valueOf(cells[(index + 1)]));
            if (fieldText.toString().trim().length() > 0)
            {
              this.bufferA.append("<s>").append(String.valueOf(902)).append("<s>").append(String.valueOf(cells[(index + 1)])).append("<s>").append((Object) this.strings[cells[(index + 39)]]);
            }
          }
        }
        else if (cells[(index + 38)] != 0)
        {
          // Mode 2 empties the buffer. Mode 3 passes the whole main table to appendChanges. Mode 4
          // restarts the buffer with only this entry's text. Mode 5 passes cells to removeChanges.
          // Any other nonzero mode does nothing here.
          if (cells[(index + 38)] == 2)
          {
            this.bufferA = null;
            this.bufferA = new StringBuffer();
          }
          else if (cells[(index + 38)] == 3)
          {
            appendChanges(this.cellWidths);
          }
          else if (cells[(index + 38)] == 4)
          {
            this.bufferA = null;
            this.bufferA = new StringBuffer();
            StringBuffer fieldText;
            if ((cells[(index + 39)] > -1) && ((fieldText = this.strings[cells[(index + 39)]]) != null) && (fieldText.toString().trim().length() > 0)) {
              this.bufferA.append("<s>").append(String.valueOf(902)).append("<s>").append(String.valueOf(cells[(index + 1)])).append("<s>").append((Object) this.strings[cells[(index + 39)]]);
            }
          }
          else if (cells[(index + 38)] == 5)
          {
            removeChanges(cells);
          }
        }
        i = 26;
        j = 27;
        break;
      case 1:
        i = 28;
        j = 29;
        break;
      case 6:
        i = 30;
        j = 31;
        break;
      case 2:
        i = 32;
        j = 33;
        break;
      case 5:
        i = 34;
        j = 35;
        break;
      // Any other action leaves both offsets at 0.
      default:
        break;
    }
    boolean bool = executeOpcode(cells, index, i, j);
    // The built-in behaviour runs only when no opcode handled the action and this action's first
    // slot equals 100.
    if ((!bool) && (cells[(index + i)] == 100))
    {
      switch (this.keyAction)
      {
        case 1:
        {
          boolean moved = false;
          // On an anchored 902 or 907 entry whose offset 20 is at least 2, UP moves anchorCtr back
          // by 2 instead of searching, and the counter never goes below 0.
          if (((cells[index] == 902) || (cells[index] == 907)) && (cells[(index + 20)] >= 2) && (this.isAnchored))
          {
            if (this.anchorCtr >= 2) {
              this.anchorCtr -= 2;
            }
            moved = true;
          }
          if (!moved)
          {
            // search receives direction 1 for UP and 2 for DOWN, and applyOffset receives the same
            // direction.
            search(cells, index, 1);
            if (this.autoOffset) {
              applyOffset(1);
            }
          }
          return;
        }
        case 2:
          // LEFT scrolls back by 20 before advanceScroll, but only when offset 20 is not 2 and
          // canScroll is true. When slot 32 is 0, exitCall is set even if no scroll happens, which
          // makes keyPressed skip one repaint.
          if (cells[(index + 32)] == 100)
          {
            if ((cells[(index + 20)] != 2) && (this.canScroll))
            {
              this.exitCall = true;
              this.scrollOffset -= 20;
              advanceScroll(false);
            }
          }
          else if (cells[(index + 32)] == 0)
          {
            this.exitCall = true;
            if (cells[(index + 20)] != 2)
            {
              this.exitCall = true;
              if (this.canScroll)
              {
                this.scrollOffset -= 20;
                advanceScroll(false);
              }
            }
          }
          return;
        case 5:
          // RIGHT follows the same rules as LEFT, except that scrollOffset is not decreased first.
          if (cells[(index + 34)] == 100)
          {
            if ((cells[(index + 20)] != 2) && (this.canScroll))
            {
              this.exitCall = true;
              advanceScroll(false);
            }
          }
          else if (cells[(index + 34)] == 0)
          {
            this.exitCall = true;
            if ((cells[(index + 20)] != 2) && (this.canScroll)) {
              advanceScroll(false);
            }
          }
          return;
        case 6:
        {
          boolean moved = false;
          if (((cells[index] == 902) || (cells[index] == 907)) && (cells[(index + 20)] >= 2) && (this.isAnchored))
          {
            // DOWN moves anchorCtr forward by 2 only if the new value stays at or above
            // backStackArray[ptr+1] and below backStackArray[ptr+2]-1. For example, with bounds 10
            // and 20, a counter of 16 becomes 18, but 18 stays 18 because 20 is not below 19.
            if ((this.anchorCtr + 2 < this.backStackArray[(this.anchorStackPtr + 2)] - 1) && (this.anchorCtr + 2 >= this.backStackArray[(this.anchorStackPtr + 1)])) {
              this.anchorCtr += 2;
            }
            moved = true;
          }
          if (!moved)
          {
            search(cells, index, 2);
            if (this.autoOffset) {
              applyOffset(2);
            }
          }
          return;
        }
        case 8:
          if (cells[(index + 26)] == 100)
          {
            // On an entry whose offset 20 is at least 2, FIRE only toggles anchoring.
            if (cells[(index + 20)] >= 2)
            {
              if (!this.isAnchored) {
                this.isAnchored = true;
              } else {
                this.isAnchored = false;
              }
              return;
            }
            // When offset 5 is 0, FIRE opens the page whose id is at offset 27.
            if (cells[(index + 5)] == 0)
            {
              // The id is rounded down to thousands, so 4321 gives the group 4000.
              int n = cells[(index + 27)] / 1000;
              int m = n * 1000;
              // Looks for an existing 901 command tagged "7". A 901 or 902 hit is removed only
              // when its offset 4, rounded down the same way, equals m. A 907 hit is always
              // removed, and the group falls back to currentPage2.
              int i1 = indexOfCommand(this.cellWidths[1], 901, -1, -1, -1, "7", 1, 1, -1);
              if (i1 > -1)
              {
                if ((this.currentCommands[0][i1 + 5] == 901) || (this.currentCommands[0][i1 + 5] == 902))
                {
                  this.currentGroup = this.currentCommands[0][(i1 + 4)];
                  this.currentGroup /= 1000;
                  this.currentGroup *= 1000;
                  if (this.currentGroup == m) {
                    markDeleted(i1);
                  }
                }
                else if (this.currentCommands[0][(i1 + 5)] == 907)
                {
                  markDeleted(i1);
                  this.currentGroup = this.currentPage2;
                }
              }
              else {
                this.currentGroup = this.currentPage2;
              }
              // Queues the new command with tag "7" and then shows the page.
              enqueue(cells[(index + 27)], 901, cells[(index + 1)], cells[index], -1, "7", 1, 1);
              showPage(cells[(index + 27)]);
              return;
            }
            // When offset 5 is 1, FIRE opens a text box. Its size comes from resolveValue(...,1),
            // and 8 is used when that gives -1. Its mode is taken from the first of keys 2, 16 and
            // 64 that resolves, giving 2, 1 or 65536; if none resolves, the mode is 0.
            if (cells[(index + 5)] == 1)
            {
              this.tb = null;
              int n;
              int m = resolveValue(cells, index, 1);
              if (resolveValue(cells, index, 2) > -1) {
                n = 2;
              } else if (resolveValue(cells, index, 16) > -1) {
                n = 1;
              } else if (resolveValue(cells, index, 64) > -1) {
                n = 65536;
              } else {
                n = 0;
              }
              if (m == -1) {
                m = 8;
              }
              // The box is prefilled from the text slot at offset 18 when that slot is set.
              if (cells[(index + 18)] > -1)
              {
                this.tb = new TextInputBox("Ingreso", this.strings[cells[(index + 18)]].toString().trim(), m, n, this.currentPage, cells, index, this, true);
              }
              else
              {
                this.tb = new TextInputBox("Ingrese texto", "", m, n, this.currentPage, cells, index, this, true);
              }
              // While paused2 is set, keyPressed skips its repaint, because the box is on screen.
              this.paused2 = true;
              this.display.setCurrent(this.tb);
            }
          }
          return;
        default:
          break;
      }
    }
  }

  /**
   * Walks forward from cursorPos over consecutive 901 and 902 entries and returns the start of the
   * last one. For example, from 34 with two 902 entries, n runs 34, 74, 114; the tag at 114 is
   * neither, so the result is 114-39-1 = 74.
   */
  private int findEndOfBlock()
  {
    int n;
    for (n = this.cursorPos; n < this.cellWidths.length; n += this.entrySize + 1)
    {
      if (this.cellWidths[n] == 901)
      {
        this.entrySize = 33;
      }
      else
      {
        if (this.cellWidths[n] != 902) {
          break;
        }
        this.entrySize = 39;
      }
    }
    return n - this.entrySize - 1;
  }

  /**
   * Scans the 902 entries after the 34-int header and returns the start of the last entry in the
   * first run whose offset 4 equals currentDepth; it returns 0 if none match. For example, depths
   * 1, 2, 2, 3 at offsets 34, 74, 114, 154 with currentDepth 2 give 114.
   */
  private int findFirstFlagged()
  {
    int k = 0;
    int j = 0;
    this.entrySize = 39;
    for (int n = 34; (n < this.cellWidths.length) && (this.cellWidths[n] == 902); n += this.entrySize + 1)
    {
      if (this.cellWidths[(n + 4)] == this.currentDepth)
      {
        k = 1;
        j = n;
      }
      else if (k == 1)
      {
        return j;
      }
    }
    return j;
  }

  /**
   * Returns the next 907 entry in altLines whose offset 3 equals column, or -1. A negative start
   * searches from 0. Otherwise the search begins one entry past start, sized by the entrySize left
   * over from earlier calls, and it stops at the first tag that is not 907.
   */
  private int findColumnOf(int start, int column)
  {
    int i = -1;
    int k;
    if (start < 0) {
      k = 0;
    } else {
      k = start + this.entrySize + 1;
    }
    this.entrySize = 39;
    if (this.altLines.length > k + this.entrySize + 1) {
      for (int n = k; (n >= 0) && (n < this.altLines.length) && (this.altLines[n] == 907); n += this.entrySize + 1) {
        if (this.altLines[(n + 3)] == column)
        {
          i = n;
          return i;
        }
      }
    }
    return i;
  }

  /**
   * Returns the offset of the entry after position if that entry is tagged 902, otherwise -1; a
   * negative position means the first entry. It also sets entrySize from the tag at position, and
   * an unknown tag keeps the old value.
   */
  private int nextSibling(int position)
  {
    int j;
    if (position < 0) {
      j = 0;
    } else {
      j = position;
    }
    if (this.cellWidths[j] == 901) {
      this.entrySize = 33;
    } else if (this.cellWidths[j] == 902) {
      this.entrySize = 39;
    }
    if (this.cellWidths.length > j + this.entrySize + 1) {
      if (this.cellWidths[(j + this.entrySize + 1)] == 902) {
        return j + this.entrySize + 1;
      }
    }
    return -1;
  }

  /**
   * Steps back one int at a time from position-1 down to offset 34 and returns the first cell
   * equal to 901 or 902, or -1 if there is none. Because of the lower limit, the header is never
   * returned.
   */
  private int findPreviousBlock(int position)
  {
    int i = -1;
    for (int k = position - 1; k >= 34; k--)
    {
      if ((this.cellWidths[k] == 902) || (this.cellWidths[k] == 901))
      {
        i = k;
        break;
      }
    }
    return i;
  }

  /**
   * Steps back one int at a time through altLines and returns the nearest offset that holds 907
   * with column three cells later, or -1 if there is none.
   */
  private int findIndexOf(int position, int column)
  {
    int i = -1;
    for (int k = position - 1; k >= 0; k--) {
      if ((this.altLines[k] == 907) && (this.altLines[(k + 3)] == column))
      {
        i = k;
        break;
      }
    }
    return i;
  }

  /**
   * The flag is offset 5 for the main table's first entry and offset 2 for every other entry in
   * either table; the method is true only when that cell is 1.
   */
  private boolean isFlagSet(int[] cells, int index)
  {
    if (cells == this.cellWidths)
    {
      if (index == 0)
      {
        if (cells[(index + 5)] == 1) {
          return true;
        }
      }
      else if (cells[(index + 2)] == 1) {
        return true;
      }
    }
    else if (cells[(index + 2)] == 1) {
      return true;
    }
    return false;
  }

  /**
   * True when both main-table entries have the same offset 4, the depth value that
   * findFirstFlagged compares.
   */
  private boolean isInRange(int first, int second)
  {
    if (this.cellWidths[(first + 4)] == this.cellWidths[(second + 4)]) {
      return true;
    }
    return false;
  }

  /**
   * Moves focus into the altLines entry at target. The old focus goes into linkFrom, linkTo and
   * menuOpen, and the old kind into menuOffset. Because dirty2 is set, keyPressed skips its own
   * repaint and leaves drawing to the worker.
   */
  private void pushSubroutine(int target)
  {
    appendCode(18);
    this.linkFrom = this.cursorPos;
    this.linkTo = this.altTopIndex;
    this.menuOpen = this.focusIsSection;

    this.altTopIndex = target;
    this.menuOffset = this.currentKind;
    this.currentKind = this.altLines[(target + 1)];

    this.focusIsSection = true;

    appendCode(9);
    this.dirty2 = true;

    appendCode(17);
    startWorker();
  }

  /**
   * Moves focus to the main-table entry at target, saving the old focus the same way
   * pushSubroutine does. Code 10 is queued when leaving an alt entry whose offset 24 is nonzero.
   * Codes 11 and 9 are queued when leaving a 902 main entry whose offset 24 is nonzero.
   */
  private void navigateTo(int target, int column)
  {
    boolean bool = false;

    this.linkFrom = this.cursorPos;
    this.linkTo = this.altTopIndex;
    this.menuOpen = this.focusIsSection;

    this.columnCount = column;
    appendCode(18);
    if (this.menuOpen)
    {
      if (this.altLines[(this.linkTo + 24)] != 0) {
        appendCode(10);
      }
    }
    else if ((this.linkFrom > -1) && (this.cellWidths[this.linkFrom] == 902) && (this.cellWidths[(this.linkFrom + 24)] != 0))
    {
      appendCode(11);
      appendCode(9);
      this.dirty2 = true;
    }
    this.cursorPos = target;

    this.menuOffset = this.currentKind;
    this.currentKind = this.cellWidths[(target + 1)];

    // A 901 target resets the depth and saves page history. Any other target takes its depth from
    // offset 4 and keeps the old depth in cursorY.
    if (this.cellWidths[target] == 901)
    {
      this.currentDepth = 0;
      this.cursorY = 0;
      bool = true;
      this.previousPage = this.currentPage;
      this.focusIndex = this.currentPage2;
    }
    else
    {
      this.cursorY = this.currentDepth;

      this.currentDepth = this.cellWidths[(this.cursorPos + 4)];
    }
    this.focusIsSection = false;
    // After this call, focus is always in the main table.
    this.altTopIndex = 0;
    // A nonzero offset 23 on the target queues code 9, and also code 12 unless the target is a 901
    // entry.
    if (this.cellWidths[(this.cursorPos + 23)] != 0)
    {
      if (!bool) {
        appendCode(12);
      }
      appendCode(9);
      this.dirty2 = true;
    }
    appendCode(17);
    // While dirty5 is set, keyPressed skips normal dispatch.
    this.dirty5 = true;
    startWorker();
  }

  protected void keyRepeated(int keyCode)
  {
    hasRepeatEvents();
  }

  /**
   * Ignores the key while another key is being handled, in debug mode, or before loading finishes.
   * data7 stays set for the whole call.
   */
  protected void keyPressed(int keyCode)
  {
    if (this.data7) {
      return;
    }
    if (this.debug) {
      return;
    }
    if (!this.loaded) {
      return;
    }
    this.data7 = true;
    this.keyAction = getGameAction(keyCode);
    if (this.keyAction == 0) {
      if (keyCode != 0)
      {
        // Fall back to the numeric keypad when no game action is mapped
        int i = 0;
        // The key codes are keypad digits: 5 gives FIRE, 2 UP, 8 DOWN, 6 RIGHT and 4 LEFT; any
        // other key leaves the action at 0.
        switch (keyCode)
        {
          case 53:
            i = 8;
            break;
          case 50:
            i = 1;
            break;
          case 56:
            i = 6;
            break;
          case 54:
            i = 5;
            break;
          case 52:
            i = 2;
            break;
        }
        this.keyAction = i;
      }
    }
    // Map directional actions to the current screen rotation
    int rotated;
    // At 90 degrees, UP becomes LEFT, LEFT becomes DOWN, DOWN becomes RIGHT and RIGHT becomes UP.
    // At 180 degrees each direction is reversed, and 270 degrees turns the other way.
    switch (this.rotate)
    {
      case 90:
        switch (this.keyAction)
        {
          case 1:
            rotated = 2;
            break;
          case 2:
            rotated = 6;
            break;
          case 5:
            rotated = 1;
            break;
          case 6:
            rotated = 5;
            break;
          default:
            rotated = this.keyAction;
            break;
        }
        break;
      case 180:
        switch (this.keyAction)
        {
          case 1:
            rotated = 6;
            break;
          case 2:
            rotated = 5;
            break;
          case 5:
            rotated = 2;
            break;
          case 6:
            rotated = 1;
            break;
          default:
            rotated = this.keyAction;
            break;
        }
        break;
      case 270:
        switch (this.keyAction)
        {
          case 1:
            rotated = 5;
            break;
          case 2:
            rotated = 1;
            break;
          case 5:
            rotated = 6;
            break;
          case 6:
            rotated = 2;
            break;
          default:
            rotated = this.keyAction;
            break;
        }
        break;
      default:
        rotated = this.keyAction;
        break;
    }
    this.keyAction = rotated;

    // Only the five actions and keypad 9 get past this check; every other key clears data7 and
    // returns.
    if ((this.keyAction != 8) && (this.keyAction != 2) && (this.keyAction != 5) && (this.keyAction != 1) && (this.keyAction != 6) && (keyCode != 57))
    {
      this.data7 = false;
      return;
    }
    // Keypad 9 ends the MIDlet when exitKeyEnabled is set, but the rest of this call still runs.
    if ((this.exitKeyEnabled) && (keyCode == 57)) {
      this.start.notifyDestroyed();
    }
    if (!this.data)
    {
      try
      {
        // Normal dispatch is skipped entirely while any loading, pending or confirmation flag is
        // set.
        if (!this.dirty4 && !this.exitLoad && !this.data5 && !this.dirty5 && !this.dirty3 && !this.confirmed)
        {
          boolean bool = false;
          cancelTimer(this.cellWidths, 1);
          // When the alt table has focus and hasTarget holds, the focused alt entry handles the
          // key.
          if (hasTarget(this.cellWidths) && this.focusIsSection)
          {
            runAction(this.altLines, this.altTopIndex);
            bool = true;
          }
          if (!bool)
          {
            // A positive kind that is not a multiple of 1000 goes to the focused main entry. For
            // example, 2005 goes there, while 2000 and 0 use the form-level slots.
            if ((this.currentKind % 1000 != 0) && (this.currentKind > 0))
            {
              runAction(this.cellWidths, this.cursorPos);
            }
            else
            {
              // The form-level slots sit at fixed offsets in the header: FIRE 18/19, UP 21/22,
              // DOWN 23/24, LEFT 25/26, RIGHT 27/28.
              int i = 0;
              int j = 0;
              switch (this.keyAction)
              {
                case 1:
                  i = 21;
                  j = 22;
                  break;
                case 2:
                  i = 25;
                  j = 26;
                  break;
                case 5:
                  i = 27;
                  j = 28;
                  break;
                case 6:
                  i = 23;
                  j = 24;
                  break;
                case 8:
                  i = 18;
                  j = 19;
                  break;
                default:
                  break;
              }
              boolean bool2 = executeOpcode(this.cellWidths, 0, i, j);
              // If no opcode handled the key and its slot is 100, UP and LEFT move back, DOWN and
              // RIGHT move forward, and FIRE selects the current entry.
              if ((!bool2) && (this.cellWidths[i] == 100)) {
                switch (this.keyAction)
                {
                  case 1:
                    movePrevious();
                    break;
                  case 2:
                    movePrevious();
                    break;
                  case 5:
                    moveNext();
                    break;
                  case 6:
                    moveNext();
                    break;
                  case 8:
                    selectCurrent();
                    break;
                  default:
                    break;
                }
              }
            }
          }
          this.data2 = false;
          // A repaint is skipped when the worker was started or a text box is showing. exitCall
          // suppresses exactly one repaint and is then cleared.
          if ((!this.dirty2) && (!this.paused2))
          {
            if (!this.exitCall)
            {
              repaintNow();
            }
            else {
              this.exitCall = false;
            }
          }
        }
      }
      catch (OutOfMemoryError outOfMemory)
      {
        // OutOfMemoryError is an Error rather than an Exception, so it needs its own handler;
        // other exceptions are printed and dropped.
        onOutOfMemory();
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
    }
    else if (keyCode == 57)
    {
      // While data is set, keypad 9 exits immediately.
      this.start.notifyDestroyed();
    }
    else if (this.myException != 200)
    {
      // Clears data and reopens the page for scrollY. It calls showPage when findPageIndex returns
      // -1; otherwise it queues a redraw sequence for the worker.
      this.data = false;

      int j = findPageIndex(this.scrollY);
      if (j == -1) {
        showPage(this.scrollY);
      } else {
        appendCode(18);
        appendCode(5);
        appendCode(6);
        appendCode(20);
        appendCode(9);
        this.dirty2 = true;
        appendCode(17);
        startWorker();
      }
    }
    else
    {
      // When myException is 200, the flag is only cleared and the screen repainted.
      this.data = false;
      repaintNow();
    }
    // Releases the busy flag so the next key is accepted.
    this.data7 = false;
  }
}
