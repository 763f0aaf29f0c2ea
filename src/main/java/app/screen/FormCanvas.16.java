/*
 * Base canvas that keeps an array of integer entries, each paired with a Timer and PollTask stored
 * in timerList. runCommand picks entry i and, if slot 2 is 1, runs executeOpcode on it. Slot 5
 * then decides whether the entry's timer pair is removed (2) or replaced with a new one (3). The
 * static helpers also set the shared colour fields and read or change status state.
 */
package app.screen;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public abstract class FormCanvas extends Canvas {
    public Display display;
    private int counter;
    private String finishedText = "Finished";
    private Timer animTimer;
    private PollTask task;

    protected int mode;
    protected boolean loading;
    protected boolean dirty4;
    private boolean connected;
    protected int cursorRow;
    private int red = 255;
    private int green = 255;
    private int blue = 255;

    private int[][] bufferEntries;
    private int[] activeEntry;
    private @SuppressWarnings("rawtypes") Vector timerList;

    // Entry slots 8 and 9 hold the indexes of the entry's timer and task in timerList.
    static void runCommand(FormCanvas f, int i)
    {
        // An index past the end is ignored, but a negative index throws on the array access below.
        if (f.bufferEntries.length > i)
        {
            f.activeEntry = f.bufferEntries[i];
            // activeEntry is the same array as bufferEntries[i], so writes through either name
            // change the stored entry.
            if (f.activeEntry != null && f.activeEntry.length > 0 && f.activeEntry[2] == 1)
            {
                f.executeOpcode(f.activeEntry, 0, 6, 7);
                // Any slot 5 value other than 2 or 3 returns here, so task is not cleared on that
                // path.
                if (f.activeEntry[5] == 2)
                {
                    f.animTimer = (Timer) f.timerList.elementAt(f.activeEntry[8]);
                    f.task = (PollTask) f.timerList.elementAt(f.activeEntry[9]);
                    // The Vector slots are set to null rather than removed so that other entries'
                    // indexes in slots 8 and 9 stay valid.
                    f.timerList.setElementAt(null, f.activeEntry[8]);
                    f.timerList.setElementAt(null, f.activeEntry[9]);
                    f.bufferEntries[i][8] = -1;
                    f.bufferEntries[i][9] = -1;
                    // Setting slot 2 to 0 makes any later runCommand call for this index skip the
                    // entry.
                    f.bufferEntries[i][2] = 0;
                    f.animTimer.cancel();
                    f.animTimer = null;
                }
                else if (f.activeEntry[5] == 3)
                {
                    f.animTimer = (Timer) f.timerList.elementAt(f.activeEntry[8]);
                    f.task = (PollTask) f.timerList.elementAt(f.activeEntry[9]);
                    Timer t = new Timer();
                    PollTask newTask = new PollTask(f);
                    // The new task records the index of the entry that owns it.
                    newTask.pollCount = i;
                    f.timerList.setElementAt(t, f.activeEntry[8]);
                    f.timerList.setElementAt(newTask, f.activeEntry[9]);
                    // A null Timer at slot 8's index is tolerated, so the old timer is cancelled
                    // only if one exists.
                    if (f.animTimer != null)
                    {
                        f.animTimer.cancel();
                        f.animTimer = null;
                    }
                }
                else
                {
                    return;
                }
                f.task = null;
            }
        }
    }

    static void applyColor(FormCanvas canvas, int[] entry, int i, int op, int unused1, int color, int unused2, int unused3, int unused4, int unused5, int unused6) {
        // Only code 901 changes colour; for example, op 1 or 2 with color 128 sets red, green and
        // blue all to 128.
        if (entry[i] == 901) {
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

    static String getStatus(FormCanvas canvas) {
        return canvas.finishedText;
    }

    /**
     * val is ignored: connected always becomes true, and true is always returned.
     */
    static boolean markFinished(FormCanvas f, boolean val) {
        f.connected = true;
        return true;
    }
}
