/*
 * Walks a first-launch user through a fixed series of rich-text pages (welcome, website, privacy
 * and, on Android, the page keyed wifiGps) inside one scrollable container, then reports the
 * outcome to a SuccessFailListener. The int field stage holds the current page. Menu selection,
 * the select key, the drawn touch buttons and back() each change stage and then call nextStage,
 * which renders that page or, for the two terminal stages, notifies the listener. Agreeing on the
 * privacy page records agreement, and reaching the end clears the first-launch flag. setListener
 * must be called before execute, because execute can report success straight away.
 */
package com.welvavex.outdoors.gpsapp.init;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.actions.Action;
import com.welvavex.mobile.actions.ActionSequence;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.DecorativeScrollableContainer;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.RichTextWidget;
import com.welvavex.mobile.util.ImageUtil;

public class ActivationMessages extends DecorativeScrollableContainer implements Action, PopupMenu {

	/**
	 * Stage values are only compared for equality, so their numbers carry no order; the Android
	 * page is 7 yet sits between the privacy page and STAGE_DONE in the forward path.
	 */
	private static final int STAGE_NONE = 1;
	private static final int STAGE_WELCOME_MESSAGE = 2;
	private static final int STAGE_WEBSITE_MESSAGE = 3;
	private static final int STAGE_PRIVACY_MESSAGE = 4;
	private static final int STAGE_DONE = 5;
	private static final int STAGE_EXIT = 6;
	private static final int STAGE_ANDROID_WIFI_MESSAGE = 7;
	
	/**
	 * Resolved once at class load; addMenuItems uses each string as both text and identifier, and
	 * menuItemSelected matches identifiers against them with equals.
	 */
	private static final String LABEL_NEXT = ResourceManager.getString("labelNext");
	private static final String LABEL_AGREE = ResourceManager.getString("agreeLabel");
    
	private int stage = STAGE_NONE;
	
	ImageWrapper backImg = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_back"));
    ImageWrapper fwdImg = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_fwd"));
    /**
     * Hit areas of the two header buttons, rewritten on every touch-screen paintTop so pointer
     * tests match the last drawn layout.
     */
    private TouchRegion backRegion = new TouchRegion();
    private TouchRegion fwdRegion = new TouchRegion();
    private RichTextWidget richTextWidget = new RichTextWidget("", null);
    /**
     * Set on a pointer press inside a button so paintTop fills its box instead of outlining it;
     * cleared on release or activation.
     */
    private boolean backTouched;
    private boolean nextTouched;
	
	/**
	 * The listener, requesting to be notified when the user
	 * successfully completes the activation sequence or fails
	 */
	protected SuccessFailListener listener;
	
	public ActivationMessages() {
		super("", null);
		// The rich-text widget is the single scrolled body; each page swaps its text rather than
		// creating a new widget.
		setScrollableWidget(richTextWidget);
	}
	
	/**
	 * Renders whatever stage already holds and never advances it, except from STAGE_NONE, which
	 * falls through to the welcome page. STAGE_DONE clears the first-launch flag before reporting
	 * success, so a later execute skips the pages; STAGE_EXIT reports failure with a null second
	 * argument.
	 */
	private void nextStage() {
		switch (stage) {
			case STAGE_NONE:
				// falls through to show the welcome message
				stage = STAGE_WELCOME_MESSAGE;
			case STAGE_WELCOME_MESSAGE:
				showMessage(ResourceManager.getString("welcome"), ResourceManager.getString("welcomeMessage"));
				break;
			case STAGE_WEBSITE_MESSAGE:
				showMessage(ResourceManager.getString("website"), ResourceManager.getString("websiteMessage"));
				break;
			case STAGE_PRIVACY_MESSAGE:
				showMessage(ResourceManager.getString("privacy"), ResourceManager.getString("privacyMessage"));
				break;
			case STAGE_DONE:
				ConfigurationManager.isfirstTimeLaunched.set(false);
				listener.success(ActivationMessages.this);
				break;
			case STAGE_EXIT:
				listener.failure(ActivationMessages.this, null);
				break;
			case STAGE_ANDROID_WIFI_MESSAGE:
				showMessage(ResourceManager.getString("wifiGps"), ResourceManager.getString("wifiGpsMessage"));
				break;
		}


	}
	
	/**
	 * Replaces the body text and scrolls to the top so each page starts at its beginning, then
	 * repaints and refreshes the menu because the title, header labels and menu items all depend
	 * on the new stage.
	 */
	private void showMessage(String title, String message) {
		this.title = title;
		richTextWidget.setRichText(message);
		scrollToTop();
		Application.getApplicationContainer().repaint();
		Application.getApplicationContainer().refreshMenu();
	}
	

	/**
	 * On first launch it installs itself and shows the welcome page; otherwise it reports success
	 * at once without showing anything.
	 */
	public void execute(ActionSequence sequence) {
		if (ConfigurationManager.isfirstTimeLaunched.get()) {
			Application.setWidget(this);
			nextStage();
		} else {
			listener.success(this);
		}
	}

	public void setListener(SuccessFailListener l) {
		this.listener = l;
	}
	/**
	 * On the welcome page back leads to STAGE_EXIT, so the label becomes the exit text.
	 */
	public String getBackText() {
		if (stage == STAGE_WELCOME_MESSAGE) {
			return ResourceManager.getString("exitLabel");
		}
		return super.getBackText();
	}

	/**
	 * One forward item per page: Agree on the privacy page, Next on the other pages, and none in
	 * the terminal or initial stages.
	 */
	public void addMenuItems(ListWidget list) {
    	switch(stage) {
	    	case STAGE_PRIVACY_MESSAGE:
	    		list.append(new Object[] { LABEL_AGREE }, LABEL_AGREE);
	    		break;
			case STAGE_WELCOME_MESSAGE:
			case STAGE_WEBSITE_MESSAGE:
			case STAGE_ANDROID_WIFI_MESSAGE:
	    		list.append(new Object[] { LABEL_NEXT }, LABEL_NEXT);
	    		break;
    	}
	}
	
	/**
	 * Next and Agree act the same, and the current stage alone picks the successor. Example on a
	 * non-Android device: on the privacy page agreedToPrivacy is set true, stage becomes
	 * STAGE_DONE, and nextStage reports success. Any other non-null identifier leaves stage
	 * unchanged and just redraws the page; null is ignored.
	 */
	public int menuItemSelected(int commandType, Object identifier) {
		if (identifier != null) {
			if (LABEL_NEXT.equals(identifier) || LABEL_AGREE.equals(identifier)) {
	    		if (stage == STAGE_WELCOME_MESSAGE) {
	    			stage = STAGE_WEBSITE_MESSAGE;
	    		} else if (stage == STAGE_WEBSITE_MESSAGE) {
	    			stage = STAGE_PRIVACY_MESSAGE;
	    		} else if (stage == STAGE_PRIVACY_MESSAGE) {
	    			ConfigurationManager.agreedToPrivacy.set(true);
	    			if (ConfigurationManager.isAndroid.get()) {
	    				stage = STAGE_ANDROID_WIFI_MESSAGE;
	    			} else {
	    				stage = STAGE_DONE;
	    			}
	    		} else if (stage == STAGE_ANDROID_WIFI_MESSAGE) {
	    			stage = STAGE_DONE;
	    		}
	    	}
	    	nextStage();
		}
		
		return 0;
	}

	/**
	 * Process any first stage keys if the parent class is unable to process them.
	 */
	public boolean widgetKeyPressed(int keyCode) {
		
		// The select key advances the page only when the superclass call returns false, and that
		// same value is passed back. The transitions below mirror menuItemSelected and must be
		// kept in step with it.
		boolean unprocessed = super.widgetKeyPressed(keyCode);
		if (!unprocessed && Keys.KEY_CODE_SELECT.keyCode == keyCode) {
			if (stage == STAGE_WELCOME_MESSAGE) {
    			stage = STAGE_WEBSITE_MESSAGE;
    		} else if (stage == STAGE_WEBSITE_MESSAGE) {
    			stage = STAGE_PRIVACY_MESSAGE;
    		} else if (stage == STAGE_PRIVACY_MESSAGE) {
    			ConfigurationManager.agreedToPrivacy.set(true);
    			if (ConfigurationManager.isAndroid.get()) {
    				stage = STAGE_ANDROID_WIFI_MESSAGE;
	    		} else {
    				stage = STAGE_DONE;
    			}
    		} else if (stage == STAGE_ANDROID_WIFI_MESSAGE) {
    			stage = STAGE_DONE;
    		}
	    	nextStage();
        }
		return unprocessed;
	}
	
	/**
	 * Steps one page back. From the welcome page it moves to STAGE_EXIT, so nextStage reports
	 * failure.
	 */
	public void back() {
		if (stage == STAGE_WELCOME_MESSAGE) {
			stage = STAGE_EXIT;
		} else if (stage == STAGE_WEBSITE_MESSAGE) {
			stage = STAGE_WELCOME_MESSAGE;
		} else if (stage == STAGE_PRIVACY_MESSAGE) {
			
			stage = STAGE_WEBSITE_MESSAGE;
		} else if (stage == STAGE_ANDROID_WIFI_MESSAGE) {
			stage = STAGE_PRIVACY_MESSAGE;
		}
    	nextStage();
	}
	
	public PopupMenu getMenu() {
		return this;
	};
	
	public String getMenuLabel() {
		return MenuListener.DEFAULT_MENU_LABEL;
	}
	
	public String getCenterSoftkeyText() {
		return null;
	}
	
	/**
	 * Without touch support it returns an empty layout and draws no header. With touch, it draws a
	 * back button at the left and a next or agree button at the right edge, records their hit
	 * regions, and draws a separator line below them.
	 */
	protected LayoutInfo paintTop(GraphicsWrapper g, int left, int top, int width, int height) {
		if (!Application.getPlatformProvider().supportsTouchEvents()) {
			return new LayoutInfo(top, left, 0, 0);
		}
		
		// fill the background
		g.setColor(StyleSheet.ColorBackground);
		g.fillRect(left, top, width, height);
		
		CustomFont font = StyleSheet.FontDefault;
		String label = ResourceManager.getString("backLabel");
		//quick hack to have the proper left softkey/back button label on the forms.
		Debug.debugWrite("paintTop stage="+stage);
		if (stage == STAGE_WELCOME_MESSAGE) {
			label = "Quit";
		}
		g.setColor(StyleSheet.ColorMenuBorder);
		
		String nextLabel = ResourceManager.getString("labelNext");
		if (stage == STAGE_PRIVACY_MESSAGE) {
			nextLabel = ResourceManager.getString("agreeLabel");
		}

		// Back button position        
		int x = left + 8;
		int y = top + 8;
		int borderX = 5;
		int borderY = 5; 
		// The box holds the image plus 2 pixels plus the label, padded by 5 on each side. A
		// 16-pixel image and a 30-pixel label give w = 48 and a 58-pixel box starting at left + 3.
		int w = backImg.getWidth() + 2 + font.stringWidth(label);
		int h = Math.max(backImg.getHeight(), font.getHeight());
		if (backTouched) {
			g.fillRect(x-borderX, y-borderY, w + 2*borderX, h + 2*borderY);
		} else {
			g.drawRect(x-borderX, y-borderY, w + 2*borderX, h + 2*borderY);
		}
        backRegion.setX(x - borderX);
        backRegion.setY(y - borderY);
        backRegion.setRegionWidth(w + 2*borderX);
        backRegion.setRegionHeight(h + 2*borderY);
		
		// Back button
    	g.drawImage(backImg, x, y, 20);
		font.drawString(g, label, x + backImg.getWidth() + 2, y, 20);
			
		// The right button is laid out from its right edge: with left 0 and width 240, x = 232,
		// and a 48-pixel w puts the box from 179 to 237.
		x = left+width-8;
		y = top +8;
		w = font.stringWidth(nextLabel) + 2 + fwdImg.getWidth();
		h = Math.max(fwdImg.getHeight(), font.getHeight());
		g.setColor(StyleSheet.ColorMenuBorder);
		if (nextTouched) {
			g.fillRect(x-w-borderX, y-borderY, w + 2*borderX, h + 2*borderY);
		} else {
			g.drawRect(x-w-borderX, y-borderY, w + 2*borderX, h + 2*borderY);
		}
        fwdRegion.setX(x-w-borderX);
        fwdRegion.setY(y-borderY);
        fwdRegion.setRegionWidth(w + 2*borderX);
        fwdRegion.setRegionHeight(h + 2*borderY);
		font.drawString(g, nextLabel, x-w, y, 20);
		g.drawImage(fwdImg, x-fwdImg.getWidth(), y, 20);		
		// y moves past the button box plus 2 pixels; the line's y plus one becomes the height in
		// the returned LayoutInfo.
		y += h + 2*borderY + 2; 
		
		g.setColor(StyleSheet.ColorWhite);
		g.drawLine(left + 2, y, left + width - 4, y);
		y++;
		return new LayoutInfo(left, top, width, y);
	}

	protected LayoutInfo paintBottom(GraphicsWrapper g, int left, int top, int width, int height) {
		return new LayoutInfo(top, left, 0, 0);
	}
	
	/**
	 * Clears both highlights, then acts. The forward button sends LABEL_NEXT, which
	 * menuItemSelected also accepts on the privacy page, so tapping it there counts as agreeing.
	 */
	public boolean widgetPointerActivated(int x, int y) {
		backTouched = nextTouched = false;
		
		boolean handled = false;
		if (fwdRegion.contains(x, y)) {
			Debug.debugWrite("fwd pressed x= "+x+"y= "+y);			
			menuItemSelected(0,LABEL_NEXT);
			handled = true;
		} else if (backRegion.contains(x, y)) {
			Debug.debugWrite("back pressed x= "+x+"y= "+y);
			back();
			handled  = true;
		} else {
			handled = super.widgetPointerActivated(x, y);
		}
		return handled;
	}
	
	/**
	 * Only highlights and repaints; the page changes on activation, not on press.
	 */
	public boolean widgetPointerPressed(int x, int y) {
		boolean handled = false;
		if (fwdRegion.contains(x, y)) {
			nextTouched = true;
			Application.repaint();
			handled = true;
		} else if (backRegion.contains(x, y)) {
			backTouched = true;
			Application.repaint();
			handled  = true;
		} else {
			handled = super.widgetPointerPressed(x, y);
		}
		return handled;
	}

	/**
	 * Consumes every release regardless of position.
	 */
	public boolean widgetPointerReleased(int x, int y) {
		backTouched = nextTouched = false;
		return true;
	}
}
