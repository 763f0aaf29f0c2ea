package app.screen;

final class CommandWorker
  implements Runnable
{
  private final FormCanvas controller;

  CommandWorker(FormCanvas paramFormCanvas)
  {
    this.controller = paramFormCanvas;
  }

  public final void run()
  {
    int command;
    boolean started;
    while (!this.controller.loaded)
      FormCanvas.nextSequence(this.controller);
    try
    {
      // queued commands are processed in order until an empty slot is reached
      for (int i = 0; (i < 20) && ((command = this.controller.buffer[i]) != 0); i++)
      {
        if (FormCanvas.isInException(this.controller))
        {
          if (FormCanvas.hasPendingAction(this.controller))
          {
            System.err.println("REPAINT ACA 1");
            this.controller.repaintNow();
            FormCanvas.setAnimating(this.controller, false);
            FormCanvas.clearPendingAction(this.controller, false);
          }
        }
        else if (command == 5)
          synchronized (this)
          {
            FormCanvas.setAnimating(this.controller, true);
            while (this.controller.dirty4)
              FormCanvas.nextSequence(this.controller);
            while (this.controller.loading)
              FormCanvas.nextSequence(this.controller);
            this.controller.dirty4 = true;
            started = FormCanvas.startScreenTransition(this.controller, this.controller.cellWidths, 2);
            if (!started)
            {
              this.controller.dirty4 = false;
            }
            else
            {
              while (this.controller.dirty4)
                FormCanvas.nextSequence(this.controller);
              while (this.controller.loading)
                FormCanvas.nextSequence(this.controller);
            }
            FormCanvas.setAnimating(this.controller, false);
          }
        else if (command == 6)
          synchronized (this)
          {
            FormCanvas.setAnimating(this.controller, true);
            FormCanvas.runElement(this.controller, this.controller.cellWidths, 1);
            FormCanvas.startElementTimer(this.controller, this.controller.cellWidths, 2);
            FormCanvas.setAnimating(this.controller, false);
          }
        else if (command == 7)
          synchronized (this)
          {
            FormCanvas.setAnimating(this.controller, true);
            while (this.controller.dirty4)
              FormCanvas.nextSequence(this.controller);
            while (this.controller.loading)
              FormCanvas.nextSequence(this.controller);
            if (this.controller.scrollX > -1)
            {
              if (this.controller.confirmed)
              {
                this.controller.confirm();
                this.controller.setStepsTotal(1);
                this.controller.advanceProgress();
                this.controller.showProgress(FormCanvas.getFocusX(this.controller), FormCanvas.getFocusY(this.controller));
              }
              this.controller.preloadImages(this.controller.scrollX);
              this.controller.enterPage(this.controller.scrollX);
              if (this.controller.cursorRow > -1)
                this.controller.cellWidths[20] = this.controller.cursorRow;
              this.controller.refreshCurrent();
              FormCanvas.startElementTimer(this.controller, this.controller.cellWidths, 1);
            }
            this.controller.confirmed = false;
            FormCanvas.setAnimating(this.controller, false);
          }
        else if (command == 8)
          synchronized (this)
          {
            FormCanvas.setAnimating(this.controller, true);
            while (this.controller.dirty4)
              FormCanvas.nextSequence(this.controller);
            while (this.controller.loading)
              FormCanvas.nextSequence(this.controller);
            this.controller.loading = true;
            started = FormCanvas.startScreenTransition(this.controller, this.controller.cellWidths, 1);
            if (!started)
            {
              this.controller.loading = false;
            }
            else
            {
              while (this.controller.dirty4)
                FormCanvas.nextSequence(this.controller);
              while (this.controller.loading)
                FormCanvas.nextSequence(this.controller);
            }
          }
        else
        {
          int j;
          if (command == 9)
            synchronized (this)
            {
              FormCanvas.setAnimating(this.controller, true);
              while (this.controller.dirty4)
                FormCanvas.nextSequence(this.controller);
              while (this.controller.loading)
                FormCanvas.nextSequence(this.controller);
              this.controller.repaintNow();
              FormCanvas.setAnimating(this.controller, false);
              FormCanvas.clearPendingAction(this.controller, false);
            }
          else if (command == 10)
            synchronized (this)
            {
              FormCanvas.setAnimating(this.controller, true);
              while (this.controller.dirty4)
                FormCanvas.nextSequence(this.controller);
              while (this.controller.loading)
                FormCanvas.nextSequence(this.controller);
              this.controller.dirty4 = true;
              started = FormCanvas.startElementTransition(this.controller, this.controller.altLines, FormCanvas.getContentTop(this.controller), 2, this.controller.columnCount);
              if (!started)
              {
                this.controller.dirty4 = false;
              }
              else
              {
                while (this.controller.dirty4)
                  FormCanvas.nextSequence(this.controller);
                while (this.controller.loading)
                  FormCanvas.nextSequence(this.controller);
              }
              FormCanvas.setAnimating(this.controller, false);
            }
          else if (command == 11)
            synchronized (this)
            {
              FormCanvas.setAnimating(this.controller, true);
              while (this.controller.dirty4)
                FormCanvas.nextSequence(this.controller);
              while (this.controller.loading)
                FormCanvas.nextSequence(this.controller);
              this.controller.dirty4 = true;
              started = FormCanvas.startElementTransition(this.controller, this.controller.cellWidths, FormCanvas.getContentWidth(this.controller), 2, this.controller.columnCount);
              if (!started)
              {
                this.controller.dirty4 = false;
              }
              else
              {
                while (this.controller.dirty4)
                  FormCanvas.nextSequence(this.controller);
                while (this.controller.loading)
                  FormCanvas.nextSequence(this.controller);
              }
              FormCanvas.setAnimating(this.controller, false);
            }
          else if (command == 12)
            synchronized (this)
            {
              FormCanvas.setAnimating(this.controller, true);
              while (this.controller.dirty4)
                FormCanvas.nextSequence(this.controller);
              while (this.controller.loading)
                FormCanvas.nextSequence(this.controller);
              this.controller.loading = true;
              started = FormCanvas.startElementTransition(this.controller, this.controller.cellWidths, FormCanvas.getContentLeft(this.controller), 1, this.controller.columnCount);
              if (!started)
              {
                this.controller.loading = false;
              }
              else
              {
                while (this.controller.dirty4)
                  FormCanvas.nextSequence(this.controller);
                while (this.controller.loading)
                  FormCanvas.nextSequence(this.controller);
              }
              FormCanvas.setAnimating(this.controller, false);
            }
          else if ((command != 13) && (command != 20))
          {
            if (command == 17)
              synchronized (this)
              {
                FormCanvas.setAnimating(this.controller, true);
                FormCanvas.runCleanUp(this.controller);
                FormCanvas.setAnimating(this.controller, false);
              }
            else if (command == 18)
              synchronized (this)
              {
                FormCanvas.setAnimating(this.controller, true);
                FormCanvas.applyBusy(this.controller, false);
                FormCanvas.setAnimating(this.controller, false);
              }
          }
          else
            synchronized (this)
            {
              FormCanvas.setAnimating(this.controller, true);
              this.controller.enabled = true;
              try
              {
                this.controller.confirmed = true;
                this.controller.confirm();
                if (command == 13)
                {
                  this.controller.scrollX = -1;
                  j = this.controller.findRow(901, this.controller.scrollY);
                  if (j >= 0)
                  {
                    this.controller.scrollX = FormCanvas.getUniqueId(this.controller);
                  }
                  else
                  {
                    j = this.controller.fetchResource(901, this.controller.scrollY);
                    if (j >= 0)
                      this.controller.scrollX = FormCanvas.getUniqueId(this.controller);
                  }
                }
                else if (command == 20)
                {
                  this.controller.loadLevel(this.controller.scrollX, false);
                }
                if (this.controller.scrollX > -1)
                {
                  this.controller.confirm();
                  this.controller.setStepsTotal(1);
                  this.controller.advanceProgress();
                  this.controller.showProgress(FormCanvas.getFocusX(this.controller), FormCanvas.getFocusY(this.controller));
                }
                if (FormCanvas.getHandler(this.controller) != null)
                {
                  FormCanvas.setBoundX(this.controller, FormCanvas.getHandler(this.controller).getTotalBytes());
                  FormCanvas.setBoundY(this.controller, FormCanvas.getHandler(this.controller).getSentBytes());
                  FormCanvas.clearHandler(this.controller, null);
                  FormCanvas.addOffsetX(this.controller, FormCanvas.getBoundX(this.controller));
                  FormCanvas.addOffsetY(this.controller, FormCanvas.getBoundY(this.controller));
                }
                this.controller.recordFreeMemory();
                System.gc();
              }
              catch (Exception localException)
              {
                FormCanvas.markException(this.controller, true);
                FormCanvas.markError(this.controller, true);
                this.controller.dirty5 = false;
                this.controller.loaded = true;
                System.err.println("EXCEPTION RAISED en FETCHER: " + localException);
                localException.printStackTrace();
                this.controller.showDialog(FormCanvas.getExceptionLabel(this.controller), FormCanvas.getContinueLabel(this.controller), FormCanvas.getExitLabel(this.controller));
              }
              finally
              {
                if (!FormCanvas.isInException(this.controller))
                {
                  this.controller.purgeMarked();
                  this.controller.layoutItems();
                  this.controller.showProgress(FormCanvas.getFocusX(this.controller), FormCanvas.getFocusY(this.controller));
                }
                this.controller.active = true;
                FormCanvas.setAnimating(this.controller, false);
                this.controller.enabled = false;
                this.controller.recordFreeMemory();
                System.gc();
              }
            }
        }
        this.controller.buffer[i] = 0;
      }
      return;
    }
    catch (Exception localException1)
    {
      FormCanvas.setAnimating(this.controller, false);
      FormCanvas.clearWaiting(this.controller, false);
      FormCanvas.applyBusy(this.controller, true);
      localException1.printStackTrace();
    }
    finally
    {
      this.controller.dataSize = 0;
      FormCanvas.clearWaiting(this.controller, false);
      FormCanvas.setAnimating(this.controller, false);
      this.controller.dirty5 = false;
      this.controller.confirmed = false;
    }
  }
}
