package app.screen;

import java.util.TimerTask;

final class ResetTask extends TimerTask
{
  private final FormCanvas controller;

  private ResetTask(FormCanvas paramFormCanvas, byte paramByte)
  {
    this.controller = paramFormCanvas;
  }

  public final void run()
  {
    FormCanvas.activateAppListener(this.controller, true);
  }

  ResetTask(FormCanvas  formCanvas)
	{
		this(formCanvas, (byte) 0);
	}
}
