/*
 * Abstract MIDP canvas that holds its layout defaults, status strings and drawing state in fields,
 * and reads element data from a KXmlParser. The parsing helpers share the model and the
 * parseState field: advanceToEndTag advances the model and records each event type, getTagName and
 * findValue read the current element's name and attributes, and parseSections combines them to
 * step over named sections. Attribute strings kept in the elementTexts table become actions through
 * isNumeric and decodeText, and both decodeText and resolveTokens map text through aliasTable.
 * loadModel only records a resource path, layoutBox restores the layout defaults, and subclasses
 * supply begin.
 */
package app.screen;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

// Canvas base that reads its layout from an XML model resource.
public abstract class FormCanvas extends Canvas
{
    /**
     * Resource path for the model, replaced by loadModel.
     * loadLocalForm opens this through getClass().getResourceAsStream, so it is a classpath resource
     * path. The leading slash makes it absolute instead of relative to this class's package.
     * apuntador al archivo XML que contine las interfaces
     * Read once by show through getResourceAsStream, which yields null when the resource is
     * absent.
     * Classpath resource that loadModel reads when localLoadRunning is set, in place of asking the
     * server for definitions.
     */
    private String modelPath = "/model.xml";
    /**
     * Source of parse events; parseForm reads its current event type after getTagName to tell whether
     * it is positioned on the buttons section or on a button.
     * referencia al parser XML
     */
    private KXmlParser model = null;
    /**
     * Last event type read from the model, written by advanceToEndTag and tested again on its next
     * call, so the parse position carries over between calls.
     * Event type last copied from model; parseForm compares it with 2, 3 and 1 to find where the
     * buttons section starts and when the button loop stops.
     * Read by the loops in parseTemplateGroup and parseImageArray, which stop only when it equals 3 and the
     * last text read names the block's own tag; nothing here assigns it, so the reader methods
     * called inside the loops must keep it current.
     * parseModel throws unless the first event is 2 and treats 2 as an element start. collectElementFields
     * stops on a 3 whose name matches, takes text from a 4, and every loop ends on 1.
     * variable que captura y guarda el estado del parser en secuencia
     */
    private int parseState;
    /**
     * variable que guarda el texto leido del elemento actual
     */
    private String currentText;
    /**
     * variable que guarda el nombre del elemento actual en lowercase
     */
    private String currentTagName;
    /**
     * Attribute strings of the current element, read by getFireAction and replaced by a fresh
     * empty table in resetElementTables.
     * parseForm writes the uid into it before parseSections runs and sets it to null when it
     * finishes, so it must be non-null again before the next call.
     * Per-entry field values keyed by name (uid, x_coord, action_up and so on); it must be non-null
     * when a parse method starts, because each one puts the uid into it first, and each one sets it
     * to null before returning.
     * collectElementFields fills this with the lowercased names of child elements mapped to their non-blank
     * text; loadScrollbar reads anchor, color_id, x_coord and the other values from it.
     * tabla que guarda los textos de los elementos leidos
     */
    private Hashtable elementTexts;
    /**
     * Second attribute table, read for the *_param keys, startat, the img, txt and img_onfocus
     * alignment keys and txt_fx; parseForm also sets it to null when it finishes.
     * Second lookup table, holding the alignment, txt_fx and *_param fields; parseTemplateGroup and
     * parseTimer read from it and so need it non-null, and all five parse methods set it to null at
     * the end.
     * collectElementFields puts the raw XML attribute name/value pairs of every start tag it passes into
     * this table, so a later attribute with the same name replaces an earlier one.
     * tabla que guarda los atributos de los elementos leidos
     */
    private Hashtable elementAttributes;
    /**
     * Lookup from raw strings to replacement strings, used by decodeText and resolveTokens; both
     * call get on it without a null check, so it must be filled before either runs.
     * This table is rebuilt at the start of every parseModel call and set to null in its finally
     * block, so it exists only while a parse is running.
     * tabla con alias de palabras a codigos internos
     */
    private Hashtable aliasTable;
    /**
     * Receives the form's uid in parseForm; its integer value plus 4 becomes the id of the first
     * button that has no uid of its own.
     */
    private String formUid;
    /**
     * Id of the last button processed, kept as decimal text so that the next button without a uid
     * can take it plus 1; parseForm sets it to null at both its start and its end.
     */
    private String lastButtonId;
    /**
     * These sizes fix the table dimensions in show; pageTable rows hold 34 + itemsPerPage * 40
     * ints, so the default of 60 allows one header plus 60 item entries per page.
     */
    private int pageTableRows = 10;
    private int itemsPerPage = 60;
    /**
     * Field initializers run in declaration order, so pageTableRows is already 10 here and
     * templateGroupLimit starts at 10; scrollbarLimit and formLimit below get the same value the same way.
     * parseModel skips template_group elements once templateGroupCount reaches this limit; it starts equal
     * to pageTableRows.
     * cantidad de elementos Template Group
     * Field initializers run in order, so this copies the value 10 from pageTableRows at
     * construction; later changes to pageTableRows are not followed.
     * 10
     */
    private int templateGroupLimit = pageTableRows;
    private int templatesPerGroup = 8;
    /**
     * parseModel skips timer elements once timerCount reaches this value.
     * cantidad de elementos Timer Item
     */
    private int timerLimit = 8;
    /**
     * parseModel skips font elements once fontCount reaches this value.
     * cantidad de elementos Font Item
     */
    private int fontLimit = 8;
    /**
     * parseModel skips img_array elements once imageArrayCount reaches this value.
     * cantidad de elementos Image Arrays Item
     */
    private int imageArrayLimit = 8;
    private int imagesPerArray = 8;
    private int halfActionCapacity = 200;
    /**
     * parseModel skips color elements once colorCount reaches this value, and loadLocalForm clears the
     * color table when loadedColorCount reaches it.
     * cantidad de elementos Color Item
     * colorLimit also caps loadedColorCount: in validateResponse, reaching it on a 901 or 906 command
     * zeroes colorColumn and colorCount and clears colorTable.
     */
    private int colorLimit = 100;
    /**
     * Also copied from pageTableRows at construction; it sets the scrollbarTable row count, 10 by
     * default.
     * scrollbarLimit caps loadedScrollbarCount for 900 commands and formLimit caps loadedFormCount for 901 commands;
     * both start at pageTableRows.
     */
    private int scrollbarLimit = pageTableRows;
    /**
     * Forms and scrollbars share this cap on loadedFormCount; when loadLocalForm sees the cap reached, it
     * calls reset(false) before loading.
     * cantidad de elementos Form y Scrollbar
     * When loadedFormCount reaches this limit, fetchResource enqueues an extra request for
     * each newly loaded form.
     */
    private int formLimit = pageTableRows;
    /**
     * pantalla en la que se dibuja
     * Set as current when a text box is opened from runAction.
     */
    public Display display;
    private int returnPageUid;
    /**
     * Row index into pageTable of the page in view; show builds the tables only when this is -1,
     * and enterPage sets it.
     * A value of -1 or lower means no page is shown; paint and advanceScroll both require
     * currentPage > -1 before drawing page content.
     */
    private int currentPage;
    private int previousPage;
    private int previousPageUid;
    /**
     * Id of the page in view, taken from its row in enterPage; the previous value moves to
     * previousPageUid.
     * Page that the rotation commands 769 and 770 show again after the canvas is resized.
     */
    private int currentPageUid;
    private int currentDepth;
    private int previousDepth;
    /**
     * True only while sizeChanged runs; showNotify spins until it turns false, so it never
     * refreshes the buffer halfway through a resize.
     */
    private volatile boolean resizing = false;
    /**
     * Stays -1 until an update load reads a default_form element that has a uid.
     * form UID por default
     * Set by command 12 from its first parameter; -1 until such a command runs.
     * Default page uid, set by opcode 12 and shown by opcode 2 when no entry is queued for the
     * current page; it stays -1 until set.
     */
    private int defaultFormUid = -1;
    private int totalReceivedBytes;
    private int lastReceivedBytes;
    private int totalSentBytes;
    private int lastSentBytes;
    /**
     * Holds the name of the text set last applied; setLanguage rewrites it together with every
     * text field below.
     */
    private String language = "english";
    /**
     * Popup status texts picked in paint by inputMode: 0 disconnectedText, 1 connectingText, 2 loadingText, 3
     * compressingText, 4 inflatingText, 5 encryptingText, 6 decryptingText, 7 connectingTitle, and any other value connectingText.
     */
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
    /**
     * setListenerUrl replaces this value with the url attribute of the listener element, but only
     * during update loads.
     * URL del listener de aplicacion
     */
    private String listenerUrl = "http://www.appvendor.example/app/applistener.php";
    private boolean initialized = false;
    private HttpClient httpClient;
    private Timer entryTimer;
    /**
     * referencia a clase q implementa el timer
     */
    protected Timer transitionTimer;
    /**
     * Held only while createTimer builds a timer pair, then set back to null.
     */
    private PollTask entryTask;
    private Timer scrollTimer;
    private ResetTask scrollTask;
    /**
     * referencia a clase q implementa el timer tarea
     * renderFrame reads its buffer, startValue, index, currentX and currentY whenever hideTransitionRunning or
     * showTransitionRunning is set, so it must be assigned before either flag is raised.
     */
    protected AnimationTask transitionTask;
    /**
     * appendCode writes at index codeQueueLength, so codeQueueLength is also the count of reserved slots in
     * codeQueue.
     */
    protected int[] codeQueue;
    protected int codeQueueLength;
    private Thread loaderThread;
    private volatile boolean busy;
    private boolean workerCommandRunning;
    private boolean repaintQueued;
    /**
     * 
     * State flags
     */
    protected boolean textBoxOpen;
    private boolean skipNextRepaint = false;
    protected boolean transitionRunning;
    protected volatile boolean showTransitionRunning;
    protected volatile boolean hideTransitionRunning;
    protected boolean navigationPending;
    protected volatile boolean loaded;
    private boolean processingElements;
    protected boolean fetchingPage;
    protected boolean pageEntryPending;
    /**
     * Both loadLocalForm and parseModel set this true on entry and false on exit.
     * indica que hay una carga en curso
     */
    private boolean localLoadRunning;
    protected boolean forceFullRender;
    private boolean preloadingImages;
    protected int targetPageRow;
    protected int targetPageUid;
    /**
     * loadImage stores the http address here, clears imageFetchDone, starts a RefreshTask and spins until
     * imageFetchDone is true, then returns whatever loadedImage holds.
     */
    private String deviceKey;
    private volatile boolean imageFetchDone;
    /**
     * Counts the iterations spent waiting in appendCode and startWorker while busy is set.
     * Incremented in the busy-wait loops of showNotify, stopScrollTimer and loadImage; nothing in this
     * class reads it.
     * Incremented by countSpin, which returns the value from before the increment.
     */
    private int spinCount;
    protected int targetFocusUid;
    protected int navigationDirection;
    /**
     * View size, used by computeBox to clamp each node's box so it never extends past the canvas
     * edge.
     * Altura de la pantalla actual en pixels
     */
    private int viewHeight;
    /**
     * Anchura de la pantalla actual en pixels
     */
    private int viewWidth;
    /**
     * setFullScreen records viewHeight in preFullScreenHeight; while fullScreen is on and viewHeight still equals it, paint
     * returns without drawing.
     */
    private int preFullScreenHeight;
    private boolean fullScreen;
    /**
     * Fallbacks for an image entry's height and width; if either is null when used,
     * StringBuffer.append writes the text null into the command.
     * viewHeight and viewWidth as decimal strings, taken by refreshSize the first time after screenSizeTaken has
     * been cleared.
     */
    private String viewHeightText;
    private String viewWidthText;
    private boolean screenSizeTaken;
    private int boxHeight;
    private int boxWidth;
    private int regionHeight;
    private int regionWidth;
    private int innerWidth;
    private int blockLeft;
    private int boxY;
    /**
     * Scroll offsets inside the current box; rows are shifted left and up by these amounts when the
     * node has a pending scroll.
     */
    private int regionScrollX;
    private int regionScrollY;
    /**
     * Running vertical fill marks: topEdge grows downward as top-flow rows are placed, and
     * bottomEdge shrinks upward as bottom-flow rows are placed.
     */
    private int topEdge;
    private int bottomEdge;
    private int runHeight;
    private int runBottom;
    private int runTop;
    /**
     * Set when a scrolled row lies beyond the visible box and so was skipped rather than painted.
     */
    private boolean rowOutsideBox;
    private boolean frameRendered;
    /**
     * Copied from the node's entry 12; layoutRow recomputes a row's position only when it equals 1,
     * otherwise it reuses the previous row's textX and textY.
     */
    private int layoutMode;
    /**
     * Pixels between flowed items (the page's slot 14, 2 when unset); the upward selection slide in
     * startElementTransition also steps over it.
     */
    private int itemSpacing = 2;
    /**
     * Target rectangle for drawFocusedImages; paint and advanceScroll copy it from the focusBoxX rectangle
     * just before calling drawFocusedImages.
     */
    private int textX;
    /**
     * Position and size of the row being painted, shared by layoutRow and drawRow.
     */
    private int textY;
    private int textHeight;
    private int textWidth;
    private int focusBoxX;
    private int focusBoxY;
    private int focusBoxHeight;
    private int focusBoxWidth;
    /**
     * Busy flag set by advanceScroll for its whole redraw; paint draws nothing while it is true,
     * and stopScrollTimer(false) waits for it to clear.
     */
    private volatile boolean scrollRedrawing;
    private boolean handlingKey;
    /**
     * Fill colour used for the whole-view fill when the animation record's type is 901.
     * Running colour of the gradient line being drawn, moved toward the end colour by stepColor
     * after each line.
     */
    private int red = 255;
    private int green = 255;
    private int blue = 255;
    /**
     * applyNodeStyle unpacks the fill color into these three red, green and blue bytes.
     * Passed to setColor before every box fill.
     * Start colour's red, green and blue components; fillEndRed, fillEndGreen and fillEndBlue
     * hold the end colour's components.
     */
    private int fillRed = 255;
    private int fillGreen = 255;
    private int fillBlue = 255;
    /**
     * End colour of a gradient fill, unpacked the same way into red, green and blue.
     */
    private int fillEndRed = 255;
    private int fillEndGreen = 255;
    private int fillEndBlue = 255;
    /**
     * Per-line colour increments computed by computeColorSteps, never less than 1.
     */
    private int stepR = 1;
    private int stepG = 1;
    private int stepB = 1;
    /**
     * Chooses the fill routine: 1 is fillBox, 2 is fillGradient, 3 is fillGradientAlt and 4 is
     * fillMirroredGradient; any other value draws no fill.
     * Background style: 1 solid, 2 and 3 vertical gradient, 4 mirrored gradient.
     */
    private int fillMode = 1;
    /**
     * Border color components, all -1 when the style leaves the border unset.
     * Border colour; a negative borderR means no border, and borderInset is then zero.
     */
    private int borderR = 255;
    private int borderG = 255;
    private int borderB = 255;
    /**
     * -1 when the style leaves the border width unset.
     * Number of nested outlines, each one pixel further in on every side; 0 draws none.
     */
    private int borderThickness = 1;
    /**
     * Pixels that row text is pushed in from the left edge and trimmed from the automatic width, so
     * that it clears the border.
     */
    private int borderInset = 0;
    /**
     * Target of all drawing; the animation path leaves it pointing at screenGraphics, which
     * stops the final flush of the normal path.
     * Target of every draw call in this class; it stays null until assigned, so painting before then
     * throws NullPointerException.
     */
    private Graphics graphics;
    private Graphics screenGraphics;
    /**
     * Implementación doble-buffer
     */
    private boolean wasHidden = false;
    /**
     * Back buffer of viewWidth by viewHeight pixels; graphics draws into it and drawBuffer copies it onto screenGraphics,
     * the screen Graphics kept by paint. Setting it to null makes ensureBuffer build a new one at
     * the current size.
     */
    private Image backImage = null;
    /**
     * Rotated copy made by drawBuffer for 90, 180 or 270 degrees; null when no rotation applies.
     */
    private Image rotatedImage = null;
    private Graphics rotatedGraphics = null;
    /**
     * Kept to one of 0, 90, 180 or 270 by both rotate and setRotation.
     * Screen rotation in degrees; keyPressed only remaps actions for 90, 180 and 270.
     * Only 90, 180 and 270 change anything; any other value draws unrotated. Example: a 240x320
     * canvas at 90 gives viewWidth 320 and viewHeight 240, a 320x240 buffer, rotated back to 240x320 on output.
     */
    private int rotation = 0;
    private boolean timerEnabled;
    private boolean labelScrollable;
    /**
     * advanceScroll steps visibleStart by 10 while the result stays below fullTextLength, then wraps
     * to 0; visibleLength is the fitTextLength result for text from that offset.
     */
    private int visibleStart;
    private int visibleLength;
    private int fullTextLength;
    private int textIndent;
    /**
     * anchorIndex indexes lineSpanIndex, whose next two cells bound the range that anchorTopLine may
     * step through while anchored is true.
     */
    private int anchorIndex;
    private int anchorTopLine;
    private boolean anchored;
    /**
     * lineSpans holds (start, length) pairs of wrapped lines; lineSpanIndex entries at anchorIndex+1
     * and anchorIndex+2 give the first and last pair offsets of a paragraph.
     */
    private int[] lineSpans;
    private int[] lineSpanIndex;
    private int lineSpanIndexUsed;
    private int lineSpansUsed;
    /**
     * Holds the game action after the keypad fallback and the rotation remap, and runAction reads
     * it.
     */
    protected int keyAction;
    /**
     * Shared stride for the record walks: a walk advances by entryLastSlot + 1 ints, so 39 means
     * 40-int records. releaseEntry changes it per tag in mid-walk, so after any clearing call it
     * holds the width of the last tag seen.
     * renderFrame sets 33, then 39 before the row loop, which steps by entryLastSlot + 1, so 40 ints
     * per record.
     * Stride minus one of the entry type last visited: 33 for 901 entries and 39 for 902 and 907
     * entries. Helpers set it as a side effect and later helpers read it.
     * length of the token currently scanned in a page
     */
    private int entryLastSlot = 0;
    /**
     * Start of the data-grid token being scanned inside sectionRow; grid tokens sit 40 ints
     * apart.
     */
    private int blockStart;
    private Image loadedImage;
    /**
     * Image cache: a file entry's slot 8 holds its index here, or -1 when not cached; null
     * elements are free slots that cacheImage reuses before appending.
     * Images indexed by field 8 of a 904 group; an index out of range means no image.
     */
    private Vector loadedImages;
    private Font font;
    private Font defaultFont;
    private String drawText;
    private String emptyText;
    private String text;
    /**
     * Offset of the focused item inside the current page row, or -1; set by locateDefaultFocus.
     */
    private int cursorPos;
    /**
     * Offset of the focused entry inside sectionRow when focus is in a section, else -1.
     */
    private int altCursorPos;
    /**
     * Selects the data the scroll redraws use: sectionRow with altCursorPos when true, pageRow with
     * cursorPos otherwise.
     */
    private boolean focusIsSection;
    /**
     * Id of the focused row or node; rows whose entry 1 matches are painted with the focus colour.
     */
    private int focusedId;
    /**
     * Focus saved before a move: previous cursorPos, previous altCursorPos, and whether the alt table
     * had focus.
     */
    private int previousCursorPos;
    private int previousAltCursorPos;
    private boolean previousFocusIsSection;
    private int previousFocusedId;
    private boolean defaultFocusPending;
    private TextInputBox inputBox;
    /**
     * Current state of the walk; search only handles 901, 902 and 907, and any other value in its
     * loop ends the walk with -1.
     */
    private int currentState = TYPE_ITEM;
    /**
     * Level used with sectionRow in state 907: 1 or 2 when a step sets it, or read from values[start
     * + 3] at the start; it is 0 in the other states.
     */
    private int depth = 0;
    /**
     * Set with every state change: 21 or 23 for 901, and 28 or 30 for 902 and 907, picked by mode.
     */
    private int actionSlot = 30;
    private int position = 0;
    /**
     * Holds isFlagSet for the current slot; search's loop stops as soon as a step lands on a slot
     * where it is true.
     */
    private boolean foundFocusable = false;
    /**
     * Array that position indexes: the array passed to search at first, then pageRow or
     * sectionRow after each step.
     */
    private int[] currentPath;
    /**
     * savedState through savedPath hold the state, depth, step, position, flag and array that
     * search saves at its start and restores when the walk fails.
     */
    private int savedState = TYPE_ITEM;
    private int savedDepth = 0;
    private int savedActionSlot = 30;
    private int savedPosition = 0;
    private boolean savedFoundFocusable = false;
    private int[] savedPath;
    /**
     * Flat list of (slot value, next value) pairs visited by search, two Integers per pair; it is
     * only non-null while search runs.
     */
    private Vector visitedPairs;
    /**
     * Slot index to resume at in pageRow after a detour into sectionRow; -1 means none.
     */
    private int pendingIndex = -1;
    /**
     * Record text rebuilt before every parseCommand call: twice for the form and twice for each
     * button.
     * Holds the '&.'-separated command most recently built by a loader and passed to parseCommand.
     * buffer de comandos
     */
    private String commandBuffer;
    /**
     * Rows hold 901 and 902 records; column 1 is the row id matched against keptPairs, and column
     * 33 being zero keeps the row through releaseEntries.
     * One page per row: a 34-int header tagged 901 at offset 0, then 40-int item entries tagged
     * 902 at offsets 34, 74, 114 and so on; a tag of -1 ends the used part. pageRowCount counts
     * filled rows.
     * Each row is one page, a run of item records: 901 records are 34 ints and 902 records are 40
     * ints, each starting with its type code and then its id.
     * A row is free when its column 0 holds -1; handleCommand looks for such rows in pageTable,
     * sectionTable, colorTable, scrollbarTable, messageTable and imageTable.
     * One int array per page: a 901 header at slot 0, then 902 item records; slot 2 receives the
     * number of screens computed by layoutItems.
     * ensureBuffer takes pageRow from this table at findPageIndex(currentPageUid).
     */
    private int[][] pageTable;
    /**
     * Each row holds 40-int entries tagged 907, ended by a negative tag; templateGroupCount counts filled
     * rows.
     */
    private int[][] sectionTable;
    /**
     * Alias of the current pageTable row, set by enterPage, so writes such as pageRow[20]
     * change the table itself.
     * The page array being worked on; layoutItems borrows this field while it walks pageTable and
     * restores it at the end.
     * States 901 and 902 index pageRow, while 907 indexes sectionRow.
     */
    protected int[] pageRow;
    /**
     * Row of sectionTable linked from the current page's slot 4, or null when the page has none or
     * it is not found.
     * Table of 907-tagged entries, 40 ints each, that has focus when focusIsSection is true;
     * altCursorPos is the offset of the focused entry.
     */
    protected int[] sectionRow;
    /**
     * Holds the values of the most recently parsed command; only the first parsedValueCount entries
     * are valid.
     */
    private int[] parsedValues;
    /**
     * The tables store indexes into this array; releasing a record nulls the referenced slot and
     * overwrites the index itself with -1.
     * String pool that page record slots point into by index; a slot value of -1 means no string.
     * A pool of texts addressed by the indexes that addString returns; a null slot counts as free.
     * Row text, indexed by each row's entry 18.
     * Message texts indexed through lookupMapping; showProgress appends the matching one to the
     * percentage.
     */
    protected StringBuffer[] strings;
    /**
     * stringCount marks the end of the contiguous used part of strings, and the counters below
     * track for each table whether a reused row or an appended row is being filled and at which
     * column.
     */
    private int stringCount = 0;
    private int pageRowCount = 0;
    /**
     * Counters checked against their limits in validateResponse before a command is accepted.
     */
    private int loadedFormCount = 0;
    private boolean formRowReused = false;
    private boolean templateRowReused = false;
    /**
     * When formRowReused is set, resolveIndex returns this value in place of the newest form
     * row. The other fixed indices work the same way for their types.
     */
    private int formRow = -1;
    private int templateRow = -1;
    private boolean colorRowReused = false;
    private int colorRow = -1;
    private int loadedColorCount = 0;
    private boolean scrollbarRowReused = false;
    private int scrollbarRow = -1;
    private int loadedScrollbarCount = 0;
    private boolean messageRowReused = false;
    private int messageRow = -1;
    private int loadedMessageCount = 0;
    private boolean imageArrayRowReused = false;
    private int imageArrayRow = -1;
    private boolean imageArrayRowChosen = false;
    /**
     * resolveIndex subtracts 39 from this to reach the start of the last screen token.
     */
    private int formColumn = 0;
    private int templateGroupCount = 0;
    private int templateColumn = 0;
    /**
     * Parse index that is zeroed before a record is passed to parseCommand in mode 1.
     * Set to 0 before the first parseCommand call of each entry; no code here reads it.
     * Reset to 0 before each parseCommand call, so parsing starts at the first field.
     * posicion de carga de comandos
     */
    private int parsedValueCount = 0;
    private boolean templateRowChosen = false;
    private String currentLabel;
    private String dialogTitle;
    private String dialogMessage;
    private String defaultText;
    private int progressUpdateCount;
    /**
     * Percentage shown by the popup arc: sweep = progress * 360 / 100, so 25 gives a 90-degree
     * sector.
     */
    private int progressPercent;
    /**
     * Set from the steps attribute of the application element before any other element is loaded.
     * cantidad de pasos para el progress tracking
     */
    private int expectedCount;
    /**
     * Rows tagged 903; createTimer stores in each row the timerList indices of the Timer and
     * PollTask it creates. timerCount counts filled rows.
     */
    private int[][] timerTable;
    /**
     * Rows of 10-int entries tagged 904: slot 2 is an index into strings holding an image path,
     * and slot 8 is the loadedImages index of the loaded image, or -1 when not loaded. imageArrayCount
     * counts filled rows.
     * Rows are read in groups of 10 ints; scanning stops at the first group whose code is not 904.
     */
    private int[][] imageTable;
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
     * Rows tagged 900, counted by scrollbarRowCount; enterPage uses one of them as currentRow.
     * Rows use slots 4 and 5 for the position, 6 for the track length, 7 for the style, 8 for the
     * first item and 9 for the item total.
     */
    private int[][] scrollbarTable;
    /**
     * Rows use slot 0 as an end marker (-1 stops the search), slot 2 for the key, slot 3 for the
     * sub key (-1 matches any) and slot 4 for the result.
     */
    private int[][] messageTable;
    private int timerCount = 0;
    private int timerColumn = 0;
    private int imageArrayCount = 0;
    private int imageArrayColumn = 0;
    private int fontCount = 0;
    private int fontColumn = 0;
    private int colorCount = 0;
    private int colorColumn = 0;
    /**
     * scrollbarRowCount and loadedScrollbarCount describe scrollbarTable usage and are recomputed by releaseEntries
     * and by the scrollbarTable branch of clearEntries.
     */
    private int scrollbarRowCount = 0;
    private int scrollbarColumn = 0;
    private int messageRowCount = 0;
    private int messageColumn = 0;
    /**
     * lastMessageIndex, lastMessageKey and lastMessageSubKey start at -1 and go back to -1 whenever messageTable is cleared.
     * These three fields cache the last lookupMapping hit so a repeated key pair skips the table
     * scan.
     */
    private int lastMessageIndex = -1;
    private int lastMessageKey = -1;
    private int lastMessageSubKey = -1;
    private int[] activeEntry;
    private int[] imageRow;
    /**
     * Holds alternating Timer and PollTask objects appended by createTimer; reset empties it.
     */
    private Vector timerList;
    private int[] currentEntry;
    private int[] rowStyle;
    private int[] currentRow;
    /**
     * Row of scrollbarTable used by the current page, or -1 together with the event fields when the
     * page has none.
     * The fields set to -1 mean unset; an anchorRow above -1 makes renderFrame draw the two
     * highlight boxes.
     */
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
    private boolean scrollBarPlaced = false;
    /**
     * A single row of 10-int records; records tagged 908 carry an id in slot 1, and showPage
     * checks slot 9.
     * Queue of 10-int entries: type, message id, target id, target type, source id, source type,
     * action, label index, kind, one-shot flag.
     * handleCommand id 9 writes only into row 0 of this table.
     */
    private int[][] actionTable;
    /**
     * Entry offsets of free entries, filled by compactQueue and reset to -1 after it packs the
     * table.
     */
    private int[] freeSlots;
    /**
     * Read in pairs: the finally block of parseModel checks only the even slots, which hold
     * element type codes such as 900.
     * Flat array of pairs: an even index holds the event or command code, the next index the field
     * number. defsCount counts slots, not pairs; queueMissingDef adds two at a time, so defsCount
     * / 2 is the number of pairs.
     * Holds (form id, slide) pairs for a GET_DEFS command. defsCount counts ints, not pairs,
     * so two ints make one request step.
     */
    private int[] missingDefs;
    /**
     * cantidad de definiciones en missingDefs
     */
    private int defsCount = 0;
    /**
     * A separate text pool used only for field 7 of 908 commands, filled in order through
     * poolCount.
     */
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
     * Read as (tag, id) pairs over the first keptCount ints; only pairs whose tag is 901 are
     * matched here, so keptCount must not exceed keptPairs.length.
     * Filled in pairs by command 15; keptCount is the next write index.
     */
    private int[] keptPairs;
    private int keptCount;
    /**
     * Change log of records shaped "<s>type<s>id<s>text", holding at most one record per item.
     */
    private StringBuffer changeLog;
    /**
     * Replaced by the parameter of command 13.
     */
    private StringBuffer sessionCookie;
    /**
     * Latch that lets only the first failure open a dialog; fetchResource sets it and never
     * clears it.
     */
    private boolean errorDialogOpen = false;
    private boolean errorShown = false;
    /**
     * Buffer slot of the form that loadLocalForm loaded most recently, as returned by resolveIndex(901).
     */
    private int formIndex = -1;
    private int errorCode = 0;
    private String httpReason = null;
    /**
     * loadLocalForm sets this to 2 before it loads a form.
     * el modo de ingreso de datos en los item
     * Starts at 7, so the popup shows connectingTitle until something changes it.
     */
    private int inputMode = 7;
    /**
     * Scratch vectors for resolveTokens, emptied at the end of every call so no tokens carry into
     * the next one.
     * Scratch vectors shared by splitInto, parseFont, parseCommand and parseIntField; each of
     * those methods clears them before returning.
     * Work vectors reused by parseDocument: attributeStack holds the <big> blocks, elements the <el>
     * entries of the current block; parseDocument empties them again before returning.
     */
    private Vector segmentBuffer = new Vector();
    private Vector fieldsScratch = new Vector();
    private boolean tokensSplit = false;
    private String serverSession;
    private Vector attributeStack = new Vector();
    private Vector contentStack = new Vector();
    /**
     * When set, parseCommand stores extra positions of 901, 902 and 907 commands as pooled texts
     * instead of numbers.
     * True while parseDocument is working through a response.
     */
    private boolean altFormat;
    /**
     * Random id created on the first request when no serverSession is set, and reported with the
     * screen size.
     */
    private int exitCount;
    /**
     * Runtime handle kept so layoutBox can sample totalMemory into memTotal.
     * la instancia de runtime activa
     */
    private Runtime runtime = Runtime.getRuntime();
    private long memTotal;
    /**
     * Only the latest reading from recordFreeMemory is kept.
     * memoria libre actualmente
     */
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
        if (isNumeric((String) elementTexts.get("editable"), false)) {
            editable = (String) elementTexts.get("editable");
        } else {
            editable = decodeText((String) elementTexts.get("editable"));
        }

        String action = null;
        if (isNumeric((String) elementTexts.get("action_fire"), false)) {
            action = (String) elementTexts.get("action_fire");
        } else {
            action = decodeText((String) elementTexts.get("action_fire"));
        }

        // editable elements fall back to action 100
        if (editable != null && editable.compareTo("1") == 0) {
            if (action == null || action.compareTo("0") == 0) {
                action = "100";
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

        for (int index = 0; index < model.getAttributeCount(); index++) {
            String key = model.getAttributeName(index);
            // value is overwritten on every pass, so without the matched flag a failed search
            // would return the last attribute's value instead of null.
            value = model.getAttributeValue(index);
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
    private boolean advanceToEndTag(String openTag, String closeTag) throws XmlPullParserException, IOException {
        boolean found = false;
        boolean stop = false;

        // The loop tests parseState before advancing, so once an event 1 has been seen later calls
        // return false without touching the model.
        while (parseState != XmlPullParser.END_DOCUMENT && found == false && stop == false) {
            model.next();
            parseState = model.getEventType();
            if (parseState == XmlPullParser.START_TAG) {
                stop = true;
            } else if (parseState == XmlPullParser.END_TAG && closeTag != null && getTagName().toLowerCase().compareTo(closeTag) == 0) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Replaces the elementTexts and elementAttributes tables with new empty ones rather than clearing them.
     */
    private void resetElementTables() {
        elementTexts = null;
        elementAttributes = null;
        elementTexts = new Hashtable();
        elementAttributes = new Hashtable();
    }

    /**
     * Returns an empty string in place of a null name so callers can call toLowerCase and
     * compareTo without checking for null.
     */
    private String getTagName() {
        String name;
        if ((name = model.getName()) == null) {
            name = "";
        }

        return name;
    }

    /**
     * Runs up to two passes. Each pass searches for the section tag; when the search stops without
     * finding it and the current element is "appearance" or "behavior", it advances past that
     * element, calls collectElementFields with that name and allows one more pass.
     */
    private void parseSections(String section) throws XmlPullParserException, IOException {
        boolean repeat = true;

        String name;
        for (int pass = 0; pass < 2 && repeat == true; pass++) {
            repeat = false;

            // A found section, or a stop on any other element name, leaves repeat false and ends
            // the loop after this pass.
            if (!advanceToEndTag(null, section)) {
                if ((name = getTagName()).toLowerCase().compareTo("appearance") == 0) {
                    model.next();
                    collectElementFields("appearance");
                    repeat = true;
                } else if (name.toLowerCase().compareTo("behavior") == 0) {
                    model.next();
                    collectElementFields("behavior");
                    repeat = true;
                }
            }
        }
    }

    /**
     * Resets the layout defaults and the cursor, link and focus state to their starting values.
     */
    public final void layoutBox(int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth, int ninth, int tenth) {
        // pageTableRows must be set before formLimit and templateGroupLimit, which copy it, so
        // both end up 10 whatever pageTableRows held before.
        pageTableRows = 10;
        scrollbarLimit = 10;
        formLimit = pageTableRows;
        itemsPerPage = 60;
        templateGroupLimit = pageTableRows;
        templatesPerGroup = 8;
        timerLimit = 8;
        fontLimit = 8;
        imageArrayLimit = 8;
        imagesPerArray = 8;
        halfActionCapacity = 200;
        colorLimit = 100;
        // In MIDP, 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL, so the default font is
        // the small plain system font.
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Takes a one-time sample of the heap size; it is not refreshed later in this code.
        memTotal = runtime.totalMemory();
        emptyText = new String();
        currentPage = -1;
        currentDepth = 0;
        textHeight = 0;
        defaultFocusPending = false;
        frameRendered = false;
        // The index fields are set back to -1 rather than 0, so no valid position is selected
        // after the reset.
        cursorPos = -1;
        altCursorPos = -1;
        previousCursorPos = -1;
        previousAltCursorPos = -1;
        targetFocusUid = -1;
    }

    /*
     * Turns one form element and its buttons section, read through a KXmlParser, into flat text records
     * that are handed to parseCommand and then handleCommand. parseForm resolves each attribute from
     * the formProps and animatedFormProps tables. A value that isNumeric accepts is kept as written;
     * any other value goes through decodeText or resolveTokens. The fields are then joined with "&."
     * separators behind a "901" or "902" prefix. Each element yields two records: the first is parsed
     * in mode 1 and the second in mode 2, after which handleCommand runs with 2 for the form and 3 for
     * each button.
     */
   /**
    * Attribute keys looked up in elementTexts or elementAttributes while the form and button records
    * are built.
    */
   private static final String RGB_TEXT_FOCUSED = "rgb_text_focused";
   private static final String LEFT_PARAM = "left_param";
   private static final String RIGHT_PARAM = "right_param";
   private static final String UP_PARAM = "up_param";
   private static final String DOWN_PARAM = "down_param";
   private static final String SAVE_SESSION = "save_session";

   private static final String UID_PROPERTY = "uid";

   private static final String FONT_UNFOCUSED = "font_unfocused";
   private static final String RGB_TEXT_UNFOCUSED = "rgb_text_unfocused";

    private static final String STARTAT = "startat";
    private static final String FIRE_PARAM = "fire_param";
    private static final String VALIDATOR_MASK = "validator_mask";
    private static final String VALIDATOR_PARAM = "validator_param";

    private static final String HIDDEN_PARAM = "hidden_param";
    private static final String ALLOWS_DELETE = "allows_delete";

    private static final String TEMPLATE_ID = "template_id";
    private static final String BKGIMG_ID = "bkgimg_id";

    /**
     * Reads the form element and then its buttons section, and dispatches two records per element.
     * Precondition: elementTexts and elementAttributes are non-null on entry, because the uid is
     * stored into elementTexts before anything else, and both are null on return. XmlPullParserException and
     * IOException from the helpers propagate; a non-numeric id inside the button loop is only
     * logged.
     */
    private void parseForm() throws XmlPullParserException, IOException {
        // Clearing id means the first button of this form without a uid is numbered from this
        // form's uid, not from the previous form's last button.
        lastButtonId = null;
        resetElementTables();

        // The form uid is read first and stored in two places: formUid, the base for generated
        // button ids, and elementTexts, where the first record reads it back.
        String uid = findValue(UID_PROPERTY);
        formUid = uid;
        elementTexts.put(UID_PROPERTY, uid);
        // Every value used below is looked up in the two tables after parseSections has run for
        // the form element, so all lookups must follow this call.
        parseSections("form");

        String uid1 = (String) elementTexts.get(UID_PROPERTY);
        // Each attribute follows one rule: a value that isNumeric accepts is kept as written, and
        // anything else goes through decodeText. A missing key yields whatever isNumeric and
        // decodeText give for null. Only a null result makes the record use its default.
        String templateimageIDproperty = FormCanvas.isNumeric((String) elementTexts.get(
                                                                     TEMPLATE_ID), false) ?
            (String) elementTexts.get(TEMPLATE_ID) :
            decodeText((String) elementTexts.get(
                    TEMPLATE_ID));
        String focusable = FormCanvas.isNumeric((String) elementTexts.get(
                "focusable"), false) ? (String) elementTexts.get(
                "focusable") : decodeText((String) elementTexts.get("focusable"));
        String x_coord = FormCanvas.isNumeric((String) elementTexts.get("x_coord"),
                                              false) ?
                         (String) elementTexts.get("x_coord") : decodeText((String)
                elementTexts.get("x_coord"));
        String y_coord = FormCanvas.isNumeric((String) elementTexts.get("y_coord"),
                                              false) ?
                         (String) elementTexts.get("y_coord") :
                         decodeText((String) elementTexts.get("y_coord"));
        String height = FormCanvas.isNumeric((String) elementTexts.get("height"),
                                             false) ?
                        (String) elementTexts.get("height") : decodeText((String)
                elementTexts.get("height"));
        String width = FormCanvas.isNumeric((String) elementTexts.get("width"),
                                            false) ?
                       (String) elementTexts.get("width") : decodeText((String)
                elementTexts.get("width"));
        String color_id = FormCanvas.isNumeric((String) elementTexts.get(
                "color_id"), false) ? (String) elementTexts.get(
                "color_id") : decodeText((String) elementTexts.get("color_id"));
        String bkgimg_id = FormCanvas.isNumeric((String) elementTexts.get(
                BKGIMG_ID), false) ? (String) elementTexts.get(
                BKGIMG_ID) : decodeText((String) elementTexts.get(BKGIMG_ID));
        String layoutproperty = FormCanvas.isNumeric((String) elementTexts.get(
                "layout"), false) ? (String) elementTexts.get("layout") :
                                decodeText((String) elementTexts.get("layout"));
        String distribution = FormCanvas.isNumeric((String) elementTexts.get(
                "distribution"), false) ? (String) elementTexts.get(
                "distribution") : decodeText((String) elementTexts.get(
                "distribution"));
        String pixels_in_between_elements = FormCanvas.isNumeric((String)
                elementTexts.get(
                        "pixels_in_between_elements"), false) ?
                                            (String) elementTexts.get(
                "pixels_in_between_elements") : decodeText((String)
                elementTexts.get(
                        "pixels_in_between_elements"));
        String visualfx_onshow = FormCanvas.isNumeric((String) elementTexts.get(
                "visualfx_onshow"), false) ? (String) elementTexts.get(
                "visualfx_onshow") : decodeText((String) elementTexts.get(
                "visualfx_onshow"));
        String visualfx_onhide = FormCanvas.isNumeric((String) elementTexts.get(
                "visualfx_onhide"), false) ? (String) elementTexts.get(
                "visualfx_onhide") : decodeText((String) elementTexts.get(
                "visualfx_onhide"));
        String visualfx_smoothness = FormCanvas.isNumeric((String) elementTexts.
                get("visualfx_smoothness"), false) ?
                                     (String) elementTexts.get(
                "visualfx_smoothness") : decodeText((String) elementTexts.get(
                "visualfx_smoothness"));
        // The record order is uid, constant 1, constant 0, template_id, focusable, x_coord,
        // y_coord, height, width, color_id, bkgimg_id, layout, distribution,
        // pixels_in_between_elements, visualfx_onshow, visualfx_onhide, visualfx_smoothness.
        // Every field, including the last, is followed by "&.". With uid 7 and every other value
        // null, the record reads 901&.7&.1&.0&.-1&.1&.-1&.-1&.-1&.-1&.-1&.-1&.1&.2&.2&.0&.0&.1&.
        // which is 18 fields.
        // Records are "&."-separated fields; missing attributes fall back to defaults
        this.commandBuffer = "901" + '&' + "." +
                                        uid1 + '&' + "." +
                                        1 + '&' + "." + 0 + '&' + "." +
                                        (templateimageIDproperty != null ?
                                         templateimageIDproperty : "-1") + '&' +
                                        "." +
                                        (focusable != null ? focusable :
                                         "1") +
                                        '&' + "." +
                                        (x_coord != null ? x_coord : "-1") +
                                        '&' + "." +
                                        (y_coord != null ?
                                         y_coord :
                                         "-1") + '&' + "." +
                                        (height != null ? height :
                                         "-1") + '&' + "." +
                                        (width != null ?
                                         width : "-1") + '&' +
                                        "." + (color_id != null ? color_id : "-1") +
                                        '&' + "." +
                                        (bkgimg_id != null ? bkgimg_id :
                                         "-1") + '&' + "." +
                                        (layoutproperty != null ? layoutproperty : "1") +
                                        '&' + "." +
                                        (distribution != null ? distribution : "2") +
                                        '&' + "." +
                                        (pixels_in_between_elements != null ?
                                         pixels_in_between_elements : "2") +
                                        '&' + "." +
                                        (visualfx_onshow != null ? visualfx_onshow : "0") +
                                        '&' + "." +
                                        (visualfx_onhide != null ? visualfx_onhide : "0") +
                                        '&' + "." +
                                        (visualfx_smoothness != null ?
                                         visualfx_smoothness : "1") + '&' +
                                        ".";

        // Zeroed so that parsing of this new record starts from its first field rather than from
        // where the previous record left off.
        this.parsedValueCount = 0;

        // Mode 1 is used for the first record of every element and mode 2 for the second;
        // handleCommand runs only after the second.
        this.parseCommand(this.commandBuffer, 1);
        // The form uid is read back here because it is the fallback for default_focus in the
        // second record.
        String formUidText = (String) elementTexts.get(UID_PROPERTY);
        // Second form record: the action keys, default_focus, timer_id, save_session and
        // allows_delete come from elementTexts, while fire_param, the four direction params and
        // startat come from elementAttributes. hidden_param is taken raw without isNumeric or
        // decodeText.
        String actionFire = FormCanvas.isNumeric((String) elementTexts.get(
                "action_fire"), false) ? (String) elementTexts.get(
                "action_fire") : decodeText((String) elementTexts.get(
                "action_fire"));
        String fireParam = FormCanvas.isNumeric((String) elementAttributes.
                get(FIRE_PARAM), false) ? (String) elementAttributes.get(
                FIRE_PARAM) : decodeText((String) elementAttributes.get(
                FIRE_PARAM));
        String defaultFocus = FormCanvas.isNumeric((String) elementTexts.get(
                "default_focus"), false) ? (String) elementTexts.get(
                "default_focus") : decodeText((String) elementTexts.get(
                "default_focus"));
        String actionUp = FormCanvas.isNumeric((String) elementTexts.get("action_up"),
                                           false) ?
                      (String) elementTexts.get("action_up") : decodeText((String)
                elementTexts.get("action_up"));
        String upParam = FormCanvas.isNumeric((String) elementAttributes.get(
                UP_PARAM), false) ?
                     (String) elementAttributes.get(UP_PARAM) : decodeText((String)
                elementAttributes.get(
                        UP_PARAM));
        String actionDown = FormCanvas.isNumeric((String) elementTexts.get(
                "action_down"), false) ?
                        (String) elementTexts.get("action_down") : decodeText((String)
                elementTexts.get("action_down"));
        String downParam = FormCanvas.isNumeric((String) elementAttributes.get(
                DOWN_PARAM), false) ?
                         (String) elementAttributes.get(DOWN_PARAM) : decodeText((String)
                elementAttributes.get(
                        DOWN_PARAM));
        String actionLeft = FormCanvas.isNumeric((String) elementTexts.get("action_left"),
                                           false) ?
                      (String) elementTexts.get("action_left") : decodeText((String)
                elementTexts.get("action_left"));
        String leftParam = FormCanvas.isNumeric((String) elementAttributes.get(
                LEFT_PARAM), false) ?
                        (String) elementAttributes.get(LEFT_PARAM) : decodeText((String)
                elementAttributes.get(
                        LEFT_PARAM));
        String actionRight = FormCanvas.isNumeric((String) elementTexts.get(
                "action_right"), false) ?
                          (String) elementTexts.get("action_right") : decodeText((String)
                elementTexts.get("action_right"));
        String rightParam = FormCanvas.isNumeric((String) elementAttributes.get(
                RIGHT_PARAM), false) ?
                       (String) elementAttributes.get(RIGHT_PARAM) : decodeText((String)
                elementAttributes.get(
                        RIGHT_PARAM));
        String timerId = FormCanvas.isNumeric((String) elementTexts.get(
                "timer_id"), false) ?
                        (String) elementTexts.get("timer_id") : decodeText((String)
                elementTexts.get("timer_id"));
        String startAt = FormCanvas.isNumeric((String) elementAttributes.get(
                STARTAT), false) ?
                       (String) elementAttributes.get(STARTAT) : decodeText((String)
                elementAttributes.get(
                        STARTAT));
        String saveSession = FormCanvas.isNumeric((String) elementTexts.get(
                SAVE_SESSION), false) ?
                         (String) elementTexts.get(SAVE_SESSION) :
                         decodeText((String) elementTexts.get(SAVE_SESSION));
        String hiddenParam = (String) elementTexts.get(HIDDEN_PARAM);
        String allowsDelete = FormCanvas.isNumeric((String) elementTexts.get(
                ALLOWS_DELETE), false) ?
                               (String) elementTexts.get(ALLOWS_DELETE) :
                               decodeText((String) elementTexts.get(ALLOWS_DELETE));
        // The field order is action_fire, fire_param, default_focus, action_up, up_param,
        // action_down, down_param, action_left, left_param, action_right, right_param, timer_id,
        // startat, save_session, hidden_param, allows_delete.
        // Direction actions default to 100 and their params to 0, and default_focus falls back to
        // the form uid rather than to a constant. With only uid 7 known, the record reads
        // 901&.0&.0&.7&.100&.0&.100&.0&.100&.0&.100&.0&.-1&.-1&.0&. &.1&. where the blank field is
        // hidden_param.
        this.commandBuffer = "901" + '&' + "." +
                              (actionFire != null ?
                               actionFire : "0")
                              + '&' + "." +
                              (fireParam != null ?
                               fireParam : "0") + '&' +
                              "." +
                              (defaultFocus != null ? defaultFocus : formUidText) + '&' +
                              "." +
                              (actionUp != null ? actionUp : "100") +
                              '&' + "." +
                              (upParam != null ?
                               upParam : "0") + '&' +
                              "." +
                              (actionDown != null ?
                               actionDown : "100") +
                              '&' + "." +
                              (downParam != null ? downParam : "0") +
                              '&' + "." +
                              (actionLeft != null ? actionLeft : "100") +
                              '&' + "." +
                              (leftParam != null ?
                               leftParam : "0") + '&' +
                              "." +
                              (actionRight != null ?
                               actionRight :
                               "100") + '&' + "." +
                              (rightParam != null ?
                               rightParam : "0") + '&' +
                              "." +
                              (timerId != null ?
                               timerId :
                               "-1") + '&' + "." +
                              (startAt != null ? startAt : "-1") +
                              '&' + "." +
                              (saveSession != null ? saveSession : "0") +
                              '&' + "." +
                              (hiddenParam != null ?
                               hiddenParam : " ") + '&' +
                              "." +
                              (allowsDelete != null ?
                               allowsDelete : "1") + '&' +
                              ".";

        // The second record is parsed in mode 2 before handleCommand(2) is called for the form;
        // buttons later pass 3 instead.
        this.parseCommand(this.commandBuffer, 2);
        this.handleCommand(2);

        // advanceProgress and showProgress(0, 0) are called once per dispatched element: once here
        // for the form and once per button below.
        advanceProgress();
        showProgress(0, 0);

        this.resetElementTables();

        // The reader must now be on the start of the buttons section. The test reduces to this:
        // unless the event type is 2 and the tag is buttons, call advanceToEndTag(null, "form") once
        // and read again.
        String tag = getTagName();
        parseState = model.getEventType();
        if (parseState != XmlPullParser.START_TAG ||
            tag.toLowerCase().compareTo("buttons") != 0 && parseState == XmlPullParser.START_TAG) {
            advanceToEndTag(null, "form");
            tag = getTagName();
            parseState = model.getEventType();
        }
        // If no buttons tag is found with event type 2, the whole button loop is skipped and the
        // method goes straight to the cleanup.
        if (tag.toLowerCase().compareTo("buttons") == 0 &&
            parseState == XmlPullParser.START_TAG) {

            // Runs until event type 3 is seen together with the tag buttons, or until event type
            // 1; the test uses the parseState field and the last tag read.
            while ((parseState != XmlPullParser.END_TAG ||
                    tag.toLowerCase().compareTo("buttons") != 0) &&
                   parseState != XmlPullParser.END_DOCUMENT) {
                // The next text is read inside the condition, so each pass consumes one item. Only
                // a button tag seen while parseState is 2 is handled as a button.
                if ((tag = getTagName()).toLowerCase().compareTo(
                        "button") == 0 &&
                    parseState == XmlPullParser.START_TAG) {
                    String buttonUid;
                    // A button's own uid is written over the value in elementTexts; when the button
                    // has none, put is skipped because Hashtable rejects null values.
                    if ((buttonUid = findValue(
                            "uid")) != null) {
                        this.elementTexts.put("uid",
                                buttonUid);
                    }
                    // All attribute lookups for this button follow this call, in both tables.
                    parseSections("button");
                    // Without a uid in elementTexts, an id is generated: the first one is the form
                    // uid plus 4 and later ones are the previous id plus 1. With form uid 10,
                    // buttons without a uid get 14, 15 and 16. A button with uid 20 sets id to 20,
                    // so the next one without a uid gets 21.
                    if (this.elementTexts.get("uid") == null) {
                        if (this.lastButtonId ==
                            null) {
                            // If the text is not decimal, the NumberFormatException is printed to
                            // standard error with its stack trace, id keeps its previous value and
                            // parsing continues.
                            try {
                                this.lastButtonId =
                                        String.
                                        valueOf(
                                                Integer.
                                                parseInt(
                                                        this.
                                                        formUid) +
                                                4);
                            } catch (NumberFormatException e) {
                                System.err.
                                        println(
                                                "Exception: " +
                                                e);
                                e.
                                        printStackTrace();
                            }
                        } else {
                            try {
                                this.lastButtonId =
                                        String.
                                        valueOf(
                                                Integer.
                                                parseInt(this.lastButtonId) +
                                                1);
                            } catch (NumberFormatException e) {
                                System.err.
                                        println(
                                                "Exception: " +
                                                e);
                                e.
                                        printStackTrace();
                            }
                        }
                    } else {
                        // An explicit uid is copied as text without a numeric check, and it
                        // becomes the base for the next generated id.
                        this.lastButtonId = (String)
                                    this.elementTexts.get(
                                            "uid");
                    }

                    // First button record order: id, focusable, anchor, a constant 0, editable,
                    // x_coord, y_coord, color_id, bkgimg_id, img_alignment, height, width,
                    // btn_alignment, font_unfocused, rgb_text_unfocused, font_focused,
                    // rgb_text_focused, text, txt_alignment, txt_fx, img_onfocus_id,
                    // img_onfocus_alignment, visualfx_onshow, visualfx_onhide,
                    // visualfx_smoothness. The id is the only field with no default.
                    String focusable1 = FormCanvas.isNumeric((String)
                            this.elementTexts.get("focusable"), false)
                            ? (String) this.elementTexts.get("focusable")
                            : this.decodeText((String)
                                    this.elementTexts.get("focusable"));
                    String anchor = FormCanvas.isNumeric((String)
                            this.elementTexts.get("anchor"), false)
                            ? (String) this.elementTexts.get("anchor")
                            : this.decodeText((String)
                                    this.elementTexts.get("anchor"));
                    String editable = FormCanvas.isNumeric((String)
                            this.elementTexts.get("editable"), false)
                            ? (String) this.elementTexts.get("editable")
                            : this.decodeText((String)
                                    this.elementTexts.get("editable"));
                    String x_coord1 = FormCanvas.isNumeric((String)
                            this.elementTexts.get("x_coord"), false)
                            ? (String) this.elementTexts.get("x_coord")
                            : this.decodeText((String)
                                    this.elementTexts.get("x_coord"));
                    String y_coord1 = FormCanvas.isNumeric((String)
                            this.elementTexts.get("y_coord"), false)
                            ? (String) this.elementTexts.get("y_coord")
                            : this.decodeText((String)
                                    this.elementTexts.get("y_coord"));
                    String color_id1 = FormCanvas.isNumeric((String)
                            this.elementTexts.get("color_id"), false)
                            ? (String) this.elementTexts.get("color_id")
                            : this.decodeText((String)
                                    this.elementTexts.get("color_id"));
                    String bkgimg_id1 = FormCanvas.isNumeric((String)
                            this.elementTexts.get(BKGIMG_ID), false)
                            ? (String) this.elementTexts.get(BKGIMG_ID)
                            : this.decodeText((String)
                                    this.elementTexts.get(BKGIMG_ID));
                    // Non-numeric values for img_alignment, btn_alignment and txt_alignment go
                    // through resolveTokens instead of decodeText. img_alignment and
                    // txt_alignment come from elementAttributes, and btn_alignment comes from
                    // elementTexts.
                    String img_alignment = FormCanvas.isNumeric((String)
                            this.elementAttributes.get("img_alignment"), false)
                            ? (String) this.elementAttributes.get("img_alignment")
                            : this.resolveTokens((String)
                                    this.elementAttributes.get("img_alignment"));
                    String heightText = FormCanvas.isNumeric((String)
                            this.elementTexts.get("height"), false)
                            ? (String) this.elementTexts.get("height")
                            : this.decodeText((String)
                                    this.elementTexts.get("height"));
                    String widthText = FormCanvas.isNumeric((String)
                            this.elementTexts.get("width"), false)
                            ? (String) this.elementTexts.get("width")
                            : this.decodeText((String)
                                    this.elementTexts.get("width"));
                    String btn_alignment = FormCanvas.isNumeric((String)
                            this.elementTexts.get("btn_alignment"), false)
                            ? (String) this.elementTexts.get("btn_alignment")
                            : this.resolveTokens((String)
                                    this.elementTexts.get("btn_alignment"));
                    String font_unfocused = FormCanvas.isNumeric((String)
                            this.elementTexts.get(FONT_UNFOCUSED), false)
                            ? (String) this.elementTexts.get(FONT_UNFOCUSED)
                            : this.decodeText((String)
                                    this.elementTexts.get(FONT_UNFOCUSED));
                    // Only the two rgb_text keys pass true as the second argument to isNumeric;
                    // every other lookup passes false.
                    String rgb_text_unfocused = FormCanvas.isNumeric((String)
                            this.elementTexts.get(RGB_TEXT_UNFOCUSED), true)
                            ? (String) this.elementTexts.get(RGB_TEXT_UNFOCUSED)
                            : this.decodeText((String)
                                    this.elementTexts.get(RGB_TEXT_UNFOCUSED));
                    String font_focused = FormCanvas.isNumeric((String)
                            this.elementTexts.get("font_focused"), false)
                            ? (String) this.elementTexts.get("font_focused")
                            : this.decodeText((String)
                                    this.elementTexts.get("font_focused"));
                    String rgb_text_focused = FormCanvas.isNumeric((String)
                            this.elementTexts.get(RGB_TEXT_FOCUSED), true)
                            ? (String) this.elementTexts.get(RGB_TEXT_FOCUSED)
                            : this.decodeText((String)
                                    this.elementTexts.get(RGB_TEXT_FOCUSED));
                    // text is copied raw, without isNumeric or decodeText; a missing text becomes
                    // a single space in the record.
                    String text = (String)
                                  this.elementTexts.
                                  get("text");
                    String txt_alignment1 = FormCanvas.isNumeric((String)
                            this.elementAttributes.get("txt_alignment"), false)
                            ? (String) this.elementAttributes.get("txt_alignment")
                            : this.resolveTokens((String)
                                    this.elementAttributes.get("txt_alignment"));
                    String txt_fx1 = FormCanvas.isNumeric((String)
                            this.elementAttributes.get("txt_fx"), false)
                            ? (String) this.elementAttributes.get("txt_fx")
                            : this.decodeText((String)
                                    this.elementAttributes.get("txt_fx"));
                    String img_onfocus_id = FormCanvas.isNumeric((String)
                            this.elementTexts.get("img_onfocus_id"), false)
                            ? (String) this.elementTexts.get("img_onfocus_id")
                            : this.decodeText((String)
                                    this.elementTexts.get("img_onfocus_id"));
                    String img_onfocus_alignment = FormCanvas.isNumeric((String)
                            this.elementAttributes.get("img_onfocus_alignment"), false)
                            ? (String) this.elementAttributes.get("img_onfocus_alignment")
                            : this.decodeText((String)
                                    this.elementAttributes.get("img_onfocus_alignment"));
                    String visualfx_onshow1 = FormCanvas.isNumeric((String)
                            this.elementTexts.get("visualfx_onshow"), false)
                            ? (String) this.elementTexts.get("visualfx_onshow")
                            : this.decodeText((String)
                                    this.elementTexts.get("visualfx_onshow"));
                    String visualfx_onhide1 = FormCanvas.isNumeric((String)
                            this.elementTexts.get("visualfx_onhide"), false)
                            ? (String) this.elementTexts.get("visualfx_onhide")
                            : this.decodeText((String)
                                    this.elementTexts.get("visualfx_onhide"));
                    String visualfx_smoothness1 = FormCanvas.isNumeric((String)
                            this.elementTexts.get("visualfx_smoothness"), false)
                            ? (String) this.elementTexts.get("visualfx_smoothness")
                            : this.decodeText((String)
                                    this.elementTexts.get("visualfx_smoothness"));
                    // With id 14 and every other value null, the record reads
                    // 902&.14&.1&.0&.0&.0&.-1&.-1&.-1&.-1&.3&.-1&.-1&.3&.-1&.000000&.-1&.cccccc&.
                    // &.3&.1&.-1&.3&.0&.0&.1&. where the blank field is text.
                    this.commandBuffer = "902" + '&' + "." +
                                this.lastButtonId + '&' + "." +
                                (focusable1 != null ? focusable1 :
                                 "1") + '&' + "." +
                                (anchor != null ? anchor : "0") +
                                '&' + "." + "0" + '&' + "." +
                                (editable != null ? editable : "0") +
                                '&' + "." +
                                (x_coord1 != null ? x_coord1 : "-1") +
                                '&' + "." +
                                (y_coord1 != null ? y_coord1 : "-1") +
                                '&' + "." +
                                (color_id1 != null ? color_id1 :
                                 "-1") + '&' + "." +
                                (bkgimg_id1 != null ? bkgimg_id1 : "-1") +
                                '&' + "." +
                                (img_alignment != null ? img_alignment : "3") +
                                '&' + "." +
                                (heightText != null ? heightText : "-1") + '&' +
                                "." +
                                (widthText != null ? widthText :
                                 "-1") + '&' + "." +
                                (btn_alignment != null ? btn_alignment : "3") +
                                '&' + "." +
                                (font_unfocused != null ?
                                 font_unfocused : "-1") + '&' + "." +
                                (rgb_text_unfocused != null ?
                                 rgb_text_unfocused : "000000") +
                                '&' + "." +
                                (font_focused != null ?
                                 font_focused : "-1") + '&' + "." +
                                (rgb_text_focused != null ? rgb_text_focused :
                                 "cccccc") + '&' + "." +
                                (text != null ? text : " ") + '&' +
                                "." +
                                (txt_alignment1 != null ? txt_alignment1 :
                                 "3") + '&' + "." +
                                (txt_fx1 != null ? txt_fx1 : "1") + '&' +
                                "." +
                                (img_onfocus_id != null ?
                                 img_onfocus_id : "-1") + '&' + "." +
                                (img_onfocus_alignment != null ?
                                 img_onfocus_alignment : "3") +
                                '&' + "." +
                                (visualfx_onshow1 != null ? visualfx_onshow1 :
                                 "0") + '&' + "." +
                                (visualfx_onhide1 != null ?
                                 visualfx_onhide1 : "0") +
                                '&' +
                                "." +
                                (visualfx_smoothness1 != null ?
                                 visualfx_smoothness1 : "1") + '&' +
                                ".";

                    // Zeroed again, as for the form, before this button's first record is parsed
                    // in mode 1.
                    this.parsedValueCount = 0;

                    this.parseCommand(this.commandBuffer, 1);
                    // The fire action comes from getFireAction rather than from a table lookup;
                    // only a null result falls back to 0 in the record.
                    String fire_action = this.getFireAction();
                    String fire_param = FormCanvas.isNumeric((String)
                            this.elementAttributes.get(FIRE_PARAM), false)
                            ? (String) this.elementAttributes.get(FIRE_PARAM)
                            : this.decodeText((String)
                                    this.elementAttributes.get(FIRE_PARAM));
                    String action_up = FormCanvas.isNumeric((String)
                            this.elementTexts.get("action_up"), false)
                            ? (String) this.elementTexts.get("action_up")
                            : this.decodeText((String)
                                    this.elementTexts.get("action_up"));
                    String up_param = FormCanvas.isNumeric((String)
                            this.elementAttributes.get(UP_PARAM), false)
                            ? (String) this.elementAttributes.get(UP_PARAM)
                            : this.decodeText((String)
                                    this.elementAttributes.get(UP_PARAM));
                    String action_down = FormCanvas.isNumeric((String)
                            this.elementTexts.get("action_down"), false)
                            ? (String) this.elementTexts.get("action_down")
                            : this.decodeText((String)
                                    this.elementTexts.get("action_down"));
                    String down_param = FormCanvas.isNumeric((String)
                            this.elementAttributes.get(DOWN_PARAM), false)
                            ? (String) this.elementAttributes.get(DOWN_PARAM)
                            : this.decodeText((String)
                                    this.elementAttributes.get(DOWN_PARAM));
                    String action_left = FormCanvas.isNumeric((String)
                            this.elementTexts.get("action_left"), false)
                            ? (String) this.elementTexts.get("action_left")
                            : this.decodeText((String)
                                    this.elementTexts.get("action_left"));
                    String left_param = FormCanvas.isNumeric((String)
                            this.elementAttributes.get(LEFT_PARAM), false)
                            ? (String) this.elementAttributes.get(LEFT_PARAM)
                            : this.decodeText((String)
                                    this.elementAttributes.get(LEFT_PARAM));
                    String action_right = FormCanvas.isNumeric((String)
                            this.elementTexts.get("action_right"), false)
                            ? (String) this.elementTexts.get("action_right")
                            : this.decodeText((String)
                                    this.elementTexts.get("action_right"));
                    String right_param = FormCanvas.isNumeric((String)
                            this.elementAttributes.get(RIGHT_PARAM), false)
                            ? (String) this.elementAttributes.get(RIGHT_PARAM)
                            : this.decodeText((String)
                                    this.elementAttributes.get(RIGHT_PARAM));
                    String validator_mask = FormCanvas.isNumeric((String)
                            this.elementTexts.get(VALIDATOR_MASK), false)
                            ? (String) this.elementTexts.get(VALIDATOR_MASK)
                            : this.decodeText((String)
                                    this.elementTexts.get(VALIDATOR_MASK));
                    // validator_param and hidden_param are taken raw from their tables:
                    // validator_param defaults to -1 and hidden_param to a single space.
                    String validator_param = (String)
                                             this.
                                             elementAttributes.
                                             get(
                    VALIDATOR_PARAM);
                    String save_session = FormCanvas.isNumeric((String)
                            this.elementTexts.get(SAVE_SESSION), false)
                            ? (String) this.elementTexts.get(SAVE_SESSION)
                            : this.decodeText((String)
                                    this.elementTexts.get(SAVE_SESSION));
                    String hidden_param = (String)
                                          this.
                                          elementTexts.
                                          get(
                    HIDDEN_PARAM);
                    // Second button record order: fire action, fire_param, then action and param
                    // for up, down, left and right, then validator_mask, validator_param,
                    // save_session and hidden_param. With nothing set it reads
                    // 902&.0&.0&.100&.0&.100&.0&.100&.0&.100&.0&.-1&.-1&.0&. &. and it has no
                    // default_focus, timer_id, startat or allows_delete fields.
                    this.commandBuffer = "902" + '&' + "." +
                                (fire_action != null ? fire_action :
                                 "0") + '&' + "." +
                                (fire_param != null ?
                                 fire_param : "0") +
                                '&' + "." +
                                (action_up != null ? action_up : "100") +
                                '&' + "." +
                                (up_param != null ? up_param :
                                 "0") + '&' + "." +
                                (action_down != null ? action_down : "100") +
                                '&' + "." +
                                (down_param != null ? down_param :
                                 "0") + '&' + "." +
                                (action_left != null ? action_left : "100") +
                                '&' + "." +
                                (left_param != null ?
                                 left_param :
                                 "0") + '&' + "." +
                                (action_right != null ? action_right : "100") + '&' +
                                "." +
                                (right_param != null ?
                                 right_param : "0") +
                                '&' + "." +
                                (validator_mask != null ?
                                 validator_mask : "-1") +
                                '&' + "." +
                                (validator_param != null ? validator_param : "-1") +
                                '&' + "." +
                                (save_session != null ? save_session :
                                 "0") + '&' + "." +
                                (hidden_param != null ? hidden_param :
                                 " ") + '&' + ".";

                    // Both button records must have been parsed before handleCommand runs; it
                    // receives 3 for a button, where the form passed 2.
                    this.parseCommand(this.commandBuffer, 2);
                    this.handleCommand(3);

                    advanceProgress();
                    showProgress(0, 0);

                    this.resetElementTables();

                    // continue skips the advanceToEndTag call below, so a button is followed directly
                    // by the next read in the loop condition.
                    continue;
                }

                // Any item other than a button start is passed to advanceToEndTag with the buttons tag,
                // and the next text is read before the loop test runs again.
                advanceToEndTag(null, "buttons");
                tag = getTagName();
            }
        }

        // After the buttons section, finishFormRow runs and the per-form state is cleared. Clearing
        // id restarts numbering from the next form's uid. The two tables are set to null, so the
        // caller must supply them again before parseForm runs another time.
        finishFormRow();
        lastButtonId = null;
        elementTexts = null;
        elementAttributes = null;
    }

    /*
     * Turns blocks of the model into "&."-joined command strings and feeds them through parseCommand
     * and handleCommand, one entry at a time. Each private parse method puts the block's uid into
     * attributes, reads each entry's fields from attributes or elementAttributes, keeps numeric values as
     * they are and passes the rest through decodeText or resolveTokens, then fills missing fields with
     * fixed defaults. The prefix (903 to 907) and the handleCommand code differ by block kind, and
     * every entry is followed by advanceProgress and showProgress(0, 0). The elementTexts and elementAttributes
     * tables are shared state: each method writes to elementTexts on entry and sets both tables to null
     * on exit, so the caller must supply fresh tables before the next call.
     */
  /**
   * Handles a template_group block; each template inside it yields two 907 commands, the first
   * carrying layout and look, the second actions and validation, and handleCommand(1) runs only
   * once both have been passed to parseCommand.
   */
  private void parseTemplateGroup() throws XmlPullParserException, IOException {
    resetElementTables();
    String eventValue = findValue("uid");
    elementTexts.put("uid", eventValue);
    resetValues();
    String msg = getTagName();
    // Ends only when parseState is 3 and msg, compared without case, is exactly template_group;
    // any other text keeps the loop going.
    while (parseState != XmlPullParser.END_TAG || msg.toLowerCase().compareTo("template_group") != 0) {
      if (!advanceToEndTag(null, "template_group")) {
        // When advanceToEndTag(null, "template_group") is false the next text is read here and becomes
        // msg for the loop test even if it is not a template tag; the continue then skips the read
        // at the bottom of the loop, so only one text is read per pass.
        if ((msg = getTagName()).toLowerCase().compareTo("template") == 0) {
          eventValue = findValue("uid");
          elementTexts.put("uid", eventValue);
          // Fills elementTexts and elementAttributes for this template before the fields below are read;
          // the uid put just before it is what templateUid picks up.
          parseSections("template");

          // layout and look of the template
          String templateUid = (String)elementTexts.get("uid");
          // Every field uses the same rule: a value that isNumeric accepts is used as written,
          // anything else goes through decodeText, and a null result falls back to the default in
          // the command below.
          String focusable = (isNumeric((String)elementTexts.get("focusable"), false) ? (String)elementTexts.get("focusable") : decodeText((String)elementTexts.get("focusable")));
          String anchor = (isNumeric((String)elementTexts.get("anchor"), false) ? (String)elementTexts.get("anchor") : decodeText((String)elementTexts.get("anchor")));
          String editable = (isNumeric((String)elementTexts.get("editable"), false) ? (String)elementTexts.get("editable") : decodeText((String)elementTexts.get("editable")));
          String x_coord = (isNumeric((String)elementTexts.get("x_coord"), false) ? (String)elementTexts.get("x_coord") : decodeText((String)elementTexts.get("x_coord")));
          String y_coord = (isNumeric((String)elementTexts.get("y_coord"), false) ? (String)elementTexts.get("y_coord") : decodeText((String)elementTexts.get("y_coord")));
          String color_id = (isNumeric((String)elementTexts.get("color_id"), false) ? (String)elementTexts.get("color_id") : decodeText((String)elementTexts.get("color_id")));
          String bkgimg_id = (isNumeric((String)elementTexts.get("bkgimg_id"), false) ? (String)elementTexts.get("bkgimg_id") : decodeText((String)elementTexts.get("bkgimg_id")));
          // Read from elementAttributes rather than elementTexts, and non-numeric values go through
          // resolveTokens instead of decodeText, as do btn_alignment and txt_alignment.
          String img_alignment = (isNumeric((String)elementAttributes.get("img_alignment"), false) ? (String)elementAttributes.get("img_alignment") : resolveTokens((String)elementAttributes.get("img_alignment")));
          String height = (isNumeric((String)elementTexts.get("height"), false) ? (String)elementTexts.get("height") : decodeText((String)elementTexts.get("height")));
          String width = (isNumeric((String)elementTexts.get("width"), false) ? (String)elementTexts.get("width") : decodeText((String)elementTexts.get("width")));
          String btn_alignment = (isNumeric((String)elementTexts.get("btn_alignment"), false) ? (String)elementTexts.get("btn_alignment") : resolveTokens((String)elementTexts.get("btn_alignment")));
          String font_unfocused = (isNumeric((String)elementTexts.get("font_unfocused"), false) ? (String)elementTexts.get("font_unfocused") : decodeText((String)elementTexts.get("font_unfocused")));
          // The second isNumeric argument is true only for the rgb_ fields here, so the color
          // strings are checked differently from the plain numbers.
          String rgb_text_unfocused = (isNumeric((String)elementTexts.get("rgb_text_unfocused"), true) ? (String)elementTexts.get("rgb_text_unfocused") : decodeText((String)elementTexts.get("rgb_text_unfocused")));
          String font_focused = (isNumeric((String)elementTexts.get("font_focused"), false) ? (String)elementTexts.get("font_focused") : decodeText((String)elementTexts.get("font_focused")));
          String rgb_text_focused = (isNumeric((String)elementTexts.get("rgb_text_focused"), true) ? (String)elementTexts.get("rgb_text_focused") : decodeText((String)elementTexts.get("rgb_text_focused")));
          // Used as written, with no numeric check or decoding; a null text becomes a single
          // space.
          String text = (String)elementTexts.get("text");
          String txt_alignment = (isNumeric((String)elementAttributes.get("txt_alignment"), false) ? (String)elementAttributes.get("txt_alignment") : resolveTokens((String)elementAttributes.get("txt_alignment")));
          String txt_fx = (isNumeric((String)elementAttributes.get("txt_fx"), false) ? (String)elementAttributes.get("txt_fx") : decodeText((String)elementAttributes.get("txt_fx")));
          String img_onfocus_id = (isNumeric((String)elementTexts.get("img_onfocus_id"), false) ? (String)elementTexts.get("img_onfocus_id") : decodeText((String)elementTexts.get("img_onfocus_id")));
          String img_onfocus_alignment = (isNumeric((String)elementAttributes.get("img_onfocus_alignment"), false) ? (String)elementAttributes.get("img_onfocus_alignment") : decodeText((String)elementAttributes.get("img_onfocus_alignment")));
          String visualfx_onshow = (isNumeric((String)elementTexts.get("visualfx_onshow"), false) ? (String)elementTexts.get("visualfx_onshow") : decodeText((String)elementTexts.get("visualfx_onshow")));
          String visualfx_onhide = (isNumeric((String)elementTexts.get("visualfx_onhide"), false) ? (String)elementTexts.get("visualfx_onhide") : decodeText((String)elementTexts.get("visualfx_onhide")));
          String visualfx_smoothness = (isNumeric((String)elementTexts.get("visualfx_smoothness"), false) ? (String)elementTexts.get("visualfx_smoothness") : decodeText((String)elementTexts.get("visualfx_smoothness")));

          // Builds 25 fields, each followed by "&.", with a fixed 0 between anchor and editable; a
          // template with uid t1 and nothing else set begins 907&.t1&.1&.0&.0&.0&.-1&.-1&. and the
          // text field becomes a space. A null uid has no default and is appended as null.
          commandBuffer = "907&."+new StringBuffer().append(templateUid).append("&.").append((focusable != null ? focusable : "1")).append("&.").append((anchor != null ? anchor : "0")).append("&.0&.").append((editable != null ? editable : "0")).append("&.").append((x_coord != null ? x_coord : "-1")).append("&.").append((y_coord != null ? y_coord : "-1")).append("&.").append((color_id != null ? color_id : "-1")).append("&.").append((bkgimg_id != null ? bkgimg_id : "-1")).append("&.").append((img_alignment != null ? img_alignment : "3")).append("&.").append((height != null ? height : "-1")).append("&.").append((width != null ? width : "-1")).append("&.").append((btn_alignment != null ? btn_alignment : "3")).append("&.").append((font_unfocused != null ? font_unfocused : "-1")).append("&.").append((rgb_text_unfocused != null ? rgb_text_unfocused : "000000")).append("&.").append((font_focused != null ? font_focused : "-1")).append("&.").append(rgb_text_focused != null ? rgb_text_focused : "cccccc").append("&.").append(text != null ? text : " ").append("&.").append(txt_alignment != null ? txt_alignment : "3").append("&.").append(txt_fx != null ? txt_fx : "1").append("&.").append(img_onfocus_id != null ? img_onfocus_id : "-1").append("&.").append(img_onfocus_alignment != null ? img_onfocus_alignment : "3").append("&.").append(visualfx_onshow != null ? visualfx_onshow : "0").append("&.").append(visualfx_onhide != null ? visualfx_onhide : "0").append("&.").append(visualfx_smoothness != null ? visualfx_smoothness : "1").append("&.").toString();

          // Reset before the first of the two commands only; it is not reset again before
          // parseCommand(commandBuffer, 2).
          parsedValueCount = 0;
          // The second argument 1 marks this as the first command of the template; the action
          // command below is passed with 2.
          parseCommand(commandBuffer, 1);

          // actions of the template
          String commandType = getFireAction();
          // All the *_param values come from elementAttributes, while the action_ values beside them come
          // from elementTexts.
          String fire_param = (isNumeric((String)elementAttributes.get("fire_param"), false) ? (String)elementAttributes.get("fire_param") : decodeText((String)elementAttributes.get("fire_param")));
          String action_up = (isNumeric((String)elementTexts.get("action_up"), false) ? (String)elementTexts.get("action_up") : decodeText((String)elementTexts.get("action_up")));
          String up_param = (isNumeric((String)elementAttributes.get("up_param"), false) ? (String)elementAttributes.get("up_param") : decodeText((String)elementAttributes.get("up_param")));
          String action_down = (isNumeric((String)elementTexts.get("action_down"), false) ? (String)elementTexts.get("action_down") : decodeText((String)elementTexts.get("action_down")));
          String down_param = (isNumeric((String)elementAttributes.get("down_param"), false) ? (String)elementAttributes.get("down_param") : decodeText((String)elementAttributes.get("down_param")));
          String action_left = (isNumeric((String)elementTexts.get("action_left"), false) ? (String)elementTexts.get("action_left") : decodeText((String)elementTexts.get("action_left")));
          String left_param = (isNumeric((String)elementAttributes.get("left_param"), false) ? (String)elementAttributes.get("left_param") : decodeText((String)elementAttributes.get("left_param")));
          String action_right = (isNumeric((String)elementTexts.get("action_right"), false) ? (String)elementTexts.get("action_right") : decodeText((String)elementTexts.get("action_right")));
          String right_param = (isNumeric((String)elementAttributes.get("right_param"), false) ? (String)elementAttributes.get("right_param") : decodeText((String)elementAttributes.get("right_param")));
          String validator_mask = (isNumeric((String)elementTexts.get("validator_mask"), false) ? (String)elementTexts.get("validator_mask") : decodeText((String)elementTexts.get("validator_mask")));
          // validator_param and hidden_param are taken as written, without isNumeric or decoding,
          // and default to -1 and a single space.
          String validator_param = (String)elementAttributes.get("validator_param");
          String save_session = (isNumeric((String)elementTexts.get("save_session"), false) ? (String)elementTexts.get("save_session") : decodeText((String)elementTexts.get("save_session")));
          String hidden_param = (String)elementTexts.get("hidden_param");

          // Unlike the first command this one carries no uid: its 14 fields begin with the fire
          // action, and each direction defaults to action 100 with parameter 0, so an empty
          // template gives 907&.0&.0&.100&.0&.100&.0&.100&.0&.100&.0&.-1&.-1&.0&. &. at the end.
          commandBuffer = "907&."+new StringBuffer().append(commandType != null ? commandType : "0").append("&.").append(fire_param != null ? fire_param : "0").append("&.").append(action_up != null ? action_up : "100").append("&.").append(up_param != null ? up_param : "0").append("&.").append(action_down != null ? action_down : "100").append("&.").append(down_param != null ? down_param : "0").append("&.").append(action_left != null ? action_left : "100").append("&.").append(left_param != null ? left_param : "0").append("&.").append(action_right != null ? action_right : "100").append("&.").append(right_param != null ? right_param : "0").append("&.").append(validator_mask != null ? validator_mask : "-1").append("&.").append(validator_param != null ? validator_param : "-1").append("&.").append(save_session != null ? save_session : "0").append("&.").append(hidden_param != null ? hidden_param : " ").append("&.").toString();
          parseCommand(commandBuffer, 2);
          // Runs only after both parseCommand calls, so it sees the layout and action data of the
          // same template together.
          handleCommand(1);
          advanceProgress();
          showProgress(0, 0);
          resetElementTables();
        }
        continue;
      }
      msg = getTagName();
    }
    // Reached once the closing template_group text has been read; finishTemplateGroupRow runs once per group,
    // not once per template.
    finishTemplateGroupRow();
    // Nulling both tables means a second call without new tables fails at the first
    // elementTexts.put.
    elementTexts = null;
    elementAttributes = null;
  }

  /**
   * Handles an img_array block the same way parseTemplateGroup handles templates, but each image
   * entry yields one 904 command handled with code 5.
   */
  private void parseImageArray() throws XmlPullParserException, IOException {
    resetElementTables();
    String eventValue = findValue("uid");
    elementTexts.put("uid", eventValue);
    String msg = getTagName();
    // Same exit rule as the template loop, keyed on img_array; parseState must reach 3 through the
    // reader calls inside the loop.
    while (parseState != XmlPullParser.END_TAG || msg.toLowerCase().compareTo("img_array") != 0) {
      if (!advanceToEndTag(null, "img_array")) {
        if ((msg = getTagName()).toLowerCase().compareTo("image") == 0) {
          eventValue = findValue("uid");
          elementTexts.put("uid", eventValue);
          // Images are read with collectElementFields rather than parseSections, and every field below
          // comes from elementTexts only.
          collectElementFields("image");

          String imageUid = (String)elementTexts.get("uid");
          String imagePath = (String)elementTexts.get("path");
          String imageX = (isNumeric((String)elementTexts.get("x_coord"), false) ? (String)elementTexts.get("x_coord") : decodeText((String)elementTexts.get("x_coord")));
          String imageY = (isNumeric((String)elementTexts.get("y_coord"), false) ? (String)elementTexts.get("y_coord") : decodeText((String)elementTexts.get("y_coord")));
          String imageHeight = (isNumeric((String)elementTexts.get("height"), false) ? (String)elementTexts.get("height") : decodeText((String)elementTexts.get("height")));
          String imageWidth = (isNumeric((String)elementTexts.get("width"), false) ? (String)elementTexts.get("width") : decodeText((String)elementTexts.get("width")));
          // Non-numeric alignments go through resolveTokens; a missing one falls back to 7|6.
          String imageAlignment = (isNumeric((String)elementTexts.get("img_alignment"), false) ? (String)elementTexts.get("img_alignment") : resolveTokens((String)elementTexts.get("img_alignment")));
          String imageAllowsDelete = (isNumeric((String)elementTexts.get("allows_delete"), false) ? (String)elementTexts.get("allows_delete") : decodeText((String)elementTexts.get("allows_delete")));

          // Ten fields, each followed by "&.", with a fixed -1 in the eighth position; an image
          // with uid i1 and path p and nothing else set gives
          // 904&.i1&.p&.0&.0&.H&.W&.7|6&.-1&.1&., where H and W are the current viewWidthText and
          // viewHeightText values.
          commandBuffer = "904&."+new StringBuffer().append(imageUid).append("&.").append((imagePath != null ? imagePath : " ")).append("&.").append((imageX != null ? imageX : "0")).append("&.").append((imageY != null ? imageY : "0")).append("&.").append((imageHeight != null ? imageHeight : viewWidthText)).append("&.").append((imageWidth != null ? imageWidth : viewHeightText)).append("&.").append((imageAlignment != null ? imageAlignment : "7|6")).append("&.").append("-1").append("&.").append((imageAllowsDelete != null ? imageAllowsDelete : "1")).append("&.").toString();

          // Reset so the single parseCommand call for this image starts from 0.
          parsedValueCount = 0;
          parseCommand(commandBuffer, 1);
          handleCommand(5);
          advanceProgress();
          showProgress(0, 0);
          resetElementTables();
        }
        continue;
      }
      msg = getTagName();
    }
    // Runs once after the whole array has been read, not after each image.
    resetPendingImages();
    elementTexts = null;
    elementAttributes = null;
  }

  /**
   * A font block has no inner loop: one entry gives one 905 command handled with code 6.
   */
  private void parseFont() throws XmlPullParserException, IOException {
    resetElementTables();
    String eventValue = findValue("uid");
    elementTexts.put("uid", eventValue);
    collectElementFields("font");

    String fontUid = (String)elementTexts.get("uid");
    // Passed through as written; when absent the font uses the fixed description FSYS|FB|FME, so
    // uid f1 alone gives 905&.f1&.FSYS|FB|FME&.
    String fontInfo = (String)elementTexts.get("description");

    commandBuffer = "905&."+new StringBuffer().append(fontUid).append("&.").append((fontInfo != null ? fontInfo : "FSYS|FB|FME")).append("&.").toString();
    parsedValueCount = 0;
    parseCommand(commandBuffer, 1);
    handleCommand(6);
    advanceProgress();
    showProgress(0, 0);
    // Follows the progress calls for the single font, so it runs exactly once per call.
    finishFontRow();
    elementTexts = null;
    elementAttributes = null;
  }

  /**
   * One timer entry gives one 903 command handled with code 4, then createTimer.
   */
  private void parseTimer() throws XmlPullParserException, IOException {
    resetElementTables();
    String eventValue = findValue("uid");
    elementTexts.put("uid", eventValue);
    collectElementFields("timer");

    String timerId = (String)elementTexts.get("uid");
    String activeState = (isNumeric((String)elementTexts.get("active"), false) ? (String)elementTexts.get("active") : decodeText((String)elementTexts.get("active")));
    String initialDelay = (isNumeric((String)elementTexts.get("delay"), false) ? (String)elementTexts.get("delay") : decodeText((String)elementTexts.get("delay")));
    String repeatDelay = (isNumeric((String)elementTexts.get("period"), false) ? (String)elementTexts.get("period") : decodeText((String)elementTexts.get("period")));
    String timerFreq = (isNumeric((String)elementTexts.get("freq"), false) ? (String)elementTexts.get("freq") : decodeText((String)elementTexts.get("freq")));
    String timerAction = (isNumeric((String)elementTexts.get("action"), false) ? (String)elementTexts.get("action") : decodeText((String)elementTexts.get("action")));
    // act_param is the only timer field read from elementAttributes, so that table must be non-null here.
    String actionParam = (isNumeric((String)elementAttributes.get("act_param"), false) ? (String)elementAttributes.get("act_param") : decodeText((String)elementAttributes.get("act_param")));

    // Seven fields, each followed by "&."; a timer with uid tm and nothing else set gives
    // 903&.tm&.1&.1000&.1000&.3&.0&.-1&.
    commandBuffer = "903&."+new StringBuffer().append(timerId).append("&.").append((activeState != null ? activeState : "1")).append("&.").append((initialDelay != null ? initialDelay : "1000")).append("&.").append((repeatDelay != null ? repeatDelay : "1000")).append("&.").append((timerFreq != null ? timerFreq : "3")).append("&.").append((timerAction != null ? timerAction : "0")).append("&.").append((actionParam != null ? actionParam : "-1")).append("&.").toString();
    parsedValueCount = 0;
    parseCommand(commandBuffer, 1);
    handleCommand(4);
    advanceProgress();
    showProgress(0, 0);
    // Runs only after handleCommand(4) has processed the command, and is paired with the
    // resetElementTables call that opens this method.
    createTimer();
    elementTexts = null;
    elementAttributes = null;
  }

  /**
   * One color entry gives one 906 command of 16 fields handled with code 7: the uid, then three
   * groups of five (start, end, style, border and thickness) for the normal, focused and wrap
   * states.
   */
  private void parseColor() throws XmlPullParserException, IOException {
    resetElementTables();
    String eventValue = findValue("uid");
    elementTexts.put("uid", eventValue);
    collectElementFields("color");

    String colorId = (String)elementTexts.get("uid");
    // The rgb fields pass true as the second isNumeric argument, the style and thickness fields
    // false.
    String bkgRgbStart = (isNumeric((String)elementTexts.get("bkg_rgb_start"), true) ? (String)elementTexts.get("bkg_rgb_start") : decodeText((String)elementTexts.get("bkg_rgb_start")));
    String bkgRgbEnd = (isNumeric((String)elementTexts.get("bkg_rgb_end"), true) ? (String)elementTexts.get("bkg_rgb_end") : decodeText((String)elementTexts.get("bkg_rgb_end")));
    String bkgStyle = (isNumeric((String)elementTexts.get("bkg_style"), false) ? (String)elementTexts.get("bkg_style") : decodeText((String)elementTexts.get("bkg_style")));
    String borderRgb = (isNumeric((String)elementTexts.get("border_rgb"), true) ? (String)elementTexts.get("border_rgb") : decodeText((String)elementTexts.get("border_rgb")));
    String borderThick = (isNumeric((String)elementTexts.get("border_thick"), false) ? (String)elementTexts.get("border_thick") : decodeText((String)elementTexts.get("border_thick")));
    String bkgFocusedRgbStart = (isNumeric((String)elementTexts.get("bkg_focused_rgb_start"), true) ? (String)elementTexts.get("bkg_focused_rgb_start") : decodeText((String)elementTexts.get("bkg_focused_rgb_start")));
    String bkgFocusedRgbEnd = (isNumeric((String)elementTexts.get("bkg_focused_rgb_end"), true) ? (String)elementTexts.get("bkg_focused_rgb_end") : decodeText((String)elementTexts.get("bkg_focused_rgb_end")));
    String bkgFocusedStyle = (isNumeric((String)elementTexts.get("bkg_focused_style"), false) ? (String)elementTexts.get("bkg_focused_style") : decodeText((String)elementTexts.get("bkg_focused_style")));
    String borderFocusedRgb = (isNumeric((String)elementTexts.get("border_focused_rgb"), true) ? (String)elementTexts.get("border_focused_rgb") : decodeText((String)elementTexts.get("border_focused_rgb")));
    String borderFocusedThick = (isNumeric((String)elementTexts.get("border_focused_thick"), false) ? (String)elementTexts.get("border_focused_thick") : decodeText((String)elementTexts.get("border_focused_thick")));
    String bkgWrapRgbStart = (isNumeric((String)elementTexts.get("bkg_wrap_rgb_start"), true) ? (String)elementTexts.get("bkg_wrap_rgb_start") : decodeText((String)elementTexts.get("bkg_wrap_rgb_start")));
    String bkgWrapRgbEnd = (isNumeric((String)elementTexts.get("bkg_wrap_rgb_end"), true) ? (String)elementTexts.get("bkg_wrap_rgb_end") : decodeText((String)elementTexts.get("bkg_wrap_rgb_end")));
    String bkgWrapStyle = (isNumeric((String)elementTexts.get("bkg_wrap_style"), false) ? (String)elementTexts.get("bkg_wrap_style") : decodeText((String)elementTexts.get("bkg_wrap_style")));
    String borderWrapRgb = (isNumeric((String)elementTexts.get("border_wrap_rgb"), true) ? (String)elementTexts.get("border_wrap_rgb") : decodeText((String)elementTexts.get("border_wrap_rgb")));
    String borderWrapThick = (isNumeric((String)elementTexts.get("border_wrap_thick"), false) ? (String)elementTexts.get("border_wrap_thick") : decodeText((String)elementTexts.get("border_wrap_thick")));

    // Every missing value defaults to -1 except the three styles, which default to 5, so a color
    // with uid c1 alone gives 906&.c1&.-1&.-1&.5&.-1&.-1&. repeated for each state.
    commandBuffer = "906&."+new StringBuffer().append(colorId).append("&.").append((bkgRgbStart != null ? bkgRgbStart : "-1")).append("&.").append((bkgRgbEnd != null ? bkgRgbEnd : "-1")).append("&.").append((bkgStyle != null ? bkgStyle : "5")).append("&.").append((borderRgb != null ? borderRgb : "-1")).append("&.").append((borderThick != null ? borderThick : "-1")).append("&.").append((bkgFocusedRgbStart != null ? bkgFocusedRgbStart : "-1")).append("&.").append((bkgFocusedRgbEnd != null ? bkgFocusedRgbEnd : "-1")).append("&.").append((bkgFocusedStyle != null ? bkgFocusedStyle : "5")).append("&.").append((borderFocusedRgb != null ? borderFocusedRgb : "-1")).append("&.").append((borderFocusedThick != null ? borderFocusedThick : "-1")).append("&.").append((bkgWrapRgbStart != null ? bkgWrapRgbStart : "-1")).append("&.").append((bkgWrapRgbEnd != null ? bkgWrapRgbEnd : "-1")).append("&.").append((bkgWrapStyle != null ? bkgWrapStyle : "5")).append("&.").append((borderWrapRgb != null ? borderWrapRgb : "-1")).append("&.").append((borderWrapThick != null ? borderWrapThick : "-1")).append("&.").toString();
    parsedValueCount = 0;
    parseCommand(commandBuffer, 1);
    handleCommand(7);
    advanceProgress();
    showProgress(0, 0);
    // Called after the color is handled and before the tables are cleared, as the last step for
    // this block.
    finishColorRow();
    elementTexts = null;
    elementAttributes = null;
  }

    /*
     * Loads interface definitions from an XML model resource into this canvas's buffers by driving a
     * pull parser through the document. Each recognised top-level element (form, template group, font,
     * timer, color, image array, scrollbar, default form, listener URL) goes to its own loader.
     * loadLocalForm is the public entry: it makes room in the page, color and font tables, asks parseModel
     * for one form uid, then passes the resolved buffer slot to processPageElements. Loaders such as
     * loadScrollbar use collectElementFields to gather attributes and child texts into two hashtables, then
     * encode the values as a command string for parseCommand.
     */
	
	
	/**
	 * Loads the scrollbar whose start tag the parser is on. It takes the uid from the tag's
	 * attribute, collects the rest up to the closing scrollbar tag, and encodes everything as a
	 * command with type code 900. Afterwards it steps the progress tracker.
	 */
	private void loadScrollbar() throws XmlPullParserException, IOException {
		this.resetElementTables();
		// The uid is stored in elementTexts before collectElementFields runs, then read back from there
		// together with the other values.
		String uid = this.findValue("uid");
		this.elementTexts.put("uid", uid);
		// Leaves the parser on the closing scrollbar tag, so the next() at the bottom of
		// parseModel's loop moves past it.
		this.collectElementFields("scrollbar");
	
		//obtenemos los valores de la nueva definicion
		uid = 				(String) this.elementTexts.get("uid");	
		// Each value is used as given when isNumeric accepts it and is otherwise passed through
		// decodeText. Every result that is null gets a default when the command string is built
		// below.
		String anch = 		!isNumeric((String) this.elementTexts.get("anchor"), 			false) ? decodeText((String) this.elementTexts.get("anchor")) : (String) this.elementTexts.get("anchor");
		String color = 		!isNumeric((String) this.elementTexts.get("color_id"), 		false) ? decodeText((String) this.elementTexts.get("color_id")) : (String) this.elementTexts.get("color_id");
		String panx = 		!isNumeric((String) this.elementTexts.get("x_coord"), 		false) ? decodeText((String) this.elementTexts.get("x_coord")) : (String) this.elementTexts.get("x_coord");
		String pany = 		!isNumeric((String) this.elementTexts.get("y_coord"), 		false) ? decodeText((String) this.elementTexts.get("y_coord")) : (String) this.elementTexts.get("y_coord");
		String height = 	!isNumeric((String) this.elementTexts.get("height"), 			false) ? decodeText((String) this.elementTexts.get("height")) : (String) this.elementTexts.get("height");
		String width = 		!isNumeric((String) this.elementTexts.get("width"), 			false) ? decodeText((String) this.elementTexts.get("width")) : (String) this.elementTexts.get("width");
		String start = 		!isNumeric((String) this.elementTexts.get("min"), 			false) ? decodeText((String) this.elementTexts.get("min")) : (String) this.elementTexts.get("min");
		String end = 		!isNumeric((String) this.elementTexts.get("max"), 			false) ? decodeText((String) this.elementTexts.get("max")) : (String) this.elementTexts.get("max");
		String actual = 	!isNumeric((String) this.elementTexts.get("start_at"), 		false) ? decodeText((String) this.elementTexts.get("start_at")) : (String) this.elementTexts.get("start_at");

		// Fields are joined with '&.' in a fixed order: 900, uid, anchor, color, x, y, height,
		// width, min, max, start_at. With uid 5 and only color_id 2 present, the result is
		// "900&.5&.4&.2&.-1&.-1&.-1&.6&.-1&.-1&.-1&.".
		this.commandBuffer = 
				"900&." + 
				uid + "&." + 
				(anch != null ? anch : "4") + "&." + 
				(color != null ? color : "-1") + "&." +
				(panx != null ? panx : "-1") + "&." +
				(pany != null ? pany : "-1") + "&." +
				(height != null ? height : "-1") + "&." +
				(width != null ? width : "6") + "&." +
				(start != null ? start : "-1") + "&." +
				(end != null ? end : "-1") + "&." +
				(actual != null ? actual : "-1") + "&.";
		this.parsedValueCount = 0;
		this.parseCommand(this.commandBuffer, 1);

		this.handleCommand(10);

		// Each loaded scrollbar counts as one progress step.
		this.advanceProgress();
		this.showProgress(0, 0);
		this.finishScrollbarRow();
	
		//borramos las vars temporales que ya no seran necesarias
		this.elementTexts = null;
		// collectElementFields writes into both tables, so they must be created again before any loader
		// calls it.
		this.elementAttributes = null;
	}
	
	
	/**
	 * Moves the parser forward until it reaches the end tag whose lowercased name equals s, or the
	 * end of the document. Only the parser's name is lowercased, so s must already be lowercase.
	 * Each start tag it passes adds its attributes to elementAttributes and its first non-blank text to
	 * elementTexts.
	 */
	private void collectElementFields(String s) throws XmlPullParserException, IOException {
		//variable que guarda el primer evento de parseo loop
		this.parseState = this.model.getEventType();
		//variable que controla la salida del loop de primer parseo
		boolean done = false;
		
		//loop que comienza el parsing de los atributos dentro del elemento
		while (this.parseState != XmlPullParser.END_DOCUMENT && !done) {
			//terminamos al cerrar el elemento buscado
			if (this.parseState == XmlPullParser.END_TAG && getTagName().toLowerCase().compareTo(s) == 0) {
				done = true;
				break;
			}
			//toma los atributos
			if (!done && this.parseState == XmlPullParser.START_TAG) {
				currentText = null;
				
				// The lowercased tag name becomes the key for the text found below.
				currentTagName = getTagName().toLowerCase();
				//recorremos los atributos del elemento actual
				for (int i = 0; i < this.model.getAttributeCount(); i++) {
					String key = this.model.getAttributeName(i);		//clave del atributo
					String value = this.model.getAttributeValue(i);		//valor del atributo
					if (key != null) {
						this.elementAttributes.put(key, value);
					}
				}

				
				// Scans forward until the first text event, an end tag, or the end of the
				// document. The first text reached, even inside a nested element, is taken as this
				// tag's text.
				this.parseState = this.model.getEventType();
				boolean found = false;
				//comenzamos a correr el contenido del elemento hasta su texto
				while (this.parseState != XmlPullParser.END_TAG && this.parseState != XmlPullParser.END_DOCUMENT && !found) {
					this.model.next();
					this.parseState = this.model.getEventType();
					if (this.parseState == XmlPullParser.TEXT) {
						currentText = this.model.getText();
						found = true;
						break;
					}
				}
				
				//guardamos el texto bajo el nombre del elemento
				if (currentText != null && currentText.trim().length() > 0) {
					this.elementTexts.put(currentTagName, currentText);
				}
			}
			// After the inner scan the parser sits on the text, on an end tag or at the end of the
			// document, and this next() moves past it.
			if (!done)	{
				//leemos el siguiente
				this.model.next();
				this.parseState = this.model.getEventType();
			}
		}
	}
	
	
	/**
	 * Lee el XML desde el stream y lo parsea
	 **/
	private int parseModel(InputStream stream, int parseType, int howMany, boolean update) {
		// parseType selects one element kind by code, -1 accepts every kind, and howMany is a uid
		// to stop at. The codes are 901 form, 907 template_group, 905 font, 903 timer, 906 color,
		// 904 img_array and 900 scrollbar. Passing 0 for both turns on load-all mode.
		int ret = 0;
		int elementUid = 0;
		boolean all = false;
		
		this.localLoadRunning = true;
		//comprobamos si estamos bien seteados
		if (howMany != -1 && parseType != -1) {
			ret = -9;
		}
		
		//seteamos que es una carga de todos los formularios al buffer
		if (howMany == 0 && parseType == 0) {
			howMany = parseType = -1;
			all = true;
		}
	
		//cargamos los alias de palabra - codigo
		aliasTable = new Hashtable();
		aliasTable.put("yes", 							"1");
		aliasTable.put("no", 							"0");
		aliasTable.put("vertical", 						"1");
		aliasTable.put("tiled", 						"2");
		aliasTable.put("fixed", 						"1");
		aliasTable.put("even", 							"2");
		aliasTable.put("none", 							"0");
		aliasTable.put("fadeout", 						"1");
		aliasTable.put("fadein", 						"2");
		aliasTable.put("movesmooth", 					"3");
		aliasTable.put("onshow", 						"1");
		aliasTable.put("onhide", 						"2");
		aliasTable.put("once", 							"3");
		aliasTable.put("once_and_never_again", 			"2");
		aliasTable.put("forever", 						"1");
		aliasTable.put("undef", 						"-1");
		aliasTable.put("undefined", 					"-1");
		aliasTable.put("unknown", 						"-1");
		aliasTable.put("-1", 							"-1");
		aliasTable.put("null", 							"0");
		//comandos
		aliasTable.put("goto", 							"1");
		aliasTable.put("goto_absolute", 				"5");
		aliasTable.put("exit_app", 						"55");
		aliasTable.put("exitapp",						"55");
		aliasTable.put("exit",							"55");
		aliasTable.put("open_url",						"66");
		aliasTable.put("goback", 						"2");
		aliasTable.put("change_button_state_and_show_its_form", "3");
		aliasTable.put("change_form_state_and_show_form", 		"4");
		aliasTable.put("set_attr", 										"6");
		aliasTable.put("set_cookie",									"13");
		aliasTable.put("goto_and_show_in_dropdown_mode", 				"8");
		aliasTable.put("rethink_heights", 								"9");
		aliasTable.put("delete",										"10");
		aliasTable.put("forced_delete",									"11");
		aliasTable.put("avoid_deletion",								"15");
		aliasTable.put("set_dflt_form", 								"12");
		aliasTable.put("set_zajag_url",									"875");
		aliasTable.put("set_db_flag_on",								"321");
		aliasTable.put("set_db_flag_off",								"320");
		aliasTable.put("set_orientation",								"768");
		aliasTable.put("set_orientation_repaint",						"769");
		aliasTable.put("switch_orientation_repaint",					"770");
		aliasTable.put("set_language",									"526");
		aliasTable.put("set_encryption_key",							"362");
		aliasTable.put("set_focus_on_element",							"327");
		//acciones sobre mensajes
		aliasTable.put("act_default",									"100");
		aliasTable.put("act_dflt",										"100");
		aliasTable.put("act_def",										"100");
		aliasTable.put("circular_nav",									"99");
		//definiciones especiales
		aliasTable.put("custom",										"3232");
		aliasTable.put("cust",											"3232");
		//alineaciones y anclas
		aliasTable.put("left",											"3");
		aliasTable.put("right",											"4");
		aliasTable.put("hcentered",										"6");
		aliasTable.put("vcentered",										"7");
		aliasTable.put("absolute",										"8");
		aliasTable.put("aln_default",									"");
		aliasTable.put("aln_dflt",										"");
		aliasTable.put("aln_def",										"");
		aliasTable.put("top",											"1");
		aliasTable.put("bottom",										"2");

		//animaciones
		aliasTable.put("nofx",											"0");
		aliasTable.put("wrap",											"2");
		aliasTable.put("scroll",										"1");
		aliasTable.put("towhite",										"2");

		aliasTable.put("fromwhite",										"3");

		//animaciones MScreens
		aliasTable.put("plain",											"1");
		aliasTable.put("centered",										"4");
		
		aliasTable.put("nofill",										"5");
		aliasTable.put("transp",										"5");
		aliasTable.put("transparent",									"5");

		//comandos guardar de cookies
		aliasTable.put("erase",						"2");
		aliasTable.put("save_allform",				"3");
		aliasTable.put("save_only_me",				"4");
		aliasTable.put("erase_allform",				"5");

		//sonidos
		aliasTable.put("play",							"66759");
		aliasTable.put("stop",							"66786");
		aliasTable.put("exec_hecl",						"66100");
		aliasTable.put("exec_hecl_blocking",			"66115");
		aliasTable.put("stop_hecl",						"66200");
	
		try {
			//creamos el parser
			this.model = new KXmlParser();
			//seteamos el input con el archivo
			model.setInput(new InputStreamReader(stream));
			
			//nos preparamos para empezar a parsear
			model.next();
			if (this.model.getEventType() != XmlPullParser.START_TAG) {
				throw new Exception("Illegal XML state: " + this.model.getPositionDescription() + ", " + this.model.getEventType());
			}
			
			//loop que comienza el parsing
			//variable que controla la salida del loop de primer parseo
			boolean done = false;
			boolean knownTag = false;
			// Every branch sets knownTag, so the test at the bottom of the loop always holds and
			// next() runs on every pass. This steps past the end tag that a loader leaves behind.
			while (this.model.getEventType() != XmlPullParser.END_DOCUMENT && !done) {
				knownTag = false;
	
				//guardamos el texto actual
				String tag = getTagName();
				//leemos el siguiente tipo de evento/elemento
				this.parseState = this.model.getEventType();
	
				//comenzamos a correr la data
				if (this.parseState == XmlPullParser.START_TAG) {
					if (tag.toLowerCase().compareTo("application") == 0) {
						//mangeamos la barra de progreso
						String total = this.findValue("steps");
						if (total != null) {
							//linkeamos el tracker de progreso
							int steps = Integer.parseInt(total);
							this.resetProgress();
							this.expectedCount = steps;
							this.showProgress(0, 0);
						}
						knownTag = true;
					}
					else if (tag.toLowerCase().compareTo("form") == 0) {
						// Example of a targeted call with uid 7 over forms 3, 5 and 7: forms 3 and
						// 5 each add one progress step, form 7 is parsed, and done ends the loop.
						// A form with no uid neither loads nor counts. With howMany -1 and
						// load-all off, every form is parsed until loadedFormCount reaches formLimit.
						if (
								(parseType == TYPE_FORM || parseType == -1) && 
								this.loadedFormCount < this.formLimit
						) {
							String s = this.findValue("uid");
							if (howMany != -1) {
								if (s != null) {
									if (Integer.parseInt(s) == howMany) {
										this.parseForm();
										done = true;
										ret = 0;
									} else {
										this.advanceProgress();
										this.showProgress(0, 0);
									}
								}
							} else 
								//loop para determinar nro de formularios a cargar en cola
								if (all == true) {
								//cuantificamos por cada uno
								elementUid = 0;
		
								if (s != null) {
									elementUid = Integer.parseInt(s);
								}
								
								//comprobamos si ya esta en cola (buffer actual) el form parseado
								if (!this.containsPair(TYPE_FORM, elementUid)) {
									this.advanceProgress();
									this.showProgress(0, 0);
								} else {
									this.parseForm();
									ret = 0;
								}

							} else {
								this.parseForm();
								ret = 0;
							}
						}
						knownTag = true;
					}
					
					else if (tag.toLowerCase().compareTo("template_group") == 0) {
						if (
								(parseType == TYPE_TEMPLATE || parseType == -1) && 
								this.templateGroupCount < this.templateGroupLimit
						) {
							String s = this.findValue("uid");
							if (howMany != -1) {
								if (s != null) {
									if (Integer.parseInt(s) == howMany) {
										this.parseTemplateGroup();
										done = true;
										ret = 0;
									} else {
										this.advanceProgress();
										this.showProgress(0, 0);
									}
								}
							} else 
								//loop para determinar nro de formularios a cargar en cola
								if (all == true) {
								//cuantificamos por cada uno
								elementUid = 0;
		
								if (s != null) {
									elementUid = Integer.parseInt(s);
								}
								
								//comprobamos si ya esta en cola (buffer actual) el elemento parseado
								if (!this.containsPair(TYPE_TEMPLATE, elementUid)) {
									this.advanceProgress();
									this.showProgress(0, 0);
								} else {
									this.parseTemplateGroup();
									ret = 0;
								}

							} else {
								this.parseTemplateGroup();
								ret = 0;
							}
						}
						knownTag = true;
					}

					else if (tag.toLowerCase().compareTo("font") == 0) {
						if (
								(parseType == TYPE_FONT || parseType == -1) && 
								this.fontCount < this.fontLimit
						) {
							String s = this.findValue("uid");
							if (howMany != -1) {
								if (s != null) {
									if (Integer.parseInt(s) == howMany) {
										this.parseFont();
										done = true;
										ret = 0;
									} else {
										this.advanceProgress();
										this.showProgress(0, 0);
									}
								}
							} else 
								//loop para determinar nro de formularios a cargar en cola
								if (all == true) {
								//cuantificamos por cada uno
								elementUid = 0;
		
								if (s != null) {
									elementUid = Integer.parseInt(s);
								}
								
								//comprobamos si ya esta en cola (buffer actual) el elemento parseado
								if (!this.containsPair(TYPE_FONT, elementUid)) {
									this.advanceProgress();
									this.showProgress(0, 0);
								} else {
									this.parseFont();
									ret = 0;
								}

							} else {
								this.parseFont();
								ret = 0;
							}
						}
						knownTag = true;
					}
					
					else if (tag.toLowerCase().compareTo("timer") == 0) {
						if (
								(parseType == TYPE_TIMER || parseType == -1) && 
								this.timerCount < this.timerLimit
						) {
							String s = this.findValue("uid");
							if (howMany != -1) {
								if (s != null) {
									if (Integer.parseInt(s) == howMany) {
										this.parseTimer();
										done = true;
										ret = 0;
									} else {
										this.advanceProgress();
										this.showProgress(0, 0);
									}
								}
							} else 
								//loop para determinar nro de formularios a cargar en cola
								if (all == true) {
								//cuantificamos por cada uno
								elementUid = 0;
		
								if (s != null) {
									elementUid = Integer.parseInt(s);
								}
								
								//comprobamos si ya esta en cola (buffer actual) el elemento parseado
								if (!this.containsPair(TYPE_TIMER, elementUid)) {
									this.advanceProgress();
									this.showProgress(0, 0);
								} else {
									this.parseTimer();
									ret = 0;
								}

							} else {
								this.parseTimer();
								ret = 0;
							}
						}
						knownTag = true;
					}
					else if (tag.toLowerCase().compareTo("color") == 0) {
						if (
								(parseType == TYPE_COLOR || parseType == -1) && 
								this.colorCount < this.colorLimit
						) {
							String s = this.findValue("uid");
							if (howMany != -1) {
								if (s != null) {
									if (Integer.parseInt(s) == howMany) {
										this.parseColor();
										done = true;
										ret = 0;
									} else {
										this.advanceProgress();
										this.showProgress(0, 0);
									}
								}
							} else 
								//loop para determinar nro de formularios a cargar en cola
								if (all == true) {
								//cuantificamos por cada uno
								elementUid = 0;
		
								if (s != null) {
									elementUid = Integer.parseInt(s);
								}
								
								//comprobamos si ya esta en cola (buffer actual) el elemento parseado
								if (!this.containsPair(TYPE_COLOR, elementUid)) {
									this.advanceProgress();
									this.showProgress(0, 0);
								} else {
									this.parseColor();
									ret = 0;
								}

							} else {
								this.parseColor();
								ret = 0;
							}
						}
						knownTag = true;
					}
					else if (tag.toLowerCase().compareTo("img_array") == 0) {
						if (
								(parseType == TYPE_IMAGE_ARRAY || parseType == -1) && 
								this.imageArrayCount < this.imageArrayLimit
						) {
						String s = this.findValue("uid");
						if (howMany != -1) {
							if (s != null) {
								if (Integer.parseInt(s) == howMany) {
									this.parseImageArray();
									done = true;
									ret = 0;
								} else {
									this.advanceProgress();
									this.showProgress(0, 0);
								}
							}
						} else 
							//loop para determinar nro de formularios a cargar en cola
							if (all == true) {
							//cuantificamos por cada uno
							elementUid = 0;

							if (s != null) {
								elementUid = Integer.parseInt(s);
							}
							
							//comprobamos si ya esta en cola (buffer actual) el elemento parseado
							if (!this.containsPair(TYPE_IMAGE_ARRAY, elementUid)) {
								this.advanceProgress();
								this.showProgress(0, 0);
							} else {
								this.parseImageArray();
								ret = 0;
							}

						} else {
							this.parseImageArray();
							ret = 0;
						}
						}
						knownTag = true;
					}
					else if (tag.toLowerCase().compareTo("scrollbar") == 0) {
						if (
								(parseType == TYPE_SCROLLBAR || parseType == -1) && 
								this.loadedFormCount < this.formLimit
						) {
						String s = this.findValue("uid");
						if (howMany != -1) {
							if (s != null) {
								if (Integer.parseInt(s) == howMany) {
									this.loadScrollbar();
									done = true;
									ret = 0;
								} else {
									this.advanceProgress();
									this.showProgress(0, 0);
								}
							}
						} else 
							//loop para determinar nro de formularios a cargar en cola
							if (all == true) {
							//cuantificamos por cada uno
							elementUid = 0;

							if (s != null) {
								elementUid = Integer.parseInt(s);
							}
							
							//comprobamos si ya esta en cola (buffer actual) el elemento parseado
							if (!this.containsPair(TYPE_SCROLLBAR, elementUid)) {
								this.advanceProgress();
								this.showProgress(0, 0);
							} else {
								this.loadScrollbar();
								ret = 0;
							}

						} else {
							this.loadScrollbar();
							ret = 0;
						}
						}
						knownTag = true;
					}
					//tambien para la definicion del form por defecto
					else if (tag.toLowerCase().compareTo("default_form") == 0) {
						// This element is read only on update loads, so loadLocalForm, which passes
						// false, never changes the default form.
						if (update) {
							String s = this.findValue("uid");
							if (s != null) {
								this.defaultFormUid = (
									s != null ? 
									Integer.parseInt(s) : 
									-1
								);
								this.advanceProgress();
								this.showProgress(0, 0);
							}
						}
						knownTag = true;
					}
					//y para la URL del listener
					else if (tag.toLowerCase().compareTo("zajag") == 0) {
						if (update) {
							String s = this.findValue("url");
							if (s != null) {
								// Only a non-null url reaches setListenerUrl, and only then does the
								// element count as a progress step.
								this.setListenerUrl(s);
								this.advanceProgress();
								this.showProgress(0, 0);
							}
						}
						knownTag = true;
					}
					else {
						knownTag = true;
					}
				}
				
				if ((this.parseState == XmlPullParser.START_TAG && knownTag) || !(this.parseState == XmlPullParser.START_TAG)) {
					//leemos el siguiente evento/elemento
					this.model.next();
				}
			}
	
			} catch (XmlPullParserException e) {
				System.err.println("XML Pull Parsing Error: " + e);
				e.printStackTrace();
			} catch (IOException e) {
				System.err.println("XML Parsing Error: " + e);
				e.printStackTrace();
			} catch (Exception e) {
				System.err.println("XML generic Error: " + e);
				e.printStackTrace();
			} finally {
				try {
					this.aliasTable = null;
					this.model = null;

					//si todas las definiciones en cola son scrollbar, la carga se da por exitosa
					if (
							this.defsCount > 0
					) {
						boolean run = true;
						for (int i = 0; i < this.defsCount; i +=2) {
							if (this.missingDefs[i] != TYPE_SCROLLBAR) {
								run = false;
								break;
							}
						}

						if (run == true) {
							ret = 0;
						}
					}
					
					//por ultimo si fue una carga de todos, limpiamos el buffer
					if (all == true) {
						// Only load-all calls empty the queue; targeted calls leave it for later
						// containsPair checks.
						FormCanvas.clearArray(this.missingDefs);
						this.defsCount = 0;
					}

					this.localLoadRunning = false;
					stream.close();
				} catch (Exception e) {
				}
			}
		
		// Cleared again outside the finally block because the inner catch hides any failure that
		// happens before the earlier reset.
		this.localLoadRunning = false;
		this.recordFreeMemory();
		System.gc();
		// One reading is taken before and one after the collection, and only the later one is
		// kept.
		this.recordFreeMemory();
		return ret;
	}

	/**
	 * Loads the form with uid limit into the page buffer and activates it. It returns parseModel's
	 * negative result when the uid is not found; otherwise it returns processPageElements's result for the
	 * slot that resolveIndex gives.
	 */
	public final int loadLocalForm(int blockSize, int limit) {
		int ret = 0;
		this.localLoadRunning = true;
		//verificamos si el buffer esta lleno
		if (this.loadedFormCount >= this.formLimit) 
			this.reset(false);
		
		if (
				this.loadedFormCount < this.formLimit
		) {
			//limpiamos la tabla de colores
			if (this.loadedColorCount >= this.colorLimit) {
				this.colorColumn = 0;
				this.colorCount = 0;
				this.clearEntries(this.colorTable, true);
			}
			//limpiamos la tabla de fuentes
			if (this.loadedMessageCount >= 50) {
				this.messageColumn = 0;
				this.messageRowCount = 0;
				this.clearEntries(this.messageTable, true);
			}
		}

		//especificamos el tipo de edicion que se va hacer en el Form
		this.inputMode = LOADING_REFRESHING;

		//cargamos los datos de los elementos a utilizar en el form
		if ((ret = parseModel(this.getClass().getResourceAsStream(this.modelPath), TYPE_FORM, limit, false)) >= 0) {
			int index = this.resolveIndex(TYPE_FORM);
			this.formIndex = index;
			//si el buffer esta al maximo encolamos el form cargado
			if (this.loadedFormCount >= this.formLimit) {
				// Queues the loaded form when the buffer is at its limit. Column 1 of the slot's
				// row is used both as the first argument and in the command text; for a value of
				// 12 the text is "15&|12&|901".
				this.enqueue(
						this.pageTable[index][1], 
						TYPE_FORM, 
						0, 
						TYPE_FORM, 
						1 << 13, 
						"15" + "&|" + this.pageTable[index][1] + "&|" + "901", 
						2, 
						1
				);
			}

			// Set again because parseModel cleared it on exit, and it must stay true while
			// processPageElements runs.
			this.localLoadRunning = true;
			ret = this.processPageElements(index, false);
		}
	
		this.localLoadRunning = false;
		return ret;
	}
	
	
	protected final void recordFreeMemory() {
		freeMemory = runtime.freeMemory();//guardamos la memoria libre actual
	}
								
	
	private void setListenerUrl(String data) {
		// A null argument leaves the current listener URL unchanged.
		if (data != null) {
			listenerUrl = data;
		}
	}

    /*
     * Abstract base Canvas that holds the viewer's interface texts in three languages and a set of int
     * tables of fixed-width records, which point into the shared strings array by index. The clearing
     * routines reset records to -1 and null the strings they point at, except records still referenced
     * by a page row that is kept. A page row is kept when its column 33 is zero or when its id appears
     * as a 901 pair in keptPairs. measureSlot, computeLayout and findEnd read one record of a table at
     * a given offset and leave their results in shared fields (font, currentEntry, lineSpans,
     * lineSpanIndex, runBottom, runTop, runHeight). Each call overwrites what the previous call left there.
     */
    /**
     * rotate in increments of 90 degrees
     */
    private void rotate() {
        // Wraps from 270 back to 0 instead of reaching 360; for example 180 becomes 270, and 270
        // becomes 0.
        if (rotation == 270) {
            rotation = 0;
            return;
        }
        rotation += 90;
    }

    private void setRotation(int degrees) {
        // Any other value, such as 45 or 360, is ignored, and rotation keeps its previous value.
        if (degrees == 0 || degrees == 90 || degrees == 180 || degrees == 270) {
            this.rotation = degrees;
        }
    }

    /**
     * Sets the interface texts for a language
     * @param languageId 1 for Spanish, 2 for Portuguese, anything else for English
     */
    public final void setLanguage(int languageId) {
    	// Every branch assigns every text field, so switching language leaves no text from the
    	// previous set. Ids other than 1 and 2, including 0 and negatives, fall to English. Note
    	// that English sets connectingTitle to "Initializing...", while its initial value is
    	// "Connecting...".
    	switch(languageId) {
    	case 1: 
    		language="spanish";
   		 	connectingText = "Conectando...";
    		connectingTitle = "Inicializando...";
    		loadingText = "Cargando...";
    		disconnectedText = "Desconectado!";
    		compressingText = "Comprimiendo...";
    		inflatingText = "Descomprimiendo...";
    		encryptingText = "Encriptando...";
    		decryptingText = "Desencriptando...";
    		exceptionText = "Excepcion";
    		continuePrompt = "Presione 5 para continuar, ";
    		exitPrompt = "9 para salir.";
    		commErrorPrefix = "Error de comunicacion: ";
    		corruptElementText = "Elemento corrupto";
    		noSpaceMessage = "No hay suficiente espacio";
    		emptyElementText = "Elemento vacio";
    		elementUnknownText = "Elemento desconocido";
    		imageLoadErrorText = "Error en imagen";
    		elementNotFoundText = "No se encuentra elemento";
    		errorText = "Error";
    		finishedText = "Fin";
    		clickMoreText = "Click para ver mas";
            break;
    	case 2: 
    		language="portuguese";
    		connectingText = "Conectando...";
    		connectingTitle = "Inicializando...";
    		loadingText = "Carregando...";
    		disconnectedText = "Desconectado!";
    		compressingText = "Comprimindo...";
    		inflatingText = "Descomprimindo...";
    		encryptingText = "Encriptando...";
    		decryptingText = "Desencriptando...";
    		exceptionText = "Exceção";
    		continuePrompt = "Pressione 5 para continuar, ";
    		exitPrompt = "9 para sair.";
    		commErrorPrefix = "Erro de comunicação: ";
    		corruptElementText = "Elemento corrompido";
    		noSpaceMessage = "Não há espaço suficiente";
    		emptyElementText = "Elemento vazio";
    		elementUnknownText = "Elemento desconhecido";
    		imageLoadErrorText = "Erro na imagem";
    		elementNotFoundText = "O elemento não aparece";
    		errorText = "Erro";
    		finishedText = "Fim";
    		clickMoreText = "Clique para ver mais";
    		break;
    	default: 
    		language="english";
			connectingText = "Connecting...";
			connectingTitle = "Initializing...";
			loadingText = "Loading...";
			disconnectedText = "Disconnected!";
			compressingText = "Compressing...";
			inflatingText = "Inflating...";
			encryptingText = "Encrypting...";
			decryptingText = "Decrypting...";
			exceptionText = "Exception";
			continuePrompt = "Press fire to continue, ";
			exitPrompt = "9 to exit.";
			commErrorPrefix = "Communication error: ";
			corruptElementText = "Element corrupt";
			noSpaceMessage = "Not enough space";
			emptyElementText = "Empty element";
			elementUnknownText = "Element unknown";
			imageLoadErrorText = "Error in image load";
			elementNotFoundText = "Element not found";
			errorText = "Error";
			finishedText = "Finished";
			clickMoreText = "Click to see more";
    	}
    }

    private void setServerSession(String value) {
        // A null value is ignored and the previous session string is kept; new String gives the
        // field its own String object.
        if (value != null) {
            serverSession = new String(value);
        }
    }

    public final void setMidlet(MIDlet midlet) {
        // Null is ignored, so an earlier MIDlet stays set.
        if (midlet != null) {
            this.midlet = midlet;
        }
    }

    /**
     * Fill an array with default values
     * @param data The 2D array to be cleared
     * @param reset true will replace all elements with -1, false just
     * clears data from the array
     */
    private void clearEntries(int[][] data, boolean reset) {
        // Reset mode fills every cell of whatever array is passed, whichever table it is, without
        // nulling any entries of strings.
        if (reset == true) {
            //StringBuffer's persist
            for (int row = 0; row < data.length; row++) {
                for (int col = 0; col < data[row].length; col++) {
                    data[row][col] = -1;
                }
            }
        } else {
            // The branches below choose by reference identity with the table fields, not by
            // content; an array that is none of them is left unchanged.
            boolean active = false;
            if (data == sectionTable) {
                // Section records are 40 ints wide: a tag plus 39 fields.
                entryLastSlot = 39;
                for (int row = 0; row < data.length; row++) {
                    active = true;
                    // A section row survives when some page row's column 4 equals its id in column
                    // 1. For a page row whose column 33 is nonzero, this counts only if that
                    // page's id is also a 901 pair in keptPairs.
                    for (int iRow = 0; iRow < pageTable.length; iRow++) {
                        if (pageTable[iRow][33] != 0) {
                            boolean cached = false;
                            for (int iIndex = 0; iIndex < keptCount;
                                iIndex += 2) {
                                if (keptPairs[iIndex] == TYPE_FORM &&
                                    keptPairs[iIndex + 1] ==
                                    pageTable[iRow][1]) {
                                    cached = true;
                                    break;
                                }
                            }
                            if (cached == true &&
                                pageTable[iRow][4] == data[row][1]) {
                                active = false;
                                break;
                            }
                        } else if (pageTable[iRow][4] == data[row][1]) {
                            active = false;
                            break;
                        }
                    }
                    // A section row that no page row holds is wiped record by record. Tag 907 also
                    // nulls the strings at offsets 18, 37 and 39, and tag -1 ends the row early;
                    // every other record reached is still set to -1. Example: the second record
                    // spans columns 40 to 79.
                    if (active == true) {
                        for (int col = 0; col < data[row].length;
                            col += entryLastSlot + 1) {
                            if (data[row][col] == TYPE_TEMPLATE) {
                                if (data[row][col + 18] > -1) {
                                    strings[data[row][col + 18]] = null;
                                }
                                if (data[row][col + 39] > -1) {
                                    strings[data[row][col + 39]] = null;
                                }
                                if (data[row][col + 37] > -1) {
                                    strings[data[row][col + 37]] = null;
                                }
                            } else if (data[row][col] == -1) {
                                break;
                            }
                            for (int i = 0; i < entryLastSlot + 1; i++) {
                                data[row][col + i] = -1;
                            }
                        }
                    }
                }
            } else if (data == fontTable) {
                // Font records are 3 ints; tag 905 nulls the string named at offset 2 before the
                // record is wiped, and tag -1 ends the row.
                entryLastSlot = 2;
                for (int row = 0; row < data.length; row++) {
                    for (int col = 0; col < data[row].length;
                        col += entryLastSlot + 1) {
                        if (data[row][col] == TYPE_FONT) {
                            if (data[row][col + 2] > -1) {
                                strings[data[row][col + 2]] = null;
                            }
                        } else if (data[row][col] == -1) {
                            break;
                        }
                        for (int i = 0; i < entryLastSlot + 1; i++) {
                            data[row][col + i] = -1;
                        }
                    }
                }
            } else if (data == imageTable) {
                int x;
                // A file row is kept when a page row whose column 33 is zero refers to its id:
                // column 11 for a 901 record, or offset 9 or 21 for a 902 record. A row whose id
                // is -1 skips the search and counts as unreferenced.
                for (int row = 0; row < data.length; row++) {
                    active = true;
                    for (int iRow = 0;
                        iRow < pageTable.length && data[row][1] != -1;
                        iRow++) {
                        if (pageTable[iRow][33] == 0) {
                            // walk the page's entries while they are 901/902 headers
                            for (int col = 0; col < pageTable[iRow].length; ) {
                                if (pageTable[iRow][col] == TYPE_FORM) {
                                    entryLastSlot = 33;
                                    x = 11;
                                    if (pageTable[iRow][x] == data[row][1]) {
                                        active = false;
                                        break;
                                    }
                                    col += entryLastSlot + 1;
                                } else if (pageTable[iRow][col] == TYPE_ITEM) {
                                    entryLastSlot = 39;
                                    x = 9;
                                    if (pageTable[iRow][col + x] == data[row][1]) {
                                        active = false;
                                        break;
                                    }
                                    x = 21;
                                    if (pageTable[iRow][col + x] == data[row][1]) {
                                        active = false;
                                        break;
                                    }
                                    col += entryLastSlot + 1;
                                } else {
                                    break;
                                }
                            }
                        }
                        // The break inside the column loop only leaves that loop, so this one is
                        // needed to stop scanning further page rows.
                        if (active == false) {
                            //need to break out of outer loop
                            break;
                        }
                    }
                    if (active == true) {
                        // File records are 10 ints. Only records tagged 904 with offset 9 equal to
                        // 1 are released: their strings at offsets 2 and 7 are nulled, and so is
                        // their loadedImages slot at offset 8. All other records are left as they are.
                        entryLastSlot = 9;
                        for (int col = 0; col < data[row].length;
                            col += entryLastSlot + 1) {
                            if (data[row][col] == TYPE_IMAGE_ARRAY) {
                                if (data[row][col + 9] == 1) {
                                    if (data[row][col + 2] > -1) {
                                        strings[data[row][col + 2]] = null;
                                    }
                                    if (data[row][col + 7] > -1) {
                                        strings[data[row][col + 7]] = null;
                                    }
                                    // The loadedImages index is checked against the current size, so a
                                    // stale index past the end is skipped and causes no exception.
                                    if (data[row][col + 8] > -1 &&
                                        data[row][col + 8] < loadedImages.size()) {
                                        loadedImages.setElementAt(null,
                                                             data[row][col + 8]);
                                    }
                                    for (int i = 0; i < entryLastSlot + 1; i++) {
                                        data[row][col + i] = -1;
                                    }
                                }
                            } else if (data[row][col] == -1) {
                                break;
                            }
                        }
                    }
                }
            } else if (data == timerTable) {
                // These entries hold no string indexes, so a plain -1 fill is enough.
                for (int row = 0; row < data.length; row++) {
                    for (int col = 0; col < data[row].length; col++) {
                        data[row][col] = -1;
                    }
                }
            } else if (data == actionTable) {
                // Only row 0 is walked, in steps of 10 ints, and each record start is handed to
                // clearEntry.
                for (int col = 0; col < data[0].length; col += 10) {
                    clearEntry(col);
                }
            } else if (data == pageTable) {
                releaseEntries(data);
            } else if (data == colorTable) {
                for (int row = 0; row < data.length; row++) {
                    for (int col = 0; col < data[row].length; col++) {
                        data[row][col] = -1;
                    }
                }
            } else if (data == scrollbarTable) {
                int x;
                // An entity row is kept when its id is a 901 pair in keptPairs, or when
                // findPageIndex finds it in a page row whose column 33 is zero. Otherwise the
                // whole row becomes -1.
                loadedScrollbarCount = 0;
                scrollbarRowCount = 0;
                for (int i = 0; i < data.length; i++) {
                    active = false;
                    for (int iIndex = 0; iIndex < keptCount; iIndex += 2) {
                        if (keptPairs[iIndex] == TYPE_FORM &&
                            keptPairs[iIndex + 1] == data[i][1]) {
                            active = true;
                            // loadedScrollbarCount counts kept rows. scrollbarRowCount ends one past the last
                            // kept row, or 0 when none is kept.
                            loadedScrollbarCount++;
                            scrollbarRowCount = i + 1;
                            break;
                        }
                    }
                    if (active == false) {
                        if ((x = findPageIndex(data[i][1])) >= 0) {
                            if (pageTable[x][33] == 0) {
                                active = true;
                                loadedScrollbarCount++;
                                scrollbarRowCount = i + 1;
                            }
                        }
                        if (active == false) {
                            for (int j = 0; j < data[i].length; j++) {
                                data[i][j] = -1;
                            }
                        }
                    }
                }
            } else if (data == messageTable) {
                for (int row = 0; row < data.length; row++) {
                    // Column 4 holds a string index that is nulled before the row is wiped.
                    if (data[row][4] > -1) {
                        strings[data[row][4]] = null;
                    }
                    for (int col = 0; col < data[row].length; col++) {
                        data[row][col] = -1;
                    }
                }
                lastMessageIndex = -1;
                lastMessageKey = -1;
                lastMessageSubKey = -1;
            }
        }
    }

    /**
     * Releases the pages that are not cached and recounts the rest
     * @param data The page table
     */
    private void releaseEntries(int[][] data) {
        // Page rows whose column 33 is zero are always kept. Any other row is kept only if its id
        // is a 901 pair in keptPairs, and kept rows are counted in loadedFormCount. Rows that are not
        // kept have their strings released, their matching scrollbarTable row wiped, and are then
        // cleared.
        boolean active = false;
        loadedFormCount = 0;
        for (int row = 0; row < data.length; row++) {
            // Reset on every row because releaseEntry leaves entryLastSlot at the width of the last
            // record it saw.
            entryLastSlot = 33;
            if (data[row][33] != 0) {
                active = false;
                for (int iIndex = 0; iIndex < keptCount; iIndex += 2) {
                    if (keptPairs[iIndex] == TYPE_FORM &&
                        keptPairs[iIndex + 1] == data[row][1]) {
                        active = true;
                        // pageRowCount ends one past the last row kept through keptPairs, for example
                        // 5 when that row is 4.
                        pageRowCount = row + 1;
                        break;
                    }
                }
                if (active == true) {
                    active = false;
                    loadedFormCount++;
                } else {
                    int x = findScrollbarIndex(data[row][1]);
                    releaseEntry(data[row]);
                    if (x > -1) {
                        clearArray(scrollbarTable[x]);
                    }
                }
            } else {
                loadedFormCount++;
            }
        }
        scrollbarRowCount = 0;
        loadedScrollbarCount = 0;
        scrollbarColumn = 0;
        // Recounts scrollbarTable after the wipes above: rows 0 and 3 in use give scrollbarRowCount 4 and
        // loadedScrollbarCount 2.
        for (int row = 0; row < scrollbarTable.length; row++) {
            if (scrollbarTable[row][0] > -1) {
                scrollbarRowCount = row + 1;
                loadedScrollbarCount++;
            }
        }
    }

    /**
     * Walks a page row by record tag: 901 spans 34 ints and frees the string at offset 32, and 902
     * spans 40 ints and frees those at 18, 37 and 39. Other tags step by whatever entryLastSlot
     * already holds. Example: a 901 at 0 puts the next record at 34.
     */
    private void releaseEntry(int[] data) {
        for (int col = 0; col < data.length; col += entryLastSlot + 1) {
            if (data[col] == TYPE_FORM) {
                // entryLastSlot is set before the reset loop so that the loop and the step both use
                // the width of this record.
                entryLastSlot = 33;
                if (data[col + 32] > -1) {
                    strings[data[col + 32]] = null;
                }
            } else if (data[col] == TYPE_ITEM) {
                entryLastSlot = 39;
                if (data[col + 18] > -1) {
                    strings[data[col + 18]] = null;
                }
                if (data[col + 39] > -1) {
                    strings[data[col + 39]] = null;
                }
                if (data[col + 37] > -1) {
                    strings[data[col + 37]] = null;
                }
            } else if (data[col] == -1) {
                break;
            }
            for (int i = 0; i < entryLastSlot + 1; i++) {
                data[col + i] = -1;
            }
        }
        // Also clears anything after a -1 terminator, so the whole row ends as -1 whatever the
        // walk reached.
        clearArray(data);
    }

    /**
     * Fill an array with default values, 1D
     * @param data The 1D array to be cleared
     */
    private static void clearArray(int[] data) {
        // Static fill used for single rows such as page rows and entity rows.
        for (int i = 0; i < data.length; i++) {
            data[i] = -1;
        }
    }

    private static boolean hasSection(int[] fields) {
        boolean avail = false;
        // True exactly when field 4 holds a non-negative index.
        if (fields[4] > -1) {
            avail = true;
        } else {
            avail = false;
        }
        return avail;
    }

    private static boolean hasPending(int[] fields) {
        boolean pending = false;
        // Integer division keeps the leading digits: 991234 / 10000 is 99, so this is true only
        // for 990000 to 999999. Negative values give -99 and never match.
        if (fields[1] / 10000 == 99) {
            pending = true;
        } else {
            pending = false;
        }
        return pending;
    }

    /**
     * Returns the tallest of four candidates for one record at offset number: the font at offset
     * 14, the cell font at 16, the container at 9 and the fixed height at 11. Each font is
     * resolved through findFontIndex into fontTable and parsed from its string, and 2 is added to
     * its height.
     */
    private int measureSlot(int[] pr, int number) {
        int x = 0;
        int cellHeight = 0;
        int fontHeight = 0;
        int containerHeight = 0;
        int maxHeight = 0;
        int heights[] = new int[4];

        if (pr[number + 14] > -1) {
            x = findFontIndex(pr[number + 14]);
            if (x > -1) {
                currentEntry = fontTable[x];
                // Also leaves currentEntry and font set to this lookup, so the next lookup or
                // caller sees them.
                font = parseFont(strings[currentEntry[2]].toString());
                fontHeight = font.getHeight() + 2;
            }
        }

        if (pr[number + 16] > -1) {
            x = findFontIndex(pr[number + 16]);
            if (x > -1) {
                currentEntry = fontTable[x];
                font = parseFont(strings[currentEntry[2]].toString());
                cellHeight = font.getHeight() + 2;
            }
        }

        // Only when neither font resolved is the small system font used, created once and cached
        // in defaultFont; 19 is used if it cannot be created.
        if (fontHeight == 0 && cellHeight == 0) {
            //use default font
            if (defaultFont == null) {
                defaultFont = Font.getFont(Font.FACE_SYSTEM,
                                           Font.STYLE_PLAIN,
                                           Font.SIZE_SMALL);
            }
            if (defaultFont != null) {
                fontHeight = defaultFont.getHeight() + 2;
            } else {
                fontHeight = 19;
            }
        }

        if (pr[number + 9] > -1) {
            containerHeight = measureTileHeight(findImageArrayIndex(pr[number + 9]));
        }

        // A line count of 2 or more at offset 20 multiplies the cell height if it is set,
        // otherwise the font height. Example: font height 14 gives 16, 3 lines give 48, and with
        // offset 11 at 40 the result is 48.
        if (pr[number + 20] >= 2) {
            if (cellHeight > 0) {
                cellHeight *= pr[number + 20];
            } else if (fontHeight > 0) {
                fontHeight *= pr[number + 20];
            }
        }
        //Set all heights in array
        heights[0] = fontHeight;
        heights[1] = cellHeight;
        heights[2] = containerHeight;
        heights[3] = pr[number + 11];
        //Iterate over heights array to find the max
        for (int i = 0; i < heights.length; i++) {
            if (heights[i] > maxHeight) {
                maxHeight = heights[i];
            }
        }
        return maxHeight;
    }

    private void computeLayout(int[] pr, int number) {
        //wrapText - from slot if enough lines
        text = new String();
        // Wraps only records with text at offset 18 and at least two lines at offset 20; otherwise
        // text stays empty and no tiles are added.
        if (pr[number + 18] > -1 && pr[number + 20] >= 2) {
            text = strings[pr[number + 18]].toString();
            int fontIndex = -1;
            // The font at offset 16 is preferred, then the one at offset 14, then the small system
            // font.
            if ((fontIndex = findFontIndex(pr[number + 16])) > -1) {
                currentEntry = fontTable[fontIndex];
                font = parseFont(strings[currentEntry[2]].toString());
            } else {
                if ((fontIndex =
                     findFontIndex(pr[number + 14])) > -1) {
                    currentEntry = fontTable[fontIndex];
                    font = parseFont(strings[currentEntry[2]].toString());
                } else {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                        Font.SIZE_SMALL);
                }
            }

            visibleStart = 0;

            visibleLength = fitTextLength(text, visibleStart, textWidth, 3, false);
            fullTextLength = text.length();
            // Splits only when the first fit is positive and shorter than the whole text.
            // lineSpanIndex then gets the record id from offset 1 and the lineSpans index where
            // its lines start.
            if (visibleLength < fullTextLength && visibleLength > 0) {
                lineSpanIndex[lineSpanIndexUsed] = pr[number + 1];
                lineSpanIndexUsed++;
                lineSpanIndex[lineSpanIndexUsed] = lineSpansUsed;
                lineSpanIndexUsed++;
                // Each pass adds a (start, length) pair to lineSpans; the loop ends when a fit
                // returns 0 or the caps of 500 header ints and 100 footer ints are reached.
                while (visibleLength > 0 && lineSpansUsed < 500 && lineSpanIndexUsed < 100) {
                    if (text.length() > visibleStart) {
                        // Leading spaces and one "&nl&" marker are skipped, so the next line
                        // starts at visible text.
                        while (text.length() > visibleStart &&
                               text.charAt(visibleStart) == ' ') {
                            visibleStart++;
                        }

                        if (text.substring(visibleStart).startsWith("&nl&")) {
                            visibleStart += 4;
                        }
                    }
                    visibleLength = fitTextLength(text, visibleStart, textWidth, 3,
                                            true);
                    lineSpans[lineSpansUsed] = visibleStart;
                    lineSpansUsed++;
                    lineSpans[lineSpansUsed] = visibleLength;
                    lineSpansUsed++;
                    visibleStart += visibleLength;
                }
                // The third footer entry records the index of the last header int for this text.
                // Example: two lines starting at index 10 fill indexes 10 to 13, so 13 is stored.
                if (lineSpansUsed < 500 && lineSpanIndexUsed < 100) {
                    if (lineSpansUsed > 0) {
                        lineSpanIndex[lineSpanIndexUsed] = lineSpansUsed - 1;
                    } else {
                        lineSpanIndex[lineSpanIndexUsed] = lineSpansUsed;
                    }
                    lineSpanIndexUsed++;
                }
            }
        }
    }

    /**
     * Scans 40-int records from match, forward for direction 0 or 1 and backward otherwise. A
     * record continues the run while its tag is 907 or 902, offset 3 equals direction, offsets 7
     * and 11 are set and offset 13 is 8. Returns the index of the first record that breaks the
     * run, or -1 when the scan leaves the array.
     */
    private int findEnd(int[] fields, int match, int direction) {
        int index = -1;
        int maxSize = 0;
        int minSize = 0;
        int size = 0;
        runHeight = 0;
        // When offset 7 of the start record is negative, minSize stays 0; later starts are never
        // negative, so none can lower it.
        if (fields[match + 7] > -1) {
            minSize = fields[match + 7];
        }
        if (fields[match + 11] > -1) {
            maxSize = (minSize + fields[match + 11]);
        }
        int idx = match;
        // The start record itself goes through the same checks, so a record that fails them is
        // returned at once as match.
        while (idx < fields.length && idx >= 0) {
            if (fields[idx] == TYPE_TEMPLATE ||
                fields[idx] == TYPE_ITEM) {
                if (fields[idx + 3] == direction) {
                    if (fields[idx + 7] > -1 &&
                        fields[idx + 11] > -1) {
                        if (fields[idx + 13] == 8) { //same line
                            if (fields[idx + 7] < minSize) {
                                minSize = fields[idx + 7];
                            }
                            if ((fields[idx + 7] + fields[idx + 11]) >
                                maxSize) {
                                maxSize = (fields[idx + 7] +
                                           fields[idx + 11]);
                            }
                        } else {
                            index = idx;
                            break;
                        }
                    } else {
                        index = idx;
                        break;
                    }
                } else {
                    index = idx;
                    break;
                }
            } else {
                index = idx;
                break;
            }
            if (direction == 1 || direction == 0) {
                idx += 40;
            } else {
                idx -= 40;
            }
        }
        // Offset 7 is treated as a start and offset 11 as a length. Example: a start record of
        // (10, 20) followed by (5, 10) gives runTop 5, runBottom 30 and runHeight 25. With no positive end,
        // runBottom and runHeight are both 0.
        if (maxSize > 0) {
            size = maxSize - minSize;
            runBottom = maxSize;
        } else {
            runBottom = 0;
        }
        runTop = minSize;
        runHeight = size;
        return index;
    }

    /*
     * Drives a table-backed form screen on a MIDP Canvas. The first show call allocates fixed-size int
     * tables, parses the bundled model resource into them, preloads images for the start page and
     * shows it. Every table holds tagged records whose first int is a kind code and whose second is an
     * id, and the find methods scan linearly up to a fill counter, returning -1 on a miss. showPage
     * resolves a page id, then queuePageSwitch queues codes and starts the worker, while enterPage points
     * pageRow at the chosen page row and sets up section and anchor state. Loaded images live in
     * loadedImages, and each file entry keeps its loadedImages index.
     */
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
            resetProgress();
            showProgress(0, 0);



            currentPage = -1;
            currentDepth = 0;

            textHeight = 0;

            defaultFocusPending = false;
            frameRendered = false;

            cursorPos = -1;


            altCursorPos = -1;


            previousCursorPos = -1;
            previousAltCursorPos = -1;
            targetFocusUid = -1;



            loaded = false;
            topEdge = 0;
            bottomEdge = viewHeight;
            timerList = new Vector(timerLimit);
            loadedImages = new Vector(100);


            // With the defaults: pageTable 10 x 2434, sectionTable 10 x 320, timerTable 8 x 10,
            // fontTable 8 x 3 and imageTable 8 x 80 ints.
            pageTable = new int[pageTableRows][34 + itemsPerPage * 40];
            sectionTable = new int[templateGroupLimit][templatesPerGroup * 40];
            timerTable = new int[timerLimit][10];
            fontTable = new int[fontLimit][3];
            imageTable = new int[imageArrayLimit][imagesPerArray * 10];
            // 10 * 60 + 10 * 8 + 8 + (8 << 1) = 704 string slots with the defaults.
            strings = new StringBuffer[pageTableRows * itemsPerPage + templateGroupLimit * templatesPerGroup + fontLimit + (imageArrayLimit << 1)];
            parsedValues = new int[34 + itemsPerPage * 40];

            // 1 x 4000 ints with halfActionCapacity 200, room for 400 records of 10 ints; freeSlots and
            // actionLabels get 400 entries each.
            actionTable = new int[1][(halfActionCapacity * 10) << 1];

            freeSlots = new int[halfActionCapacity << 1];




            actionLabels = new StringBuffer[halfActionCapacity << 1];


            missingDefs = new int[200];
            lineSpans = new int[500];
            lineSpanIndex = new int[100];
            colorTable = new int[colorLimit][17];

            scrollbarTable = new int[scrollbarLimit][11];

            messageTable = new int[50][5];








            keptPairs = new int[100];
            clearArray(keptPairs);
            keptCount = 0;


            changeLog = new StringBuffer();

            sessionCookie = new StringBuffer();
            // Every table is cleared and every fill counter is zeroed before parseModel runs, so
            // the model is read into empty tables.
            clearEntries(pageTable, true);
            clearEntries(fontTable, true);
            clearEntries(sectionTable, true);
            clearEntries(timerTable, true);
            clearEntries(imageTable, true);


            clearEntries(actionTable, true);
            clearEntries(colorTable, true);

            clearEntries(scrollbarTable, true);
            clearEntries(messageTable, true);
            clearArray(freeSlots);



            clearArray(missingDefs);
            clearArray(lineSpans);
            clearArray(lineSpanIndex);
            stringCount = 0;
            pageRowCount = 0;
            templateGroupCount = 0;
            timerCount = 0;
            imageArrayCount = 0;
            fontCount = 0;


            parsedValueCount = 0;
            formColumn = 0;
            templateColumn = 0;
            timerColumn = 0;

            imageArrayColumn = 0;
            fontColumn = 0;
            actionCount = 0;
            lineSpanIndexUsed = 0;
            lineSpansUsed = 0;

            entryTimer = null;
            transitionTimer = null;
            entryTask = null;
            transitionTask = null;

            codeQueueLength = 0;
            codeQueue = new int[20];
            loaderThread = null;

            busy = false;
            workerCommandRunning = false;
            transitionRunning = false;

            navigationPending = false;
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
     * Drops per-page runtime state: counters, timers, sections, file and link entries, keptPairs
     * and tile arrays are cleared, while pageTable rows go through releaseEntries instead of
     * clearEntries. The first compactQueue call runs before any counter is reset.
     */
    private void reset(boolean forceRedraw) {


        compactQueue(8192, -1, -1, -1);
        formColumn = 0;
        templateColumn = 0;


        parsedValueCount = 0;
        timerCount = 0;
        timerColumn = 0;

        imageArrayColumn = 0;




        timerList.removeAllElements();


        // Passes the current page id and targetPageUid, so this must run before either of them changes.
        compactQueue(2048, currentPageUid, TYPE_FORM, targetPageUid);
        clearEntries(sectionTable, false);
        releaseEntries(pageTable);


        clearArray(keptPairs);
        keptCount = 0;

        clearEntries(imageTable, false);
        clearEntries(timerTable, false);
        loadedImage = null;
        clearArray(lineSpans);
        clearArray(lineSpanIndex);


        lineSpanIndexUsed = 0;
        lineSpansUsed = 0;
    }






    /**
     * Returns the pageTable row whose header (tag 901) carries uid in slot 1, scanning only the
     * first pageRowCount rows, or -1.
     */
    private int findPageIndex(int uid) {
        int index = -1;


        // A nonzero uid or an empty table takes the plain scan; only uid 0 with at least one
        // filled row reaches the default logic below.
        if (uid != 0 || pageTable.length <= 0 || pageRowCount <= 0) {


            for (int i = 0; i < pageTable.length && i < pageRowCount; i++) {


                if (pageTable[i][0] == TYPE_FORM && pageTable[i][1] == uid) {
                    return i;
                }
            }

            return index;
        }

        // Example: ids -1, 5 and 3 in rows 0 to 2 give row 1. With a positive defaultFormUid, that
        // id is searched for instead.
        if (defaultFormUid <= 0) {
            int found = -1;


            // Uid 0 picks the first page that has a uid.
            for (int i = 0; i < this.pageTable.length && i < this.pageRowCount; i++) {


                if (this.pageTable[i][0] == TYPE_FORM && this.pageTable[i][1] > -1) {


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
                if (pageTable[pageIndex][j] == TYPE_ITEM && pageTable[pageIndex][j + 1] == uid) {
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
    private int findFontIndex(int id) {
        int index = -1;
        for (int i = 0; i < fontTable.length && i < fontCount; i++) {
            if (fontTable[i][0] == TYPE_FONT && fontTable[i][1] == id) {
                index = i;
                break;
            }
        }


        return index;
    }


    private int findImageArrayIndex(int id) {
        int index = -1;
        for (int i = 0; i < imageTable.length && i < imageArrayCount; i++) {
            if (imageTable[i][0] == TYPE_IMAGE_ARRAY && imageTable[i][1] == id) {
                index = i;
                break;
            }
        }


        return index;
    }


    /**
     * Covers exactly the rows createTimer filled, since both use timerCount as the count.
     */
    private int findTimerIndex(int id) {
        int index = -1;

        for (int i = 0; i < timerTable.length && i < timerCount; i++) {

            if (timerTable[i][0] == TYPE_TIMER && timerTable[i][1] == id) {

                index = i;
                break;
            }
        }

        return index;
    }

    private int findColorIndex(int id) {
        int index = -1;

        for (int i = 0; i < colorTable.length && i < colorCount; i++) {

            if (colorTable[i][0] == TYPE_COLOR && colorTable[i][1] == id) {

                index = i;
                break;
            }
        }

        return index;
    }


    private int findScrollbarIndex(int id) {
        int index = -1;

        for (int i = 0; i < scrollbarTable.length && i < scrollbarRowCount; i++) {

            if (scrollbarTable[i][0] == TYPE_SCROLLBAR && scrollbarTable[i][1] == id) {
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
            fillRed = 16777215;
        } else {
            fillRed = rowStyle[fillSlot];
        }
        fillBlue = fillRed & 0xff;
        fillGreen = fillRed >>> 8 & 0xff;
        fillRed = fillRed >>> 16 & 0xff;
        graphics.setColor(fillRed, fillGreen, fillBlue);

        // An unset stroke also becomes white, so the else branch below runs only for a stored
        // negative value other than -1, which then copies the fill components.
        if (rowStyle[strokeSlot] == -1) {
            fillEndRed = 16777215;
        } else {
            fillEndRed = rowStyle[strokeSlot];
        }
        if (fillEndRed > -1) {
            fillEndBlue = fillEndRed & 0xff;
            fillEndGreen = fillEndRed >>> 8 & 0xff;
            fillEndRed = fillEndRed >>> 16 & 0xff;
        } else {
            fillEndBlue = fillBlue;
            fillEndGreen = fillGreen;
            fillEndRed = fillRed;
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
            borderThickness = -1;
        } else {
            borderThickness = rowStyle[borderWidthSlot];
        }

        // Width defaults to 1 when unset.
        fillMode = rowStyle[widthSlot];
        if (fillMode == -1) {
            fillMode = 1;
        }
    }


    /**
     * lineSpanIndex holds triples; returns the array offset, a multiple of 3, of the first triple
     * whose first int is id, scanning offsets below lineSpanIndexUsed.
     */
    private int findLineSpanIndex(int id) {
        int index = -1;


        for (int i = 0; i < lineSpanIndex.length && i < lineSpanIndexUsed; i += 3) {

            if (lineSpanIndex[i] == id) {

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


        for (int i = 0; i < sectionTable.length && i < templateGroupCount; i++) {

            for (int j = 0; sectionTable[i][j] > -1; j += 40) {


                // break leaves only the inner loop; the check below then returns the row.
                if (sectionTable[i][j] == TYPE_TEMPLATE && sectionTable[i][j + 1] == sectionId) {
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
     * Locates the focus id kept in pageRow[20], first as an item of the page row held in
     * targetPageRow, then as an entry in a section. Either cursorPos gets the item offset, or sectionRow
     * and altCursorPos get the section row and entry offset; focusIsSection tells which applies.
     */
    public final void locateDefaultFocus() {
        topEdge = 0;
        bottomEdge = viewHeight;
        rowOutsideBox = false;

        cursorPos = -1;
        focusIsSection = false;
        altCursorPos = -1;
        defaultFocusPending = true;
        int childIndex;

        // targetPageRow is the page row queuePageSwitch recorded, so queuePageSwitch must have run for the
        // current page.
        if ((childIndex = findChild(pageRow[20], targetPageRow)) > -1) {

            cursorPos = childIndex;

            focusIsSection = false;


        } else {
            int sectionIndex;
            if ((sectionIndex = findSectionIndex(pageRow[20])) > -1) {


                sectionRow = sectionTable[sectionIndex];

                altCursorPos = 0;


                // This scan does not stop at a -1 tag; if no entry matches, altCursorPos stays 0.
                for (int offset = 0; offset < sectionRow.length; offset += 40) {
                    if (sectionRow[offset + 1] == pageRow[20]) {
                        altCursorPos = offset;
                        break;
                    }

                }
                focusIsSection = true;


            }
        }
    }


    /**
     * Makes row pageIndex the current page. The four compactQueue calls run while currentPageUid
     * still holds the old page id, and they pass the new page's id from slot 1.
     */
    public final void enterPage(int pageIndex) {

        compactQueue(1, currentPageUid, TYPE_FORM, -1);
        compactQueue(0, pageTable[pageIndex][1], TYPE_FORM, -1);
        compactQueue(1024, pageTable[pageIndex][1], TYPE_FORM, currentPageUid);
        compactQueue(4096, pageTable[pageIndex][1], TYPE_FORM, -1);
        regionScrollY = 0;
        regionScrollX = 0;
        previousDepth = 0;
        // The old row and id are kept in previousPage and previousPageUid; the new id comes from the
        // row's slot 1.
        previousPage = currentPage;
        previousPageUid = currentPageUid;
        currentPageUid = pageTable[pageIndex][1];
        currentPage = pageIndex;
        currentDepth = 0;
        topEdge = 0;
        bottomEdge = viewHeight;
        regionHeight = viewHeight;
        regionWidth = viewWidth;
        blockLeft = 0;
        boxY = 0;
        rowOutsideBox = false;

        frameRendered = false;

        // From here on, pageRow and the pageTable row are the same array.
        pageRow = pageTable[currentPage];
        currentDepth = pageRow[3];

        if (pageRow[4] > -1) {
            int sectionSlot = 0;


            if ((sectionSlot = findSectionIndex(pageRow[4])) > -1) {
                sectionRow = sectionTable[sectionSlot];
            } else {
                sectionRow = null;
            }
        } else {
            sectionRow = null;
        }

        scrollBarPlaced = false;




        int textSlot = 0;

        // Slot 1 of the page links to an scrollbarTable row, and a slot 2 value above 1 enables the
        // anchor setup; otherwise all anchor and event fields go to -1.
        if ((textSlot = this.findScrollbarIndex(this.pageRow[1])) > -1) {
            if (this.pageRow[2] > 1) {
                int lastSubIndex = 0;


                // Example: a header at 0, items at 34 and 74 and a -1 tag at 114 make k visit 0,
                // 34, 74 and 114, so lastSubIndex ends at 74. An unknown tag keeps the previous
                // stride.
                this.entryLastSlot = 33;


                // Walk the page record to find the offset of its last item entry.
                for (int k = 0; k < this.pageRow.length; k += this.entryLastSlot + 1) {

                    if (this.pageRow[k] == TYPE_FORM) {
                        this.entryLastSlot = 33;
                    } else if (this.pageRow[k] == TYPE_ITEM) {

                        this.entryLastSlot = 39;
                        lastSubIndex = k;
                    } else if (this.pageRow[k] == -1) {
                        break;
                    }
                }


                this.eventSlot = lastSubIndex;


                this.computeBox(this.pageRow);


                // The last argument is the item number: (74 - 34) / 40 = 1, and with no items (0 -
                // 34) / 40 truncates to 0. blockLeft and boxY were reset to 0 above, and
                // computeBox runs before they are read here.
                this.setupScrollBar(textSlot, this.blockLeft, this.boxY, -1, -1, 0, (this.eventSlot - 34) / 40);
                this.currentRow = this.scrollbarTable[textSlot];
                this.anchorRow = textSlot;


            } else {
                this.anchorRow = -1;
                this.currentRow = null;


                this.anchorOffset = -1;
                this.eventCursor = -1;
                this.eventStart = -1;
                this.eventEnd = -1;

                this.eventLimit = -1;
                this.eventRow = -1;


            }
        } else {
            this.currentRow = null;


            this.anchorRow = -1;
            this.anchorOffset = -1;
            this.eventCursor = -1;
            this.eventStart = -1;
            this.eventEnd = -1;

            this.eventLimit = -1;
            this.eventRow = -1;
        }
    }


    /**
     * Treats its argument as a page id, not a row, and records it in targetPageUid. A miss
     * queues codes and starts the worker without queuePageSwitch; a hit purges, saves the focus state
     * of the page in view and calls queuePageSwitch with the found row.
     */
    private void showPage(int pageIndex) {


        int pageSlot = findPageIndex(pageIndex);
        targetPageUid = pageIndex;

        if (pageSlot < 0) {

            appendCode(18);
            appendCode(5);
            appendCode(6);
            appendCode(13);
            appendCode(7);
            appendCode(9);
            repaintQueued = true;

            appendCode(17);
            startWorker();
        } else {
            purgeMarked();
            if (pageIndex == defaultFormUid) {




                int index = 0;

                // For the default form, every "7" command whose slot 9 is 1 is cleared. The index
                // is not advanced after clearEntry, so the search resumes at the same offset, and
                // kept records are skipped by adding 10.
                while (index > -1) {

                    index = this.indexOfCommand(-1, -1, -1, -1, -1, "7", -1, -1, index);

                    if (index > -1) {


                        if (this.actionTable[0][index + 9] == 1) {
                            this.clearEntry(index);


                        } else {
                            index += 10;

                        }
                    }
                }
            }


            // pageRow still points at the old page row here, so the focus kind and depth are
            // saved into that row. A kind of 0 is replaced by the page's slot 1 value, and the old
            // kind is kept in previousFocusedId.
            if (currentPage > -1) {


                if (focusedId == 0) {


                    previousFocusedId = focusedId;
                    focusedId = pageRow[1];
                }


                pageRow[20] = focusedId;
                pageRow[3] = currentDepth;
            }


            if (pageSlot >= 0) {


                queuePageSwitch(pageSlot, -1);
            }
        }
    }


    /**
     * Stores the page row in targetPageRow and the row argument in targetFocusUid, sets navigationPending and repaintQueued,
     * then queues codes and starts the worker. Codes 5 and 6 are queued only when a page is
     * already current, which is never the case during the first show call.
     */
    private void queuePageSwitch(int x, int row) {


        navigationPending = true;
        appendCode(18);
        if (currentPage > -1) {


            appendCode(5);
            appendCode(6);
        }


        targetFocusUid = row;
        targetPageRow = x;
        appendCode(7);
        appendCode(8);
        appendCode(9);
        repaintQueued = true;
        appendCode(17);
        startWorker();
    }


    /**
     * Clears the record of the given kind and id in its table; a miss does nothing. For kinds 901
     * and 904, flag forces the clear; otherwise the record is cleared only when its slot 33
     * (pages) or slot 9 (files) is 1. The other kinds are always cleared.
     */
    private void releaseRecord(int kind, int id, boolean flag) {


        if (kind == TYPE_FORM) {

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
        } else if (kind == TYPE_FONT) {


            int groupIndex = 0;


            if ((groupIndex = findFontIndex(id)) > -1) {


                clearArray(fontTable[groupIndex]);
            }
        } else if (kind == TYPE_IMAGE_ARRAY) {

            int fileSlot = 0;

            if ((fileSlot = findImageArrayIndex(id)) > -1) {


                if (flag) {

                    clearArray(imageTable[fileSlot]);
                } else if (imageTable[fileSlot][9] == 1) {

                    clearArray(imageTable[fileSlot]);
                }
            }
        } else if (kind == TYPE_TEMPLATE) {

            int sectionSlot = 0;


            if ((sectionSlot = findSectionIndex(id)) > -1) {

                clearArray(sectionTable[sectionSlot]);
            }
        } else if (kind == TYPE_TIMER) {

            int linkSlot = 0;

            if ((linkSlot = findTimerIndex(id)) > -1) {


                clearArray(timerTable[linkSlot]);
            }
        } else if (kind == TYPE_COLOR) {

            int nodeSlot = 0;

            if ((nodeSlot = findColorIndex(id)) > -1) {


                clearArray(colorTable[nodeSlot]);
            }
        } else if (kind == 908) {



            int index = -1;


            // Unlike the other lookups, this scan covers the whole actionTable row in 10-int
            // steps, not just actionCount records.
            for (int slot = 0; slot < this.actionTable[0].length; slot += 10) {


                if (this.actionTable[0][slot] == 908 && this.actionTable[0][slot + 1] == id) {
                    index = slot;
                    break;
                }
            }


            if (index > -1) {

                this.clearEntry(index);
            }
        }
    }


    /**
     * Fills one timerTable row with the timerList indices of a new Timer and a new PollTask,
     * then moves timerCount to the next row, so timerCount must stay below the row count, 8 by
     * default. Example: on an empty timerList the row gets 0 and 1. The task's pollCount holds the
     * row number, and no schedule call is made here.
     */
    private void createTimer() {
        // Written as -1 first, then overwritten once the Timer is in the list.
        timerTable[timerCount][timerColumn] = -1;


        entryTimer = new Timer();
        timerList.addElement(entryTimer);

        timerTable[timerCount][timerColumn] = timerList.size() - 1;
        timerColumn++;
        entryTask = new PollTask(this);
        entryTask.pollCount = timerCount;
        timerList.addElement(entryTask);

        timerTable[timerCount][timerColumn] = timerList.size() - 1;
        timerColumn = 0;
        timerCount++;
        entryTimer = null;
        entryTask = null;

    }


    /**
     * Works on row imageArrayRow of imageTable, which must be a valid row, though it starts at -1.
     * Unless imageArrayRowReused is set, it counts one more filled row, then marks every entry that has a path
     * string as not loaded; the images stay in loadedImages.
     */
    private void resetPendingImages() {


        if (!imageArrayRowReused) {
            imageArrayCount++;
        }

        imageArrayColumn = 0;
        imageArrayRowChosen = false;


        for (int i = 0; i < imageTable[imageArrayRow].length && imageTable[imageArrayRow][i] != -1; i += 10) {
            int textIndex;


            if ((textIndex = imageTable[imageArrayRow][i + 2]) > -1 && strings[textIndex] != null) {

                try {

                    imageTable[imageArrayRow][i + 8] = -1;
                    loadedImage = null;
                } catch (Exception ignored) {
                }
            }
        }
    }


    /**
     * Takes a pageTable row, not a page id. All cached indices are reset and loadedImages is emptied
     * and trimmed. Images are then loaded for the page header link (slot 11), each item's two
     * links (slots 9 and 21) and, when hasSection accepts the page, the same two slots of every
     * entry in its section. A negative row only clears the cache, and preloadingImages is true while
     * this runs.
     */
    public final void preloadImages(int pageIndex) {
        preloadingImages = true;

        for (int i = 0; i < this.imageTable.length; i++) {
            // Only the leading run of 904-tagged entries in each row is reset.
            for (int j = 0; j < this.imageTable[i].length && this.imageTable[i][j] == TYPE_IMAGE_ARRAY; j += 10) {
                this.imageTable[i][j + 8] = -1;


            }
        }
        this.loadedImages.removeAllElements();
        this.loadedImages.trimToSize();

        System.gc();
        System.gc();


        if (pageIndex >= 0) {
            int stride;


            // Page header entries span 34 ints, item entries 40.
            for (int entryOffset = 0; entryOffset < pageTable[pageIndex].length; entryOffset += stride + 1) {


                {
                    if (pageTable[pageIndex][entryOffset] == TYPE_FORM) {


                        stride = 33;


                        int fileSlot;
                        if (pageTable[pageIndex][entryOffset + 11] >= 0 && (fileSlot = findImageArrayIndex(pageTable[pageIndex][entryOffset + 11])) > -1) {
                            cacheImage(fileSlot);
                        }
                    } else {
                        // Any tag other than 901 or 902, including -1, ends the walk.
                        if (pageTable[pageIndex][entryOffset] != TYPE_ITEM) {


                            break;
                        }

                        stride = 39;
                        int fileSlot;

                        if (pageTable[pageIndex][entryOffset + 9] >= 0 && (fileSlot = findImageArrayIndex(pageTable[pageIndex][entryOffset + 9])) > -1) {


                            cacheImage(fileSlot);
                        }

                        int focusFileSlot;
                        if (pageTable[pageIndex][entryOffset + 21] >= 0 && (focusFileSlot = findImageArrayIndex(pageTable[pageIndex][entryOffset + 21])) > -1) {
                            cacheImage(focusFileSlot);
                        }
                    }
                }
            }


            int sectionSlot;

            // The section row comes from slot 4 of the page.
            if (hasSection(pageTable[pageIndex]) && (sectionSlot = findSectionIndex(pageTable[pageIndex][4])) > -1) {
                for (int entryOffset = 0; entryOffset < sectionTable[sectionSlot].length && sectionTable[sectionSlot][entryOffset] == TYPE_TEMPLATE; entryOffset += 40) {
                    int fileSlot;
                    if (sectionTable[sectionSlot][entryOffset + 9] >= 0 && (fileSlot = findImageArrayIndex(sectionTable[sectionSlot][entryOffset + 9])) > -1) {

                        cacheImage(fileSlot);
                    }

                    int focusFileSlot;
                    if (sectionTable[sectionSlot][entryOffset + 21] >= 0 && (focusFileSlot = findImageArrayIndex(sectionTable[sectionSlot][entryOffset + 21])) > -1) {


                        cacheImage(focusFileSlot);
                    }
                }
            }
        }
        preloadingImages = false;
        return;
    }


    /**
     * Loads the image of each entry in file row slot whose path index in slot 2 is set and whose
     * slot 8 is negative, so entries already cached are skipped. A failed or null load leaves slot
     * 8 negative, and exceptions are swallowed per entry.
     */
    private void cacheImage(int slot) {




        for (int entryIndex = 0; entryIndex < imageTable[slot].length && imageTable[slot][entryIndex] != -1; entryIndex += 10) {
            int textIndex;


            if ((textIndex = imageTable[slot][entryIndex + 2]) > -1 && strings[textIndex] != null && imageTable[slot][entryIndex + 8] < 0) {
                try {


                    loadedImage = loadImage(strings[textIndex].toString());


                    if (loadedImage != null) {


                        int freeIndex = -1;


                        // Reuse a released slot in the image cache before growing it.
                        for (int probe = 0; probe < loadedImages.size(); probe++) {
                            if (loadedImages.elementAt(probe) == null) {

                                freeIndex = probe;
                                break;
                            }
                        }


                        if (freeIndex > -1) {
                            // Slot 8 of the entry records where the image went: either a reused
                            // null slot or the new last index.
                            loadedImages.setElementAt(loadedImage, freeIndex);
                            imageTable[slot][entryIndex + 8] = freeIndex;
                        } else {
                            loadedImages.addElement(loadedImage);
                            imageTable[slot][entryIndex + 8] = loadedImages.size() - 1;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }


    /**
     * Counts one more fontTable row and restarts fontColumn at 0.
     */
    private void finishFontRow() {
        fontCount++;
        fontColumn = 0;
    }


    /**
     * Counts one more colorTable row unless colorRowReused is set; loadedColorCount always grows, and colorColumn
     * restarts at 0.
     */
    private void finishColorRow() {

        if (!colorRowReused) {
            colorCount++;
        }


        loadedColorCount++;
        colorColumn = 0;
    }

    /*
     * Keeps a queue of pending form actions in a flat int table, applies them to page item records,
     * and keeps a text log of edited values. Entries come in through enqueue, or through sendCommand,
     * which builds a command string for parseCommand. indexOfCommand finds them, processCommand runs
     * them, and compactQueue clears or packs them. Deletion has two steps: markDeleted flags an entry,
     * purgeMarked clears it, and compactQueue later moves live entries to the front and recomputes
     * actionCount and poolCount. Page records in pageTable rows are walked with a stride per type,
     * both when commands patch them and when appendChanges and removeChanges maintain changeLog.
     */
    /**
     * Counts one more scrollbarTable row unless scrollbarRowReused is set; loadedScrollbarCount
     * always grows, and scrollbarColumn goes back to 0.
     */
    private void finishScrollbarRow() {
        if (!this.scrollbarRowReused) {
            this.scrollbarRowCount++;
        }
        this.loadedScrollbarCount++;
        this.scrollbarColumn = 0;
    }

    /**
     * Does nothing for an index outside scrollbarTable. A negative length keeps the stored track
     * length, and a negative stored style falls back to style 0.
     */
    private void setupScrollBar(int index, int x, int y, int length, int style, int firstRow, int total) {
        if (this.scrollbarTable.length > index && index > -1) {
            this.scrollbarTable[index][4] = x;
            this.scrollbarTable[index][5] = y;
            if (length > -1) {
                this.scrollbarTable[index][6] = length;
                this.eventCursor = length;
            } else {
                this.eventCursor = this.scrollbarTable[index][6];
            }
            if (this.scrollbarTable[index][7] > -1) {
                this.anchorOffset = this.scrollbarTable[index][7];
            } else {
                this.anchorOffset = 0;
            }
            // A new setup always starts scrolled to the top, so first and pos are 0.
            this.scrollbarTable[index][8] = 0;
            this.scrollbarTable[index][9] = total;
            this.eventStart = x;
            this.eventEnd = y;
            this.eventLimit = 0;
            this.eventRow = total;
            this.eventColumn = 0;
            // updateThumb runs here with the thumb size left from the previous setup. The size is
            // recomputed just below.
            updateThumb();
            if (this.eventRow > 0) {
                // Thumb size example: length 100 with total 8 gives 100/8 = 12 pixels. A total
                // larger than the length gives a fixed 6, and a total of 0 or less gives length
                // minus 6.
                if (this.eventCursor >= this.eventRow) {
                    this.eventLast = this.eventCursor / this.eventRow;
                    return;
                }
                this.eventLast = 6;
                return;
            }
            this.eventLast = this.eventCursor - 6;
        }
    }

    /**
     * Places the thumb in proportion to eventColumn. Example: eventEnd 20, pos 3, length 100, total 9
     * and first 0 give 20 + 300/10 = 50.
     */
    private void updateThumb() {
        this.eventPrevious = this.eventStart;
        if (this.eventRow - this.eventLimit > 0) {
            this.eventNext = this.eventEnd + this.eventColumn * this.eventCursor / (this.eventRow - this.eventLimit + 1);
            // Clamps the thumb so its end never passes the track end. With eventLast 12 the
            // largest eventNext is 20 + 100 - 12 = 108.
            if (this.eventNext + this.eventLast > this.eventEnd + this.eventCursor) {
                this.eventNext = this.eventEnd + this.eventCursor - this.eventLast;
                return;
            }
        } else {
            this.eventNext = this.eventEnd;
        }
    }

    /**
     * Returns the mapping for a key pair. The first row, in table order, that matches exactly or
     * matches the key with a wildcard sub key wins. If nothing matches, the cache is left alone
     * and the previous result comes back, which is -1 before any hit.
     */
    private int lookupMapping(int key, int subKey) {
        // A key of 0 never searches and just returns the last cached mapping.
        if (key == this.lastMessageKey && subKey == this.lastMessageSubKey || key == 0) {
            return this.lastMessageIndex;
        }
        for (int row = 0; row < this.messageTable.length && row < this.messageRowCount && this.messageTable[row][0] != -1; row++) {
            if (this.messageTable[row][2] == key && this.messageTable[row][3] == subKey) {
                this.lastMessageIndex = this.messageTable[row][4];
                this.lastMessageSubKey = subKey;
                this.lastMessageKey = key;
                break;
            }
            if (this.messageTable[row][2] == key && this.messageTable[row][3] == -1) {
                this.lastMessageIndex = this.messageTable[row][4];
                this.lastMessageSubKey = subKey;
                this.lastMessageKey = key;
                break;
            }
            // When the cached key is 901 and a 902 key is asked for, a row whose sub key equals
            // the group of the request ends the search with the old cache. Example: sub key 5023
            // gives group 5000.
            if (this.messageTable[row][2] == this.lastMessageKey && this.lastMessageKey == TYPE_FORM && key == TYPE_ITEM) {
                int group = subKey / 1000 * 1000;
                if (this.messageTable[row][3] == group) {
                    break;
                }
            }
        }
        return this.lastMessageIndex;
    }

    /**
     * Builds a 908 message with a fresh id, the command and seven arguments, each ending in "&.",
     * and passes it to parseCommand. A null argument is appended as the text "null" by
     * StringBuffer.
     */
    public final void sendCommand(String cmd, String a1, String a2, String a3, String a4, String a5, String a6, String a7) {
        this.messageId++;
        this.commandBuffer = new StringBuffer().append("908&.").append(String.valueOf(this.messageId)).append("&.").append(cmd).append("&.").append(a1).append("&.").append(a2).append("&.").append(a3).append("&.").append(a4).append("&.").append(a5).append("&.").append(a6).append("&.").append(a7).append("&.").toString();
        // parsedValueCount is reset before parsing so parseCommand starts counting from zero for this
        // message.
        this.parsedValueCount = 0;
        parseCommand(this.commandBuffer, 1);
    }

    /**
     * Appends a live one-shot entry at actionCount. A null label, or a full table (2 * halfActionCapacity *
     * 10 ints, which is 4000 ints or 400 entries with the default width 200), drops the entry
     * silently, yet the message id is still used up.
     */
    private void enqueue(int targetId, int targetType, int sourceId, int sourceType, int action, String label, int kind, int reserved) {
        this.messageId++;
        if (this.actionCount < 2 * this.halfActionCapacity * 10 && label != null) {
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
        for (int entryOffset = startFrom; entryOffset < this.actionTable[0].length && entryOffset < this.actionCount; entryOffset += 10) {
            if (this.actionTable[0][entryOffset] == 908) {
                check[0] = field;
                check[1] = oldValue;
                check[2] = newValue;
                check[3] = fieldCmd;
                check[4] = action;
                check[5] = rowIdx;
                check[6] = parentId;
                if (field == -1) {
                    check[0] = this.actionTable[0][entryOffset + 2];
                }
                if (oldValue == -1) {
                    check[1] = this.actionTable[0][entryOffset + 3];
                }
                if (newValue == -1) {
                    check[2] = this.actionTable[0][entryOffset + 4];
                }
                if (fieldCmd == -1) {
                    check[3] = this.actionTable[0][entryOffset + 5];
                }
                if (action == -1) {
                    check[4] = this.actionTable[0][entryOffset + 6];
                }
                if (rowIdx == -1) {
                    check[5] = this.actionTable[0][entryOffset + 8];
                }
                if (parentId == -1) {
                    check[6] = this.actionTable[0][entryOffset + 9];
                }
                if (this.actionTable[0][entryOffset + 2] == check[0] && this.actionTable[0][entryOffset + 3] == check[1] && this.actionTable[0][entryOffset + 4] == check[2] && this.actionTable[0][entryOffset + 5] == check[3] && this.actionTable[0][entryOffset + 6] == check[4] && this.actionTable[0][entryOffset + 8] == check[5] && this.actionTable[0][entryOffset + 9] == check[6]) {
                    // A null text ignores labels. Otherwise the label must exist and start with
                    // text.
                    if (text == null) {
                        return entryOffset;
                    }
                    if (this.actionTable[0][entryOffset + 7] > -1 && this.actionLabels[this.actionTable[0][entryOffset + 7]] != null && this.actionLabels[this.actionTable[0][entryOffset + 7]].toString().startsWith(text)) {
                        return entryOffset;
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
                    if (params.elementAt(2) != null) {
                        if (itemId == TYPE_ITEM || itemId == TYPE_TEMPLATE) {
                            // Offsets 18 and 39 hold string pool indexes. An existing string is
                            // replaced in place, and otherwise a new pool entry is added and its
                            // index stored.
                            if (!(i == 18 || i == 39)) {
                                if (i != 15 && i != 17) {
                                    this.pageTable[index][startItem + i] = Integer.parseInt(params.elementAt(2).toString());
                                } else {
                                    this.pageTable[index][startItem + i] = Integer.parseInt(params.elementAt(2).toString(), 16);
                                }
                            } else if (this.pageTable[index][startItem + i] > -1) {
                                this.strings[this.pageTable[index][startItem + i]] = null;
                                this.strings[this.pageTable[index][startItem + i]] = new StringBuffer(params.elementAt(2).toString());
                            } else {
                                this.pageTable[index][startItem + i] = addString(params.elementAt(2).toString());
                            }
                        } else if (itemId == TYPE_FORM) {
                            this.pageTable[index][startItem + i] = Integer.parseInt(params.elementAt(2).toString());
                            // For a 901 record, offset 20 also copies slot 4 of the child record
                            // found by findChild into slot 3.
                            if (i == 20) {
                                int childOffset = findChild(Integer.parseInt(params.elementAt(2).toString()), index);
                                this.pageTable[index][startItem + 3] = this.pageTable[index][childOffset + 4];
                            }
                        }
                    }
                }
            } else if (command.startsWith("13")) {
                Vector cookieParams = new Vector(10);
                splitInto(cookieParams, command, "&|");
                if (cookieParams.size() == 2 && cookieParams.elementAt(1) != null) {
                    this.sessionCookie = new StringBuffer(cookieParams.elementAt(1).toString());
                }
            } else if (command.startsWith("875")) {
                Vector listenerUrlParams = new Vector(10);
                splitInto(listenerUrlParams, command, "&|");
                if (listenerUrlParams.size() == 2 && listenerUrlParams.elementAt(1) != null) {
                    setListenerUrl(listenerUrlParams.elementAt(1).toString());
                }
            } else if (command.startsWith("768")) {
                Vector setRotationParams = new Vector(10);
                splitInto(setRotationParams, command, "&|");
                if (setRotationParams.size() == 2 && setRotationParams.elementAt(1) != null) {
                    setRotation(Integer.parseInt(setRotationParams.elementAt(1).toString()));
                }
            } else if (command.startsWith("769")) {
                Vector setRotationRedrawParams = new Vector(10);
                splitInto(setRotationRedrawParams, command, "&|");
                if (setRotationRedrawParams.size() == 2 && setRotationRedrawParams.elementAt(1) != null) {
                    setRotation(Integer.parseInt(setRotationRedrawParams.elementAt(1).toString()));
                    updateSize();
                    this.backImage = null;
                    // The back image is dropped before ensureBuffer so the buffer is set up again
                    // for the new size before the page is shown again.
                    ensureBuffer();
                    this.forceFullRender = true;
                    showPage(this.currentPageUid);
                }
            } else if (command.startsWith("770")) {
                Vector rotateRedrawParams = new Vector(10);
                splitInto(rotateRedrawParams, command, "&|");
                if (rotateRedrawParams.size() == 2 && rotateRedrawParams.elementAt(1) != null) {
                    int degrees = Integer.parseInt(rotateRedrawParams.elementAt(1).toString());
                    rotate();
                    updateSize();
                    this.backImage = null;
                    ensureBuffer();
                    this.forceFullRender = true;
                    showPage(this.currentPageUid);
                }
            } else if (command.startsWith("526")) {
                Vector languageParams = new Vector(10);
                splitInto(languageParams, command, "&|");
                if (languageParams.size() == 2 && languageParams.elementAt(1) != null) {
                    setLanguage(Integer.parseInt(languageParams.elementAt(1).toString()));
                }
            } else if (command.startsWith("9")) {
                // Command 9 takes no parameters.
                layoutItems();
            } else if (command.startsWith("10")) {
                Vector releaseParams = new Vector(10);
                int idx = -1;
                int id = -1;
                splitInto(releaseParams, command, "&|");
                if (releaseParams.size() == 3) {
                    if (releaseParams.elementAt(1) != null) {
                        idx = Integer.parseInt(releaseParams.elementAt(1).toString());
                    }
                    if (releaseParams.elementAt(2) != null) {
                        id = Integer.parseInt(releaseParams.elementAt(2).toString());
                    }
                    // The second parameter is passed first. Commands 10 and 11 differ only in the
                    // boolean given to releaseRecord.
                    releaseRecord(id, idx, false);
                }
            } else if (command.startsWith("11")) {
                Vector forcedReleaseParams = new Vector(10);
                int recordId = -1;
                int recordKind = -1;
                splitInto(forcedReleaseParams, command, "&|");
                if (forcedReleaseParams.size() == 3) {
                    if (forcedReleaseParams.elementAt(1) != null) {
                        recordId = Integer.parseInt(forcedReleaseParams.elementAt(1).toString());
                    }
                    if (forcedReleaseParams.elementAt(2) != null) {
                        recordKind = Integer.parseInt(forcedReleaseParams.elementAt(2).toString());
                    }
                    releaseRecord(recordKind, recordId, true);
                }
            } else if (command.startsWith("15")) {
                Vector keptPairParams = new Vector(10);
                int keptId = -1;
                int keptTag = -1;
                splitInto(keptPairParams, command, "&|");
                if (keptPairParams.size() == 3) {
                    if (keptPairParams.elementAt(1) != null) {
                        keptId = Integer.parseInt(keptPairParams.elementAt(1).toString());
                    }
                    if (keptPairParams.elementAt(2) != null) {
                        keptTag = Integer.parseInt(keptPairParams.elementAt(2).toString());
                    }
                    // Each command adds two values, second parameter first. Appending stops once
                    // the counter reaches 98.
                    if (this.keptCount < 98) {
                        this.keptPairs[this.keptCount] = keptTag;
                        this.keptCount++;
                        this.keptPairs[this.keptCount] = keptId;
                        this.keptCount++;
                    }
                }
            } else if (command.startsWith("12")) {
                Vector defaultUidParams = new Vector(10);
                int defaultUid = -1;
                int secondValue = -1;
                splitInto(defaultUidParams, command, "&|");
                if (defaultUidParams.size() == 3) {
                    if (defaultUidParams.elementAt(1) != null) {
                        defaultUid = Integer.parseInt(defaultUidParams.elementAt(1).toString());
                    }
                    if (defaultUidParams.elementAt(2) != null) {
                        secondValue = Integer.parseInt(defaultUidParams.elementAt(2).toString());
                    }
                    this.defaultFormUid = defaultUid;
                }
            } else if (command.startsWith("0")) {
                playWarningSound();
            } else if (command.startsWith("327")) {
                Vector selectionParams = new Vector(10);
                int selectedUid = -1;
                int secondValue = -1;
                splitInto(selectionParams, command, "&|");
                if (selectionParams.size() == 3) {
                    if (selectionParams.elementAt(1) != null) {
                        selectedUid = Integer.parseInt(selectionParams.elementAt(1).toString());
                    }
                    if (selectionParams.elementAt(2) != null) {
                        secondValue = Integer.parseInt(selectionParams.elementAt(2).toString());
                    }
                    // Only the first parameter is used for the selection.
                    handleSelection(selectedUid);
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
            sourceName = TYPE_FORM;
        }
        // The page is found by the id group. Example: columnId 5023 gives start 5000.
        int idGroup = columnId / 1000;
        int startPosition = idGroup * 1000;
        int pageIdx = findPageIndex(startPosition);
        int position = 0;
        // One-shot entries are cleared without advancing, which is enough because a cleared entry
        // is no longer 908 and the next search from the same offset skips it. Entries that stay in
        // the queue move the search on by one entry.
        while (true) {
            if (position <= -1) {
                break;
            }
            position = indexOfCommand(columnId, defaultSource, noDuplicatePosition, sourceName, action, null, -1, -1, position);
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
        if (defaultSource == TYPE_FORM && pageIdx > -1 && action != 2048) {
            int recordStart = 0;
            while (recordStart < this.pageTable[pageIdx].length) {
                if (this.pageTable[pageIdx][recordStart] == TYPE_FORM) {
                    groupId = 33;
                } else if (this.pageTable[pageIdx][recordStart] != TYPE_ITEM) {
                    break;
                } else {
                    groupId = 39;
                    int itemPosition = 0;
                    while (itemPosition > -1) {
                        itemPosition = indexOfCommand(this.pageTable[pageIdx][recordStart + 1], TYPE_ITEM, noDuplicatePosition, sourceName, action, null, -1, -1, itemPosition);
                        if (itemPosition > -1) {
                            // startItem is the record start, so slot offsets in command 6 are
                            // relative to this 902 record.
                            processCommand(itemPosition, pageIdx, recordStart, TYPE_ITEM);
                            if (this.actionTable[0][itemPosition + 9] == 1) {
                                clearEntry(itemPosition);
                            }
                            itemPosition += 10;
                        }
                    }
                }
                recordStart += groupId + 1;
            }
        }
        // Collect free slots; compaction is needed only when a used entry follows a free one.
        boolean foundFree = false;
        boolean antiCompact = false;
        int scanOffset = 0;
        // Scans the whole table, not just up to actionCount, so free entries past the end are
        // listed as well.
        while (scanOffset < this.actionTable[0].length) {
            if (scanOffset < this.actionTable[0].length) {
                if (this.actionTable[0][scanOffset] == -1) {
                    this.freeSlots[this.freeCount] = scanOffset;
                    this.freeCount++;
                    foundFree = true;
                } else if (foundFree) {
                    antiCompact = true;
                }
            }
            scanOffset += 10;
        }
        if (antiCompact) {
            int j = 0;
            if (this.freeCount > 0) {
                // Moves entries from the end into the earliest holes. Example: entries at 0, 10
                // and 20 with 10 freed and actionCount 30: the entry at 20 moves to 10, the next
                // hole is 30, so the loop stops.
                this.actionCount -= 10;
                this.poolCount = 0;
                int sourceOffset = this.actionCount;
                // The loop stops once the source offset drops below the hole being filled, so no
                // entry is ever moved backward.
                while (sourceOffset > 0 && sourceOffset >= this.freeSlots[j] && j < this.freeCount) {
                    if (this.actionTable[0][sourceOffset] != -1) {
                        this.actionTable[0][this.freeSlots[j]] = this.actionTable[0][sourceOffset];
                        this.actionTable[0][this.freeSlots[j] + 1] = this.actionTable[0][sourceOffset + 1];
                        this.actionTable[0][this.freeSlots[j] + 2] = this.actionTable[0][sourceOffset + 2];
                        this.actionTable[0][this.freeSlots[j] + 3] = this.actionTable[0][sourceOffset + 3];
                        this.actionTable[0][this.freeSlots[j] + 4] = this.actionTable[0][sourceOffset + 4];
                        this.actionTable[0][this.freeSlots[j] + 5] = this.actionTable[0][sourceOffset + 5];
                        this.actionTable[0][this.freeSlots[j] + 6] = this.actionTable[0][sourceOffset + 6];
                        if (this.actionTable[0][sourceOffset + 7] > -1 && this.actionTable[0][this.freeSlots[j] + 7] == -1) {
                            // A hole left by a blank label has no pool slot, so it takes the moved one.
                            this.actionTable[0][this.freeSlots[j] + 7] = this.actionTable[0][sourceOffset + 7];
                            this.actionTable[0][sourceOffset + 7] = -1;
                        } else if (this.actionTable[0][sourceOffset + 7] > -1) {
                            this.actionLabels[this.actionTable[0][this.freeSlots[j] + 7]] = this.actionLabels[this.actionTable[0][sourceOffset + 7]];
                        } else {
                            this.actionTable[0][this.freeSlots[j] + 7] = -1;
                        }
                        this.actionTable[0][this.freeSlots[j] + 8] = this.actionTable[0][sourceOffset + 8];
                        this.actionTable[0][this.freeSlots[j] + 9] = this.actionTable[0][sourceOffset + 9];
                        this.actionTable[0][sourceOffset] = -1;
                        this.actionTable[0][sourceOffset + 1] = -1;
                        this.actionTable[0][sourceOffset + 2] = -1;
                        this.actionTable[0][sourceOffset + 3] = -1;
                        this.actionTable[0][sourceOffset + 4] = -1;
                        this.actionTable[0][sourceOffset + 5] = -1;
                        this.actionTable[0][sourceOffset + 6] = -1;
                        if (this.actionTable[0][sourceOffset + 7] > -1) {
                            this.actionLabels[this.actionTable[0][sourceOffset + 7]] = null;
                        }
                        this.actionTable[0][sourceOffset + 7] = -1;
                        this.actionTable[0][sourceOffset + 8] = -1;
                        this.actionTable[0][sourceOffset + 9] = -1;
                        j++;
                    }
                    sourceOffset -= 10;
                }
                for (int freeSlotIndex = 0; freeSlotIndex < this.freeSlots.length; freeSlotIndex++) {
                    this.freeSlots[freeSlotIndex] = -1;
                }
            }
        }
        // actionCount becomes the offset of the first free entry, which matches the real end only
        // after packing.
        this.actionCount = 0;
        int endOffset = 0;
        while (true) {
            if (endOffset >= this.actionTable[0].length) {
                break;
            } else if (this.actionTable[0][endOffset] == -1) {
                this.actionCount = endOffset;
                break;
            } else {
                endOffset += 10;
            }
        }
        this.poolCount = this.actionCount / 10;
        this.freeCount = 0;
    }

    /**
     * Walks a page record array and logs the current text of each edited item into changeLog. Any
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
            if (data[i] == TYPE_FORM) {
                stride = 33;
                if (data[i + 31] == 0) {
                    return;
                }
                if (data[i + 32] > -1) {
                    value = this.strings[data[i + 32]];
                    if (value != null) {
                        removeRecord("901", String.valueOf(data[i + 1]));
                        if (value.toString().trim().length() > 0) {
                            this.changeLog = this.changeLog.append("<s>").append("901").append("<s>").append(String.valueOf(data[i + 1])).append("<s>").append((Object) this.strings[data[i + 32]]);
                        }
                    }
                }
            } else if (data[i] == TYPE_ITEM) {
                stride = 39;
                // 902 records are logged only when slot 38 is 1 or 3 and slot 39 holds a string
                // index.
                if ((data[i + 38] == 1 || data[i + 38] == 3) && data[i + 39] > -1) {
                    value = this.strings[data[i + 39]];
                    if (value != null) {
                        removeRecord("902", String.valueOf(data[i + 1]));
                        if (value.toString().trim().length() > 0) {
                            this.changeLog = this.changeLog.append("<s>").append("902").append("<s>").append(String.valueOf(data[i + 1])).append("<s>").append((Object) this.strings[data[i + 39]]);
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
     * Cuts one record out of changeLog, from its marker up to the next "<s>901<s>" or "<s>902<s>",
     * or to the end. The trailing "<s>" in the marker keeps id 7 from matching id 70.
     */
    private void removeRecord(String opCode, String formId) {
        int i = 0;
        StringBuffer marker = new StringBuffer();
        marker.append("<s>").append(opCode).append("<s>").append(formId).append("<s>");
        int startPosition = this.changeLog.toString().indexOf(marker.toString());
        if (startPosition > -1) {
            // Searching from one past the marker start skips the record's own type tag.
            int from = startPosition + 1;
            int pos1 = this.changeLog.toString().indexOf("<s>901<s>", from);
            int pos2 = this.changeLog.toString().indexOf("<s>902<s>", from);
            // The record ends where the nearest following record starts.
            if (pos2 < pos1) {
                i = pos2 != -1 ? pos2 : pos1;
            } else if (pos1 != -1) {
                i = pos1;
            } else {
                i = pos2;
            }
            String start = this.changeLog.toString().substring(0, startPosition);
            // A removal position of -1 means no later record, so everything from the marker on is
            // dropped.
            this.changeLog = new StringBuffer(new StringBuffer().append(start).append(i == -1 ? "" : this.changeLog.toString().substring(i, this.changeLog.length())).toString());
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
            if (data[i] == TYPE_FORM) {
                stride = 33;
                if (data[i + 31] == 0) {
                    return;
                }
                removeRecord("901", String.valueOf(data[i + 1]));
            } else if (data[i] == TYPE_ITEM) {
                stride = 39;
                removeRecord("902", String.valueOf(data[i + 1]));
            } else if (data[i] == -1) {
                return;
            }
            i += stride + 1;
        }
    }

    /*
     * Parses "&."-separated command strings into integer rows and files those rows into tables for a
     * Canvas-based form. parseCommand splits a string into the shared aliases vector with splitInto.
     * Each field becomes a decimal int, a hex int, or an index into the strings or labels pool, and
     * the results are left in parsedValues with parsedValueCount as their length. handleCommand then copies
     * that run into the table chosen by id, at a column offset that grows with each call, and
     * finishFormRow, finishTemplateGroupRow and resetValues reset those offsets. The scratch vectors segments and
     * aliases are shared by every parse and are emptied afterwards, and the busy flag makes appendCode
     * and startWorker wait while it is set.
     */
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
        // A zero code leaves the existing slot contents in place but still advances codeQueueLength, so a
        // zero only reserves the slot.
        if (code != 0)
            codeQueue[codeQueueLength] = code;
        codeQueueLength++;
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
        // Nothing is copied unless the previous parse left values, that is, unless parsedValueCount is
        // above 0.
        if (parsedValues != null && parsedValues.length > 0 && parsedValueCount > 0)
            if (id == 1) {
                // For id 1 the target header row is chosen only once; later id 1 calls append to
                // that same row until finishTemplateGroupRow clears templateRowChosen.
                if (!templateRowChosen) {
                    templateRowChosen = true;
                    // The first row with -1 in column 0 is used. An index below templateGroupCount means
                    // a freed row is being reused; otherwise the row is appended at templateGroupCount.
                    // If no row is free, templateRow keeps its previous value.
                    for (i = 0; i < sectionTable.length; i++)
                        if (sectionTable[i][0] == -1) {
                            if (i < templateGroupCount){
                                templateRowReused = true;
                                templateRow = i;
                            }else{
                                templateRowReused = false;
                                templateRow = templateGroupCount;
                            }
                            break;
                        }
                }
                // Only commands whose first cell is 907 go into sectionTable. That cell is kept
                // only by a type 1 parse, and id 1 ignores all other codes.
                if (parsedValues[0] == TYPE_TEMPLATE){
                    for (i = 0; i < parsedValueCount; i++)
                        sectionTable[templateRow][templateColumn + i] = parsedValues[i];
                    // Successive commands extend the same row. For example, two commands of 10
                    // values fill columns 0–9 and then 10–19.
                    templateColumn += parsedValueCount;
                    return;
                }
            } else {
                if (id == 2 || id == 3) {
                    // id 2 searches for a free row on every call, while id 3 appends to the row
                    // that the last id 2 chose.
                    if (id == 2) {
                        for (i = 0; i < pageTable.length; i++)
                            if (pageTable[i][0] == -1) {
                                if (i < pageRowCount){
                                    formRowReused = true;
                                    formRow = i;
                                }else{
                                    formRowReused = false;
                                    formRow = pageRowCount;
                                }
                                break;
                            }
                    }
                    for (i = 0; i < parsedValueCount; i++)
                        pageTable[formRow][formColumn + i] = parsedValues[i];
                    // formColumn is reset to 0 by finishFormRow when the next row starts.
                    formColumn += parsedValueCount;
                    return;
                }
                if (id == 7) {
                    // Like id 2, id 7 searches for a free row on every call, but the column offset
                    // colorColumn keeps growing across calls.
                    for (i = 0; i < colorTable.length; i++)
                        if (colorTable[i][0] == -1) {
                            if (i < colorCount){
                                colorRowReused = true;
                                colorRow = i;
                            }else{
                                colorRowReused = false;
                                colorRow = colorCount;
                            }
                            break;
                        }
                    for (i = 0; i < parsedValueCount; i++)
                        colorTable[colorRow][colorColumn + i] = parsedValues[i];
                    colorColumn += parsedValueCount;
                    return;
                }
                if (id == 10) {
                    // id 10 fills scrollbarTable with the same search, with scrollbarRowCount as the boundary
                    // between reused and appended rows and scrollbarColumn as the column offset.
                    for (i = 0; i < scrollbarTable.length; i++)
                        if (scrollbarTable[i][0] == -1) {
                            if (i < scrollbarRowCount){
                                scrollbarRowReused = true;
                                scrollbarRow = i;
                            }else{
                                scrollbarRowReused = false;
                                scrollbarRow = scrollbarRowCount;
                            }
                            break;
                        }
                    for (i = 0; i < parsedValueCount; i++)
                        scrollbarTable[scrollbarRow][scrollbarColumn + i] = parsedValues[i];
                    scrollbarColumn += parsedValueCount;
                    return;
                }
                if (id == 11) {
                    // id 11 fills messageTable the same way, with messageRowCount as the boundary and
                    // messageColumn as the column offset.
                    for (i = 0; i < messageTable.length; i++)
                        if (messageTable[i][0] == -1) {
                            if (i < messageRowCount){
                                messageRowReused = true;
                                messageRow = i;
                            }else{
                                messageRowReused = false;
                                messageRow = messageRowCount;
                            }
                            break;
                        }
                    for (i = 0; i < parsedValueCount; i++)
                        messageTable[messageRow][messageColumn + i] = parsedValues[i];
                    messageColumn += parsedValueCount;
                    return;
                }
                if (id == 4) {
                    // id 4 uses no search; it writes into row timerCount at column timerColumn.
                    for (i = 0; i < parsedValueCount; i++)
                        timerTable[timerCount][timerColumn + i] = parsedValues[i];
                    timerColumn += parsedValueCount;
                    return;
                }
                if (id == 5) {
                    // id 5 works like id 1: one row search per label row, guarded by imageArrayRowChosen.
                    if (!imageArrayRowChosen) {
                        imageArrayRowChosen = true;
                        for (i = 0; i < imageTable.length; i++)
                            if (imageTable[i][0] == -1) {
                                if (i < imageArrayCount){
                                    imageArrayRowReused = true;
                                    imageArrayRow = i;
                                }else{
                                    imageArrayRowReused = false;
                                    imageArrayRow = imageArrayCount;
                                }
                                break;
                            }
                    }
                    for (i = 0; i < parsedValueCount; i++)
                        imageTable[imageArrayRow][imageArrayColumn + i] = parsedValues[i];
                    imageArrayColumn += parsedValueCount;
                    return;
                }
                if (id == 6) {
                    // id 6 writes into row fontCount at column fontColumn, with no search.
                    for (i = 0; i < parsedValueCount; i++)
                        fontTable[fontCount][fontColumn + i] = parsedValues[i];
                    fontColumn += parsedValueCount;
                    return;
                }
                if (id == 9) {
                    for (i = 0; i < parsedValueCount; i++)
                        actionTable[0][actionCount + i] = parsedValues[i];
                    actionCount += parsedValueCount;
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
   
    private void finishFormRow() {
        // pageRowCount counts only appended rows, while loadedFormCount counts reused rows too. formColumn
        // goes back to 0 so the next id 2 or id 3 starts at column 0.
        if(!formRowReused)
            pageRowCount++;
        loadedFormCount++;
        formColumn = 0;
    }
   
    private void resetValues() {
        // This must be called before the next parseCommand, which writes from
        // parsedValues[parsedValueCount] onward; without it, new values would follow the old ones.
        parsedValueCount = 0;
        templateColumn = 0;
    }
   
    private void finishTemplateGroupRow() {
        // Clearing templateRowChosen makes the next id 1 call search for a fresh header row.
        if(!templateRowReused)
            templateGroupCount++;
        templateColumn = 0;
        templateRowChosen = false;
    }
   
    // Builds a font from "|"-separated face, size and style codes.
    private synchronized Font parseFont(String s) {
        // These defaults are Font.FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_MEDIUM.
        int fontface = Font.FACE_PROPORTIONAL;
        int fontstyle = Font.STYLE_PLAIN;
        int fontsize = Font.SIZE_MEDIUM;
        splitInto(fieldsScratch, s, "|");
        // A later face or size token overrides an earlier one, while style bits add up. For
        // example, "FM|FL|FB|FU" gives Font.getFont(32, 5, 16): monospace, large, bold and
        // underlined.
        for (int i = 0; i < fieldsScratch.size(); i++) {
            if(fieldsScratch.elementAt(i).toString().compareTo("FM") == 0)
                fontface = Font.FACE_MONOSPACE;
            if(fieldsScratch.elementAt(i).toString().compareTo("FP") == 0)
                fontface = Font.FACE_PROPORTIONAL;
            if(fieldsScratch.elementAt(i).toString().compareTo("FSYS") == 0)
                fontface = Font.FACE_SYSTEM;
            if(fieldsScratch.elementAt(i).toString().compareTo("FL") == 0)
                fontsize = Font.SIZE_LARGE;
            if(fieldsScratch.elementAt(i).toString().compareTo("FME") == 0)
                fontsize = Font.SIZE_MEDIUM;
            if(fieldsScratch.elementAt(i).toString().compareTo("FS") == 0)
                fontsize = Font.SIZE_SMALL;
            if(fieldsScratch.elementAt(i).toString().compareTo("FB") == 0)
                fontstyle |= Font.STYLE_BOLD;
            if(fieldsScratch.elementAt(i).toString().compareTo("FI") == 0)
                fontstyle |= Font.STYLE_ITALIC;
            // Plain style is already the starting value 0, so the "FPL" token changes nothing.
            if(fieldsScratch.elementAt(i).toString().compareTo("FPL") == 0);
            if(fieldsScratch.elementAt(i).toString().compareTo("FU") == 0)
                fontstyle |= Font.STYLE_UNDERLINED;
        }
       
        Font ffont = Font.getFont(fontface, fontstyle, fontsize);
        // Empties the shared scratch vectors so the next parse starts clean.
        segmentBuffer.removeAllElements();
        fieldsScratch.removeAllElements();
        System.gc();
        return ffont;
    }
   
    // Splits an "&."-separated command into parsedValues and returns its command code, or -1.
    private int parseCommand(String s, int commandtype) {
        int result = -1;
        int firstToken = 0;
        int cnt = 0;
       
        // Since splitInto drops empty parts, an empty field between two delimiters takes no
        // position, and every later field moves forward by one.
        splitInto(fieldsScratch, s, "&.");
        // Type 2 skips token 0, the code, so parsedValues begins with the first parameter. Type 1,
        // or any other value, keeps the code in parsedValues[0], and that is the cell handleCommand
        // id 1 checks for 907.
        if(commandtype == 1)
            firstToken = 0;
        else if(commandtype == 2)
            firstToken = 1;
       
        // The command code in token 0 selects the field layout. An unknown code leaves the result
        // at -1 and parsedValues untouched.
        if(fieldsScratch.elementAt(0).toString().compareTo("901") == 0) {
            result = TYPE_FORM;
            for(cnt = firstToken; cnt < fieldsScratch.size(); cnt++) {
                // A position is parsed as a decimal unless it is a text position. For type 2 those
                // are firstToken+14, and firstToken+1, 4, 6, 8 and 10 when the token before starts with "66".
                // When readonly, they also include position 32, and 19, 22, 24, 26 and 28 under
                // the same "66" rule.
                if(((cnt != firstToken + 14) && !(cnt == firstToken + 1 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == firstToken + 4 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == firstToken + 6 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == firstToken + 8 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == firstToken + 10 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) || commandtype != 2) && (!altFormat || cnt != 32 && !(cnt == 19 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == 22 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == 24 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == 26 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) && !(cnt == 28 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")))) {
                    parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString());
                } else if (fieldsScratch.elementAt(cnt).toString().trim().length() > 0) {
                    if (fieldsScratch.elementAt(cnt).toString().compareTo("-1") != 0)
                        parsedValues[parsedValueCount] = addString(fieldsScratch.elementAt(cnt).toString());
                    else
                        parsedValues[parsedValueCount] = -1;
                } else {
                    parsedValues[parsedValueCount] = -1;
                }
                // parsedValueCount advances once per token, so after the loop it equals the number of
                // tokens from firstToken to the end.
                parsedValueCount++;
            }

        } else {
            if (fieldsScratch.elementAt(0).toString().compareTo("902") == 0)
            {
                result = TYPE_ITEM;
                for(cnt = firstToken; cnt < fieldsScratch.size(); cnt++)
                {
                    // For 902, type 1 positions 15, 17 and 18, type 2 positions firstToken+11 and
                    // firstToken+13, odd positions firstToken+1 to firstToken+9 after a "66" token, and the readonly
                    // set are handled specially; all other positions are decimal.
                    if(((cnt == 15 || cnt == 17) && commandtype == 1) || (cnt == 18 && commandtype == 1) || (commandtype == 2 && (cnt == firstToken + 13 || cnt == firstToken + 11)) || (cnt == firstToken + 1 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == firstToken + 3 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == firstToken + 5 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == firstToken + 7 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == firstToken + 9 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) || altFormat && (cnt == 39 || cnt == 37 || cnt == 18 || cnt == 27 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66") || cnt == 29 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66") || cnt == 31 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66") || cnt == 33 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66") || cnt == 35 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")))
                    {
                        // Under Java precedence this reads as cnt == 15 || (cnt == 17 &&
                        // commandtype == 1), so position 15 is hex for either type. Other special
                        // positions, such as type 1 position 18, are stored as texts.
                        if(cnt == 15 || cnt == 17 && commandtype == 1)
                            parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString(), 16);
                        else
                        if(fieldsScratch.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(fieldsScratch.elementAt(cnt).toString().compareTo("-1") != 0)
                                parsedValues[parsedValueCount] = addString(fieldsScratch.elementAt(cnt).toString());
                            else
                                parsedValues[parsedValueCount] = -1;
                        } else
                        {
                            parsedValues[parsedValueCount] = -1;
                        }
                    } else
                    {
                        parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString());
                    }
                    parsedValueCount++;
                }

            } else
            if(fieldsScratch.elementAt(0).toString().compareTo("907") == 0)
            {
                result = TYPE_TEMPLATE;
                for(cnt = firstToken; cnt < fieldsScratch.size(); cnt++)
                {
                    // 907 uses exactly the same field rules as 902.
                    if(((cnt == 15 || cnt == 17) && commandtype == 1) || (cnt == 18 && commandtype == 1) || (commandtype == 2 && (cnt == firstToken + 13 || cnt == firstToken + 11)) || (cnt == firstToken + 1 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == firstToken + 3 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == firstToken + 5 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == firstToken + 7 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) || (cnt == firstToken + 9 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")) || altFormat && (cnt == 39 || cnt == 37 || cnt == 18 || cnt == 27 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66") || cnt == 29 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66") || cnt == 31 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66") || cnt == 33 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66") || cnt == 35 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66")))
                    {
                        if(cnt == 15 || cnt == 17 && commandtype == 1)
                            parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString(), 16);
                        else
                        if(fieldsScratch.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(fieldsScratch.elementAt(cnt).toString().compareTo("-1") != 0)
                                parsedValues[parsedValueCount] = addString(fieldsScratch.elementAt(cnt).toString());
                            else
                                parsedValues[parsedValueCount] = -1;
                        } else
                        {
                            parsedValues[parsedValueCount] = -1;
                        }
                    } else
                    {
                        parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString());
                    }
                    parsedValueCount++;
                }

            } else
            if(fieldsScratch.elementAt(0).toString().compareTo("903") == 0)
            {
                result = TYPE_TIMER;
                // 903 always reads positions firstToken through 7 whatever aliases.size() is, so the
                // string needs at least 8 non-empty tokens.
                for(cnt = firstToken; cnt < 8; cnt++)
                {
                    // Position 7 is stored as a text only when position 6 starts with "66".
                    if(cnt == 7 && fieldsScratch.elementAt(cnt - 1).toString().startsWith("66"))
                    {
                        if(fieldsScratch.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(fieldsScratch.elementAt(cnt).toString().compareTo("-1") != 0)
                                parsedValues[parsedValueCount] = addString(fieldsScratch.elementAt(cnt).toString());
                            else
                                parsedValues[parsedValueCount] = -1;
                        } else
                        {
                            parsedValues[parsedValueCount] = -1;
                        }
                    } else
                    {
                        parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString());
                    }
                    parsedValueCount++;
                }

            } else
            if(fieldsScratch.elementAt(0).toString().compareTo("904") == 0)
            {
                result = TYPE_IMAGE_ARRAY;
                for(cnt = firstToken; cnt < fieldsScratch.size(); cnt++)
                {
                    // For 904 the text positions 2 and 7 are absolute token positions, not offsets
                    // from firstToken.
                    if(cnt == 7 || cnt == 2)
                    {
                        if(fieldsScratch.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(fieldsScratch.elementAt(cnt).toString().compareTo("-1") != 0)
                                parsedValues[parsedValueCount] = addString(fieldsScratch.elementAt(cnt).toString());
                            else
                                parsedValues[parsedValueCount] = -1;
                        } else
                        {
                            parsedValues[parsedValueCount] = -1;
                        }
                    } else
                    {
                        parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString());
                    }
                    parsedValueCount++;
                }

            } else
            if(fieldsScratch.elementAt(0).toString().compareTo("905") == 0)
            {
                result = TYPE_FONT;
                for(cnt = firstToken; cnt < fieldsScratch.size(); cnt++)
                {
                    if(cnt == 2)
                    {
                        if(fieldsScratch.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(fieldsScratch.elementAt(cnt).toString().compareTo("-1") != 0)
                                parsedValues[parsedValueCount] = addString(fieldsScratch.elementAt(cnt).toString());
                            else
                                parsedValues[parsedValueCount] = -1;
                        } else
                        {
                            parsedValues[parsedValueCount] = -1;
                        }
                    } else
                    {
                        parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString());
                    }
                    parsedValueCount++;
                }

            } else
            if(fieldsScratch.elementAt(0).toString().compareTo("906") == 0)
            {
                result = TYPE_COLOR;
                for(cnt = firstToken; cnt < fieldsScratch.size(); cnt++)
                {
                    // For type 1 the listed positions are hex; for other types every field is
                    // decimal.
                    if((cnt == 2 || cnt == 3 || cnt == 5 || cnt == 7 || cnt == 8 || cnt == 10 || cnt == 12 || cnt == 13 || cnt == 15) && commandtype == 1)
                        parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString(), 16);
                    else
                        parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString());
                    parsedValueCount++;
                }

            } else
            if(fieldsScratch.elementAt(0).toString().compareTo("900") == 0)
            {
                result = TYPE_SCROLLBAR;
                for(cnt = firstToken; cnt < fieldsScratch.size(); cnt++)
                {
                    // Every field of a 900 command is decimal.
                    parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString());
                    parsedValueCount++;
                }

            } else
            if(fieldsScratch.elementAt(0).toString().compareTo("920") == 0)
            {
                result = 920;
                for(cnt = firstToken; cnt < fieldsScratch.size(); cnt++)
                {
                    // 920 stores only position 4 as a text.
                    if(cnt == 4)
                    {
                        if(fieldsScratch.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(fieldsScratch.elementAt(cnt).toString().compareTo("-1") != 0)
                                parsedValues[parsedValueCount] = addString(fieldsScratch.elementAt(cnt).toString());
                            else
                                parsedValues[parsedValueCount] = -1;
                        } else
                        {
                            parsedValues[parsedValueCount] = -1;
                        }
                    } else
                    {
                        parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString());
                    }
                    parsedValueCount++;
                }

            } else
            if(fieldsScratch.elementAt(0).toString().compareTo("908") == 0)
            {
                result = 908;
                for(cnt = firstToken; cnt < fieldsScratch.size(); cnt++)
                {
                    // Position 7 of a 908 command goes to the labels pool at poolCount, which
                    // only grows, rather than through addString.
                    if(cnt == 7)
                    {
                        if(fieldsScratch.elementAt(cnt).toString().trim().length() > 0)
                        {
                            if(fieldsScratch.elementAt(cnt).toString().compareTo("-1") != 0)
                            {
                                actionLabels[poolCount] = new StringBuffer(fieldsScratch.elementAt(cnt).toString());
                                parsedValues[parsedValueCount] = poolCount;
                                poolCount++;
                            } else
                            {
                                parsedValues[parsedValueCount] = -1;
                            }
                        } else
                        {
                            parsedValues[parsedValueCount] = -1;
                        }
                    } else
                    {
                        parsedValues[parsedValueCount] = Integer.parseInt(fieldsScratch.elementAt(cnt).toString());
                    }
                    parsedValueCount++;
                }

            }
        }
        segmentBuffer.removeAllElements();
        fieldsScratch.removeAllElements();
        System.gc();
        return result;
    }
   
   
    private int parseIntField(String s, int tokenIndex) {
        // Returns -1 when the string splits into no tokens; otherwise it returns the token at tokenIndex parsed
        // as a decimal.
        int result = -1;
       
        splitInto(fieldsScratch, s, "&.");
        if(fieldsScratch.size() > 0)
            result = Integer.parseInt(fieldsScratch.elementAt(tokenIndex).toString());
        segmentBuffer.removeAllElements();
        fieldsScratch.removeAllElements();
        System.gc();
        return result;
    }
   
   
    // Splits s at each delim into vector, skipping empty parts.
    private void splitInto(Vector vector, String s, String delim) {
        // segments collects the parts; vector is emptied so it receives only this split.
        segmentBuffer.removeAllElements();
        vector.removeAllElements();
        int delmark = s.indexOf(delim);
        // Each pass cuts off the text before the next delimiter. For example, "a&.&.b" split at
        // "&." gives "a" and "b", and the empty middle part is dropped.
        for (; delmark >= 0; delmark = s.indexOf(delim)) {
            if (s.substring(0, delmark).length() > 0)
                segmentBuffer.addElement(s.substring(0, delmark));
            s = s.substring(delmark + delim.length());
        }

        // The remainder after the last delimiter is kept when it is not empty.
        if (s.length() > 0)
            segmentBuffer.addElement(s);
        for (int sep = 0; sep < segmentBuffer.size(); sep++) {
            // vector was emptied above, so its size equals sep on each pass and every part is
            // appended in order.
            if(vector.size() - 1 > sep)
                vector.setElementAt(segmentBuffer.elementAt(sep), sep);
            else
                vector.addElement(segmentBuffer.elementAt(sep));
        }

    }

    /*
     * Paints a form-like screen on a MIDP Canvas from integer record tables, string buffers and cached
     * images. renderFrame is the entry point. While an animation runs, it repaints a saved background
     * image offscreen and draws one frame from the animation task's fields. Otherwise it renders the
     * node, lays out rows and draws two highlight boxes for the anchored entry. It then copies the
     * current page, depth and focus values into their previous-value fields, so the next call can tell
     * what changed. The item helpers share the current box (textX, textY, textWidth, textHeight), the
     * active Graphics, the font and the colour fields, so each call depends on what earlier calls left
     * there.
     */
	/**
	 * serviceRepaints blocks until the queued paint has finished, so the screen is current when
	 * this returns.
	 */
	public final void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws the images referenced by field 21 of the focused record inside the current box, then
	 * flushes; which table is used depends on focusIsSection.
	 */
	private void drawFocusedImages()
	{
		if(focusIsSection)
		{
			if(altCursorPos >= 0)
			{
				drawLinkedImages(sectionRow, altCursorPos, 21);
				drawBuffer();
			}
		}
		else
		{
			if(cursorPos > 0)
			{
				drawLinkedImages(pageRow, cursorPos,21);
				drawBuffer();
			}
		}
	}

	

	/**
	 * Runs the animation path while hideTransitionRunning or showTransitionRunning is set. The normal path runs only when
	 * hideTransitionRunning, showTransitionRunning and frameRendered are all false. When only frameRendered is set, nothing is
	 * drawn. The normal path ends by setting frameRendered, so a repeated call draws nothing until
	 * that flag is cleared.
	 */
	private synchronized void renderFrame() 
	{
		
		if(hideTransitionRunning || showTransitionRunning || frameRendered)
		{
			if((hideTransitionRunning || showTransitionRunning))
			{

				// Every animation frame starts from backImage, so drawing from earlier frames is
				// covered.
				graphics = screenGraphics;
				screenGraphics.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				int[] buff = transitionTask.buffer;
				int start = transitionTask.startValue;
				int j = transitionTask.index;
				// currentX serves as the grey level
				// for the fills and as the x position for drawImageArray, and currentY as the y
				// position.
				int red2 = transitionTask.currentX;
				int alpha2=transitionTask.currentY;

				// For type 901, index 1 and index 2 both fill the whole view with the
				// red/green/blue fill colour.
				if(buff[start] == TYPE_FORM)
				{
					if(j == 2)
					{
						graphics.setColor(this.red,this.green,this.blue);
						fillBox(1,1,viewWidth,viewHeight,false);
					}
					else if(j == 1)
					{
						graphics.setColor(this.red,this.green,this.blue);
						fillBox(1,1,viewWidth,viewHeight,false);
					}
				}
				else if(buff[start] == TYPE_ITEM  || buff[start] == TYPE_TEMPLATE)
				{
					if(j == 2)
					{
						graphics.setColor(red2, red2, red2);
						fillBox(textX, textY, textWidth, textHeight,false);
					}
					else if(j == 1)
					{
						graphics.setColor(red2, red2, red2);
						fillBox(1,1,viewWidth,viewHeight,false);
					}
					else if(j == 3)
					{
						if(buff[start+21] > -1)
						{
							drawImageArray(findImageArrayIndex(buff[start+21]),red2,alpha2,textWidth, textHeight);
						}
					}
				}
				
				
				// Returning here skips the previous-value bookkeeping, so the next normal frame
				// still compares against the state from before the animation.
				return;
			}
			
		}
		else
		{
			entryLastSlot = 33;

			// A full render happens when any tracked value differs from its previous copy, when
			// forceFullRender is set, or when focusedId or previousFocusedId is a multiple of 1000 (0 included,
			// e.g. 2000 % 1000 == 0). It also happens when hasPending reports true. A full render
			// first clears anchorTopLine and anchored.
			if(previousPageUid != currentPageUid || previousPage != currentPage || previousDepth != currentDepth  || forceFullRender == true || focusedId%1000 == 0 || (previousFocusedId%1000 == 0 || hasPending(pageRow)))
			{
				anchorTopLine=0;
				anchored = false;
				renderNode(pageRow,true,true);

			}
			else
			{
				renderNode(pageRow,false,true);
			}


			// This repeats the test above without hasPending. When it holds, every 902 record at
			// currentDepth is laid out again. Otherwise only the old and the new cursor rows are.
			if(previousPageUid != currentPageUid || previousPage != currentPage || previousDepth != currentDepth  || forceFullRender == true || focusedId%1000 == 0 || (previousFocusedId%1000 == 0))
			{
				entryLastSlot = 39;
				// The loop stops at the first record that is not 902, so 902 records must sit
				// together from index 34. While rowOutsideBox is set, every record is skipped.
				for(int i = 34; i < pageRow.length; i += entryLastSlot + 1)
				{
					blockStart = i;
					if(pageRow[i] == TYPE_ITEM)
					{
						
						if(pageRow[blockStart + 4] != currentDepth || rowOutsideBox==true)
						{
							continue;
						}
						
						layoutRow(pageRow,blockStart,true);
					} 
					else
					{
						break;
					}
				}
			}
			else
			{
				// When the cursor has not moved, its row is laid out once rather than twice.
				if(cursorPos == previousCursorPos )
				{
					
					layoutRow(pageRow,cursorPos,true);
				}
				else
				{
					layoutRow(pageRow,previousCursorPos,true);
					layoutRow(pageRow,cursorPos,true);
				}
			}
			
			if(anchorRow > -1)
			{
				// rows of the cell table are 40 entries long and start at 34
				int column = (cursorPos - 34)/40;
				
				int row_index = anchorRow;
				
				if(scrollbarTable.length>row_index&&row_index>-1)
				{
					int min_val = scrollbarTable[row_index][8];
					int max_val = scrollbarTable[row_index][9];
					
					// The column is stored in field 10 and in eventColumn only when it falls
					// inclusively between fields 8 and 9 of the entity row.
					if(column>=min_val&&column<=max_val)
					{
						scrollbarTable[row_index][10] = column;
						eventColumn = column;
					}
				}
				
				updateThumb();
				
					int colorIndex = -1;

					
					int tileRowIndex = anchorRow;
					
					// The first box is themed with false and the second with true; when the row
					// has no theme, the colours from resetColors are used.
					resetColors();

					if(scrollbarTable[tileRowIndex][3] > -1)
					{
						colorIndex = findColorIndex(scrollbarTable[tileRowIndex][3]);
					}
					
					if(colorIndex != -1)
					{
						applyNodeStyle(colorIndex,false,false);
					}

					graphics.setColor(this.fillRed,this.fillGreen,this.fillBlue);
					
					
					if(this.fillMode == 1)
					{
						fillBox(eventStart,eventEnd,anchorOffset,eventCursor,false);
					}
					else if(this.fillMode == 3)
					{
						fillGradientAlt(eventStart,eventEnd,anchorOffset,eventCursor);
					}
					else if(this.fillMode == 2)
					{
						fillGradient(eventStart,eventEnd,anchorOffset,eventCursor);
					}
					else if(this.fillMode == 4)
					{
						fillMirroredGradient(eventStart,eventEnd,anchorOffset,eventCursor);
					}
					
					
					
					if(borderR > -1 && borderThickness > -1)
					{
						graphics.setColor(borderR,borderG,borderB);
						for(int i=0; i<borderThickness;i++)
						{
							// Each pass insets by i on every side, so the width shrinks by 2i. The
							// -1 allows for drawRect covering width + 1 pixels. Example:
							// borderThickness 2 and width 100 give outlines 99 wide at offset 0 and
							// 97 wide at offset 1.
							graphics.drawRect(eventStart+i,eventEnd+i,anchorOffset-1-(i<<1),eventCursor-1-(i<<1));
						}
					}
					
					
					resetColors();

					if(colorIndex != -1)
					{
						applyNodeStyle(colorIndex,true,false);	
					}
					
				
					
					graphics.setColor(this.fillRed,this.fillGreen,this.fillBlue);
					
					if(this.fillMode == 1)
					{
						fillBox(eventPrevious,eventNext,anchorOffset,eventLast,false);
					}
					else if(this.fillMode == 3)
					{
						fillGradientAlt(eventPrevious,eventNext,anchorOffset,eventLast);
					}
					else if(this.fillMode == 2)
					{
						fillGradient(eventPrevious,eventNext,anchorOffset,eventLast);
					}
					else if(this.fillMode == 4)
					{
						fillMirroredGradient(eventPrevious,eventNext,anchorOffset,eventLast);
					}	
					
					
					if(borderR > -1 && borderThickness > -1)
					{

						graphics.setColor(borderR,borderG,borderB);

						for(int i=0; i<borderThickness;i++)
						{
							graphics.drawRoundRect(eventPrevious+i,eventNext+i,anchorOffset-1-(i<<1),eventLast-1-(i<<1), 5, 5);
						}
					}

			}
			
			// Saving the current values makes the change test above fail on the next call unless
			// something modifies them in between.
			previousPage = currentPage;

			previousPageUid = currentPageUid;

			previousDepth = currentDepth;

			forceFullRender = false;

			fetchingPage = false;

			topEdge = 0;

			bottomEdge = viewHeight;


			rowOutsideBox = false;
			
			frameRendered = true;
			// After an animation frame graphics is still the offscreen context, so this flush is
			// skipped.
			if(graphics != screenGraphics)
			{
				drawBuffer();
			}
			// The box that drawItemBorder saved for the focused item becomes the current box
			// before drawFocusedImages draws into it.
			textX = focusBoxX;
			textY = focusBoxY;
			textHeight = focusBoxHeight;
			textWidth = focusBoxWidth;
			drawFocusedImages();
			
		}
	}

	// Checks whether a tile row of type 906 has either of its two value pairs set
	private boolean hasBorderStyle(int tileRowIndex)
	{
		boolean is_link_tile = false;
		if(tileRowIndex>=0)
		{
			if(colorTable[tileRowIndex][0] == TYPE_COLOR)
			{
				if(colorTable[tileRowIndex][5] != -1 && colorTable[tileRowIndex][6] != -1)
				{
					is_link_tile = true;
				}
				else if(colorTable[tileRowIndex][10] != -1 && colorTable[tileRowIndex][11] != -1)
				{
					is_link_tile = true;
				}
			}
		}
		return is_link_tile;
	}

	/**
	 * Field 8 selects the theme row, which is applied as selected when field 1 equals focusedId.
	 * Boxes are filled only when pageRow[12] is 1, and field 11 supplies their height.
	 */
	private void drawItem(int[] buff, int start)
	{
		int castedRowIndex = -1;
		
		resetColors();

		
		if(buff[start+8] > -1)
		{
			castedRowIndex = findColorIndex(buff[start+8]);
		}
		if(castedRowIndex != -1)
		{
			if(buff[start+1] == focusedId)
			{
				applyNodeStyle(castedRowIndex,true,anchored);
			}
			else
			{
				applyNodeStyle(castedRowIndex,false,anchored);
			}
		}
		
		if(pageRow[12] == 1)
		{
			textHeight = buff[start+11];

			graphics.setColor(this.fillRed,this.fillGreen,this.fillBlue);

			if(fillMode == 1)
			{
				// Only the plain fill receives the link-tile flag; the gradient fills ignore it.
				boolean is_link_tile = hasBorderStyle(findColorIndex(buff[start+8]));
				fillBox(textX,textY,textWidth,textHeight,is_link_tile);
			}
			else if(fillMode == 3)
			{
				fillGradientAlt(textX,textY,textWidth,textHeight);
			}
			else if(fillMode == 2)
			{
				fillGradient(textX,textY,textWidth,textHeight);
			}
			else if(fillMode == 4)
			{
				fillMirroredGradient(textX,textY,textWidth,textHeight);
			}
		}
	}

	// Returns how many characters of the text, counted from the given start, fit into the pixel limit
	private int fitTextLength(String text, int columnIndex, int pixelLimit, int paddingValue, boolean multiline)
	{
		int maxFitIndex = 0;
		int substringWidth = 0;
		int formattedWidth = columnIndex;
		int textLength = 0;

		if(text==null||formattedWidth<0||(text.length()<=formattedWidth))
		{
			return maxFitIndex;
		}

		int newlineIndex = text.indexOf("&nl&",formattedWidth);
		if(newlineIndex==-1)
		{
			newlineIndex = text.length();
		}

		textLength=text.length();

		if(font.substringWidth(text,formattedWidth,textLength-formattedWidth)<pixelLimit)
		{

			maxFitIndex = text.substring(formattedWidth).length();
		}
		else
		{
			if(paddingValue==4)
			{
				formattedWidth = text.length() -1;

				while (substringWidth < pixelLimit && (formattedWidth + maxFitIndex < newlineIndex))
				{
					maxFitIndex++;
					formattedWidth--;
					substringWidth = font.substringWidth(text,formattedWidth,maxFitIndex);
				}
			}
			else
			{
				while (substringWidth < pixelLimit && (formattedWidth + maxFitIndex < newlineIndex))
				{
					maxFitIndex++;
					substringWidth = font.substringWidth(text,formattedWidth,maxFitIndex);
				}
			}

			// When the count covers every remaining character, it is reduced by one.
			int totalCharWidth = text.substring(formattedWidth).length();
			if(maxFitIndex==totalCharWidth)
			{
				maxFitIndex--;
			}

			if(substringWidth>=pixelLimit)
			{

				maxFitIndex--;
			}

			// break at the last space when the line is nearly full
			if(multiline&&substringWidth>=(pixelLimit-5))
			{
				int spacePosition = maxFitIndex;	
				// When no space is found, spacePosition reaches 0 and the earlier count is kept.
				while(text.charAt(formattedWidth + spacePosition)!=' '&&spacePosition>0)
				{
					spacePosition-=1;
				}
				if(spacePosition>0)
				{
					maxFitIndex=spacePosition;
				}
			}


		}

		return maxFitIndex;
	}

	/**
	 * Applies only to the focused item whose field 20 is at most 1. The text comes from
	 * strings[field 18] and is fitted into pixelsLimit minus the tile offset. When the text fits,
	 * both scroll flags are cleared. When it overflows, labelScrollable is set, and timerEnabled is
	 * also set when field 20 is 1.
	 */
	private void prepareLabelScroll(int[] buff, int start, int pixelsLimit)
	{
		if(buff[start+1] == focusedId&&(buff[start+20]<=1))
		{
			int addWidth = 0;
						
			applyTileFont(buff,start);
			
			if(buff[start+19] == 9)
			{
				addWidth = getTileOffset(buff,start);
			}
			textIndent = addWidth;
			
			// With no string index the text stays empty, so 0 >= 0 below takes the reset path.
			text = new String();

			
			if(buff[start+18] > -1)
			{
				text = strings[buff[start+18]].toString();
			}
			visibleStart = 0;
			visibleLength = fitTextLength(text, visibleStart, pixelsLimit - addWidth, 3, false);
			fullTextLength = text.length();
			


			if(visibleLength >= fullTextLength)
			{
				timerEnabled = false;
				labelScrollable = false;
				visibleLength = 0;
				visibleStart = 0;
				return;
				
			}
			
			if(buff[start + 20] == 1)
			{
				timerEnabled = true;
			}
			
			labelScrollable = true;
			

		}
		else
		{
			// Other items leave the flags alone but still zero visibleStart and visibleLength.
			if(buff[start+1] == focusedId)
			{
				timerEnabled = false;
				labelScrollable = false;
			}
			visibleLength = 0;
			visibleStart = 0;
		}
		
	}
	
	
	/**
	 * Saves the focused item's box so renderFrame can restore it as the current box after the
	 * frame, then draws the item's rounded border when the style sets one.
	 */
	private void drawItemBorder(int[] buff, int start)
	{
		if(buff[start+1] == focusedId)
		{
			focusBoxX = textX;
			focusBoxY = textY;
			focusBoxHeight = textHeight;
			focusBoxWidth = textWidth;
		}
		
		if(borderR > -1 && borderThickness > -1)
		{
			graphics.setColor(borderR,borderG,borderB);
			for(int i=0; i<borderThickness;i++)
			{
				// The rounded outline shrinks the height by 2 but the width by 1.
				graphics.drawRoundRect(textX+i,textY+i,textWidth-1-(i<<1),textHeight-2-(i<<1), 5, 5);
			}
		}

	}
	


	
	/**
	 * Does nothing when the child id at start + lineRange is -1 or resolves to -1.
	 */
	private void drawLinkedImages(int[] buff, int start, int lineRange)
	{
		
		if(buff[start+lineRange]>-1)
		{
			int idx = findImageArrayIndex(buff[start+lineRange]);
			if(idx > -1)
			{
				drawImageArray(idx, textX, textY,textWidth, textHeight);
				
			}
			
		}
		
	}

	private synchronized void drawImageArray(int index, int x, int y, int w, int h)
	{
		boolean tile_image_set = false;
		
		if(index>-1)
		{
				
			// Fields of each 904 group: 3 and 4 are the position, 7 holds the alignment codes and
			// 8 is the loadedImages index. An x of -3 or a y of -2 is replaced by the view width or
			// height.
			imageRow = imageTable[index];


			for(int i = 0; i < imageRow.length;i += 10)
			{

				if(imageRow[i] == TYPE_IMAGE_ARRAY)
				{
					String imageName = strings[imageRow[i+2]].toString();
					String alignCodes = strings[imageRow[i+7]].toString();
					int anchorX = imageRow[i+3];
					
					int style = 0;
					int anchorY = imageRow[i+4];
					if(anchorY == -2)
					{
						anchorY = viewHeight;
					}
					

					
					if(anchorX == -3)
					{
						anchorX = viewWidth;
					}
					
					if(y>0)
					{
						if((anchorY > (y+h)))
						{
							anchorY = y;
						}
					}
					if(x>0)
					{
						if(anchorX > (x+w))
						{
							anchorX = x;
						}
					}
					
					// the alignment codes are separated by '|'
					splitInto(fieldsScratch,alignCodes,"|");
					
					// Codes map to MIDP anchors: 1 TOP, 2 BOTTOM, 3 LEFT, 4 RIGHT, 6 HCENTER, 7
					// VCENTER; other codes are ignored. Example: "6|1" gives 17.
					for(int j=0; j < fieldsScratch.size(); j++)
					{
						if(fieldsScratch.elementAt(j).toString().compareTo("1") == 0)
						{
							style = style | Graphics.TOP;
						}
						else if(fieldsScratch.elementAt(j).toString().compareTo("2") == 0)
						{
							style = style | Graphics.BOTTOM;
						}
						else if(fieldsScratch.elementAt(j).toString().compareTo("3") == 0)
						{
							style = style | Graphics.LEFT;
						}
						else if(fieldsScratch.elementAt(j).toString().compareTo("4") == 0)
						{
							style = style | Graphics.RIGHT;
						}
						else if(fieldsScratch.elementAt(j).toString().compareTo("6") == 0)
						{
							style = style | Graphics.HCENTER;
						}
						else if(fieldsScratch.elementAt(j).toString().compareTo("7") == 0)
						{
							style = style | Graphics.VCENTER;
						}
					}
					
					
					// HCENTER and RIGHT replace the stored x with half the box width or the full
					// width; VCENTER adds half the box height to y.
					if((style & Graphics.HCENTER) > 0)
					{
						anchorX = (w)/2;

					}
					else if((style & Graphics.RIGHT) > 0)
					{
						anchorX = w;
					}	
					
					if((style & Graphics.VCENTER) > 0)
					{
						anchorY = anchorY + ((h)/2);
					}	

					try
					{
						loadedImage = null;
						if(imageRow[i+8] > -1 && imageRow[i+8] < loadedImages.size())
						{

							loadedImage = (Image)loadedImages.elementAt(imageRow[i+8]);
						}
						

						
						// A missing image or any exception skips only this entry; the loop goes on
						// with the next group.
						if(loadedImage==null)
						{
							
							tile_image_set = true;
						}
					}
					catch (Exception e)
					{
						
						tile_image_set = true;
					}
					
					
					
					if(!tile_image_set)
					{
						graphics.drawImage(loadedImage,anchorX+x, anchorY+y, style);
					}
					
					tile_image_set = false;
				}
				else
				{
					break;
				}
			}
		}
		
		// Both scratch vectors are cleared on every call, including when index is -1.
		segmentBuffer.removeAllElements();
		fieldsScratch.removeAllElements();
		
		System.gc();

		return;
	}
	
	/**
	 * Returns the largest height over the 904 groups, or 0 when there are none. An explicit height
	 * in field 6 is used when it is above -1. Otherwise the image comes from loadedImages, or from
	 * loadImage by name, and that loaded image is not added to loadedImages here. Entries that fail to
	 * load add nothing.
	 */
	private int measureTileHeight(int index)
	{
	
		int rowHeight = 0;
		
		boolean err = false;
		
		int tempHeight = 0;
		
		if(index>-1)
		{
			imageRow = imageTable[index];

			
			for(int i = 0; i < imageRow.length;i += 10)
			{
				
					
				if(imageRow[i] == TYPE_IMAGE_ARRAY)
				{
					if(imageRow[i+6] > -1)
					{
						tempHeight = imageRow[i+6];
						if(tempHeight > rowHeight)
						{
							rowHeight = tempHeight;
						}
					}
					else
					{
									
						String imageName = strings[imageRow[i+2]].toString();
					
						try
						{
							loadedImage = null;
							
							if(imageRow[i+8] > -1 && imageRow[i+8] < loadedImages.size())
							{
								loadedImage = (Image)loadedImages.elementAt(imageRow[i+8]);
							}
							
							if(loadedImage==null)
							{
								loadedImage = loadImage(imageName);
							}
							if(loadedImage==null)
								err=true;
						}
						catch (Exception e)
						{
							
							err = true;
						}
						if(err==false)
						{
							tempHeight = loadedImage.getHeight();
							if(tempHeight > rowHeight)
							{
								rowHeight = tempHeight;
							}
						}
						err = false;
					
					}
				}
				else
				{
					break;
				}
			}
	
		}
	
		return rowHeight;
		
	}

	/**
	 * Leaves font unchanged when field 18 is -1. Otherwise it uses the font named in field 2 of
	 * the font row found through field 16 for the focused item when it is set, else through field
	 * 14. It falls back to defaultFont when there is no row or no name.
	 */
	private void applyTileFont(int[] buff, int start)
	{
		int colorRowStart = -1;
		
		boolean found = false;
		
		if(buff[start+18] > -1)
		{
			
			if(buff[start+1] == focusedId) 
			{
				if(buff[start+16] > -1) 
				{
						colorRowStart = findFontIndex(buff[start+16]);
						
				}
				else if(buff[start+14] > -1) 
				{
					colorRowStart = findFontIndex(buff[start+14]);
				}

			}
			else if(buff[start+14] > -1) 
			{
				colorRowStart = findFontIndex(buff[start+14]);
			}
			
			
			if(colorRowStart > -1)
			{
				currentEntry = fontTable[colorRowStart];
					
				if(fontTable[colorRowStart][2] > -1)
				{
										
					if(strings[fontTable[colorRowStart][2]] != null)
					{
						font = parseFont(strings[fontTable[colorRowStart][2]].toString());
						found = true;
					}

				}
			}
			
			if(found == false)
			{
				font = defaultFont;
			}
		}
	}
	
	private int getTileOffset(int[] buff, int start)
	{
		int addWidth = 0;
		int tileRowIndex = -1;
		
		// An offset exists only when field 9 is set and field 10 is 3; it is read from field 5 of
		// the child row.
		if(buff[start+9] > -1 && buff[start+10] == 3)
		{
			tileRowIndex = findImageArrayIndex(buff[start+9]);
			
			if(tileRowIndex > -1 && imageTable[tileRowIndex][5] > -1)
			{
				addWidth = imageTable[tileRowIndex][5];
			}
		}
		return addWidth;
	}

    /*
     * Lays out and paints a form whose nodes and rows are flat int arrays, with row text held in a
     * StringBuffer table. renderNode is the entry point for a node. It clamps the node's box to the
     * view, applies a theme, fills the background (solid, gradient or mirrored gradient), scrolls the
     * focused row into view, draws the border, then calls layoutRow for each 907 row of the linked
     * section. layoutRow computes the row's position and calls drawRow, which paints the text. Values
     * pass between these methods through instance fields: box geometry, text position, colour
     * components and border inset. The graphics field must therefore be set before any of them runs.
     */
  
  /**
   * Draws the text of one row in the row's colour: masked, wrapped over several lines
   * or clipped to the row's width.
   */
  private void drawRow(int[] items, int index) {
    // Set when the row is drawn as a single clipped line rather than as wrapped lines or the
    // anchored substring.
    boolean specialPath = false;
    // A negative text index means the row has no text, so nothing is drawn.
    if (items[index + 18] > -1) {
      int rowFontHeight = font.getHeight();
      if (items[index + 1] == focusedId) {
        //
        // THIS IS THE FOCUSED LINE
        //
        if (items[index + 17] > -1) {
          // Colours are packed as 0xRRGGBB: bits 16–23 go to fillRed, which is passed as red to
          // setColor, bits 8–15 to fillGreen and bits 0–7 to fillBlue.
          fillRed = items[index + 17];
          fillBlue = fillRed & 0xff;
          fillGreen = fillRed >>> 8 & 0xff;
          fillRed = fillRed >>> 16 & 0xff;
        }
        else if (items[index + 15] > -1) {
          fillRed = items[index + 15];

          fillBlue = fillRed & 0xff;
          fillGreen = fillRed >>> 8 & 0xff;
          fillRed = fillRed >>> 16 & 0xff;

          //
          // Make this the color a little lighter for the focus effect.
          //
          if (fillRed + 50 < 255) {
            fillRed += 50;
          }
          else {
            fillRed = 255;
          }
          if (fillGreen + 50 < 255) {
            fillGreen += 50;
          }
          else {
            fillGreen = 255;
          }
          if (fillBlue + 50 < 255) {
            fillBlue += 50;
          }
          else {
            fillBlue = 255;
          }
        }
      }
      else {
        if (items[index + 15] > -1) {
          fillRed = items[index + 15];
          fillBlue = fillRed & 0xff;
          fillGreen = fillRed >>> 8 & 0xff;
          fillRed = fillRed >>> 16 & 0xff;
        }
      }
      //
      // GET THE TEXT TO DRAW, MASKED IF FLAGGED
      //
      drawText = emptyText;
      // Masked rows show four asterisks when they hold any non-blank text and a single space
      // otherwise, so the real length is never revealed.
      if (resolveValue(items, index, 64) > -1) {
        if (strings[items[index + 18]].toString().trim().length() > 0) {
          drawText = new String("****");
        }
        else {
          drawText = new String(" ");
        }
      }
      else {
        drawText = strings[items[index + 18]].toString();
      }
      graphics.setFont(font);
      graphics.setColor(fillRed, fillGreen, fillBlue);
      // A focused single-line row with a back stack draws only the visibleLength characters starting at
      // visibleStart, shifted right by textIndent.
      if (labelScrollable && items[index + 1] == focusedId && items[index + 20] <= 1) {
        graphics.drawSubstring(drawText, visibleStart, visibleLength, textX + textIndent + 1, textY + rowFontHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
      }
      else {
        if (items[index + 20] >= 2) {
          //
          // MULTI-LINE TEXT
          //
          int lines = items[index + 20];
          int lineSpacing = items[index + 11] / lines;
          int x = 0;
          int y = 0;
          int currentLine = 0;
          if (anchorIndex >= 0) {
            // Offset of the first pair to show, counted from the paragraph's first pair and never
            // negative, so drawing resumes from anchorTopLine.
            int lineToStart = anchorTopLine - lineSpanIndex[anchorIndex + 1];
            if (lineToStart < 0) {
              lineToStart = 0;
            }
            // Each pass reads a (start, length) pair from lineSpans and then advances by two
            // entries to the next pair.
            for (currentLine = 0; currentLine < lines && lineSpanIndex[anchorIndex + 1] < 500; currentLine++) {
              x = lineSpans[lineSpanIndex[anchorIndex + 1] + lineToStart];
              y = lineSpans[lineSpanIndex[anchorIndex + 1] + 1 + lineToStart];
              int lineOffsetY = (currentLine * lineSpacing);
              // Drawing stops at a negative start or length, or once the pair offset passes the
              // paragraph's last pair.
              if (x < 0 || y < 0 || lineToStart + lineSpanIndex[anchorIndex + 1] > lineSpanIndex[anchorIndex + 2]) {
                break;
              }
              graphics.drawSubstring(drawText, x, y, textX + 1, textY + rowFontHeight + 1 + lineOffsetY, Graphics.BOTTOM | Graphics.LEFT);
              lineToStart += 2;
            }

            //
            // SEE IF MORE TEXT COMING
            //
            if (anchored == false && items[index + 1] == focusedId) {
              graphics.setColor(0, 0, 0);
              graphics.fillRoundRect(textX + 1, textY + textHeight / 2, textWidth - 6, defaultFont.getHeight(), 10, 10);
              graphics.setColor(255, 255, 255);
              graphics.drawRoundRect(textX + 1, textY + textHeight / 2, textWidth - 6, defaultFont.getHeight(), 10, 10);
              graphics.setFont(defaultFont);
              graphics.drawString(clickMoreText, (textX + 1) + textWidth / 2, textY + defaultFont.getHeight() + textHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
              graphics.setFont(font);
              graphics.setColor(fillRed, fillGreen, fillBlue);
            }
          }
          else {
            specialPath = true;
          }
        }
        else {
          specialPath = true;
        }
      }
      if (specialPath == true) {
        int offset = 0;
        // Mode 3 clips to the width and marks the cut with an ellipsis. If 12 characters fit, 9
        // are kept and "..." is added, so 12 are still drawn.
        if (items[index + 19] == 3) {
          int stop = fitTextLength(drawText, 0, textWidth, 3, false);
          if (font.stringWidth(drawText) > textWidth && stop > 3) {
            drawText = drawText.substring(0, stop - 3);
            drawText = drawText + "...";
          }
          graphics.drawSubstring(drawText, offset, stop, textX + 1, textY + rowFontHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
          return;
        }
        else if (items[index + 19] == 4) {
          // Mode 4 draws the tail of the text: fitTextLength returns how many characters, counted
          // back from the end, fit the width.
          int stop = fitTextLength(drawText, 0, textWidth, 4, false);
          graphics.drawSubstring(drawText, drawText.length() - stop, stop, textX + 1, textY + rowFontHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
          return;
        }
        else if (items[index + 19] == 6) {
          // Mode 6 draws the whole string centred on the row, without clipping.
          graphics.drawString(drawText, (textX + textWidth / 2), textY + rowFontHeight + 1, Graphics.BOTTOM | Graphics.HCENTER);
          return;
        }
        //
        // TEXT SHIFTED RIGHT BY THE ROW'S OFFSET
        //
        else if (items[index + 19] == 9) {
          offset = 0;
          // Mode 9 indents the text by getTileOffset and fits it into the width that remains.
          int indentWidth = getTileOffset(items, index);
          int stop = fitTextLength(drawText, offset, textWidth - indentWidth, 3, false);
          if (font.stringWidth(drawText) > textWidth && stop > 3) {
            drawText = drawText.substring(0, stop - 3);
            drawText = drawText + "...";
          }
          graphics.drawSubstring(drawText, offset, stop, textX + indentWidth + 1, textY + rowFontHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        else {
          // Any other mode clips to the row width without an ellipsis.
          int stop = fitTextLength(drawText, 0, textWidth, 3, false);
          graphics.drawSubstring(drawText, 0, stop, textX + 1, textY + rowFontHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
    }
  }
  /**
   * Positions one row of type 902 or 907 inside the current box and, when painting is
   * requested, draws it. A row that falls outside the scrolled box is not painted.
   */
  private void layoutRow(int[] items, int index, boolean f) {
    entryLastSlot = 39;

    while (transitionRunning) {
      spinCount++;
    }
    // A negative index or an entry type other than 902 or 907 is ignored.
    if (index < 0) {
      return;
    }

    if (items[index] != TYPE_ITEM && items[index] != TYPE_TEMPLATE) {
      return;
    }

    // Stays 1 unless the row is found to lie below or right of the scrolled box, in which case it
    // becomes -3 and the row is not painted.
    int returnCode = 1;
    //
    // PRE CHECK
    //
    if (index >= 0) {
      textHeight = 0;
      if (items[index + 11] > -1) {
        textHeight = items[index + 11];
      }
      if (layoutMode == 1) {

        textY = items[index + 7];

        //
        // SEE IF PRE PROCESSING IS NECESSARY
        //
        if (items[index + 3] == 1 || items[index + 3] == 0) {
          // Top-flow rows (modes 0 and 1) push topEdge past their bottom plus itemSpacing. For
          // example, with topEdge 20, y 15 and height 10, topEdge becomes 20+10+2=32.
          if (textY + textHeight > topEdge) {
            topEdge = topEdge + textHeight + itemSpacing;
          }

          if (hasPending(items)) {
            // While scrolling, a row starting below the visible window is skipped; otherwise it is
            // moved up by the scroll offset.
            if (textY > regionScrollY + regionHeight) {
              returnCode = -3;
            }
            else {
              textY -= regionScrollY;
            }
          }
        }
        else if (items[index + 3] == 2) {
          // Mode 2 rows fill from the bottom, pulling bottomEdge up by their height plus
          // itemSpacing.
          if (textY + textHeight < bottomEdge) {
            bottomEdge = (bottomEdge - textHeight) - itemSpacing;
          }
          if (hasPending(items)) {
            if (textY > regionScrollY + regionHeight) {
              returnCode = -3;
            }
            else {
              textY -= regionScrollY;
            }
          }
        }
        else {
          if (textY + textHeight > topEdge) {
            topEdge = topEdge + textHeight + itemSpacing;
          }
        }
        //
        // CALCULATE THE WIDTH OF THE ROW
        //
        textWidth = items[index + 12];
        if (textWidth == -1) {
          if (items[0] == TYPE_FORM) {
            textWidth = innerWidth;
          }
          else if (items[0] == TYPE_TEMPLATE) {
            textWidth = regionWidth;
          }
          if (borderInset > -1) {
            textWidth -= borderInset;
          }
        }
        //
        // SEE IF A CENTERED OR RIGHT JUSTIFIED ITEM
        //
        if (items[index + 13] == 3) {
          textX = blockLeft;
          //
          // ACCOUNT FOR BORDER
          //
          if (borderInset > -1) {
            textX += borderInset;
          }
        }
        else if (items[index + 13] == 4) {
          textX = blockLeft + (regionWidth - textWidth);
        }
        else if (items[index + 13] == 6) {
          textX = blockLeft + (regionWidth - textWidth) / 2;
        }
        else if (items[index + 13] == 8) {
          textX = blockLeft + items[index + 6];
          //
          // ACCOUNT FOR BORDER
          //
          if (borderInset > -1) {
            textX += borderInset;
          }
          if (hasPending(items)) {
            if (textX > regionScrollX + regionWidth) {
              returnCode = -3;
            }
            else {
              textX -= regionScrollX;
            }
          }
        }
        else {
          textX = blockLeft;
          //
          // ACCOUNT FOR BORDER
          //
          if (borderInset > -1) {
            textX += borderInset;
          }
        }
      }
      //
      // PAINT IT IF NEEDED!!
      //
      if (returnCode >= 0) {
        // The draw calls run in a fixed order so that the anchor state set up here for wrapped
        // rows is ready before drawRow reads it.
        if (f) {
          drawItem(items, index);
          //
          // SEE IF DOING MULTI-LINE STRINGS
          //
          if (items[index + 20] <= 1) {
            prepareLabelScroll(items, index, textWidth);
          }
          else {
            if (items[index + 20] >= 2) {
              //
              // SEE IF ANCHOR POINT FOR A PARAGRAPH
              //
              text = new String();
              if (items[index + 18] > -1) {
                text = strings[items[index + 18]].toString();
              }
              //
              // Check if I am going to need to remember the beginning of this line
              //
              anchorIndex = -1;
              anchorIndex = findLineSpanIndex(items[index + 1]);
              if (anchorIndex >= 0) {
                //
                // KEEP THE STARTING POSITION INSIDE THE PARAGRAPH
                //
                if (anchorTopLine < lineSpanIndex[anchorIndex + 1] || anchorTopLine > lineSpanIndex[anchorIndex + 2]) {
                  anchorTopLine = lineSpanIndex[anchorIndex + 1];
                }
                visibleStart = lineSpans[lineSpanIndex[anchorIndex + 1]];
              }
            }
          }
          drawItemBorder(items, index);
          drawLinkedImages(items, index, 9);
          drawRow(items, index);
          refreshFocusedLabelScroll(items, index);
        }
      }
      else if(returnCode == -3) {
        rowOutsideBox = true;
      }
    }
  }
  /**
   * After a row other than the focused one is painted, runs prepareLabelScroll on the focused entry
   * again, as restartTimers does, so the text, scroll offsets and font that advanceScroll and
   * LEFT/RIGHT work on stay those of the focused row.
   */
  private void refreshFocusedLabelScroll(int[] items, int index) {
    if (items[index + 1] != focusedId) {
      if (focusIsSection) {
        prepareLabelScroll(sectionRow, altCursorPos, focusBoxWidth);
      }
      else {
        prepareLabelScroll(pageRow, cursorPos, focusBoxWidth);
      }
    }
  }
  /**
   * Returns colours to white, steps to 1 and fill to solid, so that values from the previous node
   * never carry into the next.
   */
  private void resetColors() {
    red = 255;
    green = 255;
    blue = 255;
    fillRed = 255;
    fillGreen = 255;
    fillBlue = 255;
    fillEndRed = 255;
    fillEndGreen = 255;
    fillEndBlue = 255;
    stepR = 1;
    stepG = 1;
    stepB = 1;
    borderR = 255;
    borderG = 255;
    borderB = 255;
    borderThickness = 1;

    fillMode = 1;
  }
  /**
   * Integer step per line for each colour component, the distance between start and end divided by
   * the height. For example, 0 to 200 over 100 lines gives 2. At 255 or more lines, or a zero
   * height, every step stays 1. A mirrored fill uses half the height, so each half covers the full
   * range.
   */
  private void computeColorSteps(int height, boolean mirror) {
    int useHeight = height;
    if (mirror) {
      useHeight = height / 2;
    }
    stepR = 1;
    stepG = 1;
    stepB = 1;
    if (useHeight < 255 && useHeight > 0) {
      if (fillRed <= fillEndRed) {
        stepR = (fillEndRed - fillRed) / useHeight;
      }
      else {
        stepR = (fillRed - fillEndRed) / useHeight;
      }
      if (fillGreen <= fillEndGreen) {
        stepG = (fillEndGreen - fillGreen) / useHeight;
      }
      else {
        stepG = (fillGreen - fillEndGreen) / useHeight;
      }
      if (fillBlue <= fillEndBlue) {
        stepB = (fillEndBlue - fillBlue) / useHeight;
      }
      else {
        stepB = (fillBlue - fillEndBlue) / useHeight;
      }
    }
    if (stepR == 0) {
      stepR = 1;
    }
    if (stepG == 0) {
      stepG = 1;
    }
    if (stepB == 0) {
      stepB = 1;
    }
  }
  private void fillBox(int x, int y, int fillWidth, int fillHeight, boolean isRounded) {
    if (isRounded == false) {
      graphics.fillRect(x, y, fillWidth, fillHeight);
    }
    else {
      // Rounded boxes are one pixel smaller on each axis so that the outline fits the same area as
      // the square fill.
      graphics.fillRoundRect(x, y, fillWidth - 1, fillHeight - 1, 5, 5);
    }
  }

  /**
   * Moves each running component one step toward its end value and clamps it so it never passes
   * the end.
   */
  private void stepColor() {
    if (fillRed <= fillEndRed) {
      if (red + stepR < fillEndRed) {
        red += stepR;
      }
      else {
        red = fillEndRed;
      }
    }
    else {
      if (red - stepR > fillEndRed) {
        red -= stepR;
      }
      else {
        red = fillEndRed;
      }
    }
    if (fillGreen <= fillEndGreen) {
      if (green + stepG < fillEndGreen) {
        green += stepG;
      }
      else {
        green = fillEndGreen;
      }
    }
    else {
      if (green - stepG > fillEndGreen) {
        green -= stepG;
      }
      else {
        green = fillEndGreen;
      }
    }
    if (fillBlue <= fillEndBlue) {
      if (blue + stepB < fillEndBlue) {
        blue += stepB;
      }
      else {
        blue = fillEndBlue;
      }
    }
    else {
      if (blue - stepB > fillEndBlue) {
        blue -= stepB;
      }
      else {
        blue = fillEndBlue;
      }
    }
  }

  /**
   * Fills the rectangle with a vertical gradient, one line per pixel row.
   */
  private void fillGradient(int x, int y, int fillWidth, int fillHeight) {

    // The colour is set before it is stepped, so the first line uses the exact start colour; with
    // a step of 2, line k has a red value of start+2k.
    red = fillRed;
    green = fillGreen;
    blue = fillBlue;
    computeColorSteps(fillHeight, false);
    for (int i = y; i < y + fillHeight; i++) {
      graphics.setColor(red, green, blue);
      stepColor();
      graphics.drawLine(x, i, x + fillWidth - 1, i);
    }
  }
  private void fillGradientAlt(int x, int y, int fillWidth, int fillHeight) {
    fillGradient(x, y, fillWidth, fillHeight);
  }
  /**
   * The top half runs from the end colour to the start colour and the bottom half from the start
   * back to the end. The start and end fields are swapped for the first half and restored before
   * the second.
   */
  private void fillMirroredGradient(int x, int y, int fillWidth, int fillHeight) {

    //
    // SWAP START AND END COLOURS FOR THE FIRST HALF
    //
    int savedAlpha = fillRed;
    int savedGreen = fillGreen;
    int savedBackground = fillBlue;

    int savedBorder = fillEndRed;
    int savedHighlight = fillEndGreen;
    int savedShadow = fillEndBlue;

    fillRed = fillEndRed;
    fillGreen = fillEndGreen;
    fillBlue = fillEndBlue;
    fillEndRed = savedAlpha;
    fillEndGreen = savedGreen;
    fillEndBlue = savedBackground;
    red = fillRed;
    green = fillGreen;
    blue = fillBlue;
    computeColorSteps(fillHeight, true);

    for (int lineY = y; lineY < y + fillHeight / 2; lineY++) {
      graphics.setColor(red, green, blue);
      stepColor();
      graphics.drawLine(x, lineY, x + fillWidth - 1, lineY);
    }
    //
    // SECOND HALF
    //
    //
    // RESTORE VALUES
    //
    fillRed = savedAlpha;
    fillGreen = savedGreen;
    fillBlue = savedBackground;
    fillEndRed = savedBorder;
    fillEndGreen = savedHighlight;
    fillEndBlue = savedShadow;
    red = fillRed;
    green = fillGreen;
    blue = fillBlue;

    for (int lineY = y + fillHeight / 2; lineY < y + fillHeight; lineY++) {
      graphics.setColor(red, green, blue);
      stepColor();
      graphics.drawLine(x, lineY, x + fillWidth - 1, lineY);
    }
  }
  /**
   * Each box value of -1 or beyond the view falls back to the view. For example, with a view width
   * of 240, x 200 and width -1, regionWidth becomes 40. innerWidth also loses anchorOffset when an
   * anchor row is active.
   */
  private void computeBox(int[] items) {
    //
    // COMPUTE BOXES AND OFFSETS
    //
    blockLeft = items[6];
    if (blockLeft == -1 || blockLeft > viewWidth) {
      blockLeft = 0;
    }
    boxY = items[7];
    if (boxY == -1 || boxY > viewHeight) {
      boxY = 0;
    }
    regionHeight = items[8];
    if (regionHeight == -1 || regionHeight > viewHeight - boxY) {
      regionHeight = viewHeight - boxY;
    }
    regionWidth = items[9];
    if (regionWidth == -1 || regionWidth > viewWidth - blockLeft) {
      regionWidth = viewWidth - blockLeft;
    }
    innerWidth = regionWidth;
    if (anchorRow > -1 && currentRow != null && anchorOffset > -1) {
      innerWidth -= anchorOffset;
    }
    topEdge = boxY;
    bottomEdge = regionHeight + boxY;
  }
  /**
   * Scrolls horizontally so that the row is centred when it fits in the box.
   */
  private void computeScrollX(int[] items, int index) {

    if (items[index + 12] < regionWidth && items[index + 6] > regionWidth / 2 + items[index + 12] / 2) {
      regionScrollX = items[index + 6] - (regionWidth / 2 - items[index + 12] / 2);
    }
    else {
      regionScrollX = items[index + 6];
    }
  }
  /**
   * Vertical counterpart of computeScrollX, using the row height and the box height.
   */
  private void computeScrollY(int[] items, int index) {
    if (items[index + 11] < regionHeight && items[index + 7] > regionHeight / 2 + items[index + 11] / 2) {
      regionScrollY = items[index + 7] - (regionHeight / 2 - items[index + 11] / 2);
    }
    else {
      regionScrollY = items[index + 7];
    }
  }
  /** Checks if an item has a timer entry. */
  private static boolean hasTimer(int[] items) {
    boolean b = true;
    if (items[29] <= -1) {
      b = false;
    }
    return b;
  }
  /** Cancels the item's running timer and clears its entry. */
  private void cancelTimer(int[] items, int index) {

    // Runs only when the timer belongs to this index and its entry is marked running (entry 2
    // equals 1). It cancels the Timer, clears the Timer and PollTask slots in timerList and marks
    // the entry stopped.
    if (hasTimer(items) && items[30] == index) {
      int bufferIndex = findTimerIndex(items[29]);
      activeEntry = timerTable[bufferIndex];
      if (activeEntry[2] == 1) {
        if (activeEntry[8] > -1) {
          entryTimer = (Timer) timerList.elementAt(activeEntry[8]);
        }
        if (activeEntry[9] > -1) {
          entryTask = (PollTask) timerList.elementAt(activeEntry[9]);
        }
        entryTimer.cancel();

        entryTimer = null;
        entryTask = null;
        timerList.setElementAt(entryTimer, activeEntry[8]);
        timerList.setElementAt(entryTask, activeEntry[9]);
        activeEntry[2] = 0;
        activeEntry = null;
      }
    }
  }
  /**
   * Sets up a node's box; on the first pass paints its background, text and border,
   * then lays out the rows of its linked section.
   */
  private void renderNode(int[] items, boolean firstPass, boolean t3) {
    // Everything that paints is limited to the first pass; row layout below runs on every pass.
    entryLastSlot = 33;
    computeBox(items);
    layoutMode = items[12];
    // An item spacing of -1 means the default spacing of 2 pixels between flowed rows.
    if (items[14] == -1) {
      itemSpacing = 2;
    }
    else {
      itemSpacing = items[14];
    }
    if (firstPass) {
      resetColors();
      int tileIndex = -1;
      if (items[10] > -1) {
        tileIndex = findColorIndex(items[10]);
      }
      if (tileIndex != -1) {
        // The theme is applied in its focused form when this node is the focused one.
        if (items[1] == focusedId) {
          applyNodeStyle(tileIndex, true, anchored);
        }
        else {
          applyNodeStyle(tileIndex, false, anchored);
        }
      }
      //
      // FILL THE BACKGROUND
      //
      if (fillMode == 1) {
        boolean is = hasBorderStyle(tileIndex);
        fillBox(blockLeft, boxY, regionWidth, regionHeight, is);
      }
      else if (fillMode == 2) {
        fillGradient(blockLeft, boxY, regionWidth, regionHeight);
      }
      else if (fillMode == 3) {
        fillGradientAlt(blockLeft, boxY, regionWidth, regionHeight);
      }
      else if (fillMode == 4) {
        fillMirroredGradient(blockLeft, boxY, regionWidth, regionHeight);
      }
      //
      // SEE IF THE ITEM NEEDS TO SHIFT TO BE VISIBLE
      //
      if (hasPending(items)) {
        int index = -1;
        if (items[11] > -1) {
          index = findImageArrayIndex(items[11]);
        }
        if (index > -1) {
          // Scroll is decided from the row at cursorPos. It re-centres when the row runs past the
          // right or bottom edge, resets to zero when the row fits without scrolling, and aligns
          // to the row's start when the row is larger than the box.
          int row = cursorPos;
          if ((items[row + 6] + items[row + 12] - regionScrollX) >= regionWidth) {
            computeScrollX(items, row);
          }
          else if (items[row + 6] + items[row + 12] < regionWidth) {
            regionScrollX = 0;
          }
          else if (items[row + 12] >= regionWidth) {
            regionScrollX = items[row + 6];
          }
          else if (regionScrollX >= regionWidth && items[row + 6] < regionScrollX) {
            computeScrollX(items, row);
          }
          //
          // DO THE VERTICAL TEST
          //
          if ((items[row + 7] + items[row + 11] - regionScrollY) >= regionHeight) {
            computeScrollY(items, row);
          }
          else if (items[row + 7] + items[row + 11] < regionHeight) {
            regionScrollY = 0;
          }
          else if (items[row + 11] >= regionHeight) {
            regionScrollY = items[row + 7];
          }
          else if (regionScrollY >= regionHeight && items[row + 7] < regionScrollY) {
            computeScrollY(items, row);
          }
          //
          // NOW DISPLAY WITH OFFSET
          //
          drawImageArray(index, -regionScrollX, -regionScrollY, regionWidth, regionHeight);
        }
      }
      else {
        int index = -1;
        if (items[11] > -1) {
          index = findImageArrayIndex(items[11]);
        }
        if (index > -1) {
          drawImageArray(index, blockLeft, boxY, regionWidth, regionHeight);
        }
      }
      currentPageUid = items[1];
      // Focus moves to the id in entry 20; the previous id is kept in previousFocusedId, and currentDepth
      // is taken from the matching child's entry 4, or 0 when only a section matches.
      if (defaultFocusPending) {
        defaultFocusPending = false;
        previousFocusedId = focusedId;
        focusedId = items[20];
        int depth = 0;
        int tileId = items[20];
        int nodeId = items[1];
        int pageIndex;
        int cIndex = -1;
        if ((pageIndex = findPageIndex(nodeId)) >= 0) {
          if ((cIndex = findChild(tileId, pageIndex)) >= 0) {
            depth = items[cIndex + 4];
          }
          else if (findSectionIndex(tileId) >= 0) {
            depth = 0;
          }
        }
        currentDepth = depth;
      }
      //
      // DRAW THE BORDER
      //
      if (borderR > -1) {
        // Draws borderThickness nested outlines, each one pixel further in. A width of 2 gives
        // outlines inset by 0 and 1, and rows are then shifted in by 2.
        borderInset = borderThickness;
        if (borderThickness > -1) {
          graphics.setColor(borderR, borderG, borderB);
          for (int i = 0; i < borderThickness; i++) {
            graphics.drawRoundRect(blockLeft + i, boxY + i, regionWidth - 1 - (i << 1), regionHeight - 1 - (i << 1), 5, 5);
          }
        }
      }
      else {
        borderInset = 0;
      }
    }
    //
    // LAY OUT THE ROWS OF THE LINKED SECTION
    //
    int c = 0;
    boolean drawActual = true;
    if (hasSection(items)) {
      if ((c = findSectionIndex(items[4])) > -1) {
        sectionRow = sectionTable[c];
        // Rows are 40-int records; layout stops at the first record whose type is not 907.
        for (int rowStart = 0; rowStart < sectionRow.length && sectionRow[rowStart] == TYPE_TEMPLATE; rowStart += 40) {
          layoutRow(sectionRow, rowStart, drawActual);
        }
      }
    }
    // The anchor row's position is set once, from the space left between topEdge and bottomEdge,
    // and scrollBarPlaced prevents it from being set again.
    if (anchorRow > -1 && scrollBarPlaced == false) {
      setupScrollBar(anchorRow, (blockLeft + innerWidth), topEdge, (bottomEdge - topEdge), -1, 0, (eventSlot - 34) / 40);
      scrollBarPlaced = true;
    }
    entryLastSlot = 33;
  }

  private void scrollUp() {
    // Direction code 1 means up and 2 means down; it goes to search and, only in foundFocusable, to
    // moveFocusToFound.
    search(pageRow, 0, 1);
    if (foundFocusable) {
      moveFocusToFound(1);
    }
  }
  private void scrollDown() {
    search(pageRow, 0, 2);
    if (foundFocusable) {
      moveFocusToFound(2);
    }
  }

  private void exit() {
    // midlet starts null and must be assigned before exit is called, or the call throws
    // NullPointerException.
    midlet.notifyDestroyed();
  }

    /*
     * Lays out and runs a form held as integer record tables: section arrays made of 40-slot 907
     * records, and page arrays that start with a 34-slot 901 header followed by 40-slot 902 items.
     * layoutItems measures every record and derives text widths from borders and the body width. It
     * then stacks a page's linked section items at the top and bottom of its region and splits the
     * remaining items into screens, writing a screen index and a top into each record. executeOpcode
     * maps an action code to navigation, queued entries, URL opening, relayout or a state reset, and
     * most of its branches end in showPage. executeOpcode reads the current page id from
     * pageRow[1], so layoutItems puts the saved array back when it finishes.
     */
	/**
	 * Runs the action whose index is stored in the given slot; -1 means no action.
	 */
	private void applyRotationAt(int[] block, int base, int field) {
		if (block[base + field] > -1) {
			setRotation(block[base + field]);
		}
	}

	// Records: 907 = section item (40 slots), 901 = page header (34 slots), 902 = page item (40 slots).
	protected final void layoutItems() {
		// Save the current page array:
		final int[] savedPageRow = pageRow;

		// Sizes are refreshed first because every width and height clamp below reads viewWidth and
		// viewHeight.
		updateSize();

		// Measure all section items:
		entryLastSlot = 39;
		for (int i = 0; i < sectionTable.length && i < templateGroupCount; i++) {
			sectionRow = sectionTable[i];

			// Section arrays hold only 40-slot 907 records, so the first other value marks the end
			// of the used part.
			for (int c = 0; c < sectionRow.length; c += 40) {
				blockStart = c;
				if (sectionRow[blockStart] != TYPE_TEMPLATE) {
					break;
				}
				// Slot 11 receives the measured height, which the placement passes below read as
				// the item height.
				final int cellLeft = measureSlot(sectionRow, blockStart);
				sectionTable[i][blockStart + 11] = cellLeft;
			}
		}

		// Measure all page items:
		entryLastSlot = 33;
		for (int i = 0; i < pageTable.length && i < pageRowCount; i++) {
			pageRow = pageTable[i];
			if (!hasPending(pageRow)) {
				// The step depends on the record just read: a 901 header sets 33, so the next
				// record is 34 slots on, and a 902 item sets 39, so it is 40 slots on.
				for (int c = 0; c < pageRow.length; c += entryLastSlot + 1) {
					if (pageRow[c] == TYPE_FORM) {
						entryLastSlot = 33;
					} else {
						if (pageRow[c] != TYPE_ITEM) {
							break;
						}
						entryLastSlot = 39;
						final int imageTop = measureSlot(pageRow, c);
						pageTable[i][c + 11] = imageTop;
					}
				}
			}
		}

		// The header and footer caches are emptied because the new measurements make earlier
		// cached sizes stale.
		clearArray(lineSpans);
		clearArray(lineSpanIndex);
		lineSpanIndexUsed = 0;
		lineSpansUsed = 0;

		// Calculate the text of all section items:
		entryLastSlot = 39;
		for (int i = 0; i < sectionTable.length && i < templateGroupCount; i++) {
			sectionRow = sectionTable[i];

			for (int c = 0; c < sectionRow.length; c += 40) {
				blockStart = c;
				if (sectionRow[blockStart] != TYPE_TEMPLATE) {
					break;
				}
				// Slot 12 holds a fixed text width; -1 means the width is derived from the border
				// and the view width.
				textWidth = sectionRow[blockStart + 12];
				if (textWidth == -1) {
					// Determine if the border is on:
					int colorIndex;
					// Slot 8 selects a color entry whose slot 16 is the border width, with -1
					// meaning no border. If no entry is found, borderThickness keeps the value from
					// the previous item.
					if ((colorIndex = findColorIndex(sectionRow[blockStart + 8])) > -1) {
						if (colorTable[colorIndex][16] == -1) {
							borderThickness = 0;
						} else {
							borderThickness = colorTable[colorIndex][16];
						}
					}

					if (borderThickness <= 0) {
						textWidth = viewWidth - 6;
					} else {
						// A border is taken off both sides, e.g. viewWidth 176 with border 2 gives
						// 172; without a border a fixed 6 is taken off instead.
						textWidth = viewWidth - (borderThickness << 1);
					}
				}

				computeLayout(sectionRow, blockStart);
			}
		}

		// Calculate the text of all page items:
		entryLastSlot = 33;
		for (int i = 0; i < pageTable.length && i < pageRowCount; i++) {
			pageRow = pageTable[i];
			if (!hasPending(pageRow)) {
				for (int c = 0; c < pageRow.length; c += entryLastSlot + 1) {
					if (pageRow[c] == TYPE_FORM) {
						entryLastSlot = 33;

						// Body left edge and width of the page:
						blockLeft = pageRow[6];
						if (blockLeft == -1 || blockLeft > viewWidth) {
							blockLeft = 0;
						}
						regionWidth = pageRow[9];
						if (regionWidth == -1 || regionWidth > viewWidth - blockLeft) {
							regionWidth = viewWidth - blockLeft;
						}
					} else {
						if (pageRow[c] != TYPE_ITEM) {
							break;
						}
						entryLastSlot = 39;
						textWidth = pageRow[c + 12];
						if (textWidth == -1) {
							// Determine if the border is on:
							int colorIndex;
							if ((colorIndex = findColorIndex(pageRow[c + 8])) > -1) {
								if (colorTable[colorIndex][16] == -1) {
									borderThickness = 0;
								} else {
									borderThickness = colorTable[colorIndex][16];
								}
							}

							if (borderThickness <= 0) {
								textWidth = regionWidth - 6;
							} else {
								// Page items also lose 6 on top of the border, e.g. regionWidth 170
								// with border 1 gives 170 - 2 - 6 = 162.
								textWidth = regionWidth - (borderThickness << 1) - 6;
							}
						}

						computeLayout(pageRow, c);
					}
				}
			}
		}

		// Place the items of every page and split them into screens:
		if (pageTable != null) {
			for (int i = 0; i < pageTable.length && i < pageRowCount; i++) {
				pageRow = pageTable[i];
				if (pageRow != null && !hasPending(pageRow)) {
					// The header's slots 7 and 8 give the region top and height, clamped to the
					// view; e.g. top 20 and height -1 on a 200-high view give a region from 20 to
					// 200.
					boxY = pageRow[7];
					if (boxY == -1 || boxY > viewHeight) {
						boxY = 0;
					}
					regionHeight = pageRow[8];
					if (regionHeight == -1 || regionHeight > viewHeight - boxY) {
						regionHeight = viewHeight - boxY;
					}
					bottomEdge = regionHeight + boxY;
					itemSpacing = 2;
					if (pageRow[14] > -1) {
						itemSpacing = pageRow[14];
					}

					int available;
					// When the page names a section in slot 4, that section's items take space at
					// the region edges before the page items are split.
					if (hasSection(pageRow)) {
						final int sectionIndex;
						if ((sectionIndex = findSectionIndex(pageRow[4])) > -1) {
							sectionRow = sectionTable[sectionIndex];

							// Stack the section items at the top and bottom of the region:
							final int[] lines = sectionRow;
							final int spacing = itemSpacing;
							int top = boxY;
							int bottom = bottomEdge;
							int used = 0;
							entryLastSlot = 39;
							for (int k = 0; k < lines.length && lines[k] == TYPE_TEMPLATE; k += entryLastSlot + 1) {
								// Slot 3 places a section item: 0 or 1 stacks it downward from the
								// top, and 2 (second loop) stacks it upward from the bottom.
								if (lines[k + 3] == 1 || lines[k + 3] == 0) {
									// A record with a set top, a set height and slot 13 equal to 8
									// starts a group; the whole run up to findEnd is skipped and
									// counts as a single gap, and only while the edge
									// is still inside the group limit.
									if (lines[k + 7] > -1 && lines[k + 11] > -1 && lines[k + 13] == 8) {
										final int end;
										if ((end = findEnd(lines, k, lines[k + 3])) >= 0) {
											k = end - 40;
										}
										if (top < runBottom) {
											top += spacing + runHeight;
											used = used + spacing + runHeight;
										}
									} else {
										lines[k + 7] = top;
										// The top advances by the item height plus spacing, e.g.
										// top 0, height 20 and spacing 2 put the next item at 22.
										top += lines[k + 11] + spacing;
										if (lines[k + 11] > -1) {
											used = used + spacing + lines[k + 11];
										}
									}
								}
							}
							// The scan starts at the last 40-slot block and works backward, so the
							// final item sits lowest.
							for (int k = lines.length - 40; k >= 0; k -= 40) {
								if (lines[k] == TYPE_TEMPLATE && lines[k + 3] == 2) {
									if (lines[k + 7] > -1 && lines[k + 11] > -1 && lines[k + 13] == 8) {
										final int end;
										if ((end = findEnd(lines, k, 2)) >= 0) {
											k = end + 40;
										}
										if (bottom > runTop) {
											used = used + spacing + runHeight;
											bottom = bottom - runHeight - spacing;
										}
									} else {
										// A bottom item ends at the current bottom: bottom 200 and
										// height 30 give top 170, and the next bottom is 168 with
										// spacing 2.
										final int itemTop = bottom - lines[k + 11];
										lines[k + 7] = itemTop;
										bottom = itemTop - spacing;
										if (lines[k + 11] > -1) {
											used = used + spacing + lines[k + 11];
										}
									}
								}
							}
							// The page items get only the space left between the stacked section
							// items; in the examples above that is 168 - 22 = 146.
							boxY = top;
							bottomEdge = bottom;
						}
						available = bottomEdge - boxY;
					} else {
						available = bottomEdge - boxY;
						sectionRow = null;
					}

					// Split the page items into screens of the available height:
					int start = 34;
					int screen = 0;
					while (start > 0) {
						int used = 0;
						int next = 0;
						int fits = 1;
						int placed = 0;
						int status = 0;
						int k;
						// A screen takes consecutive 902 records until the used height reaches the
						// limit, a non-902 record appears, or an item cannot be placed at all.
						for (k = start; k < pageRow.length && used < available && pageRow[k] == TYPE_ITEM && status == 0; k += 40) {
							int end;
							if (pageRow[k + 7] > -1 && pageRow[k + 11] > -1 && pageRow[k + 13] == 8
									&& (end = findEnd(pageRow, k, pageRow[k + 3])) >= 0) {
								// A group is kept whole: either every record up to findEnd gets
								// this screen index, or none does.
								if ((used = used + runHeight + itemSpacing) <= available) {
									for (int m = k; m < end; m += 40) {
										pageRow[m + 4] = screen;
									}
									fits = 1;
								} else {
									fits = 0;
								}
								k = end - 40;
							} else {
								int height = 0;
								if (k + 11 < pageRow.length && pageRow[k + 11] > -1) {
									height = pageRow[k + 11];
								}
								// The item top is relative to the narrowed region top, so the
								// first item on each screen starts at boxY.
								final int itemTop = boxY + used;
								if ((used = used + height + itemSpacing) <= available) {
									pageRow[k + 4] = screen;
									pageRow[k + 7] = itemTop;
									fits = 1;
								} else {
									fits = 0;
									// Only an item that is first on its screen may be cut; a later
									// item that does not fit is left to start the next screen.
									if (placed == 0) {
										// Cut a multi-line item down to the lines that fit:
										if (pageRow[k + 20] >= 2) {
											// Slot 20 is a line count. With a limit of 50, height
											// 36 over 3 lines (12 each) and spacing 2, the loop
											// below keeps 3 lines and sets the height to 56 - 14 =
											// 42.
											final int lineHeight = height / pageRow[k + 20];
											int lineCount = 0;
											used = 0;
											if (lineHeight < available) {
												used = lineHeight + itemSpacing;
												while (used <= available) {
													used = used + lineHeight + itemSpacing;
													lineCount++;
												}
												pageRow[k + 20] = lineCount;
												pageRow[k + 11] = used - lineHeight - itemSpacing;
												pageRow[k + 4] = screen;
												pageRow[k + 7] = itemTop;
												fits = 1;
											} else {
												// A single line taller than the whole screen cannot
												// be placed, so paging of this page stops.
												status = -1;
											}
										} else {
											status = -1;
										}
									}
								}
								// next records the last item examined, so an item that did not fit
								// becomes the first one of the next screen.
								next = k;
								placed = 1;
							}
						}
						// Paging is finished when the last examined item fitted and the records
						// have run out or changed type.
						if (k >= pageRow.length) {
							if (fits == 1) {
								next = -1;
							}
						} else if (pageRow[k] != TYPE_ITEM && fits == 1) {
							next = -1;
						}
						if (status == -1) {
							next = -1;
						} else if (next == start && used >= available) {
							next += 40;
						}
						start = next;
						screen++;
					}
					pageRow[2] = screen;
					pageTable[i] = pageRow;
				}
			}
		}

		// Restore the saved page array:
		pageRow = savedPageRow;
	}

	/**
	 * The flag is set before the sound plays; the sound uses the display field, which must be set.
	 */
	private void playWarningSound() {
		skipNextRepaint = true;
		AlertType.WARNING.playSound(display);
	}

	private void handleSelection(int uid) {
		// Uids are grouped by thousands, so an item uid maps to its page uid: 12034 gives 12000.
		final int pageUid = (uid / 1000) * 1000;
		int pageRowIndex;
		if ((pageRowIndex = findPageIndex(pageUid)) > -1) {
			// Selecting something on another page restores that page's state; on the current page
			// the focus moves to the child instead.
			if (pageUid != currentPageUid) {
				queuePageSwitch(pageRowIndex, uid);
				return;
			}
			int index;
			if ((index = findChild(uid, pageRowIndex)) > -1) {
				navigateTo(index, 0);
				return;
			}
		} else {
			// A uid that matches no page is looked up as a section entry and run through
			// focusSectionEntry.
			int index;
			if ((index = findSectionIndex(uid)) > -1) {
				sectionRow = sectionTable[index];
				focusSectionEntryByUid(uid);
			}
		}
	}

	/**
	 * Dispatches the opcode stored at base + opField, using the value at base + argField as its
	 * argument; it returns false only for an unknown opcode.
	 */
	private boolean executeOpcode(int[] block, int base, int opField, int argField) {
		boolean isProcessed = true;
		if (block[base + opField] == 0) {
			playWarningSound();
		} else if (block[base + opField] == 1) {
			// The argument is reduced to its page uid so it can be compared with the page of the
			// entry queued for the current page.
			final int nextForm = (block[base + argField] / 1000) * 1000;
			int th;
			// Looks for a "7" entry recorded for the current page. A 907 entry is always deleted,
			// while a 901/902 entry is deleted only when its page is the target, so returning to
			// the target does not leave a stale entry.
			if ((th = indexOfCommand(pageRow[1], TYPE_FORM, -1, -1, -1, "7", 1, 1, -1)) > -1) {
				if (actionTable[0][th + 5] != TYPE_FORM && actionTable[0][th + 5] != TYPE_ITEM) {
					if (actionTable[0][th + 5] == TYPE_TEMPLATE) {
						markDeleted(th);
					}
				} else {
					returnPageUid = actionTable[0][th + 4];
					returnPageUid /= 1000;
					returnPageUid *= 1000;
					if (returnPageUid == nextForm) {
						markDeleted(th);
					}
				}
			} else {
				returnPageUid = currentPageUid;
			}
			// The new "7" entry is tagged with the current page when focus is on a section,
			// otherwise with this record's id (slot 1) and type (slot 0).
			if (focusIsSection) {
				enqueue(block[base + argField], TYPE_FORM, pageRow[1], TYPE_FORM, -1, "7", 1, 1);
			} else {
				enqueue(block[base + argField], TYPE_FORM, block[base + 1], block[base], -1, "7", 1, 1);
			}
			showPage(block[base + argField]);
		} else if (block[base + opField] == 2) {
			// Opcode 2 returns to the page of the queued entry and removes that entry. Without an
			// entry it falls back to defaultFormUid, which is -1 until opcode 12 sets it.
			int th;
			if ((th = indexOfCommand(pageRow[1], TYPE_FORM, -1, -1, -1, "7", 1, 1, -1)) > -1) {
				if (actionTable[0][th + 5] != TYPE_FORM && actionTable[0][th + 5] != TYPE_ITEM) {
					if (actionTable[0][th + 5] == TYPE_TEMPLATE) {
						markDeleted(th);
						returnPageUid = currentPageUid;
					}
				} else {
					returnPageUid = actionTable[0][th + 4];
					returnPageUid /= 1000;
					returnPageUid *= 1000;
					markDeleted(th);
				}
			} else {
				returnPageUid = defaultFormUid;
			}
			showPage(returnPageUid);
		} else if (block[base + opField] == 327) {
			if (block[base + argField] > -1) {
				handleSelection(block[base + argField]);
			}
		} else if (block[base + opField] != 3 && block[base + opField] != 4) {
			if (block[base + opField] == 8) {
				final int nextForm = (block[base + argField] / 1000) * 1000;
				int th;
				if ((th = indexOfCommand(pageRow[1], TYPE_FORM, -1, -1, -1, "7", 1, 1, -1)) > -1) {
					if (actionTable[0][th + 5] != TYPE_FORM && actionTable[0][th + 5] != TYPE_ITEM) {
						if (actionTable[0][th + 5] == TYPE_TEMPLATE) {
							markDeleted(th);
						}
					} else {
						returnPageUid = actionTable[0][th + 4];
						returnPageUid /= 1000;
						returnPageUid *= 1000;
						if (returnPageUid == nextForm) {
							markDeleted(th);
						}
					}
				} else {
					returnPageUid = currentPageUid;
				}
				enqueue(block[base + argField], TYPE_FORM, block[base + 1], block[base], -1, "7", 1, 1);
				if (block[base + 7] > -1) {
					int first = block[base + 7];
					int second = -1;
					// A stored top in the lower half of the view is split: slot 7 gets 20 and slot
					// 8 gets the top. For example, with viewHeight 200, top 130 queues 20 for slot
					// 7 and 130 for slot 8.
					if (first > viewHeight / 2) {
						second = first;
						first = 20;
					}
					enqueue(block[base + argField], TYPE_FORM, block[base + 1], block[base], 0,
							"6&|" + String.valueOf(7) + "&|" + String.valueOf(first), 2, 1);
					if (second > -1) {
						enqueue(block[base + argField], TYPE_FORM, block[base + 1], block[base], 0,
								"6&|" + String.valueOf(8) + "&|" + String.valueOf(second), 2, 1);
					}
					enqueue(block[base + argField], TYPE_FORM, block[base + 1], block[base], 0, "9", 2, 1);
				}
				showPage(block[base + argField]);
			} else if (block[base + opField] == 5) {
				// Opcode 5 clears the queued entry like opcode 1 but queues nothing new; when no
				// entry exists, returnPageUid is left unchanged.
				final int nextForm = (block[base + argField] / 1000) * 1000;
				int th;
				if ((th = indexOfCommand(pageRow[1], TYPE_FORM, -1, -1, -1, "7", 1, 1, -1)) > -1) {
					if (actionTable[0][th + 5] != TYPE_FORM && actionTable[0][th + 5] != TYPE_ITEM) {
						if (actionTable[0][th + 5] == TYPE_TEMPLATE) {
							markDeleted(th);
						}
					} else {
						returnPageUid = actionTable[0][th + 4];
						returnPageUid /= 1000;
						returnPageUid *= 1000;
						if (returnPageUid == nextForm) {
							markDeleted(th);
						}
					}
				}
				showPage(block[base + argField]);
			} else if (block[base + opField] == 55) {
				exit();
			} else if (block[base + opField] == 66) {
				String urlText;
				// The argument indexes the strings table, and the URL text is handed to the
				// platform before the application exits.
				if (block[base + argField] > -1 && strings[block[base + argField]] != null) {
					urlText = strings[block[base + argField]].toString();
					// Open the URL:
					try {
						midlet.platformRequest(urlText);
						exit();
					} catch (ConnectionNotFoundException e) {
						// As for a failed fetch, the latch makes paint show the dialog, and keypad 9
						// exits from it.
						errorDialogOpen = true;
						errorShown = true;
						showDialog(commErrorPrefix, continuePrompt, exitPrompt);
					}
				}
			} else if (block[base + opField] == 9) {
				layoutItems();
			} else if (block[base + opField] == 12) {
				// Set the default page:
				if (block[base + argField] > -1) {
					defaultFormUid = block[base + argField];
				}
			} else if (block[base + opField] == 875) {
				String listenerUrlText;
				if (block[base + argField] > -1 && strings[block[base + argField]] != null) {
					listenerUrlText = strings[block[base + argField]].toString();
					setListenerUrl(listenerUrlText);
				}
			} else if (block[base + opField] == 768) {
				applyRotationAt(block, base, argField);
			} else if (block[base + opField] == 769) {
				// Opcodes 769 and 770 differ only in their first step. Both then drop the cached
				// screen image, rebuild and repaint the current page so it matches the new sizes.
				applyRotationAt(block, base, argField);
				updateSize();
				backImage = null;
				ensureBuffer();
				forceFullRender = true;
				showPage(currentPageUid);
			} else if (block[base + opField] == 770) {
				rotate();
				updateSize();
				backImage = null;
				ensureBuffer();
				forceFullRender = true;
				showPage(currentPageUid);
			} else if (block[base + opField] == 526) {
				if (block[base + argField] > -1) {
					setLanguage(block[base + argField]);
				}
			} else {
				isProcessed = false;
			}
		} else {
			// Opcodes 3 and 4 go to the page of the argument; a "7" entry is added only if the
			// queued entry does not already belong to that page.
			final int nextForm = (block[base + argField] / 1000) * 1000;
			int th;
			if ((th = indexOfCommand(pageRow[1], TYPE_FORM, -1, -1, -1, "7", 1, 1, -1)) > -1) {
				if (actionTable[0][th + 5] == TYPE_FORM || actionTable[0][th + 5] == TYPE_ITEM) {
					returnPageUid = actionTable[0][th + 4];
					returnPageUid /= 1000;
					returnPageUid *= 1000;
					if (returnPageUid == nextForm) {
						markDeleted(th);
					}
				} else if (actionTable[0][th + 5] == TYPE_TEMPLATE) {
					markDeleted(th);
					returnPageUid = currentPageUid;
				}
			} else {
				returnPageUid = currentPageUid;
			}
			if (returnPageUid != nextForm) {
				if (focusIsSection) {
					enqueue(nextForm, TYPE_FORM, pageRow[1], TYPE_FORM, -1, "7", 1, 1);
				} else {
					enqueue(nextForm, TYPE_FORM, block[base + 1], block[base], -1, "7", 1, 1);
				}
			}
			// Opcode 3 also queues the text from slot 18, and both opcodes queue the text from
			// slot 39 when present. Each string is built from "6", the slot number and the text,
			// joined by "&|".
			if (block[base + opField] == 3 && block[base + 18] > -1 && strings[block[base + 18]] != null) {
				enqueue(block[base + argField], TYPE_ITEM, block[base + 1], block[base], 0,
						"6&|" + String.valueOf(18) + "&|" + strings[block[base + 18]], 2, 1);
			}
			if (block[base + 39] > -1 && strings[block[base + 39]] != null) {
				enqueue(block[base + argField], TYPE_ITEM, block[base + 1], block[base], 0,
						"6&|" + String.valueOf(39) + "&|" + strings[block[base + 39]], 2, 1);
			}
			showPage(nextForm);
		}
		return isProcessed;
	}

    /*
     * Walks a cursor through two slot tables, pageRow and sectionRow, as a small state machine with
     * states 901, 902 and 907, then acts on where it lands. search sets the state from the slot at the
     * given start and saves that starting state in the range fields. It then steps in the direction
     * chosen by mode until it reaches a flagged slot. It returns 0 on success, and -1 when the state
     * is unknown, the position goes negative or a slot pair repeats, restoring the saved state in the
     * last two cases. findVisitedPair backs the repeat check by scanning the pairs that search records in
     * visitedPairs. moveFocusToFound compares the live state with the saved one and either warns or
     * dispatches on the state.
     */
	/**
	 * Only warns when the live state, position and array still equal the snapshot search saved,
	 * for example after a failed search restored it; the array test is by reference. Otherwise 907
	 * pushes the position as a subroutine, and 901 or 902 navigate to it with offset; other states
	 * do nothing.
	 */
	private void moveFocusToFound(int offset) {
		if ( savedState == this.currentState && savedPosition == this.position &&
				this.savedPath == this.currentPath ) {
			this.playWarningSound();
			return;
		}
		if ( this.currentState == TYPE_TEMPLATE )
			this.focusSectionEntry(this.position);
		else if ( this.currentState == TYPE_ITEM || this.currentState == TYPE_FORM )
			this.navigateTo(this.position, offset);
	}
	private int search(int[] values, int start, int mode) {
		this.visitedPairs = new Vector();
		int result = 0;
		this.position = start;
		this.currentPath = values;
		// The start slot's value chooses the initial state; for 907 the depth comes from
		// values[start + 3], so the array must reach that far.
		if ( values[start] == TYPE_FORM ) {
			this.currentState = TYPE_FORM;
			this.depth = 0;
			this.foundFocusable = this.isFlagSet(values, start);
			// Modes 1 and 2 pick different steps. Any other mode gets the mode 2 step here but
			// makes no move in the loop, so the first pass records the start slot and the second
			// finds it again, returning -1.
			switch ( mode ) {
			case 1: this.actionSlot = 21;
				break;
			case 2: this.actionSlot = 23;
				break;
			default: this.actionSlot = 23;
			}
		}
		else if ( values[start] == TYPE_ITEM ) {
			this.currentState = TYPE_ITEM;
			this.depth = 0;
			this.foundFocusable = this.isFlagSet(values, start);
			switch ( mode ) {
			case 1: this.actionSlot = 28;
				break;
			case 2: this.actionSlot = 30;
				break;
			default: this.actionSlot = 30;
			}
		}
		else if ( values[start] == TYPE_TEMPLATE ) {
			this.currentState = TYPE_TEMPLATE;
			this.depth = values[start + 3];
			this.foundFocusable = this.isFlagSet(values, start);
			switch ( mode ) {
			case 1: this.actionSlot = 28;
				break;
			case 2: this.actionSlot = 30;
				break;
			default: this.actionSlot = 30;
			}
		}
		else
			result = -1;
		// Remember the starting state so it can be restored when no new slot is reached.
		this.savedState = this.currentState;
		this.savedDepth = this.depth;
		this.savedActionSlot = this.actionSlot;
		this.savedPosition = this.position;
		this.savedFoundFocusable = this.foundFocusable;
		this.savedPath = this.currentPath;
		// Cleared so the loop runs at least once even when the start slot is flagged; that flag is
		// kept in savedFoundFocusable.
		this.foundFocusable = false;
		// Step until a flagged slot is reached or a slot repeats.
		while ( !this.foundFocusable && result == 0 ) {
			// slotRow and pos describe the slot before this step; the helpers below measure from it.
			int[] slotRow = this.currentPath;
			int pos = this.position;
			_block:
			{
				this.foundFocusable = false;
				switch ( this.currentState ) {
				case TYPE_FORM: {
					if ( mode == 2 ) {
						// Moving forward from 901 with a target tries the first depth-1 entry of
						// sectionRow, then the next pageRow slot, and otherwise falls back to the
						// snapshot. Without a target only the next pageRow slot is tried.
						if ( this.hasSection(slotRow) ) {
							int slot = this.findColumnOf(-1, 1);
							if ( slot >= 0 ) {
								this.position = slot;
								this.currentPath = this.sectionRow;
								this.currentState = TYPE_TEMPLATE;
								this.depth = 1;
								this.actionSlot = 30;
								this.foundFocusable = this.isFlagSet(this.sectionRow, slot);
								break _block;
							}
							int level = this.nextSibling(pos);
							if ( level >= 0 ) {
								this.position = level;
								this.currentPath = this.pageRow;
								this.currentState = TYPE_ITEM;
								this.depth = 0;
								this.actionSlot = 30;
								this.foundFocusable = this.isFlagSet(this.pageRow, level);
								break _block;
							}
							// Falling back puts the walk on the start slot again; if that slot was
							// flagged the loop ends there with 0, otherwise the next step starts
							// from it.
							this.position = this.savedPosition;
							this.currentPath = this.savedPath;
							this.currentState = this.savedState;
							this.depth = this.savedDepth;
							this.actionSlot = this.savedActionSlot;
							this.foundFocusable = this.savedFoundFocusable;
							break _block;
						}
						int level = this.nextSibling(pos);
						if ( level > 0 ) {
							this.position = level;
							this.currentPath = this.pageRow;
							this.currentState = TYPE_ITEM;
							this.depth = 0;
							this.actionSlot = 30;
							this.foundFocusable = this.isFlagSet(this.pageRow, level);
							break _block;
						}
						this.position = this.savedPosition;
						this.currentPath = this.savedPath;
						this.currentState = this.savedState;
						this.depth = this.savedDepth;
						this.actionSlot = this.savedActionSlot;
						this.foundFocusable = this.savedFoundFocusable;
						break _block;
					}
					// Moving back from 901 first tries the previous pageRow block before
					// cursorPos. With a target it then tries the depth-2 and depth-1 sectionRow
					// entries searched back from the end, then the end-of-block slot, and otherwise
					// the snapshot.
					if ( mode == 1 ) {
						int level = this.findPreviousBlock(this.cursorPos);
						if ( level >= 0 ) {
							this.position = level;
							this.currentPath = this.pageRow;
							this.currentState = TYPE_ITEM;
							this.depth = 0;
							this.actionSlot = 28;
							this.foundFocusable = this.isFlagSet(this.pageRow, level);
							break _block;
						}
						if ( this.hasSection(slotRow) ) {
							int blockStart = this.findIndexOf(this.sectionRow.length, 2);
							if ( blockStart >= 0 ) {
								this.position = blockStart;
								this.currentPath = this.sectionRow;
								this.currentState = TYPE_TEMPLATE;
								this.depth = 2;
								this.actionSlot = 28;
								this.foundFocusable = this.isFlagSet(this.sectionRow, blockStart);
								break _block;
							}
							int column = this.findIndexOf(this.sectionRow.length, 1);
							if ( column >= 0 ) {
								this.position = column;
								this.currentPath = this.sectionRow;
								this.currentState = TYPE_TEMPLATE;
								this.depth = 1;
								this.actionSlot = 28;
								this.foundFocusable = this.isFlagSet(this.sectionRow, column);
								break _block;
							}
							int end = this.findEndOfBlock();
							if ( end >= 0 ) {
								this.position = end;
								this.currentPath = this.pageRow;
								this.currentState = TYPE_ITEM;
								this.depth = 0;
								this.actionSlot = 28;
								this.foundFocusable = this.isFlagSet(this.pageRow, end);
								break _block;
							}
							this.position = this.savedPosition;
							this.currentPath = this.savedPath;
							this.currentState = this.savedState;
							this.depth = this.savedDepth;
							this.actionSlot = this.savedActionSlot;
							this.foundFocusable = this.savedFoundFocusable;
							break _block;
						}
						// Without a target nothing moves, so the same slot is recorded twice and
						// the search ends with -1, at the latest on the next pass.
						break _block;
					}
					break _block;
				}
				// Going forward from 902 takes the next sibling directly when isSameDepth holds or
				// there is no target. Otherwise the walk detours into depth-2 sectionRow and keeps
				// the sibling in pendingIndex so the 907 branch can return to it.
				case TYPE_ITEM: {
					if ( mode == 2 ) {
						int level = this.nextSibling(pos);
						if ( level >= 0 ) {
							if ( this.isSameDepth(pos, level) || !this.hasSection(slotRow) ) {
								this.position = level;
								this.currentPath = this.pageRow;
								this.currentState = TYPE_ITEM;
								this.depth = 0;
								this.actionSlot = 30;
								this.foundFocusable = this.isFlagSet(this.pageRow, level);
								break _block;
							}
							int slot = this.findColumnOf(-1, 2);
							if ( slot >= 0 ) {
								this.pendingIndex = level;
								this.position = slot;
								this.currentPath = this.sectionRow;
								this.currentState = TYPE_TEMPLATE;
								this.depth = 2;
								this.actionSlot = 30;
								this.foundFocusable = this.isFlagSet(this.sectionRow, slot);
								break _block;
							}
							this.position = level;
							this.currentPath = this.pageRow;
							this.currentState = TYPE_ITEM;
							this.depth = 0;
							this.actionSlot = 30;
							this.foundFocusable = this.isFlagSet(this.pageRow, level);
							break _block;
						}
						// With no next sibling, a target leads into depth-2 sectionRow; otherwise
						// the walk wraps to slot 0 in state 901.
						if ( this.hasSection(slotRow) ) {
							int slot = this.findColumnOf(-1, 2);
							if ( slot >= 0 ) {
								this.position = slot;
								this.currentPath = this.sectionRow;
								this.currentState = TYPE_TEMPLATE;
								this.depth = 2;
								this.actionSlot = 30;
								this.foundFocusable = this.isFlagSet(this.sectionRow, slot);
								break _block;
							}
							this.position = 0;
							this.currentPath = this.pageRow;
							this.currentState = TYPE_FORM;
							this.depth = 0;
							this.actionSlot = 23;
							this.foundFocusable = this.isFlagSet(this.pageRow, 0);
							break _block;
						}
						this.position = 0;
						this.currentPath = this.pageRow;
						this.currentState = TYPE_FORM;
						this.depth = 0;
						this.actionSlot = 23;
						this.foundFocusable = this.isFlagSet(this.pageRow, 0);
						break _block;
					}
					// Backward mirror using findPreviousBlock and depth 1. pendingIndex is set
					// before the sectionRow lookup, so it stays set even when no entry is found.
					if ( mode == 1 ) {
						int previousBlock = this.findPreviousBlock(pos);
						if ( previousBlock >= 0 ) {
							if ( this.isSameDepth(pos, previousBlock) || !this.hasSection(slotRow) ) {
								this.position = previousBlock;
								this.currentPath = this.pageRow;
								this.currentState = TYPE_ITEM;
								this.depth = 0;
								this.actionSlot = 28;
								this.foundFocusable = this.isFlagSet(this.pageRow, previousBlock);
								break _block;
							}
							this.pendingIndex = previousBlock;
							int slot = this.findColumnOf(-1, 1);
							if ( slot >= 0 ) {
								this.position = slot;
								this.currentPath = this.sectionRow;
								this.currentState = TYPE_TEMPLATE;
								this.depth = 1;
								this.actionSlot = 28;
								this.foundFocusable = this.isFlagSet(this.sectionRow, slot);
								break _block;
							}
							this.position = previousBlock;
							this.currentPath = this.pageRow;
							this.currentState = TYPE_ITEM;
							this.depth = 0;
							this.actionSlot = 28;
							this.foundFocusable = this.isFlagSet(this.pageRow, previousBlock);
							break _block;
						}
						if ( this.hasSection(slotRow) ) {
							int slot = this.findColumnOf(-1, 1);
							if ( slot >= 0 ) {
								this.position = slot;
								this.currentPath = this.sectionRow;
								this.currentState = TYPE_TEMPLATE;
								this.depth = 1;
								this.actionSlot = 28;
								this.foundFocusable = this.isFlagSet(this.sectionRow, slot);
								break _block;
							}
							// If findEndOfBlock returns a negative index, the pos >= 0 test below
							// ends the search with -1.
							int endIdx = this.findEndOfBlock();
							this.position = endIdx;
							this.currentPath = this.pageRow;
							this.currentState = TYPE_ITEM;
							this.depth = 0;
							this.actionSlot = 28;
							this.foundFocusable = this.isFlagSet(this.pageRow, endIdx);
							break _block;
						}
						int endIdx = this.findEndOfBlock();
						this.position = endIdx;
						this.currentPath = this.pageRow;
						this.currentState = TYPE_ITEM;
						this.depth = 0;
						this.actionSlot = 28;
						this.foundFocusable = this.isFlagSet(this.pageRow, endIdx);
						break _block;
					}
					break _block;
				}
				// Forward in 907 first tries the next sectionRow entry at the same depth after pos.
				case TYPE_TEMPLATE: {
					if ( mode == 2 ) {
						int level = this.findColumnOf(pos, this.depth);
						if ( level >= 0 ) {
							this.position = level;
							this.currentPath = this.sectionRow;
							this.currentState = TYPE_TEMPLATE;
							this.actionSlot = 30;
							this.foundFocusable = this.isFlagSet(this.sectionRow, level);
							break _block;
						}
						// Leaving depth 1 prefers cursorPos itself when it is positive, then
						// depth-2 sectionRow, then the next sibling, and otherwise wraps to slot 0
						// in 901.
						if ( this.depth == 1 ) {
							level = this.cursorPos > 0 ? this.cursorPos : this.nextSibling(this.cursorPos);
							if ( level >= 0 ) {
								this.position = level;
								this.currentPath = this.pageRow;
								this.currentState = TYPE_ITEM;
								this.depth = 0;
								this.actionSlot = 30;
								this.foundFocusable = this.isFlagSet(this.pageRow, level);
								break _block;
							}
							int slot = this.findColumnOf(pos, 2);
							if ( slot >= 0 ) {
								this.position = slot;
								this.currentPath = this.sectionRow;
								this.currentState = TYPE_TEMPLATE;
								this.depth = 2;
								this.actionSlot = 30;
								this.foundFocusable = this.isFlagSet(this.sectionRow, slot);
								break _block;
							}
							level = this.nextSibling(this.cursorPos);
							if ( level >= 0 ) {
								this.position = level;
								this.currentPath = this.pageRow;
								this.currentState = TYPE_ITEM;
								this.depth = 0;
								this.actionSlot = 30;
								this.foundFocusable = this.isFlagSet(this.pageRow, level);
								break _block;
							}
							this.position = 0;
							this.currentPath = this.pageRow;
							this.currentState = TYPE_FORM;
							this.depth = 0;
							this.actionSlot = 23;
							this.foundFocusable = this.isFlagSet(this.pageRow, 0);
							break _block;
						}
						// Leaving depth 2 returns to the next pageRow slot after cursorPos,
						// adjusted by pendingIndex. If pendingIndex lies past that slot it is used
						// instead; if it is that slot, an unflagged slot is skipped. Example:
						// nextSibling gives 4 and pendingIndex is 6, so the walk resumes at 6.
						level = this.nextSibling(this.cursorPos);
						if ( level >= 0 && this.pendingIndex >= level ) {
							if ( this.pendingIndex == level ) {
								if ( !this.isFlagSet(this.pageRow, level) ) {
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
							this.currentPath = this.pageRow;
							this.currentState = TYPE_ITEM;
							this.depth = 0;
							this.actionSlot = 30;
							this.foundFocusable = this.isFlagSet(this.pageRow, level);
							break _block;
						}
						this.position = 0;
						this.currentPath = this.pageRow;
						this.currentState = TYPE_FORM;
						this.depth = 0;
						this.actionSlot = 23;
						this.foundFocusable = this.isFlagSet(this.pageRow, 0);
						break _block;
					}
					// Backward in 907 tries the previous sectionRow entry at the same depth. At
					// depth 2 it then tries the first flagged pageRow slot, a depth-1 entry and
					// the previous block, and otherwise slot 0 in 901.
					if ( mode == 1 ) {
						int level = this.findIndexOf(pos, this.depth);
						if ( level >= 0 ) {
							this.position = level;
							this.currentPath = this.sectionRow;
							this.currentState = TYPE_TEMPLATE;
							this.actionSlot = 28;
							this.foundFocusable = this.isFlagSet(this.sectionRow, level);
							break _block;
						}
						if ( this.depth == 2 ) {
							level = this.findLastAtCurrentDepth();
							if ( level >= 0 ) {
								this.position = level;
								this.currentPath = this.pageRow;
								this.currentState = TYPE_ITEM;
								this.depth = 0;
								this.actionSlot = 28;
								this.foundFocusable = this.isFlagSet(this.pageRow, level);
								break _block;
							}
							int column = this.findIndexOf(pos, 1);
							if ( column >= 0 ) {
								this.position = column;
								this.currentPath = this.sectionRow;
								this.currentState = TYPE_TEMPLATE;
								this.depth = 1;
								this.actionSlot = 28;
								this.foundFocusable = this.isFlagSet(this.sectionRow, column);
								break _block;
							}
							int previousBlock = this.findPreviousBlock(this.cursorPos);
							if ( previousBlock >= 0 ) {
								this.position = previousBlock;
								this.currentPath = this.pageRow;
								this.currentState = TYPE_ITEM;
								this.depth = 0;
								this.actionSlot = 28;
								this.foundFocusable = this.isFlagSet(this.pageRow, previousBlock);
								break _block;
							}
							this.position = 0;
							this.currentPath = this.pageRow;
							this.currentState = TYPE_FORM;
							this.depth = 0;
							this.actionSlot = 23;
							this.foundFocusable = this.isFlagSet(this.pageRow, 0);
							break _block;
						}
						// The depth-1 exit mirrors the forward case, using findPreviousBlock and
						// the opposite comparison on pendingIndex.
						int blockStart = this.findPreviousBlock(this.cursorPos);
						if ( blockStart >= 0 && this.pendingIndex > -1 && this.pendingIndex <= blockStart ) {
							if ( this.pendingIndex == blockStart ) {
								if ( !this.isFlagSet(this.pageRow, blockStart) ) {
									blockStart = this.findPreviousBlock(blockStart);
								}
							}
							else
								blockStart = this.pendingIndex;
						}
						this.pendingIndex = -1;
						if ( blockStart >= 0 ) {
							this.position = blockStart;
							this.currentPath = this.pageRow;
							this.currentState = TYPE_ITEM;
							this.depth = 0;
							this.actionSlot = 28;
							this.foundFocusable = this.isFlagSet(this.pageRow, blockStart);
							break _block;
						}
						this.position = 0;
						this.currentPath = this.pageRow;
						this.currentState = TYPE_FORM;
						this.depth = 0;
						this.actionSlot = 21;
						this.foundFocusable = this.isFlagSet(this.pageRow, 0);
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
				slotRow = this.currentPath;
				pos = this.position;
				// Record each visited slot; reaching one twice ends the search.
				if ( pos >= 0 ) {
					// The pair is the slot value and the one after it, so pos + 1 must lie inside
					// the array.
					int stateId = slotRow[pos];
					int gotoTarget = slotRow[pos + 1];
					int idx = this.findVisitedPair(stateId, gotoTarget);
					if ( idx < 0 && this.visitedPairs != null && this.visitedPairs.size() >= 0 ) {
						Integer boxedStateId = new Integer(stateId);
						this.visitedPairs.addElement(boxedStateId);
						Integer boxedGotoTarget = new Integer(gotoTarget);
						this.visitedPairs.addElement(boxedGotoTarget);
					}
					else
						result = -1;
				}
				else
					result = -1;
				// Any failure restores the saved state, so callers see the cursor where search
				// began.
				if ( result != 0 ) {
					this.currentState = this.savedState;
					this.depth = this.savedDepth;
					this.actionSlot = this.savedActionSlot;
					this.position = this.savedPosition;
					this.foundFocusable = this.savedFoundFocusable;
					this.currentPath = this.savedPath;
				}
			}
		}
		// After this, visitedPairs is null again, so findVisitedPair can only be used while a search is
		// running.
		this.visitedPairs = null;
		System.gc();
		return result;
	}
	/**
	 * Scans the flat pairs two entries at a time and returns the even index where both values
	 * match, or -1. For visitedPairs [5, 9, 7, 3], findVisitedPair(7, 3) skips index 0 and returns 2,
	 * while findVisitedPair(9, 7) returns -1 because pairs never straddle.
	 */
	private int findVisitedPair(int stateId, int gotoTarget) {
		int result = -1;
		int nextId = 0;
		int nextGoto = 0;
		for ( int i = 0; i < this.visitedPairs.size(); i += 2 ) {
			// The casts rely on unboxing; every element is an Integer added by search.
			nextId = (Integer)this.visitedPairs.elementAt(i);
			nextGoto = (Integer)this.visitedPairs.elementAt(i + 1);
			if ( nextId == stateId && nextGoto == gotoTarget ) {
				result = i;
				break;
			}
		}
		return result;
	}

    /*
     * Handles key input for a canvas that shows a form stored in flat int tables: pageRow is the
     * main table, sectionRow is the alternative table, and strings holds text slots. keyPressed turns a
     * raw key code into a game action, adjusts it for screen rotation, and sends it either to
     * runAction for the focused entry or to form-level opcode slots at the start of pageRow.
     * runAction first offers the action to executeOpcode and only falls back to built-in behaviour
     * when that declines and the slot holds 100. The scanning helpers walk entries in steps of
     * entryLastSlot+1, and they also change entryLastSlot as they go, so the order of calls affects the
     * result. navigateTo and focusSectionEntry save the previous focus, queue codes through appendCode
     * and call startWorker.
     */
  /**
   * Applies keyAction to the entry that starts at index in cells. FIRE first applies the change
   * mode at offset 38. Each action then passes its pair of offsets to executeOpcode: FIRE 26/27,
   * UP 28/29, DOWN 30/31, LEFT 32/33, RIGHT 34/35.
   */
  private void runAction(int[] cells, int index)
  {
    int opField = 0;
    int argField = 0;
    switch (this.keyAction)
    {
      case Canvas.FIRE:
        // Mode 1 rewrites two records: the header text (only if cells[0] is 901), then this
        // entry's text at offset 39. In each case the old record is removed first, and a new one
        // is appended only when the text is not blank. The header part reads cells[0], cells[1]
        // and cells[32] without adding index, so it always uses the first entry of the array.
        if (cells[index + 38] == 1)
        {
          StringBuffer text;
          if ((cells[0] == TYPE_FORM) && (cells[32] > -1) && ((text = this.strings[cells[32]]) != null))
          {
            removeRecord(String.valueOf(TYPE_FORM), String.valueOf(cells[1]));
            if (text.toString().trim().length() > 0)
            {
              // For example, tag 901, id 7 and text "abc" append "<s>901<s>7<s>abc".
              this.changeLog.append("<s>").append(String.valueOf(TYPE_FORM)).append("<s>").append(String.valueOf(cells[1])).append("<s>").append((Object) this.strings[cells[32]]);
            }
          }
          StringBuffer fieldText;
          if ((cells[(index + 39)] > -1) && ((fieldText = this.strings[cells[(index + 39)]]) != null))
          {
            removeRecord(String.valueOf(TYPE_ITEM), String.valueOf(cells[(index + 1)]));
            if (fieldText.toString().trim().length() > 0)
            {
              this.changeLog.append("<s>").append(String.valueOf(TYPE_ITEM)).append("<s>").append(String.valueOf(cells[(index + 1)])).append("<s>").append((Object) this.strings[cells[(index + 39)]]);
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
            this.changeLog = new StringBuffer();
          }
          else if (cells[(index + 38)] == 3)
          {
            appendChanges(this.pageRow);
          }
          else if (cells[(index + 38)] == 4)
          {
            this.changeLog = new StringBuffer();
            StringBuffer fieldText;
            if ((cells[(index + 39)] > -1) && ((fieldText = this.strings[cells[(index + 39)]]) != null) && (fieldText.toString().trim().length() > 0)) {
              this.changeLog.append("<s>").append(String.valueOf(TYPE_ITEM)).append("<s>").append(String.valueOf(cells[(index + 1)])).append("<s>").append((Object) this.strings[cells[(index + 39)]]);
            }
          }
          else if (cells[(index + 38)] == 5)
          {
            removeChanges(cells);
          }
        }
        opField = 26;
        argField = 27;
        break;
      case Canvas.UP:
        opField = 28;
        argField = 29;
        break;
      case Canvas.DOWN:
        opField = 30;
        argField = 31;
        break;
      case Canvas.LEFT:
        opField = 32;
        argField = 33;
        break;
      case Canvas.RIGHT:
        opField = 34;
        argField = 35;
        break;
      // Any other action leaves both offsets at 0.
      default:
        break;
    }
    boolean handled = executeOpcode(cells, index, opField, argField);
    // The built-in behaviour runs only when no opcode handled the action and this action's first
    // slot equals 100.
    if ((!handled) && (cells[(index + opField)] == 100))
    {
      switch (this.keyAction)
      {
        case Canvas.UP:
        {
          boolean moved = false;
          // On an anchored 902 or 907 entry whose offset 20 is at least 2, UP moves anchorTopLine back
          // by 2 instead of searching, and the counter never goes below 0.
          if (((cells[index] == TYPE_ITEM) || (cells[index] == TYPE_TEMPLATE)) && (cells[(index + 20)] >= 2) && (this.anchored))
          {
            if (this.anchorTopLine >= 2) {
              this.anchorTopLine -= 2;
            }
            moved = true;
          }
          if (!moved)
          {
            // search receives direction 1 for UP and 2 for DOWN, and moveFocusToFound receives the same
            // direction.
            search(cells, index, 1);
            if (this.foundFocusable) {
              moveFocusToFound(1);
            }
          }
          return;
        }
        case Canvas.LEFT:
          // LEFT scrolls back by 20 before advanceScroll, but only when offset 20 is not 2 and
          // labelScrollable is true. When slot 32 is 0, skipNextRepaint is set even if no scroll happens, which
          // makes keyPressed skip one repaint.
          if (cells[(index + 32)] == 100)
          {
            if ((cells[(index + 20)] != 2) && (this.labelScrollable))
            {
              this.skipNextRepaint = true;
              this.visibleStart -= 20;
              advanceScroll(false);
            }
          }
          else if (cells[(index + 32)] == 0)
          {
            this.skipNextRepaint = true;
            if (cells[(index + 20)] != 2)
            {
              this.skipNextRepaint = true;
              if (this.labelScrollable)
              {
                this.visibleStart -= 20;
                advanceScroll(false);
              }
            }
          }
          return;
        case Canvas.RIGHT:
          // RIGHT follows the same rules as LEFT, except that visibleStart is not decreased first.
          if (cells[(index + 34)] == 100)
          {
            if ((cells[(index + 20)] != 2) && (this.labelScrollable))
            {
              this.skipNextRepaint = true;
              advanceScroll(false);
            }
          }
          else if (cells[(index + 34)] == 0)
          {
            this.skipNextRepaint = true;
            if ((cells[(index + 20)] != 2) && (this.labelScrollable)) {
              advanceScroll(false);
            }
          }
          return;
        case Canvas.DOWN:
        {
          boolean moved = false;
          if (((cells[index] == TYPE_ITEM) || (cells[index] == TYPE_TEMPLATE)) && (cells[(index + 20)] >= 2) && (this.anchored))
          {
            // DOWN moves anchorTopLine forward by 2 only if the new value stays at or above
            // lineSpanIndex[ptr+1] and below lineSpanIndex[ptr+2]-1. For example, with bounds 10
            // and 20, a counter of 16 becomes 18, but 18 stays 18 because 20 is not below 19.
            if ((this.anchorTopLine + 2 < this.lineSpanIndex[(this.anchorIndex + 2)] - 1) && (this.anchorTopLine + 2 >= this.lineSpanIndex[(this.anchorIndex + 1)])) {
              this.anchorTopLine += 2;
            }
            moved = true;
          }
          if (!moved)
          {
            search(cells, index, 2);
            if (this.foundFocusable) {
              moveFocusToFound(2);
            }
          }
          return;
        }
        case Canvas.FIRE:
          if (cells[(index + 26)] == 100)
          {
            // On an entry whose offset 20 is at least 2, FIRE only toggles anchoring.
            if (cells[(index + 20)] >= 2)
            {
              if (!this.anchored) {
                this.anchored = true;
              } else {
                this.anchored = false;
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
              // removed, and the group falls back to currentPageUid.
              int commandOffset = indexOfCommand(this.pageRow[1], TYPE_FORM, -1, -1, -1, "7", 1, 1, -1);
              if (commandOffset > -1)
              {
                if ((this.actionTable[0][commandOffset + 5] == TYPE_FORM) || (this.actionTable[0][commandOffset + 5] == TYPE_ITEM))
                {
                  this.returnPageUid = this.actionTable[0][(commandOffset + 4)];
                  this.returnPageUid /= 1000;
                  this.returnPageUid *= 1000;
                  if (this.returnPageUid == m) {
                    markDeleted(commandOffset);
                  }
                }
                else if (this.actionTable[0][(commandOffset + 5)] == TYPE_TEMPLATE)
                {
                  markDeleted(commandOffset);
                  this.returnPageUid = this.currentPageUid;
                }
              }
              else {
                this.returnPageUid = this.currentPageUid;
              }
              // Queues the new command with tag "7" and then shows the page.
              enqueue(cells[(index + 27)], TYPE_FORM, cells[(index + 1)], cells[index], -1, "7", 1, 1);
              showPage(cells[(index + 27)]);
              return;
            }
            // When offset 5 is 1, FIRE opens a text box. Its size comes from resolveValue(...,1),
            // and 8 is used when that gives -1. Its mode is taken from the first of keys 2, 16 and
            // 64 that resolves, giving 2, 1 or 65536; if none resolves, the mode is 0.
            if (cells[(index + 5)] == 1)
            {
              this.inputBox = null;
              int n;
              int m = resolveValue(cells, index, 1);
              if (resolveValue(cells, index, 2) > -1) {
                n = TextField.NUMERIC;
              } else if (resolveValue(cells, index, 16) > -1) {
                n = TextField.EMAILADDR;
              } else if (resolveValue(cells, index, 64) > -1) {
                n = TextField.PASSWORD;
              } else {
                n = TextField.ANY;
              }
              if (m == -1) {
                m = 8;
              }
              // The box is prefilled from the text slot at offset 18 when that slot is set.
              if (cells[(index + 18)] > -1)
              {
                this.inputBox = new TextInputBox("Ingreso", this.strings[cells[(index + 18)]].toString().trim(), m, n, this.currentPage, cells, index, this, true);
              }
              else
              {
                this.inputBox = new TextInputBox("Ingrese texto", "", m, n, this.currentPage, cells, index, this, true);
              }
              // While textBoxOpen is set, keyPressed skips its repaint, because the box is on screen.
              this.textBoxOpen = true;
              this.display.setCurrent(this.inputBox);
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
    for (n = this.cursorPos; n < this.pageRow.length; n += this.entryLastSlot + 1)
    {
      if (this.pageRow[n] == TYPE_FORM)
      {
        this.entryLastSlot = 33;
      }
      else
      {
        if (this.pageRow[n] != TYPE_ITEM) {
          break;
        }
        this.entryLastSlot = 39;
      }
    }
    return n - this.entryLastSlot - 1;
  }

  /**
   * Scans the 902 entries after the 34-int header and returns the start of the last entry in the
   * first run whose offset 4 equals currentDepth; it returns 0 if none match. For example, depths
   * 1, 2, 2, 3 at offsets 34, 74, 114, 154 with currentDepth 2 give 114.
   */
  private int findLastAtCurrentDepth()
  {
    int k = 0;
    int j = 0;
    this.entryLastSlot = 39;
    for (int n = 34; (n < this.pageRow.length) && (this.pageRow[n] == TYPE_ITEM); n += this.entryLastSlot + 1)
    {
      if (this.pageRow[(n + 4)] == this.currentDepth)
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
   * Returns the next 907 entry in sectionRow whose offset 3 equals column, or -1. A negative start
   * searches from 0. Otherwise the search begins one entry past start, sized by the entryLastSlot left
   * over from earlier calls, and it stops at the first tag that is not 907.
   */
  private int findColumnOf(int start, int column)
  {
    int i = -1;
    int k;
    if (start < 0) {
      k = 0;
    } else {
      k = start + this.entryLastSlot + 1;
    }
    this.entryLastSlot = 39;
    if (this.sectionRow.length > k + this.entryLastSlot + 1) {
      for (int n = k; (n >= 0) && (n < this.sectionRow.length) && (this.sectionRow[n] == TYPE_TEMPLATE); n += this.entryLastSlot + 1) {
        if (this.sectionRow[(n + 3)] == column)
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
   * negative position means the first entry. It also sets entryLastSlot from the tag at position, and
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
    if (this.pageRow[j] == TYPE_FORM) {
      this.entryLastSlot = 33;
    } else if (this.pageRow[j] == TYPE_ITEM) {
      this.entryLastSlot = 39;
    }
    if (this.pageRow.length > j + this.entryLastSlot + 1) {
      if (this.pageRow[(j + this.entryLastSlot + 1)] == TYPE_ITEM) {
        return j + this.entryLastSlot + 1;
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
      if ((this.pageRow[k] == TYPE_ITEM) || (this.pageRow[k] == TYPE_FORM))
      {
        i = k;
        break;
      }
    }
    return i;
  }

  /**
   * Steps back one int at a time through sectionRow and returns the nearest offset that holds 907
   * with column three cells later, or -1 if there is none.
   */
  private int findIndexOf(int position, int column)
  {
    int i = -1;
    for (int k = position - 1; k >= 0; k--) {
      if ((this.sectionRow[k] == TYPE_TEMPLATE) && (this.sectionRow[(k + 3)] == column))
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
    if (cells == this.pageRow)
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
   * findLastAtCurrentDepth compares.
   */
  private boolean isSameDepth(int first, int second)
  {
    if (this.pageRow[(first + 4)] == this.pageRow[(second + 4)]) {
      return true;
    }
    return false;
  }

  /**
   * Moves focus into the sectionRow entry at target. The old focus goes into previousCursorPos, previousAltCursorPos and
   * previousFocusIsSection, and the old kind into previousFocusedId. Because repaintQueued is set, keyPressed skips its own
   * repaint and leaves drawing to the worker.
   */
  private void focusSectionEntry(int target)
  {
    appendCode(18);
    this.previousCursorPos = this.cursorPos;
    this.previousAltCursorPos = this.altCursorPos;
    this.previousFocusIsSection = this.focusIsSection;

    this.altCursorPos = target;
    this.previousFocusedId = this.focusedId;
    this.focusedId = this.sectionRow[(target + 1)];

    this.focusIsSection = true;

    appendCode(9);
    this.repaintQueued = true;

    appendCode(17);
    startWorker();
  }

  /**
   * Moves focus to the main-table entry at target, saving the old focus the same way
   * focusSectionEntry does. Code 10 is queued when leaving an alt entry whose offset 24 is nonzero.
   * Codes 11 and 9 are queued when leaving a 902 main entry whose offset 24 is nonzero.
   */
  private void navigateTo(int target, int column)
  {
    boolean targetIsForm = false;

    this.previousCursorPos = this.cursorPos;
    this.previousAltCursorPos = this.altCursorPos;
    this.previousFocusIsSection = this.focusIsSection;

    this.navigationDirection = column;
    appendCode(18);
    if (this.previousFocusIsSection)
    {
      if (this.sectionRow[(this.previousAltCursorPos + 24)] != 0) {
        appendCode(10);
      }
    }
    else if ((this.previousCursorPos > -1) && (this.pageRow[this.previousCursorPos] == TYPE_ITEM) && (this.pageRow[(this.previousCursorPos + 24)] != 0))
    {
      appendCode(11);
      appendCode(9);
      this.repaintQueued = true;
    }
    this.cursorPos = target;

    this.previousFocusedId = this.focusedId;
    this.focusedId = this.pageRow[(target + 1)];

    // A 901 target resets the depth and saves page history. Any other target takes its depth from
    // offset 4 and keeps the old depth in previousDepth.
    if (this.pageRow[target] == TYPE_FORM)
    {
      this.currentDepth = 0;
      this.previousDepth = 0;
      targetIsForm = true;
      this.previousPage = this.currentPage;
      this.previousPageUid = this.currentPageUid;
    }
    else
    {
      this.previousDepth = this.currentDepth;

      this.currentDepth = this.pageRow[(this.cursorPos + 4)];
    }
    this.focusIsSection = false;
    // After this call, focus is always in the main table.
    this.altCursorPos = 0;
    // A nonzero offset 23 on the target queues code 9, and also code 12 unless the target is a 901
    // entry.
    if (this.pageRow[(this.cursorPos + 23)] != 0)
    {
      if (!targetIsForm) {
        appendCode(12);
      }
      appendCode(9);
      this.repaintQueued = true;
    }
    appendCode(17);
    // While navigationPending is set, keyPressed skips normal dispatch.
    this.navigationPending = true;
    startWorker();
  }

  /**
   * FIRE with no entry focused: moves the focus to the page's default entry, pageRow[20], in
   * the page itself or else in its section.
   */
  private void focusDefaultEntry()
  {
    int target = findChild(this.pageRow[20], this.currentPage);
    if (target > -1) {
      navigateTo(target, this.navigationDirection);
    } else if (this.sectionRow != null) {
      focusSectionEntryByUid(this.pageRow[20]);
    }
  }

  /**
   * Moves the focus, through focusSectionEntry, to the entry of sectionRow whose uid is given; a uid
   * that no entry has does nothing.
   */
  private void focusSectionEntryByUid(int uid)
  {
    for (int offset = 0; (offset < this.sectionRow.length) && (this.sectionRow[offset] == TYPE_TEMPLATE); offset += 40) {
      if (this.sectionRow[(offset + 1)] == uid)
      {
        focusSectionEntry(offset);
        return;
      }
    }
  }

  /**
   * Frees what it can and shows the "Not enough space" dialog through the same latch as a failed
   * fetch, so keypad 9 exits and other keys go back to the page.
   */
  private void onOutOfMemory()
  {
    System.gc();
    if (!this.errorDialogOpen)
    {
      this.errorDialogOpen = true;
      this.errorShown = true;
      showDialog(this.noSpaceMessage, this.continuePrompt, this.exitPrompt);
    }
  }

  protected void keyRepeated(int keyCode)
  {
    hasRepeatEvents();
  }

  /**
   * Ignores the key while another key is being handled, in debug mode, or before loading finishes.
   * handlingKey stays set for the whole call.
   */
  protected void keyPressed(int keyCode)
  {
    if (this.handlingKey) {
      return;
    }
    if (this.busy) {
      return;
    }
    if (!this.loaded) {
      return;
    }
    this.handlingKey = true;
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
          case Canvas.KEY_NUM5:
            i = Canvas.FIRE;
            break;
          case Canvas.KEY_NUM2:
            i = Canvas.UP;
            break;
          case Canvas.KEY_NUM8:
            i = Canvas.DOWN;
            break;
          case Canvas.KEY_NUM6:
            i = Canvas.RIGHT;
            break;
          case Canvas.KEY_NUM4:
            i = Canvas.LEFT;
            break;
        }
        this.keyAction = i;
      }
    }
    // Map directional actions to the current screen rotation
    int rotated;
    // At 90 degrees, UP becomes LEFT, LEFT becomes DOWN, DOWN becomes RIGHT and RIGHT becomes UP.
    // At 180 degrees each direction is reversed, and 270 degrees turns the other way.
    switch (this.rotation)
    {
      case 90:
        switch (this.keyAction)
        {
          case Canvas.UP:
            rotated = Canvas.LEFT;
            break;
          case Canvas.LEFT:
            rotated = Canvas.DOWN;
            break;
          case Canvas.RIGHT:
            rotated = Canvas.UP;
            break;
          case Canvas.DOWN:
            rotated = Canvas.RIGHT;
            break;
          default:
            rotated = this.keyAction;
            break;
        }
        break;
      case 180:
        switch (this.keyAction)
        {
          case Canvas.UP:
            rotated = Canvas.DOWN;
            break;
          case Canvas.LEFT:
            rotated = Canvas.RIGHT;
            break;
          case Canvas.RIGHT:
            rotated = Canvas.LEFT;
            break;
          case Canvas.DOWN:
            rotated = Canvas.UP;
            break;
          default:
            rotated = this.keyAction;
            break;
        }
        break;
      case 270:
        switch (this.keyAction)
        {
          case Canvas.UP:
            rotated = Canvas.RIGHT;
            break;
          case Canvas.LEFT:
            rotated = Canvas.UP;
            break;
          case Canvas.RIGHT:
            rotated = Canvas.DOWN;
            break;
          case Canvas.DOWN:
            rotated = Canvas.LEFT;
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

    // Only the five actions and keypad 9 get past this check; every other key clears handlingKey and
    // returns.
    if ((this.keyAction != Canvas.FIRE) && (this.keyAction != Canvas.LEFT) && (this.keyAction != Canvas.RIGHT) && (this.keyAction != Canvas.UP) && (this.keyAction != Canvas.DOWN) && (keyCode != Canvas.KEY_NUM9))
    {
      this.handlingKey = false;
      return;
    }
    // Keypad 9 ends the MIDlet when errorShown is set, but the rest of this call still runs.
    if ((this.errorShown) && (keyCode == Canvas.KEY_NUM9)) {
      this.midlet.notifyDestroyed();
    }
    if (!this.errorDialogOpen)
    {
      try
      {
        // Normal dispatch is skipped entirely while any loading, pending or confirmation flag is
        // set.
        if (!this.hideTransitionRunning && !this.showTransitionRunning && !this.workerCommandRunning && !this.navigationPending && !this.localLoadRunning && !this.pageEntryPending)
        {
          boolean handled = false;
          cancelTimer(this.pageRow, 1);
          // When the alt table has focus and hasSection holds, the focused alt entry handles the
          // key.
          if (hasSection(this.pageRow) && this.focusIsSection)
          {
            runAction(this.sectionRow, this.altCursorPos);
            handled = true;
          }
          if (!handled)
          {
            // A positive kind that is not a multiple of 1000 goes to the focused main entry. For
            // example, 2005 goes there, while 2000 and 0 use the form-level slots.
            if ((this.focusedId % 1000 != 0) && (this.focusedId > 0))
            {
              runAction(this.pageRow, this.cursorPos);
            }
            else
            {
              // The form-level slots sit at fixed offsets in the header: FIRE 18/19, UP 21/22,
              // DOWN 23/24, LEFT 25/26, RIGHT 27/28.
              int opField = 0;
              int argField = 0;
              switch (this.keyAction)
              {
                case Canvas.UP:
                  opField = 21;
                  argField = 22;
                  break;
                case Canvas.LEFT:
                  opField = 25;
                  argField = 26;
                  break;
                case Canvas.RIGHT:
                  opField = 27;
                  argField = 28;
                  break;
                case Canvas.DOWN:
                  opField = 23;
                  argField = 24;
                  break;
                case Canvas.FIRE:
                  opField = 18;
                  argField = 19;
                  break;
                default:
                  break;
              }
              boolean handledByOpcode = executeOpcode(this.pageRow, 0, opField, argField);
              // If no opcode handled the key and its slot is 100, UP and LEFT move back, DOWN and
              // RIGHT move forward, and FIRE selects the current entry.
              if ((!handledByOpcode) && (this.pageRow[opField] == 100)) {
                switch (this.keyAction)
                {
                  case Canvas.UP:
                    scrollUp();
                    break;
                  case Canvas.LEFT:
                    scrollUp();
                    break;
                  case Canvas.RIGHT:
                    scrollDown();
                    break;
                  case Canvas.DOWN:
                    scrollDown();
                    break;
                  case Canvas.FIRE:
                    focusDefaultEntry();
                    break;
                  default:
                    break;
                }
              }
            }
          }
          this.frameRendered = false;
          // A repaint is skipped when the worker was started or a text box is showing. skipNextRepaint
          // suppresses exactly one repaint and is then cleared.
          if ((!this.repaintQueued) && (!this.textBoxOpen))
          {
            if (!this.skipNextRepaint)
            {
              repaintNow();
            }
            else {
              this.skipNextRepaint = false;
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
    else if (keyCode == Canvas.KEY_NUM9)
    {
      // While data is set, keypad 9 exits immediately.
      this.midlet.notifyDestroyed();
    }
    else if (this.errorCode != HttpConnection.HTTP_OK)
    {
      // Clears data and reopens the page for targetPageUid. It calls showPage when findPageIndex returns
      // -1; otherwise it queues a redraw sequence for the worker.
      this.errorDialogOpen = false;

      int j = findPageIndex(this.targetPageUid);
      if (j == -1) {
        showPage(this.targetPageUid);
      } else {
        appendCode(18);
        appendCode(5);
        appendCode(6);
        appendCode(20);
        appendCode(9);
        this.repaintQueued = true;
        appendCode(17);
        startWorker();
      }
    }
    else
    {
      // When errorCode is 200, the flag is only cleared and the screen repainted.
      this.errorDialogOpen = false;
      repaintNow();
    }
    // Releases the busy flag so the next key is accepted.
    this.handlingKey = false;
  }

    /*
     * Draws a form screen on a MIDP Canvas through an off-screen buffer and turns server responses
     * into form elements. paint composes either the current page or a centred status popup into backImage,
     * then drawBuffer copies it to the screen, rotated by rotation; updateSize swaps viewWidth and viewHeight
     * for 90 and 270 degrees so all drawing stays in logical orientation. sizeChanged, showNotify and
     * hideNotify rebuild or mark the buffer, and resizing keeps showNotify from refreshing while
     * sizeChanged runs. parseDocument validates a response, splits it into <big> blocks and <el>
     * elements and dispatches each element by its first integer, while queueMissingDef and containsPair
     * keep (event, field) pairs in missingDefs. advanceScroll and restartTimers step a scrolling text
     * label, using scrollRedrawing as a busy flag that paint and stopScrollTimer respect.
     */
    /**
     * Chooses between the page view and the status popup, draws into the back buffer and copies it
     * to the screen.
     */
    protected void paint(Graphics g) {
        // Skips painting until updateSize has produced a different viewHeight after setFullScreen; this
        // early return also skips recordFreeMemory.
        if (this.fullScreen && this.preFullScreenHeight == this.viewHeight) {
            System.err.println("SALGO DE PAINT ABRUPTO!!!!");
            return;
        }
        // The wait for the full-screen size is over: a later viewHeight equal to the old height,
        // such as the width after a 90 degree turn, must not stop painting.
        this.preFullScreenHeight = -1;
        // Kept so drawBuffer, called further down, can copy the back buffer onto the real screen.
        screenGraphics = g;

        try {
            // Reuses the existing buffer's Graphics; otherwise ensureBuffer creates the buffer at
            // viewWidth by viewHeight and may redo the layout.
            if (backImage != null) {
                graphics = backImage.getGraphics();
            } else {
                ensureBuffer();
            }

            // Page view only when a page is set, loaded and none of the blocking flags is on;
            // otherwise the status popup, unless advanceScroll holds scrollRedrawing, in which case
            // nothing is drawn.
            if (currentPage > -1 && loaded && !preloadingImages && !pageEntryPending
                    && !fetchingPage && !localLoadRunning && !errorDialogOpen && !scrollRedrawing) {
                // After hideNotify the old buffer is pushed first with forceFullRender set, then the label
                // rectangle is refreshed through drawFocusedImages, before the full renderFrame.
                if (wasHidden) {
                    forceFullRender = true;
                    drawBuffer();
                    textX = focusBoxX;
                    textY = focusBoxY;
                    textHeight = focusBoxHeight;
                    textWidth = focusBoxWidth;
                    drawFocusedImages();
                    wasHidden = false;
                }
                renderFrame();
            } else if (!scrollRedrawing) {
                // The popup uses the whole logical screen: no cut offsets and an image size of viewWidth
                // by viewHeight.
                blockLeft = 0;
                boxY = 0;
                regionWidth = viewWidth;
                regionHeight = viewHeight;

                int fontHeight = defaultFont.getHeight();
                graphics.setColor(0, 0, 0);
                graphics.setFont(defaultFont);
                // Box height is three font lines plus 6 with an input line, otherwise two lines
                // plus 6: with a 12-pixel font, 42 or 30 pixels. The box starts 2 pixels above
                // mid-height and spans the full width.
                if (defaultText != null) {
                    boxHeight = defaultFont.getHeight() * 3 + 6;
                } else {
                    boxHeight = (defaultFont.getHeight() << 1) + 6;
                }
                boxWidth = viewWidth;
                graphics.fillRect(0, viewHeight / 2 - 2, boxWidth, boxHeight);
                graphics.setColor(255, 255, 255);
                graphics.drawRoundRect(0, viewHeight / 2 - 2, boxWidth - 1, boxHeight, 5, 5);
                graphics.drawRoundRect(0, viewHeight / 2 - 2, boxWidth - 1, boxHeight, 5, 5);

                // A title replaces the status text and switches currentLabel to dialogMessage, so the second line
                // is then drawn from the left edge instead of beside the progress circle.
                if (dialogTitle != null) {
                    graphics.drawString(dialogTitle, 2, viewHeight / 2 + fontHeight,
                            Graphics.LEFT | Graphics.BOTTOM);
                    currentLabel = dialogMessage;
                } else {
                    String toPrint;
                    switch (inputMode) {
                        case LOADING_NONE:
                            toPrint = disconnectedText;
                            break;
                        case LOADING_SENDING:
                            toPrint = connectingText;
                            break;
                        case LOADING_REFRESHING:
                            toPrint = loadingText;
                            break;
                        case 3:
                            toPrint = compressingText;
                            break;
                        case LOADING_COMPRESSED:
                            toPrint = inflatingText;
                            break;
                        case 5:
                            toPrint = encryptingText;
                            break;
                        case 6:
                            toPrint = decryptingText;
                            break;
                        case 7:
                            toPrint = connectingTitle;
                            break;
                        default:
                            toPrint = connectingText;
                            break;
                    }
                    // The status text sits just right of the progress circle, whose right edge is
                    // at viewWidth / 4.
                    graphics.drawString(toPrint, viewWidth / 4 + defaultFont.getHeight() / 2,
                            viewHeight / 2 + fontHeight, Graphics.LEFT | Graphics.BOTTOM);
                }

                if (currentLabel != null) {
                    // Progress circle to the left of the status text: white outline, grey disc,
                    // then a light blue sector starting at 90 degrees (top) and turning
                    // counter-clockwise; progress 50 sweeps 180 degrees.
                    if (dialogTitle == null) {
                        // Indicador circular de progreso
                        graphics.setColor(255, 255, 255);
                        graphics.drawArc(viewWidth / 4 - defaultFont.getHeight() - 1,
                                viewHeight / 2 + defaultFont.getHeight() / 2 - 1,
                                defaultFont.getHeight() + 1, defaultFont.getHeight() + 1, 0, 360);
                        graphics.setColor(137, 137, 137);
                        graphics.fillArc(viewWidth / 4 - defaultFont.getHeight(),
                                viewHeight / 2 + defaultFont.getHeight() / 2,
                                defaultFont.getHeight(), defaultFont.getHeight(), 0, 360);
                        graphics.setColor(178, 244, 255);
                        graphics.fillArc(viewWidth / 4 - defaultFont.getHeight(),
                                viewHeight / 2 + defaultFont.getHeight() / 2,
                                defaultFont.getHeight(), defaultFont.getHeight(), 90,
                                progressPercent * 360 / 100);
                    } else if (defaultText != null) {
                        // The input line is only drawn together with a title, on the third row
                        // that the taller box leaves room for.
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(defaultText, 2,
                                viewHeight / 2 + (defaultFont.getHeight() << 1) + fontHeight,
                                Graphics.LEFT | Graphics.BOTTOM);
                    }
                    graphics.setColor(255, 255, 255);
                    // Reference comparison: the value set from dialogMessage by the title branch is drawn
                    // at the left edge; any other currentLabel is indented to line up with the status
                    // text.
                    if (currentLabel != dialogMessage) {
                        graphics.drawString(currentLabel, viewWidth / 4 + defaultFont.getHeight() / 2,
                                viewHeight / 2 + defaultFont.getHeight() + fontHeight,
                                Graphics.LEFT | Graphics.BOTTOM);
                    } else {
                        graphics.drawString(currentLabel, 2,
                                viewHeight / 2 + defaultFont.getHeight() + fontHeight,
                                Graphics.LEFT | Graphics.BOTTOM);
                    }
                }
                // Resets the colour to black before the buffer is copied out.
                graphics.setColor(0, 0, 0);
                drawBuffer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after either branch and after a caught exception, but not after the early
        // full-screen return.
        recordFreeMemory();
    }

    /**
     * resizing brackets the work so showNotify spins until it is done. Only with no inputBox
     * set: recompute viewWidth and viewHeight, clear screenSizeTaken so viewHeightText and viewWidthText are taken again, and drop
     * backImage so refreshSize builds a buffer at the new size.
     */
    protected void sizeChanged(int width, int height) {
        resizing = true;

        if (inputBox == null) {
            updateSize();

            screenSizeTaken = false;
            backImage = null;
            refreshSize();
        }

        resizing = false;
    }

    /**
     * Returns a new image drawn through Sprite transforms; 90 and 270 swap width and height, so a
     * 320x240 source becomes 240x320. Any other angle returns null. rotatedGraphics is left pointing
     * at the new image.
     */
    private Image rotateImage(Image srcImage, int angle) {
        final int srcWidth = srcImage.getWidth();
        final int srcHeight = srcImage.getHeight();
        Image imgRotated = null;

        switch (angle) {
            case 90:
                imgRotated = Image.createImage(srcHeight, srcWidth);
                rotatedGraphics = imgRotated.getGraphics();
                rotatedGraphics.drawRegion(srcImage, 0, 0, srcWidth, srcHeight, Sprite.TRANS_ROT90, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
                break;
            case 180:
                imgRotated = Image.createImage(srcWidth, srcHeight);
                rotatedGraphics = imgRotated.getGraphics();
                rotatedGraphics.drawRegion(srcImage, 0, 0, srcWidth, srcHeight, Sprite.TRANS_ROT180, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
                break;
            case 270:
                imgRotated = Image.createImage(srcHeight, srcWidth);
                rotatedGraphics = imgRotated.getGraphics();
                rotatedGraphics.drawRegion(srcImage, 0, 0, srcWidth, srcHeight, Sprite.TRANS_ROT270, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
                break;
        }
        return imgRotated;
    }

    // Vuelca el buffer en pantalla, girado segun rotation
    private void drawBuffer() {
        // With no buffer nothing is copied. Every rotated call builds a fresh rotated image before
        // drawing it at the top-left corner.
        if (backImage != null) {
            switch (rotation) {
                case 90:
                case 270: {
                    rotatedImage = rotateImage(backImage, rotation);
                    screenGraphics.drawImage(rotatedImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    return;
                }
                case 180: {
                    rotatedImage = rotateImage(backImage, rotation);
                    screenGraphics.drawImage(rotatedImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    return;
                }
                default:
                    rotatedImage = null;
                    screenGraphics.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    break;
            }
        }
    }

    /**
     * viewWidth and viewHeight are logical sizes: for 90 and 270 the canvas width and height are swapped, so a
     * 240x320 canvas gives viewWidth 320 and viewHeight 240.
     */
    private void updateSize() {
        switch (rotation) {
            case 90:
            case 270:
                this.viewWidth = this.getHeight();
                this.viewHeight = this.getWidth();
                break;
            default:
                this.viewHeight = this.getHeight();
                this.viewWidth = this.getWidth();
                break;
        }
    }

    /**
     * Does nothing while a buffer exists. After creating one on a loaded form it reruns
     * layoutItems for the new size, and when currentPageUid is positive it reselects pageRow
     * from pageTable.
     */
    private void ensureBuffer() {
        if (backImage == null) {
            backImage = Image.createImage(viewWidth, viewHeight);
            graphics = backImage.getGraphics();
            if (loaded) {
                layoutItems();
                if (currentPageUid > 0) {
                    int noteIdx = findPageIndex(currentPageUid);
                    // With pageTable empty, pageRow keeps its previous value.
                    if (pageTable.length > 0) {
                        pageRow = pageTable[noteIdx];
                    }
                }
            }
        }
    }

    /**
     * Pasa el canvas a pantalla completa.
     *
     * @param fs no se usa
     */
    public final void setFullScreen(boolean fs) {
        // Captures viewHeight before the mode switch; paint then skips drawing until a later size update
        // yields a different viewHeight.
        updateSize();
        this.preFullScreenHeight = viewHeight;
        this.fullScreen = true;
        this.setFullScreenMode(true);
    }

    /**
     * Called from sizeChanged and showNotify; full-screen mode is set again whenever fullScreen is
     * on.
     */
    private void refreshSize() {
        if (this.fullScreen) {
            this.setFullScreenMode(true);
        }

        updateSize();

        // viewHeightText and viewWidthText are computed only once for each clearing of screenSizeTaken.
        if (!screenSizeTaken) {
            viewHeightText = String.valueOf(this.viewHeight);

            viewWidthText = String.valueOf(this.viewWidth);

            screenSizeTaken = true;
        }

        // A pending document is cleared and the buffer is not rebuilt on this call; a later
        // refresh with inputBox null reaches ensureBuffer.
        if (inputBox != null) {
            inputBox = null;
            return;
        }

        ensureBuffer();
    }

    protected void showNotify() {
        // Busy-waits while sizeChanged is running, so the two never rebuild the buffer at the same
        // time.
        while (resizing) {
            spinCount++;
        }
        refreshSize();
    }

    protected void hideNotify() {
        // Makes the next page-view paint push the old buffer and refresh the label area before the
        // full redraw.
        wasHidden = true;
    }

    /**
     * Fits the focused entry's text into the label width again. Then, when
     * timerEnabled is on, cancels any running scrollTimer and schedules a new ResetTask that
     * fires after one second and every second after.
     */
    private synchronized void restartTimers() {
        if (focusIsSection) {
            prepareLabelScroll(sectionRow, altCursorPos, focusBoxWidth);
        } else {
            prepareLabelScroll(pageRow, cursorPos, focusBoxWidth);
        }

        if (timerEnabled) {
            stopScrollTimer(true);
            scrollTimer = new Timer();
            scrollTask = new ResetTask(this);
            scrollTimer.schedule(scrollTask, 1000L, 1000L);
        }
    }

    /**
     * With false it first waits for advanceScroll to release scrollRedrawing; either way scrollTimer is
     * cancelled and both timer fields are cleared, so calling it with no timer running just clears
     * them.
     */
    private void stopScrollTimer(boolean value) {
        if (!value) {
            while (scrollRedrawing) {
                spinCount++;
            }
        }

        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }

        scrollTask = null;
    }

    /**
     * Runs only with a loaded page, no blocking flag, and either timerEnabled or labelScrollable set.
     * handlingKey, set while keyPressed runs, holds off only the automatic tick, not the LEFT/RIGHT
     * scroll that the key itself asks for.
     */
    private synchronized void advanceScroll(boolean isAutomatic) {
        if (currentPage <= -1) {
            return;
        }
        if (!loaded) {
            return;
        }
        if (fetchingPage || errorDialogOpen || scrollRedrawing || (handlingKey && isAutomatic)) {
            return;
        }

        if (!timerEnabled && !labelScrollable) {
            return;
        }
        // Held for the whole redraw so paint stays out of the buffer; the finally releases it even
        // if drawing throws.
        scrollRedrawing = true;

        try {
            // Steps 10 pixels: with fullTextLength 50, offset 35 goes to 45, then 55 is not below 50
            // so it wraps to 0. A negative offset is set to 0 instead of being stepped.
            if (visibleStart + 10 < fullTextLength) {
                if (visibleStart < 0) {
                    visibleStart = 0;
                } else {
                    visibleStart += 10;
                }

                visibleLength = fitTextLength(text, visibleStart, focusBoxWidth
                        - textIndent, 3, false);
            } else {
                visibleStart = 0;
                visibleLength = fitTextLength(text, visibleStart, focusBoxWidth
                        - textIndent, 3, false);
                // On an automatic wrap the timer is stopped and restartTimers redraws the range;
                // with timerEnabled on, the next tick then comes after a fresh one-second delay.
                if (isAutomatic) {
                    stopScrollTimer(true);
                    restartTimers();
                }
            }

            // Copies the label rectangle into the target that drawFocusedImages uses.
            textX = focusBoxX;
            textY = focusBoxY;
            textHeight = focusBoxHeight;
            textWidth = focusBoxWidth;

            // The same four draw steps run for whichever data set focusIsSection selects.
            if (focusIsSection) {
                drawItem(sectionRow, altCursorPos);
                drawLinkedImages(sectionRow, altCursorPos, 9);
                drawRow(sectionRow, altCursorPos);
                drawItemBorder(sectionRow, altCursorPos);
            } else {
                drawItem(pageRow, cursorPos);
                drawLinkedImages(pageRow, cursorPos, 9);
                drawRow(pageRow, cursorPos);
                drawItemBorder(pageRow, cursorPos);
            }

            drawFocusedImages();

            // Repaints only the label rectangle and waits for it, so the frame is on screen before
            // scrollRedrawing is released.
            this.repaint(focusBoxX, focusBoxY, focusBoxWidth, focusBoxHeight);
            this.serviceRepaints();
        } finally {
            scrollRedrawing = false;
        }
    }

    /**
     * Resolves by prefix: a leading slash loads a JAR resource, file: and http: return
     * loadedImage, anything else throws IOException.
     */
    private Image loadImage(String archivo) throws IOException {
        if (archivo.startsWith("/")) {
            return Image.createImage(archivo);
        }
        if (archivo.startsWith("file:")) {
            // Without the FileConnection API property the result is null; otherwise loadedImage is
            // returned as it stands.
            if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
                loadedImage = null;
            }
            System.gc();
            return loadedImage;
        }
        // Starts a RefreshTask thread for deviceKey and blocks the caller in a busy loop until
        // imageFetchDone turns true; showProgress runs before the thread starts.
        if (archivo.startsWith("http:")) {
            loadedImage = null;
            deviceKey = archivo;
            imageFetchDone = false;
            deviceKey = archivo;
            Thread t = new Thread(new RefreshTask(this));

            showProgress(lastMessageKey, lastMessageSubKey);

            imageFetchDone = false;

            t.start();

            // Espera activa hasta que termine la descarga
            while (!imageFetchDone) {
                spinCount++;
            }

            System.gc();
            return loadedImage;
        }
        throw new IOException("Unsupported media");
    }

    /**
     * Returns 0 to accept or a negative code: -5 when the text starts with none of <el>, <big>,
     * NOT FOUND or <?xml; -11 for NOT FOUND; -16 for NOT FOUND when every registered pair has
     * event 900; -9 when loadedFormCount is still at formLimit after reset(false) on a 901. Accepted
     * responses may first reset counters and clear tables.
     */
    private int validateResponse(String resultado, int param) {
        // RESPUESTA AL PROCESAR un COMANDO DEL SERVIDOR
        if (!resultado.startsWith("<el>") && !resultado.startsWith("<big>")) {
            if (resultado.startsWith("NOT FOUND")) {
                if (defsCount > 0) {
                    boolean soloVaciados = true;
                    // Checks only even slots, the event half of each pair; with no pairs at all
                    // the result is -11.
                    for (int c = 0; c < defsCount; c += 2) {
                        if (missingDefs[c] != TYPE_SCROLLBAR) {
                            soloVaciados = false;
                            break;
                        }
                    }
                    if (soloVaciados) {
                        return -16;
                    }
                    return ERR_NOT_FOUND;
                }
                return ERR_NOT_FOUND;
            }
            if (!resultado.startsWith("<?xml")) {
                return ERR_CORRUPT;
            }
        }
        // Limit handling needs the page table: 901 checks cells, loadedColorCount and loadedMessageCount, 906 only
        // loadedColorCount, and 900 only loadedScrollbarCount.
        if (pageTable != null) {
            if (param == TYPE_FORM) {
                // reset(false) gets one chance to lower loadedFormCount; if it is still at the limit the
                // command is refused.
                if (loadedFormCount >= formLimit) {
                    reset(false);
                }
                if (loadedFormCount >= formLimit) {
                    return ERR_NO_SPACE;
                }
                if (loadedColorCount >= colorLimit) {
                    colorColumn = 0;
                    colorCount = 0;
                    clearEntries(colorTable, true);
                }
                // loadedMessageCount grows with each 920 element in parseDocument; at 50 the messageTable table and
                // its two counters are cleared.
                if (loadedMessageCount >= 50) {
                    messageColumn = 0;
                    messageRowCount = 0;
                    clearEntries(messageTable, true);
                }
            } else if (param == TYPE_COLOR) {
                if (loadedColorCount >= colorLimit) {
                    colorColumn = 0;
                    colorCount = 0;
                    clearEntries(colorTable, true);
                }
            } else if (param == TYPE_SCROLLBAR && loadedScrollbarCount >= scrollbarLimit) {
                scrollbarColumn = 0;
                clearEntries(scrollbarTable, false);
            }
        }

        return 0;
    }

    /**
     * Validates first and returns any negative code untouched; otherwise parses the whole string
     * through parseModel and returns 0. getBytes uses the platform default encoding.
     */
    private synchronized int parseResponse(String s, int accion) {
        int validationCode = 0;

        if ((validationCode = validateResponse(s, accion)) < 0) {
            return validationCode;
        }
        parseModel(new ByteArrayInputStream(s.getBytes()), -1, -1, true);
        return validationCode;
    }

    /**
     * A null s skips everything except the final cleanup and returns 0; a negative validation code
     * is returned at once.
     */
    private synchronized int parseDocument(String s, int accion) {
        altFormat = true;
        int validationCode = 0;

        // At most one group kind is open at a time: big, select, radio or tab. Each element closes
        // the open one before acting, and each block ends by closing whatever remains open.
        boolean bigGroupOpen = false;
        boolean selectGroupOpen = false;
        boolean radioGroupOpen = false;
        boolean tabGroupOpen = false;

        attributeStack.removeAllElements();
        contentStack.removeAllElements();

        if (s != null) {
            if ((validationCode = validateResponse(s, accion)) < 0) {
                return validationCode;
            }
            // Each <big> block is split into <el> elements; parsedValueCount restarts for every block.
            splitInto(attributeStack, s, "<big>");
            for (int i = 0; i < attributeStack.size(); i++) {
                String param = attributeStack.elementAt(i).toString();
                splitInto(contentStack, param, "<el>");
                parsedValueCount = 0;

                resetProgress();
                // The progress total counts registered pairs plus this block's elements: 6 slots
                // in missingDefs and 10 elements give 13.
                expectedCount = defsCount / 2 + contentStack.size();
                for (int c = 0; c < contentStack.size(); c++) {
                    String parametro = contentStack.elementAt(c).toString();
                    // The first integer field selects the element kind; it and the second field
                    // are also passed to showProgress.
                    int valor = parseIntField(parametro, 0);
                    int width = parseIntField(parametro, 1);
                    advanceProgress();

                    showProgress(valor, width);

                    switch (valor) {
                        case -1:
                            break;
                        // Splits on &. and then empties both token and value vectors; nothing is
                        // built for this kind.
                        case 500:
                            splitInto(fieldsScratch, parametro, "&.");
                            if (fieldsScratch.size() > 1 && fieldsScratch.elementAt(1) != null) {
                                fieldsScratch.elementAt(1).toString();
                            }
                            segmentBuffer.removeAllElements();
                            fieldsScratch.removeAllElements();
                            System.gc();
                            break;
                        // Closes the open group, runs command 10 and moves on with finishScrollbarRow,
                        // opening no group.
                        case TYPE_SCROLLBAR:
                            if (bigGroupOpen) {
                                finishFormRow();
                                bigGroupOpen = false;
                            } else if (tabGroupOpen) {
                                finishTemplateGroupRow();
                                tabGroupOpen = false;
                            } else if (selectGroupOpen) {
                                resetPendingImages();
                                selectGroupOpen = false;
                            } else if (radioGroupOpen) {
                                createTimer();
                                radioGroupOpen = false;
                            }
                            parsedValueCount = 0;
                            parseCommand(parametro, 1);
                            handleCommand(10);
                            finishScrollbarRow();
                            break;
                        // Finishes any open big group and may also close one other group, then
                        // opens a new big group with command 2; bigGroupOpen simply stays true.
                        case TYPE_FORM:
                            if (bigGroupOpen) {
                                finishFormRow();
                            }
                            if (radioGroupOpen) {
                                createTimer();
                                radioGroupOpen = false;
                            } else if (tabGroupOpen) {
                                finishTemplateGroupRow();
                                tabGroupOpen = false;
                            } else if (selectGroupOpen) {
                                resetPendingImages();
                                selectGroupOpen = false;
                            }
                            parsedValueCount = 0;
                            parseCommand(parametro, 1);
                            handleCommand(2);
                            bigGroupOpen = true;
                            break;
                        // Rows are added only inside an open big group; outside one, this kind
                        // only closes radio, tab or select.
                        case TYPE_ITEM:
                            if (radioGroupOpen) {
                                createTimer();
                                radioGroupOpen = false;
                            } else if (tabGroupOpen) {
                                finishTemplateGroupRow();
                                tabGroupOpen = false;
                            } else if (selectGroupOpen) {
                                resetPendingImages();
                                selectGroupOpen = false;
                            }
                            if (bigGroupOpen) {
                                parsedValueCount = 0;
                                parseCommand(parametro, 1);
                                handleCommand(3);
                            }
                            break;
                        // Closes the open group and opens a radio group with command 4.
                        case TYPE_TIMER:
                            if (bigGroupOpen) {
                                finishFormRow();
                                bigGroupOpen = false;
                            } else if (tabGroupOpen) {
                                finishTemplateGroupRow();
                                tabGroupOpen = false;
                            } else if (selectGroupOpen) {
                                resetPendingImages();
                                selectGroupOpen = false;
                            } else if (radioGroupOpen) {
                                createTimer();
                                radioGroupOpen = false;
                            }
                            parsedValueCount = 0;
                            parseCommand(parametro, 1);
                            handleCommand(4);
                            radioGroupOpen = true;
                            break;
                        // Closes the open group and opens a select group with command 5.
                        case TYPE_IMAGE_ARRAY:
                            if (bigGroupOpen) {
                                finishFormRow();
                                bigGroupOpen = false;
                            } else if (tabGroupOpen) {
                                finishTemplateGroupRow();
                                tabGroupOpen = false;
                            } else if (radioGroupOpen) {
                                createTimer();
                                radioGroupOpen = false;
                            }
                            parsedValueCount = 0;
                            parseCommand(parametro, 1);
                            handleCommand(5);
                            selectGroupOpen = true;
                            break;
                        // Closes the open group, runs command 6 and then finishFontRow.
                        case TYPE_FONT:
                            if (bigGroupOpen) {
                                finishFormRow();
                                bigGroupOpen = false;
                            } else if (tabGroupOpen) {
                                finishTemplateGroupRow();
                                tabGroupOpen = false;
                            } else if (selectGroupOpen) {
                                resetPendingImages();
                                selectGroupOpen = false;
                            } else if (radioGroupOpen) {
                                createTimer();
                                radioGroupOpen = false;
                            }
                            parsedValueCount = 0;
                            parseCommand(parametro, 1);
                            handleCommand(6);
                            finishFontRow();
                            break;
                        // Closes the open group, runs command 7 and then finishColorRow.
                        case TYPE_COLOR:
                            if (bigGroupOpen) {
                                finishFormRow();
                                bigGroupOpen = false;
                            } else if (tabGroupOpen) {
                                finishTemplateGroupRow();
                                tabGroupOpen = false;
                            } else if (selectGroupOpen) {
                                resetPendingImages();
                                selectGroupOpen = false;
                            } else if (radioGroupOpen) {
                                createTimer();
                                radioGroupOpen = false;
                            }
                            parsedValueCount = 0;
                            parseCommand(parametro, 1);
                            handleCommand(7);
                            finishColorRow();
                            break;
                        // Consecutive 907 elements share one tab group: resetValues only runs when
                        // none is open, and an open tab is not closed here.
                        case TYPE_TEMPLATE:
                            if (bigGroupOpen) {
                                finishFormRow();
                                bigGroupOpen = false;
                            } else if (selectGroupOpen) {
                                resetPendingImages();
                                selectGroupOpen = false;
                            } else if (radioGroupOpen) {
                                createTimer();
                                radioGroupOpen = false;
                            }
                            parsedValueCount = 0;
                            if (!tabGroupOpen) {
                                resetValues();
                            }
                            parseCommand(parametro, 1);
                            handleCommand(1);
                            tabGroupOpen = true;
                            break;
                        case 908:
                            if (bigGroupOpen) {
                                finishFormRow();
                                bigGroupOpen = false;
                            } else if (tabGroupOpen) {
                                finishTemplateGroupRow();
                                tabGroupOpen = false;
                            } else if (radioGroupOpen) {
                                createTimer();
                                radioGroupOpen = false;
                            } else if (selectGroupOpen) {
                                resetPendingImages();
                                selectGroupOpen = false;
                            }
                            parsedValueCount = 0;
                            parseCommand(parametro, 1);
                            handleCommand(9);
                            break;
                        // Counts toward loadedMessageCount, which validateResponse uses to clear messageTable at 50;
                        // messageRowCount only grows while messageRowReused is off.
                        case 920:
                            if (bigGroupOpen) {
                                finishFormRow();
                                bigGroupOpen = false;
                            } else if (tabGroupOpen) {
                                finishTemplateGroupRow();
                                tabGroupOpen = false;
                            } else if (selectGroupOpen) {
                                resetPendingImages();
                                selectGroupOpen = false;
                            } else if (radioGroupOpen) {
                                createTimer();
                                radioGroupOpen = false;
                            }
                            parsedValueCount = 0;
                            parseCommand(parametro, 1);
                            handleCommand(11);
                            if (!messageRowReused) {
                                messageRowCount++;
                            }
                            loadedMessageCount++;
                            messageColumn = 0;
                            break;
                        // Unknown kinds only close the open group; -1 does nothing at all.
                        default:
                            if (bigGroupOpen) {
                                finishFormRow();
                                bigGroupOpen = false;
                            } else if (tabGroupOpen) {
                                finishTemplateGroupRow();
                                tabGroupOpen = false;
                            } else if (selectGroupOpen) {
                                resetPendingImages();
                                selectGroupOpen = false;
                            } else if (radioGroupOpen) {
                                createTimer();
                                radioGroupOpen = false;
                            }
                            break;
                    }
                }
                // Cierra el grupo que quede abierto al final del bloque
                if (bigGroupOpen) {
                    finishFormRow();
                    bigGroupOpen = false;
                } else if (tabGroupOpen) {
                    finishTemplateGroupRow();
                    tabGroupOpen = false;
                } else if (selectGroupOpen) {
                    resetPendingImages();
                    selectGroupOpen = false;
                } else if (radioGroupOpen) {
                    createTimer();
                    radioGroupOpen = false;
                }
            }
        }
        // Empties every work vector so their strings can be collected.
        attributeStack.removeAllElements();
        contentStack.removeAllElements();
        segmentBuffer.removeAllElements();
        System.gc();

        showProgress(lastMessageKey, lastMessageSubKey);

        altFormat = false;
        return validationCode;
    }

    /**
     * Looks up param_field[paramIdx]; a number already in column 1 of the first len rows of
     * paramsTab, or already paired with cmd in missingDefs, returns 0 and adds nothing. Otherwise
     * a non-negative number is appended as the pair (cmd, number) and -6 is returned; a negative
     * number also returns -6 without appending.
     */
    private int queueMissingDef(int param_field[], int[][] paramsTab, int len,
                            int cmd, int paramIdx) {

        int resultCode = 0;
        int param_number = param_field[paramIdx];
        boolean devuelve_error = false;

        if (param_number > -1) {
            if ((paramsTab != null) && (paramsTab.length > 0) && len > 0) {
                for (int param_total = 0; param_total < paramsTab.length && !devuelve_error
                        && param_total < len; ++param_total) {
                    int[] vector_s = paramsTab[param_total];
                    if (vector_s[1] == param_number) {
                        devuelve_error = true;
                    }
                }
            }
            if (!devuelve_error && param_number > -1) {
                for (int param_total = 0; param_total < missingDefs.length
                        && (!devuelve_error) && (param_total < defsCount); param_total += 2) {
                    if (missingDefs[param_total] == cmd
                            && missingDefs[param_total + 1] == param_number) {
                        devuelve_error = true;
                    }
                }
                if (!devuelve_error) {
                    // Each pair takes two slots, so missingDefs needs room for defsCount plus 2.
                    missingDefs[defsCount] = cmd;
                    ++defsCount;
                    missingDefs[defsCount] = param_number;
                    ++defsCount;
                }
            }
        }
        if (!devuelve_error) {
            resultCode = -6;
        }

        return resultCode;
    }

    /**
     * Linear scan of the pairs in missingDefs that stops at the first match; with defsCount 0 it
     * returns false.
     */
    private boolean containsPair(int event, int field) {
        boolean retval = false;
        boolean para = false;

        for (int i = 0; i < defsCount && !para; i += 2) {
            if (missingDefs[i] == event && missingDefs[i + 1] == field) {
                retval = true;
                para = true;
            }
        }
        return retval;
    }

    /*
     * Fetches page definitions and images over HTTP, turns the replies into integer token tables, and
     * shows progress or error text by repainting itself. fetchResource sends a command through
     * getReply and picks a handling path from the reply's content type. For form pages it then calls
     * processPageElements, which runs processElements to register the grids, timers, containers, text boxes,
     * images and errors found in the page into their tables. Progress and dialog text are kept in
     * shared fields (currentString, header, altHeader, footer) that are set just before each repaint.
     * The static accessors at the end let helper classes such as the timer and transition tasks read
     * and change private state.
     */
		/**
		 * Values assigned to inputMode during a fetch: SENDING while the request is out, REFRESHING
		 * while the body is parsed, COMPRESSED for gzipped bodies, and NONE once the request
		 * finishes.
		 */
		public static final int LOADING_NONE = 0;
		public static final int LOADING_SENDING = 1;
		public static final int LOADING_REFRESHING = 2;
		public static final int LOADING_COMPRESSED = 4;

		/**
		 * A reply body starting with either prefix goes to parseResponse, and any other text body
		 * goes to parseDocument.
		 */
		private static final String TAG_XML 	= "<?xml";
		private static final String TAG_APP 	= "<application";

		/**
		 * Stored in formIndex when a fetch fails, so a caller can tell failure from a resolved
		 * table row.
		 */
		private static final int DIALOG_UNSET = -1;

		/**
		 * Negative result codes from the fetch and parse steps; fetchResource maps each to its own
		 * dialog label. Any non-negative result counts as success.
		 */
		private static final int ERR_HTTP_CODE       	= -10;
		private static final int ERR_NO_SPACE           = -9;
		private static final int ERR_IMAGE_DECODE       = -8;
		private static final int ERR_UNKNOWN_ELEMENT    = -7;
		private static final int ERR_INVALID_INDEX      = -6;
		private static final int ERR_CORRUPT            = -5;
		private static final int ERR_EMPTY_RESULTSET    = -4;
		private static final int ERR_NOT_FOUND          = -11;

		/**
		 * Element type codes: a token in a page or grid table starts with one of these, and
		 * resolveIndex uses them to choose which counter or fixed index to read.
		 */
		private static final int TYPE_DEFAULT     = 0;
		private static final int TYPE_SCROLLBAR   = 900;

		private static final int TYPE_TIMER       = 903;
		private static final int TYPE_IMAGE_ARRAY = 904;
		private static final int TYPE_COLOR       = 906;
		private static final int TYPE_FONT        = 905;
		private static final int TYPE_FORM        = 901;
		private static final int TYPE_ITEM        = 902;
		private static final int TYPE_TEMPLATE    = 907;
		/**
		 * Pieces of the X-AppCmd header value, joined with ENCODED_PIPE, which is the URL-encoded
		 * '|' separator.
		 */
		private static final String ACTION_GET = "action=GET_DEF";
		private static final String ACTION_GET_DEFS = "action=GET_DEFS_START";
		private static final String ACTION_GET_DEFS_END = "GET_DEFS_END";
		private static final String ENCODED_PIPE = "%7C";

		/**
		 * Sent with every GET_DEF command as the lower end of the requested level range; levelTo
		 * is the upper end.
		 */
		private int levelFrom;

		private int levelTo;

		/**
		 * Scans the head of the page at index and registers its nested elements into the shared
		 * tables, then fetches any queued definitions. Returns the number of definition ints
		 * requested (or loadModel's result), 0 when none are queued, or a negative error code. It
		 * sets processing while it runs, so any fetchResource it calls leaves loaded false.
		 */
		private int processElements(int index) {

			int totalAtomicElements = 0;

			this.processingElements = true;

			if (index > -1) {

				this.pageRow = this.pageTable[index];

				// Default token length, used until a screen token switches it to 39.
				this.entryLastSlot = 33;

				int i = 0;

				// scan the form and screen tokens at the head of the page
				while (i < this.pageRow.length) {

					// A form token takes entryLastSlot + 1 = 34 ints, so a form at 0 is followed by
					// the next token at 34.
					if ( this.pageRow[i] == TYPE_FORM) {

						this.entryLastSlot = 33;

						queueMissingDef( this.pageRow, this.sectionTable, this.templateGroupCount, TYPE_TEMPLATE, 4);
						queueMissingDef( this.pageRow, this.timerTable, this.timerCount, TYPE_TIMER, 29);
						queueMissingDef( this.pageRow, this.imageTable, this.imageArrayCount, TYPE_IMAGE_ARRAY, i + 11);
						queueMissingDef( this.pageRow, this.colorTable, this.colorCount, TYPE_COLOR, i + 10);
						queueMissingDef( this.pageRow, this.scrollbarTable, this.scrollbarRowCount, TYPE_SCROLLBAR, i + 1);

						i += this.entryLastSlot + 1;

						continue;
					}
					// A screen token takes 39 + 1 = 40 ints. Its error element is registered only
					// when the int at offset 20 is at least 2.
					if ( this.pageRow[i] == TYPE_ITEM )
					{

						this.entryLastSlot = 39;

						queueMissingDef( this.pageRow, this.fontTable, this.fontCount, TYPE_FONT, i + 14);
						queueMissingDef( this.pageRow, this.fontTable, this.fontCount, TYPE_FONT, i + 16);
						queueMissingDef( this.pageRow, this.imageTable, this.imageArrayCount, TYPE_IMAGE_ARRAY, i + 9);
						queueMissingDef( this.pageRow, this.imageTable, this.imageArrayCount, TYPE_IMAGE_ARRAY, i + 21);
						queueMissingDef( this.pageRow, this.colorTable, this.colorCount, TYPE_COLOR, i + 8);
						if ( this.pageRow[i + 20] >= 2 )
							queueMissingDef( this.pageRow, this.scrollbarTable, this.scrollbarRowCount, TYPE_SCROLLBAR, i + 1);

						i += this.entryLastSlot + 1;

						continue;

					}

					// Scanning stops at the first int that opens neither a form nor a screen
					// token, so the rest of the page is not read here.
					break;
				}

				// Bounded by both the table length and templateGroupCount, so unused rows are skipped. Each
				// grid is read in 40-int steps, the same layout as a screen token, and the scan
				// ends at the first step that does not start with TYPE_TEMPLATE.
				for (int g = 0; g < this.sectionTable.length && g < this.templateGroupCount; g++) {
					this.sectionRow = this.sectionTable[g];
					for (int k = 0; k < this.sectionRow.length && this.sectionRow[k] == TYPE_TEMPLATE; k += 40) {
						this.blockStart = k;
						queueMissingDef( this.sectionRow, this.fontTable, this.fontCount, TYPE_FONT, this.blockStart + 14);
						queueMissingDef( this.sectionRow, this.fontTable, this.fontCount, TYPE_FONT, this.blockStart + 16);
						queueMissingDef( this.sectionRow, this.imageTable, this.imageArrayCount, TYPE_IMAGE_ARRAY, this.blockStart + 9);
						queueMissingDef( this.sectionRow, this.imageTable, this.imageArrayCount, TYPE_IMAGE_ARRAY, this.blockStart + 21);
						queueMissingDef( this.sectionRow, this.colorTable, this.colorCount, TYPE_COLOR, this.blockStart + 8);
						if ( this.sectionRow[this.blockStart + 20] >= 2 )
							queueMissingDef( this.sectionRow, this.scrollbarTable, this.scrollbarRowCount, TYPE_SCROLLBAR, this.blockStart + 1);
					}
				}

				// Stops at the first row that is not an error token. The image of each error is
				// taken from offset 3.
				for (int e = 0; e < this.scrollbarTable.length && e < this.scrollbarRowCount; e++) {
					this.currentRow = this.scrollbarTable[e];
					if ( this.currentRow[0] != TYPE_SCROLLBAR )
						break;
					queueMissingDef( this.currentRow, this.colorTable, this.colorCount, TYPE_COLOR, 3);
				}

				if (this.defsCount > 0) {

					if (!this.localLoadRunning) {
						// one step per requested definition pair
						this.expectedCount = this.defsCount / 2;
						this.progressPercent = 0;

						// from = 0 is TYPE_DEFAULT, so on success resolveIndex gives 0 and
						// formIndex becomes 0. On failure formIndex becomes DIALOG_UNSET, and that
						// is what the next line checks.
						int defs = fetchResource(0, 0);
						if (this.formIndex == DIALOG_UNSET)
							defs = ERR_INVALID_INDEX;

						// The stack is cleared whether the fetch worked or not, so the next
						// request starts empty.
						clearArray(this.missingDefs);

						// On success the result reported is the number of ints that were
						// requested, e.g. 6 for three pairs.
						if (defs >= 0)
							defs = this.defsCount;

						this.defsCount = 0;
						totalAtomicElements = defs;

					} else {
						totalAtomicElements = parseModel(getClass().getResourceAsStream(this.modelPath), 0, 0, false);
					}
				}

			} else {
				totalAtomicElements = ERR_INVALID_INDEX;
			}
			// Cleared before returning so the outer fetchResource can mark the canvas loaded.
			this.processingElements = false;
			return totalAtomicElements;
		}

		/**
		 * Returns the table row of the newest element of a type, or its fixed index when the
		 * matching flag is set. For example, pageRowCount 3 gives row 2. A zero count gives -1, the
		 * same as an unknown type. TYPE_ITEM gives an int offset, not a row.
		 */
		private int resolveIndex(int type) {
			int i = 0;

			switch (type) {
				case TYPE_DEFAULT:
					i = 0;
					break;
				case TYPE_SCROLLBAR:
					if (this.scrollbarRowReused)
						i = this.scrollbarRow;
					else
						i = this.scrollbarRowCount - 1;
					break;
				case TYPE_FORM:
					if (this.formRowReused)
						i = this.formRow;
					else
						i = this.pageRowCount - 1;
					break;
				case TYPE_ITEM:
					i = this.formColumn - 39;
					break;
				case TYPE_TIMER:
					i = this.timerCount - 1;
					break;
				case TYPE_IMAGE_ARRAY:
					i = this.imageArrayCount - 1;
					break;
				case TYPE_FONT:
					i = this.fontCount - 1;
					break;
				case TYPE_COLOR:
					if (this.colorRowReused)
						i = this.colorRow;
					else
						i = this.colorCount - 1;
					break;
				case TYPE_TEMPLATE:
					if (this.templateRowReused)
						i = this.templateRow;
					else
						i = this.templateGroupCount - 1;
					break;
				default:
					i = -1;
					break;
			}

			return i;
		}

		/**
		 * Requests element from/to and handles the reply by content type: text is parsed, images
		 * are decoded into loadedImage. A successful form fetch also loads the form
		 * through processPageElements, whose result is returned. formIndex ends up as the resolved row on a
		 * text success, and DIALOG_UNSET on a failure unless from is TYPE_SCROLLBAR.
		 */
		public final int fetchResource(int from, int to) {

			int buffer = -1;

			// Stays false for the whole fetch and is set again only when the call is not nested
			// inside processElements.
			this.loaded = false;

			int ret = getReply(from, to, this.levelFrom, this.levelTo);

			if ( ret >= 0) {

				this.inputMode = LOADING_REFRESHING;
				String contentType = this.httpClient.getContentType();
				// A reply without a content type is reported as an unknown element.
				if ( contentType == null)
					ret = ERR_UNKNOWN_ELEMENT;
				else {

					if ( contentType.startsWith("text/plain")
					|| contentType.startsWith("text/html")
					|| contentType.startsWith("application/gzipped")
					||
					contentType.startsWith("text/xml") ||
						contentType.startsWith("application/xml")
					)
					{
						if ( contentType.startsWith("application/gzipped")) {

							this.inputMode = LOADING_COMPRESSED;
							showProgress(from, to);
						}

						// The body is copied out as text and the httpClient's buffer is freed before
						// parsing, so both copies are not held at once.
						String content = this.httpClient.getBodyText();
						this.httpClient.clearBody();
						System.gc();
						if ( content != null) {
							this.inputMode = LOADING_REFRESHING;
							showProgress(from, to);
							if ( content.startsWith(TAG_XML) || content.startsWith(TAG_APP))
								ret = parseResponse(content, from);
							else {
								ret = parseDocument(content, from);
							}
							if ( ret >= 0 ) {

								buffer = resolveIndex(from);
								this.httpClient.clearBody();
								compactQueue(4096, -1, -1, -1);

								if (from == TYPE_FORM) {
									// Once the cache limit is reached, the form's id from column 1
									// of its row is put into a request string and enqueued with
									// the form type.
									if (this.loadedFormCount >= this.formLimit) {
										String dataPage = "15&|" + String.valueOf(this.pageTable[buffer][1]) + "&|" + "901";

										enqueue(this.pageTable[buffer][1], TYPE_FORM, 0, TYPE_FORM, 8192, dataPage, 2, 1);
									}
									ret = processPageElements(buffer, false);
								}
							}
						} else {
							ret = ERR_EMPTY_RESULTSET;
						}
					} else if ( contentType.startsWith("image/png") ||  contentType.startsWith("image/gif") ||
					contentType.startsWith("image/jpeg")){
						int bodyLength = this.httpClient.getContentLength();

						// A missing body or a zero length fails without decoding. Decode
						// exceptions and running out of memory all map to ERR_IMAGE_DECODE, and
						// finally frees the body in every case.
						if ( bodyLength > 0 && this.httpClient.body != null ) {
							try {
								recordFreeMemory();
								System.gc();
								this.loadedImage = Image.createImage( this.httpClient.body, 0, bodyLength);
							} catch (ArrayIndexOutOfBoundsException e) {
								ret = ERR_IMAGE_DECODE;
							} catch (IllegalArgumentException e) {
								ret = ERR_IMAGE_DECODE;
							} catch (OutOfMemoryError e) {
								recordFreeMemory();
								ret = ERR_IMAGE_DECODE;
							} finally {
								this.httpClient.clearBody();
							}
						} else {
							ret = ERR_IMAGE_DECODE;
						}
					} else {
						ret = ERR_UNKNOWN_ELEMENT;
					}
				}
			}
			// A failure while fetching an error element opens no dialog. Any other failure opens
			// one only while the errorDialogOpen latch is still clear.
			if ( ret < 0)
			{
				this.httpClient.clearBody();

				if ( from != TYPE_SCROLLBAR) {
					buffer = DIALOG_UNSET;
					if (!this.errorDialogOpen) {
						this.errorDialogOpen = true;
						this.errorShown = true;
						switch (ret) {
							case ERR_NOT_FOUND:
								showDialog( this.elementNotFoundText, continuePrompt, exitPrompt);
								break;
							case ERR_HTTP_CODE:
								// httpReason is set only when the status was -1. It then replaces
								// the continue prompt, so the dialog offers only exit.
								if ( this.httpReason != null) {

									showDialog( this.commErrorPrefix + this.errorCode, this.httpReason, exitPrompt);
								} else {
									showDialog( this.commErrorPrefix + this.errorCode,

									continuePrompt, exitPrompt);
								}
								break;
							case ERR_NO_SPACE:
								showDialog( this.noSpaceMessage, continuePrompt, exitPrompt);
								break;
							case ERR_IMAGE_DECODE:
								showDialog( this.imageLoadErrorText, continuePrompt, exitPrompt);
								break;
							case ERR_UNKNOWN_ELEMENT:
								showDialog( this.elementUnknownText, continuePrompt, exitPrompt);
								break;
							case ERR_CORRUPT:
								showDialog( this.corruptElementText, continuePrompt, exitPrompt);
								break;
							case ERR_EMPTY_RESULTSET:
								showDialog( this.emptyElementText, continuePrompt, exitPrompt);
								break;
							default:
								showDialog(errorText,
								continuePrompt, exitPrompt);
						}
					}
				}
			}

			// A nested call made from processElements skips this, so loaded turns true only when
			// the outermost fetch ends.
			if ( !this.processingElements) {

				this.loaded = true;
				System.gc();

			}
			this.formIndex = buffer;
			return ret;
		}

		/**
		 * Runs processElements on the page and, if it reported elements, runs it a second time and
		 * adds that count. Example: 3 and then 0 gives 3. A negative result from either pass is
		 * returned unchanged, and a first result of 0 skips the second pass.
		 */
		public final int processPageElements(int index, boolean isConnected) {

			int total = 0;


			int childCount = processElements(index);

			if ( childCount >= 0 ) {

				total += childCount;

				if (childCount > 0) {
					childCount = processElements(index);
					if ( childCount >= 0) {
						total += childCount;
					}

				}

			}
			if ( childCount >= 0)
				childCount = total;

			return childCount;
		}

		/**
		 * Builds the X-AppCmd command, sends it, and returns 0 for status 200 or ERR_HTTP_CODE
		 * otherwise. Example: frame 901, slide 2, levels 0 and 1 give
		 * "action=GET_DEF%7C901%7C2%7C0%7C1%7C" followed by the session key.
		 */
		private int getReply(int frame, int slide, int fromLevel, int toLevel) {

			int byteCount = 0;
			String cmd;

			this.inputMode = LOADING_SENDING;

			showProgress(frame, slide);

			String frameText = String.valueOf(frame);
			String idSlide = String.valueOf(slide);
			String fromLevelText = String.valueOf(fromLevel);
			String toLevelText = String.valueOf(toLevel);
			String idFrom = this.changeLog.toString();

			// For frame 909 the command carries deviceKey where other frames carry the slide.
			if (frame == 909) {

				cmd = ACTION_GET + ENCODED_PIPE + frameText + ENCODED_PIPE + this.deviceKey + ENCODED_PIPE + fromLevelText + ENCODED_PIPE + toLevelText + ENCODED_PIPE
				+ idFrom;
			} else if (this.defsCount > 0) {

				// Example: missingDefs {5, 1} with defsCount 2 gives
				// "action=GET_DEFS_START%7C5%7C1%7CGET_DEFS_END" followed directly by the session
				// key.
				cmd = ACTION_GET_DEFS;
				int i = 0;
				while (i < this.defsCount) {
					String idForm = String.valueOf(this.missingDefs[i]);
					String curSlide = String.valueOf(this.missingDefs[i + 1]);
					cmd = cmd + ENCODED_PIPE + idForm + ENCODED_PIPE + curSlide;
					i += 2;
				}

				cmd += ENCODED_PIPE + ACTION_GET_DEFS_END + idFrom;
			} else {
				cmd = ACTION_GET + ENCODED_PIPE + frameText + ENCODED_PIPE + idSlide + ENCODED_PIPE + fromLevelText + ENCODED_PIPE + toLevelText + ENCODED_PIPE + idFrom;
			}

			// The client is created on the first request, or after clearHandler, and device
			// details are passed to setServerSession before it. nextInt() % 0xFFFF lies between -65534
			// and 65534, so after abs the session id is between 0 and 65534.
			if (this.httpClient == null) {

				if ( this.serverSession == null) {

					this.exitCount = Math.abs(new Random().nextInt() % 0xFFFF);
					setServerSession("ScrHeight:" + this.viewHeightText + "|ScrWidth:" + this.viewWidthText + "|sid:" + this.exitCount);
				}

				setServerSession("ScrHeight:" + this.viewHeightText + "|ScrWidth:" + this.viewWidthText + "|sid:" + this.exitCount + "|mem:"
				+ this.memTotal + "|free:" + this.freeMemory + "|Language:" + this.language);

				this.httpClient = new HttpClient();
			}

			// A missing login is sent as an empty string.
			if ( this.sessionCookie == null) {
				this.sessionCookie = new StringBuffer("");
			}

			this.httpClient.configure(null, this.serverSession, this.sessionCookie.toString(), "GET");

			this.httpClient.setHeader("X-AppCmd", cmd);

			try {

				this.inputMode = LOADING_SENDING;
				showProgress(frame, slide);

				int statusCode = this.httpClient.request(this.listenerUrl, "", "GET");
				this.errorCode = statusCode;

				// A status of -1 means the exchange failed before a whole reply was read, so the
				// client's error text is kept for the dialog.
				if (statusCode == -1) {

					this.httpReason = this.httpClient.getErrorMessage();
				} else {
					this.httpReason = null;
				}

				if (statusCode != HttpConnection.HTTP_OK)
					byteCount = ERR_HTTP_CODE;

			} finally {
				// The sending state is cleared and the display repainted on every exit path.
				this.inputMode = LOADING_NONE;
				showProgress(frame, slide);
			}

			return byteCount;

		}

		/**
		 * Sets the progress line to the percentage followed by the message looked up for id/subid,
		 * e.g. 40 and "Loading" give "40% Loading". It clears the dialog fields so the repaint
		 * shows progress and not a dialog.
		 */
		public final void showProgress(int id, int subid) {

			String message = null;

			this.progressUpdateCount++;
			int ie = lookupMapping(id, subid);

			if ((ie > -1) && (this.strings[ie] != null)) {
				message = this.strings[ie].toString();
			}

			if ( message == null ) {
				this.currentLabel = new StringBuffer().append(String.valueOf(this.progressPercent)).append("%").toString();
			} else {
				this.currentLabel = new StringBuffer().append(String.valueOf(this.progressPercent)).append("% ").append(message).toString();
			}

			this.dialogTitle = null;
			this.dialogMessage = null;
			this.defaultText = null;

			this.repaint();
			this.serviceRepaints();
		}

		/**
		 * Only the three dialog lines change; currentLabel keeps its last progress text.
		 */
		public final void showDialog(String header, String altHeader, String footer) {

			this.progressUpdateCount++;
			this.dialogTitle = header;
			this.dialogMessage = altHeader;
			this.defaultText = footer;

			this.repaint();
			this.serviceRepaints();
		}

		public final void showMessage(String message) {

			this.progressUpdateCount++;
			this.currentLabel = new StringBuffer().append(String.valueOf(this.progressPercent)).append("% ").append(message).toString();

			this.dialogTitle = null;
			this.dialogMessage = null;
			this.defaultText = null;

			this.repaint();
			this.serviceRepaints();
		}

		public final void setStepsTotal(int stepsTotal) {
			this.expectedCount = stepsTotal;
		}

		/**
		 * Adds 100 / expectedCount per call. With 3 steps this gives 33, 66, 99, and then 100, where
		 * it returns -1. When there are more than 100 steps the quotient is 0, so each call adds
		 * 1. With no steps set it also adds 1 up to 100, then returns -1.
		 */
		public final int advanceProgress() {
			int i = 0;
			if ( this.expectedCount > 0 ) {
				if ((this.progressPercent + 100 / this.expectedCount) < 100) {
					if ( 100 / this.expectedCount == 0 ) {
						if ( 100 % this.expectedCount > 0)
							this.progressPercent++;
					} else {
						this.progressPercent += 100 / this.expectedCount;
					}
				} else {
					this.progressPercent = 100;
					i = -1;
				}
			} else {
				if ( this.progressPercent < 100)
					this.progressPercent++;
				else
					i = -1;
			}
			return i;
		}

		/**
		 * Resets progress so the next task counts from 0% with no step total.
		 */
		public final void resetProgress() {
			this.progressPercent = 0;
			this.expectedCount = 0;
		}

	/**
	 * Package-level accessors that give helper classes access to private state. The setters return
	 * the value they stored.
	 */
	static int countSpin(FormCanvas canvas) {
		return canvas.spinCount++;
	}

	static boolean isErrorDialogOpen(FormCanvas canvas) {
		return canvas.errorDialogOpen;
	}

	static boolean setWorkerCommandRunning(FormCanvas canvas, boolean running) {
		canvas.workerCommandRunning = running;
		return running;
	}

	/**
	 * Starts the up (1) or down (2) screen transition configured in element[15] or element[16]. 0
	 * clears both direction flags. 1 or 2 creates an AnimationTask of that mode if none exists and
	 * schedules it at once, repeating every element[17] ms. A reused task must not have been
	 * scheduled before, since Timer.schedule refuses a task that was.
	 */
	static boolean startScreenTransition(FormCanvas canvas, int[] element, int direction) {
		int slot = 0;
		boolean started = false;
		if (direction == 1) {
			slot = 15;
		} else if (direction == 2) {
			slot = 16;
		}
		if (element[slot] == 0) {
			canvas.hideTransitionRunning = false;
			canvas.showTransitionRunning = false;
		} else {
			int period = element[17];
			if (canvas.transitionTimer == null) {
				canvas.transitionTimer = new Timer();
			}
			if (element[slot] == 2) {
				if (canvas.transitionTask == null) {
					canvas.transitionTask = new AnimationTask(canvas, element, 0, 2, direction, 0, 0, 10, 0, 255, 0);
				}
				started = true;
			} else if (element[slot] == 1) {
				if (canvas.transitionTask == null) {
					canvas.transitionTask = new AnimationTask(canvas, element, 0, 1, direction, 255, 0, 10, 0, 0, 0);
				}
				started = true;
			}
			if (started) {
				canvas.workerCommandRunning = true;
				canvas.transitionRunning = true;
				if (direction == 2) {
					canvas.hideTransitionRunning = true;
				}
				if (direction == 1) {
					canvas.showTransitionRunning = true;
				}
				canvas.transitionTimer.schedule(canvas.transitionTask, 0L, period);
			}
		}
		return started;
	}

	static void cancelElementTimer(FormCanvas canvas, int[] element, int trigger) {
		canvas.cancelTimer(element, 1);
	}

	/**
	 * Starts the timer that element[29] names, but only when element[30] matches trigger and the
	 * timer row is enabled (column 2 is 1). Column 3 is the delay, and column 4 the period when
	 * column 5 is 1. Columns 8 and 9 index the Timer and task objects in timerList, which are
	 * written back after scheduling.
	 */
	static void startElementTimer(FormCanvas canvas, int[] element, int trigger) {
		if (hasTimer(element) && element[30] == trigger) {
			int period = -1;
			int timerIndex = canvas.findTimerIndex(element[29]);
			canvas.activeEntry = canvas.timerTable[timerIndex];
			if (canvas.activeEntry[2] == 1) {
				int delay = canvas.activeEntry[3];
				if (canvas.activeEntry[5] == 1) {
					period = canvas.activeEntry[4];
				}
				if (canvas.activeEntry[8] > -1) {
					canvas.entryTimer = (Timer) canvas.timerList.elementAt(canvas.activeEntry[8]);
				}
				if (canvas.activeEntry[9] > -1) {
					canvas.entryTask = (PollTask) canvas.timerList.elementAt(canvas.activeEntry[9]);
				}
				if (period > -1) {
					canvas.entryTimer.schedule(canvas.entryTask, delay, period);
				} else {
					canvas.entryTimer.schedule(canvas.entryTask, delay);
				}
				canvas.timerList.setElementAt(canvas.entryTimer, canvas.activeEntry[8]);
				canvas.timerList.setElementAt(canvas.entryTask, canvas.activeEntry[9]);
				canvas.activeEntry = null;
			}
		}
	}

	static int getLastMessageKey(FormCanvas canvas) {
		return canvas.lastMessageKey;
	}

	static int getLastMessageSubKey(FormCanvas canvas) {
		return canvas.lastMessageSubKey;
	}

	static boolean clearRepaintQueued(FormCanvas canvas, boolean flag) {
		canvas.repaintQueued = false;
		return false;
	}

	static int getPreviousAltCursorPos(FormCanvas canvas) {
		return canvas.previousAltCursorPos;
	}

	/**
	 * Like startScreenTransition, but reads slots 23/24 and the period at 25, relative to offset
	 * within a grid token. It starts only when it creates a new task; otherwise transitionTimer is set to
	 * null. Mode 3 slides the selection: mode 2 targets textY + textHeight. Mode 1
	 * targets textY - textHeight - itemSpacing - 1 - odd, e.g. 50 - 11 - 2 - 1 - 1 =
	 * 35.
	 */
	static boolean startElementTransition(FormCanvas canvas, int[] element, int offset, int direction, int mode) {
		int slot = 23;
		boolean started = false;
		if (direction == 1) {
			slot = 23;
		} else if (direction == 2) {
			slot = 24;
		}
		if (element[offset + slot] == 0) {
			canvas.hideTransitionRunning = false;
			canvas.showTransitionRunning = false;
		} else {
			int period = element[offset + 25];
			if (canvas.transitionTimer == null) {
				canvas.transitionTimer = new Timer();
			}
			if (element[offset + slot] == 2) {
				if (canvas.transitionTask == null) {
					canvas.transitionTask = new AnimationTask(canvas, element, offset, 2, direction, 0, 0, 10, 0, 255, 0);
					started = true;
				}
			} else if (element[offset + slot] == 1) {
				if (canvas.transitionTask == null) {
					canvas.transitionTask = new AnimationTask(canvas, element, offset, 1, direction, 255, 0, 10, 0, 0, 0);
					started = true;
				}
			} else if (element[offset + slot] == 3 && canvas.transitionTask == null) {
				if (mode == 2) {
					canvas.transitionTask = new AnimationTask(canvas, element, offset, 3, direction, canvas.textX, canvas.textY, 0, 2,
							canvas.textX, canvas.textY + canvas.textHeight);
					started = true;
				} else if (mode == 1) {
					int odd = 0;
					if (canvas.textHeight % 2 != 0) {
						odd = 1;
					}
					canvas.transitionTask = new AnimationTask(canvas, element, offset, 3, direction, canvas.textX, canvas.textY, 0, 2,
							canvas.textX, canvas.textY - canvas.textHeight - canvas.itemSpacing - 1 - odd);
					started = true;
				}
			}
			if (started) {
				canvas.workerCommandRunning = true;
				canvas.transitionRunning = true;
				if (direction == 2) {
					canvas.hideTransitionRunning = true;
				} else if (direction == 1) {
					canvas.showTransitionRunning = true;
				}
				canvas.transitionTimer.schedule(canvas.transitionTask, 0L, period);
			} else {
				canvas.transitionTimer = null;
			}
		}
		return started;
	}

	static int getPreviousCursorPos(FormCanvas canvas) {
		return canvas.previousCursorPos;
	}

	static int getCursorPos(FormCanvas canvas) {
		return canvas.cursorPos;
	}

	static int getFormIndex(FormCanvas canvas) {
		return canvas.formIndex;
	}

	static HttpClient getHandler(FormCanvas canvas) {
		return canvas.httpClient;
	}

	static int setLastReceivedBytes(FormCanvas canvas, int bytes) {
		canvas.lastReceivedBytes = bytes;
		return bytes;
	}

	static int setLastSentBytes(FormCanvas canvas, int bytes) {
		canvas.lastSentBytes = bytes;
		return bytes;
	}

	/**
	 * Dropping the client makes the next getReply create a new one and pass the device details
	 * again.
	 */
	static HttpClient clearHandler(FormCanvas canvas, HttpClient client) {
		canvas.httpClient = null;
		return null;
	}

	/**
	 * Moves the content offset by delta and returns the new total; addSentBytes does the same for Y.
	 */
	static int addReceivedBytes(FormCanvas canvas, int delta) {
		return canvas.totalReceivedBytes += delta;
	}

	static int getLastReceivedBytes(FormCanvas canvas) {
		return canvas.lastReceivedBytes;
	}

	static int addSentBytes(FormCanvas canvas, int delta) {
		return canvas.totalSentBytes += delta;
	}

	static int getLastSentBytes(FormCanvas canvas) {
		return canvas.lastSentBytes;
	}

	/**
	 * Sets the latch that stops fetchResource from opening further error dialogs.
	 */
	static boolean markErrorDialogOpen(FormCanvas canvas, boolean flag) {
		canvas.errorDialogOpen = true;
		return true;
	}

	static boolean markError(FormCanvas canvas, boolean flag) {
		canvas.errorShown = true;
		return true;
	}

	static String getExceptionLabel(FormCanvas canvas) {
		return canvas.exceptionText;
	}

	static String getContinueLabel(FormCanvas canvas) {
		return canvas.continuePrompt;
	}

	static String getExitLabel(FormCanvas canvas) {
		return canvas.exitPrompt;
	}

	static void restartLabelScrollTimer(FormCanvas canvas) {
		canvas.restartTimers();
	}

	static void stopLabelScrollTimer(FormCanvas canvas, boolean busy) {
		canvas.stopScrollTimer(busy);
	}

	static boolean isRepaintQueued(FormCanvas canvas) {
		return canvas.repaintQueued;
	}

	static boolean clearBusy(FormCanvas canvas, boolean flag) {
		canvas.busy = false;
		return false;
	}

	static void tickLabelScroll(FormCanvas canvas, boolean flag) {
		canvas.advanceScroll(true);
	}

    /*
     * Base canvas that keeps an array of integer entries, each paired with a Timer and PollTask stored
     * in timerList. fireTimerEntry picks entry i and, if slot 2 is 1, runs executeOpcode on it. Slot 5
     * then decides whether the entry's timer pair is removed (2) or replaced with a new one (3). The
     * static helpers also set the shared colour fields and read or change status state.
     */
    // Entry slots 8 and 9 hold the indexes of the entry's timer and task in timerList.
    static void fireTimerEntry(FormCanvas f, int i)
    {
        // An index past the end is ignored, but a negative index throws on the array access below.
        if (f.timerTable.length > i)
        {
            f.activeEntry = f.timerTable[i];
            // activeEntry is the same array as timerTable[i], so writes through either name
            // change the stored entry.
            if (f.activeEntry != null && f.activeEntry.length > 0 && f.activeEntry[2] == 1)
            {
                f.executeOpcode(f.activeEntry, 0, 6, 7);
                // The opcode can start the command worker, whose cancelTimer clears activeEntry, so
                // the entry is read from timerTable from here on. Any slot 5 value other than 2
                // or 3 returns here, so entryTask is not cleared on that path.
                if (f.timerTable[i][5] == 2)
                {
                    f.entryTimer = (Timer) f.timerList.elementAt(f.timerTable[i][8]);
                    f.entryTask = (PollTask) f.timerList.elementAt(f.timerTable[i][9]);
                    // The Vector slots are set to null rather than removed so that other entries'
                    // indexes in slots 8 and 9 stay valid.
                    f.timerList.setElementAt(null, f.timerTable[i][8]);
                    f.timerList.setElementAt(null, f.timerTable[i][9]);
                    f.timerTable[i][8] = -1;
                    f.timerTable[i][9] = -1;
                    // Setting slot 2 to 0 makes any later fireTimerEntry call for this index skip the
                    // entry.
                    f.timerTable[i][2] = 0;
                    f.entryTimer.cancel();
                    f.entryTimer = null;
                }
                else if (f.timerTable[i][5] == 3)
                {
                    f.entryTimer = (Timer) f.timerList.elementAt(f.timerTable[i][8]);
                    f.entryTask = (PollTask) f.timerList.elementAt(f.timerTable[i][9]);
                    Timer t = new Timer();
                    PollTask newTask = new PollTask(f);
                    // The new task records the index of the entry that owns it.
                    newTask.pollCount = i;
                    f.timerList.setElementAt(t, f.timerTable[i][8]);
                    f.timerList.setElementAt(newTask, f.timerTable[i][9]);
                    // A null Timer at slot 8's index is tolerated, so the old timer is cancelled
                    // only if one exists.
                    if (f.entryTimer != null)
                    {
                        f.entryTimer.cancel();
                        f.entryTimer = null;
                    }
                }
                else
                {
                    return;
                }
                f.entryTask = null;
            }
        }
    }

    static void applyColor(FormCanvas canvas, int[] entry, int i, int op, int unused1, int color, int unused2, int unused3, int unused4, int unused5, int unused6) {
        // Only code 901 changes colour; for example, op 1 or 2 with color 128 sets red, green and
        // blue all to 128.
        if (entry[i] == TYPE_FORM) {
            if (op == 2) {
                canvas.red = color;
                canvas.green = color;
                canvas.blue = color;
            } else if (op == 1) {
                canvas.red = color;
                canvas.green = color;
                canvas.blue = color;
            }
        }
    }

    static String getFinishedLabel(FormCanvas canvas) {
        return canvas.finishedText;
    }

    /**
     * val is ignored: imageFetchDone always becomes true, and true is always returned.
     */
    static boolean markImageFetchDone(FormCanvas f, boolean val) {
        f.imageFetchDone = true;
        return true;
    }
}
