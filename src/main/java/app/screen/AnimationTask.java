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

  public AnimationTask(FormCanvas paramFormCanvas, int[] paramArrayOfInt1, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9)
  {
    this.controller = paramFormCanvas;
    this.index = 0;
    this.buffer = null;
    this.startValue = 0;
    this.mode = 0;
    this.currentX = 0;
    this.currentY = 0;
    this.stepX= 0;
    this.stepY=0;
    this.targetX=0;
    this.targetY=0;
    this.movingX = false;
    this.movingY =false;
    this.xDone =false;
    this.yDone =false;
    this.buffer = paramArrayOfInt1;
    this.startValue = paramInt1;
    this.index = paramInt2;
    this.mode = paramInt3;
    this.currentX = paramInt4;

    this.currentY = paramInt5;
     this.stepX = paramInt6;
     this.stepY = paramInt7;
     this.targetX = paramInt8;
     this.targetY = paramInt9;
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
      synchronized (this)
      {
         this.controller.transitionTimer.cancel();
        FormCanvas.setAnimating(this.controller, false);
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
