/*
 * Background runner for the controller's command queue. It first waits for the controller to
 * finish loading. It then takes codes from codeQueue in slot order, stopping at the first empty
 * slot or after 20 slots. Each code runs one step under the worker-running flag: a screen or
 * element transition, entering a page, loading or reprocessing a page, a repaint, or starting and
 * stopping the label scroll timer. Transition steps wait on the hide and show flags, which
 * AnimationTask clears when it finishes. The final finally resets the queue length and the busy
 * and navigation flags, so the queue can be refilled from slot 0.
 */
package app.screen;

final class CommandWorker
  implements Runnable
{
  private final FormCanvas controller;

  CommandWorker(FormCanvas controller)
  {
    this.controller = controller;
  }

  public final void run()
  {
    int command;
    boolean started;
    // Nothing runs until the controller reports loaded. The wait spins and never sleeps.
    while (!this.controller.loaded)
      FormCanvas.countSpin(this.controller);
    try
    {
      // queued commands are processed in order until an empty slot is reached
      for (int i = 0; (i < 20) && ((command = this.controller.codeQueue[i]) != 0); i++)
      {
        // While an error dialog is open, each remaining command is skipped. Only a queued repaint
        // is flushed, and the slot is still cleared below.
        if (FormCanvas.isErrorDialogOpen(this.controller))
        {
          if (FormCanvas.isRepaintQueued(this.controller))
          {
            System.err.println("REPAINT ACA 1");
            this.controller.repaintNow();
            FormCanvas.setWorkerCommandRunning(this.controller, false);
            FormCanvas.clearRepaintQueued(this.controller, false);
          }
        }
        else if (command == 5)
          synchronized (this)
          {
            FormCanvas.setWorkerCommandRunning(this.controller, true);
            // Both waits let an earlier hide or show animation finish before this one starts.
            while (this.controller.hideTransitionRunning)
              FormCanvas.countSpin(this.controller);
            while (this.controller.showTransitionRunning)
              FormCanvas.countSpin(this.controller);
            // The flag is raised before the transition starts, so the waits below end only when
            // AnimationTask clears it. If the transition does not start, the flag is dropped so
            // that later waits do not hang.
            this.controller.hideTransitionRunning = true;
            started = FormCanvas.startScreenTransition(this.controller, this.controller.pageRow, 2);
            if (!started)
            {
              this.controller.hideTransitionRunning = false;
            }
            else
            {
              while (this.controller.hideTransitionRunning)
                FormCanvas.countSpin(this.controller);
              while (this.controller.showTransitionRunning)
                FormCanvas.countSpin(this.controller);
            }
            FormCanvas.setWorkerCommandRunning(this.controller, false);
          }
        else if (command == 6)
          synchronized (this)
          {
            FormCanvas.setWorkerCommandRunning(this.controller, true);
            // Cancels the mode 1 (show) element timer on the current page row and starts the mode
            // 2 (hide) one.
            FormCanvas.cancelElementTimer(this.controller, this.controller.pageRow, 1);
            FormCanvas.startElementTimer(this.controller, this.controller.pageRow, 2);
            FormCanvas.setWorkerCommandRunning(this.controller, false);
          }
        else if (command == 7)
          synchronized (this)
          {
            FormCanvas.setWorkerCommandRunning(this.controller, true);
            while (this.controller.hideTransitionRunning)
              FormCanvas.countSpin(this.controller);
            while (this.controller.showTransitionRunning)
              FormCanvas.countSpin(this.controller);
            // A targetPageRow of -1 means no page was resolved, so only pageEntryPending is
            // cleared.
            if (this.controller.targetPageRow > -1)
            {
              // pageEntryPending is set by the 13/20 branch, so a one-step progress display is
              // shown only when entering a page that was just loaded.
              if (this.controller.pageEntryPending)
              {
                this.controller.resetProgress();
                this.controller.setStepsTotal(1);
                this.controller.advanceProgress();
                this.controller.showProgress(FormCanvas.getLastMessageKey(this.controller), FormCanvas.getLastMessageSubKey(this.controller));
              }
              this.controller.preloadImages(this.controller.targetPageRow);
              this.controller.enterPage(this.controller.targetPageRow);
              // A pending focus uid goes into slot 20 of the page row before the default focus is
              // located.
              if (this.controller.targetFocusUid > -1)
                this.controller.pageRow[20] = this.controller.targetFocusUid;
              this.controller.locateDefaultFocus();
              FormCanvas.startElementTimer(this.controller, this.controller.pageRow, 1);
            }
            this.controller.pageEntryPending = false;
            FormCanvas.setWorkerCommandRunning(this.controller, false);
          }
        else if (command == 8)
          synchronized (this)
          {
            FormCanvas.setWorkerCommandRunning(this.controller, true);
            while (this.controller.hideTransitionRunning)
              FormCanvas.countSpin(this.controller);
            while (this.controller.showTransitionRunning)
              FormCanvas.countSpin(this.controller);
            // This is the show-side counterpart of command 5. It uses the show flag and mode 1 on
            // the page row.
            this.controller.showTransitionRunning = true;
            started = FormCanvas.startScreenTransition(this.controller, this.controller.pageRow, 1);
            if (!started)
            {
              this.controller.showTransitionRunning = false;
            }
            else
            {
              while (this.controller.hideTransitionRunning)
                FormCanvas.countSpin(this.controller);
              while (this.controller.showTransitionRunning)
                FormCanvas.countSpin(this.controller);
            }
          }
        else
        {
          int j;
          // Command 9 repaints only after any running transition settles, then clears the
          // queued-repaint flag.
          if (command == 9)
            synchronized (this)
            {
              FormCanvas.setWorkerCommandRunning(this.controller, true);
              while (this.controller.hideTransitionRunning)
                FormCanvas.countSpin(this.controller);
              while (this.controller.showTransitionRunning)
                FormCanvas.countSpin(this.controller);
              this.controller.repaintNow();
              FormCanvas.setWorkerCommandRunning(this.controller, false);
              FormCanvas.clearRepaintQueued(this.controller, false);
            }
          else if (command == 10)
            synchronized (this)
            {
              FormCanvas.setWorkerCommandRunning(this.controller, true);
              while (this.controller.hideTransitionRunning)
                FormCanvas.countSpin(this.controller);
              while (this.controller.showTransitionRunning)
                FormCanvas.countSpin(this.controller);
              this.controller.hideTransitionRunning = true;
              // Hides the element at the previous alternate cursor position of the section row, in
              // the current navigation direction.
              started = FormCanvas.startElementTransition(this.controller, this.controller.sectionRow, FormCanvas.getPreviousAltCursorPos(this.controller), 2, this.controller.navigationDirection);
              if (!started)
              {
                this.controller.hideTransitionRunning = false;
              }
              else
              {
                while (this.controller.hideTransitionRunning)
                  FormCanvas.countSpin(this.controller);
                while (this.controller.showTransitionRunning)
                  FormCanvas.countSpin(this.controller);
              }
              FormCanvas.setWorkerCommandRunning(this.controller, false);
            }
          else if (command == 11)
            synchronized (this)
            {
              FormCanvas.setWorkerCommandRunning(this.controller, true);
              while (this.controller.hideTransitionRunning)
                FormCanvas.countSpin(this.controller);
              while (this.controller.showTransitionRunning)
                FormCanvas.countSpin(this.controller);
              this.controller.hideTransitionRunning = true;
              // Hides the element at the previous cursor position of the page row.
              started = FormCanvas.startElementTransition(this.controller, this.controller.pageRow, FormCanvas.getPreviousCursorPos(this.controller), 2, this.controller.navigationDirection);
              if (!started)
              {
                this.controller.hideTransitionRunning = false;
              }
              else
              {
                while (this.controller.hideTransitionRunning)
                  FormCanvas.countSpin(this.controller);
                while (this.controller.showTransitionRunning)
                  FormCanvas.countSpin(this.controller);
              }
              FormCanvas.setWorkerCommandRunning(this.controller, false);
            }
          else if (command == 12)
            synchronized (this)
            {
              FormCanvas.setWorkerCommandRunning(this.controller, true);
              while (this.controller.hideTransitionRunning)
                FormCanvas.countSpin(this.controller);
              while (this.controller.showTransitionRunning)
                FormCanvas.countSpin(this.controller);
              this.controller.showTransitionRunning = true;
              // Shows the element at the current cursor position of the page row, with the show
              // flag as the wait condition.
              started = FormCanvas.startElementTransition(this.controller, this.controller.pageRow, FormCanvas.getCursorPos(this.controller), 1, this.controller.navigationDirection);
              if (!started)
              {
                this.controller.showTransitionRunning = false;
              }
              else
              {
                while (this.controller.hideTransitionRunning)
                  FormCanvas.countSpin(this.controller);
                while (this.controller.showTransitionRunning)
                  FormCanvas.countSpin(this.controller);
              }
              FormCanvas.setWorkerCommandRunning(this.controller, false);
            }
          else if ((command != 13) && (command != 20))
          {
            if (command == 17)
              synchronized (this)
              {
                FormCanvas.setWorkerCommandRunning(this.controller, true);
                FormCanvas.restartLabelScrollTimer(this.controller);
                FormCanvas.setWorkerCommandRunning(this.controller, false);
              }
            else if (command == 18)
              synchronized (this)
              {
                FormCanvas.setWorkerCommandRunning(this.controller, true);
                FormCanvas.stopLabelScrollTimer(this.controller, false);
                FormCanvas.setWorkerCommandRunning(this.controller, false);
              }
          }
          else
            synchronized (this)
            {
              FormCanvas.setWorkerCommandRunning(this.controller, true);
              // fetchingPage and pageEntryPending stay set for the whole load. The finally below
              // always lowers fetchingPage, and command 7 later consumes pageEntryPending.
              this.controller.fetchingPage = true;
              try
              {
                this.controller.pageEntryPending = true;
                this.controller.resetProgress();
                if (command == 13)
                {
                  // The target is reset first, so it stays -1 if neither source returns a
                  // nonnegative result. The local form is tried before fetchResource, both under
                  // code 901 and the target page uid.
                  this.controller.targetPageRow = -1;
                  j = this.controller.loadLocalForm(901, this.controller.targetPageUid);
                  if (j >= 0)
                  {
                    this.controller.targetPageRow = FormCanvas.getFormIndex(this.controller);
                  }
                  else
                  {
                    j = this.controller.fetchResource(901, this.controller.targetPageUid);
                    if (j >= 0)
                      this.controller.targetPageRow = FormCanvas.getFormIndex(this.controller);
                  }
                }
                else if (command == 20)
                {
                  // Code 20 reprocesses the elements of the already chosen target page without
                  // loading anything.
                  this.controller.processPageElements(this.controller.targetPageRow, false);
                }
                if (this.controller.targetPageRow > -1)
                {
                  this.controller.resetProgress();
                  this.controller.setStepsTotal(1);
                  this.controller.advanceProgress();
                  this.controller.showProgress(FormCanvas.getLastMessageKey(this.controller), FormCanvas.getLastMessageSubKey(this.controller));
                }
                // The handler's byte counts are copied, the handler is cleared, and the counts are
                // added to the running totals, so each handler's traffic is added once.
                if (FormCanvas.getHandler(this.controller) != null)
                {
                  FormCanvas.setLastReceivedBytes(this.controller, FormCanvas.getHandler(this.controller).getTotalBytes());
                  FormCanvas.setLastSentBytes(this.controller, FormCanvas.getHandler(this.controller).getSentBytes());
                  FormCanvas.clearHandler(this.controller, null);
                  FormCanvas.addReceivedBytes(this.controller, FormCanvas.getLastReceivedBytes(this.controller));
                  FormCanvas.addSentBytes(this.controller, FormCanvas.getLastSentBytes(this.controller));
                }
                this.controller.recordFreeMemory();
                System.gc();
              }
              catch (Exception e)
              {
                // On failure the controller is marked loaded, so the wait at the start of a later
                // run passes. The error dialog flag also makes later queued commands in this run
                // be skipped.
                FormCanvas.markErrorDialogOpen(this.controller, true);
                FormCanvas.markError(this.controller, true);
                this.controller.navigationPending = false;
                this.controller.loaded = true;
                System.err.println("EXCEPTION RAISED en FETCHER: " + e);
                e.printStackTrace();
                this.controller.showDialog(FormCanvas.getExceptionLabel(this.controller), FormCanvas.getContinueLabel(this.controller), FormCanvas.getExitLabel(this.controller));
              }
              finally
              {
                // Purging and layout happen only when no error dialog is open. A full render is
                // forced in either case.
                if (!FormCanvas.isErrorDialogOpen(this.controller))
                {
                  this.controller.purgeMarked();
                  this.controller.layoutItems();
                  this.controller.showProgress(FormCanvas.getLastMessageKey(this.controller), FormCanvas.getLastMessageSubKey(this.controller));
                }
                this.controller.forceFullRender = true;
                FormCanvas.setWorkerCommandRunning(this.controller, false);
                this.controller.fetchingPage = false;
                this.controller.recordFreeMemory();
                System.gc();
              }
            }
        }
        // Each processed slot is zeroed, so a later run finds slot 0 empty unless the queue was
        // refilled from the start.
        this.controller.codeQueue[i] = 0;
      }
      return;
    }
    catch (Exception e)
    {
      // A failure outside the per-command handling ends the whole run and also stops the label
      // scroll timer.
      FormCanvas.setWorkerCommandRunning(this.controller, false);
      FormCanvas.clearBusy(this.controller, false);
      FormCanvas.stopLabelScrollTimer(this.controller, true);
      e.printStackTrace();
    }
    finally
    {
      // These resets run on every exit path, including the normal return.
      this.controller.codeQueueLength = 0;
      FormCanvas.clearBusy(this.controller, false);
      FormCanvas.setWorkerCommandRunning(this.controller, false);
      this.controller.navigationPending = false;
      this.controller.pageEntryPending = false;
    }
  }
}
