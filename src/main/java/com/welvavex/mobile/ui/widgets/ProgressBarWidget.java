/*
 * Draws a horizontal bar that shows either a percentage or, when progress is negative, a row of
 * white blocks that shift sideways to show activity. setRunning starts or stops an inner thread
 * that steps currentFrame through MAX_FRAMES values and asks the application to repaint. paint
 * then hands that frame to the static drawProgressBar, which other code can also call directly.
 * The thread reads the outer running flag and frame counter, so the widget and its thread share
 * that state.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.font.FontManager;
import com.welvavex.mobile.util.ImageUtil;

public class ProgressBarWidget implements Widget
  {
    protected boolean active = false;
    /**
     * A negative value selects the moving-block display, and 0 to 100 is drawn as a percentage;
     * nothing in this class changes it from -1.
     */
    protected int progress = -1;
    protected int currentFrame;
    protected static final int MAX_FRAMES = 4;
    protected String title;
    protected int refreshMilliseconds;
    protected AnimateThread animator = null;
    protected boolean running;
    protected int height;
    protected CustomFont font;

    public ProgressBarWidget(int height, int refreshMilliseconds, boolean running)
    {
      super();
      this.refreshMilliseconds = refreshMilliseconds;
      this.height = height;
      font = FontManager.getFont(64, 0, 0);
      // Since running starts false, passing true here starts the animation thread at once, while
      // false leaves no thread.
      setRunning(running);
    }

    
    public boolean isRunning()
      {
        return running;
      }
    
   synchronized  public void setRunning(boolean running)
      {
        // Acts only on a change, so repeated calls with the same value neither restart nor stop
        // the thread; the old thread is interrupted and dropped before any new one is started.
        if(this.running !=running) 
          {
            this.running = running;
            if(animator!=null)
              {
                animator.interrupt();
                animator = null;
              }
            if(running)
            {
              animator = this.new AnimateThread();
              animator.start();            
            }
          }
      }
    public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height)
      {
        // Example: left 0 and width 100 give a bar from x 3 to x 94. The vertical size comes from
        // the height field, not the height argument, and the returned layout reserves that height
        // plus 6.
        final int pad = 3;
        int doublePad = pad * 2;
        drawProgressBar(g, font, left + pad, top + pad, left + (width - doublePad),
            top + (this.height - doublePad), currentFrame, MAX_FRAMES, progress);
        return new LayoutInfo(top,left, width, this.height +(pad *2));
      }

    public static void drawProgressBar(GraphicsWrapper g, CustomFont font, int left, int top, int right, int bottom,
        int currentFrame, int totalFrames,int progress)
      {
        try
          {
            int originalColor = g.getColor();
            // Gradient background
            ImageUtil.drawVerticalGradient(g, right, top, left, bottom, StyleSheet.ColorProgressBarOuter,
                StyleSheet.ColorProgressBarInner);
            int blockWidth = 10;
            // Blocks repeat every 20 pixels (10 white, 10 gap); with 4 frames the offset steps 0,
            // 5, 10, 15, moving the pattern one period per cycle before it wraps.
            int numberOfBlocks = ((right - left) / (blockWidth * 2));
            int doubleBlockWidth = blockWidth * 2;
            int offset = (doubleBlockWidth * currentFrame) / totalFrames;
            // White blocks
            int blockheight = bottom - top;
            int startX = left;
            int centerX = startX + (blockWidth / 2);
            int endX = startX + blockWidth;
            int endCenterX = centerX + blockWidth;
            int white = 0xFFFFFF;
            g.setColor(white);
            if(progress <0) // progress unknown
              {
                  // Clip so the moving blocks stay inside the bar, then restore the caller's clip
                  int clipX = g.getClipX();
                  int clipY = g.getClipY();
                  int clipW = g.getClipWidth();
                  int clipH = g.getClipHeight();
                  g.setClip(left, top, right - left + 1, bottom - top + 1);
                  // Running from -1 to numberOfBlocks draws one extra block at each end, so the
                  // edges stay filled as the pattern shifts, and the clip trims the overhang; a
                  // 100-pixel bar gives 5 blocks, so 7 are drawn.
                  for (int blockIndex = -1; blockIndex < (numberOfBlocks + 1); blockIndex++)
                    {
                      int localOffset = blockIndex * (blockWidth * 2) + offset;
                      int topX = centerX + localOffset;
                    
                      g.fillRect(topX, top, blockWidth, blockheight);
                    }
                  g.setClip(clipX, clipY, clipW, clipH);
              }
            else // progress known
              {
                // White covers only the unfinished part, leaving the gradient showing for the done
                // part; for a 200-pixel bar at 25%, w is 50, so white starts at left+50 and spans
                // 150 pixels.
                int w= ((right-left) * progress) / 100;
                int x= left + w;
                w= left + w;
                w = right- w;
                int h = bottom - top;
                g.fillRect(x, top, w, h);
                // The label sits 5 pixels in from the left and is centered vertically using the
                // font height.
                font.drawString(g,progress + "%" , left+5 , top +(bottom -top - font.getHeight())/2,20);
              }
            // Black border
            g.setColor(0);
            g.drawRect(left, top, right - left, bottom - top);
            g.setColor(originalColor);
          }
        catch (Throwable ignore)
          {
            // A failure while painting is only logged and does not reach the caller.
            Debug.debugWrite("error painting progress bar:" + ignore.getMessage());
          }
      }

    
  
    
    public String getIconPath()
      {
        return null; // no image
      }

    public String getTitle()
      {
        return this.title;
      }

    public void setActive(boolean active)
      {
        this.active = active;
      }

    public boolean isActive()
      {
        return this.active;
      }

    public boolean widgetKeyPressed(int keyCode)
      {
        return false;
      }

    public boolean widgetKeyReleased(int keyCode)
      {
        return false;
      }

    public boolean widgetKeyRepeated(int keyCode)
      {
        return false;
      }

    public boolean widgetPointerPressed(int x, int y)
      {
        return false;
      }

    public boolean widgetPointerDragged(int x, int y)
      {
        return false;
      }

    public boolean widgetPointerReleased(int x, int y)
      {
        return false;
      }

    public boolean widgetPointerActivated(int x, int y)
      {
        return false;
      }

    public void setHeight(int height)
      {
        this.height=height;
      }

    public int getYOffset()
      {
        return height /2;
      }
    
  /**
   * Loops until the outer running flag turns false or an interrupt arrives; the interrupt from
   * setRunning ends the sleep, which sets the local flag and ends the loop.
   */
  public class AnimateThread extends Thread
  {
    
   boolean interruptted=false;
    
    
     
      public void run()
        {
          while (running && !interruptted)
          {
            // Wraps after MAX_FRAMES steps, so 3 goes back to 0 and the offset in drawProgressBar
            // stays below one block period.
            currentFrame = (currentFrame + 1) % MAX_FRAMES;
            
           
            Application.repaint();
            try
            {
              Thread.sleep(refreshMilliseconds);
            }
            catch (InterruptedException e)
            {
             interruptted=true;
            
            }
           
          }
        }
      
      
    }
  }
