/*
 * Lays out and runs a form held as integer record tables: section arrays made of 40-slot 907
 * records, and page arrays that start with a 34-slot 901 header followed by 40-slot 902 items.
 * layoutItems measures every record and derives text widths from borders and the body width. It
 * then stacks a page's linked section items at the top and bottom of its region and splits the
 * remaining items into screens, writing a screen index and a top into each record. executeOpcode
 * maps an action code to navigation, queued entries, URL opening, relayout or a state reset, and
 * most of its branches end in showPage. executeOpcode reads the current page id from
 * cellWidths[1], so layoutItems puts the saved array back when it finishes.
 */
package app.screen;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that lays out and runs the pages, sections and actions of a form.
 */
public abstract class FormCanvas extends Canvas
{
	private String statusText;
	private int pageTopSpace = 8;
	private int pageBase = 8;
	private int maxHeaderHeight = 200;
	private int maxFooterHeight = 100;
	public Display display;
	private int currentGroup;
	private int currentPage;
	/**
	 * Default page uid, set by opcode 12 and shown by opcode 2 when no entry is queued for the
	 * current page; it stays -1 until set.
	 */
	private int PAGE_UID = -1;
	private String continuePrompt = "Press fire to continue, ";
	private String exitPrompt = "9 to exit.";
	private String commErrorPrefix = "Communication error: ";
	protected Timer timer;
	protected CanvasTask task;
	protected int[] pageCache;
	protected int pageBody;
	protected boolean targetCached;
	private boolean warningShown = false;
	protected boolean isWaiting;
	protected boolean isScreenPaint;
	protected boolean isKeyPaint;
	protected boolean needsRepaint;
	protected int offsetX;
	protected int offsetY;
	private int viewHeight;
	private int viewWidth;
	private int regionHeight;
	private int bodyWidth;
	private int bodyLeft;
	private int regionTop;
	private int regionBottom;
	private int groupItemHeight;
	private int groupTopLimit;
	private int groupBottomLimit;
	private int itemSpacing = 2;
	private int textWidth;
	private int borderWidth = 1;
	private Image screenImage = null;
	private int[] headerCacheSizes;
	private int[] footerCacheSizes;
	private int currentHeaderPages;
	private int totalCachedHeaderPages;
	protected int sessionsCount;
	/**
	 * Slots per record minus one, so loops step entrySize + 1: 33 for a 901 header and 39 for 902
	 * and 907 records.
	 */
	private int entrySize = 0;
	private int blockStart;
	private boolean focusIsSection;
	/**
	 * One int array per page: a 901 header at slot 0, then 902 item records; slot 2 receives the
	 * number of screens computed by layoutItems.
	 */
	private int[][] pageTable;
	private int[][] sectionTable;
	/**
	 * The page array being worked on; layoutItems borrows this field while it walks pageTable and
	 * restores it at the end.
	 */
	protected int[] cellWidths;
	protected int[] altLines;
	protected StringBuffer[] strings;
	private int cellIndex = 0;
	private int itemCount = 0;
	private int[][] colorTable;
	private int[][] actionTable;
	private MIDlet midlet;

	/**
	 * Runs the action whose index is stored in the given slot; -1 means no action.
	 */
	private void runActionAt(int[] block, int base, int field) {
		if (block[base + field] > -1) {
			runAction(block[base + field]);
		}
	}

	// Records: 907 = section item (40 slots), 901 = page header (34 slots), 902 = page item (40 slots).
	protected final void layoutItems() {
		// Save the current page array:
		final int[] sessionCellWidths = cellWidths;

		// Sizes are refreshed first because every width and height clamp below reads viewWidth and
		// viewHeight.
		updateSize();

		// Measure all section items:
		entrySize = 39;
		for (int i = 0; i < sectionTable.length && i < itemCount; i++) {
			altLines = sectionTable[i];

			// Section arrays hold only 40-slot 907 records, so the first other value marks the end
			// of the used part.
			for (int c = 0; c < altLines.length; c += 40) {
				blockStart = c;
				if (altLines[blockStart] != 907) {
					break;
				}
				// Slot 11 receives the measured height, which the placement passes below read as
				// the item height.
				final int cellLeft = measureSlot(altLines, blockStart);
				sectionTable[i][blockStart + 11] = cellLeft;
			}
		}

		// Measure all page items:
		entrySize = 33;
		for (int i = 0; i < pageTable.length && i < cellIndex; i++) {
			cellWidths = pageTable[i];
			if (!hasPending(cellWidths)) {
				// The step depends on the record just read: a 901 header sets 33, so the next
				// record is 34 slots on, and a 902 item sets 39, so it is 40 slots on.
				for (int c = 0; c < cellWidths.length; c += entrySize + 1) {
					if (cellWidths[c] == 901) {
						entrySize = 33;
					} else {
						if (cellWidths[c] != 902) {
							break;
						}
						entrySize = 39;
						final int imageTop = measureSlot(cellWidths, c);
						pageTable[i][c + 11] = imageTop;
					}
				}
			}
		}

		// The header and footer caches are emptied because the new measurements make earlier
		// cached sizes stale.
		clearArray(headerCacheSizes);
		clearArray(footerCacheSizes);
		currentHeaderPages = 0;
		totalCachedHeaderPages = 0;

		// Calculate the text of all section items:
		entrySize = 39;
		for (int i = 0; i < sectionTable.length && i < itemCount; i++) {
			altLines = sectionTable[i];

			for (int c = 0; c < altLines.length; c += 40) {
				blockStart = c;
				if (altLines[blockStart] != 907) {
					break;
				}
				// Slot 12 holds a fixed text width; -1 means the width is derived from the border
				// and the view width.
				textWidth = altLines[blockStart + 12];
				if (textWidth == -1) {
					// Determine if the border is on:
					int colorIndex;
					// Slot 8 selects a color entry whose slot 16 is the border width, with -1
					// meaning no border. If no entry is found, borderWidth keeps the value from
					// the previous item.
					if ((colorIndex = findNodeIndex(altLines[blockStart + 8])) > -1) {
						if (colorTable[colorIndex][16] == -1) {
							borderWidth = 0;
						} else {
							borderWidth = colorTable[colorIndex][16];
						}
					}

					if (borderWidth <= 0) {
						textWidth = viewWidth - 6;
					} else {
						// A border is taken off both sides, e.g. viewWidth 176 with border 2 gives
						// 172; without a border a fixed 6 is taken off instead.
						textWidth = viewWidth - (borderWidth << 1);
					}
				}

				computeLayout(altLines, blockStart);
			}
		}

		// Calculate the text of all page items:
		entrySize = 33;
		for (int i = 0; i < pageTable.length && i < cellIndex; i++) {
			cellWidths = pageTable[i];
			if (!hasPending(cellWidths)) {
				for (int c = 0; c < cellWidths.length; c += entrySize + 1) {
					if (cellWidths[c] == 901) {
						entrySize = 33;

						// Body left edge and width of the page:
						bodyLeft = cellWidths[6];
						if (bodyLeft == -1 || bodyLeft > viewWidth) {
							bodyLeft = 0;
						}
						bodyWidth = cellWidths[9];
						if (bodyWidth == -1 || bodyWidth > viewWidth - bodyLeft) {
							bodyWidth = viewWidth - bodyLeft;
						}
					} else {
						if (cellWidths[c] != 902) {
							break;
						}
						entrySize = 39;
						textWidth = cellWidths[c + 12];
						if (textWidth == -1) {
							// Determine if the border is on:
							int colorIndex;
							if ((colorIndex = findNodeIndex(cellWidths[c + 8])) > -1) {
								if (colorTable[colorIndex][16] == -1) {
									borderWidth = 0;
								} else {
									borderWidth = colorTable[colorIndex][16];
								}
							}

							if (borderWidth <= 0) {
								textWidth = bodyWidth - 6;
							} else {
								// Page items also lose 6 on top of the border, e.g. bodyWidth 170
								// with border 1 gives 170 - 2 - 6 = 162.
								textWidth = bodyWidth - (borderWidth << 1) - 6;
							}
						}

						computeLayout(cellWidths, c);
					}
				}
			}
		}

		// Place the items of every page and split them into screens:
		if (pageTable != null) {
			for (int i = 0; i < pageTable.length && i < cellIndex; i++) {
				cellWidths = pageTable[i];
				if (cellWidths != null && !hasPending(cellWidths)) {
					// The header's slots 7 and 8 give the region top and height, clamped to the
					// view; e.g. top 20 and height -1 on a 200-high view give a region from 20 to
					// 200.
					regionTop = cellWidths[7];
					if (regionTop == -1 || regionTop > viewHeight) {
						regionTop = 0;
					}
					regionHeight = cellWidths[8];
					if (regionHeight == -1 || regionHeight > viewHeight - regionTop) {
						regionHeight = viewHeight - regionTop;
					}
					regionBottom = regionHeight + regionTop;
					itemSpacing = 2;
					if (cellWidths[14] > -1) {
						itemSpacing = cellWidths[14];
					}

					int available;
					// When the page names a section in slot 4, that section's items take space at
					// the region edges before the page items are split.
					if (hasTarget(cellWidths)) {
						final int sectionIndex;
						if ((sectionIndex = findSectionIndex(cellWidths[4])) > -1) {
							altLines = sectionTable[sectionIndex];

							// Stack the section items at the top and bottom of the region:
							final int[] lines = altLines;
							final int spacing = itemSpacing;
							int top = regionTop;
							int bottom = regionBottom;
							int used = 0;
							entrySize = 39;
							for (int k = 0; k < lines.length && lines[k] == 907; k += entrySize + 1) {
								// Slot 3 places a section item: 0 or 1 stacks it downward from the
								// top, and 2 (second loop) stacks it upward from the bottom.
								if (lines[k + 3] == 1 || lines[k + 3] == 0) {
									// A record with a set top, a set height and slot 13 equal to 8
									// starts a group; the whole run up to findEnd is skipped and
									// counts as a single groupItemHeight, and only while the edge
									// is still inside the group limit.
									if (lines[k + 7] > -1 && lines[k + 11] > -1 && lines[k + 13] == 8) {
										final int end;
										if ((end = findEnd(lines, k, 1)) >= 0) {
											k = end - 40;
										}
										if (top < groupTopLimit) {
											top += spacing + groupItemHeight;
											used = used + spacing + groupItemHeight;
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
								if (lines[k] == 907 && lines[k + 3] == 2) {
									if (lines[k + 7] > -1 && lines[k + 11] > -1 && lines[k + 13] == 8) {
										final int end;
										if ((end = findEnd(lines, k, 2)) >= 0) {
											k = end - 40;
										}
										if (bottom > groupBottomLimit) {
											used = used + spacing + groupItemHeight;
											bottom = bottom - groupItemHeight - spacing;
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
							regionTop = top;
							regionBottom = bottom;
						}
						available = regionBottom - regionTop;
					} else {
						available = regionBottom - regionTop;
						altLines = null;
					}

					// Split the page items into screens of the available height:
					int start = 34;
					int screen = 0;
					while (start > 0) {
						final int first = start;
						final int limit = available;
						final int screenIndex = screen;
						int used = 0;
						int next = 0;
						int fits = 1;
						int placed = 0;
						int status = 0;
						int k;
						// A screen takes consecutive 902 records until the used height reaches the
						// limit, a non-902 record appears, or an item cannot be placed at all.
						for (k = first; k < cellWidths.length && used < limit && cellWidths[k] == 902 && status == 0; k += 40) {
							int end;
							if (cellWidths[k + 7] > -1 && cellWidths[k + 11] > -1 && cellWidths[k + 13] == 8
									&& (end = findEnd(cellWidths, k, cellWidths[k + 3])) >= 0) {
								// A group is kept whole: either every record up to findEnd gets
								// this screen index, or none does.
								if ((used = used + groupItemHeight + itemSpacing) <= limit) {
									for (int m = k; m < end; m += 40) {
										cellWidths[m + 4] = screenIndex;
									}
									fits = 1;
								} else {
									fits = 0;
								}
								k = end - 40;
							} else {
								int height = 0;
								if (k + 11 < cellWidths.length && cellWidths[k + 11] > -1) {
									height = cellWidths[k + 11];
								}
								// The item top is relative to the narrowed region top, so the
								// first item on each screen starts at regionTop.
								final int itemTop = regionTop + used;
								if ((used = used + height + itemSpacing) <= limit) {
									cellWidths[k + 4] = screenIndex;
									cellWidths[k + 7] = itemTop;
									fits = 1;
								} else {
									fits = 0;
									// Only an item that is first on its screen may be cut; a later
									// item that does not fit is left to start the next screen.
									if (placed == 0) {
										// Cut a multi-line item down to the lines that fit:
										if (cellWidths[k + 20] >= 2) {
											// Slot 20 is a line count. With a limit of 50, height
											// 36 over 3 lines (12 each) and spacing 2, the loop
											// below keeps 3 lines and sets the height to 56 - 14 =
											// 42.
											final int lineHeight = height / cellWidths[k + 20];
											int lineCount = 0;
											used = 0;
											if (lineHeight < limit) {
												used = lineHeight + itemSpacing;
												while (used <= limit) {
													used = used + lineHeight + itemSpacing;
													lineCount++;
												}
												cellWidths[k + 20] = lineCount;
												cellWidths[k + 11] = used - lineHeight - itemSpacing;
												cellWidths[k + 4] = screenIndex;
												cellWidths[k + 7] = itemTop;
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
						if (k >= cellWidths.length) {
							if (fits == 1) {
								next = -1;
							}
						} else if (cellWidths[k] != 902 && fits == 1) {
							next = -1;
						}
						if (status == -1) {
							next = -1;
						} else if (next == first && used > limit) {
							next += 40;
						}
						start = next;
						screen++;
					}
					cellWidths[2] = screen;
					pageTable[i] = cellWidths;
				}
			}
		}

		// Restore the saved page array:
		cellWidths = sessionCellWidths;
	}

	/**
	 * The flag is set before the sound plays; the sound uses the display field, which must be set.
	 */
	private void showWarning() {
		warningShown = true;
		AlertType.WARNING.playSound(display);
	}

	private void handleSelection(int uid) {
		// Uids are grouped by thousands, so an item uid maps to its page uid: 12034 gives 12000.
		final int pageUid = (uid / 1000) * 1000;
		int pindex;
		if ((pindex = findPageIndex(pageUid)) > -1) {
			// Selecting something on another page restores that page's state; on the current page
			// the focus moves to the child instead.
			if (pageUid != currentPage) {
				restoreState(pindex, uid);
				return;
			}
			int index;
			if ((index = findChild(uid, pindex)) > -1) {
				navigateTo(index, 0);
				return;
			}
		} else {
			// A uid that matches no page is looked up as a section and run through pushSubroutine.
			int index;
			if ((index = findSectionIndex(uid)) > -1) {
				pushSubroutine(index);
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
			showWarning();
		} else if (block[base + opField] == 1) {
			// The argument is reduced to its page uid so it can be compared with the page of the
			// entry queued for the current page.
			final int nextForm = (block[base + argField] / 1000) * 1000;
			int th;
			// Looks for a "7" entry recorded for the current page. A 907 entry is always deleted,
			// while a 901/902 entry is deleted only when its page is the target, so returning to
			// the target does not leave a stale entry.
			if ((th = indexOfCommand(cellWidths[1], 901, -1, -1, -1, "7", 1, 1, -1)) > -1) {
				if (actionTable[0][th + 5] != 901 && actionTable[0][th + 5] != 902) {
					if (actionTable[0][th + 5] == 907) {
						markDeleted(th);
					}
				} else {
					currentGroup = actionTable[0][th + 4];
					currentGroup /= 1000;
					currentGroup *= 1000;
					if (currentGroup == nextForm) {
						markDeleted(th);
					}
				}
			} else {
				currentGroup = currentPage;
			}
			// The new "7" entry is tagged with the current page when focus is on a section,
			// otherwise with this record's id (slot 1) and type (slot 0).
			if (focusIsSection) {
				enqueue(block[base + argField], 901, cellWidths[1], 901, -1, "7", 1, 1);
			} else {
				enqueue(block[base + argField], 901, block[base + 1], block[base], -1, "7", 1, 1);
			}
			showPage(block[base + argField]);
		} else if (block[base + opField] == 2) {
			// Opcode 2 returns to the page of the queued entry and removes that entry. Without an
			// entry it falls back to PAGE_UID, which is -1 until opcode 12 sets it.
			int th;
			if ((th = indexOfCommand(cellWidths[1], 901, -1, -1, -1, "7", 1, 1, -1)) > -1) {
				if (actionTable[0][th + 5] != 901 && actionTable[0][th + 5] != 902) {
					if (actionTable[0][th + 5] == 907) {
						markDeleted(th);
						currentGroup = currentPage;
					}
				} else {
					currentGroup = actionTable[0][th + 4];
					currentGroup /= 1000;
					currentGroup *= 1000;
					markDeleted(th);
				}
			} else {
				currentGroup = currentPage;
				currentGroup = PAGE_UID;
			}
			showPage(currentGroup);
		} else if (block[base + opField] == 327) {
			if (block[base + argField] > -1) {
				handleSelection(block[base + argField]);
			}
		} else if (block[base + opField] != 3 && block[base + opField] != 4) {
			if (block[base + opField] == 8) {
				final int nextForm = (block[base + argField] / 1000) * 1000;
				int th;
				if ((th = indexOfCommand(cellWidths[1], 901, -1, -1, -1, "7", 1, 1, -1)) > -1) {
					if (actionTable[0][th + 5] != 901 && actionTable[0][th + 5] != 902) {
						if (actionTable[0][th + 5] == 907) {
							markDeleted(th);
						}
					} else {
						currentGroup = actionTable[0][th + 4];
						currentGroup /= 1000;
						currentGroup *= 1000;
						if (currentGroup == nextForm) {
							markDeleted(th);
						}
					}
				} else {
					currentGroup = currentPage;
				}
				enqueue(block[base + argField], 901, block[base + 1], block[base], -1, "7", 1, 1);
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
					enqueue(block[base + argField], 901, block[base + 1], block[base], 0,
							"6&|" + String.valueOf(7) + "&|" + String.valueOf(first), 2, 1);
					if (second > -1) {
						enqueue(block[base + argField], 901, block[base + 1], block[base], 0,
								"6&|" + String.valueOf(8) + "&|" + String.valueOf(second), 2, 1);
					}
					enqueue(block[base + argField], 901, block[base + 1], block[base], 0, "9", 2, 1);
				}
				showPage(block[base + argField]);
			} else if (block[base + opField] == 5) {
				// Opcode 5 clears the queued entry like opcode 1 but queues nothing new; when no
				// entry exists, currentGroup is left unchanged.
				final int nextForm = (block[base + argField] / 1000) * 1000;
				int th;
				if ((th = indexOfCommand(cellWidths[1], 901, -1, -1, -1, "7", 1, 1, -1)) > -1) {
					if (actionTable[0][th + 5] != 901 && actionTable[0][th + 5] != 902) {
						if (actionTable[0][th + 5] == 907) {
							markDeleted(th);
						}
					} else {
						currentGroup = actionTable[0][th + 4];
						currentGroup /= 1000;
						currentGroup *= 1000;
						if (currentGroup == nextForm) {
							markDeleted(th);
						}
					}
				}
				showPage(block[base + argField]);
			} else if (block[base + opField] == 55) {
				exit();
			} else if (block[base + opField] == 66) {
				String ws;
				// The argument indexes the strings table, and the URL text is handed to the
				// platform before the application exits.
				if (block[base + argField] > -1 && (ws = strings[block[base + argField]].toString()) != null) {
					// Open the URL:
					try {
						midlet.platformRequest(ws);
						exit();
					} catch (ConnectionNotFoundException e) {
						showMessage(commErrorPrefix, continuePrompt, exitPrompt);
					}
				}
			} else if (block[base + opField] == 9) {
				layoutItems();
			} else if (block[base + opField] == 12) {
				// Set the default page:
				if (block[base + argField] > -1) {
					PAGE_UID = block[base + argField];
				}
			} else if (block[base + opField] == 875) {
				String ws;
				if (block[base + argField] > -1 && (ws = strings[block[base + argField]].toString()) != null) {
					appendText(ws);
				}
			} else if (block[base + opField] == 768) {
				runActionAt(block, base, argField);
			} else if (block[base + opField] == 769) {
				// Opcodes 769 and 770 differ only in their first step. Both then drop the cached
				// screen image, rebuild and repaint the current page so it matches the new sizes.
				runActionAt(block, base, argField);
				updateSize();
				screenImage = null;
				rebuildScreen();
				needsRepaint = true;
				showPage(currentPage);
			} else if (block[base + opField] == 770) {
				resetState();
				updateSize();
				screenImage = null;
				rebuildScreen();
				needsRepaint = true;
				showPage(currentPage);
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
			if ((th = indexOfCommand(cellWidths[1], 901, -1, -1, -1, "7", 1, 1, -1)) > -1) {
				if (actionTable[0][th + 5] == 901 || actionTable[0][th + 5] == 902) {
					currentGroup = actionTable[0][th + 4];
					currentGroup /= 1000;
					currentGroup *= 1000;
					if (currentGroup == nextForm) {
						markDeleted(th);
					}
				} else if (actionTable[0][th + 5] == 907) {
					markDeleted(th);
					currentGroup = currentPage;
				}
			} else {
				currentGroup = currentPage;
			}
			if (currentGroup != nextForm) {
				if (focusIsSection) {
					enqueue(nextForm, 901, cellWidths[1], 901, -1, "7", 1, 1);
				} else {
					enqueue(nextForm, 901, block[base + 1], block[base], -1, "7", 1, 1);
				}
			}
			// Opcode 3 also queues the text from slot 18, and both opcodes queue the text from
			// slot 39 when present. Each string is built from "6", the slot number and the text,
			// joined by "&|".
			if (block[base + opField] == 3 && block[base + 18] > -1 && strings[block[base + 18]] != null) {
				enqueue(block[base + argField], 902, block[base + 1], block[base], 0,
						"6&|" + String.valueOf(18) + "&|" + strings[block[base + 18]], 2, 1);
			}
			if (block[base + 39] > -1 && strings[block[base + 39]] != null) {
				enqueue(block[base + argField], 902, block[base + 1], block[base], 0,
						"6&|" + String.valueOf(39) + "&|" + strings[block[base + 39]], 2, 1);
			}
			showPage(nextForm);
		}
		return isProcessed;
	}
}
