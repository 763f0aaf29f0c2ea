/*
 * Abstract base Canvas that holds the viewer's interface texts in three languages and a set of int
 * tables of fixed-width records, which point into the shared strings array by index. The clearing
 * routines reset records to -1 and null the strings they point at, except records still referenced
 * by a page row that is kept. A page row is kept when its column 33 is zero or when its id appears
 * as a 901 pair in checksums. measureSlot, computeLayout and findEnd read one record of a table at
 * a given offset and leave their results in shared fields (font, currentEntry, headerTiles,
 * footerTiles, dragX, dragY, gap). Each call overwrites what the previous call left there.
 */
package app.screen;

import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * FormCanvas - Abstract base canvas of the viewer.
 */
public abstract class FormCanvas extends Canvas {

    public Display display;

    /**
     * Holds the name of the text set last applied; setLanguage rewrites it together with every
     * text field below.
     */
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

    protected Timer timer;
    protected CanvasListener listener;

    protected int[] buffer;
    protected boolean paused2;
    protected boolean dirty3;
    protected boolean loading;
    protected boolean dirty4;
    protected boolean dirty5;
    protected boolean loaded;
    protected boolean enabled;

    /**
     * Kept to one of 0, 90, 180 or 270 by both rotate and setRotation.
     */
    private int rotation = 0;

    protected int columnCount;
    private int gap;
    private int dragX;
    private int dragY;
    private int textWidth;
    private int anchorX;
    private int anchorY;
    private int anchorWidth;
    private int[] headerTiles;
    private int[] footerTiles;
    private int gridCount;
    private int gridTotal;
    protected int keyAction;
    /**
     * Shared stride for the record walks: a walk advances by entrySize + 1 ints, so 39 means
     * 40-int records. releaseEntry changes it per tag in mid-walk, so after any clearing call it
     * holds the width of the last tag seen.
     */
    private int entrySize = 0;
    private Vector history;
    private Font font;
    private Font defaultFont;
    private String text;
    /**
     * Rows hold 901 and 902 records; column 1 is the row id matched against checksums, and column
     * 33 being zero keeps the row through releaseEntries.
     */
    private int[][] pageTable;
    private int[][] sectionTable;
    protected int[] altLines;
    /**
     * The tables store indexes into this array; releasing a record nulls the referenced slot and
     * overwrites the index itself with -1.
     */
    protected StringBuffer[] strings;
    private int cellIndex = 0;
    private int cellTotal = 0;
    private int columnOffset = 0;
    private int[][] bufferEntries;
    private int[][] fileEntries;
    private int[][] fontTable;
    private int[][] colorTable;
    private int[][] entityTable;
    private int[][] fontTable2;
    /**
     * errorCount and columnOffset describe entityTable usage and are recomputed by releaseEntries
     * and by the entityTable branch of clearEntries.
     */
    private int errorCount = 0;
    private int dataIndexC = 0;
    /**
     * focusRow, lastX and lastY start at -1 and go back to -1 whenever fontTable2 is cleared.
     */
    private int focusRow = -1;
    private int lastX = -1;
    private int lastY = -1;
    private int[] currentEntry;
    private int[][] actionTable;
    /**
     * Read as (tag, id) pairs over the first checksumValue ints; only pairs whose tag is 901 are
     * matched here, so checksumValue must not exceed checksums.length.
     */
    private int[] checksums;
    private int checksumValue;
    private String serverSession;
    private MIDlet midlet;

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

    private void applyValue(String value) {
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
                entrySize = 39;
                for (int row = 0; row < data.length; row++) {
                    active = true;
                    // A section row survives when some page row's column 4 equals its id in column
                    // 1. For a page row whose column 33 is nonzero, this counts only if that
                    // page's id is also a 901 pair in checksums.
                    for (int iRow = 0; iRow < pageTable.length; iRow++) {
                        if (pageTable[iRow][33] != 0) {
                            boolean cached = false;
                            for (int iIndex = 0; iIndex < checksumValue;
                                iIndex += 2) {
                                if (checksums[iIndex] == 901 &&
                                    checksums[iIndex + 1] ==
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
                            col += entrySize + 1) {
                            if (data[row][col] == 907) {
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
                            for (int i = 0; i < entrySize + 1; i++) {
                                data[row][col + i] = -1;
                            }
                        }
                    }
                }
            } else if (data == fontTable) {
                // Font records are 3 ints; tag 905 nulls the string named at offset 2 before the
                // record is wiped, and tag -1 ends the row.
                entrySize = 2;
                for (int row = 0; row < data.length; row++) {
                    for (int col = 0; col < data[row].length;
                        col += entrySize + 1) {
                        if (data[row][col] == 905) {
                            if (data[row][col + 2] > -1) {
                                strings[data[row][col + 2]] = null;
                            }
                        } else if (data[row][col] == -1) {
                            break;
                        }
                        for (int i = 0; i < entrySize + 1; i++) {
                            data[row][col + i] = -1;
                        }
                    }
                }
            } else if (data == fileEntries) {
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
                                if (pageTable[iRow][col] == 901) {
                                    entrySize = 33;
                                    x = 11;
                                    if (pageTable[iRow][x] == data[row][1]) {
                                        active = false;
                                        break;
                                    }
                                    col += entrySize;
                                } else if (pageTable[iRow][col] == 902) {
                                    entrySize = 39;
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
                                    col += entrySize;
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
                        // their history slot at offset 8. All other records are left as they are.
                        entrySize = 9;
                        for (int col = 0; col < data[row].length;
                            col += entrySize + 1) {
                            if (data[row][col] == 904) {
                                if (data[row][col + 9] == 1) {
                                    if (data[row][col + 2] > -1) {
                                        strings[data[row][col + 2]] = null;
                                    }
                                    if (data[row][col + 7] > -1) {
                                        strings[data[row][col + 7]] = null;
                                    }
                                    // The history index is checked against the current size, so a
                                    // stale index past the end is skipped and causes no exception.
                                    if (data[row][col + 8] > -1 &&
                                        data[row][col + 8] < history.size()) {
                                        history.setElementAt(null,
                                                             data[row][col + 8]);
                                    }
                                    for (int i = 0; i < entrySize + 1; i++) {
                                        data[row][col + i] = -1;
                                    }
                                }
                            } else if (data[row][col] == -1) {
                                break;
                            }
                        }
                    }
                }
            } else if (data == bufferEntries) {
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
            } else if (data == entityTable) {
                int x;
                // An entity row is kept when its id is a 901 pair in checksums, or when
                // findPageIndex finds it in a page row whose column 33 is zero. Otherwise the
                // whole row becomes -1.
                columnOffset = 0;
                for (int i = 0; i < data.length; i++) {
                    active = false;
                    for (int iIndex = 0; iIndex < checksumValue; iIndex += 2) {
                        if (checksums[iIndex] == 901 &&
                            checksums[iIndex + 1] == data[i][1]) {
                            active = true;
                            // columnOffset counts kept rows. errorCount ends as the index of the
                            // last kept row, or keeps its earlier value when none is kept.
                            columnOffset++;
                            errorCount = i;
                            break;
                        }
                    }
                    if (active == false) {
                        if ((x = findPageIndex(data[i][1])) >= 0) {
                            if (pageTable[x][33] == 0) {
                                active = true;
                                columnOffset++;
                                errorCount = i;
                            }
                        }
                        if (active == false) {
                            for (int j = 0; j < data[i].length; j++) {
                                data[i][j] = -1;
                            }
                        }
                    }
                }
            } else if (data == fontTable2) {
                for (int row = 0; row < data.length; row++) {
                    // Column 4 holds a string index that is nulled before the row is wiped.
                    if (data[row][4] > -1) {
                        strings[data[row][4]] = null;
                    }
                    for (int col = 0; col < data[row].length; col++) {
                        data[row][col] = -1;
                    }
                }
                focusRow = -1;
                lastX = -1;
                lastY = -1;
            }
        }
    }

    /**
     * Releases the pages that are not cached and recounts the rest
     * @param data The page table
     */
    private void releaseEntries(int[][] data) {
        // Page rows whose column 33 is zero are always kept. Any other row is kept only if its id
        // is a 901 pair in checksums, and kept rows are counted in cellTotal. Rows that are not
        // kept have their strings released, their matching entityTable row wiped, and are then
        // cleared.
        boolean active = false;
        cellTotal = 0;
        for (int row = 0; row < data.length; row++) {
            // Reset on every row because releaseEntry leaves entrySize at the width of the last
            // record it saw.
            entrySize = 33;
            if (data[row][33] != 0) {
                active = false;
                for (int iIndex = 0; iIndex < checksumValue; iIndex += 2) {
                    if (checksums[iIndex] == 901 &&
                        checksums[iIndex + 1] == data[row][1]) {
                        active = true;
                        // cellIndex ends one past the last row kept through checksums, for example
                        // 5 when that row is 4.
                        cellIndex = row + 1;
                        break;
                    }
                }
                if (active == true) {
                    active = false;
                    cellTotal++;
                } else {
                    int x = findTextIndex(data[row][1]);
                    releaseEntry(data[row]);
                    if (x > -1) {
                        clearArray(entityTable[x]);
                    }
                }
            } else {
                cellTotal++;
            }
        }
        errorCount = 0;
        columnOffset = 0;
        dataIndexC = 0;
        // Recounts entityTable after the wipes above: rows 0 and 3 in use give errorCount 4 and
        // columnOffset 2.
        for (int row = 0; row < entityTable.length; row++) {
            if (entityTable[row][0] > -1) {
                errorCount = row + 1;
                columnOffset++;
            }
        }
    }

    /**
     * Walks a page row by record tag: 901 spans 34 ints and frees the string at offset 32, and 902
     * spans 40 ints and frees those at 18, 37 and 39. Other tags step by whatever entrySize
     * already holds. Example: a 901 at 0 puts the next record at 34.
     */
    private void releaseEntry(int[] data) {
        for (int col = 0; col < data.length; col += entrySize + 1) {
            if (data[col] == 901) {
                // entrySize is set before the reset loop so that the loop and the step both use
                // the width of this record.
                entrySize = 33;
                if (data[col + 32] > -1) {
                    strings[data[col + 32]] = null;
                }
            } else if (data[col] == 902) {
                entrySize = 39;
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
            for (int i = 0; i < entrySize + 1; i++) {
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

    private static boolean hasTarget(int[] fields) {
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
     * resolved through findGroupIndex into fontTable and parsed from its string, and 2 is added to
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
            x = findGroupIndex(pr[number + 14]);
            if (x > -1) {
                currentEntry = fontTable[x];
                // Also leaves currentEntry and font set to this lookup, so the next lookup or
                // caller sees them.
                font = parseFont(strings[currentEntry[2]].toString());
                fontHeight = font.getHeight() + 2;
            }
        }

        if (pr[number + 16] > -1) {
            x = findGroupIndex(pr[number + 16]);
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
            containerHeight = measureTileHeight(findFirstChild(pr[number + 9]));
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
        int y2 = pr[number + 11];
        //Set all heights in array
        heights[0] = fontHeight;
        heights[1] = cellHeight;
        heights[2] = containerHeight;
        heights[3] = y2;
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
            if ((fontIndex = findGroupIndex(pr[number + 16])) > -1) {
                currentEntry = fontTable[fontIndex];
                font = parseFont(strings[currentEntry[2]].toString());
            } else {
                if ((fontIndex =
                     findGroupIndex(pr[number + 14])) > -1) {
                    currentEntry = fontTable[fontIndex];
                    font = parseFont(strings[currentEntry[2]].toString());
                } else {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                        Font.SIZE_SMALL);
                }
            }

            anchorX = 0;

            anchorY = fitTextLength(text, anchorX, textWidth, 3, false);
            anchorWidth = text.length();
            // Splits only when the first fit is positive and shorter than the whole text.
            // footerTiles then gets the record id from offset 1 and the headerTiles index where
            // its lines start.
            if (anchorY < anchorWidth && anchorY > 0) {
                footerTiles[gridCount] = pr[number + 1];
                gridCount++;
                footerTiles[gridCount] = gridTotal;
                gridCount++;
                // Each pass adds a (start, length) pair to headerTiles; the loop ends when a fit
                // returns 0 or the caps of 500 header ints and 100 footer ints are reached.
                while (anchorY > 0 && gridTotal < 500 && gridCount < 100) {
                    if (text.length() > anchorX) {
                        // Leading spaces and one "&nl&" marker are skipped, so the next line
                        // starts at visible text.
                        while (text.length() > anchorX &&
                               text.charAt(anchorX) == ' ') {
                            anchorX++;
                        }

                        if (text.substring(anchorX).startsWith("&nl&")) {
                            anchorX += 4;
                        }
                    }
                    anchorY = fitTextLength(text, anchorX, textWidth, 3,
                                            true);
                    headerTiles[gridTotal] = anchorX;
                    gridTotal++;
                    headerTiles[gridTotal] = anchorY;
                    gridTotal++;
                    anchorX += anchorY;
                }
                // The third footer entry records the index of the last header int for this text.
                // Example: two lines starting at index 10 fill indexes 10 to 13, so 13 is stored.
                if (gridTotal < 500 && gridCount < 100) {
                    if (gridTotal > 0) {
                        footerTiles[gridCount] = gridTotal - 1;
                    } else {
                        footerTiles[gridCount] = gridTotal;
                    }
                    gridCount++;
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
        gap = 0;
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
            if (fields[idx] == 907 ||
                fields[idx] == 902) {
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
        // (10, 20) followed by (5, 10) gives dragY 5, dragX 30 and gap 25. With no positive end,
        // dragX and gap are both 0.
        if (maxSize > 0) {
            size = maxSize - minSize;
            dragX = maxSize;
        } else {
            dragX = 0;
        }
        dragY = minSize;
        gap = size;
        return index;
    }
}
