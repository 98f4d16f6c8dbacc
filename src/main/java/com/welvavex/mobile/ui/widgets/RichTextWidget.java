/*
 * Shows text that may carry per-line font headers inside a ScrollContainer, which calls back
 * scrollPaint to draw it. Setting the text splits it at newlines into parallel lists of lines and
 * fonts, where a prefix before the first "|" picks the font for that line and the ones after it.
 * Drawing goes either through a cached off-screen image, rebuilt only when the text or width
 * changes, or straight to the screen. An IllegalArgumentException on the image path turns the
 * shared doubleBuffer switch off. Key and pointer events go to the scroll container when one
 * exists.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.util.RichText;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

public class RichTextWidget extends BasePrimaryWidget implements ScrollableWidget
  {
    protected String richText;
    
    /**
     * screenLines and screenFonts are filled in step, so index i of one pairs with index i of the
     * other.
     */
    private Vector splitLines;
    private Vector screenLines;
    private Vector screenFonts;
    private CustomFont plainTextFont = StyleSheet.FontSmall;
    protected ScrollContainer scrollContainer;

    /**
     * Static, so when one instance falls back to direct drawing, every instance switches over.
     */
    public static boolean doubleBuffer = false;
    
    private ImageWrapper cachedImage;
    private int cachedImageHeight;
    private String cachedRichText;
    private static final int MAX_TEXT_HEIGHT = 2500;

    /**
     * An empty RTW
     * @param title
     * @param back
     */
    public RichTextWidget(String title, PrimaryWidget back)
    {
      // No scroll container is made here or by setRichText, so paint returns a zero-size layout
      // and every key and pointer event reports false.
      super();
      this.title = title;
      this.back = back;
     
    }

    /**
     * An RTW with active scroll capability
     * @param title
     * @param back
     * @param richText
     */
    public RichTextWidget(String title, PrimaryWidget back, String richText)
    {
      super();
      this.title = title;
      this.back = back;    
      
      
      // The text is parsed first; the container is then bound to this widget so its paint can call
      // back scrollPaint.
      setRichText(richText);
      scrollContainer = new ScrollContainer(false,true);
      scrollContainer.setScrollableWidget(this);
    }

    public void setRichText(String rText)
    {
      this.richText = rText;
      // The image cache is left alone; scrollPaint detects the new string by comparing it with
      // cachedRichText.
      initialize();
    }

    // Splits the text into lines; a "header|" prefix selects the font
    // for that line and the lines following it.
    private void initialize() {
      String line, header;
      int endIdx, startIdx;
      CustomFont font;
      // A null text leaves the previous line and font lists in place.
      if (richText != null) {
        splitLines = TextUtil.split(richText, "\n");

        screenLines = new Vector();
        screenFonts = new Vector();
        font = StyleSheet.FontDefault;
        
        for(int i = 0,size = splitLines.size(); i < size; i++) {
          line = (String) splitLines.elementAt(i);
          header = null;
          startIdx = 0;
          // Only the first "|" splits the line, so "h1|a|b" gives header "h1" and text "a|b". The
          // font carries over, so "h1|Title" followed by "more" draws both in the h1 font, and
          // lines before any header use StyleSheet.FontDefault.
          endIdx = line.indexOf("|");
          
        	if(endIdx >= 0){
        	  header = line.substring(startIdx, endIdx).toLowerCase();
        	  line = line.substring(endIdx + 1);
        	}
        	
        	if(header != null) {
          	  font = RichText.getFont(header);
        	}
        	
          screenLines.addElement(line);
          screenFonts.addElement(font);
        }
      }
    }
    
    public static RichTextWidget createFromFile(String title, PrimaryWidget back, String path)
      {
        String richText = TextUtil.readUnicodeFile(path);
        return new RichTextWidget(title, back, richText);
      }
    
    
    public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height)
      {
        return (scrollContainer !=null ? scrollContainer.paint(g,left, top, width,  height) :
          new LayoutInfo(top, left, 0, 0));
      }
    
    
    
    public LayoutInfo scrollPaint(GraphicsWrapper g, int left, int top, int width, int height)
      {
        
        int pad = StyleSheet.MarginTextBox;
        int y = top + pad;
        int x = left + pad; 
        
        if (g != null && richText != null && richText.length() > 0)
          {
            g.setColor(0);
            if (doubleBuffer)
              {
                try {
              	// The buffer is rebuilt only when it is absent, the text differs from the cached
              	// string, or the available width has changed.
              	if (cachedImage == null || !richText.equals(cachedRichText)
              	    || cachedImage.getWidth() != width - 2*pad) {
                    // The image is as wide as the text area and a fixed MAX_TEXT_HEIGHT tall, and
                    // it is filled with the background color before text is written.
                    cachedImage = Application.getPlatformProvider().createImage(width - 2*pad, MAX_TEXT_HEIGHT);
                    cachedRichText = richText;
                    GraphicsWrapper gw = Application.getPlatformProvider().getGraphicsWrapper(cachedImage);
                    gw.setColor(StyleSheet.ColorBackground);
                    gw.fillRect(0, 0, cachedImage.getWidth(), cachedImage.getHeight());

                    gw.setColor(StyleSheet.ColorBlack);
                    try {
                      // This path renders from the raw string, while the direct path uses the
                      // parsed lists; if rich rendering throws, plain text in the small font is
                      // drawn instead and its height kept.
                      cachedImageHeight = RichText.writeRichText(gw, 0, 0, width - 2*pad, MAX_TEXT_HEIGHT, richText);
                    } catch (Throwable t) {
                    	cachedImageHeight = TextUtil.writeTextSafely(gw, 0, 0, width - 2*pad,
                                MAX_TEXT_HEIGHT, plainTextFont, richText);
                    }
                  }
              	
              	g.drawImage(cachedImage, x, y, 20);
              	y += cachedImageHeight + pad;
                } catch (IllegalArgumentException iae) {
                	Debug.debugWrite("RTW::SP caught: " + iae.toString(), true);

                	if (doubleBuffer) {
                		// Clearing the static flag and repainting makes the next paint of every
                		// instance take the direct path.
                		doubleBuffer = false; // fall back to direct drawing
                	    Application.repaint();
                	}
                } catch (Throwable t) {
                    Debug.debugWrite("RTW::SP caught: " + t.toString());
                }
              }
            else
              {
                try {
                  try {
                    cachedImageHeight = RichText.writeRichText(g, x, y, width - 2*pad, MAX_TEXT_HEIGHT, screenFonts, screenLines);
                  } catch (Throwable t) {
                    cachedImageHeight = TextUtil.writeTextSafely(g, x, y, width - 2*pad, MAX_TEXT_HEIGHT, plainTextFont, richText);
                  }
                } finally {
                  // Runs even if both writes throw; y then uses the height from an earlier paint
                  // before the error leaves this method.
                  y += cachedImageHeight + pad;
                }
              }
          }
        	
        // y equals top plus text height plus two margins, e.g. top 10, margin 4 and text 200 give
        // 218, rather than a height measured from top.
        return new LayoutInfo(top, left, width, y);
        }

    /**
     * Pointer input inside the scrolled area is not handled; the four scroll pointer methods all
     * return false.
     */
    public boolean scrollPointerActivated(int x, int y)
      {
        
        return false;
      }

    public boolean scrollPointerDragged(int x, int y)
      {
        
        return false;
      }

    public boolean scrollPointerPressed(int x, int y)
      {
        
        return false;
      }

    public boolean scrollPointerReleased(int x, int y)
      {
        
        return false;
      }

    /**
     * Always inactive; setActive ignores its argument.
     */
    public boolean isActive()
      {
        
        return false;
      }

    public void setActive(boolean active)
      {
        
        
      }

    public boolean widgetKeyPressed(int keyCode)
      {
        // The container scrolls the text in response; with no container the event reports false.
        return (scrollContainer !=null ? scrollContainer.widgetKeyPressed(keyCode) : false);
      }

    public boolean widgetKeyReleased(int keyCode)
      {
        return (scrollContainer !=null ? scrollContainer.widgetKeyReleased(keyCode) : false);
      }

    public boolean widgetKeyRepeated(int keyCode)
      {
        return (scrollContainer !=null ? scrollContainer.widgetKeyRepeated(keyCode) : false);
      }

    public boolean widgetPointerActivated(int x, int y)
      {
        return (scrollContainer !=null ? scrollContainer.widgetPointerActivated(x,y) : false);
      }

    public boolean widgetPointerDragged(int x, int y)
      {
        return (scrollContainer !=null ? scrollContainer.widgetPointerDragged(x,y) : false);
      }

    public boolean widgetPointerPressed(int x, int y)
      {
        return (scrollContainer !=null ? scrollContainer.widgetPointerPressed(x,y) : false);
      }

    public boolean widgetPointerReleased(int x, int y)
      {
        return (scrollContainer !=null ? scrollContainer.widgetPointerReleased(x,y) : false);
      }
    
    public void scrollToTop()
      {
        if(scrollContainer !=null)
          scrollContainer.scrollToTop();
      }
    
    public ContextMenu getContextMenu()
      {
    
        // No context menu is offered.
        return null;
      }
  }
