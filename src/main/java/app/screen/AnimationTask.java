/*
 * Steps an animation on a timer. Each run first passes the current position and the fixed
 * parameters to FormCanvas.applyColor, then moves X and Y one step toward their targets. While
 * either axis is still moving it asks the controller to repaint. Once both axes are done it
 * cancels the controller's transition timer and clears the running flags that CommandWorker spins
 * on: the hide flag for mode 2, the show flag for mode 1.
 */
package app.screen;

import java.util.TimerTask;

public final class AnimationTask extends TimerTask
{
  public int index; 
  public int[] buffer; 
  public int startValue; 
  public int mode; 
  public int currentX; 
  public int currentY; 
  public int stepX; 
  public int stepY; 
  public int targetX;
  public int targetY;
  private boolean movingX; 
  private boolean movingY; 
  private boolean xDone; 
  private boolean yDone; 
  private final FormCanvas controller;

  public AnimationTask(FormCanvas controller, int[] buffer, int startValue, int index, int mode, int currentX, int currentY, int stepX, int stepY, int targetX, int targetY)
  {
    this.controller = controller;
    this.movingX = false;
    this.movingY =false;
    this.xDone =false;
    this.yDone =false;
    this.buffer = buffer;
    this.startValue = startValue;
    this.index = index;
    this.mode = mode;
    this.currentX = currentX;

    this.currentY = currentY;
     this.stepX = stepX;
     this.stepY = stepY;
     this.targetX = targetX;
     this.targetY = targetY;
    // The direction of each axis is fixed here. A target equal to the start counts as forward, so
    // with a nonnegative step that axis finishes on the first run.
    if (this.targetX >= this.currentX)
      this.movingX = true;
    if (this.targetY >= this.currentY)
      this.movingY = true;
  }

  public final void run()
  {
    FormCanvas.applyColor(this.controller, this.buffer, this.startValue, this.index, this.mode, this.currentX, this.currentY, this.stepX, this.stepY, this.targetX, this.targetY);
    if (this.movingX)
    {
      // An axis stops before the step that would reach or pass its target and is not snapped to
      // it. From 0 with step 30 toward 100, applyColor sees X values 0, 30, 60 and 90. A zero step
      // never reaches a target that differs from the start.
      if (!this.xDone)
        if (this.currentX + this.stepX < this.targetX)
           this.currentX += this.stepX;
        else
           this.xDone = true;
    }
    else if (!this.xDone)
      if (this.currentX - this.stepX > this.targetX)
         this.currentX -= this.stepX;
      else
         this.xDone = true;
    if (this.movingY)
    {
      if (!this.yDone)
        if (this.currentY + this.stepY < this.targetY)
           this.currentY += this.stepY;
        else
           this.yDone = true;
    }
    else if (!this.yDone)
      if (this.currentY - this.stepY > this.targetY)
         this.currentY -= this.stepY;
      else
         this.yDone = true;
    if ((this.xDone) && (this.yDone))
    {
      // The last frame is not repainted here, because this branch ends the animation instead of
      // calling repaintNow.
      synchronized (this)
      {
         this.controller.transitionTimer.cancel();
        FormCanvas.setWorkerCommandRunning(this.controller, false);
        this.controller.transitionRunning = false;
        if (this.mode == 2)
          this.controller.hideTransitionRunning = false;
        else if (this.mode == 1)
           this.controller.showTransitionRunning = false;
       this.controller.transitionTimer = null;
       this.controller.transitionTask = null;
      }
    }
    else
    {
       this.controller.repaintNow();
    }
  }
}
