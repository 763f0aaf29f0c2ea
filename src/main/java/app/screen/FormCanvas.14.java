/*
 * Draws a form screen on a MIDP Canvas through an off-screen buffer and turns server responses
 * into form elements. paint composes either the current page or a centred status popup into im0,
 * then drawBuffer copies it to the screen, rotated by rotationAngle; updateSize swaps W0 and H0
 * for 90 and 270 degrees so all drawing stays in logical orientation. sizeChanged, showNotify and
 * hideNotify rebuild or mark the buffer, and procesando keeps showNotify from refreshing while
 * sizeChanged runs. parseDocument validates a response, splits it into <big> blocks and <el>
 * elements and dispatches each element by its first integer, while registerTag and containsPair
 * keep (event, field) pairs in listaParams. advanceScroll and restartTimers step a scrolling text
 * label, using imagenPopup as a busy flag that paint and setFocused respect.
 */
package app.screen;

import app.model.FormModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Extends Canvas so the platform calls paint, sizeChanged, showNotify and hideNotify; every field
 * below is instance state shared by those callbacks, the timer tasks and the parsing methods.
 */
public abstract class FormCanvas extends Canvas {

    /*
     * Almacenamiento de datos
     */
    private String str = "/model.xml";
    private FormModel model = null;
    private String serviceName;
    private Hashtable Variables;
    private Hashtable cacheImagenes;
    private Hashtable idInputs;
    private String defaultFont;
    private int fontSize = 8;
    private int modelWidth = 200;
    /**
     * modelHeight also caps jtemp3: in validateResponse, reaching it on a 901 or 906 command
     * zeroes varsCount and folderCount and clears f1D.
     */
    private int modelHeight = 100;
    /**
     * nextLimit caps inputsCount for 900 commands and lineLimit caps cellTotal for 901 commands;
     * both start at MAX_ENTRIES.
     */
    private int nextLimit = MAX_ENTRIES;
    private int lineLimit = MAX_ENTRIES;

    public Display display;

    /**
     * A value of -1 or lower means no page is shown; paint and advanceScroll both require
     * pagina_actual > -1 before drawing page content.
     */
    private int pagina_actual;
    private int pagina_actual2;
    /**
     * True only while sizeChanged runs; showNotify spins until it turns false, so it never
     * refreshes the buffer halfway through a resize.
     */
    private boolean procesando = false;
    /**
     * Popup status texts picked in paint by statusType: 0 disCons, 1 timCons, 2 loadCons, 3
     * compCons, 4 inflCons, 5 encrCons, 6 decrCons, 7 ymCons, and any other value timCons.
     */
    private String timCons = "Connecting...";
    private String ymCons = "Connecting...";
    private String loadCons = "Loading...";
    private String disCons = "Disconnected!";
    private String compCons = "Compressing...";
    private String inflCons = "Inflating...";
    private String encrCons = "Encrypting...";
    private String decrCons = "Decrypting...";
    protected Timer timer;
    private Timer timer4;
    private TimerTaskResetT task3;
    protected TimerTaskResetC task;
    protected int[] datos;
    protected int dataSize;

    protected boolean localizacion;
    protected boolean ponerImagen;
    protected boolean swcmd;
    protected boolean cargado;
    protected boolean pulsado;
    protected boolean largo;
    private boolean salir;
    protected boolean largo2;
    private boolean finalizado;

    /**
     * loadImage stores the http address here, clears fotoOk, starts a RefreshTask and spins until
     * fotoOk is true, then returns whatever loadedImage holds.
     */
    private String refreshURL;
    private boolean fotoOk;
    /**
     * Incremented in the busy-wait loops of showNotify, setFocused and loadImage; nothing in this
     * class reads it.
     */
    private int spentCounter;

    // Altura de la pantalla actual en pixels
    private int H0;
    // Anchura de la pantalla actual en pixels
    private int W0;
    /**
     * setFullScreen records H0 in frameSize; while fullMode is on and H0 still equals it, paint
     * returns without drawing.
     */
    private int frameSize;
    private boolean fullMode;
    /**
     * H0 and W0 as decimal strings, taken by refreshSize the first time after filterhtml_page has
     * been cleared.
     */
    private String inmem;
    private String inbig;
    private boolean filterhtml_page;
    private int altoCuadro;
    private int anchoCuadro;
    private int imght;
    private int imgw;
    private int cuta;
    private int cutb;
    /**
     * Target rectangle for updateImage; paint and advanceScroll copy it from the ll_base rectangle
     * just before calling updateImage.
     */
    private int tx;
    private int ty;
    private int th;
    private int tw;
    private int ll_basex;
    private int ll_basey;
    private int ll_baseh;
    private int ll_basew;
    /**
     * Busy flag set by advanceScroll for its whole redraw; paint draws nothing while it is true,
     * and setFocused(false) waits for it to clear.
     */
    private boolean imagenPopup;
    private boolean deshabilitado;
    private Graphics graphics;
    private Graphics gia;

    // Implementación doble-buffer
    private boolean hidden = false;
    /**
     * Back buffer of W0 by H0 pixels; graphics draws into it and drawBuffer copies it onto gia,
     * the screen Graphics kept by paint. Setting it to null makes ensureBuffer build a new one at
     * the current size.
     */
    private Image im0 = null;
    /**
     * Rotated copy made by drawBuffer for 90, 180 or 270 degrees; null when no rotation applies.
     */
    private Image im3 = null;
    private Graphics backGraphics = null;
    /**
     * Only 90, 180 and 270 change anything; any other value draws unrotated. Example: a 240x320
     * canvas at 90 gives W0 320 and H0 240, a 320x240 buffer, rotated back to 240x320 on output.
     */
    private int rotationAngle = 0;

    private boolean tserverdialog;
    private boolean controlItem;
    /**
     * advanceScroll steps scrollOffset by 10 while the result stays below paddingRight, then wraps
     * to 0; fittedLength is the fitTextLength result for resultado2 from that offset.
     */
    private int scrollOffset;
    private int fittedLength;
    private int paddingRight;
    private int tabulator;
    private Image loadedImage;
    private Font popupFont;
    private String resultado2;
    private int constantLeft;
    private int insertWait;
    /**
     * Selects the data the scroll redraws use: fC with insertWait when true, dataSourceL0 with
     * constantLeft otherwise.
     */
    private boolean popupActive;
    private Document document;
    /**
     * ensureBuffer takes dataSourceL0 from this table at findPageIndex(pagina_actual2).
     */
    private int[][] paginas;
    protected int[] dataSourceL0;
    protected int[] fC;
    protected StringBuffer[] textBuffers;
    /**
     * Counters checked against their limits in validateResponse before a command is accepted.
     */
    private int cellTotal = 0;
    private int jtemp3 = 0;
    private int inputsCount = 0;
    private boolean controlVariab = false;
    private int fontCount = 0;
    private int indexer = 0;
    private String dMen;
    private String tMen;
    private String deMenu;
    private String inputMen;
    /**
     * Percentage shown by the popup arc: sweep = progress * 360 / 100, so 25 gives a 90-degree
     * sector.
     */
    private int progress;
    private int progressTotal;
    private int[][] f1D;
    private int[][] f2D;
    private int[][] f0D;
    private int folderCount = 0;
    private int varsCount = 0;
    private int colorCount3 = 0;
    private int colorCount5 = 0;
    private int colorCount4 = 0;
    private int lastX = -1;
    private int lastY = -1;

    /**
     * Flat array of pairs: an even index holds the event or command code, the next index the field
     * number. paramsCount counts slots, not pairs; registerTag adds two at a time, so paramsCount
     * / 2 is the number of pairs.
     */
    private int[] listaParams;
    private int paramsCount = 0;
    private boolean exit = false;
    /**
     * Starts at 7, so the popup shows ymCons until something changes it.
     */
    private int statusType = 7;
    /**
     * Work vectors reused by parseDocument: bigBlocks holds the <big> blocks, elements the <el>
     * entries of the current block; parseDocument empties them again before returning.
     */
    private Vector fieldValues = new Vector();
    private Vector fieldTokens = new Vector();
    private Vector bigBlocks = new Vector();
    private Vector elements = new Vector();
    /**
     * True while parseDocument is working through a response.
     */
    private boolean isPartial;

    /**
     * Chooses between the page view and the status popup, draws into the back buffer and copies it
     * to the screen.
     */
    protected void paint(Graphics g) {
        // Skips painting until updateSize has produced a different H0 after setFullScreen; this
        // early return also skips recordFreeMemory.
        if (this.fullMode && this.frameSize == this.H0) {
            System.err.println("SALGO DE PAINT ABRUPTO!!!!");
            return;
        }
        // Kept so drawBuffer, called further down, can copy the back buffer onto the real screen.
        gia = g;

        try {
            // Reuses the existing buffer's Graphics; otherwise ensureBuffer creates the buffer at
            // W0 by H0 and may redo the layout.
            if (im0 != null) {
                graphics = im0.getGraphics();
            } else {
                ensureBuffer();
            }

            // Page view only when a page is set, loaded and none of the blocking flags is on;
            // otherwise the status popup, unless advanceScroll holds imagenPopup, in which case
            // nothing is drawn.
            if (pagina_actual > -1 && cargado && !finalizado && !largo
                    && !pulsado && !salir && !exit && !imagenPopup) {
                // After hideNotify the old buffer is pushed first with largo2 set, then the label
                // rectangle is refreshed through updateImage, before the full drawScreen.
                if (hidden) {
                    largo2 = true;
                    drawBuffer();
                    tx = ll_basex;
                    ty = ll_basey;
                    th = ll_baseh;
                    tw = ll_basew;
                    updateImage();
                    hidden = false;
                }
                drawScreen();
            } else if (!imagenPopup) {
                // The popup uses the whole logical screen: no cut offsets and an image size of W0
                // by H0.
                cuta = 0;
                cutb = 0;
                imgw = W0;
                imght = H0;

                int fontHeight = popupFont.getHeight();
                graphics.setColor(0, 0, 0);
                graphics.setFont(popupFont);
                // Box height is three font lines plus 6 with an input line, otherwise two lines
                // plus 6: with a 12-pixel font, 42 or 30 pixels. The box starts 2 pixels above
                // mid-height and spans the full width.
                if (inputMen != null) {
                    altoCuadro = popupFont.getHeight() * 3 + 6;
                } else {
                    altoCuadro = (popupFont.getHeight() << 1) + 6;
                }
                anchoCuadro = W0;
                graphics.fillRect(0, H0 / 2 - 2, anchoCuadro, altoCuadro);
                graphics.setColor(255, 255, 255);
                graphics.drawRoundRect(0, H0 / 2 - 2, anchoCuadro - 1, altoCuadro, 5, 5);
                graphics.drawRoundRect(0, H0 / 2 - 2, anchoCuadro - 1, altoCuadro, 5, 5);

                // A title replaces the status text and switches dMen to deMenu, so the second line
                // is then drawn from the left edge instead of beside the progress circle.
                if (tMen != null) {
                    graphics.drawString(tMen, 2, H0 / 2 + fontHeight,
                            Graphics.LEFT | Graphics.BOTTOM);
                    dMen = deMenu;
                } else {
                    String toPrint;
                    switch (statusType) {
                        case 0:
                            toPrint = disCons;
                            break;
                        case 1:
                            toPrint = timCons;
                            break;
                        case 2:
                            toPrint = loadCons;
                            break;
                        case 3:
                            toPrint = compCons;
                            break;
                        case 4:
                            toPrint = inflCons;
                            break;
                        case 5:
                            toPrint = encrCons;
                            break;
                        case 6:
                            toPrint = decrCons;
                            break;
                        case 7:
                            toPrint = ymCons;
                            break;
                        default:
                            toPrint = timCons;
                            break;
                    }
                    // The status text sits just right of the progress circle, whose right edge is
                    // at W0 / 4.
                    graphics.drawString(toPrint, W0 / 4 + popupFont.getHeight() / 2,
                            H0 / 2 + fontHeight, Graphics.LEFT | Graphics.BOTTOM);
                }

                if (dMen != null) {
                    // Progress circle to the left of the status text: white outline, grey disc,
                    // then a light blue sector starting at 90 degrees (top) and turning
                    // counter-clockwise; progress 50 sweeps 180 degrees.
                    if (tMen == null) {
                        // Indicador circular de progreso
                        graphics.setColor(255, 255, 255);
                        graphics.drawArc(W0 / 4 - popupFont.getHeight() - 1,
                                H0 / 2 + popupFont.getHeight() / 2 - 1,
                                popupFont.getHeight() + 1, popupFont.getHeight() + 1, 0, 360);
                        graphics.setColor(137, 137, 137);
                        graphics.fillArc(W0 / 4 - popupFont.getHeight(),
                                H0 / 2 + popupFont.getHeight() / 2,
                                popupFont.getHeight(), popupFont.getHeight(), 0, 360);
                        graphics.setColor(178, 244, 255);
                        graphics.fillArc(W0 / 4 - popupFont.getHeight(),
                                H0 / 2 + popupFont.getHeight() / 2,
                                popupFont.getHeight(), popupFont.getHeight(), 90,
                                progress * 360 / 100);
                    } else if (inputMen != null) {
                        // The input line is only drawn together with a title, on the third row
                        // that the taller box leaves room for.
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(inputMen, 2,
                                H0 / 2 + (popupFont.getHeight() << 1) + fontHeight,
                                Graphics.LEFT | Graphics.BOTTOM);
                    }
                    graphics.setColor(255, 255, 255);
                    // Reference comparison: the value set from deMenu by the title branch is drawn
                    // at the left edge; any other dMen is indented to line up with the status
                    // text.
                    if (dMen != deMenu) {
                        graphics.drawString(dMen, W0 / 4 + popupFont.getHeight() / 2,
                                H0 / 2 + popupFont.getHeight() + fontHeight,
                                Graphics.LEFT | Graphics.BOTTOM);
                    } else {
                        graphics.drawString(dMen, 2,
                                H0 / 2 + popupFont.getHeight() + fontHeight,
                                Graphics.LEFT | Graphics.BOTTOM);
                    }
                }
                // Resets the colour to black before the buffer is copied out.
                graphics.setColor(0, 0, 0);
                drawBuffer();
            }
        } catch (Exception j) {
            j.printStackTrace();
        }

        // Runs after either branch and after a caught exception, but not after the early
        // full-screen return.
        recordFreeMemory();
    }

    /**
     * procesando brackets the work so showNotify spins until it is done. Only with no document
     * set: recompute W0 and H0, clear filterhtml_page so inmem and inbig are taken again, and drop
     * im0 so refreshSize builds a buffer at the new size.
     */
    protected void sizeChanged(int width, int height) {
        procesando = true;

        if (document == null) {
            updateSize();

            filterhtml_page = false;
            im0 = null;
            refreshSize();
        }

        procesando = false;
    }

    /**
     * Returns a new image drawn through Sprite transforms; 90 and 270 swap width and height, so a
     * 320x240 source becomes 240x320. Any other angle returns null. backGraphics is left pointing
     * at the new image.
     */
    private Image rotateImage(Image srcImage, int angle) {
        final int srcWidth = srcImage.getWidth();
        final int srcHeight = srcImage.getHeight();
        Image imgRotated = null;

        switch (angle) {
            case 90:
                imgRotated = Image.createImage(srcHeight, srcWidth);
                backGraphics = imgRotated.getGraphics();
                backGraphics.drawRegion(srcImage, 0, 0, srcWidth, srcHeight, Sprite.TRANS_ROT90, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
                break;
            case 180:
                imgRotated = Image.createImage(srcWidth, srcHeight);
                backGraphics = imgRotated.getGraphics();
                backGraphics.drawRegion(srcImage, 0, 0, srcWidth, srcHeight, Sprite.TRANS_ROT180, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
                break;
            case 270:
                imgRotated = Image.createImage(srcHeight, srcWidth);
                backGraphics = imgRotated.getGraphics();
                backGraphics.drawRegion(srcImage, 0, 0, srcWidth, srcHeight, Sprite.TRANS_ROT270, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
                break;
        }
        return imgRotated;
    }

    // Vuelca el buffer en pantalla, girado segun rotationAngle
    private void drawBuffer() {
        // With no buffer nothing is copied. Every rotated call builds a fresh rotated image before
        // drawing it at the top-left corner.
        if (im0 != null) {
            switch (rotationAngle) {
                case 90:
                case 270: {
                    im3 = rotateImage(im0, rotationAngle);
                    int w0 = im3.getWidth();
                    int h0 = im3.getHeight();
                    gia.drawImage(im3, 0, 0, Graphics.LEFT | Graphics.TOP);
                    return;
                }
                case 180: {
                    im3 = rotateImage(im0, rotationAngle);
                    int w0 = im3.getWidth();
                    int h0 = im3.getHeight();
                    gia.drawImage(im3, 0, 0, Graphics.LEFT | Graphics.TOP);
                    return;
                }
                default:
                    im3 = null;
                    gia.drawImage(im0, 0, 0, Graphics.LEFT | Graphics.TOP);
                    break;
            }
        }
    }

    /**
     * W0 and H0 are logical sizes: for 90 and 270 the canvas width and height are swapped, so a
     * 240x320 canvas gives W0 320 and H0 240.
     */
    private void updateSize() {
        switch (rotationAngle) {
            case 90:
            case 270:
                this.W0 = this.getHeight();
                this.H0 = this.getWidth();
                break;
            default:
                this.H0 = this.getHeight();
                this.W0 = this.getWidth();
                break;
        }
    }

    /**
     * Does nothing while a buffer exists. After creating one on a loaded form it reruns
     * layoutItems for the new size, and when pagina_actual2 is positive it reselects dataSourceL0
     * from paginas.
     */
    private void ensureBuffer() {
        if (im0 == null) {
            im0 = Image.createImage(W0, H0);
            graphics = im0.getGraphics();
            if (cargado) {
                layoutItems();
                if (pagina_actual2 > 0) {
                    int i = 0;
                    int noteIdx = findPageIndex(pagina_actual2);
                    // With paginas empty, dataSourceL0 keeps its previous value.
                    if (paginas.length > 0) {
                        dataSourceL0 = paginas[noteIdx];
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
        // Captures H0 before the mode switch; paint then skips drawing until a later size update
        // yields a different H0.
        updateSize();
        this.frameSize = H0;
        this.fullMode = true;
        this.setFullScreenMode(true);
    }

    /**
     * Called from sizeChanged and showNotify; full-screen mode is set again whenever fullMode is
     * on.
     */
    private void refreshSize() {
        if (this.fullMode) {
            this.setFullScreenMode(true);
        }

        updateSize();

        // inmem and inbig are computed only once for each clearing of filterhtml_page.
        if (!filterhtml_page) {
            inmem = new String();
            inmem = String.valueOf(this.H0);

            inbig = String.valueOf(this.W0);

            filterhtml_page = true;
        }

        // A pending document is cleared and the buffer is not rebuilt on this call; a later
        // refresh with document null reaches ensureBuffer.
        if (document != null) {
            document = null;
            return;
        }

        ensureBuffer();
    }

    protected void showNotify() {
        // Busy-waits while sizeChanged is running, so the two never rebuild the buffer at the same
        // time.
        while (procesando) {
            spentCounter++;
        }
        refreshSize();
    }

    protected void hideNotify() {
        // Makes the next page-view paint push the old buffer and refresh the label area before the
        // full redraw.
        hidden = true;
    }

    /**
     * Redraws the item range of the active data set across the label width. Then, when
     * tserverdialog is on, cancels any running timer4 and schedules a new TimerTaskResetT that
     * fires after one second and every second after.
     */
    private synchronized void restartTimers() {
        if (popupActive) {
            drawItemRange(fC, insertWait, ll_basew);
        } else {
            drawItemRange(dataSourceL0, constantLeft, ll_basew);
        }

        if (tserverdialog) {
            setFocused(true);
            timer4 = new Timer();
            task3 = new TimerTaskResetT(this);
            timer4.schedule(task3, 1000L, 1000L);
        }
    }

    /**
     * With false it first waits for advanceScroll to release imagenPopup; either way timer4 is
     * cancelled and both timer fields are cleared, so calling it with no timer running just clears
     * them.
     */
    private void setFocused(boolean value) {
        if (!value) {
            while (imagenPopup) {
                spentCounter++;
            }
        }

        if (timer4 != null) {
            timer4.cancel();
            timer4 = null;
        }

        task3 = null;
    }

    /**
     * Runs only with a loaded page, no blocking flag, and either tserverdialog or controlItem set.
     */
    private synchronized void advanceScroll(boolean isAutomatic) {
        if (pagina_actual <= -1) {
            return;
        }
        if (!cargado) {
            return;
        }
        if (pulsado || exit || imagenPopup || deshabilitado) {
            return;
        }

        if (!tserverdialog && !controlItem) {
            return;
        }
        // Held for the whole redraw so paint stays out of the buffer; the finally releases it even
        // if drawing throws.
        imagenPopup = true;

        try {
            // Steps 10 pixels: with paddingRight 50, offset 35 goes to 45, then 55 is not below 50
            // so it wraps to 0. A negative offset is set to 0 instead of being stepped.
            if (scrollOffset + 10 < paddingRight) {
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                } else {
                    scrollOffset += 10;
                }

                fittedLength = fitTextLength(resultado2, scrollOffset, ll_basew
                        - tabulator, 3, false);
            } else {
                scrollOffset = 0;
                fittedLength = fitTextLength(resultado2, scrollOffset, ll_basew
                        - tabulator, 3, false);
                // On an automatic wrap the timer is stopped and restartTimers redraws the range;
                // with tserverdialog on, the next tick then comes after a fresh one-second delay.
                if (isAutomatic) {
                    setFocused(true);
                    restartTimers();
                }
            }

            // Copies the label rectangle into the target that updateImage uses.
            tx = ll_basex;
            ty = ll_basey;
            th = ll_baseh;
            tw = ll_basew;

            // The same four draw steps run for whichever data set popupActive selects.
            if (popupActive) {
                drawItem(fC, insertWait);
                drawLabelRange(fC, insertWait, 9);
                drawRow(fC, insertWait);
                drawLabel(fC, insertWait);
            } else {
                drawItem(dataSourceL0, constantLeft);
                drawLabelRange(dataSourceL0, constantLeft, 9);
                drawRow(dataSourceL0, constantLeft);
                drawLabel(dataSourceL0, constantLeft);
            }

            updateImage();

            // Repaints only the label rectangle and waits for it, so the frame is on screen before
            // imagenPopup is released.
            this.repaint(ll_basex, ll_basey, ll_basew, ll_baseh);
            this.serviceRepaints();
        } finally {
            imagenPopup = false;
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
        // Starts a RefreshTask thread for refreshURL and blocks the caller in a busy loop until
        // fotoOk turns true; showProgress runs before the thread starts.
        if (archivo.startsWith("http:")) {
            loadedImage = null;
            refreshURL = archivo;
            fotoOk = false;
            refreshURL = archivo;
            Thread t = new Thread(new RefreshTask(this));

            showProgress(lastX, lastY);

            fotoOk = false;

            t.start();

            // Espera activa hasta que termine la descarga
            while (!fotoOk) {
                spentCounter++;
            }

            System.gc();
            return loadedImage;
        }
        throw new IOException("Unsupported media");
    }

    /**
     * Returns 0 to accept or a negative code: -5 when the text starts with none of <el>, <big>,
     * NOT FOUND or <?xml; -11 for NOT FOUND; -16 for NOT FOUND when every registered pair has
     * event 900; -9 when cellTotal is still at lineLimit after reset(false) on a 901. Accepted
     * responses may first reset counters and clear tables.
     */
    private int validateResponse(String resultado, int param) {
        // RESPUESTA AL PROCESAR un COMANDO DEL SERVIDOR
        if (!resultado.startsWith("<el>") && !resultado.startsWith("<big>")) {
            if (resultado.startsWith("NOT FOUND")) {
                if (paramsCount > 0) {
                    boolean soloVaciados = true;
                    // Checks only even slots, the event half of each pair; with no pairs at all
                    // the result is -11.
                    for (int c = 0; c < paramsCount; c += 2) {
                        if (listaParams[c] != 900) {
                            soloVaciados = false;
                            break;
                        }
                    }
                    if (soloVaciados) {
                        return -16;
                    }
                    return -11;
                }
                return -11;
            }
            if (!resultado.startsWith("<?xml")) {
                return -5;
            }
        }
        // Limit handling needs the page table: 901 checks cells, jtemp3 and fontCount, 906 only
        // jtemp3, and 900 only inputsCount.
        if (paginas != null) {
            if (param == 901) {
                // reset(false) gets one chance to lower cellTotal; if it is still at the limit the
                // command is refused.
                if (cellTotal >= lineLimit) {
                    reset(false);
                }
                if (cellTotal >= lineLimit) {
                    return -9;
                }
                if (jtemp3 >= modelHeight) {
                    varsCount = 0;
                    folderCount = 0;
                    clearEntries(f1D, true);
                }
                // fontCount grows with each 920 element in parseDocument; at 50 the f0D table and
                // its two counters are cleared.
                if (fontCount >= 50) {
                    colorCount4 = 0;
                    colorCount5 = 0;
                    clearEntries(f0D, true);
                }
            } else if (param == 906) {
                if (jtemp3 >= modelHeight) {
                    varsCount = 0;
                    folderCount = 0;
                    clearEntries(f1D, true);
                }
            } else if (param == 900 && inputsCount >= nextLimit) {
                colorCount3 = 0;
                clearEntries(f2D, false);
            }
        }

        return 0;
    }

    /**
     * Validates first and returns any negative code untouched; otherwise parses the whole string
     * through parseModel and returns 0. getBytes uses the platform default encoding.
     */
    private synchronized int parseResponse(String s, int accion) {
        int jlms_result = 0;

        if ((jlms_result = validateResponse(s, accion)) < 0) {
            return jlms_result;
        }
        parseModel(new ByteArrayInputStream(s.getBytes()), -1, -1, true);
        return jlms_result;
    }

    /**
     * A null s skips everything except the final cleanup and returns 0; a negative validation code
     * is returned at once.
     */
    private synchronized int parseDocument(String s, int accion) {
        isPartial = true;
        int jlms_result = 0;

        // At most one group kind is open at a time: big, select, radio or tab. Each element closes
        // the open one before acting, and each block ends by closing whatever remains open.
        boolean isnbig = false;
        boolean iscomboini = false;
        boolean isracoli = false;
        boolean istabbase = false;

        bigBlocks.removeAllElements();
        elements.removeAllElements();

        if (s != null) {
            if ((jlms_result = validateResponse(s, accion)) < 0) {
                return jlms_result;
            }
            // Each <big> block is split into <el> elements; indexer restarts for every block.
            splitInto(bigBlocks, s, "<big>");
            for (int i = 0; i < bigBlocks.size(); i++) {
                String param = bigBlocks.elementAt(i).toString();
                splitInto(elements, param, "<el>");
                indexer = 0;

                confirm();
                // The progress total counts registered pairs plus this block's elements: 6 slots
                // in listaParams and 10 elements give 13.
                progressTotal = paramsCount / 2 + elements.size();
                for (int c = 0; c < elements.size(); c++) {
                    String parametro = elements.elementAt(c).toString();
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
                            splitInto(fieldTokens, parametro, "&.");
                            if (fieldTokens.size() > 1 && fieldTokens.elementAt(1) != null) {
                                fieldTokens.elementAt(1).toString();
                            }
                            fieldValues.removeAllElements();
                            fieldTokens.removeAllElements();
                            System.gc();
                            break;
                        // Closes the open group, runs command 10 and moves on with nextStep,
                        // opening no group.
                        case 900:
                            if (isnbig) {
                                finbig();
                                isnbig = false;
                            } else if (istabbase) {
                                termina_tab();
                                istabbase = false;
                            } else if (iscomboini) {
                                termina_sel();
                                iscomboini = false;
                            } else if (isracoli) {
                                termina_radio();
                                isracoli = false;
                            }
                            indexer = 0;
                            parseCommand(parametro, 1);
                            handleCommand(10);
                            nextStep();
                            break;
                        // Finishes any open big group and may also close one other group, then
                        // opens a new big group with command 2; isnbig simply stays true.
                        case 901:
                            if (isnbig) {
                                finbig();
                            }
                            if (isracoli) {
                                termina_radio();
                                isracoli = false;
                            } else if (istabbase) {
                                termina_tab();
                                istabbase = false;
                            } else if (iscomboini) {
                                termina_sel();
                                iscomboini = false;
                            }
                            indexer = 0;
                            parseCommand(parametro, 1);
                            handleCommand(2);
                            isnbig = true;
                            break;
                        // Rows are added only inside an open big group; outside one, this kind
                        // only closes radio, tab or select.
                        case 902:
                            if (isracoli) {
                                termina_radio();
                                isracoli = false;
                            } else if (istabbase) {
                                termina_tab();
                                istabbase = false;
                            } else if (iscomboini) {
                                termina_sel();
                                iscomboini = false;
                            }
                            if (isnbig) {
                                indexer = 0;
                                parseCommand(parametro, 1);
                                handleCommand(3);
                            }
                            break;
                        // Closes the open group and opens a radio group with command 4.
                        case 903:
                            if (isnbig) {
                                finbig();
                                isnbig = false;
                            } else if (istabbase) {
                                termina_tab();
                                istabbase = false;
                            } else if (iscomboini) {
                                termina_sel();
                                iscomboini = false;
                            }
                            indexer = 0;
                            parseCommand(parametro, 1);
                            handleCommand(4);
                            isracoli = true;
                            break;
                        // Closes the open group and opens a select group with command 5.
                        case 904:
                            if (isnbig) {
                                finbig();
                                isnbig = false;
                            } else if (istabbase) {
                                termina_tab();
                                istabbase = false;
                            } else if (isracoli) {
                                termina_radio();
                                isracoli = false;
                            }
                            indexer = 0;
                            parseCommand(parametro, 1);
                            handleCommand(5);
                            iscomboini = true;
                            break;
                        // Closes the open group, runs command 6 and then finfrm.
                        case 905:
                            if (isnbig) {
                                finbig();
                                isnbig = false;
                            } else if (istabbase) {
                                termina_tab();
                                istabbase = false;
                            } else if (iscomboini) {
                                termina_sel();
                                iscomboini = false;
                            } else if (isracoli) {
                                termina_radio();
                                isracoli = false;
                            }
                            indexer = 0;
                            parseCommand(parametro, 1);
                            handleCommand(6);
                            finfrm();
                            break;
                        // Closes the open group, runs command 7 and then closeframe.
                        case 906:
                            if (isnbig) {
                                finbig();
                                isnbig = false;
                            } else if (istabbase) {
                                termina_tab();
                                istabbase = false;
                            } else if (iscomboini) {
                                termina_sel();
                                iscomboini = false;
                            } else if (isracoli) {
                                termina_radio();
                                isracoli = false;
                            }
                            indexer = 0;
                            parseCommand(parametro, 1);
                            handleCommand(7);
                            closeframe();
                            break;
                        // Consecutive 907 elements share one tab group: inicia_tab only runs when
                        // none is open, and an open tab is not closed here.
                        case 907:
                            if (isnbig) {
                                finbig();
                                isnbig = false;
                            } else if (iscomboini) {
                                termina_sel();
                                iscomboini = false;
                            } else if (isracoli) {
                                termina_radio();
                                isracoli = false;
                            }
                            indexer = 0;
                            if (!istabbase) {
                                inicia_tab();
                            }
                            parseCommand(parametro, 1);
                            handleCommand(1);
                            istabbase = true;
                            break;
                        case 908:
                            if (isnbig) {
                                finbig();
                                isnbig = false;
                            } else if (istabbase) {
                                termina_tab();
                                istabbase = false;
                            } else if (isracoli) {
                                termina_radio();
                                isracoli = false;
                            } else if (iscomboini) {
                                termina_sel();
                                iscomboini = false;
                            }
                            indexer = 0;
                            parseCommand(parametro, 1);
                            handleCommand(9);
                            break;
                        // Counts toward fontCount, which validateResponse uses to clear f0D at 50;
                        // colorCount5 only grows while controlVariab is off.
                        case 920:
                            if (isnbig) {
                                finbig();
                                isnbig = false;
                            } else if (istabbase) {
                                termina_tab();
                                istabbase = false;
                            } else if (iscomboini) {
                                termina_sel();
                                iscomboini = false;
                            } else if (isracoli) {
                                termina_radio();
                                isracoli = false;
                            }
                            indexer = 0;
                            parseCommand(parametro, 1);
                            handleCommand(11);
                            if (!controlVariab) {
                                colorCount5++;
                            }
                            fontCount++;
                            colorCount4 = 0;
                            break;
                        // Unknown kinds only close the open group; -1 does nothing at all.
                        default:
                            if (isnbig) {
                                finbig();
                                isnbig = false;
                            } else if (istabbase) {
                                termina_tab();
                                istabbase = false;
                            } else if (iscomboini) {
                                termina_sel();
                                iscomboini = false;
                            } else if (isracoli) {
                                termina_radio();
                                isracoli = false;
                            }
                            break;
                    }
                }
                // Cierra el grupo que quede abierto al final del bloque
                if (isnbig) {
                    finbig();
                    isnbig = false;
                } else if (istabbase) {
                    termina_tab();
                    istabbase = false;
                } else if (iscomboini) {
                    termina_sel();
                    iscomboini = false;
                } else if (isracoli) {
                    termina_radio();
                    isracoli = false;
                }
            }
        }
        // Empties every work vector so their strings can be collected.
        bigBlocks.removeAllElements();
        elements.removeAllElements();
        fieldValues.removeAllElements();
        System.gc();

        showProgress(lastX, lastY);

        isPartial = false;
        return jlms_result;
    }

    /**
     * Looks up param_field[paramIdx]; a number already in column 1 of the first len rows of
     * paramsTab, or already paired with cmd in listaParams, returns 0 and adds nothing. Otherwise
     * a non-negative number is appended as the pair (cmd, number) and -6 is returned; a negative
     * number also returns -6 without appending.
     */
    private int registerTag(int param_field[], int[][] paramsTab, int len,
                            int cmd, int paramIdx) {

        int jlms_result = 0;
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
                for (int param_total = 0; param_total < listaParams.length
                        && (!devuelve_error) && (param_total < paramsCount); param_total += 2) {
                    if (listaParams[param_total] == cmd
                            && listaParams[param_total + 1] == param_number) {
                        devuelve_error = true;
                    }
                }
                if (!devuelve_error) {
                    // Each pair takes two slots, so listaParams needs room for paramsCount plus 2.
                    listaParams[paramsCount] = cmd;
                    ++paramsCount;
                    listaParams[paramsCount] = param_number;
                    ++paramsCount;
                }
            }
        }
        if (!devuelve_error) {
            jlms_result = -6;
        }

        return jlms_result;
    }

    /**
     * Linear scan of the pairs in listaParams that stops at the first match; with paramsCount 0 it
     * returns false.
     */
    private boolean containsPair(int event, int field) {
        boolean retval = false;
        boolean para = false;

        for (int i = 0; i < paramsCount && !para; i += 2) {
            if (listaParams[i] == event && listaParams[i + 1] == field) {
                retval = true;
                para = true;
            }
        }
        return retval;
    }

}
