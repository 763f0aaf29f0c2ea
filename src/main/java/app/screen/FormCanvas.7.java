/*
 * Keeps a queue of pending form actions in a flat int table, applies them to page item records,
 * and keeps a text log of edited values. Entries come in through enqueue, or through sendCommand,
 * which builds a command string for parseCommand. indexOfCommand finds them, processCommand runs
 * them, and compactQueue clears or packs them. Deletion has two steps: markDeleted flags an entry,
 * purgeMarked clears it, and compactQueue later moves live entries to the front and recomputes
 * actionCount and poolCount. Page records in pageTable rows are walked with a stride per type,
 * both when commands patch them and when appendChanges and removeChanges maintain bufferA.
 */
package app.screen;

import core.model.FormModel;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply the abstract rendering and the helpers used here, such as splitInto,
 * addString, findChild, applyAction and showPage.
 */
public abstract class FormCanvas extends Canvas {
    private FormModel formModel = null;
    private int status;
    private int lineSpacing = 8;
    private int maxWidth = 200;
    private int maxHeight = 100;
    public Display display;
    /**
     * Page that the rotation commands 769 and 770 show again after the canvas is resized.
     */
    private int currentPage2;
    /**
     * Set by command 12 from its first parameter; -1 until such a command runs.
     */
    private int defaultFormUid = -1;
    protected Timer timer;
    protected int[] data;
    protected int cursor;
    protected boolean enabled;
    protected boolean visible;
    protected boolean loading;
    protected boolean active;
    protected int originX;
    protected int originY;
    protected int areaWidth;
    private Image backImage = null;
    protected int areaHeight;
    private String commandBuffer;
    /**
     * Each row is one page, a run of item records: 901 records are 34 ints and 902 records are 40
     * ints, each starting with its type code and then its id.
     */
    private int[][] pageTable;
    /**
     * String pool that page record slots point into by index; a slot value of -1 means no string.
     */
    protected StringBuffer[] strings;
    private boolean replaying = false;
    private int eventCount = 0;
    private int commandCount = 0;
    /**
     * Rows use slots 4 and 5 for the position, 6 for the track length, 7 for the style, 8 for the
     * first item and 9 for the item total.
     */
    private int[][] scrollBars;
    /**
     * Rows use slot 0 as an end marker (-1 stops the search), slot 2 for the key, slot 3 for the
     * sub key (-1 matches any) and slot 4 for the result.
     */
    private int[][] mappings;
    private int changeCount = 0;
    private int idleTicks = 0;
    private int mappingCount = 0;
    /**
     * These three fields cache the last lookupMapping hit so a repeated key pair skips the table
     * scan.
     */
    private int cachedMapping = -1;
    private int cachedKey = -1;
    private int cachedSubKey = -1;
    private int scrollStyle = -1;
    private int scrollLength = -1;
    private int scrollX = -1;
    private int scrollY = -1;
    private int scrollFirst = -1;
    private int scrollTotal = -1;
    private int scrollPos = -1;
    private int thumbSize = -1;
    private int thumbX = -1;
    private int thumbY = -1;
    // Queue of 10-int entries: type, message id, target id, target type, source id, source type,
    // action, label index, kind, one-shot flag.
    private int[][] actionTable;
    /**
     * Entry offsets of free entries, filled by compactQueue and reset to -1 after it packs the
     * table.
     */
    private int[] freeSlots;
    private StringBuffer[] actionLabels;
    /**
     * Next free index in actionLabels. compactQueue resets it to the number of packed entries.
     */
    private int poolCount = 0;
    /**
     * Int offset just past the last used entry, so it is always ten times the entry count, not the
     * count itself.
     */
    private int actionCount = 0;
    /**
     * Shared id counter. Both sendCommand and enqueue take the next value, so the first id handed
     * out is 1001.
     */
    private int messageId = 1000;
    private int freeCount = 0;
    /**
     * Filled in pairs by command 15; checksumValue is the next write index.
     */
    private int[] checksums;
    private int checksumValue;
    /**
     * Change log of records shaped "<s>type<s>id<s>text", holding at most one record per item.
     */
    private StringBuffer bufferA;
    /**
     * Replaced by the parameter of command 13.
     */
    private StringBuffer bufferB;

    /**
     * While replaying, changes are still counted as events but not as user changes. Any call
     * resets the idle counter.
     */
    private void countChange() {
        if (!this.replaying) {
            this.changeCount++;
        }
        this.eventCount++;
        this.idleTicks = 0;
    }

    /**
     * Does nothing for an index outside scrollBars. A negative length keeps the stored track
     * length, and a negative stored style falls back to style 0.
     */
    private void setupScrollBar(int index, int x, int y, int length, int i2, int i3, int total) {
        if (this.scrollBars.length > index && index > -1) {
            this.scrollBars[index][4] = x;
            this.scrollBars[index][5] = y;
            if (length > -1) {
                this.scrollBars[index][6] = length;
                this.scrollLength = length;
            } else {
                this.scrollLength = this.scrollBars[index][6];
            }
            if (this.scrollBars[index][7] > -1) {
                this.scrollStyle = this.scrollBars[index][7];
            } else {
                this.scrollStyle = 0;
            }
            // A new setup always starts scrolled to the top, so first and pos are 0.
            this.scrollBars[index][8] = 0;
            this.scrollBars[index][9] = total;
            this.scrollX = x;
            this.scrollY = y;
            this.scrollFirst = 0;
            this.scrollTotal = total;
            this.scrollPos = 0;
            // updateThumb runs here with the thumb size left from the previous setup. The size is
            // recomputed just below.
            updateThumb();
            if (this.scrollTotal > 0) {
                // Thumb size example: length 100 with total 8 gives 100/8 = 12 pixels. A total
                // larger than the length gives a fixed 6, and a total of 0 or less gives length
                // minus 6.
                if (this.scrollLength >= this.scrollTotal) {
                    this.thumbSize = this.scrollLength / this.scrollTotal;
                    return;
                }
                this.thumbSize = 6;
                return;
            }
            this.thumbSize = this.scrollLength - 6;
        }
    }

    /**
     * Places the thumb in proportion to scrollPos. Example: scrollY 20, pos 3, length 100, total 9
     * and first 0 give 20 + 300/10 = 50.
     */
    private void updateThumb() {
        this.thumbX = this.scrollX;
        if (this.scrollTotal - this.scrollFirst > 0) {
            this.thumbY = this.scrollY + this.scrollPos * this.scrollLength / (this.scrollTotal - this.scrollFirst + 1);
            // Clamps the thumb so its end never passes the track end. With thumbSize 12 the
            // largest thumbY is 20 + 100 - 12 = 108.
            if (this.thumbY + this.thumbSize > this.scrollY + this.scrollLength) {
                this.thumbY = this.scrollY + this.scrollLength - this.thumbSize;
                return;
            }
        } else {
            this.thumbY = this.scrollY;
        }
    }

    /**
     * Returns the mapping for a key pair. The first row, in table order, that matches exactly or
     * matches the key with a wildcard sub key wins. If nothing matches, the cache is left alone
     * and the previous result comes back, which is -1 before any hit.
     */
    private int lookupMapping(int key, int subKey) {
        // A key of 0 never searches and just returns the last cached mapping.
        if (key == this.cachedKey && subKey == this.cachedSubKey || key == 0) {
            return this.cachedMapping;
        }
        for (int i2 = 0; i2 < this.mappings.length && i2 < this.mappingCount && this.mappings[i2][0] != -1; i2++) {
            if (this.mappings[i2][2] == key && this.mappings[i2][3] == subKey) {
                this.cachedMapping = this.mappings[i2][4];
                this.cachedSubKey = subKey;
                this.cachedKey = key;
                break;
            }
            if (this.mappings[i2][2] == key && this.mappings[i2][3] == -1) {
                this.cachedMapping = this.mappings[i2][4];
                this.cachedSubKey = subKey;
                this.cachedKey = key;
                break;
            }
            // When the cached key is 901 and a 902 key is asked for, a row whose sub key equals
            // the group of the request ends the search with the old cache. Example: sub key 5023
            // gives group 5000.
            if (this.mappings[i2][2] == this.cachedKey && this.cachedKey == 901 && key == 902) {
                int group = subKey / 1000 * 1000;
                if (this.mappings[i2][3] == group) {
                    break;
                }
            }
        }
        return this.cachedMapping;
    }

    /**
     * Builds a 908 message with a fresh id, the command and seven arguments, each ending in "&.",
     * and passes it to parseCommand. A null argument is appended as the text "null" by
     * StringBuffer.
     */
    public final void sendCommand(String cmd, String a1, String a2, String a3, String a4, String a5, String a6, String a7) {
        this.commandBuffer = new String();
        new String();
        this.messageId++;
        int i = this.messageId;
        this.commandBuffer = new StringBuffer().append("908&.").append(String.valueOf(i)).append("&.").append(cmd).append("&.").append(a1).append("&.").append(a2).append("&.").append(a3).append("&.").append(a4).append("&.").append(a5).append("&.").append(a6).append("&.").append(a7).append("&.").toString();
        // commandCount is reset before parsing so parseCommand starts counting from zero for this
        // message.
        this.commandCount = 0;
        parseCommand(this.commandBuffer, 1);
    }

    /**
     * Appends a live one-shot entry at actionCount. A null label, or a full table (2 * maxWidth *
     * 10 ints, which is 4000 ints or 400 entries with the default width 200), drops the entry
     * silently, yet the message id is still used up.
     */
    private void enqueue(int targetId, int targetType, int sourceId, int sourceType, int action, String label, int kind, int reserved) {
        this.messageId++;
        if (this.actionCount < 2 * this.maxWidth * 10 && label != null) {
            this.actionTable[0][this.actionCount] = 908;
            this.actionTable[0][this.actionCount + 1] = this.messageId;
            this.actionTable[0][this.actionCount + 2] = targetId;
            this.actionTable[0][this.actionCount + 3] = targetType;
            this.actionTable[0][this.actionCount + 4] = sourceId;
            this.actionTable[0][this.actionCount + 5] = sourceType;
            this.actionTable[0][this.actionCount + 6] = action;
            // A blank label stores -1 instead of taking a pool slot, so indexOfCommand text
            // searches and processCommand both ignore the entry.
            if (label.trim().length() > 0) {
                this.actionLabels[this.poolCount] = new StringBuffer(label);
                this.actionTable[0][this.actionCount + 7] = this.poolCount;
                this.poolCount++;
            } else {
                this.actionTable[0][this.actionCount + 7] = -1;
            }
            this.actionTable[0][this.actionCount + 8] = kind;
            this.actionTable[0][this.actionCount + 9] = 1;
            this.actionCount += 10;
        }
    }

    /**
     * Rescans from the start after each clear and stops when no 999 entry is left. It frees labels
     * but does not change actionCount; compactQueue recomputes that later.
     */
    public final void purgeMarked() {
        int found = 0;
        while (found > -1) {
            found = -1;
            int i = 0;
            while (true) {
                if (i < this.actionTable[0].length) {
                    // Steps of 10 keep the scan on entry boundaries, so slot 0 of each entry is
                    // tested.
                    if (this.actionTable[0][i] == 999) {
                        found = i;
                        break;
                    }
                    i += 10;
                } else {
                    break;
                }
            }
            if (found > -1) {
                clearEntry(found);
            }
        }
    }

    /**
     * Only a live entry can be marked. Once marked, indexOfCommand skips it, but its label stays
     * until clearEntry runs.
     */
    private void markDeleted(int commandPos) {
        if (commandPos > -1 && this.actionTable[0][commandPos] == 908) {
            this.actionTable[0][commandPos] = 999;
        }
    }

    /**
     * Frees a live or marked entry; any other offset is ignored. Slot 7 keeps its old index while
     * the label it points to is set to null.
     */
    private void clearEntry(int i) {
        if (i <= -1 || (this.actionTable[0][i] != 908 && this.actionTable[0][i] != 999)) {
            return;
        }
        this.actionTable[0][i] = -1;
        this.actionTable[0][i + 1] = -1;
        this.actionTable[0][i + 2] = -1;
        this.actionTable[0][i + 3] = -1;
        this.actionTable[0][i + 4] = -1;
        this.actionTable[0][i + 5] = -1;
        this.actionTable[0][i + 6] = -1;
        this.actionTable[0][i + 8] = -1;
        this.actionTable[0][i + 9] = -1;
        if (this.actionTable[0][i + 7] > -1) {
            this.actionLabels[this.actionTable[0][i + 7]] = null;
        }
    }

    // A value of -1 in any criterion matches every entry.
    private int indexOfCommand(int field, int oldValue, int newValue, int fieldCmd, int action, String text, int rowIdx, int parentId, int startFrom) {
        int i = -1;
        // check starts from the requested values, and each wildcard is replaced by the entry's own
        // value, so that comparison always succeeds.
        int[] check = new int[7];
        if (startFrom < 0) {
            startFrom = 0;
        }
        // startFrom must be a multiple of 10 to stay on entry boundaries. Example: startFrom 20
        // tests the entries at 20, 30 and so on, up to actionCount.
        for (int i2 = startFrom; i2 < this.actionTable[0].length && i2 < this.actionCount; i2 += 10) {
            if (this.actionTable[0][i2] == 908) {
                check[0] = field;
                check[1] = oldValue;
                check[2] = newValue;
                check[3] = fieldCmd;
                check[4] = action;
                check[5] = rowIdx;
                check[6] = parentId;
                if (field == -1) {
                    check[0] = this.actionTable[0][i2 + 2];
                }
                if (oldValue == -1) {
                    check[1] = this.actionTable[0][i2 + 3];
                }
                if (newValue == -1) {
                    check[2] = this.actionTable[0][i2 + 4];
                }
                if (fieldCmd == -1) {
                    check[3] = this.actionTable[0][i2 + 5];
                }
                if (action == -1) {
                    check[4] = this.actionTable[0][i2 + 6];
                }
                if (rowIdx == -1) {
                    check[5] = this.actionTable[0][i2 + 8];
                }
                if (parentId == -1) {
                    check[6] = this.actionTable[0][i2 + 9];
                }
                if (this.actionTable[0][i2 + 2] == check[0] && this.actionTable[0][i2 + 3] == check[1] && this.actionTable[0][i2 + 4] == check[2] && this.actionTable[0][i2 + 5] == check[3] && this.actionTable[0][i2 + 6] == check[4] && this.actionTable[0][i2 + 8] == check[5] && this.actionTable[0][i2 + 9] == check[6]) {
                    // A null text ignores labels. Otherwise the label must exist and start with
                    // text.
                    if (text == null) {
                        return i2;
                    }
                    if (this.actionTable[0][i2 + 7] > -1 && this.actionLabels[this.actionTable[0][i2 + 7]] != null && this.actionLabels[this.actionTable[0][i2 + 7]].toString().startsWith(text)) {
                        return i2;
                    }
                }
            }
        }
        return i;
    }

    /**
     * Runs only kind 2 entries that have a label. The label is a command made of "&|"-separated
     * parts. The first prefix in the order below wins, so for example "6&|20&|5" takes the first
     * branch.
     */
    private void processCommand(int position, int index, int startItem, int itemId) {
        int i;
        if (this.actionTable[0][position + 8] == 2 && this.actionTable[0][position + 7] > -1 && this.actionLabels[this.actionTable[0][position + 7]] != null) {
            String command = this.actionLabels[this.actionTable[0][position + 7]].toString();
            if (command.startsWith("6")) {
                Vector params = new Vector(10);
                Integer count = new Integer(0);
                int field = -1;
                int value = 0;
                splitInto(params, command, "&|");
                // Command 6 writes its value into slot startItem + offset of the page row.
                // Example: "6&|15&|FF" on a 902 record stores 255, because offsets 15 and 17 are
                // parsed as hex.
                if (params.size() == 3) {
                    if (params.elementAt(1) != null) {
                        i = Integer.parseInt(params.elementAt(1).toString());
                    } else {
                        i = -1;
                    }
                    int value2 = i;
                    if (params.elementAt(2) != null) {
                        if (itemId == 902 || itemId == 907) {
                            // Offsets 18 and 39 hold string pool indexes. An existing string is
                            // replaced in place, and otherwise a new pool entry is added and its
                            // index stored.
                            if (!(value2 == 18 || value2 == 39)) {
                                if (value2 != 15 && value2 != 17) {
                                    this.pageTable[index][startItem + value2] = Integer.parseInt(params.elementAt(2).toString());
                                } else {
                                    this.pageTable[index][startItem + value2] = Integer.parseInt(params.elementAt(2).toString(), 16);
                                }
                            } else if (this.pageTable[index][startItem + value2] > -1) {
                                this.strings[this.pageTable[index][startItem + value2]] = null;
                                this.strings[this.pageTable[index][startItem + value2]] = new StringBuffer(params.elementAt(2).toString());
                            } else {
                                this.pageTable[index][startItem + value2] = addString(params.elementAt(2).toString());
                            }
                        } else if (itemId == 901) {
                            this.pageTable[index][startItem + value2] = Integer.parseInt(params.elementAt(2).toString());
                            // For a 901 record, offset 20 also copies slot 4 of the child record
                            // found by findChild into slot 3.
                            if (value2 == 20) {
                                int value3 = findChild(Integer.parseInt(params.elementAt(2).toString()), index);
                                this.pageTable[index][startItem + 3] = this.pageTable[index][value3 + 4];
                            }
                        }
                    }
                }
            } else if (command.startsWith("13")) {
                Vector params2 = new Vector(10);
                Integer count2 = new Integer(0);
                int i2 = -1;
                int i3 = -1;
                splitInto(params2, command, "&|");
                if (params2.size() == 2 && params2.elementAt(1) != null) {
                    this.bufferB = new StringBuffer(params2.elementAt(1).toString());
                }
            } else if (command.startsWith("875")) {
                Vector params3 = new Vector(10);
                Integer count3 = new Integer(0);
                int i4 = -1;
                int i5 = -1;
                splitInto(params3, command, "&|");
                if (params3.size() == 2 && params3.elementAt(1) != null) {
                    appendText(params3.elementAt(1).toString());
                }
            } else if (command.startsWith("768")) {
                Vector params4 = new Vector(10);
                Integer count4 = new Integer(0);
                int i6 = -1;
                int i7 = -1;
                splitInto(params4, command, "&|");
                if (params4.size() == 2 && params4.elementAt(1) != null) {
                    setRotation(Integer.parseInt(params4.elementAt(1).toString()));
                }
            } else if (command.startsWith("769")) {
                Vector params5 = new Vector(10);
                Integer count5 = new Integer(0);
                int i8 = -1;
                int i9 = -1;
                splitInto(params5, command, "&|");
                if (params5.size() == 2 && params5.elementAt(1) != null) {
                    setRotation(Integer.parseInt(params5.elementAt(1).toString()));
                    updateSize();
                    this.backImage = null;
                    // The back image is dropped before ensureBuffer so the buffer is set up again
                    // for the new size before the page is shown again.
                    ensureBuffer();
                    this.active = true;
                    showPage(this.currentPage2);
                }
            } else if (command.startsWith("770")) {
                Vector params6 = new Vector(10);
                Integer count6 = new Integer(0);
                int i10 = -1;
                int i11 = -1;
                splitInto(params6, command, "&|");
                if (params6.size() == 2 && params6.elementAt(1) != null) {
                    int i12 = Integer.parseInt(params6.elementAt(1).toString());
                    rotate();
                    updateSize();
                    this.backImage = null;
                    ensureBuffer();
                    this.active = true;
                    showPage(this.currentPage2);
                }
            } else if (command.startsWith("526")) {
                Vector params7 = new Vector(10);
                Integer count7 = new Integer(0);
                int i13 = -1;
                int i14 = -1;
                splitInto(params7, command, "&|");
                if (params7.size() == 2 && params7.elementAt(1) != null) {
                    setLanguage(Integer.parseInt(params7.elementAt(1).toString()));
                }
            } else if (command.startsWith("9")) {
                // Command 9 takes no parameters.
                layoutItems();
            } else if (command.startsWith("10")) {
                Vector params8 = new Vector(10);
                Integer count8 = new Integer(0);
                int idx = -1;
                int id = -1;
                splitInto(params8, command, "&|");
                if (params8.size() == 3) {
                    if (params8.elementAt(1) != null) {
                        idx = Integer.parseInt(params8.elementAt(1).toString());
                    }
                    if (params8.elementAt(2) != null) {
                        id = Integer.parseInt(params8.elementAt(2).toString());
                    }
                    // The second parameter is passed first. Commands 10 and 11 differ only in the
                    // boolean given to applyAction.
                    applyAction(id, idx, false);
                }
            } else if (command.startsWith("11")) {
                Vector params9 = new Vector(10);
                Integer count9 = new Integer(0);
                int i15 = -1;
                int i16 = -1;
                splitInto(params9, command, "&|");
                if (params9.size() == 3) {
                    if (params9.elementAt(1) != null) {
                        i15 = Integer.parseInt(params9.elementAt(1).toString());
                    }
                    if (params9.elementAt(2) != null) {
                        i16 = Integer.parseInt(params9.elementAt(2).toString());
                    }
                    applyAction(i16, i15, true);
                }
            } else if (command.startsWith("15")) {
                Vector params10 = new Vector(10);
                Integer count10 = new Integer(0);
                int i17 = -1;
                int i18 = -1;
                splitInto(params10, command, "&|");
                if (params10.size() == 3) {
                    if (params10.elementAt(1) != null) {
                        i17 = Integer.parseInt(params10.elementAt(1).toString());
                    }
                    if (params10.elementAt(2) != null) {
                        i18 = Integer.parseInt(params10.elementAt(2).toString());
                    }
                    // Each command adds two values, second parameter first. Appending stops once
                    // the counter reaches 98.
                    if (this.checksumValue < 98) {
                        this.checksums[this.checksumValue] = i18;
                        this.checksumValue++;
                        this.checksums[this.checksumValue] = i17;
                        this.checksumValue++;
                    }
                }
            } else if (command.startsWith("12")) {
                Vector params11 = new Vector(10);
                Integer count11 = new Integer(0);
                int i19 = -1;
                int i20 = -1;
                splitInto(params11, command, "&|");
                if (params11.size() == 3) {
                    if (params11.elementAt(1) != null) {
                        i19 = Integer.parseInt(params11.elementAt(1).toString());
                    }
                    if (params11.elementAt(2) != null) {
                        i20 = Integer.parseInt(params11.elementAt(2).toString());
                    }
                    this.defaultFormUid = i19;
                }
            } else if (command.startsWith("0")) {
                showWarning();
            } else if (command.startsWith("327")) {
                Vector params12 = new Vector(10);
                Integer count12 = new Integer(0);
                int i21 = -1;
                int i22 = -1;
                splitInto(params12, command, "&|");
                if (params12.size() == 3) {
                    if (params12.elementAt(1) != null) {
                        i21 = Integer.parseInt(params12.elementAt(1).toString());
                    }
                    if (params12.elementAt(2) != null) {
                        i22 = Integer.parseInt(params12.elementAt(2).toString());
                    }
                    // Only the first parameter is used for the selection.
                    handleSelection(i21);
                }
            }
        }
    }

    /**
     * Runs every queued entry aimed at columnId and its type. If defaultSource is 901, it also
     * runs entries aimed at each 902 record of the same page, then packs the table. For actions
     * 1024 and 2048 the match is narrowed to source id columnType with source type 901.
     */
    private void compactQueue(int action, int columnId, int defaultSource, int columnType) {
        int groupId;
        int noDuplicatePosition = -1;
        int sourceName = -1;
        if (action == 1024 || action == 2048) {
            noDuplicatePosition = columnType;
            sourceName = 901;
        }
        // The page is found by the id group. Example: columnId 5023 gives start 5000.
        int groupId2 = columnId / 1000;
        int startPosition = groupId2 * 1000;
        int pageIdx = findPageIndex(startPosition);
        int position = 0;
        // One-shot entries are cleared without advancing, which is enough because a cleared entry
        // is no longer 908 and the next search from the same offset skips it. Entries that stay in
        // the queue move the search on by one entry.
        while (true) {
            int i2 = position;
            if (i2 <= -1) {
                break;
            }
            position = indexOfCommand(columnId, defaultSource, noDuplicatePosition, sourceName, action, null, -1, -1, i2);
            if (position > -1) {
                processCommand(position, pageIdx, 0, defaultSource);
                if (this.actionTable[0][position + 9] == 1) {
                    clearEntry(position);
                } else {
                    position += 10;
                }
            }
        }
        // Walks the page record by record, 34 ints for 901 and 40 for 902, and stops at the first
        // slot holding neither code. Action 2048 skips this walk.
        if (defaultSource == 901 && pageIdx > -1 && action != 2048) {
            int i3 = 0;
            while (i3 < this.pageTable[pageIdx].length) {
                if (this.pageTable[pageIdx][i3] == 901) {
                    groupId = 33;
                } else if (this.pageTable[pageIdx][i3] != 902) {
                    break;
                } else {
                    groupId = 39;
                    int position2 = 0;
                    while (position2 > -1) {
                        position2 = indexOfCommand(this.pageTable[pageIdx][i3 + 1], 902, noDuplicatePosition, sourceName, action, null, -1, -1, position2);
                        if (position2 > -1) {
                            // startItem is the record start, so slot offsets in command 6 are
                            // relative to this 902 record.
                            processCommand(position2, pageIdx, i3, 902);
                            if (this.actionTable[0][position2 + 9] == 1) {
                                clearEntry(position2);
                            }
                            position2 += 10;
                        }
                    }
                }
                i3 += groupId + 1;
            }
        }
        // Collect free slots; compaction is needed only when a used entry follows a free one.
        boolean foundFree = false;
        boolean antiCompact = false;
        int i4 = 0;
        // Scans the whole table, not just up to actionCount, so free entries past the end are
        // listed as well.
        while (i4 < this.actionTable[0].length) {
            if (i4 < this.actionTable[0].length) {
                if (this.actionTable[0][i4] == -1) {
                    this.freeSlots[this.freeCount] = i4;
                    this.freeCount++;
                    foundFree = true;
                } else if (foundFree) {
                    antiCompact = true;
                }
            }
            i4 += 10;
        }
        if (antiCompact) {
            int j = 0;
            if (this.freeCount > 0) {
                // Moves entries from the end into the earliest holes. Example: entries at 0, 10
                // and 20 with 10 freed and actionCount 30: the entry at 20 moves to 10, the next
                // hole is 30, so the loop stops.
                this.actionCount -= 10;
                this.poolCount = 0;
                int i5 = this.actionCount;
                // The loop stops once the source offset drops below the hole being filled, so no
                // entry is ever moved backward.
                while (i5 > 0 && i5 >= this.freeSlots[j] && j < this.freeCount) {
                    if (this.actionTable[0][i5] != -1) {
                        this.actionTable[0][this.freeSlots[j]] = this.actionTable[0][i5];
                        this.actionTable[0][this.freeSlots[j] + 1] = this.actionTable[0][i5 + 1];
                        this.actionTable[0][this.freeSlots[j] + 2] = this.actionTable[0][i5 + 2];
                        this.actionTable[0][this.freeSlots[j] + 3] = this.actionTable[0][i5 + 3];
                        this.actionTable[0][this.freeSlots[j] + 4] = this.actionTable[0][i5 + 4];
                        this.actionTable[0][this.freeSlots[j] + 5] = this.actionTable[0][i5 + 5];
                        this.actionTable[0][this.freeSlots[j] + 6] = this.actionTable[0][i5 + 6];
                        if (this.actionTable[0][i5 + 7] > -1) {
                            this.actionLabels[this.actionTable[0][this.freeSlots[j] + 7]] = this.actionLabels[this.actionTable[0][i5 + 7]];
                        } else {
                            this.actionLabels[this.freeSlots[j] + 7] = null;
                        }
                        this.actionTable[0][this.freeSlots[j] + 8] = this.actionTable[0][i5 + 8];
                        this.actionTable[0][this.freeSlots[j] + 9] = this.actionTable[0][i5 + 9];
                        this.actionTable[0][i5] = -1;
                        this.actionTable[0][i5 + 1] = -1;
                        this.actionTable[0][i5 + 2] = -1;
                        this.actionTable[0][i5 + 3] = -1;
                        this.actionTable[0][i5 + 4] = -1;
                        this.actionTable[0][i5 + 5] = -1;
                        this.actionTable[0][i5 + 6] = -1;
                        if (this.actionTable[0][i5 + 7] > -1) {
                            this.actionLabels[this.actionTable[0][i5 + 7]] = null;
                        }
                        this.actionTable[0][i5 + 7] = -1;
                        this.actionTable[0][i5 + 8] = -1;
                        this.actionTable[0][i5 + 9] = -1;
                        j++;
                    }
                    i5 -= 10;
                }
                for (int j2 = 0; j2 < this.freeSlots.length; j2++) {
                    this.freeSlots[j2] = -1;
                }
            }
        }
        // actionCount becomes the offset of the first free entry, which matches the real end only
        // after packing.
        this.actionCount = 0;
        int i6 = 0;
        while (true) {
            if (i6 >= this.actionTable[0].length) {
                break;
            } else if (this.actionTable[0][i6] == -1) {
                this.actionCount = i6;
                break;
            } else {
                i6 += 10;
            }
        }
        this.poolCount = this.actionCount / 10;
        this.freeCount = 0;
    }

    /**
     * Walks a page record array and logs the current text of each edited item into bufferA. Any
     * older record for the same item is removed first, so the log keeps one record per item, and
     * blank text just removes it. A slot of -1, or a 901 record whose slot 31 is 0, ends the walk.
     */
    private void appendChanges(int[] data) {
        int stride = 33;
        StringBuffer value = null;
        int i = 0;
        while (i < data.length) {
            // A type code other than 901, 902 or -1 is skipped with the stride of the last record
            // seen, which is 33 before any record.
            if (data[i] == 901) {
                stride = 33;
                if (data[i + 31] == 0) {
                    return;
                }
                if (data[i + 32] > -1) {
                    value = this.strings[data[i + 32]];
                    if (value != null) {
                        removeRecord("901", String.valueOf(data[i + 1]));
                        if (value.toString().trim().length() > 0) {
                            this.bufferA = this.bufferA.append("<s>").append("901").append("<s>").append(String.valueOf(data[i + 1])).append("<s>").append((Object) this.strings[data[i + 32]]);
                        }
                    }
                }
            } else if (data[i] == 902) {
                stride = 39;
                // 902 records are logged only when slot 38 is 1 or 3 and slot 39 holds a string
                // index.
                if ((data[i + 38] == 1 || data[i + 38] == 3) && data[i + 39] > -1) {
                    value = this.strings[data[i + 39]];
                    if (value != null) {
                        removeRecord("902", String.valueOf(data[i + 1]));
                        if (value.toString().trim().length() > 0) {
                            this.bufferA = this.bufferA.append("<s>").append("902").append("<s>").append(String.valueOf(data[i + 1])).append("<s>").append((Object) this.strings[data[i + 39]]);
                        }
                    }
                }
            } else if (data[i] == -1) {
                return;
            }
            i += stride + 1;
        }
    }

    /**
     * Cuts one record out of bufferA, from its marker up to the next "<s>901<s>" or "<s>902<s>",
     * or to the end. The trailing "<s>" in the marker keeps id 7 from matching id 70.
     */
    private void removeRecord(String opCode, String formId) {
        int i = 0;
        int removalPosition = 0;
        StringBuffer marker = new StringBuffer();
        marker.append("<s>").append(opCode).append("<s>").append(formId).append("<s>");
        int startPosition = this.bufferA.toString().indexOf(marker.toString());
        if (startPosition > -1) {
            // Searching from one past the marker start skips the record's own type tag.
            int from = startPosition + 1;
            int pos1 = this.bufferA.toString().indexOf("<s>901<s>", from);
            int pos2 = this.bufferA.toString().indexOf("<s>902<s>", from);
            // The record ends where the nearest following record starts.
            if (pos2 < pos1) {
                i = pos2 != -1 ? pos2 : pos1;
            } else if (pos1 != -1) {
                i = pos1;
            } else {
                i = pos2;
            }
            removalPosition = i;
            String start = this.bufferA.toString().substring(0, startPosition);
            // A removal position of -1 means no later record, so everything from the marker on is
            // dropped.
            this.bufferA = new StringBuffer(new StringBuffer().append(start).append(removalPosition == -1 ? "" : this.bufferA.toString().substring(removalPosition, this.bufferA.length())).toString());
        }
    }

    /**
     * Uses the same walk as appendChanges to remove the logged record of every item on the page.
     * 902 records are removed whatever their slot 38 holds.
     */
    private void removeChanges(int[] data) {
        int stride = 33;
        int i = 0;
        while (i < data.length) {
            if (data[i] == 901) {
                stride = 33;
                if (data[i + 31] == 0) {
                    return;
                }
                removeRecord("901", String.valueOf(data[i + 1]));
            } else if (data[i] == 902) {
                stride = 39;
                removeRecord("902", String.valueOf(data[i + 1]));
            } else if (data[i] == -1) {
                return;
            }
            i += stride + 1;
        }
    }
}
