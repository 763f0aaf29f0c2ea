/*
 * Text entry screen with Ok and Cancel. Each command is handled on a new worker thread, and
 * commands arriving while a worker runs are ignored. Ok stores the text in the owner's string
 * table through the slots array. Both Ok and Cancel return the display to the owner and repaint
 * it.
 */
package app.screen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextInputBox extends TextBox
  implements Runnable, CommandListener
{
  private Command okCommand;
  private Command cancelCommand;
  private Command selectedCommand;
  private Thread worker;
  private String text;
  private int index;
  private int[] slots;
  private FormCanvas owner;
  private boolean enabled;
  private int waitCount;

  public TextInputBox(String title, String text, int maxSize, int constraints, int page, int[] slots, int index, FormCanvas owner, boolean editable)
  {
    super(title, text, maxSize, constraints);
    this.index = index;
    this.slots = slots;
    this.owner = owner;
    this.enabled = true;
    this.okCommand = new Command("Ok", Command.OK, 1);
    this.cancelCommand = new Command("Cancelar", Command.CANCEL, 2);
    addCommand(this.okCommand);
    addCommand(this.cancelCommand);
    setCommandListener(this);
    this.worker = null;
    this.selectedCommand = null;
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    synchronized (this)
    {
      // Commands arriving while a worker is still running are dropped.
      if (this.worker != null)
        return;
      this.selectedCommand = command;
      this.worker = new Thread(this);
      this.worker.start();
    }
  }

  public final void run()
  {
    if (this.selectedCommand == this.cancelCommand)
    {
      this.owner.textBoxOpen = false;
      this.owner.display.setCurrent(this.owner);
      // Spins until the display actually shows the owner, so the repaint lands on the visible
      // canvas.
      while (this.owner.display.getCurrent() == this)
        this.waitCount += 1;
      this.owner.repaintNow();
    }
    else if ((this.selectedCommand == this.okCommand) && (this.enabled))
    {
      // Empty or null text is stored as a single space.
      if (size() == 0)
       this.text = " ";
      else
        this.text = getString();
      if (this.text == null)
        this.text = " ";
      // The slot at index + 18 holds the string table index for this field. A value of -1 means
      // none yet, so addString's returned index is stored there.
      if (this.slots[(this.index + 18)] > -1)
         this.owner.strings[this.slots[(this.index + 18)]] = new StringBuffer(this.text);
      else
         this.slots[(this.index + 18)] = this.owner.addString(this.text);
      // When the slot at index + 38 is 1, the same text is also written to the string referenced
      // at index + 39.
      if (this.slots[(this.index + 38)] == 1)
        if (this.slots[(this.index + 39)] > -1)
           this.owner.strings[this.slots[(this.index + 39)]] = new StringBuffer(this.text);
        else
           this.slots[(this.index + 39)] = this.owner.addString(this.text);
       this.owner.textBoxOpen = false;
       this.owner.display.setCurrent(this.owner);
      while ( this.owner.display.getCurrent() == this)
         this.waitCount += 1;
       this.owner.repaintNow();
    }
    // Clearing the worker lets the next command start a new thread. Any other command, or Ok while
    // disabled, only reaches this step.
    synchronized (this)
    {
       this.worker = null;
    }
  }
}
