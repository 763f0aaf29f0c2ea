/*
 * Lays out and paints a form whose nodes and rows are flat int arrays, with row text held in a
 * StringBuffer table. renderNode is the entry point for a node. It clamps the node's box to the
 * view, applies a theme, fills the background (solid, gradient or mirrored gradient), scrolls the
 * focused row into view, draws the border, then calls layoutRow for each 907 row of the linked
 * section. layoutRow computes the row's position and calls drawRow, which paints the text. Values
 * pass between these methods through instance fields: box geometry, text position, colour
 * components and border inset. The graphics field must therefore be set before any of them runs.
 */
package app.screen;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that lays out and paints the rows of a model-driven form: box backgrounds,
 * gradients, borders and row text.
 */
public abstract class FormCanvas extends Canvas {

  /** Model resource path. */
  private String             modelPath                                        = "/model.xml";
  private String             generatedId                                      = null;

  private int                defaultRowHeight                                 = 10;
  private int                defaultBoxWidth                                  = 60;
  private int                defaultColor                                     = defaultRowHeight; // 10
  private int                padTop                                           = 8;

  public Display             display                                          = null;
  private int                currentPage2                                     = 0;
  private int                currentDepth                                     = 0;

  private String             clickMoreText                                    = "Click to see more";

  private Timer              animTimer                                        = null;
  protected Timer            timer                                            = null;
  private PollTask           task                                             = null;
  protected AnimationTask    listener                                         = null;
  protected int[]            buffer                                           = null;
  protected int              dataSize                                         = 0;

  //
  // State flags
  //
  protected boolean          paused2                                          = false;

  protected boolean          dirty3                                           = false;
  protected boolean          loading                                          = false;
  protected boolean          dirty4                                           = false;

  protected boolean          dirty5                                           = false;
  protected boolean          loaded                                           = false;
  protected boolean          confirmed                                        = false;
  protected boolean          active                                           = false;

  private int                spinCount                                        = 0;

  /**
   * View size, used by computeBox to clamp each node's box so it never extends past the canvas
   * edge.
   */
  private int                viewHeight                                       = 0;
  private int                viewWidth                                        = 0;
  private int                boxHeight2                                       = 0;
  private int                savedWidth                                       = 0;
  private int                innerWidth                                       = 0;
  private int                blockLeft                                        = 0;
  private int                boxY                                             = 0;
  /**
   * Scroll offsets inside the current box; rows are shifted left and up by these amounts when the
   * node has a pending scroll.
   */
  private int                cursorX2                                         = 0;
  private int                cursorY3                                         = 0;
  /**
   * Running vertical fill marks: itemLeft grows downward as top-flow rows are placed, and
   * bottomEdge shrinks upward as bottom-flow rows are placed.
   */
  private int                itemLeft                                         = 0;
  private int                bottomEdge                                       = 0;
  /**
   * Set when a scrolled row lies beyond the visible box and so was skipped rather than painted.
   */
  private boolean            hovering                                         = false;

  /**
   * Copied from the node's entry 12; layoutRow recomputes a row's position only when it equals 1,
   * otherwise it reuses the previous row's textX and textY.
   */
  private int                colorCode                                        = 0;
  private int                borderGap                                        = 2;
  private int                textX                                            = 0;

  /**
   * Position and size of the row being painted, shared by layoutRow and drawRow; flags holds the
   * row height.
   */
  private int                textY                                            = 0;
  private int                flags                                            = 0;
  private int                textWidth                                        = 0;
  /**
   * Running colour of the gradient line being drawn, moved toward the end colour by stepColor
   * after each line.
   */
  private int                red                                              = 255;

  private int                green                                            = 255;
  private int                blue                                             = 255;
  /**
   * Start colour's red, green and blue components, despite the names; border, highlight and shadow
   * hold the end colour's components.
   */
  private int                alpha                                            = 255;
  private int                fillGreen                                        = 255;
  private int                background                                       = 255;
  private int                border                                           = 255;
  private int                highlight                                        = 255;
  private int                shadow                                           = 255;
  /**
   * Per-line colour increments computed by computeColorSteps, never less than 1.
   */
  private int                stepR                                            = 1;
  private int                lineWidth                                        = 1;
  private int                dotSize                                          = 1;
  /**
   * Background style: 1 solid, 2 and 3 vertical gradient, 4 mirrored gradient.
   */
  private int                fillMode                                         = 1;
  /**
   * Border colour; a negative borderR means no border, and borderInset is then zero.
   */
  private int                borderR                                          = 255;
  private int                borderG                                          = 255;
  private int                borderB                                          = 255;
  private int                borderWidth2                                     = 1;
  /**
   * Pixels that row text is pushed in from the left edge and trimmed from the automatic width, so
   * that it clears the border.
   */
  private int                borderInset                                      = 0;
  /**
   * Target of every draw call in this class; it stays null until assigned, so painting before then
   * throws NullPointerException.
   */
  private Graphics           graphics                                         = null;
  private boolean            hasBackStack                                     = false;
  private int                anchorX                                          = 0;
  private int                anchorY                                          = 0;
  private int                anchorHeight                                     = 0;
  private int                anchorIndex                                      = 0;
  private int                anchorCount                                      = 0;
  private boolean            anchored                                         = false;
  /**
   * headerTiles holds (start, length) pairs of wrapped lines; footerTiles entries at anchorIndex+1
   * and anchorIndex+2 give the first and last pair offsets of a paragraph.
   */
  private int[]              headerTiles                                      = null;
  private int[]              footerTiles                                      = null;
  private int                entrySize                                        = 0;
  private Font               font                                             = null;
  private Font               defaultFont                                      = null;
  private String             drawText                                         = null;
  private String             bodyText                                         = null;
  private String             text                                             = null;
  private int                cursorPos                                        = 0;
  /**
   * Id of the focused row or node; rows whose entry 1 matches are painted with the focus colour.
   */
  private int                currentKind                                      = 0;
  private int                menuOffset                                       = 0;
  private boolean            hasFocus                                         = false;
  private boolean            debugMode                                        = false;
  private int[][]            sectionTable                                     = null;
  protected int[]            cellWidths                                       = null;
  protected int[]            altLines                                         = null;
  /**
   * Row text, indexed by each row's entry 18.
   */
  protected StringBuffer[]   strings                                          = null;
  private int[][]            bufferEntries                                    = null;
  private int[]              activeEntry                                      = null;

  private Vector              timerList                                        =  null;
  private int[]              currentRow                                       = null;

  private int                anchorRow                                        = -1;
  private int                anchorOffset                                     = -1;
  private int                eventSlot                                        = 0;
  private boolean            changed                                          = false;

  private MIDlet             midlet                                           = null;
  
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
      int fm = font.getHeight();
      if (items[index + 1] == currentKind) {
        //
        // THIS IS THE FOCUSED LINE
        //
        if (items[index + 17] > -1) {
          // Colours are packed as 0xRRGGBB: bits 16–23 go to alpha, which is passed as red to
          // setColor, bits 8–15 to fillGreen and bits 0–7 to background.
          alpha = items[index + 17];
          background = alpha & 0xff;
          fillGreen = alpha >>> 8 & 0xff;
          alpha = alpha >>> 16 & 0xff;
        }
        else if (items[index + 15] > -1) {
          alpha = items[index + 15];

          background = alpha & 0xff;
          fillGreen = alpha >>> 8 & 0xff;
          alpha = alpha >>> 16 & 0xff;

          //
          // Make this the color a little lighter for the focus effect.
          //
          if (alpha + 50 < 255) {
            alpha += 50;
          }
          else {
            alpha = 255;
          }
          if (fillGreen + 50 < 255) {
            fillGreen += 50;
          }
          else {
            fillGreen = 255;
          }
          if (background + 50 < 255) {
            background += 50;
          }
          else {
            background = 255;
          }
        }
      }
      else {
        if (items[index + 15] > -1) {
          alpha = items[index + 15];
          background = alpha & 0xff;
          fillGreen = alpha >>> 8 & 0xff;
          alpha = alpha >>> 16 & 0xff;
        }
      }
      //
      // GET THE TEXT TO DRAW, MASKED IF FLAGGED
      //
      drawText = bodyText;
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
      graphics.setColor(alpha, fillGreen, background);
      // A focused single-line row with a back stack draws only the anchorY characters starting at
      // anchorX, shifted right by anchorHeight.
      if (hasBackStack && items[index + 1] == currentKind && items[index + 20] <= 1) {
        graphics.drawSubstring(drawText, anchorX, anchorY, textX + anchorHeight + 1, textY + fm + 1, Graphics.BOTTOM | Graphics.LEFT);
      }
      else {
        if (items[index + 20] >= 2) {
          //
          // MULTI-LINE TEXT
          //
          int lines = items[index + 20];
          int spH = items[index + 11] / lines;
          int x = 0;
          int y = 0;
          int currentLine = 0;
          if (anchorIndex >= 0) {
            // Offset of the first pair to show, counted from the paragraph's first pair and never
            // negative, so drawing resumes from anchorCount.
            int lineToStart = anchorCount - footerTiles[anchorIndex + 1];
            if (lineToStart < 0) {
              lineToStart = 0;
            }
            // Each pass reads a (start, length) pair from headerTiles and then advances by two
            // entries to the next pair.
            for (currentLine = 0; currentLine < lines && footerTiles[anchorIndex + 1] < 500; currentLine++) {
              x = headerTiles[footerTiles[anchorIndex + 1] + lineToStart];
              y = headerTiles[footerTiles[anchorIndex + 1] + 1 + lineToStart];
              int liS = (currentLine * spH);
              // Drawing stops at a negative start or length, or once the pair offset passes the
              // paragraph's last pair.
              if (x < 0 || y < 0 || lineToStart + footerTiles[anchorIndex + 1] > footerTiles[anchorIndex + 2]) {
                break;
              }
              graphics.drawSubstring(drawText, x, y, textX + 1, textY + fm + 1 + liS, Graphics.BOTTOM | Graphics.LEFT);
              lineToStart += 2;
            }

            //
            // SEE IF MORE TEXT COMING
            //
            if (anchored == false && items[index + 1] == currentKind) {
              graphics.setColor(0, 0, 0);
              graphics.fillRoundRect(textX + 1, textY + flags / 2, textWidth - 6, defaultFont.getHeight(), 10, 10);
              graphics.setColor(255, 255, 255);
              graphics.drawRoundRect(textX + 1, textY + flags / 2, textWidth - 6, defaultFont.getHeight(), 10, 10);
              graphics.setFont(defaultFont);
              graphics.drawString(clickMoreText, (textX + 1) + textWidth / 2, textY + defaultFont.getHeight() + flags / 2, Graphics.BOTTOM | Graphics.HCENTER);
              graphics.setFont(font);
              graphics.setColor(alpha, fillGreen, background);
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
          graphics.drawSubstring(drawText, offset, stop, textX + 1, textY + fm + 1, Graphics.BOTTOM | Graphics.LEFT);
          return;
        }
        else if (items[index + 19] == 4) {
          // Mode 4 draws the tail of the text, starting at the character index that fitTextLength
          // returns.
          int stop = fitTextLength(drawText, 0, textWidth, 4, false);
          graphics.drawSubstring(drawText, stop, drawText.length() - stop, textX + 1, textY + fm + 1, Graphics.BOTTOM | Graphics.LEFT);
          return;
        }
        else if (items[index + 19] == 6) {
          // Mode 6 draws the whole string centred on the row, without clipping.
          graphics.drawString(drawText, (textX + textWidth / 2), textY + fm + 1, Graphics.BOTTOM | Graphics.HCENTER);
          return;
        }
        //
        // TEXT SHIFTED RIGHT BY THE ROW'S OFFSET
        //
        else if (items[index + 19] == 9) {
          offset = 0;
          // Mode 9 indents the text by getTileOffset and fits it into the width that remains.
          int wid = getTileOffset(items, index);
          int stop = fitTextLength(drawText, offset, textWidth - wid, 3, false);
          if (font.stringWidth(drawText) > textWidth && stop > 3) {
            drawText = drawText.substring(0, stop - 3);
            drawText = drawText + "...";
          }
          graphics.drawSubstring(drawText, offset, stop, textX + wid + 1, textY + fm + 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        else {
          // Any other mode clips to the row width without an ellipsis.
          int stop = fitTextLength(drawText, 0, textWidth, 3, false);
          graphics.drawSubstring(drawText, 0, stop, textX + 1, textY + fm + 1, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
    }
  }
  /**
   * Positions one row of type 902 or 907 inside the current box and, when painting is
   * requested, draws it. A row that falls outside the scrolled box is not painted.
   */
  private void layoutRow(int[] items, int index, boolean f) {
    entrySize = 39;

    while (dirty3) {
      spinCount++;
    }
    // A negative index or an entry type other than 902 or 907 is ignored.
    if (index < 0) {
      return;
    }

    if (items[index] != 902 && items[index] != 907) {
      return;
    }

    // Stays 1 unless the row is found to lie below or right of the scrolled box, in which case it
    // becomes -3 and the row is not painted.
    int returnCode = 1;
    //
    // PRE CHECK
    //
    if (index >= 0) {
      flags = 0;
      if (items[index + 11] > -1) {
        flags = items[index + 11];
      }
      if (colorCode == 1) {

        textY = items[index + 7];

        //
        // SEE IF PRE PROCESSING IS NECESSARY
        //
        if (items[index + 3] == 1 || items[index + 3] == 0) {
          // Top-flow rows (modes 0 and 1) push itemLeft past their bottom plus borderGap. For
          // example, with itemLeft 20, y 15 and height 10, itemLeft becomes 20+10+2=32.
          if (textY + flags > itemLeft) {
            itemLeft = itemLeft + flags + borderGap;
          }

          if (hasPending(items)) {
            // While scrolling, a row starting below the visible window is skipped; otherwise it is
            // moved up by the scroll offset.
            if (textY > cursorY3 + boxHeight2) {
              returnCode = -3;
            }
            else {
              textY -= cursorY3;
            }
          }
        }
        else if (items[index + 3] == 2) {
          // Mode 2 rows fill from the bottom, pulling bottomEdge up by their height plus
          // borderGap.
          if (textY + flags < bottomEdge) {
            bottomEdge = (bottomEdge - flags) - borderGap;
          }
          if (hasPending(items)) {
            if (textY > cursorY3 + boxHeight2) {
              returnCode = -3;
            }
            else {
              textY -= cursorY3;
            }
          }
        }
        else {
          if (textY + flags > itemLeft) {
            itemLeft = itemLeft + flags + borderGap;
          }
        }
        //
        // CALCULATE THE WIDTH OF THE ROW
        //
        textWidth = items[index + 12];
        if (textWidth == -1) {
          if (items[0] == 901) {
            textWidth = innerWidth;
          }
          else if (items[0] == 907) {
            textWidth = savedWidth;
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
          textX = blockLeft + (savedWidth - textWidth);
        }
        else if (items[index + 13] == 6) {
          textX = blockLeft + (savedWidth - textWidth) / 2;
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
            if (textX > cursorX2 + savedWidth) {
              returnCode = -3;
            }
            else {
              textX -= cursorX2;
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
            drawItemRange(items, index, textWidth);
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
              anchorIndex = findStyleIndex(items[index + 1]);
              if (anchorIndex >= 0) {
                //
                // KEEP THE STARTING POSITION INSIDE THE PARAGRAPH
                //
                if (anchorCount < footerTiles[anchorIndex + 1] || anchorCount > footerTiles[anchorIndex + 2]) {
                  anchorCount = footerTiles[anchorIndex + 1];
                }
                anchorX = headerTiles[footerTiles[anchorIndex + 1]];
              }
            }
          }
          drawLabel(items, index);
          drawLabelRange(items, index, 9);
          drawRow(items, index);
          finishRow(items, index);
        }
      }
      else if(returnCode == -3) {
        hovering = true;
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
    alpha = 255;
    fillGreen = 255;
    background = 255;
    border = 255;
    highlight = 255;
    shadow = 255;
    stepR = 1;
    lineWidth = 1;
    dotSize = 1;
    borderR = 255;
    borderG = 255;
    borderB = 255;
    borderWidth2 = 1;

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
    lineWidth = 1;
    dotSize = 1;
    if (useHeight < 255 && useHeight > 0) {
      if (alpha <= border) {
        stepR = (border - alpha) / useHeight;
      }
      else {
        stepR = (alpha - border) / useHeight;
      }
      if (fillGreen <= highlight) {
        lineWidth = (highlight - fillGreen) / useHeight;
      }
      else {
        lineWidth = (fillGreen - highlight) / useHeight;
      }
      if (background <= shadow) {
        dotSize = (shadow - background) / useHeight;
      }
      else {
        dotSize = (background - shadow) / useHeight;
      }
    }
    if (stepR == 0) {
      stepR = 1;
    }
    if (lineWidth == 0) {
      lineWidth = 1;
    }
    if (dotSize == 0) {
      dotSize = 1;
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
    if (alpha <= border) {
      if (red + stepR < border) {
        red += stepR;
      }
      else {
        red = border;
      }
    }
    else {
      if (red - stepR > border) {
        red -= stepR;
      }
      else {
        red = alpha;
      }
    }
    if (fillGreen <= highlight) {
      if (green + lineWidth < highlight) {
        green += lineWidth;
      }
      else {
        green = highlight;
      }
    }
    else {
      if (green - lineWidth > highlight) {
        green -= lineWidth;
      }
      else {
        green = fillGreen;
      }
    }
    if (background <= shadow) {
      if (blue + dotSize < shadow) {
        blue += dotSize;
      }
      else {
        blue = shadow;
      }
    }
    else {
      if (blue - dotSize > shadow) {
        blue -= dotSize;
      }
      else {
        blue = background;
      }
    }
  }

  /**
   * Fills the rectangle with a vertical gradient, one line per pixel row.
   */
  private void fillGradient(int x, int y, int fillWidth, int fillHeight) {

    // The colour is set before it is stepped, so the first line uses the exact start colour; with
    // a step of 2, line k has a red value of start+2k.
    red = alpha;
    green = fillGreen;
    blue = background;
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
    int savedAlpha = alpha;
    int savedGreen = fillGreen;
    int savedBackground = background;

    int savedBorder = border;
    int savedHighlight = highlight;
    int savedShadow = shadow;

    alpha = border;
    fillGreen = highlight;
    background = shadow;
    border = savedAlpha;
    highlight = savedGreen;
    shadow = savedBackground;
    red = alpha;
    green = fillGreen;
    blue = background;
    computeColorSteps(fillHeight, true);

    for (int y2 = y; y2 < y + fillHeight / 2; y2++) {
      graphics.setColor(red, green, blue);
      stepColor();
      graphics.drawLine(x, y2, fillWidth, y2);
    }
    //
    // SECOND HALF
    //
    //
    // RESTORE VALUES
    //
    alpha = savedAlpha;
    fillGreen = savedGreen;
    background = savedBackground;
    border = savedBorder;
    highlight = savedHighlight;
    shadow = savedShadow;
    red = alpha;
    green = fillGreen;
    blue = background;

    for (int y2 = y + fillHeight / 2; y2 < y + fillHeight; y2++) {
      graphics.setColor(red, green, blue);
      stepColor();
      graphics.drawLine(x, y2, fillWidth, y2);
    }
  }
  /**
   * Each box value of -1 or beyond the view falls back to the view. For example, with a view width
   * of 240, x 200 and width -1, savedWidth becomes 40. innerWidth also loses anchorOffset when an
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
    boxHeight2 = items[8];
    if (boxHeight2 == -1 || boxHeight2 > viewHeight - boxY) {
      boxHeight2 = viewHeight - boxY;
    }
    savedWidth = items[9];
    if (savedWidth == -1 || savedWidth > viewWidth - blockLeft) {
      savedWidth = viewWidth - blockLeft;
    }
    innerWidth = savedWidth;
    if (anchorRow > -1 && currentRow != null && anchorOffset > -1) {
      innerWidth -= anchorOffset;
    }
    itemLeft = boxY;
    bottomEdge = boxHeight2 + boxY;
  }
  /**
   * Scrolls horizontally so that the row is centred when it fits in the box.
   */
  private void computeScrollX(int[] items, int index) {

    if (items[index + 12] < savedWidth && items[index + 6] > savedWidth / 2 + items[index + 12] / 2) {
      cursorX2 = items[index + 6] - (savedWidth / 2 - items[index + 12] / 2);
    }
    else {
      cursorX2 = items[index + 6];
    }
  }
  /**
   * Vertical counterpart of computeScrollX, using the row height and the box height.
   */
  private void computeScrollY(int[] items, int index) {
    if (items[index + 11] < boxHeight2 && items[index + 7] > boxHeight2 / 2 + items[index + 11] / 2) {
      cursorY3 = items[index + 7] - (boxHeight2 / 2 - items[index + 11] / 2);
    }
    else {
      cursorY3 = items[index + 7];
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
      int bufferIndex = findLinkIndex(items[29]);
      activeEntry = bufferEntries[bufferIndex];
      if (activeEntry[2] == 1) {
        if (activeEntry[8] > -1) {
          animTimer = (Timer) timerList.elementAt(activeEntry[8]);
        }
        if (activeEntry[9] > -1) {
          task = (PollTask) timerList.elementAt(activeEntry[9]);
        }
        animTimer.cancel();

        animTimer = null;
        task = null;
        timerList.setElementAt(animTimer, activeEntry[8]);
        timerList.setElementAt(task, activeEntry[9]);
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
    entrySize = 33;
    computeBox(items);
    colorCode = items[12];
    // A border gap of -1 means the default spacing of 2 pixels between flowed rows.
    if (items[14] == -1) {
      borderGap = 2;
    }
    else {
      borderGap = items[14];
    }
    if (firstPass) {
      resetColors();
      int tileIndex = -1;
      if (items[10] > -1) {
        tileIndex = findNodeIndex(items[10]);
      }
      if (tileIndex != -1) {
        // The theme is applied in its focused form when this node is the focused one.
        if (items[1] == currentKind) {
          applyTheme(tileIndex, true, anchored);
        }
        else {
          applyTheme(tileIndex, false, anchored);
        }
      }
      //
      // FILL THE BACKGROUND
      //
      if (fillMode == 1) {
        boolean is = false;
        int hang = 0;
        is = isLinkedTile(tileIndex);
        fillBox(blockLeft, boxY, savedWidth, boxHeight2, is);
      }
      else if (fillMode == 2) {
        fillGradient(blockLeft, boxY, savedWidth, boxHeight2);
      }
      else if (fillMode == 3) {
        fillGradientAlt(blockLeft, boxY, savedWidth, boxHeight2);
      }
      else if (fillMode == 4) {
        fillMirroredGradient(blockLeft, boxY, savedWidth, boxHeight2);
      }
      //
      // SEE IF THE ITEM NEEDS TO SHIFT TO BE VISIBLE
      //
      if (hasPending(items)) {
        int index = -1;
        if (items[11] > -1) {
          index = findFirstChild(items[11]);
        }
        if (index > -1) {
          // Scroll is decided from the row at cursorPos. It re-centres when the row runs past the
          // right or bottom edge, resets to zero when the row fits without scrolling, and aligns
          // to the row's start when the row is larger than the box.
          int row = cursorPos;
          if ((items[row + 6] + items[row + 12] - cursorX2) >= savedWidth) {
            computeScrollX(items, row);
          }
          else if (items[row + 6] + items[row + 12] < savedWidth) {
            cursorX2 = 0;
          }
          else if (items[row + 12] >= savedWidth) {
            cursorX2 = items[row + 6];
          }
          else if (cursorX2 >= savedWidth && items[row + 6] < cursorX2) {
            computeScrollX(items, row);
          }
          //
          // DO THE VERTICAL TEST
          //
          if ((items[row + 7] + items[row + 11] - cursorY3) >= boxHeight2) {
            computeScrollY(items, row);
          }
          else if (items[row + 7] + items[row + 11] < boxHeight2) {
            cursorY3 = 0;
          }
          else if (items[row + 11] >= boxHeight2) {
            cursorY3 = items[row + 7];
          }
          else if (cursorY3 >= boxHeight2 && items[row + 7] < cursorY3) {
            computeScrollY(items, row);
          }
          //
          // NOW DISPLAY WITH OFFSET
          //
          drawTextLines(index, -cursorX2, -cursorY3, savedWidth, boxHeight2);
        }
      }
      else {
        int index = -1;
        if (items[11] > -1) {
          index = findFirstChild(items[11]);
        }
        if (index > -1) {
          drawTextLines(index, blockLeft, boxY, savedWidth, boxHeight2);
        }
      }
      currentPage2 = items[1];
      // Focus moves to the id in entry 20; the previous id is kept in menuOffset, and currentDepth
      // is taken from the matching child's entry 4, or 0 when only a section matches.
      if (hasFocus) {
        hasFocus = false;
        menuOffset = currentKind;
        currentKind = items[20];
        int depth = 0;
        int tileId = items[20];
        int nodeId = items[1];
        int pageIndex;
        int cIndex = -1;
        int secIndex = -1;
        if ((pageIndex = findPageIndex(nodeId)) >= 0) {
          if ((cIndex = findChild(tileId, pageIndex)) >= 0) {
            depth = items[cIndex + 4];
          }
          else if ((secIndex = findSectionIndex(tileId)) >= 0) {
            depth = 0;
          }
        }
        currentDepth = depth;
      }
      //
      // DRAW THE BORDER
      //
      if (borderR > -1) {
        // Draws borderWidth2 nested outlines, each one pixel further in. A width of 2 gives
        // outlines inset by 0 and 1, and rows are then shifted in by 2.
        borderInset = borderWidth2;
        if (borderWidth2 > -1) {
          graphics.setColor(borderR, borderG, borderB);
          for (int i = 0; i < borderWidth2; i++) {
            graphics.drawRoundRect(blockLeft + i, boxY + i, savedWidth - 1 - (i << 1), boxHeight2 - 1 - (i << 1), 5, 5);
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
    if (hasTarget(items)) {
      if ((c = findSectionIndex(items[4])) > -1) {
        altLines = sectionTable[c];
        // Rows are 40-int records; layout stops at the first record whose type is not 907.
        for (int i2 = 0; i2 < altLines.length && altLines[i2] == 907; i2 += 40) {
          layoutRow(altLines, i2, drawActual);
        }
      }
    }
    // The anchor row's position is set once, from the space left between itemLeft and bottomEdge,
    // and changed prevents it from being set again.
    if (anchorRow > -1 && changed == false) {
      setRowPosition(anchorRow, (blockLeft + innerWidth), itemLeft, (bottomEdge - itemLeft), -1, 0, (eventSlot - 34) / 40);
      changed = true;
    }
    entrySize = 33;
  }

  private void scrollUp() {
    // Direction code 1 means up and 2 means down; it goes to search and, only in debugMode, to
    // applyOffset.
    search(cellWidths, 0, 1);
    if (debugMode) {
      applyOffset(1);
    }
  }
  private void scrollDown() {
    search(cellWidths, 0, 2);
    if (debugMode) {
      applyOffset(2);
    }
  }

  private void exit() {
    // midlet starts null and must be assigned before exit is called, or the call throws
    // NullPointerException.
    midlet.notifyDestroyed();
  }
}
