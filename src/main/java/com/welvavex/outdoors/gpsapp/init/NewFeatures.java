/*
 * Shows a one-page rich-text summary of new features after the application version changes, then
 * reports success to a SuccessFailListener. The constructor picks a resource key from appType and
 * builds the body text once. execute records the current version in lastVersion and then either
 * installs the page or reports success at once. The page is dismissed through the OK menu item,
 * the touch button drawn by paintTop, widgetSelected or commandAction, each of which reports
 * success to the listener. setListener must be called before execute.
 */
package com.welvavex.outdoors.gpsapp.init;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.actions.Action;
import com.welvavex.mobile.actions.ActionSequence;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.DecorativeScrollableContainer;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.CustomForm;
import com.welvavex.mobile.ui.widgets.CustomFormCommand;
import com.welvavex.mobile.ui.widgets.RichTextWidget;
import com.welvavex.mobile.util.ImageUtil;

public class NewFeatures extends DecorativeScrollableContainer implements Action, PopupMenu {
	
	/**
	 * Formatting prefix applied to the heading line, and the separator that puts an empty line
	 * between the heading and the body.
	 */
	private static final String BOLD = "face:monospace;size:large;style:bold;|";
	private static final String NEWEMPTYLINE = "\n|\n";
	private static final String WHAT_IS_NEW = ResourceManager.getString("newFeaturesLabel");
	/**
	 * The same string instance serves as menu text and identifier; menuItemSelected compares with
	 * ==, so the identifier must be this exact instance.
	 */
	private static final String label = ResourceManager.getString("okayLabel");
	private String newFeaturesKey;
	
	/**
	 * The listener, requesting to be notified when the user
	 * successfully completes the activation sequence or fails
	 */
	protected SuccessFailListener listener;

	ImageWrapper fwdImg = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_fwd"));
    private TouchRegion buttonRegion = new TouchRegion();
    private boolean buttonTouched = false;

	private RichTextWidget message;

	public NewFeatures(){
		super(WHAT_IS_NEW,null);

		 //Decide which message to show depending on app type.
		if(ConfigurationManager.appType.get() == 2) {
			newFeaturesKey = "newFeatures";
		}
		else {
			newFeaturesKey = "newFeaturesAS";
		}

		message = new RichTextWidget("",back);

		setScrollableWidget(message);

		StringBuffer sb = new StringBuffer();
		// Body is BOLD, then the heading, then the separator, then the text looked up under
		// newFeaturesKey.
		sb.append(BOLD).append(WHAT_IS_NEW).append(NEWEMPTYLINE).append(ResourceManager.getString(newFeaturesKey));
		message.setRichText(sb.toString());
	}

	public void execute(ActionSequence sequence) {
		// The stored version is updated before the decision is made, so the page appears at most
		// once per version change.
		if (!Application.getInstance().getVersion().equals(ConfigurationManager.lastVersion.get())) {
			//we are new here set this version as the old one
			ConfigurationManager.lastVersion.set(Application.getInstance().getVersion());
			//now if we have never logged in or there is no info don't display
			if (!"".equals(ConfigurationManager.username.get()) && !("#" + newFeaturesKey + "#").equals(ResourceManager.getString(newFeaturesKey))) {
				// Shown only when a username is stored and the lookup did not return the key
				// wrapped in # characters, which this check treats as having no text.
				Application.setWidget(this);
			} else {
				listener.success(NewFeatures.this);
			}
		} else {
			listener.success(NewFeatures.this);
		}
	}

    public void widgetSelected(Widget w) {
        listener.success(NewFeatures.this);
    }

	public void commandAction(CustomFormCommand cmd, CustomForm form) {
        listener.success(NewFeatures.this);
    }

	public void setListener(SuccessFailListener l) {
		this.listener = l;
	}

	public PopupMenu getMenu() {
		return this;
	};

	public String getMenuLabel() {
		return MenuListener.DEFAULT_MENU_LABEL;
	}

	protected LayoutInfo paintBottom(GraphicsWrapper g, int left, int top, int width, int height) {
		return new LayoutInfo(top, left, 0, 0);
	}

	/**
	 * Draws the header only when touch events are supported; otherwise it returns an empty layout.
	 * The right-aligned button uses 3-pixel padding, and its text is the literal OK rather than
	 * label.
	 */
	protected LayoutInfo paintTop(GraphicsWrapper g, int left, int top, int width, int height) {
		if (label != null && Application.getPlatformProvider().supportsTouchEvents()) {
			// fill the background
			g.setColor(StyleSheet.ColorBackground);
			g.fillRect(left, top, width, height);

			int x = left+width-8;
			int y = top +8;
			int borderX = 3;
			int borderY = 3;
			g.setColor(StyleSheet.ColorMenuBorder);
			CustomFont font = StyleSheet.FontDefault;
			String nextLabel = "OK";

			int w = font.stringWidth(nextLabel) + 2 + fwdImg.getWidth();
			int h = Math.max(fwdImg.getHeight(), font.getHeight());
			if (buttonTouched) {
				g.fillRect(x-w-borderX, y-borderY, w + 2*borderX, h + 2*borderY);
			} else {
				g.drawRect(x-w-borderX, y-borderY, w + 2*borderX, h + 2*borderY);
			}
	        buttonRegion.setX(x-w-borderX);
	        buttonRegion.setY(y-borderY);
	        buttonRegion.setRegionWidth(w + 2*borderX);
	        buttonRegion.setRegionHeight(h + 2*borderY);
			font.drawString(g, nextLabel, x-w, y, 20);
			g.drawImage(fwdImg, x-fwdImg.getWidth(), y, 20);
			// With a 16-pixel-high image the separator sits at top + 8 + 16 + 7 = top + 31, and
			// top + 32 is returned as the height.
			y += fwdImg.getHeight() + 7;
			g.setColor(StyleSheet.ColorWhite);
			g.drawLine(left+2, y, left+width-4, y);
			y++;
			return new LayoutInfo(left, top, width, y);
		}
		return new LayoutInfo(top, left, 0, 0);
	}

	public void addMenuItems(ListWidget list) {
		list.append(label);
	}

	/**
	 * Only the OK item acts, and without a listener it falls back to back(). Always returns 0.
	 */
	public int menuItemSelected(int commandType, Object identifier) {
		if (label == identifier) {
			if (null != listener) {
				listener.success(this);
			} else {
				back();
			}
		}
		return 0;
	}

	public String getCenterSoftkeyText() {
		return null;
	}
	
	/**
	 * Clears the highlight; a tap inside the button is routed through menuItemSelected with label
	 * so it behaves exactly like the menu item.
	 */
	public boolean widgetPointerActivated(int x, int y) {
		buttonTouched = false;
		boolean handled = false;
		if (buttonRegion.contains(x, y)) {			
			menuItemSelected(0,label);
			handled = true;
		} else {
			handled = super.widgetPointerActivated(x, y);
		}
		return handled;
	}
	
	/**
	 * Only highlights and repaints; dismissal happens on activation.
	 */
	public boolean widgetPointerPressed(int x, int y) {
		boolean handled = false;
		if (buttonRegion.contains(x, y)) {
			buttonTouched = true;
			Application.repaint();
			handled = true;
		} else {
			handled = super.widgetPointerPressed(x, y);
		}
		return handled;
	}

	/**
	 * Consumes every release regardless of position.
	 */
	public boolean widgetPointerReleased(int x, int y) {
		buttonTouched = false;
		return true;
	}
}
