package com.welvavex.mobile.ui;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.util.ImageUtil;

/**
 * An extension of FrameWidget to add GPS signal strength to the title bar
 * 
 * 
 */
public class GpsFrameWidget extends FrameWidget implements LocationListener {

	/**
	 * Shared by all instances and set to the title height on each drawTitle, so the indicator is
	 * square.
	 */
	public static int indicatorWidth = 0;

	/**
	 * Width in pixels taken from the title for the network I/O icon, on whichever side it is
	 * shown.
	 */
	public static final int NETWORK_IO_ICON_SIZE = 25;
	/** Kept around so that default/error / no gps symbols can be drawn **/
	private static int gpsStatus = -99;

	/**
	 * Resume time from the last gpsStatusChange. Together with gpsStatus, it filters out repeated
	 * notifications.
	 */
	private long waitingUntil = -99;

	/**
	 * Quality shown on the last draw, reused when the fix is FIX_NOT_UPDATED.
	 */
	private static int lastGpsQuality = 0;

	/**
	 * Constructor
	 * 
	 * @param parent
	 */
	public GpsFrameWidget(ApplicationContainer parent) {
		super(parent);

	}
	
	/**
	 * Draw the signal strength icon
	 * 
	 * {@inheritDoc}
	 */
	public void drawTitle(GraphicsWrapper g, String title,
			boolean showArrows, int titleX, int titleY, int titleWidth,
			int titleHeight) {
		indicatorWidth = titleHeight;
		if (ConfigurationManager.networkIoIcon.get() ||
			ConfigurationManager.networkIoIconInLeft.get())
		{
			titleWidth -= NETWORK_IO_ICON_SIZE;
			if (ConfigurationManager.networkIoIconInLeft.get())
			{
				titleX += NETWORK_IO_ICON_SIZE;
			}
		}
		if (LocationManager.getActiveLocationManager() != null){
			if(LocationManager.getActiveLocationManager().isTracking()) {
				// Example: titleX 0, titleWidth 240, titleHeight 30, and the network icon on the
				// right. The width becomes 215, the indicator sits at x 185, and the title gets
				// 185 px.
				int signalX;
				int signalW = indicatorWidth;
				
				//check if the softkey bar is not anchored at the bottom
				boolean softkeysOnLeft = super.softkeyBarAnchor != 32;
				
				
				//Softkey bar not at the bottom, push the info over to the right
				if (softkeysOnLeft){
					// An anchor other than 32 (GraphicsWrapper.BOTTOM) puts the indicator at the
					// left and shifts the title right by its width.
					signalX = titleX;
					titleX = titleX + indicatorWidth;
				}else{
					// keep the signal on the right edge, but adjust
				    // width for what the super will show
				    signalX = titleX + titleWidth - indicatorWidth;
				}

				//Show the title bar
				super.drawTitle(g, title, showArrows, titleX, titleY, titleWidth - indicatorWidth, titleHeight);

				//Draw the GPS signal bar
		    	if (!FrameWidget.fullScreen) {
		    		drawGPSBars(g, signalX, titleY, signalW, titleHeight);
		    	}
		    	
			}else
			{
				super.drawTitle(g, title, showArrows, titleX, titleY, titleWidth, titleHeight);
			}
		} else {
			super.drawTitle(g, title, showArrows, titleX, titleY, titleWidth, titleHeight);
		}
	}
	
	/**
     * Draw the bars representing quality of the gps fix
     * 
     * @param g
     * @param left
     * @param top
     * @param width
     * @param height
     */
    public static void drawGPSBars(GraphicsWrapper g, int left, int top, int width, int height)
    {
        // Nothing is drawn for an empty area or in full screen.
        if (height <= 0 || width <= 0 || FrameWidget.fullScreen)
        {
            return;
        }
        GpsFixData currentFixData = GpsFixData.BAD_FIX;
        if(LocationManager.getActiveLocationManager() != null){
        	currentFixData = LocationManager.getActiveLocationManager().getPosition();
        }
       
        int barpct;
        // FIX_NOT_UPDATED keeps the previous quality, and a null fix counts as zero.
        if (currentFixData == GpsFixData.FIX_NOT_UPDATED) {
        	barpct = lastGpsQuality;
        } else if(currentFixData != null) {
        	barpct = currentFixData.getQuality();
        } else {
        	barpct = 0;
        }
        
        /* use the status returned by phone calls to check GPS
		 * module connectivity */
        
        int phoneGPSStatus = LocationManager.getActiveLocationManager().getGpsStatus();
        // These status codes force zero bars and are stored in gpsStatus. Suppressed dispatching
        // also forces zero but leaves gpsStatus unchanged.
        if(phoneGPSStatus == -7 ||
           phoneGPSStatus == 0)
        {
        	barpct = 0;
        	gpsStatus = phoneGPSStatus;
        }
		else if(phoneGPSStatus == -5) {
			barpct = 0;
			gpsStatus = phoneGPSStatus;
		}
        else if(LocationManager.isDispatchingSuppressed()){
        	barpct = 0;
        }
        lastGpsQuality = barpct;
        
        int numBars = 4;
        
        int gpsImagePadding = 1;
        int marginTopBottom = 2;

        // Example: width 30 gives lineWidth (int)(30 / 4.5) = 6 and lineBorder 1.
        int lineWidth = (int) (width / (numBars + 0.5));
        int lineBorder = Math.max(1, lineWidth / 5);

        ImageWrapper gpsImg = ImageUtil.getCacheImage("/com/welvavex/mobile/images/gps.png");
        int gpsImgH =  gpsImg.getHeight();
        
        int maxBarHeight = height - gpsImgH -  gpsImagePadding;
        
        //calculate the height of the bars drawn
        int gpsheight = maxBarHeight - (marginTopBottom * 2);
        // Example: height 30 and a 10 px label give maxBarHeight 19, gpsheight 15, lineHeight 8
        // and barStepY 2, so the bars are 15, 13, 11 and 9 px tall.
        int lineHeight = (gpsheight/2+1); //assumes 4 line bars for now.
        int barStepY = lineHeight / (numBars-1);
        
        int labeltop = top + (marginTopBottom);
        int gpstop = labeltop + gpsImgH + gpsImagePadding;  
        
        int gpsRight = left + width; 

        // fill in the bars with color and bgcolor in whatever proportion the
        // tracking signal warrants
        int bgcolor = 0x989898;
        int fgcolor = 0x6FBE44;
        
        // error condition
        if (barpct == 0) {
            // Zero quality paints every bar red, whether lit or not.
            bgcolor = 0xFF0000;
            fgcolor = 0xFF0000;
        } 
        else if (barpct < 25)  {
            fgcolor = 0xEEF52B;
        }
        
        // i = 0 is the rightmost and tallest bar. Each step moves one lineWidth left and barStepY
        // down.
        for (int i = 0; i< numBars; i++)
        {                                  
            int y   = gpstop + i * barStepY;
            int x   = gpsRight - (i * lineWidth);                                
            int y2  = gpstop + gpsheight;
            int x2  = x - lineWidth;
            
            // filled with 'black', this creates a black border around the bar
            g.setColor(0x0);
            g.fillRect(x2, y, x  - x2, y2 - y);

            // determine the signal level and choose color accordingly (background or foreground)
            if (barpct > (numBars - 1 - i) * 25) {
            	g.setColor(fgcolor);
            } else {
                g.setColor(bgcolor);
            }
            // recalculate bar height and width for filling it off
            x2 = x2 + lineBorder;
            x = (x - x2) - lineBorder;
            y2 = (y2 - y) - (lineBorder * 2);
            y = y + lineBorder;                                
            // fill a the bar
            g.fillRect(x2, y, x, y2);
        }

        //Draw the GPS label above the bars
         g.drawImage(gpsImg, gpsRight - lineWidth, labeltop, GraphicsWrapper.TOP | GraphicsWrapper.RIGHT);
    }
    
    public void setActive(boolean active)
    {
    	super.setActive(active);
    	
    	// The listener stays registered only while active, so a frame replaced through
    	// setFrameWidget stops receiving location updates.
    	if (isActive()) {
			LocationManager.addListener(this);
		} else {
			LocationManager.removeListener(this);
		}
    }

	public void positionChanged(GpsFixData position) {
		// Repaints only while the container is on screen.
		if (parent.isShown()) {
			parent.repaint();
		}
	}

	public void gpsStatusChange(int status, long resumeTime) {
		// Repaints only when the status or resume time actually changed.
		if (GpsFrameWidget.gpsStatus != status || waitingUntil != resumeTime)
		{
			GpsFrameWidget.gpsStatus = status;
			waitingUntil = resumeTime;
	
			 if (parent.isShown()){
				parent.repaint();
			  }
		}
        
    }
		
	public void rawPositionChanged(GpsFixData position) 
	{		
		if (parent.isShown()) 
		{ 
			parent.repaint(); 
		}
	}
}
