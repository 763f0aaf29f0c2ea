/*
 * Timer task whose every run advances the controller's label scroll by calling tickLabelScroll
 * with true.
 */
package app.screen;

import java.util.TimerTask;

final class ResetTask extends TimerTask
{
  private final FormCanvas controller;

  private ResetTask(FormCanvas controller, byte unused)
  {
    this.controller = controller;
  }

  public final void run()
  {
    FormCanvas.tickLabelScroll(this.controller, true);
  }

  ResetTask(FormCanvas  controller)
	{
		this(controller, (byte) 0);
	}
}
