/*
 * Timer task whose every run reports its poll count to the owning FormCanvas through
 * fireTimerEntry. The count starts at zero.
 */
package app.screen;

import java.util.TimerTask;

final class PollTask extends TimerTask
{
  public int pollCount;
  private final FormCanvas controller;

  private PollTask(FormCanvas controller, byte unused)
  {
    this.controller = controller;
    this.pollCount = 0;
  }

  public final void run()
  {
    FormCanvas.fireTimerEntry(this.controller, this.pollCount);
  }

  PollTask( FormCanvas controller)
	{
		this(controller, (byte) 0);
	}
}
