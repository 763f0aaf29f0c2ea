/*
 * Fetches page definitions and images over HTTP, turns the replies into integer token tables, and
 * shows progress or error text by repainting itself. fetchResource sends a command through
 * getReply and picks a handling path from the reply's content type. For form pages it then calls
 * loadLevel, which runs processElements to register the grids, timers, containers, text boxes,
 * images and errors found in the page into their tables. Progress and dialog text are kept in
 * shared fields (currentString, header, altHeader, footer) that are set just before each repaint.
 * The static accessors at the end let helper classes such as the timer and transition tasks read
 * and change private state.
 */
package app.screen;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

	public abstract class FormCanvas extends Canvas {

		/**
		 * Values assigned to guiState during a fetch: SENDING while the request is out, REFRESHING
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
		 * Stored in uniqueId when a fetch fails, so a caller can tell failure from a resolved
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
		private static final int TYPE_ERROR       = 900;

		private static final int TYPE_TIMER       = 903;
		private static final int TYPE_CONTAINER   = 904;
		private static final int TYPE_IMAGE	      = 906;
		private static final int TYPE_TEXT_BOX    = 905;
		private static final int TYPE_FORM	      = 901;
		private static final int TYPE_FORM_SCREEN = 902;
		private static final int TYPE_DATAGRID	  = 907;
		/**
		 * Pieces of the X-AppCmd header value, joined with ENCODED_PIPE, which is the URL-encoded
		 * '|' separator.
		 */
		private static final String ACTION_GET = "action=GET_DEF";
		private static final String ACTION_GET_DEFS = "action=GET_DEFS_START";
		private static final String ACTION_GET_DEFS_END = "GET_DEFS_END";
		private static final String ENCODED_PIPE = "%7C";

		/**
		 * Classpath resource that loadModel reads when localModel is set, in place of asking the
		 * server for definitions.
		 */
		private String modelPath = "/model.xml";

		private String commandText;

		private Hashtable properties;

		/**
		 * When loadedFormCount reaches this limit, fetchResource enqueues an extra request for
		 * each newly loaded form.
		 */
		private int formCacheLimit = defaultFormCacheLimit;

		public Display display;

		/**
		 * Sent with every GET_DEF command as the lower end of the requested level range; levelTo
		 * is the upper end.
		 */
		private int levelFrom;

		private int offsetX;

		private int boundX;

		private int offsetY;

		private int boundY;

		private String language = "english";

		private String LBL_EXCEPTION = "Exception";

		private String LBL_BTN_CONTINUE = "Press fire to continue, ";

		private String LBL_BTN_EXIT = "9 to exit.";

		private String LBL_ERR_COMMUNICATION = "Communication error: ";

		private String LBL_ERR_CORRUPT = "Element corrupt";

		private String LBL_ERR_NOSPACE = "Not enough space";

		private String LBL_ERR_EMPTY = "Empty element";

		private String LBL_ERR_ELEMENT = "Element unknown";

		private String LBL_ERR_IMAGE = "Error in image load";

		private String LBL_ERR_NOTFOUND = "Element not found";

		private String LBL_GENERAL_ERROR = "Error";

		private String requestPath = "http://apps.example/listener/applistener.php";
		private HttpClient handler;

		private Timer actionTimer;

		protected Timer timer;

		private AppListenerReply actionTask;

		protected TransitionTask transition;

		protected int[] currentElement;

		protected int state;

		private boolean waiting;

		private boolean animating;

		private boolean pendingAction;

		protected boolean active;

		protected boolean transitionActive;

		protected boolean transitionUp;

		protected boolean transitionDown;

		protected boolean suspended;

		protected boolean loaded;

		private boolean processing;

		protected boolean menuVisible;

		protected boolean locked;

		private boolean localModel;

		protected boolean fullScreen;

		protected int originX;

		protected int originY;

		private String targetName;

		/**
		 * Incremented by nextSequence, which returns the value from before the increment.
		 */
		private int sequence;

		private String screenHeight;

		private String screenWidth;

		/**
		 * Extra gap used only by the upward selection slide in startElementTransition.
		 */
		private int selectionMargin = 2;

		private int selectionX;

		private int selectionY;

		private int selectionHeight;

		protected int screenIndex;

		// length of the token currently scanned in a page
		private int tokenSize = 0;

		/**
		 * Start of the data-grid token being scanned inside currentGrid; grid tokens sit 40 ints
		 * apart.
		 */
		private int tokenOffset;

		private Image currentImageThreaded;

		private int contentLeft;

		private int levelTo;

		private int contentWidth;

		private int contentTop;

		/**
		 * One row per form page; each row holds that page's tokens laid end to end.
		 */
		private int[][] pageTable;

		private int[][] gridTable;

		protected int[] currentPage;

		protected int[] currentGrid;

		/**
		 * Message texts indexed through lookupValue; showProgress appends the matching one to the
		 * percentage.
		 */
		protected StringBuffer[] strings;

		private int formCount = 0;

		private int loadedFormCount = 0;

		private boolean useFormIndex = false;

		private boolean useGridIndex = false;

		/**
		 * When useFormIndex is set, resolveIndex returns this value in place of the newest form
		 * row. The other fixed indices work the same way for their types.
		 */
		private int fixedFormIndex = -1;

		private int fixedGridIndex = -1;

		private boolean useImageIndex = false;

		private int fixedImageIndex = -1;

		private boolean useErrorIndex = false;

		private int fixedErrorIndex = -1;

		/**
		 * resolveIndex subtracts 39 from this to reach the start of the last screen token.
		 */
		private int screenDataLength = 0;

		private int gridCount = 0;

		private String currentString;

		private String header;

		private String altHeader;

		private String footer;

		private int taskCount;

		private int percentComplete;

		private int stepsTotal;

		private int[][] timerTable;

		private int[][] containerTable;

		private int[][] textBoxTable;

		private int[][] imageTable;

		private int[][] errorTable;

		private int timerCount = 0;

		private int containerCount = 0;

		private int textBoxCount = 0;

		private int imageCount = 0;

		private int errorCount = 0;

		private int focusX = -1;

		private int focusY = -1;

		private int[] currentTimer;

		private Vector timerObjects;

		private int[] currentError;

		/**
		 * Holds (form id, slide) pairs for a GET_DEFS command. defsCount counts ints, not pairs,
		 * so two ints make one request step.
		 */
		private int[] commandStack;

		private int defsCount = 0;

		private StringBuffer sessionKey;

		private StringBuffer login;

		/**
		 * Latch that lets only the first failure open a dialog; fetchResource sets it and never
		 * clears it.
		 */
		private boolean inException = false;

		private boolean errorNow = false;

		private int uniqueId = -1;

		private int httpReplyCode = 0;

		private String httpMessage = null;

		private int guiState = 7;

		private String loginDevice;

		/**
		 * Random id created on the first request when no loginDevice is set, and reported with the
		 * screen size.
		 */
		private int sessionId;

		private long memTotal;

		private long freeMemory;

		/**
		 * Scans the head of the page at index and registers its nested elements into the shared
		 * tables, then fetches any queued definitions. Returns the number of definition ints
		 * requested (or loadModel's result), 0 when none are queued, or a negative error code. It
		 * sets processing while it runs, so any fetchResource it calls leaves loaded false.
		 */
		private int processElements(int index) {

			int totalAtomicElements = 0;

			this.processing = true;

			if (index > -1) {

				this.currentPage = this.pageTable[index];

				// Default token length, used until a screen token switches it to 39.
				this.tokenSize = 33;

				int i = 0;

				// scan the form and screen tokens at the head of the page
				while (i < this.currentPage.length) {

					// A form token takes tokenSize + 1 = 34 ints, so a form at 0 is followed by
					// the next token at 34.
					if ( this.currentPage[i] == TYPE_FORM) {

						this.tokenSize = 33;

						registerTag( this.currentPage, this.gridTable, this.gridCount, TYPE_DATAGRID, 4);
						registerTag( this.currentPage, this.timerTable, this.timerCount, TYPE_TIMER, 29);
						registerTag( this.currentPage, this.containerTable, this.containerCount, TYPE_CONTAINER, i + 11);
						registerTag( this.currentPage, this.imageTable, this.imageCount, TYPE_IMAGE, i + 10);
						registerTag( this.currentPage, this.errorTable, this.errorCount, TYPE_ERROR, i + 1);

						i += this.tokenSize + 1;

						continue;
					}
					// A screen token takes 39 + 1 = 40 ints. Its error element is registered only
					// when the int at offset 20 is at least 2.
					if ( this.currentPage[i] == TYPE_FORM_SCREEN )
					{

						this.tokenSize = 39;

						registerTag( this.currentPage, this.textBoxTable, this.textBoxCount, TYPE_TEXT_BOX, i + 14);
						registerTag( this.currentPage, this.textBoxTable, this.textBoxCount, TYPE_TEXT_BOX, i + 16);
						registerTag( this.currentPage, this.containerTable, this.containerCount, TYPE_CONTAINER, i + 9);
						registerTag( this.currentPage, this.containerTable, this.containerCount, TYPE_CONTAINER, i + 21);
						registerTag( this.currentPage, this.imageTable, this.imageCount, TYPE_IMAGE, i + 8);
						if ( this.currentPage[i + 20] >= 2 )
							registerTag( this.currentPage, this.errorTable, this.errorCount, TYPE_ERROR, i + 1);

						i += this.tokenSize + 1;

						continue;

					}

					// Scanning stops at the first int that opens neither a form nor a screen
					// token, so the rest of the page is not read here.
					break;
				}

				// Bounded by both the table length and gridCount, so unused rows are skipped. Each
				// grid is read in 40-int steps, the same layout as a screen token, and the scan
				// ends at the first step that does not start with TYPE_DATAGRID.
				for (int g = 0; g < this.gridTable.length && g < this.gridCount; g++) {
					this.currentGrid = this.gridTable[g];
					for (int k = 0; k < this.currentGrid.length && this.currentGrid[k] == TYPE_DATAGRID; k += 40) {
						this.tokenOffset = k;
						registerTag( this.currentGrid, this.textBoxTable, this.textBoxCount, TYPE_TEXT_BOX, this.tokenOffset + 14);
						registerTag( this.currentGrid, this.textBoxTable, this.textBoxCount, TYPE_TEXT_BOX, this.tokenOffset + 16);
						registerTag( this.currentGrid, this.containerTable, this.containerCount, TYPE_CONTAINER, this.tokenOffset + 9);
						registerTag( this.currentGrid, this.containerTable, this.containerCount, TYPE_CONTAINER, this.tokenOffset + 21);
						registerTag( this.currentGrid, this.imageTable, this.imageCount, TYPE_IMAGE, this.tokenOffset + 8);
						if ( this.currentGrid[this.tokenOffset + 20] >= 2 )
							registerTag( this.currentGrid, this.errorTable, this.errorCount, TYPE_ERROR, this.tokenOffset + 1);
					}
				}

				// Stops at the first row that is not an error token. The image of each error is
				// taken from offset 3.
				for (int e = 0; e < this.errorTable.length && e < this.errorCount; e++) {
					this.currentError = this.errorTable[e];
					if ( this.currentError[0] != TYPE_ERROR )
						break;
					registerTag( this.currentError, this.imageTable, this.imageCount, TYPE_IMAGE, 3);
				}

				if (this.defsCount > 0) {

					if (!this.localModel) {
						// one step per requested definition pair
						this.stepsTotal = this.defsCount / 2;
						this.percentComplete = 0;

						// from = 0 is TYPE_DEFAULT, so on success resolveIndex gives 0 and
						// uniqueId becomes 0. On failure uniqueId becomes DIALOG_UNSET, and that
						// is what the next line checks.
						int defs = fetchResource(0, 0);
						if (this.uniqueId == DIALOG_UNSET)
							defs = ERR_INVALID_INDEX;

						// The stack is cleared whether the fetch worked or not, so the next
						// request starts empty.
						clearEntries(this.commandStack);

						// On success the result reported is the number of ints that were
						// requested, e.g. 6 for three pairs.
						if (defs >= 0)
							defs = this.defsCount;

						this.defsCount = 0;
						totalAtomicElements = defs;

					} else {
						totalAtomicElements = loadModel(getClass().getResourceAsStream(this.modelPath), 0, 0, false);
					}
				}

			} else {
				totalAtomicElements = ERR_INVALID_INDEX;
			}
			// Cleared before returning so the outer fetchResource can mark the canvas loaded.
			this.processing = false;
			return totalAtomicElements;
		}

		/**
		 * Returns the table row of the newest element of a type, or its fixed index when the
		 * matching flag is set. For example, formCount 3 gives row 2. A zero count gives -1, the
		 * same as an unknown type. TYPE_FORM_SCREEN gives an int offset, not a row.
		 */
		private int resolveIndex(int type) {
			int i = 0;

			switch (type) {
				case TYPE_DEFAULT:
					i = 0;
					break;
				case TYPE_ERROR:
					if (this.useErrorIndex)
						i = this.fixedErrorIndex;
					else
						i = this.errorCount - 1;
					break;
				case TYPE_FORM:
					if (this.useFormIndex)
						i = this.fixedFormIndex;
					else
						i = this.formCount - 1;
					break;
				case TYPE_FORM_SCREEN:
					i = this.screenDataLength - 39;
					break;
				case TYPE_TIMER:
					i = this.timerCount - 1;
					break;
				case TYPE_CONTAINER:
					i = this.containerCount - 1;
					break;
				case TYPE_TEXT_BOX:
					i = this.textBoxCount - 1;
					break;
				case TYPE_IMAGE:
					if (this.useImageIndex)
						i = this.fixedImageIndex;
					else
						i = this.imageCount - 1;
					break;
				case TYPE_DATAGRID:
					if (this.useGridIndex)
						i = this.fixedGridIndex;
					else
						i = this.gridCount - 1;
					break;
				default:
					i = -1;
					break;
			}

			return i;
		}

		/**
		 * Requests element from/to and handles the reply by content type: text is parsed, images
		 * are decoded into currentImageThreaded. A successful form fetch also loads the form
		 * through loadLevel, whose result is returned. uniqueId ends up as the resolved row on a
		 * text success, and DIALOG_UNSET on a failure unless from is TYPE_ERROR.
		 */
		public final int fetchResource(int from, int to) {

			int buffer = -1;

			// Stays false for the whole fetch and is set again only when the call is not nested
			// inside processElements.
			this.loaded = false;

			int ret = getReply(from, to, this.levelFrom, this.levelTo);

			if ( ret >= 0) {

				this.guiState = LOADING_REFRESHING;
				String contentType = this.handler.getContentType();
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

							this.guiState = LOADING_COMPRESSED;
							showProgress(from, to);
						}

						// The body is copied out as text and the handler's buffer is freed before
						// parsing, so both copies are not held at once.
						String content = this.handler.getBodyText();
						this.handler.clearBody();
						System.gc();
						if ( content != null) {
							this.guiState = LOADING_REFRESHING;
							showProgress(from, to);
							if ( content.startsWith(TAG_XML) || content.startsWith(TAG_APP))
								ret = parseResponse(content, from);
							else {
								ret = parseDocument(content, from);
							}
							if ( ret >= 0 ) {

								buffer = resolveIndex(from);
								this.handler.clearBody();
								compactQueue(4096, -1, -1, -1);

								if (from == TYPE_FORM) {
									// Once the cache limit is reached, the form's id from column 1
									// of its row is put into a request string and enqueued with
									// the form type.
									if (this.loadedFormCount >= this.formCacheLimit) {
										String dataPage = "15&|" + String.valueOf(this.pageTable[buffer][1]) + "&|" + "901";

										enqueue(this.pageTable[buffer][1], TYPE_FORM, 0, TYPE_FORM, 8192, dataPage, 2, 1);
									}
									ret = loadLevel(buffer, false);
								}
							}
						} else {
							ret = ERR_EMPTY_RESULTSET;
						}
					} else if ( contentType.startsWith("image/png") ||  contentType.startsWith("image/gif") ||
					contentType.startsWith("image/jpeg")){
						int bodyLength = this.handler.getContentLength();

						// A missing body or a zero length fails without decoding. Decode
						// exceptions and running out of memory all map to ERR_IMAGE_DECODE, and
						// finally frees the body in every case.
						if ( bodyLength > 0 && this.handler.body != null ) {
							try {
								recordFreeMemory();
								System.gc();
								this.currentImageThreaded = Image.createImage( this.handler.body, 0, bodyLength);
							} catch (ArrayIndexOutOfBoundsException e) {
								ret = ERR_IMAGE_DECODE;
							} catch (IllegalArgumentException e) {
								ret = ERR_IMAGE_DECODE;
							} catch (OutOfMemoryError e) {
								recordFreeMemory();
								ret = ERR_IMAGE_DECODE;
							} finally {
								this.handler.clearBody();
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
			// one only while the inException latch is still clear.
			if ( ret < 0)
			{
				this.handler.clearBody();

				if ( from != TYPE_ERROR) {
					buffer = DIALOG_UNSET;
					if (!this.inException) {
						this.inException = true;
						this.errorNow = true;
						switch (ret) {
							case ERR_NOT_FOUND:
								showDialog( this.LBL_ERR_NOTFOUND, LBL_BTN_CONTINUE, LBL_BTN_EXIT);
								break;
							case ERR_HTTP_CODE:
								// httpMessage is set only when the status was -1. It then replaces
								// the continue prompt, so the dialog offers only exit.
								if ( this.httpMessage != null) {

									showDialog( this.LBL_ERR_COMMUNICATION + this.httpReplyCode, this.httpMessage, LBL_BTN_EXIT);
								} else {
									showDialog( this.LBL_ERR_COMMUNICATION + this.httpReplyCode,

									LBL_BTN_CONTINUE, LBL_BTN_EXIT);
								}
								break;
							case ERR_NO_SPACE:
								showDialog( this.LBL_ERR_NOSPACE, LBL_BTN_CONTINUE, LBL_BTN_EXIT);
								break;
							case ERR_IMAGE_DECODE:
								showDialog( this.LBL_ERR_IMAGE, LBL_BTN_CONTINUE, LBL_BTN_EXIT);
								break;
							case ERR_UNKNOWN_ELEMENT:
								showDialog( this.LBL_ERR_ELEMENT, LBL_BTN_CONTINUE, LBL_BTN_EXIT);
								break;
							case ERR_CORRUPT:
								showDialog( this.LBL_ERR_CORRUPT, LBL_BTN_CONTINUE, LBL_BTN_EXIT);
								break;
							case ERR_EMPTY_RESULTSET:
								showDialog( this.LBL_ERR_EMPTY, LBL_BTN_CONTINUE, LBL_BTN_EXIT);
								break;
							default:
								showDialog(LBL_GENERAL_ERROR,
								LBL_BTN_CONTINUE, LBL_BTN_EXIT);
						}
					}
				}
			}

			// A nested call made from processElements skips this, so loaded turns true only when
			// the outermost fetch ends.
			if ( !this.processing) {

				this.loaded = true;
				System.gc();

			}
			this.uniqueId = buffer;
			return ret;
		}

		/**
		 * Runs processElements on the page and, if it reported elements, runs it a second time and
		 * adds that count. Example: 3 and then 0 gives 3. A negative result from either pass is
		 * returned unchanged, and a first result of 0 skips the second pass.
		 */
		public final int loadLevel(int index, boolean isConnected) {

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

			this.guiState = LOADING_SENDING;

			showProgress(frame, slide);

			String cid = String.valueOf(frame);
			String idSlide = String.valueOf(slide);
			String lfrom = String.valueOf(fromLevel);
			String lto = String.valueOf(toLevel);
			String idFrom = this.sessionKey.toString();

			// For frame 909 the command carries targetName where other frames carry the slide.
			if (frame == 909) {

				cmd = ACTION_GET + ENCODED_PIPE + cid + ENCODED_PIPE + this.targetName + ENCODED_PIPE + lfrom + ENCODED_PIPE + lto + ENCODED_PIPE
				+ idFrom;
			} else if (this.defsCount > 0) {

				// Example: commandStack {5, 1} with defsCount 2 gives
				// "action=GET_DEFS_START%7C5%7C1%7CGET_DEFS_END" followed directly by the session
				// key.
				cmd = ACTION_GET_DEFS;
				int i = 0;
				while (i < this.defsCount) {
					String idForm = String.valueOf(this.commandStack[i]);
					String curSlide = String.valueOf(this.commandStack[i + 1]);
					cmd = cmd + ENCODED_PIPE + idForm + ENCODED_PIPE + curSlide;
					i += 2;
				}

				cmd += ENCODED_PIPE + ACTION_GET_DEFS_END + idFrom;
			} else {
				cmd = ACTION_GET + ENCODED_PIPE + cid + ENCODED_PIPE + idSlide + ENCODED_PIPE + lfrom + ENCODED_PIPE + lto + ENCODED_PIPE + idFrom;
			}

			// The client is created on the first request, or after clearHandler, and device
			// details are passed to applyValue before it. nextInt() % 0xFFFF lies between -65534
			// and 65534, so after abs the session id is between 0 and 65534.
			if (this.handler == null) {

				if ( this.loginDevice == null) {

					this.sessionId = Math.abs(new Random().nextInt() % 0xFFFF);
					applyValue("ScrHeight:" + this.screenHeight + "|ScrWidth:" + this.screenWidth + "|sid:" + this.sessionId);
				}

				applyValue("ScrHeight:" + this.screenHeight + "|ScrWidth:" + this.screenWidth + "|sid:" + this.sessionId + "|mem:"
				+ this.memTotal + "|free:" + this.freeMemory + "|Language:" + this.language);

				this.handler = new HttpClient();
			}

			// A missing login is sent as an empty string.
			if ( this.login == null) {
				this.login = new StringBuffer("");
			}

			this.handler.configure(null, this.loginDevice, this.login.toString(), "GET");

			this.handler.setHeader("X-AppCmd", cmd);

			try {

				this.guiState = LOADING_SENDING;
				showProgress(frame, slide);

				int statusCode = this.handler.request(this.requestPath, "", "GET");
				this.httpReplyCode = statusCode;

				// A status of -1 means no HTTP status was received, so the client's error text is
				// kept for the dialog.
				if (statusCode == -1) {

					this.httpMessage = this.handler.getErrorMessage();
				} else {
					this.httpMessage = null;
				}

				if (statusCode != 200)
					byteCount = ERR_HTTP_CODE;

			} catch (IOException e) {
				return byteCount;
			} finally {
				// The sending state is cleared and the display repainted on every exit path,
				// including an IOException.
				this.guiState = LOADING_NONE;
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

			this.taskCount++;
			int ie = lookupValue(id, subid);

			if ((ie > -1) && (this.strings[ie] != null)) {
				message = this.strings[ie].toString();
			}

			if ( message == null ) {
				this.currentString = new StringBuffer().append(String.valueOf(this.percentComplete)).append("%").toString();
			} else {
				this.currentString = new StringBuffer().append(String.valueOf(this.percentComplete)).append("% ").append(message).toString();
			}

			this.header = null;
			this.altHeader = null;
			this.footer = null;

			((Canvas)this).repaint();
			((Canvas)this).serviceRepaints();
		}

		/**
		 * Only the three dialog lines change; currentString keeps its last progress text.
		 */
		public final void showDialog(String header, String altHeader, String footer) {

			this.taskCount++;
			this.header = header;
			this.altHeader = altHeader;
			this.footer = footer;

			((Canvas)this).repaint();
			((Canvas)this).serviceRepaints();
		}

		public final void showMessage(String message) {

			this.taskCount++;
			this.currentString = new StringBuffer().append(String.valueOf(this.percentComplete)).append("% ").append(message).toString();

			this.header = null;
			this.altHeader = null;
			this.footer = null;

			((Canvas)this).repaint();
			((Canvas)this).serviceRepaints();
		}

		public final void setStepsTotal(int stepsTotal) {
			this.stepsTotal = stepsTotal;
		}

		/**
		 * Adds 100 / stepsTotal per call. With 3 steps this gives 33, 66, 99, and then 100, where
		 * it returns -1. When there are more than 100 steps the quotient is 0, so each call adds
		 * 1. With no steps set it also adds 1 up to 100, then returns -1.
		 */
		public final int advanceProgress() {
			int i = 0;
			if ( this.stepsTotal > 0 ) {
				if ((this.percentComplete + 100 / this.stepsTotal) < 100) {
					if ( 100 / this.stepsTotal == 0 ) {
						if ( 100 % this.stepsTotal > 0)
							this.percentComplete++;
					} else {
						this.percentComplete += 100 / this.stepsTotal;
					}
				} else {
					this.percentComplete = 100;
					i = -1;
				}
			} else {
				if ( this.percentComplete < 100)
					this.percentComplete++;
				else
					i = -1;
			}
			return i;
		}

		/**
		 * Resets progress so the next task counts from 0% with no step total.
		 */
		public final void confirm() {
			this.percentComplete = 0;
			this.stepsTotal = 0;
		}

	/**
	 * Package-level accessors that give helper classes access to private state. The setters return
	 * the value they stored.
	 */
	static int nextSequence(FormCanvas canvas) {
		return canvas.sequence++;
	}

	static boolean isInException(FormCanvas canvas) {
		return canvas.inException;
	}

	static boolean setAnimating(FormCanvas canvas, boolean animating) {
		canvas.animating = animating;
		return animating;
	}

	/**
	 * Starts the up (1) or down (2) screen transition configured in element[15] or element[16]. 0
	 * clears both direction flags. 1 or 2 creates a TransitionTask of that mode if none exists and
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
			canvas.transitionDown = false;
			canvas.transitionUp = false;
		} else {
			int period = element[17];
			if (canvas.timer == null) {
				canvas.timer = new Timer();
			}
			if (element[slot] == 2) {
				if (canvas.transition == null) {
					canvas.transition = new TransitionTask(canvas, element, 0, 2, direction, 0, 0, 10, 0, 255, 0);
				}
				started = true;
			} else if (element[slot] == 1) {
				if (canvas.transition == null) {
					canvas.transition = new TransitionTask(canvas, element, 0, 1, direction, 255, 0, 10, 0, 0, 0);
				}
				started = true;
			}
			if (started) {
				canvas.animating = true;
				canvas.transitionActive = true;
				if (direction == 2) {
					canvas.transitionDown = true;
				}
				if (direction == 1) {
					canvas.transitionUp = true;
				}
				canvas.timer.schedule(canvas.transition, 0L, period);
			}
		}
		return started;
	}

	static void runElement(FormCanvas canvas, int[] element, int trigger) {
		canvas.executeElement(element, 1);
	}

	/**
	 * Starts the timer that element[29] names, but only when element[30] matches trigger and the
	 * timer row is enabled (column 2 is 1). Column 3 is the delay, and column 4 the period when
	 * column 5 is 1. Columns 8 and 9 index the Timer and task objects in timerObjects, which are
	 * written back after scheduling.
	 */
	static void startElementTimer(FormCanvas canvas, int[] element, int trigger) {
		if (hasTimer(element) && element[30] == trigger) {
			int period = -1;
			int timerIndex = canvas.findTimerIndex(element[29]);
			canvas.currentTimer = canvas.timerTable[timerIndex];
			if (canvas.currentTimer[2] == 1) {
				int delay = canvas.currentTimer[3];
				if (canvas.currentTimer[5] == 1) {
					period = canvas.currentTimer[4];
				}
				if (canvas.currentTimer[8] > -1) {
					canvas.actionTimer = (Timer) canvas.timerObjects.elementAt(canvas.currentTimer[8]);
				}
				if (canvas.currentTimer[9] > -1) {
					canvas.actionTask = (AppListenerReply) canvas.timerObjects.elementAt(canvas.currentTimer[9]);
				}
				if (period > -1) {
					canvas.actionTimer.schedule(canvas.actionTask, delay, period);
				} else {
					canvas.actionTimer.schedule(canvas.actionTask, delay);
				}
				canvas.timerObjects.setElementAt(canvas.actionTimer, canvas.currentTimer[8]);
				canvas.timerObjects.setElementAt(canvas.actionTask, canvas.currentTimer[9]);
				canvas.currentTimer = null;
			}
		}
	}

	static int getFocusX(FormCanvas canvas) {
		return canvas.focusX;
	}

	static int getFocusY(FormCanvas canvas) {
		return canvas.focusY;
	}

	static boolean clearPendingAction(FormCanvas canvas, boolean flag) {
		canvas.pendingAction = false;
		return false;
	}

	static int getContentTop(FormCanvas canvas) {
		return canvas.contentTop;
	}

	/**
	 * Like startScreenTransition, but reads slots 23/24 and the period at 25, relative to offset
	 * within a grid token. It starts only when it creates a new task; otherwise timer is set to
	 * null. Mode 3 slides the selection: mode 2 targets selectionY + selectionHeight. Mode 1
	 * targets selectionY - selectionHeight - selectionMargin - 1 - odd, e.g. 50 - 11 - 2 - 1 - 1 =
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
			canvas.transitionDown = false;
			canvas.transitionUp = false;
		} else {
			int period = element[offset + 25];
			if (canvas.timer == null) {
				canvas.timer = new Timer();
			}
			if (element[offset + slot] == 2) {
				if (canvas.transition == null) {
					canvas.transition = new TransitionTask(canvas, element, offset, 2, direction, 0, 0, 10, 0, 255, 0);
					started = true;
				}
			} else if (element[offset + slot] == 1) {
				if (canvas.transition == null) {
					canvas.transition = new TransitionTask(canvas, element, offset, 1, direction, 255, 0, 10, 0, 0, 0);
					started = true;
				}
			} else if (element[offset + slot] == 3 && canvas.transition == null) {
				if (mode == 2) {
					canvas.transition = new TransitionTask(canvas, element, offset, 3, direction, canvas.selectionX, canvas.selectionY, 0, 2,
							canvas.selectionX, canvas.selectionY + canvas.selectionHeight);
					started = true;
				} else if (mode == 1) {
					int odd = 0;
					if (canvas.selectionHeight % 2 != 0) {
						odd = 1;
					}
					canvas.transition = new TransitionTask(canvas, element, offset, 3, direction, canvas.selectionX, canvas.selectionY, 0, 2,
							canvas.selectionX, canvas.selectionY - canvas.selectionHeight - canvas.selectionMargin - 1 - odd);
					started = true;
				}
			}
			if (started) {
				canvas.animating = true;
				canvas.transitionActive = true;
				if (direction == 2) {
					canvas.transitionDown = true;
				} else if (direction == 1) {
					canvas.transitionUp = true;
				}
				canvas.timer.schedule(canvas.transition, 0L, period);
			} else {
				canvas.timer = null;
			}
		}
		return started;
	}

	static int getContentWidth(FormCanvas canvas) {
		return canvas.contentWidth;
	}

	static int getContentLeft(FormCanvas canvas) {
		return canvas.contentLeft;
	}

	static int getUniqueId(FormCanvas canvas) {
		return canvas.uniqueId;
	}

	static HttpClient getHandler(FormCanvas canvas) {
		return canvas.handler;
	}

	static int setBoundX(FormCanvas canvas, int boundX) {
		canvas.boundX = boundX;
		return boundX;
	}

	static int setBoundY(FormCanvas canvas, int boundY) {
		canvas.boundY = boundY;
		return boundY;
	}

	/**
	 * Dropping the client makes the next getReply create a new one and pass the device details
	 * again.
	 */
	static HttpClient clearHandler(FormCanvas canvas, HttpClient client) {
		canvas.handler = null;
		return null;
	}

	/**
	 * Moves the content offset by delta and returns the new total; addOffsetY does the same for Y.
	 */
	static int addOffsetX(FormCanvas canvas, int delta) {
		return canvas.offsetX += delta;
	}

	static int getBoundX(FormCanvas canvas) {
		return canvas.boundX;
	}

	static int addOffsetY(FormCanvas canvas, int delta) {
		return canvas.offsetY += delta;
	}

	static int getBoundY(FormCanvas canvas) {
		return canvas.boundY;
	}

	/**
	 * Sets the latch that stops fetchResource from opening further error dialogs.
	 */
	static boolean markException(FormCanvas canvas, boolean flag) {
		canvas.inException = true;
		return true;
	}

	static boolean markError(FormCanvas canvas, boolean flag) {
		canvas.errorNow = true;
		return true;
	}

	static String getExceptionLabel(FormCanvas canvas) {
		return canvas.LBL_EXCEPTION;
	}

	static String getContinueLabel(FormCanvas canvas) {
		return canvas.LBL_BTN_CONTINUE;
	}

	static String getExitLabel(FormCanvas canvas) {
		return canvas.LBL_BTN_EXIT;
	}

	static void runCleanUp(FormCanvas canvas) {
		canvas.cleanUp();
	}

	static void applyBusy(FormCanvas canvas, boolean busy) {
		canvas.setBusy(busy);
	}

	static boolean hasPendingAction(FormCanvas canvas) {
		return canvas.pendingAction;
	}

	static boolean clearWaiting(FormCanvas canvas, boolean flag) {
		canvas.waiting = false;
		return false;
	}

	static void activateAppListener(FormCanvas canvas, boolean flag) {
		canvas.enableAppListener(true);
	}


}
