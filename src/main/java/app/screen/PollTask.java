package app.screen;

import java.util.TimerTask;

final class PollTask extends TimerTask
{
  public int pollCount;
  private final FormCanvas controller;

  private PollTask(FormCanvas paramFormCanvas, byte paramByte)
  {
    this.controller = paramFormCanvas;
    this.pollCount = 0;
  }

  public final void run()
  {
    FormCanvas.runCommand(this.controller, this.pollCount);
  }

  PollTask( FormCanvas paramFormCanvas)
	{
		this(paramFormCanvas, (byte) 0);
	}
}
