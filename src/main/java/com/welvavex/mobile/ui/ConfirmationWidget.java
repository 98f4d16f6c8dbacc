/*
 * A yes/no confirmation dialog built on AlertWidget. paint draws the alert body, then two buttons
 * side by side, and records a touch region for each. Key and pointer handlers move the highlight
 * between the buttons using the alertYesSelected and alertNoSelected flags. On select, or on a tap
 * on the already highlighted button, they pass the choice and the action string to the listener
 * and close the modal dialog. The touch regions stay null until the first paint, so touches before
 * then are ignored.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.IConfirmationListener;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.resources.ResourceManager;

public class ConfirmationWidget extends AlertWidget{
	private IConfirmationListener listener;
	private String confirmAction;
	private String noText = ResourceManager.getString("no");
	private String yesText = ResourceManager.getString("yes");

	private TouchRegion no_Region;
	private TouchRegion yes_Region;
	private boolean alertYesSelected;
	private boolean alertNoSelected;
	protected int no_x = 0;
	protected int no_y = 0;
	protected int yes_x = 0;
	protected int yes_y = 0;

	public ConfirmationWidget(String title, String message,IConfirmationListener listener, String confirmAction) {
		super(title, message, false);
		setStandardAlertWidget(false);
		this.listener = listener;
		this.confirmAction = confirmAction;
		// When autoSelect is off, both flags stay false and neither button starts highlighted.
		if(ConfigurationManager.autoSelect.get()){
			alertYesSelected = true;
			alertNoSelected = !alertYesSelected;
		}
	}
	
	public IConfirmationListener getListener() 
	{
		return listener;
	}
	
	public void setListener(IConfirmationListener listener) 
	{
		this.listener = listener;
	}
	
	public String getConfirmAction()
	{
		return confirmAction;
	}
	
	public void setConfirmAction(String confirmAction)
	{
		this.confirmAction = confirmAction;
	}
	
	public String getYesText()
	{
		return yesText;
	}
	
	public void setYesText(String yesText)
	{
		this.yesText = yesText;
	}
	
	public String getNoText()
	{
		return noText;
	}
	
	public void setNoText(String noText)
	{
		this.noText = noText;
	}
	
	@Override
	public LayoutInfo paint(GraphicsWrapper g, int x, int y, int w, int h)
	{
		super.paint(g, x, y, w, h + highlightExtra * 2);

		int buttonWidth = buttonFont.stringWidth(yesText) + horizontalPadding * 2;
		int buttonHeight = buttonFont.getHeight() + verticalPadding * 2;
		// Space left after both buttons is split in thirds. For example, with boxWidth 200 and two
		// buttons 50 wide each, 100 is left over, so the gap is 33: yes sits at boxX+33 and no at
		// boxX+33+50+33 = boxX+116.
		int additional_space = boxWidth - (buttonFont.stringWidth(yesText) + horizontalPadding * 2) - (buttonFont.stringWidth(noText) + horizontalPadding * 2);
		yes_x = boxX + additional_space / 3;
		yes_y = currentY + highlightExtra;
		// Both buttons are drawn with buttonWidth, which is measured from yesText.
		drawButton(g, buttonFont, yesText, yes_x, yes_y, buttonWidth, buttonHeight, alertYesSelected);
		// touch regions use the button size kept by AlertWidget
		yes_Region = new TouchRegion(yes_x, yes_y, button_w, button_h);

		no_x = boxX + additional_space / 3 + buttonFont.stringWidth(yesText) + horizontalPadding * 2 + additional_space / 3;
		no_y = currentY + highlightExtra;
		drawButton(g, buttonFont, noText, no_x, no_y, buttonWidth, buttonHeight, alertNoSelected);
		no_Region = new TouchRegion(no_x, no_y, button_w, button_h);
		
		return new LayoutInfo(x, y + currentY, w, h - currentY * 2 + highlightExtra * 2);
	}

	@Override
	public boolean widgetKeyPressed(int keyCode)
	{
		// The listener gets alertOkSelected, which LEFT, RIGHT and touch presses keep in step with the highlight.
		// The selection is reset to yes only after the call.
		if (keyCode == Keys.KEY_CODE_SELECT.keyCode)
		{
			// With no listener the dialog still closes, but nobody learns the answer.
			if (listener != null)
				listener.confirmAction(alertOkSelected, confirmAction);
			// Resetting after the call makes the next select or display start on yes.
			alertOkSelected = true;
			alertYesSelected = true;
			alertNoSelected = !alertYesSelected;
			Application.getApplicationContainer().closeModalDialog(this);
		}
		else if (keyCode == Keys.KEY_CODE_BACK.keyCode)
		{
			// Back closes the dialog without calling the listener.
			alertOkSelected = true;
			Application.getApplicationContainer().closeModalDialog(this);
		}
		else if (keyCode == Keys.KEY_CODE_LEFT.keyCode)
		{
			alertOkSelected = true;
			alertYesSelected = true;
			alertNoSelected = !alertYesSelected;
			Application.getApplicationContainer().repaint();
		}
		else if (keyCode == Keys.KEY_CODE_RIGHT.keyCode)
		{
			// Clearing alertOkSelected makes a later select report false to the listener.
			alertOkSelected = false;
			alertNoSelected = true;
			alertYesSelected =  !alertNoSelected;
			Application.getApplicationContainer().repaint();
		}
		return true;
	}



	@Override
	public boolean widgetPointerPressed(int x, int y) 
	{
		// A press only moves the highlight and never confirms; true tells the caller that the
		// touch hit a button.
		boolean rc = false;
		if(yes_Region!=null && yes_Region.contains(x, y))
		{
			alertYesSelected = true;
			alertNoSelected = false;
			alertOkSelected = true;
			rc = true;
			Application.getPlatformProvider().generateTactileFeedback();
			Application.repaint();
		}
		else if(no_Region!=null && no_Region.contains(x, y))
		{	
			alertYesSelected = false;
			alertNoSelected = true;
			alertOkSelected = false;
			rc = true;
			Application.getPlatformProvider().generateTactileFeedback();
			Application.repaint();
		}				
		return rc;
	}

	@Override
	public boolean widgetPointerDragged(int x, int y) 
	{
		// Drags and releases change no state; they only report whether the point lies on a button.
		boolean rc = false;
		if( (yes_Region!=null && yes_Region.contains(x, y)) ||
			(no_Region!=null && no_Region.contains(x, y)))
			rc = true;
		return rc; 
	}

	@Override
	public boolean widgetPointerReleased(int x, int y) 
	{
		boolean rc = false;
		if( (yes_Region!=null && yes_Region.contains(x, y)) ||
			(no_Region!=null && no_Region.contains(x, y)))
			rc = true;
		return rc; 
	}


	/**
	 * This runs after a press, which has already highlighted the tapped button, so the flag tested
	 * here is normally false and the listener gets the tapped button's answer (true for yes, false
	 * for no). If the other button is still flagged, only that flag is cleared and the dialog
	 * stays open.
	 */
	@Override
	public boolean widgetPointerActivated(int x, int y) 
	{
		boolean rc = false;
		if(yes_Region!=null && yes_Region.contains(x, y))
		{
			if(alertNoSelected)
			{
				alertNoSelected = false;
				Application.getApplicationContainer().refreshMenu();
				Application.repaint();
			}
			else
			{
				// Unlike key select, the dialog closes here only when a listener is set.
				if (listener != null)
				{
					listener.confirmAction(alertYesSelected, confirmAction);
					Application.getApplicationContainer().closeModalDialog(this);
				}
			}
			rc = true;		
		}
		else if(no_Region!=null && no_Region.contains(x, y))
		{
			if(alertYesSelected)
			{
				alertYesSelected = false;
				Application.getApplicationContainer().refreshMenu();
				Application.repaint();
			}
			else
			{
				if (listener != null)
				{
					listener.confirmAction(alertYesSelected, confirmAction);
					Application.getApplicationContainer().closeModalDialog(this);
				}
			}
			rc = true;		
		}		
		// Both flags are cleared after every activation, so no button stays highlighted.
		alertNoSelected = false;
		alertYesSelected = false;
		return rc;
	}
}
