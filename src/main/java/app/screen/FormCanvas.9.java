/*
 * Paints a form-like screen on a MIDP Canvas from integer record tables, string buffers and cached
 * images. renderFrame is the entry point. While an animation runs, it repaints a saved background
 * image offscreen and draws one frame from the animation task's fields. Otherwise it renders the
 * node, lays out rows and draws two highlight boxes for the anchored entry. It then copies the
 * current page, depth and focus values into their previous-value fields, so the next call can tell
 * what changed. The item helpers share the current box (textX, textY, textWidth, flags), the
 * active Graphics, the font and the colour fields, so each call depends on what earlier calls left
 * there.
 */
package app.screen;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class FormCanvas extends Canvas
{

	private int boxMinY;
	private Hashtable hashEventTable;

	private String transition_type;

	private String stateText;

	private int borderWidth = 8;

    public Display display;

	private int currentPage;

	private int previousPage;

	
	private int focusIndex;

	private int currentPage2;

	private int currentDepth;

	private int cursorY;

	protected Timer timer;

	/**
	 * renderFrame reads its buffer, startValue, index, currentX and currentY whenever dirty4 or
	 * loading is set, so it must be assigned before either flag is raised.
	 */
	protected AnimationTask listener;
	protected int[] buffer;
	protected int dataSize;



	protected boolean paused2;
	
	protected boolean loading;

	protected boolean dirty4;

	protected boolean loaded;

	protected boolean enabled;

	protected boolean active;

	
	private int viewHeight;

	private int viewWidth;

	private int itemLeft;

	private int bottomEdge;

	private boolean hovering;

	private boolean actionPending;

	private int textX;

	private int textY;

	private int flags;

	private int textWidth;

	private int dirtyX;
	
	private int boxX;
	
	private int boxY2;

	private int boxWidth2;

	
	/**
	 * Fill colour used for the whole-view fill when the animation record's type is 901.
	 */
	private int red = 255;
	private int green = 255;
	private int blue = 255;
	
	/**
	 * Passed to setColor before every box fill.
	 */
	private int red_bg = 255;
	private int green_bg = 255;
	private int blue_bg = 255;

	/**
	 * Chooses the fill routine: 1 is fillBox, 2 is fillGradient, 3 is fillGradientAlt and 4 is
	 * fillMirroredGradient; any other value draws no fill.
	 */
	private int grad_type = 1;
	
	/**
	 * Border colour; outlines are drawn only while red2 is above -1.
	 */
	private int red2 = 255;
	private int green2 = 255;
	private int blue2 = 255;

	/**
	 * Number of nested outlines, each one pixel further in on every side; 0 draws none.
	 */
	private int borderHeight2 = 1;

	
	/**
	 * Target of all drawing; the animation path leaves it pointing at offscreenGraphics, which
	 * stops the final flush of the normal path.
	 */
	private Graphics graphics;
	
	private Graphics offscreenGraphics;
		
	private Image backImage=null;


	private boolean timerEnabled;

	private boolean hasBackStack;

	private int anchorX;

	private int anchorY;

	private int anchorWidth;

	private int anchorHeight;

	private int anchorCount;

	private boolean anchored;

	protected int keyAction;

	/**
	 * renderFrame sets 33, then 39 before the row loop, which steps by entrySize + 1, so 40 ints
	 * per record.
	 */
	private int entrySize = 0;

	private int blockStart;

	private Image loadedImage;

	/**
	 * Images indexed by field 8 of a 904 group; an index out of range means no image.
	 */
	private Vector history;

	private Font font;

	private Font defaultFont;

	private String text;

	private int cursorPos;

	private int altTopIndex;

	private boolean focusIsSection;

	private int currentKind;

	private int linkFrom;

	private int menuOffset;

	protected int[] cellWidths;

	protected int[] altLines;

	protected StringBuffer[] strings;

	/**
	 * Rows are read in groups of 10 ints; scanning stops at the first group whose code is not 904.
	 */
	private int[][] fileEntries;

	private int[][] fontTable;

	private int[][] colorTable;
	
	private int[][] entityTable;

	private int[] sceneLinks;

	private int[] currentEntry;

	/**
	 * The fields set to -1 mean unset; an anchorRow above -1 makes renderFrame draw the two
	 * highlight boxes.
	 */
	private int anchorRow = -1;

	private int anchorOffset = -1;

	private int eventCursor = -1;

	private int eventStart = -1;

	private int eventEnd = -1;
	
	private int eventColumn = -1;

	private int eventLast = -1;

	private int eventPrevious = -1;

	private int eventNext = -1;
	
	private Vector segmentBuffer = new Vector();
	private Vector fieldsScratch = new Vector();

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
	private void updateScroll()
	{
		if(focusIsSection)
		{
			if(altTopIndex >= 0)
			{
				drawLabelRange(altLines, altTopIndex, 21);
				drawBuffer();
			}
		}
		else
		{
			if(cursorPos > 0)
			{
				drawLabelRange(cellWidths, cursorPos,21);
				drawBuffer();
			}
		}
	}

	

	/**
	 * Runs the animation path while dirty4 or loading is set. The normal path runs only when
	 * dirty4, loading and actionPending are all false. When only actionPending is set, nothing is
	 * drawn. The normal path ends by setting actionPending, so a repeated call draws nothing until
	 * that flag is cleared.
	 */
	private synchronized void renderFrame() 
	{
		
		if(dirty4 || loading || actionPending)
		{
			if((dirty4 || loading))
			{

				// Every animation frame starts from backImage, so drawing from earlier frames is
				// covered.
				graphics = offscreenGraphics;
				offscreenGraphics.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				int[] buff = listener.buffer;
				int start = listener.startValue;
				int j = listener.index;
				// This local shadows the border-colour field: currentX serves as the grey level
				// for the fills and as the x position for drawTextLines, and currentY as the y
				// position.
				int red2 = listener.currentX;
				int alpha2=listener.currentY;

				// For type 901, index 1 and index 2 both fill the whole view with the
				// red/green/blue fill colour.
				if(buff[start] == 901)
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
				else if(buff[start] == 902  || buff[start] == 907)
				{
					if(j == 2)
					{
						graphics.setColor(red2, red2, red2);
						fillBox(textX, textY, textWidth, flags,false);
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
							drawTextLines(findFirstChild(buff[start+21]),red2,alpha2,textWidth, flags);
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
			entrySize = 33;

			// A full render happens when any tracked value differs from its previous copy, when
			// active is set, or when currentKind or menuOffset is a multiple of 1000 (0 included,
			// e.g. 2000 % 1000 == 0). It also happens when hasPending reports true. A full render
			// first clears anchorCount and anchored.
			if(focusIndex != currentPage2 || previousPage != currentPage || cursorY != currentDepth  || active == true || currentKind%1000 == 0 || (menuOffset%1000 == 0 || hasPending(cellWidths)))
			{
				anchorCount=0;
				anchored = false;
				renderNode(cellWidths,true,true);

			}
			else
			{
				renderNode(cellWidths,false,true);
			}


			// This repeats the test above without hasPending. When it holds, every 902 record at
			// currentDepth is laid out again. Otherwise only the old and the new cursor rows are.
			if(focusIndex != currentPage2 || previousPage != currentPage || cursorY != currentDepth  || active == true || currentKind%1000 == 0 || (menuOffset%1000 == 0))
			{
				entrySize = 39;
				// The loop stops at the first record that is not 902, so 902 records must sit
				// together from index 34. While hovering is set, every record is skipped.
				for(int i = 34; i < cellWidths.length; i += entrySize + 1)
				{
					blockStart = i;
					if(cellWidths[i] == 902)
					{
						
						if(cellWidths[blockStart + 4] != currentDepth || hovering==true)
						{
							continue;
						}
						
						layoutRow(cellWidths,blockStart,true);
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
				if(cursorPos == linkFrom )
				{
					
					layoutRow(cellWidths,cursorPos,true);
				}
				else
				{
					layoutRow(cellWidths,linkFrom,true);
					layoutRow(cellWidths,cursorPos,true);
				}
			}
			
			if(anchorRow > -1)
			{
				int row = anchorRow;
				// rows of the cell table are 40 entries long and start at 34
				int column = (cursorPos - 34)/40;
				
				int row_index = row;
				int col_index = column;
				
				if(entityTable.length>row_index&&row_index>-1)
				{
					int min_val = entityTable[row_index][8];
					int max_val = entityTable[row_index][9];
					
					// The column is stored in field 10 and in eventColumn only when it falls
					// inclusively between fields 8 and 9 of the entity row.
					if(col_index>=min_val&&col_index<=max_val)
					{
						entityTable[row_index][10] = col_index;
						eventColumn = column;
					}
				}
				
				computeOffset();
				
					int castedRowIndex = anchorRow;
					int colorIndex = -1;

					
					int tileRowIndex = castedRowIndex;
					
					// The first box is themed with false and the second with true; when the row
					// has no theme, the colours from resetColors are used.
					resetColors();

					if(entityTable[tileRowIndex][3] > -1)
					{
						colorIndex = findNodeIndex(entityTable[tileRowIndex][3]);
					}
					
					if(colorIndex != -1)
					{
						applyTheme(colorIndex,false,false);
					}

					graphics.setColor(this.red_bg,this.green_bg,this.blue_bg);
					
					
					if(this.grad_type == 1)
					{
						fillBox(eventStart,eventEnd,anchorOffset,eventCursor,false);
					}
					else if(this.grad_type == 3)
					{
						fillGradientAlt(eventStart,eventEnd,anchorOffset,eventCursor);
					}
					else if(this.grad_type == 2)
					{
						fillGradient(eventStart,eventEnd,anchorOffset,eventCursor);
					}
					else if(this.grad_type == 4)
					{
						fillMirroredGradient(eventStart,eventEnd,anchorOffset,eventCursor);
					}
					
					
					
					if(red2 > -1 && borderHeight2 > -1)
					{
						graphics.setColor(red2,green2,blue2);
						for(int i=0; i<borderHeight2;i++)
						{
							// Each pass insets by i on every side, so the width shrinks by 2i. The
							// -1 allows for drawRect covering width + 1 pixels. Example:
							// borderHeight2 2 and width 100 give outlines 99 wide at offset 0 and
							// 97 wide at offset 1.
							graphics.drawRect(eventStart+i,eventEnd+i,anchorOffset-1-(i<<1),eventCursor-1-(i<<1));
						}
					}
					
					
					resetColors();

					if(colorIndex != -1)
					{
						applyTheme(colorIndex,true,false);	
					}
					
				
					
					graphics.setColor(this.red_bg,this.green_bg,this.blue_bg);
					
					if(this.grad_type == 1)
					{
						fillBox(eventPrevious,eventNext,anchorOffset,eventLast,false);
					}
					else if(this.grad_type == 3)
					{
						fillGradientAlt(eventPrevious,eventNext,anchorOffset,eventLast);
					}
					else if(this.grad_type == 2)
					{
						fillGradient(eventPrevious,eventNext,anchorOffset,eventLast);
					}
					else if(this.grad_type == 4)
					{
						fillMirroredGradient(eventPrevious,eventNext,anchorOffset,eventLast);
					}	
					
					
					if(red2 > -1 && borderHeight2 > -1)
					{

						graphics.setColor(red2,green2,blue2);

						for(int i=0; i<borderHeight2;i++)
						{
							graphics.drawRoundRect(eventPrevious+i,eventNext+i,anchorOffset-1-(i<<1),eventLast-1-(i<<1), 5, 5);
						}
					}

			}
			
			// Saving the current values makes the change test above fail on the next call unless
			// something modifies them in between.
			previousPage = currentPage;

			focusIndex = currentPage2;

			cursorY = currentDepth;

			active = false;

			enabled = false;

			itemLeft = 0;

			bottomEdge = viewHeight;


			hovering = false;
			
			actionPending = true;
			// After an animation frame graphics is still the offscreen context, so this flush is
			// skipped.
			if(graphics != offscreenGraphics)
			{
				drawBuffer();
			}
			// The box that drawLabel saved for the current-kind item becomes the current box
			// before updateScroll draws into it.
			textX = dirtyX;
			textY = boxX;
			flags = boxY2;
			textWidth = boxWidth2;
			updateScroll();
			
		}
	}

	// Checks whether a tile row of type 906 has either of its two value pairs set
	private boolean isLinkTile(int tileRowIndex)
	{
		boolean is_link_tile = false;
		if(tileRowIndex>=0)
		{
			if(colorTable[tileRowIndex][0] == 906)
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
	 * Field 8 selects the theme row, which is applied as selected when field 1 equals currentKind.
	 * Boxes are filled only when cellWidths[12] is 1, and field 11 supplies their height.
	 */
	private void drawItem(int[] buff, int start)
	{
		int castedRowIndex = -1;
		
		resetColors();

		
		if(buff[start+8] > -1)
		{
			castedRowIndex = findNodeIndex(buff[start+8]);
		}
		if(castedRowIndex != -1)
		{
			if(buff[start+1] == currentKind)
			{
				applyTheme(castedRowIndex,true,anchored);
			}
			else
			{
				applyTheme(castedRowIndex,false,anchored);
			}
		}
		
		if(cellWidths[12] == 1)
		{
			flags = buff[start+11];

			graphics.setColor(this.red_bg,this.green_bg,this.blue_bg);

			if(grad_type == 1)
			{
				// Only the plain fill receives the link-tile flag; the gradient fills ignore it.
				boolean is_link_tile = isLinkTile(findNodeIndex(buff[start+8]));
				fillBox(textX,textY,textWidth,flags,is_link_tile);
			}
			else if(grad_type == 3)
			{
				fillGradientAlt(textX,textY,textWidth,flags);
			}
			else if(grad_type == 2)
			{
				fillGradient(textX,textY,textWidth,flags);
			}
			else if(grad_type == 4)
			{
				fillMirroredGradient(textX,textY,textWidth,flags);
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

		int newlineIndex = 0;
		newlineIndex = text.indexOf("&nl&",formattedWidth);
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
	 * Applies only to the current-kind item whose field 20 is at most 1. The text comes from
	 * strings[field 18] and is fitted into pixelsLimit minus the tile offset. When the text fits,
	 * both scroll flags are cleared. When it overflows, hasBackStack is set, and timerEnabled is
	 * also set when field 20 is 1.
	 */
	private void drawItemRange(int[] buff, int start, int pixelsLimit)
	{
		if(buff[start+1] == currentKind&&(buff[start+20]<=1))
		{
			int addWidth = 0;
						
			applyTileFont(buff,start);
			
			if(buff[start+19] == 9)
			{
				addWidth = getTileOffset(buff,start);
			}
			anchorHeight = addWidth;
			
			// With no string index the text stays empty, so 0 >= 0 below takes the reset path.
			text = new String();

			
			if(buff[start+18] > -1)
			{
				text = strings[buff[start+18]].toString();
			}
			anchorX = 0;
			anchorY = fitTextLength(text, anchorX, pixelsLimit - addWidth, 3, false);
			anchorWidth = text.length();
			


			if(anchorY >= anchorWidth)
			{
				timerEnabled = false;
				hasBackStack = false;
				anchorY = 0;
				anchorX = 0;
				return;
				
			}
			
			if(buff[start + 20] == 1)
			{
				timerEnabled = true;
			}
			
			hasBackStack = true;
			

		}
		else
		{
			// Other items leave the flags alone but still zero anchorX and anchorY.
			if(buff[start+1] == currentKind)
			{
				timerEnabled = false;
				hasBackStack = false;
			}
			anchorY = 0;
			anchorX = 0;
		}
		
	}
	
	
	/**
	 * Saves the current-kind item's box so renderFrame can restore it as the current box after the
	 * frame.
	 */
	private void drawLabel(int[] buff, int start)
	{
		if(buff[start+1] == currentKind)
		{
			dirtyX = textX;
			boxX = textY;
			boxY2 = flags;
			boxWidth2 = textWidth;
		}
		
		if(red2 > -1 && borderHeight2 > -1)
		{
			graphics.setColor(red2,green2,blue2);
			for(int i=0; i<borderHeight2;i++)
			{
				// The rounded outline shrinks the height by 2 but the width by 1.
				graphics.drawRoundRect(textX+i,textY+i,textWidth-1-(i<<1),flags-2-(i<<1), 5, 5);
			}
		}

	}
	


	
	/**
	 * Does nothing when the child id at start + lineRange is -1 or resolves to -1.
	 */
	private void drawLabelRange(int[] buff, int start, int lineRange)
	{
		
		if(buff[start+lineRange]>-1)
		{
			int idx = findFirstChild(buff[start+lineRange]);
			if(idx > -1)
			{
				drawTextLines(idx, textX, textY,textWidth, flags);
				
			}
			
		}
		
	}

	private synchronized void drawTextLines(int index, int x, int y, int w, int h)
	{
		boolean tile_image_set = false;
		
		if(index>-1)
		{
				
			// Fields of each 904 group: 3 and 4 are the position, 7 holds the alignment codes and
			// 8 is the history index. An x of -3 or a y of -2 is replaced by the view width or
			// height.
			sceneLinks = fileEntries[index];


			for(int i = 0; i < sceneLinks.length;i += 10)
			{

				if(sceneLinks[i] == 904)
				{
					String f0 = strings[sceneLinks[i+2]].toString();
					String f1 = strings[sceneLinks[i+7]].toString();
					int x2 = sceneLinks[i+3];
					
					int style = 0;
					int y2 = sceneLinks[i+4];
					if(y2 == -2)
					{
						y2 = viewHeight;
					}
					

					
					if(x2 == -3)
					{
						x2 = viewWidth;
					}
					
					if(y>0)
					{
						if((y2 > (y+h)))
						{
							y2 = y;
						}
					}
					if(x>0)
					{
						if(x2 > (x+w))
						{
							x2 = x;
						}
					}
					
					// the alignment codes are separated by '|'
					splitInto(fieldsScratch,f1,"|");
					
					// Codes map to MIDP anchors: 1 TOP, 2 BOTTOM, 3 LEFT, 4 RIGHT, 6 HCENTER, 7
					// VCENTER; other codes are ignored. Example: "6|1" gives 17.
					for(int j=0; j < fieldsScratch.size(); j++)
					{
						if(fieldsScratch.elementAt(j).toString().compareTo("1") == 0)
						{
							style = style | 0x00000010;
						}
						else if(fieldsScratch.elementAt(j).toString().compareTo("2") == 0)
						{
							style = style | 0x00000020;
						}
						else if(fieldsScratch.elementAt(j).toString().compareTo("3") == 0)
						{
							style = style | 0x00000004;
						}
						else if(fieldsScratch.elementAt(j).toString().compareTo("4") == 0)
						{
							style = style | 0x00000008;
						}
						else if(fieldsScratch.elementAt(j).toString().compareTo("6") == 0)
						{
							style = style | 0x00000001;
						}
						else if(fieldsScratch.elementAt(j).toString().compareTo("7") == 0)
						{
							style = style | 0x00000002;
						}
					}
					
					
					// HCENTER and RIGHT replace the stored x with half the box width or the full
					// width; VCENTER adds half the box height to y.
					if((style & Graphics.HCENTER) > 0)
					{
						x2 = (w)/2;

					}
					else if((style & Graphics.RIGHT) > 0)
					{
						x2 = w;
					}	
					
					if((style & Graphics.VCENTER) > 0)
					{
						y2 = y2 + ((h)/2);
					}	

					try
					{
						loadedImage = null;
						if(sceneLinks[i+8] > -1 && sceneLinks[i+8] < history.size())
						{

							loadedImage = (Image)history.elementAt(sceneLinks[i+8]);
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
						graphics.drawImage(loadedImage,x2+x, y2+y, style);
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
	 * in field 6 is used when it is above -1. Otherwise the image comes from history, or from
	 * loadImage by name, and that loaded image is not added to history here. Entries that fail to
	 * load add nothing.
	 */
	private int measureTileHeight(int index)
	{
	
		int rowHeight = 0;
		
		boolean err = false;
		
		int tempHeight = 0;
		
		if(index>-1)
		{
			sceneLinks = fileEntries[index];

			
			for(int i = 0; i < sceneLinks.length;i += 10)
			{
				
					
				if(sceneLinks[i] == 904)
				{
					if(sceneLinks[i+6] > -1)
					{
						tempHeight = sceneLinks[i+6];
						if(tempHeight > rowHeight)
						{
							rowHeight = tempHeight;
						}
					}
					else
					{
									
						String f0 = strings[sceneLinks[i+2]].toString();
					
						try
						{
							loadedImage = null;
							
							if(sceneLinks[i+8] > -1 && sceneLinks[i+8] < history.size())
							{
								loadedImage = (Image)history.elementAt(sceneLinks[i+8]);
							}
							
							if(loadedImage==null)
							{
								loadedImage = loadImage(f0);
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
	 * the font row found through field 14; field 16 only gates that branch. It falls back to
	 * defaultFont when there is no row or no name.
	 */
	private void applyTileFont(int[] buff, int start)
	{
		int colorRowStart = -1;
		
		boolean found = false;
		
		if(buff[start+18] > -1)
		{
			
			if(buff[start+1] == currentKind) 
			{
				if(buff[start+16] > -1) 
				{
						colorRowStart = findGroupIndex(buff[start+14]);
						
				}
				else if(buff[start+14] > -1) 
				{
					colorRowStart = findGroupIndex(buff[start+14]);
				}

			}
			else if(buff[start+14] > -1) 
			{
				colorRowStart = findGroupIndex(buff[start+14]);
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
			tileRowIndex = findFirstChild(buff[start+9]);
			
			if(tileRowIndex > -1 && fileEntries[tileRowIndex][5] > -1)
			{
				addWidth = fileEntries[tileRowIndex][5];
			}
		}
		return addWidth;
	}
    


}
