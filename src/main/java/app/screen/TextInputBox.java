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

  public TextInputBox(String paramString1, String paramString2, int paramInt1, int paramInt2, int paramInt3, int[] paramArrayOfInt, int paramInt4, FormCanvas paramFormCanvas, boolean paramBoolean)
  {
    super(paramString1, paramString2, paramInt1, paramInt2);
    this.index = paramInt4;
    this.slots = paramArrayOfInt;
    this.owner = paramFormCanvas;
    this.enabled = true;
    this.okCommand = new Command("Ok", 4, 1);
    this.cancelCommand = new Command("Cancelar", 3, 2);
    addCommand(this.okCommand);
    addCommand(this.cancelCommand);
    setCommandListener(this);
    this.worker = null;
    this.selectedCommand = null;
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    synchronized (this)
    {
      if (this.worker != null)
        return;
      this.selectedCommand = paramCommand;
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
      while (this.owner.display.getCurrent() == this)
        this.waitCount += 1;
      this.owner.repaintNow();
    }
    else if ((this.selectedCommand == this.okCommand) && (this.enabled))
    {
      if (size() == 0)
       this.text = " ";
      else
        this.text = getString();
      if (this.text == null)
        this.text = " ";
      if (this.slots[(this.index + 18)] > -1)
         this.owner.strings[this.slots[(this.index + 18)]] = new StringBuffer(this.text);
      else
         this.slots[(this.index + 18)] = this.owner.addString(this.text);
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
    synchronized (this)
    {
       this.worker = null;
    }
  }
}
