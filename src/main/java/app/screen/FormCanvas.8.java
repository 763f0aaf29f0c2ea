/*
 * Parses "&."-separated command strings into integer rows and files those rows into tables for a
 * Canvas-based form. parseCommand splits a string into the shared aliases vector with splitInto.
 * Each field becomes a decimal int, a hex int, or an index into the strings or labels pool, and
 * the results are left in cellOffsets with commandCount as their length. handleCommand then copies
 * that run into the table chosen by id, at a column offset that grows with each call, and
 * advanceRowA, advanceRowB and resetValues reset those offsets. The scratch vectors segments and
 * aliases are shared by every parse and are emptied afterwards, and the busy flag makes appendCode
 * and startWorker wait while it is set.
 */
package app.screen;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

public abstract class FormCanvas extends Canvas {
    private String currentText;
    private String statusText;
    private Hashtable attributes;
    private Hashtable imageCache;
   
    public Display display;
   
    protected Timer timer;
   
    /**
     * appendCode writes at index dataSize, so dataSize is also the count of reserved slots in
     * buffer.
     */
    protected int[] buffer;
    protected int dataSize;
   
    private Thread loaderThread;

    private boolean busy;
    protected boolean loaded;
   
    /**
     * Counts the iterations spent waiting in appendCode and startWorker while busy is set.
     */
    private int spinCount;

    protected int keyAction;
   
    /**
     * A row is free when its column 0 holds -1; handleCommand looks for such rows in pageTable,
     * headerTable, colorTable, mapTable, fontTable and labelTable.
     */
    private int[][] pageTable;
    private int[][] headerTable;
    /**
     * Holds the values of the most recently parsed command; only the first commandCount entries
     * are valid.
     */
    private int[] cellOffsets;
    /**
     * A pool of texts addressed by the indexes that addString returns; a null slot counts as free.
     */
    protected StringBuffer[] strings;

    /**
     * stringCount marks the end of the contiguous used part of strings, and the counters below
     * track for each table whether a reused row or an appended row is being filled and at which
     * column.
     */
    private int stringCount = 0;
    private int rowTotal = 0;
    private int rowsAdded = 0;
    private boolean rowDirty = false;
    private boolean headerReused = false;
    private int rowIndex = -1;
    private int segIndex = -1;
    private boolean counted = false;
    private int colorIndex = -1;
    private boolean mapReused = false;
    private int menuCode = -1;
    private boolean fontReused = false;
    private int fontCode = -1;
    private boolean headerFlag = false;
    private int headerIndex = -1;
    private boolean segDirty = false;
    private int rowCount = 0;
    private int headerCount = 0;
    private int colIndex = 0;
    private int commandCount = 0;
    private boolean headerDirty = false;

    private int[][] bufferEntries;
    private int[][] labelTable;
    private int[][] originTable;
    private int[][] colorTable;
    private int[][] mapTable;
    private int[][] fontTable;

    private int pageOffset = 0;
    private int fontOffset = 0;
    private int labelTotal = 0;
    private int labelOffset = 0;
    private int originIndex = 0;
    private int fontTotal = 0;
    private int tagTotal = 0;
    private int colorTotal = 0;
    private int errorTotal = 0;
    private int commandIndex = 0;
    private int menuTotal = 0;
    private int errorIndex = 0;

    /**
     * handleCommand id 9 writes only into row 0 of this table.
     */
    private int[][] fileEntries;
    /**
     * A separate text pool used only for field 7 of 908 commands, filled in order through
     * labelIndex.
     */
    private StringBuffer[] labels;
    private int labelIndex = 0;
    private int drillTotal = 0;

    /**
     * Scratch vectors shared by splitInto, parseFont, parseCommand and parseIntField; each of
     * those methods clears them before returning.
     */
    private Vector segments = new Vector();
    private Vector aliases = new Vector();   
   
    /**
     * When set, parseCommand stores extra positions of 901, 902 and 907 commands as pooled texts
     * instead of numbers.
     */
    private boolean readonly;


    // Picks the value for colorCode from the row: either the masked flag value or an entry of the row's "|" list.
    private int resolveValue(int[] row, int offset, int colorCode) {
        // Stays -1 when the flag column is negative or when the mask leaves nothing.
        int result = -1;
        int resultpos = -1;
        // Column offset+36 of the row holds the flags and column offset+37 holds an index into
        // strings for the "|" list.
        if (row[offset + 36] > -1) {
            // For example, with flags 5 and colorCode 4 the value is 4, but with colorCode 2 the
            // mask gives 0, which becomes -1 below.
            int value = row[offset + 36] & colorCode;
            // A colorCode of 0 always masks to 0, and that 0 is kept as a valid value rather than
            // turned into -1.
            if (colorCode != 0 && value == 0)
                value = -1;
            if (value > -1) {
                // resultpos selects list entry 0 for colorCode 0 and entry 1 for colorCode 1.
                if (colorCode != 2 && colorCode != 16) {
                    if (colorCode == 0)
                        resultpos = 0;
                    else if (colorCode == 1)
                        resultpos = 1;
                }
                int targetindex = 0;
                // Because targetindex is 0, only bit 0 of colorCode decides the branch: even codes
                // return the masked value and odd codes read the list. For example, colorCode 1
                // with flags 3 and a list of "7|9" gives value 1, resultpos 1, and a result of 9.
                if(targetindex <= 0 && (colorCode & 1) <= 0)
                    result = value;
                else if(row[offset + 37] > -1) {
                    Vector vector = new Vector(10);
                    Integer integer = new Integer(0);
                    // splitInto drops empty parts, so an empty entry in the list does not take up
                    // a position.
                    splitInto(vector, strings[row[offset + 37]].toString(), "|");
                    if(vector.size() > 0)
                        if(vector.elementAt(resultpos) != null)
                            result = Integer.parseInt(vector.elementAt(resultpos).toString());
                }
            }
        }
        return result;
    }
   
    private synchronized void appendCode(int code) {
        // Waits here while another thread has busy set.
        while (busy)
            spinCount++;
        // A zero code leaves the existing slot contents in place but still advances dataSize, so a
        // zero only reserves the slot.
        if (code != 0)
            buffer[dataSize] = code;
        dataSize++;
    }
   
    private synchronized void startWorker() {
        while (busy)
            spinCount++;
        // After the wait busy is false, so a new worker is started every time. busy is set before
        // start, so appendCode and startWorker calls from other threads spin until it is cleared
        // again.
        if (!busy) {
            loaderThread = new Thread(new CommandWorker(this));
            busy = true;
            loaderThread.start();
        }
    }
   
    // Copies the parsed command values into the table chosen by id.
    public final void handleCommand(int id) {
        int i = 0;
        // Nothing is copied unless the previous parse left values, that is, unless commandCount is
        // above 0.
        if (cellOffsets != null && cellOffsets.length > 0 && commandCount > 0)
            if (id == 1) {
                // For id 1 the target header row is chosen only once; later id 1 calls append to
                // that same row until advanceRowB clears headerDirty.
                if (!headerDirty) {
                    headerDirty = true;
                    // The first row with -1 in column 0 is used. An index below headerCount means
                    // a freed row is being reused; otherwise the row is appended at headerCount.
                    // If no row is free, segIndex keeps its previous value.
                    for (i = 0; i < headerTable.length; i++)
                        if (headerTable[i][0] == -1) {
                            if (i < headerCount){
                                headerReused = true;
                                segIndex = i;
                            }else{
                                headerReused = false;
                                segIndex = headerCount;
                            }
                            break;
                        }
                }
                // Only commands whose first cell is 907 go into headerTable. That cell is kept
                // only by a type 1 parse, and id 1 ignores all other codes.
                if (cellOffsets[0] == 907){
                    for (i = 0; i < commandCount; i++)
                        headerTable[segIndex][colIndex + i] = cellOffsets[i];
                    // Successive commands extend the same row. For example, two commands of 10
                    // values fill columns 0–9 and then 10–19.
                    colIndex += commandCount;
                    return;
                }
            } else {
                if (id == 2 || id == 3) {
                    // id 2 searches for a free row on every call, while id 3 appends to the row
                    // that the last id 2 chose.
                    if (id == 2) {
                        for (i = 0; i < pageTable.length; i++)
                            if (pageTable[i][0] == -1) {
                                if (i < rowTotal){
                                    rowDirty = true;
                                    rowIndex = i;
                                }else{
                                    rowDirty = false;
                                    rowIndex = rowTotal;
                                }
                                break;
                            }
                    }
                    for (i = 0; i < commandCount; i++)
                        pageTable[rowIndex][rowCount + i] = cellOffsets[i];
                    // rowCount is reset to 0 by advanceRowA when the next row starts.
                    rowCount += commandCount;
                    return;
                }
                if (id == 7) {
                    // Like id 2, id 7 searches for a free row on every call, but the column offset
                    // colorTotal keeps growing across calls.
                    for (i = 0; i < colorTable.length; i++)
                        if (colorTable[i][0] == -1) {
                            if (i < tagTotal){
                                counted = true;
                                colorIndex = i;
                            }else{
                                counted = false;
                                colorIndex = tagTotal;
                            }
                            break;
                        }
                    for (i = 0; i < commandCount; i++)
                        colorTable[colorIndex][colorTotal + i] = cellOffsets[i];
                    colorTotal += commandCount;
                    return;
                }
                if (id == 10) {
                    // id 10 fills mapTable with the same search, with errorTotal as the boundary
                    // between reused and appended rows and commandIndex as the column offset.
                    for (i = 0; i < mapTable.length; i++)
                        if (mapTable[i][0] == -1) {
                            if (i < errorTotal){
                                mapReused = true;
                                menuCode = i;
                            }else{
                                mapReused = false;
                                menuCode = errorTotal;
                            }
                            break;
                        }
                    for (i = 0; i < commandCount; i++)
                        mapTable[menuCode][commandIndex + i] = cellOffsets[i];
                    commandIndex += commandCount;
                    return;
                }
                if (id == 11) {
                    // id 11 fills fontTable the same way, with menuTotal as the boundary and
                    // errorIndex as the column offset.
                    for (i = 0; i < fontTable.length; i++)
                        if (fontTable[i][0] == -1) {
                            if (i < menuTotal){
                                fontReused = true;
                                fontCode = i;
                            }else{
                                fontReused = false;
                                fontCode = menuTotal;
                            }
                            break;
                        }
                    for (i = 0; i < commandCount; i++)
                        fontTable[fontCode][errorIndex + i] = cellOffsets[i];
                    errorIndex += commandCount;
                    return;
                }
                if (id == 4) {
                    // id 4 uses no search; it writes into row pageOffset at column fontOffset.
                    for (i = 0; i < commandCount; i++)
                        bufferEntries[pageOffset][fontOffset + i] = cellOffsets[i];
                    fontOffset += commandCount;
                    return;
                }
                if (id == 5) {
                    // id 5 works like id 1: one row search per label row, guarded by segDirty.
                    if (!segDirty) {
                        segDirty = true;
                        for (i = 0; i < labelTable.length; i++)
                            if (labelTable[i][0] == -1) {
                                if (i < labelTotal){
                                    headerFlag = true;
                                    headerIndex = i;
                                }else{
                                    headerFlag = false;
                                    headerIndex = labelTotal;
                                }
                                break;
                            }
                    }
                    for (i = 0; i < commandCount; i++)
                        labelTable[headerIndex][labelOffset + i] = cellOffsets[i];
                    labelOffset += commandCount;
                    return;
                }
                if (id == 6) {
                    // id 6 writes into row originIndex at column fontTotal, with no search.
                    for (i = 0; i < commandCount; i++)
                        originTable[originIndex][fontTotal + i] = cellOffsets[i];
                    fontTotal += commandCount;
                    return;
                }
                if (id == 9) {
                    for (i = 0; i < commandCount; i++)
                        fileEntries[0][drillTotal + i] = cellOffsets[i];
                    drillTotal += commandCount;
                    return;
                }
            }
    }
   
    // Stores s in the first free slot of strings and returns its index, or -1.
    protected final int addString(String s) {
        // Returns -1 for a null string or when strings has no null slot; nothing is stored in
        // either case.
        int result = -1;
        if (s != null) {
            for (int i = 0; i < strings.length; i++)
                if (strings[i] == null) {
                    result = i;
                    // Moving i past the end stops the loop at the first free slot.
                    i = strings.length + 1;
                }

            if (result > -1) {
                // A free slot at or beyond stringCount is replaced by stringCount itself, so new
                // texts stay contiguous. For example, with stringCount 3 and the first null at
                // index 3, the text goes to 3 and stringCount becomes 4. A lower free slot is
                // reused without changing stringCount.
                if(result >= stringCount)
                {
                    result = stringCount;
                    stringCount++;
                }
                strings[result] = new StringBuffer(s);
            }

            return result;
        } else {
            return result;
        }
       
    }
   
    private void advanceRowA() {
        // rowTotal counts only appended rows, while rowsAdded counts reused rows too. rowCount
        // goes back to 0 so the next id 2 or id 3 starts at column 0.
        if(!rowDirty)
            rowTotal++;
        rowsAdded++;
        rowCount = 0;
    }
   
    private void resetValues() {
        // This must be called before the next parseCommand, which writes from
        // cellOffsets[commandCount] onward; without it, new values would follow the old ones.
        commandCount = 0;
        colIndex = 0;
    }
   
    private void advanceRowB() {
        // Clearing headerDirty makes the next id 1 call search for a fresh header row.
        if(!headerReused)
            headerCount++;
        colIndex = 0;
        headerDirty = false;
    }
   
    // Builds a font from "|"-separated face, size and style codes.
    private synchronized Font parseFont(String s) {
        // These defaults are Font.FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_MEDIUM.
        int fontface = 64;
        int fontstyle = 0;
        int fontsize = 0;
        splitInto(aliases, s, "|");
        // A later face or size token overrides an earlier one, while style bits add up. For
        // example, "FM|FL|FB|FU" gives Font.getFont(32, 5, 16): monospace, large, bold and
        // underlined.
        for (int i = 0; i < aliases.size(); i++) {
            if(aliases.elementAt(i).toString().compareTo("FM") == 0)
                fontface = 32;
            if(aliases.elementAt(i).toString().compareTo("FP") == 0)
                fontface = 64;
            if(aliases.elementAt(i).toString().compareTo("FSYS") == 0)
                fontface = 0;
            if(aliases.elementAt(i).toString().compareTo("FL") == 0)
                fontsize = 16;
            if(aliases.elementAt(i).toString().compareTo("FME") == 0)
                fontsize = 0;
            if(aliases.elementAt(i).toString().compareTo("FS") == 0)
                fontsize = 8;
            if(aliases.elementAt(i).toString().compareTo("FB") == 0)
                fontstyle |= 1;
            if(aliases.elementAt(i).toString().compareTo("FI") == 0)
                fontstyle |= 2;
            // Plain style is already the starting value 0, so the "FPL" token changes nothing.
            if(aliases.elementAt(i).toString().compareTo("FPL") == 0);
            if(aliases.elementAt(i).toString().compareTo("FU") == 0)
                fontstyle |= 4;
        }
       
        Font ffont = Font.getFont(fontface, fontstyle, fontsize);
        // Empties the shared scratch vectors so the next parse starts clean.
        segments.removeAllElements();
        aliases.removeAllElements();
        System.gc();
        return ffont;
    }
   
    // Splits an "&."-separated command into cellOffsets and returns its command code, or -1.
    private int parseCommand(String s, int commandtype) {
        int result = -1;
        int spos = 0;
        int cnt = 0;
        Integer intn = new Integer(0);
       
        // Since splitInto drops empty parts, an empty field between two delimiters takes no
        // position, and every later field moves forward by one.
        splitInto(aliases, s, "&.");
        // Type 2 skips token 0, the code, so cellOffsets begins with the first parameter. Type 1,
        // or any other value, keeps the code in cellOffsets[0], and that is the cell handleCommand
        // id 1 checks for 907.
        if(commandtype == 1)
            spos = 0;
        else if(commandtype == 2)
            spos = 1;
       
        // The command code in token 0 selects the field layout. An unknown code leaves the result
        // at -1 and cellOffsets untouched.
        if(aliases.elementAt(0).toString().compareTo("901") == 0) {
            result = 901;
            for(cnt = spos; cnt < aliases.size(); cnt++) {
                // A position is parsed as a decimal unless it is a text position. For type 2 those
                // are spos+14, and spos+1, 4, 6, 8 and 10 when the token before starts with "66".
                // When readonly, they also include position 32, and 19, 22, 24, 26 and 28 under
                // the same "66" rule.
                if(((cnt != spos + 14) && !(cnt == spos + 1 && aliases.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == spos + 4 && aliases.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == spos + 6 && aliases.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == spos + 8 && aliases.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == spos + 10 && aliases.elementAt(cnt - 1).toString().startsWith("66")) || commandtype != 2) && (!readonly || cnt != 32 && !(cnt == 19 && aliases.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == 22 && aliases.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == 24 && aliases.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == 26 && aliases.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == 28 && aliases.elementAt(cnt - 1).toString().startsWith("66")))) {
                    cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString());
                } else if (aliases.elementAt(cnt).toString().trim().length() > 0) {
                    if (aliases.elementAt(cnt).toString().compareTo("-1") != 0)
                        cellOffsets[commandCount] = addString(aliases.elementAt(cnt).toString());
                    else
                        cellOffsets[commandCount] = -1;
                } else {
                    cellOffsets[commandCount] = -1;
                }
                // commandCount advances once per token, so after the loop it equals the number of
                // tokens from spos to the end.
                commandCount++;
            }

        } else {
            if (aliases.elementAt(0).toString().compareTo("902") == 0)
            {
                result = 902;
                for(cnt = spos; cnt < aliases.size(); cnt++)
                {
                    // For 902, type 1 positions 15, 17 and 18, type 2 positions spos+11 and
                    // spos+13, odd positions spos+1 to spos+9 after a "66" token, and the readonly
                    // set are handled specially; all other positions are decimal.
                    if(((cnt == 15 || cnt == 17) && commandtype == 1) || (cnt == 18 && commandtype == 1) || (commandtype == 2 && (cnt == spos + 13 || cnt == spos + 11)) || (cnt == spos + 1 && aliases.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == spos + 3 && aliases.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == spos + 5 && aliases.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == spos + 7 && aliases.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == spos + 9 && aliases.elementAt(cnt - 1).toString().startsWith("66")) || readonly && (cnt == 39 || cnt == 37 || cnt == 18 || cnt == 27 && aliases.elementAt(cnt - 1).toString().startsWith("66") || cnt == 29 && aliases.elementAt(cnt - 1).toString().startsWith("66") || cnt == 31 && aliases.elementAt(cnt - 1).toString().startsWith("66") || cnt == 33 && aliases.elementAt(cnt - 1).toString().startsWith("66") || cnt == 35 && aliases.elementAt(cnt - 1).toString().startsWith("66")))
                    {
                        // Under Java precedence this reads as cnt == 15 || (cnt == 17 &&
                        // commandtype == 1), so position 15 is hex for either type. Other special
                        // positions, such as type 1 position 18, are stored as texts.
                        if(cnt == 15 || cnt == 17 && commandtype == 1)
                            cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString(), 16);
                        else
                        if(aliases.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(aliases.elementAt(cnt).toString().compareTo("-1") != 0)
                                cellOffsets[commandCount] = addString(aliases.elementAt(cnt).toString());
                            else
                                cellOffsets[commandCount] = -1;
                        } else
                        {
                            cellOffsets[commandCount] = -1;
                        }
                    } else
                    {
                        cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString());
                    }
                    commandCount++;
                }

            } else
            if(aliases.elementAt(0).toString().compareTo("907") == 0)
            {
                result = 907;
                for(cnt = spos; cnt < aliases.size(); cnt++)
                {
                    // 907 uses exactly the same field rules as 902.
                    if(((cnt == 15 || cnt == 17) && commandtype == 1) || (cnt == 18 && commandtype == 1) || (commandtype == 2 && (cnt == spos + 13 || cnt == spos + 11)) || (cnt == spos + 1 && aliases.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == spos + 3 && aliases.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == spos + 5 && aliases.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == spos + 7 && aliases.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == spos + 9 && aliases.elementAt(cnt - 1).toString().startsWith("66")) || readonly && (cnt == 39 || cnt == 37 || cnt == 18 || cnt == 27 && aliases.elementAt(cnt - 1).toString().startsWith("66") || cnt == 29 && aliases.elementAt(cnt - 1).toString().startsWith("66") || cnt == 31 && aliases.elementAt(cnt - 1).toString().startsWith("66") || cnt == 33 && aliases.elementAt(cnt - 1).toString().startsWith("66") || cnt == 35 && aliases.elementAt(cnt - 1).toString().startsWith("66")))
                    {
                        if(cnt == 15 || cnt == 17 && commandtype == 1)
                            cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString(), 16);
                        else
                        if(aliases.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(aliases.elementAt(cnt).toString().compareTo("-1") != 0)
                                cellOffsets[commandCount] = addString(aliases.elementAt(cnt).toString());
                            else
                                cellOffsets[commandCount] = -1;
                        } else
                        {
                            cellOffsets[commandCount] = -1;
                        }
                    } else
                    {
                        cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString());
                    }
                    commandCount++;
                }

            } else
            if(aliases.elementAt(0).toString().compareTo("903") == 0)
            {
                result = 903;
                // 903 always reads positions spos through 7 whatever aliases.size() is, so the
                // string needs at least 8 non-empty tokens.
                for(cnt = spos; cnt < 8; cnt++)
                {
                    // Position 7 is stored as a text only when position 6 starts with "66".
                    if(cnt == 7 && aliases.elementAt(cnt - 1).toString().startsWith("66"))
                    {
                        if(aliases.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(aliases.elementAt(cnt).toString().compareTo("-1") != 0)
                                cellOffsets[commandCount] = addString(aliases.elementAt(cnt).toString());
                            else
                                cellOffsets[commandCount] = -1;
                        } else
                        {
                            cellOffsets[commandCount] = -1;
                        }
                    } else
                    {
                        cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString());
                    }
                    commandCount++;
                }

            } else
            if(aliases.elementAt(0).toString().compareTo("904") == 0)
            {
                result = 904;
                for(cnt = spos; cnt < aliases.size(); cnt++)
                {
                    // For 904 the text positions 2 and 7 are absolute token positions, not offsets
                    // from spos.
                    if(cnt == 7 || cnt == 2)
                    {
                        if(aliases.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(aliases.elementAt(cnt).toString().compareTo("-1") != 0)
                                cellOffsets[commandCount] = addString(aliases.elementAt(cnt).toString());
                            else
                                cellOffsets[commandCount] = -1;
                        } else
                        {
                            cellOffsets[commandCount] = -1;
                        }
                    } else
                    {
                        cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString());
                    }
                    commandCount++;
                }

            } else
            if(aliases.elementAt(0).toString().compareTo("905") == 0)
            {
                result = 905;
                for(cnt = spos; cnt < aliases.size(); cnt++)
                {
                    if(cnt == 2)
                    {
                        if(aliases.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(aliases.elementAt(cnt).toString().compareTo("-1") != 0)
                                cellOffsets[commandCount] = addString(aliases.elementAt(cnt).toString());
                            else
                                cellOffsets[commandCount] = -1;
                        } else
                        {
                            cellOffsets[commandCount] = -1;
                        }
                    } else
                    {
                        cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString());
                    }
                    commandCount++;
                }

            } else
            if(aliases.elementAt(0).toString().compareTo("906") == 0)
            {
                result = 906;
                for(cnt = spos; cnt < aliases.size(); cnt++)
                {
                    // For type 1 the listed positions are hex; for other types every field is
                    // decimal.
                    if((cnt == 2 || cnt == 3 || cnt == 5 || cnt == 7 || cnt == 8 || cnt == 10 || cnt == 12 || cnt == 13 || cnt == 15) && commandtype == 1)
                        cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString(), 16);
                    else
                        cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString());
                    commandCount++;
                }

            } else
            if(aliases.elementAt(0).toString().compareTo("900") == 0)
            {
                result = 900;
                for(cnt = spos; cnt < aliases.size(); cnt++)
                {
                    // Every field of a 900 command is decimal.
                    cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString());
                    commandCount++;
                }

            } else
            if(aliases.elementAt(0).toString().compareTo("920") == 0)
            {
                result = 920;
                for(cnt = spos; cnt < aliases.size(); cnt++)
                {
                    // 920 stores only position 4 as a text.
                    if(cnt == 4)
                    {
                        if(aliases.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(aliases.elementAt(cnt).toString().compareTo("-1") != 0)
                                cellOffsets[commandCount] = addString(aliases.elementAt(cnt).toString());
                            else
                                cellOffsets[commandCount] = -1;
                        } else
                        {
                            cellOffsets[commandCount] = -1;
                        }
                    } else
                    {
                        cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString());
                    }
                    commandCount++;
                }

            } else
            if(aliases.elementAt(0).toString().compareTo("908") == 0)
            {
                result = 908;
                for(cnt = spos; cnt < aliases.size(); cnt++)
                {
                    // Position 7 of a 908 command goes to the labels pool at labelIndex, which
                    // only grows, rather than through addString.
                    if(cnt == 7)
                    {
                        if(aliases.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(aliases.elementAt(cnt).toString().compareTo("-1") != 0)
                            {
                                labels[labelIndex] = new StringBuffer(aliases.elementAt(cnt).toString());
                                cellOffsets[commandCount] = labelIndex;
                                labelIndex++;
                            } else
                            {
                                cellOffsets[commandCount] = -1;
                            }
                        } else
                        {
                            cellOffsets[commandCount] = -1;
                        }
                    } else
                    {
                        cellOffsets[commandCount] = Integer.parseInt(aliases.elementAt(cnt).toString());
                    }
                    commandCount++;
                }

            }
        }
        segments.removeAllElements();
        aliases.removeAllElements();
        System.gc();
        return result;
    }
   
   
    private int parseIntField(String s, int spos) {
        // Returns -1 when the string splits into no tokens; otherwise it returns token spos parsed
        // as a decimal.
        int result = -1;
        Integer intn = new Integer(0);
       
        splitInto(aliases, s, "&.");
        if(aliases.size() > 0)
            result = Integer.parseInt(aliases.elementAt(spos).toString());
        segments.removeAllElements();
        aliases.removeAllElements();
        System.gc();
        return result;
    }
   
   
    // Splits s at each delim into vector, skipping empty parts.
    private void splitInto(Vector vector, String s, String delim) {
        // segments collects the parts; vector is emptied so it receives only this split.
        segments.removeAllElements();
        vector.removeAllElements();
        int delmark = s.indexOf(delim);
        // Each pass cuts off the text before the next delimiter. For example, "a&.&.b" split at
        // "&." gives "a" and "b", and the empty middle part is dropped.
        for (; delmark >= 0; delmark = s.indexOf(delim)) {
            if (s.substring(0, delmark).length() > 0)
                segments.addElement(s.substring(0, delmark));
            s = s.substring(delmark + delim.length());
        }

        // The remainder after the last delimiter is kept when it is not empty.
        if (s.length() > 0)
            segments.addElement(s);
        for (int sep = 0; sep < segments.size(); sep++) {
            // vector was emptied above, so its size equals sep on each pass and every part is
            // appended in order.
            if(vector.size() - 1 > sep)
                vector.setElementAt(segments.elementAt(sep), sep);
            else
                vector.addElement(segments.elementAt(sep));
        }

    }
}
