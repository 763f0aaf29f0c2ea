/*
 * Fetches resource 909 through the controller on its own thread. If that throws, it shows the
 * exception dialog. In every case it marks the image fetch as done.
 */
package app.screen;

final class RefreshTask
  implements Runnable
{
  private final FormCanvas controller;

  RefreshTask(FormCanvas controller)
  {
    this.controller = controller;
  }

  public final void run()
  {
    synchronized (this)
    {
      try
      {
        this.controller.fetchResource(909, 0);
        this.controller.recordFreeMemory();
        System.gc();
      }
      catch (Exception e)
      {
        FormCanvas.markErrorDialogOpen(this.controller, true);
        FormCanvas.markError(this.controller, true);
        this.controller.showDialog(FormCanvas.getExceptionLabel(this.controller), FormCanvas.getContinueLabel(this.controller), FormCanvas.getExitLabel(this.controller));
      }
      finally
      {
        // A failure caught above has already opened the error dialog, which suppresses the
        // finished message.
        if (!FormCanvas.isErrorDialogOpen(this.controller))
          this.controller.showMessage(FormCanvas.getFinishedLabel(this.controller));
        FormCanvas.markImageFetchDone(this.controller, true);
        System.gc();
      }
    }
  }
}
