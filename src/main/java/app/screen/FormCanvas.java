/*
 * Abstract MIDP canvas that holds its layout defaults, status strings and drawing state in fields,
 * and reads element data from a FormModel parser. The parsing helpers share the model and the
 * parseState field: matchesTag advances the model and records each event type, readText and
 * findValue read the current element's name and attributes, and parseSections combines them to
 * step over named sections. Attribute strings kept in the attributes table become actions through
 * isNumeric and decodeText, and both decodeText and resolveTokens map text through aliasTable.
 * loadModel only records a resource path, layoutBox restores the layout defaults, and subclasses
 * supply begin.
 */
package app.screen;

import lib.parse.core.ModelException;
import lib.model.core.FormModel;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Canvas base that reads its layout from an XML model resource.
public abstract class FormCanvas extends Canvas
{
    /**
     * Resource path for the model, replaced by loadModel; nothing shown here opens it.
     */
    private String modelPath = "/model.xml";
    private FormModel model = null;
    /**
     * Last event type read from the model, written by matchesTag and tested again on its next
     * call, so the parse position carries over between calls.
     */
    private int parseState;
    private String currentText;
    private String statusText;
    /**
     * Attribute strings of the current element, read by getFireAction and replaced by a fresh
     * empty table in releaseTimer.
     */
    private Hashtable attributes;
    private Hashtable imageCache;
    /**
     * Lookup from raw strings to replacement strings, used by decodeText and resolveTokens; both
     * call get on it without a null check, so it must be filled before either runs.
     */
    private Hashtable aliasTable;
    private String fontName;
    private String generatedId;
    private int defaultRowHeight = 10;
    private int defaultBoxWidth = 60;
    /**
     * Field initializers run in declaration order, so defaultRowHeight is already 10 here and
     * defaultColor starts at 10; gapSize and defaultGapSize below get the same value the same way.
     */
    private int defaultColor = defaultRowHeight;
    private int padTop = 8;
    private int bottomPadding = 8;
    private int leftPadding = 8;
    private int marginRight = 8;
    private int borderWidth = 8;
    private int maxWidth = 200;
    private int maxHeight = 100;
    private int gapSize = defaultRowHeight;
    private int defaultGapSize = defaultRowHeight;
    public Display display;
    private int currentGroup;
    private int currentPage;
    private int previousPage;
    private int focusIndex;
    private int currentPage2;
    private int currentDepth;
    private int cursorY;
    private boolean dirty = false;
    private int defaultFormUid = -1;
    private int offsetX;
    private int height;
    private int cursorX;
    private int cursorY2;
    private String language = "english";
    private String connectingText = "Connecting...";
    private String connectingTitle = "Connecting...";
    private String loadingText = "Loading...";
    private String disconnectedText = "Disconnected!";
    private String compressingText = "Compressing...";
    private String inflatingText = "Inflating...";
    private String encryptingText = "Encrypting...";
    private String decryptingText = "Decrypting...";
    private String exceptionText = "Exception";
    private String continuePrompt = "Press fire to continue, ";
    private String exitPrompt = "9 to exit.";
    private String commErrorPrefix = "Communication error: ";
    private String corruptElementText = "Element corrupt";
    private String noSpaceMessage = "Not enough space";
    private String emptyElementText = "Empty element";
    private String elementUnknownText = "Element unknown";
    private String imageLoadErrorText = "Error in image load";
    private String elementNotFoundText = "Element not found";
    private String errorText = "Error";
    private String finishedText = "Finished";
    private String clickMoreText = "Click to see more";
    private String listenerUrl = "http://www.appvendor.example/app/applistener.php";
    private boolean initialized = false;
    private HttpClient handler;
    private Timer animTimer;
    protected Timer timer;
    private PollTask task;
    private Timer pollTimer;
    private ResetTask painter;
    protected AnimationTask listener;
    protected int[] buffer;
    protected int dataSize;
    private Thread loaderThread;
    private boolean busy;
    private boolean paused;
    private boolean dirty2;
    protected boolean paused2;
    private boolean alerted = false;
    protected boolean dirty3;
    protected boolean loading;
    protected boolean dirty4;
    protected boolean dirty5;
    protected boolean loaded;
    private boolean closing;
    protected boolean enabled;
    protected boolean confirmed;
    private boolean dismissed;
    protected boolean active;
    private boolean navigating;
    protected int scrollX;
    protected int scrollY;
    private String deviceKey;
    private boolean connected;
    private int spinCount;
    protected int cursorRow;
    protected int columnCount;
    private int viewHeight;
    private int viewWidth;
    private int frameStart;
    private boolean fullScreen;
    private String defaultWidth;
    private String defaultHeight;
    private boolean compressed;
    private int boxHeight;
    private int boxWidth;
    private int boxHeight2;
    private int savedWidth;
    private int innerWidth;
    private int blockLeft;
    private int boxY;
    private int cursorX2;
    private int cursorY3;
    private int itemLeft;
    private int bottomEdge;
    private int gap;
    private int dragX;
    private int dragY;
    private boolean hovering;
    private boolean actionPending;
    private int colorCode;
    private int borderGap = 2;
    private int textX;
    private int textY;
    private int flags;
    private int textWidth;
    private int dirtyX;
    private int boxX;
    private int boxY2;
    private int boxWidth2;
    private boolean boxVisible;
    private boolean boxHidden;
    private int red = 255;
    private int green = 255;
    private int blue = 255;
    private int alpha = 255;
    private int fillGreen = 255;
    private int background = 255;
    private int border = 255;
    private int highlight = 255;
    private int shadow = 255;
    private int stepR = 1;
    private int lineWidth = 1;
    private int dotSize = 1;
    private int fillMode = 1;
    private int borderR = 255;
    private int borderG = 255;
    private int borderB = 255;
    private int borderWidth2 = 1;
    private int borderInset = 0;
    private Graphics graphics;
    private Graphics offscreenGraphics;
    private boolean hasOffscreen = false;
    private Image backImage = null;
    private Image backImage2 = null;
    private Graphics backGraphics = null;
    private int rotation = 0;
    private boolean timerEnabled;
    private boolean hasBackStack;
    private int anchorX;
    private int anchorY;
    private int anchorWidth;
    private int anchorHeight;
    private int anchorIndex;
    private int anchorCount;
    private boolean anchored;
    private int[] headerTiles;
    private int[] footerTiles;
    private int gridCount;
    private int gridTotal;
    protected int keyAction;
    private int entrySize = 0;
    private int blockStart;
    private Image loadedImage;
    private Vector history;
    private Font font;
    private Font defaultFont;
    private String drawText;
    private String bodyText;
    private String text;
    private int cursorPos;
    private int altTopIndex;
    private boolean focusIsSection;
    private int currentKind;
    private int linkFrom;
    private int linkTo;
    private boolean menuOpen;
    private int menuOffset;
    private boolean hasFocus;
    private TextInputBox document;
    private int currentState = 902;
    private int depth = 0;
    private int rangeStep = 30;
    private int position = 0;
    private boolean debugMode = false;
    private int[] currentPath;
    private int rangeMax = 902;
    private int rangeMin = 0;
    private int rangeSpan = 30;
    private int rangeCursor = 0;
    private boolean rangeLocked = false;
    private int[] rangeSlots;
    private Vector candidates;
    private int pendingIndex = -1;
    private String commandBuffer;
    private int[][] pageTable;
    private int[][] sectionTable;
    protected int[] cellWidths;
    protected int[] altLines;
    private int[] cellOffsets;
    protected StringBuffer[] strings;
    private int cellCount = 0;
    private int cellIndex = 0;
    private int cellTotal = 0;
    private boolean cellDirty = false;
    private boolean cellSelected = false;
    private int rowIndexA = -1;
    private int columnSelected = -1;
    private boolean counted = false;
    private int rowCursor = -1;
    private int frameCount = 0;
    private boolean ready = false;
    private int columnCursor = -1;
    private int columnOffset = 0;
    private boolean columnLocked = false;
    private int labelIndex = -1;
    private int labelOffset = 0;
    private boolean cleared = false;
    private int labelCursor = -1;
    private boolean labelDirty = false;
    private int colOffsetA = 0;
    private int itemCount = 0;
    private int colOffsetB = 0;
    private int commandCount = 0;
    private boolean labelFlag = false;
    private String currentLabel;
    private String dialogTitle;
    private String dialogMessage;
    private String defaultText;
    private int groupSize;
    private int groupIndex;
    private int expectedCount;
    private int[][] bufferEntries;
    private int[][] fileEntries;
    private int[][] fontTable;
    private int[][] colorTable;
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
    private int dataIndexC = 0;
    private int dataIndexD = 0;
    private int dataIndexE = 0;
    private int focusRow = -1;
    private int lastX = -1;
    private int lastY = -1;
    private int[] activeEntry;
    private int[] sceneLinks;
    private Vector timerList;
    private int[] currentEntry;
    private int[] rowStyle;
    private int[] currentRow;
    private int anchorRow = -1;
    private int anchorOffset = -1;
    private int eventCursor = -1;
    private int eventStart = -1;
    private int eventEnd = -1;
    private int eventLimit = -1;
    private int eventRow = -1;
    private int eventColumn = -1;
    private int eventSlot = 0;
    private int eventLast = -1;
    private int eventPrevious = -1;
    private int eventNext = -1;
    private boolean changed = false;
    private int[][] actionTable;
    private int[] freeSlots;
    private int[] commandStack;
    private int defsCount = 0;
    private StringBuffer[] actionLabels;
    private int poolCount = 0;
    private int actionCount = 0;
    private int messageId = 1000;
    private int freeCount = 0;
    private int[] checksums;
    private int checksumValue;
    private StringBuffer bufferA;
    private StringBuffer bufferB;
    private boolean exiting = false;
    private boolean errorShown = false;
    private int formIndex = -1;
    private int errorCode = 0;
    private String httpReason = null;
    private int inputMode = 7;
    /**
     * Scratch vectors for resolveTokens, emptied at the end of every call so no tokens carry into
     * the next one.
     */
    private Vector segmentBuffer = new Vector();
    private Vector fieldsScratch = new Vector();
    private boolean tokensSplit = false;
    private String serverSession;
    private Vector attributeStack = new Vector();
    private Vector contentStack = new Vector();
    private boolean altFormat;
    private int exitCount;
    /**
     * Runtime handle kept so layoutBox can sample totalMemory into memTotal.
     */
    private Runtime runtime = Runtime.getRuntime();
    private long memTotal;
    private long freeMemory;
    private MIDlet midlet;

    public abstract void begin();
    /**
     * Only stores the path; nothing is parsed here, so the new path applies only to whatever later
     * reads modelPath.
     */
    public final void loadModel(String path) {
        modelPath = path;
    }

    /**
     * Tries a base-10 parse first and, only when that fails and allowHex is true, a base-16 parse.
     * For example "42" is valid either way, "1F" is valid only with allowHex, and null is never
     * valid. Values outside int range, such as "99999999999", throw NumberFormatException in both
     * parses and return false.
     */
    private static boolean isNumeric(String text, boolean allowHex) {
        boolean valid = false;
        new Integer(0);

        if (text != null) {
            try {
                Integer.parseInt(text);
                valid = true;
            } catch (NumberFormatException e) {
                valid = false;
                if (allowHex) {
                    try {
                        Integer.parseInt(text, 16);
                        valid = true;
                    } catch (NumberFormatException e2) {
                        valid = false;
                    }
                }
            }
        }

        return valid;
    }

    private String decodeText(String text) {
        String found = null;
        // The alias lookup wins: if text is a key in aliasTable its mapped value is returned and
        // none of the pattern checks below run.
        if (text != null && (found = (String) aliasTable.get(text)) == null) {
            if (text.toLowerCase().startsWith("http://")
                    || text.toLowerCase().startsWith("/")
                    || text.toLowerCase().indexOf("|") > -1
                    || text.toLowerCase().indexOf("&|") > -1
                    || text.toLowerCase().startsWith("hecl:")) {
                // "hecl:" scripts write single quotes in place of double quotes
                if (text.toLowerCase().startsWith("hecl:")) {
                    // Drops the five-character prefix and turns single quotes into double quotes,
                    // so "hecl:say 'hi'" becomes say "hi".
                    found = text.substring(5).replace('\'', '"');
                } else {
                    found = text;
                }
            }
        }

        return found;
    }

    /**
     * Maps each "|"-separated piece through aliasTable and joins the mapped values with "|";
     * pieces without an alias are dropped. For example, with a mapped to X, c mapped to Z and b
     * unmapped, "a|b|c" gives "X|Z". A null text gives null, and text with no mapped piece gives
     * an empty result.
     */
    private String resolveTokens(String text) {
        String result = null;
        if (text != null) {
            // The loop below reads the pieces that splitInto leaves in fieldsScratch.
            splitInto(fieldsScratch, text, "|");

            result = "";
            for (int index = 0; index < fieldsScratch.size(); index++) {
                String alias;
                if ((alias = (String) aliasTable.get(fieldsScratch.elementAt(index).toString())) != null) {
                    // The separator is added only before the second and later mapped values, so
                    // the result never starts with "|".
                    if (result.length() > 0) {
                        result = new StringBuffer().append(result).append("|").toString();
                    }

                    result = new StringBuffer().append(result).append(alias).toString();
                }
            }
        }

        // Both scratch vectors are cleared even when text was null, then a collection is requested
        // to free the short-lived strings.
        segmentBuffer.removeAllElements();
        fieldsScratch.removeAllElements();
        System.gc();
        return result;
    }

    /**
     * Builds the fire action from two attributes of the current element. Each is used as it stands
     * when it parses as a decimal number, and otherwise passes through decodeText, which can yield
     * null.
     */
    private String getFireAction() {
        String editable = null;
        if (isNumeric((String) attributes.get("editable"), false)) {
            editable = (String) attributes.get("editable");
        } else {
            editable = decodeText((String) attributes.get("editable"));
        }

        String action = null;
        if (isNumeric((String) attributes.get("action_fire"), false)) {
            action = (String) attributes.get("action_fire");
        } else {
            action = decodeText((String) attributes.get("action_fire"));
        }

        // editable elements fall back to action 100
        if (editable != null && editable.compareTo("1") == 0) {
            String defaultAction = "100";
            if (action == null || action.compareTo("0") == 0) {
                action = defaultAction;
            }
        }

        return action;
    }

    /**
     * Scans the current element's attributes for a name matched without regard to case and returns
     * the first one whose value is not null. The name argument must not be null.
     */
    private String findValue(String name) {
        String value = null;
        int matched = 0;

        for (int index = 0; index < model.attributeCount(); index++) {
            String key = model.attributeName(index);
            // value is overwritten on every pass, so without the matched flag a failed search
            // would return the last attribute's value instead of null.
            value = model.attributeValue(index);
            // An attribute with the right name but a null value does not stop the scan; a later
            // attribute with the same name can still match.
            if (key != null && key.toLowerCase().compareTo(name.toLowerCase()) == 0 && value != null) {
                matched = 1;
                break;
            }
        }

        if (matched == 0) {
            value = null;
        }

        return value;
    }

    // Advances until event 3 names the given tag; event 2 or 1 ends the search.
    private boolean matchesTag(String openTag, String closeTag) throws ModelException, IOException {
        boolean found = false;
        boolean stop = false;

        // The loop tests parseState before advancing, so once an event 1 has been seen later calls
        // return false without touching the model.
        while (parseState != 1 && found == false && stop == false) {
            model.advance();
            parseState = model.eventType();
            if (parseState == 2) {
                stop = true;
            } else if (parseState == 3 && closeTag != null && readText().toLowerCase().compareTo(closeTag) == 0) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Replaces the attribute and image tables with new empty ones rather than clearing them.
     */
    private void releaseTimer() {
        attributes = null;
        imageCache = null;
        attributes = new Hashtable();
        imageCache = new Hashtable();
    }

    /**
     * Returns an empty string in place of a null name so callers can call toLowerCase and
     * compareTo without checking for null.
     */
    private String readText() {
        String name;
        if ((name = model.name()) == null) {
            name = "";
        }

        return name;
    }

    /**
     * Runs up to two passes. Each pass searches for the section tag; when the search stops without
     * finding it and the current element is "appearance" or "behavior", it advances past that
     * element, calls findElement with that name and allows one more pass.
     */
    private void parseSections(String section) throws ModelException, IOException {
        boolean repeat = true;

        String name;
        for (int pass = 0; pass < 2 && repeat == true; pass++) {
            repeat = false;

            // A found section, or a stop on any other element name, leaves repeat false and ends
            // the loop after this pass.
            if (!matchesTag((String) null, section)) {
                if ((name = readText()).toLowerCase().compareTo("appearance") == 0) {
                    model.advance();
                    findElement("appearance");
                    repeat = true;
                } else if (name.toLowerCase().compareTo("behavior") == 0) {
                    model.advance();
                    findElement("behavior");
                    repeat = true;
                }
            }
        }
    }

    /**
     * Resets the layout defaults and the cursor, link and focus state to their starting values.
     */
    public final void layoutBox(int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth, int ninth, int tenth) {
        // defaultRowHeight must be set before defaultGapSize and defaultColor, which copy it, so
        // both end up 10 whatever defaultRowHeight held before.
        defaultRowHeight = 10;
        gapSize = 10;
        defaultGapSize = defaultRowHeight;
        defaultBoxWidth = 60;
        defaultColor = defaultRowHeight;
        padTop = 8;
        bottomPadding = 8;
        leftPadding = 8;
        marginRight = 8;
        borderWidth = 8;
        maxWidth = 200;
        maxHeight = 100;
        // In MIDP, 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL, so the default font is
        // the small plain system font.
        defaultFont = Font.getFont(0, 0, 8);
        // Takes a one-time sample of the heap size; it is not refreshed later in this code.
        memTotal = runtime.totalMemory();
        bodyText = new String();
        currentPage = -1;
        currentDepth = 0;
        flags = 0;
        hasFocus = false;
        actionPending = false;
        // The index fields are set back to -1 rather than 0, so no valid position is selected
        // after the reset.
        cursorPos = -1;
        altTopIndex = -1;
        linkFrom = -1;
        linkTo = -1;
        cursorRow = -1;
    }

}
