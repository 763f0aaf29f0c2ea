/*
 * Drives a table-backed form screen on a MIDP Canvas. The first show call allocates fixed-size int
 * tables, parses the bundled model resource into them, preloads images for the start page and
 * shows it. Every table holds tagged records whose first int is a kind code and whose second is an
 * id, and the find methods scan linearly up to a fill counter, returning -1 on a miss. showPage
 * resolves a page id, then restoreState queues codes and starts the worker, while enterPage points
 * cellWidths at the chosen page row and sets up section and anchor state. Loaded images live in
 * history, and each file entry keeps its history index.
 */
package app.screen;

import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses share the protected fields, such as cellWidths, altLines and strings, which point
 * into rows of the tables built in show.
 */
public abstract class FormCanvas extends Canvas {

    /**
     * Read once by show through getResourceAsStream, which yields null when the resource is
     * absent.
     */
    private String modelPath = "/model.xml";


    private String currentText;
    /**
     * These sizes fix the table dimensions in show; pageTable rows hold 34 + defaultBoxWidth * 40
     * ints, so the default of 60 allows one header plus 60 item entries per page.
     */
    private int defaultRowHeight = 10;
    private int defaultBoxWidth = 60;
    /**
     * Field initializers run in order, so this copies the value 10 from defaultRowHeight at
     * construction; later changes to defaultRowHeight are not followed.
     */
    private int defaultColor = defaultRowHeight;
    private int padTop = 8;
    private int bottomPadding = 8;
    private int leftPadding = 8;
    private int marginRight = 8;
    private int borderWidth = 8;
    private int maxWidth = 200;
    private int maxHeight = 100;

    /**
     * Also copied from defaultRowHeight at construction; it sets the entityTable row count, 10 by
     * default.
     */
    private int gapSize = defaultRowHeight;
    public Display display;
    /**
     * Row index into pageTable of the page in view; show builds the tables only when this is -1,
     * and enterPage sets it.
     */
    private int currentPage;
    private int previousPage;
    private int focusIndex;

    /**
     * Id of the page in view, taken from scrollY in enterPage; the previous value moves to
     * focusIndex.
     */
    private int currentPage2;
    private int currentDepth;





    private int cursorY;
    private int defaultFormUid = -1;
    private Timer animTimer;
    protected Timer timer;
    /**
     * Held only while createTimer builds a timer pair, then set back to null.
     */
    private PollTask task;
    protected AnimationTask listener;
    protected int[] buffer;

    protected int dataSize;
    private Thread loaderThread;
    private boolean busy;
    private boolean paused;

    private boolean dirty2;
    protected boolean paused2;

    protected boolean dirty3;

    protected boolean loading;
    protected boolean dirty4;


    protected boolean dirty5;
    protected boolean loaded;
    protected boolean enabled;

    protected boolean confirmed;
    protected boolean active;

    private boolean navigating;
    protected int scrollX;
    protected int scrollY;
    protected int cursorRow;
    protected int columnCount;

    private int viewHeight;

    private int viewWidth;


    private int boxHeight2;
    private int savedWidth;

    private int blockLeft;
    private int boxY;

    private int cursorX2;
    private int cursorY3;
    private int itemLeft;
    private int bottomEdge;
    private boolean hovering;

    private boolean actionPending;
    private int flags;

    /**
     * applyNodeStyle unpacks the fill color into these three: alpha ends up holding the red byte,
     * fillGreen the green and background the blue.
     */
    private int alpha = 255;
    private int fillGreen = 255;
    private int background = 255;
    /**
     * Stroke color components, unpacked the same way, with border holding red, highlight green and
     * shadow blue.
     */
    private int border = 255;
    private int highlight = 255;

    private int shadow = 255;
    private int fillMode = 1;
    /**
     * Border color components, all -1 when the style leaves the border unset.
     */
    private int borderR = 255;
    private int borderG = 255;
    private int borderB = 255;

    /**
     * -1 when the style leaves the border width unset.
     */
    private int borderWidth2 = 1;

    private Graphics graphics;
    private int[] headerTiles;

    private int[] footerTiles;
    private int gridCount;
    private int gridTotal;
    protected int keyAction;
    private int entrySize = 0;
    private Image loadedImage;
    /**
     * Image cache: a file entry's slot 8 holds its index here, or -1 when not cached; null
     * elements are free slots that cacheImage reuses before appending.
     */
    private Vector history;





    /**
     * Offset of the focused item inside the current page row, or -1; set by refreshCurrent.
     */
    private int cursorPos;









    /**
     * Offset of the focused entry inside altLines when focus is in a section, else -1.
     */
    private int altTopIndex;







    private boolean focusIsSection;







    private int currentKind;



    private int linkFrom;
    private int linkTo;
    private int menuOffset;


    private boolean hasFocus;

    /**
     * One page per row: a 34-int header tagged 901 at offset 0, then 40-int item entries tagged
     * 902 at offsets 34, 74, 114 and so on; a tag of -1 ends the used part. cellIndex counts
     * filled rows.
     */
    private int[][] pageTable;

    /**
     * Each row holds 40-int entries tagged 907, ended by a negative tag; itemCount counts filled
     * rows.
     */
    private int[][] sectionTable;

    /**
     * Alias of the current pageTable row, set by enterPage, so writes such as cellWidths[20]
     * change the table itself.
     */
    protected int[] cellWidths;
    /**
     * Row of sectionTable linked from the current page's slot 4, or null when the page has none or
     * it is not found.
     */
    protected int[] altLines;
    private int[] cellOffsets;
    protected StringBuffer[] strings;








    private int cellCount = 0;
    private int cellIndex = 0;
    private boolean counted = false;
    private int frameCount = 0;
    private boolean cleared = false;

    private int labelCursor = -1;
    private boolean labelDirty = false;
    private int colOffsetA = 0;
    private int itemCount = 0;
    private int colOffsetB = 0;
    private int commandCount = 0;

    /**
     * Rows tagged 903; createTimer stores in each row the timerList indices of the Timer and
     * PollTask it creates. colorSlot counts filled rows.
     */
    private int[][] bufferEntries;




    /**
     * Rows of 10-int entries tagged 904: slot 2 is an index into strings holding an image path,
     * and slot 8 is the history index of the loaded image, or -1 when not loaded. frameCountTotal
     * counts filled rows.
     */
    private int[][] fileEntries;


    /**
     * Rows tagged 905, counted by fontCount.
     */
    private int[][] fontTable;
    /**
     * Rows of 17 ints tagged 906, one style per row, read by applyNodeStyle; colorCount counts
     * filled rows.
     */
    private int[][] colorTable;

    /**
     * Rows tagged 900, counted by errorCount; enterPage uses one of them as currentRow.
     */
    private int[][] entityTable;




    private int[][] fontTable2;



    private int colorSlot = 0;
    private int colorIndex = 0;
    private int frameCountTotal = 0;
    private int frameSlot = 0;
    private int fontCount = 0;
    private int groupSlot = 0;
    private int colorCount = 0;

    private int colorRefs = 0;

    private int errorCount = 0;
    /**
     * Holds alternating Timer and PollTask objects appended by createTimer; reset empties it.
     */
    private Vector timerList;
    private int[] rowStyle;
    private int[] currentRow;


    /**
     * Row of entityTable used by the current page, or -1 together with the event fields when the
     * page has none.
     */
    private int anchorRow = -1;
    private int anchorOffset = -1;

    private int eventCursor = -1;
    private int eventStart = -1;
    private int eventEnd = -1;

    private int eventLimit = -1;
    private int eventRow = -1;
    private int eventSlot = 0;


    private boolean changed = false;
    /**
     * A single row of 10-int records; records tagged 908 carry an id in slot 1, and showPage
     * checks slot 9.
     */
    private int[][] actionTable;
    private int[] freeSlots;

    private int[] commandStack;
    private StringBuffer[] actionLabels;
    private int actionCount = 0;

    private int[] checksums;
    private int checksumValue;


    private StringBuffer bufferA;

    private StringBuffer bufferB;

    private int inputMode = 7;

    /**
     * The first call's Display is kept and later arguments are ignored; every call makes this
     * canvas current, but the tables are built only when currentPage is -1.
     */
    public final void show(Display screen) {
        if (display == null) {
            display = screen;
        }
        display.setCurrent(this);

        if (currentPage == -1) {

            updateSize();
            inputMode = 7;
            confirm();
            showProgress(0, 0);



            currentPage = -1;
            currentDepth = 0;

            flags = 0;

            hasFocus = false;
            actionPending = false;

            cursorPos = -1;


            altTopIndex = -1;


            linkFrom = -1;
            linkTo = -1;
            cursorRow = -1;



            loaded = false;
            itemLeft = 0;
            bottomEdge = viewHeight;
            timerList = new Vector(bottomPadding);
            history = new Vector(100);


            // With the defaults: pageTable 10 x 2434, sectionTable 10 x 320, bufferEntries 8 x 10,
            // fontTable 8 x 3 and fileEntries 8 x 80 ints.
            pageTable = new int[defaultRowHeight][34 + defaultBoxWidth * 40];
            sectionTable = new int[defaultColor][padTop * 40];
            bufferEntries = new int[bottomPadding][10];
            fontTable = new int[leftPadding][3];
            fileEntries = new int[marginRight][borderWidth * 10];
            // 10 * 60 + 10 * 8 + 8 + (8 << 1) = 704 string slots with the defaults.
            strings = new StringBuffer[defaultRowHeight * defaultBoxWidth + defaultColor * padTop + leftPadding + (marginRight << 1)];
            cellOffsets = new int[34 + defaultBoxWidth * 40];

            // 1 x 4000 ints with maxWidth 200, room for 400 records of 10 ints; freeSlots and
            // actionLabels get 400 entries each.
            actionTable = new int[1][(maxWidth * 10) << 1];

            freeSlots = new int[maxWidth << 1];




            actionLabels = new StringBuffer[maxWidth << 1];


            commandStack = new int[200];
            headerTiles = new int[500];
            footerTiles = new int[100];
            colorTable = new int[maxHeight][17];

            entityTable = new int[gapSize][11];

            fontTable2 = new int[50][5];








            checksums = new int[100];
            clearArray(checksums);
            checksumValue = 0;


            bufferA = new StringBuffer();

            bufferB = new StringBuffer();
            // Every table is cleared and every fill counter is zeroed before parseModel runs, so
            // the model is read into empty tables.
            clearEntries(pageTable, true);
            clearEntries(fontTable, true);
            clearEntries(sectionTable, true);
            clearEntries(bufferEntries, true);
            clearEntries(fileEntries, true);


            clearEntries(actionTable, true);
            clearEntries(colorTable, true);

            clearEntries(entityTable, true);
            clearEntries(fontTable2, true);
            clearArray(freeSlots);



            clearArray(commandStack);
            clearArray(headerTiles);
            clearArray(footerTiles);
            cellCount = 0;
            cellIndex = 0;
            itemCount = 0;
            colorSlot = 0;
            frameCountTotal = 0;
            fontCount = 0;


            commandCount = 0;
            colOffsetA = 0;
            colOffsetB = 0;
            colorIndex = 0;

            frameSlot = 0;
            groupSlot = 0;
            actionCount = 0;
            gridCount = 0;
            gridTotal = 0;

            animTimer = null;
            timer = null;
            task = null;
            listener = null;

            dataSize = 0;
            buffer = new int[20];
            loaderThread = null;

            busy = false;
            paused = false;
            dirty3 = false;

            dirty5 = false;
            recordFreeMemory();

            // The stream is null when the resource is missing; parseModel receives it as is.
            parseModel(getClass().getResourceAsStream(modelPath), -1, -1, true);


            begin();

            System.gc();


            layoutItems();

            int startPage = -1;


            // defaultFormUid starts at -1, so unless parsing changes it, startPage stays -1, row 0
            // is preloaded and showPage(0) runs.
            if (defaultFormUid > 0) {
                startPage = findPageIndex(defaultFormUid);
            }


            if (startPage > -1) {
                preloadImages(startPage);
            } else {


                preloadImages(0);
            }


            if (startPage > -1) {
                // showPage takes a page id, not a row; with 0, findPageIndex returns the first
                // page row whose id is not negative.
                showPage(defaultFormUid);
            } else {


                showPage(0);
            }

            // Set only after the first page has been requested, so loaded stays false while
            // initialization runs.
            loaded = true;
        }
    }


    /**
     * Drops per-page runtime state: counters, timers, sections, file and link entries, checksums
     * and tile arrays are cleared, while pageTable rows go through releaseEntries instead of
     * clearEntries. The first compactQueue call runs before any counter is reset.
     */
    private void reset(boolean forceRedraw) {


        compactQueue(8192, -1, -1, -1);
        colOffsetA = 0;
        colOffsetB = 0;


        commandCount = 0;
        colorSlot = 0;
        colorIndex = 0;

        frameSlot = 0;




        Vector timers;
        (timers = timerList).removeAllElements();


        // Passes the current page id and scrollY, so this must run before either of them changes.
        compactQueue(2048, currentPage2, 901, scrollY);
        clearEntries(sectionTable, false);
        releaseEntries(pageTable);


        clearArray(checksums);
        checksumValue = 0;

        clearEntries(fileEntries, false);
        clearEntries(bufferEntries, false);
        loadedImage = null;
        clearArray(headerTiles);
        clearArray(footerTiles);


        gridCount = 0;
        gridTotal = 0;
    }






    /**
     * Returns the pageTable row whose header (tag 901) carries uid in slot 1, scanning only the
     * first cellIndex rows, or -1.
     */
    private int findPageIndex(int uid) {
        int index = -1;


        // A nonzero uid or an empty table takes the plain scan; only uid 0 with at least one
        // filled row reaches the default logic below.
        if (uid != 0 || pageTable.length <= 0 || cellIndex <= 0) {


            for (int i = 0; i < pageTable.length && i < cellIndex; i++) {


                if (pageTable[i][0] == 901 && pageTable[i][1] == uid) {
                    return i;
                }
            }

            return index;
        }

        // Example: ids -1, 5 and 3 in rows 0 to 2 give row 1. With a positive defaultFormUid, that
        // id is searched for instead.
        if (defaultFormUid <= 0) {
            FormCanvas self = this;
            int found = -1;


            // Uid 0 picks the first page that has a uid.
            for (int i = 0; i < self.pageTable.length && i < self.cellIndex; i++) {


                if (self.pageTable[i][0] == 901 && self.pageTable[i][1] > -1) {


                    found = i;
                    break;
                }
            }


            return found;
        } else {
            // The recursive call passes a positive uid, so it takes the plain scan and does not
            // recurse again.
            index = findPageIndex(defaultFormUid);
        }


        return index;
    }


    /**
     * Returns the offset, not the entry number, of the first item entry (tag 902) with this uid in
     * the given page row: 34, 74, 114 and so on. The whole row is scanned, past any -1 terminator,
     * and a negative page or uid gives -1.
     */
    private int findChild(int uid, int pageIndex) {


        int index = -1;


        if (pageIndex > -1 && uid > -1) {
            for (int j = 34; j < pageTable[pageIndex].length; j += 40) {
                if (pageTable[pageIndex][j] == 902 && pageTable[pageIndex][j + 1] == uid) {
                    return j;
                }
            }

            return index;
        }


        return index;
    }


    /**
     * Each of these find methods returns the first row whose first two ints are the table's tag
     * and the id, bounded by that table's fill counter; a matching row past the counter is never
     * found.
     */
    private int findGroupIndex(int id) {
        int index = -1;
        for (int i = 0; i < fontTable.length && i < fontCount; i++) {
            if (fontTable[i][0] == 905 && fontTable[i][1] == id) {
                index = i;
                break;
            }
        }


        return index;
    }


    private int findFirstChild(int id) {
        int index = -1;
        for (int i = 0; i < fileEntries.length && i < frameCountTotal; i++) {
            if (fileEntries[i][0] == 904 && fileEntries[i][1] == id) {
                index = i;
                break;
            }
        }


        return index;
    }


    /**
     * Covers exactly the rows createTimer filled, since both use colorSlot as the count.
     */
    private int findLinkIndex(int id) {
        int index = -1;

        for (int i = 0; i < bufferEntries.length && i < colorSlot; i++) {

            if (bufferEntries[i][0] == 903 && bufferEntries[i][1] == id) {

                index = i;
                break;
            }
        }

        return index;
    }

    private int findNodeIndex(int id) {
        int index = -1;

        for (int i = 0; i < colorTable.length && i < colorCount; i++) {

            if (colorTable[i][0] == 906 && colorTable[i][1] == id) {

                index = i;
                break;
            }
        }

        return index;
    }


    private int findTextIndex(int id) {
        int index = -1;

        for (int i = 0; i < entityTable.length && i < errorCount; i++) {

            if (entityTable[i][0] == 900 && entityTable[i][1] == id) {
                index = i;
                break;
            }
        }


        return index;
    }


    /**
     * Loads style row nodeIndex into rowStyle and sets graphics to its fill color, so graphics
     * must be assigned first. The row keeps a plain state in slots 2 to 6, a focused state in 7 to
     * 11 and a pressed state in 12 to 16, each as fill, stroke, width, border color and border
     * width.
     */
    private void applyNodeStyle(int nodeIndex, boolean focused, boolean pressed) {
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
        int unused4 = 0;
        int unused5 = 0;
        rowStyle = colorTable[nodeIndex];
        int fillSlot;
        int strokeSlot;
        int widthSlot;
        int borderSlot;
        int borderWidthSlot;

        // Pick the slots of the focused or pressed state, falling back to the plainer state when unset.
        if (focused) {
            // pressed is looked at only when focused is true.
            if (pressed) {
                fillSlot = 12;
                strokeSlot = 13;
                widthSlot = 14;
                borderSlot = 15;
                borderWidthSlot = 16;
                // Fill, stroke and width fall back together when the fill is unset, and the two
                // border slots fall back on their own, so a pressed state can mix its own border
                // with the focused fill.
                if (rowStyle[12] == -1) {
                    fillSlot = 7;
                    strokeSlot = 8;
                    widthSlot = 9;
                }
                if (rowStyle[15] == -1) {
                    borderSlot = 10;
                    borderWidthSlot = 11;
                }
            } else {
                fillSlot = 7;
                strokeSlot = 8;
                widthSlot = 9;
                borderSlot = 10;
                borderWidthSlot = 11;
                if (rowStyle[7] == -1) {
                    fillSlot = 2;
                    strokeSlot = 3;
                    widthSlot = 4;
                }
                if (rowStyle[10] == -1) {
                    borderSlot = 5;
                    borderWidthSlot = 6;
                }
            }
        } else {
            fillSlot = 2;
            strokeSlot = 3;
            widthSlot = 4;
            borderSlot = 5;
            borderWidthSlot = 6;
        }

        // An unset fill draws white. Example: 0x336699 splits into 0x33 red, 0x66 green and 0x99
        // blue for setColor.
        if (rowStyle[fillSlot] == -1) {
            alpha = 16777215;
        } else {
            alpha = rowStyle[fillSlot];
        }
        background = alpha & 0xff;
        fillGreen = alpha >>> 8 & 0xff;
        alpha = alpha >>> 16 & 0xff;
        graphics.setColor(alpha, fillGreen, background);

        // An unset stroke also becomes white, so the else branch below runs only for a stored
        // negative value other than -1, which then copies the fill components.
        if (rowStyle[strokeSlot] == -1) {
            border = 16777215;
        } else {
            border = rowStyle[strokeSlot];
        }
        if (border > -1) {
            shadow = border & 0xff;
            highlight = border >>> 8 & 0xff;
            border = border >>> 16 & 0xff;
        } else {
            shadow = background;
            highlight = fillGreen;
            border = alpha;
        }

        if (rowStyle[borderSlot] == -1) {
            borderR = -1;
            borderG = -1;
            borderB = -1;
        } else {
            borderR = rowStyle[borderSlot];
            borderB = borderR & 0xff;
            borderG = borderR >>> 8 & 0xff;
            borderR = borderR >>> 16 & 0xff;
        }

        if (rowStyle[borderWidthSlot] == -1) {
            borderWidth2 = -1;
        } else {
            borderWidth2 = rowStyle[borderWidthSlot];
        }

        // Width defaults to 1 when unset.
        fillMode = rowStyle[widthSlot];
        if (fillMode == -1) {
            fillMode = 1;
        }
    }


    /**
     * footerTiles holds triples; returns the array offset, a multiple of 3, of the first triple
     * whose first int is id, scanning offsets below gridCount.
     */
    private int findStyleIndex(int id) {
        int index = -1;


        for (int i = 0; i < footerTiles.length && i < gridCount; i += 3) {

            if (footerTiles[i] == id) {

                index = i;
                break;
            }
        }


        return index;
    }


    /**
     * Returns the row holding an entry with tag 907 and this id; each row's entries are walked in
     * 40-int steps until an entry's first int is below 0.
     */
    private int findSectionIndex(int sectionId) {
        int index = -1;


        for (int i = 0; i < sectionTable.length && i < itemCount; i++) {

            for (int j = 0; sectionTable[i][j] > -1; j += 40) {


                // break leaves only the inner loop; the check below then returns the row.
                if (sectionTable[i][j] == 907 && sectionTable[i][j + 1] == sectionId) {
                    index = i;
                    break;
                }
            }


            if (index > -1) {
                return index;
            }
        }


        return index;
    }

    /**
     * Locates the focus id kept in cellWidths[20], first as an item of the page row held in
     * scrollX, then as an entry in a section. Either cursorPos gets the item offset, or altLines
     * and altTopIndex get the section row and entry offset; focusIsSection tells which applies.
     */
    public final void refreshCurrent() {
        itemLeft = 0;
        bottomEdge = viewHeight;
        hovering = false;

        cursorPos = -1;
        focusIsSection = false;
        altTopIndex = -1;
        hasFocus = true;
        int childIndex;

        // scrollX is the page row restoreState recorded, so restoreState must have run for the
        // current page.
        if ((childIndex = findChild(cellWidths[20], scrollX)) > -1) {

            cursorPos = childIndex;

            focusIsSection = false;


        } else {
            int sectionIndex;
            if ((sectionIndex = findSectionIndex(cellWidths[20])) > -1) {


                altLines = sectionTable[sectionIndex];

                altTopIndex = 0;


                // This scan does not stop at a -1 tag; if no entry matches, altTopIndex stays 0.
                for (int offset = 0; offset < altLines.length; offset += 40) {
                    if (altLines[offset + 1] == cellWidths[20]) {
                        altTopIndex = offset;
                        break;
                    }

                }
                focusIsSection = true;


            }
        }
    }


    /**
     * Makes row pageIndex the current page. The four compactQueue calls run while currentPage2
     * still holds the old page id, and they pass the new page's id from slot 1.
     */
    public final void enterPage(int pageIndex) {

        compactQueue(1, currentPage2, 901, -1);
        compactQueue(0, pageTable[pageIndex][1], 901, -1);
        compactQueue(1024, pageTable[pageIndex][1], 901, currentPage2);
        compactQueue(4096, pageTable[pageIndex][1], 901, -1);
        cursorY3 = 0;
        cursorX2 = 0;
        cursorY = 0;
        // The old row and id are kept in previousPage and focusIndex; the new id comes from
        // scrollY, which showPage set to the requested id.
        previousPage = currentPage;
        focusIndex = currentPage2;
        currentPage2 = scrollY;
        currentPage = pageIndex;
        currentDepth = 0;
        itemLeft = 0;
        bottomEdge = viewHeight;
        boxHeight2 = viewHeight;
        savedWidth = viewWidth;
        blockLeft = 0;
        boxY = 0;
        hovering = false;

        actionPending = false;

        // From here on, cellWidths and the pageTable row are the same array.
        cellWidths = pageTable[currentPage];
        currentDepth = cellWidths[3];

        if (cellWidths[4] > -1) {
            int sectionSlot = 0;


            if ((sectionSlot = findSectionIndex(cellWidths[4])) > -1) {
                altLines = sectionTable[sectionSlot];
            } else {
                altLines = null;
            }
        } else {
            altLines = null;
        }

        changed = false;


        FormCanvas self = this;


        int textSlot = 0;

        // Slot 1 of the page links to an entityTable row, and a slot 2 value above 1 enables the
        // anchor setup; otherwise all anchor and event fields go to -1.
        if ((textSlot = self.findTextIndex(self.cellWidths[1])) > -1) {
            if (self.cellWidths[2] > 1) {
                FormCanvas canvas = self;
                int lastSubIndex = 0;


                // Example: a header at 0, items at 34 and 74 and a -1 tag at 114 make k visit 0,
                // 34, 74 and 114, so lastSubIndex ends at 74. An unknown tag keeps the previous
                // stride.
                canvas.entrySize = 33;


                // Walk the page record to find the offset of its last item entry.
                for (int k = 0; k < canvas.cellWidths.length; k += canvas.entrySize + 1) {

                    if (canvas.cellWidths[k] == 901) {
                        canvas.entrySize = 33;
                    } else if (canvas.cellWidths[k] == 902) {

                        canvas.entrySize = 39;
                        lastSubIndex = k;
                    } else if (canvas.cellWidths[k] == -1) {
                        break;
                    }
                }


                self.eventSlot = lastSubIndex;


                self.computeBox(self.cellWidths);


                // The last argument is the item number: (74 - 34) / 40 = 1, and with no items (0 -
                // 34) / 40 truncates to 0. blockLeft and boxY were reset to 0 above, and
                // computeBox runs before they are read here.
                self.setRowPosition(textSlot, self.blockLeft, self.boxY, -1, -1, 0, (self.eventSlot - 34) / 40);
                self.currentRow = self.entityTable[textSlot];
                self.anchorRow = textSlot;


            } else {
                self.anchorRow = -1;
                self.currentRow = null;


                self.anchorOffset = -1;
                self.eventCursor = -1;
                self.eventStart = -1;
                self.eventEnd = -1;

                self.eventLimit = -1;
                self.eventRow = -1;


            }
        } else {
            self.currentRow = null;


            self.anchorRow = -1;
            self.anchorOffset = -1;
            self.eventCursor = -1;
            self.eventStart = -1;
            self.eventEnd = -1;

            self.eventLimit = -1;
            self.eventRow = -1;
        }
    }


    /**
     * Treats its argument as a page id, not a row, and records it in scrollY for enterPage. A miss
     * queues codes and starts the worker without restoreState; a hit purges, saves the focus state
     * of the page in view and calls restoreState with the found row.
     */
    private void showPage(int pageIndex) {
        int unused = 0;


        int pageSlot = findPageIndex(pageIndex);
        scrollY = pageIndex;

        if (pageSlot < 0) {

            appendCode(18);
            appendCode(5);
            appendCode(6);
            appendCode(13);
            appendCode(7);
            appendCode(9);
            dirty2 = true;

            appendCode(17);
            startWorker();
        } else {
            purgeMarked();
            if (pageIndex == defaultFormUid) {


                String tag = "7";


                FormCanvas self = this;
                int index = 0;

                // For the default form, every "7" command whose slot 9 is 1 is cleared. The index
                // is not advanced after clearEntry, so the search resumes at the same offset, and
                // kept records are skipped by adding 10.
                while (index > -1) {

                    index = self.indexOfCommand(-1, -1, -1, -1, -1, tag, -1, -1, index);

                    if (index > -1) {


                        if (self.actionTable[0][index + 9] == 1) {
                            self.clearEntry(index);


                        } else {
                            index += 10;

                        }
                    }
                }
            }


            // cellWidths still points at the old page row here, so the focus kind and depth are
            // saved into that row. A kind of 0 is replaced by the page's slot 1 value, and the old
            // kind is kept in menuOffset.
            if (currentPage > -1) {


                if (currentKind == 0) {


                    menuOffset = currentKind;
                    currentKind = cellWidths[1];
                }


                cellWidths[20] = currentKind;
                cellWidths[3] = currentDepth;
            }


            if (pageSlot >= 0) {


                restoreState(pageSlot, -1);
            }
        }
    }


    /**
     * Stores the page row in scrollX and the row argument in cursorRow, sets dirty5 and dirty2,
     * then queues codes and starts the worker. Codes 5 and 6 are queued only when a page is
     * already current, which is never the case during the first show call.
     */
    private void restoreState(int x, int row) {


        dirty5 = true;
        appendCode(18);
        if (currentPage > -1) {


            appendCode(5);
            appendCode(6);
        }


        cursorRow = row;
        scrollX = x;
        appendCode(7);
        appendCode(8);
        appendCode(9);
        dirty2 = true;
        appendCode(17);
        startWorker();
    }


    /**
     * Clears the record of the given kind and id in its table; a miss does nothing. For kinds 901
     * and 904, flag forces the clear; otherwise the record is cleared only when its slot 33
     * (pages) or slot 9 (files) is 1. The other kinds are always cleared.
     */
    private void applyAction(int kind, int id, boolean flag) {
        int scratch = 0;


        if (kind == 901) {

            int pageSlot = 0;


            if ((pageSlot = findPageIndex(id)) > -1) {


                if (flag) {
                    removeChanges(pageTable[pageSlot]);


                    releaseEntry(pageTable[pageSlot]);


                } else if (pageTable[pageSlot][33] == 1) {
                    removeChanges(pageTable[pageSlot]);


                    releaseEntry(pageTable[pageSlot]);


                }
            }
        } else if (kind == 905) {


            int groupIndex = 0;


            if ((groupIndex = findGroupIndex(id)) > -1) {


                clearArray(fontTable[groupIndex]);
            }
        } else if (kind == 904) {

            int fileSlot = 0;

            if ((fileSlot = findFirstChild(id)) > -1) {


                if (flag) {

                    clearArray(fileEntries[fileSlot]);
                } else if (fileEntries[fileSlot][9] == 1) {

                    clearArray(fileEntries[fileSlot]);
                }
            }
        } else if (kind == 907) {

            int sectionSlot = 0;


            if ((sectionSlot = findSectionIndex(id)) > -1) {

                clearArray(sectionTable[sectionSlot]);
            }
        } else if (kind == 903) {

            int linkSlot = 0;

            if ((linkSlot = findLinkIndex(id)) > -1) {


                clearArray(bufferEntries[linkSlot]);
            }
        } else if (kind == 906) {

            int nodeSlot = 0;

            if ((nodeSlot = findNodeIndex(id)) > -1) {


                clearArray(colorTable[nodeSlot]);
            }
        } else if (kind == 908) {

            int key = id;
            FormCanvas self = this;


            int actionKey = key;
            FormCanvas other = this;
            int index = -1;


            // Unlike the other lookups, this scan covers the whole actionTable row in 10-int
            // steps, not just actionCount records.
            for (int slot = 0; slot < other.actionTable[0].length; slot += 10) {


                if (other.actionTable[0][slot] == 908 && other.actionTable[0][slot + 1] == actionKey) {
                    index = slot;
                    break;
                }
            }
            int found = index;


            if (index > -1) {

                self.clearEntry(found);
            }
        }
    }


    /**
     * Fills one bufferEntries row with the timerList indices of a new Timer and a new PollTask,
     * then moves colorSlot to the next row, so colorSlot must stay below the row count, 8 by
     * default. Example: on an empty timerList the row gets 0 and 1. The task's pollCount holds the
     * row number, and no schedule call is made here.
     */
    private void createTimer() {
        // Written as -1 first, then overwritten once the Timer is in the list.
        bufferEntries[colorSlot][colorIndex] = -1;


        animTimer = new Timer();
        timerList.addElement(animTimer);

        bufferEntries[colorSlot][colorIndex] = timerList.size() - 1;
        colorIndex++;
        task = new PollTask(this);
        task.pollCount = colorSlot;
        timerList.addElement(task);

        bufferEntries[colorSlot][colorIndex] = timerList.size() - 1;
        colorIndex = 0;
        colorSlot++;
        animTimer = null;
        task = null;

    }


    /**
     * Works on row labelCursor of fileEntries, which must be a valid row, though it starts at -1.
     * Unless cleared is set, it counts one more filled row, then marks every entry that has a path
     * string as not loaded; the images stay in history.
     */
    private void resetPendingImages() {
        int scratch = 0;


        if (!cleared) {
            frameCountTotal++;
        }

        frameSlot = 0;
        labelDirty = false;


        for (int i = 0; i < fileEntries[labelCursor].length && fileEntries[labelCursor][i] != -1; i += 10) {
            int textIndex;


            if ((textIndex = fileEntries[labelCursor][i + 2]) > -1 && strings[textIndex] != null) {

                try {

                    fileEntries[labelCursor][i + 8] = -1;
                    loadedImage = null;
                } catch (Exception ignored) {
                }
            }
        }
    }


    /**
     * Takes a pageTable row, not a page id. All cached indices are reset and history is emptied
     * and trimmed. Images are then loaded for the page header link (slot 11), each item's two
     * links (slots 9 and 21) and, when hasTarget accepts the page, the same two slots of every
     * entry in its section. A negative row only clears the cache, and navigating is true while
     * this runs.
     */
    public final void preloadImages(int pageIndex) {
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
        int unused4 = 0;
        navigating = true;
        FormCanvas self = this;

        for (int i = 0; i < self.fileEntries.length; i++) {
            // Only the leading run of 904-tagged entries in each row is reset.
            for (int j = 0; j < self.fileEntries[i].length && self.fileEntries[i][j] == 904; j += 10) {
                self.fileEntries[i][j + 8] = -1;


            }
        }
        Vector history;
        (history = self.history).removeAllElements();
        self.history.trimToSize();

        System.gc();
        System.gc();

        int pageSlot = pageIndex;

        if (pageIndex >= 0) {
            int stride;


            // Page header entries span 34 ints, item entries 40.
            for (int entryOffset = 0; entryOffset < pageTable[pageSlot].length; entryOffset += stride + 1) {


                {
                    if (pageTable[pageSlot][entryOffset] == 901) {


                        stride = 33;


                        int fileSlot;
                        if (pageTable[pageSlot][entryOffset + 11] >= 0 && (fileSlot = findFirstChild(pageTable[pageSlot][entryOffset + 11])) > -1) {
                            cacheImage(fileSlot);
                        }
                    } else {
                        // Any tag other than 901 or 902, including -1, ends the walk.
                        if (pageTable[pageSlot][entryOffset] != 902) {


                            break;
                        }

                        stride = 39;
                        int fileSlot;

                        if (pageTable[pageSlot][entryOffset + 9] >= 0 && (fileSlot = findFirstChild(pageTable[pageSlot][entryOffset + 9])) > -1) {


                            cacheImage(fileSlot);
                        }

                        int fileSlot2;
                        if (pageTable[pageSlot][entryOffset + 21] >= 0 && (fileSlot2 = findFirstChild(pageTable[pageSlot][entryOffset + 21])) > -1) {
                            cacheImage(fileSlot2);
                        }
                    }
                }
            }


            int sectionSlot;

            // The section row comes from slot 4 of the page.
            if (hasTarget(pageTable[pageSlot]) && (sectionSlot = findSectionIndex(pageTable[pageSlot][4])) > -1) {
                for (int entryOffset = 0; entryOffset < sectionTable[sectionSlot].length && sectionTable[sectionSlot][entryOffset] == 907; entryOffset += 40) {
                    int fileSlot;
                    if (sectionTable[sectionSlot][entryOffset + 9] >= 0 && (fileSlot = findFirstChild(sectionTable[sectionSlot][entryOffset + 9])) > -1) {

                        cacheImage(fileSlot);
                    }

                    int fileSlot2;
                    if (sectionTable[sectionSlot][entryOffset + 21] >= 0 && (fileSlot2 = findFirstChild(sectionTable[sectionSlot][entryOffset + 21])) > -1) {


                        cacheImage(fileSlot2);
                    }
                }
            }
        }
        navigating = false;
        return;
    }


    /**
     * Loads the image of each entry in file row slot whose path index in slot 2 is set and whose
     * slot 8 is negative, so entries already cached are skipped. A failed or null load leaves slot
     * 8 negative, and exceptions are swallowed per entry.
     */
    private void cacheImage(int slot) {


        int unused = 0;


        for (int entryIndex = 0; entryIndex < fileEntries[slot].length && fileEntries[slot][entryIndex] != -1; entryIndex += 10) {
            int textIndex;


            if ((textIndex = fileEntries[slot][entryIndex + 2]) > -1 && strings[textIndex] != null && fileEntries[slot][entryIndex + 8] < 0) {
                try {


                    loadedImage = loadImage(strings[textIndex].toString());


                    if (loadedImage != null) {


                        int freeIndex = -1;


                        // Reuse a released slot in the image cache before growing it.
                        for (int probe = 0; probe < history.size(); probe++) {
                            if (history.elementAt(probe) == null) {

                                freeIndex = probe;
                                break;
                            }
                        }


                        if (freeIndex > -1) {
                            // Slot 8 of the entry records where the image went: either a reused
                            // null slot or the new last index.
                            history.setElementAt(loadedImage, freeIndex);
                            fileEntries[slot][entryIndex + 8] = freeIndex;
                        } else {
                            history.addElement(loadedImage);
                            fileEntries[slot][entryIndex + 8] = history.size() - 1;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }


    /**
     * Counts one more fontTable row and restarts groupSlot at 0.
     */
    private void advanceRun() {
        fontCount++;
        groupSlot = 0;
    }


    /**
     * Counts one more colorTable row unless counted is set; frameCount always grows, and colorRefs
     * restarts at 0.
     */
    private void advanceFrame() {

        if (!counted) {
            colorCount++;
        }


        frameCount++;
        colorRefs = 0;
    }


}
