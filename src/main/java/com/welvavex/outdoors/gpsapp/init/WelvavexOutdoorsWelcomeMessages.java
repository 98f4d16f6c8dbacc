/*
 * Runs a first-launch walkthrough of six text pages shown in a scrollable rich-text area. The
 * stage field holds the current page. menuItemSelected, back and the touch handlers change it and
 * then call nextStage, which either shows that page through showMessage or, for the DONE, SKIP and
 * EXIT stages, hands control back. Used as an action, execute shows the first page only while the
 * first-time flag is true and otherwise reports success at once; finishing or skipping clears the
 * flag, and leaving does not. Built with a back widget, it shows the first page at construction,
 * and the end stages return to that widget when no listener is set.
 */
package com.welvavex.outdoors.gpsapp.init;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.actions.Action;
import com.welvavex.mobile.actions.ActionSequence;
import com.welvavex.mobile.config.ConfigurationFlag;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.DecorativeScrollableContainer;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.RichTextWidget;
import com.welvavex.mobile.util.ImageUtil;
import com.welvavex.mobile.util.TextUtil;

public class WelvavexOutdoorsWelcomeMessages extends DecorativeScrollableContainer implements Action, PopupMenu {
	
	/**
	 * Stages 1 to 6 are the pages in order, and the values double as the page number in the title;
	 * the three end stages sit apart from the pages.
	 */
	private static final int STAGE_NONE = 0;
	private static final int STAGE_WELCOME_MESSAGE = 1;
	private static final int STAGE_MAINMENU_MESSAGE = 2;
	private static final int STAGE_FIRSTTRIP_MESSAGE = 3;
	private static final int STAGE_STORE_TRIPS = 4;
	private static final int STAGE_WHATELSE_MESSAGE = 5;
	private static final int STAGE_GUIDE_MESSAGE = 6;
	private static final int STAGE_DONE = 10;
	private static final int STAGE_EXIT = 11;
	private static final int STAGE_SKIP = 12;
	
	
	/**
	 * Markup prefixes for the rich-text widget, put before each heading and each body segment.
	 */
	private static final String BOLD = "face:monospace;size:large;style:bold;|";
	private static final String PLAIN = "style:plain;size:small;|";
	private static final String NEWEMPTYLINE = "\n|\n";
	private static final String SINGLEEMPTYLINE = "\n";
	
	/**
	 * Resolved once when the class loads. The same strings serve as the menu item identifiers, and
	 * menuItemSelected matches them with equals.
	 */
	private final static String LABEL_NEXT = ResourceManager.getString("labelNext");
	private final static String LABEL_SKIP = ResourceManager.getString("labelSkip");
	private final static String LABEL_DONE = ResourceManager.getString("doneLabel");

	/**
	 * Read by execute to decide whether to show the walkthrough; set to false when it is finished
	 * or skipped with a listener.
	 */
	private final static ConfigurationFlag isfirstTimeLaunched = new ConfigurationFlag("gpsAppFirstTime", true, true);
	
	ImageWrapper backImg = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_back"));
	ImageWrapper fwdImg = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_fwd"));
	/**
	 * Bounds of the drawn top buttons, refreshed on each touch paint and tested by the pointer
	 * handlers.
	 */
	private TouchRegion backRegion = new TouchRegion();
	private TouchRegion fwdRegion = new TouchRegion();
	/**
	 * Pressed-highlight flags, set on pointer press and cleared on activation or release.
	 */
	private boolean nextTouched;
	private boolean backTouched;
	
	/**
	 * Denominator of the page counter in the title, as in "(3/6)".
	 */
	int STAGES = 6;
	
	private int stage = STAGE_NONE;
    private RichTextWidget richTextWidget;
    protected SuccessFailListener listener;
	
	/**
	 * Used as an action; the first message is shown on execute.
	 */
	public WelvavexOutdoorsWelcomeMessages(){
		super("", null);
		richTextWidget = new RichTextWidget("",null);
		setScrollableWidget(richTextWidget);
	}
	
	/**
	 * Unlike the no-argument form, this shows the first page immediately.
	 */
	public WelvavexOutdoorsWelcomeMessages(PrimaryWidget back){
		super("", back);
		richTextWidget = new RichTextWidget("",back);
		setScrollableWidget(richTextWidget);
		nextStage();
	}
	
    private void nextStage() {
		switch (stage) {
		// There is no break here: the first call moves to stage 1 and falls into showing the
		// welcome page.
		case STAGE_NONE:
			stage = STAGE_WELCOME_MESSAGE;
		case STAGE_WELCOME_MESSAGE:
			// Each page passes a key prefix and a segment count; here the prefix is
			// "trWelcomeMessage" with five segments.
			showMessage(ResourceManager.getString("welcome"),
						new StringBuffer().append("tr")
						.append("WelcomeMessage").toString() , 5);
			break;
		case STAGE_MAINMENU_MESSAGE:	
			showMessage(ResourceManager.getString("mainMenu"),
						new StringBuffer().append("tr")
						.append("MainMenuMessage").toString(), 1);
			break;
		case STAGE_FIRSTTRIP_MESSAGE:
			showMessage(ResourceManager.getString("firstTrip") , 
					new StringBuffer().append("tr").append("FirstStepMessage").toString(), 5);
			break;
		case STAGE_STORE_TRIPS:
			showMessage(ResourceManager.getString("storemaps"),
					new StringBuffer().append("tr").append("StoreMapsMessage").toString() ,1);
			break;
		case STAGE_WHATELSE_MESSAGE:
			showMessage(ResourceManager.getString("whatelse"),
					new StringBuffer().append("tr").append("WhatElseMessage").toString(),5);
			break;
		case STAGE_GUIDE_MESSAGE:
			showMessage(ResourceManager.getString("guide"),
						new StringBuffer().append("tr").append("UsingGuideTripMessage").toString(), 2);
			break;
		// With a listener, this clears the first-time flag and reports success; otherwise it
		// returns to the back widget, and with neither nothing happens.
		case STAGE_DONE:
			if (listener != null){
				isfirstTimeLaunched.set(false);
				listener.success(this);
			} else if (back!=null){
				Application.setWidget(back);
			}
			break;
		// Leaving from the first page reports failure and keeps the flag, so the walkthrough shows
		// again on the next launch.
		case STAGE_EXIT:
			if (listener!=null){
				listener.failure(this, null);
			} else if (back!=null){
				Application.setWidget(back);
			}
			break;
		case STAGE_SKIP:
			if (listener != null){
				isfirstTimeLaunched.set(false);
				listener.success(this);
			} else if (back!=null){
				Application.setWidget(back);
			}
		}
    }
	
	/**
	 * Builds one page from numbered resources: for each i from 1 to segments, an optional heading
	 * from prefix+"Heading"+i and a body from prefix+i. For example, "trMainMenuMessage" with 1
	 * segment reads trMainMenuMessageHeading1 and trMainMenuMessage1.
	 */
	private void showMessage(String title, String message, int segments){
		this.title = new StringBuffer().append(title)
			.append(" (").append(stage).append("/").append(STAGES).append(")").toString();
		StringBuffer text = new StringBuffer();
		for (int i = 1; i <= segments; i++){
			// A heading that resolves to an empty string is left out, while the body segment is
			// always added.
			if (!"".equals(ResourceManager.getString(new StringBuffer().append(message)
					.append("Heading").append(i).toString()))){
				text.append(BOLD).append(process(ResourceManager.getString(new StringBuffer()
						.append(message).append("Heading").append(i).toString())));
				// The first heading gets a blank line after it; later headings get only a line
				// break.
				if (i == 1){
					text.append(NEWEMPTYLINE);
				} else {
					text.append(SINGLEEMPTYLINE);
				}
			}
			text.append(PLAIN)
				.append(process(ResourceManager.getString(new StringBuffer().append(message).append(i).toString())))
				.append(NEWEMPTYLINE);
		}
		richTextWidget.setRichText(text.toString());
		scrollToTop();
		// Refreshing the menu makes its items match the new stage, such as Done on the last page.
		Application.getApplicationContainer().refreshMenu();
		Application.repaint();
	}
	
	/**
	 * Processes a resource string and replaces tags
	 */
	private String process(String string){
		String applicationName = "AllSportGPS";
		String website = "trailmaps.example";
		if ("WelvavexOutdoorsBP".equalsIgnoreCase(ConfigurationManager.applicationName.get())){
			website = "hikingmag.example";
			applicationName = ResourceManager.getString("backpacker");
		} else if ("WelvavexOutdoors".equalsIgnoreCase(ConfigurationManager.applicationName.get())){
			applicationName = ResourceManager.getString("welvavexOutdoors");
		}
		String processedString = TextUtil.replace(
				TextUtil.replace(string,
						"@applicationName@", applicationName), 
				"@website@", website);
		Debug.debugWrite("process =" + processedString);
		return processedString;
	}
	
    public void execute(ActionSequence sequence) {
		// When the walkthrough has been done before, control passes straight on, so the listener
		// must already be set.
		if (isfirstTimeLaunched.get()){
			Application.setWidget(this);
			nextStage();
		} else {
			listener.success(this);
		}
	}
    
    public void setListener(SuccessFailListener listener) {
		this.listener = listener;
	}

    public void addMenuItems(ListWidget list) {
    	// The last page offers only Done; every other stage offers Next and Skip.
    	if (stage == STAGE_GUIDE_MESSAGE){
    		list.append(new Object[] { LABEL_DONE }, LABEL_DONE);
    	} else {
			list.append(new Object[] { LABEL_NEXT }, LABEL_NEXT);
			list.append(new Object[] { LABEL_SKIP }, LABEL_SKIP);
    	}
	}

	/**
	 * Steps one page back and reshows it; from the first page it goes to EXIT. On any other stage
	 * the value is unchanged and nextStage repeats that stage's action.
	 */
	public void back() {
		if (stage==STAGE_WELCOME_MESSAGE){
			stage = STAGE_EXIT;
		} else if (stage==STAGE_MAINMENU_MESSAGE){
			stage = STAGE_WELCOME_MESSAGE;
		} else if (stage==STAGE_FIRSTTRIP_MESSAGE){
			stage = STAGE_MAINMENU_MESSAGE;
		} else if (stage==STAGE_STORE_TRIPS){
			stage = STAGE_FIRSTTRIP_MESSAGE;
		} else if (stage==STAGE_WHATELSE_MESSAGE){
			stage = STAGE_STORE_TRIPS;
		} else if (stage==STAGE_GUIDE_MESSAGE){
			stage = STAGE_WHATELSE_MESSAGE;
		}
		nextStage();
	}

	public String getBackText() {
		return super.getBackText();
	}
	
	public String getCenterSoftkeyText() {
		return null;
	}
	
	public String getMenuLabel() {
		return MenuListener.DEFAULT_MENU_LABEL;
	}
	
	public PopupMenu getMenu() {
		return this;
	}

	/**
	 * Returns 0 for a null identifier and 1 otherwise. Next advances one page, and from the last
	 * page it goes to DONE; Skip and Done jump to their end stages. An unknown identifier leaves
	 * the stage as it is and just reruns nextStage.
	 */
	public int menuItemSelected(int commandType, Object identifier) {
    	Debug.debugWrite("menuItemSelected() id = "+identifier);
    	if (identifier == null) {
    		return 0;
    	} else {
    		if (LABEL_NEXT.equals(identifier)) {
    			if (stage == STAGE_WELCOME_MESSAGE){
    				stage = STAGE_MAINMENU_MESSAGE;
    			} else if (stage == STAGE_MAINMENU_MESSAGE){
    				stage = STAGE_FIRSTTRIP_MESSAGE;
    			} else if (stage == STAGE_FIRSTTRIP_MESSAGE){
    				stage = STAGE_STORE_TRIPS;
    			} else if (stage == STAGE_STORE_TRIPS){
    				stage = STAGE_WHATELSE_MESSAGE;
    			}else if (stage == STAGE_WHATELSE_MESSAGE){
    				stage = STAGE_GUIDE_MESSAGE;
    			} else if (stage == STAGE_GUIDE_MESSAGE){
    				stage = STAGE_DONE;
    			}
    		} else if (LABEL_SKIP.equals(identifier)) {
    			stage = STAGE_SKIP;
    		} else if (LABEL_DONE.equals(identifier)) {
    			stage = STAGE_DONE;
    		}
			nextStage();
    	}
    	return 1;
	}
	
	protected LayoutInfo paintTop(GraphicsWrapper g, int left, int top, int width, int height) {
		// Without touch support there are no on-screen buttons, and the top area takes no space.
		if (!Application.getPlatformProvider().supportsTouchEvents()) {
			return new LayoutInfo(top, left, 0, 0);
		} else {
		
			g.setColor(StyleSheet.ColorBackground);
			g.fillRect(left, top, width, height);
			int zoomPadding = 8;
			int borderPadding = 3;
			CustomFont labelFont = StyleSheet.FontDefault;
			String backLabel = ResourceManager.getString("backLabel");
			int x,y;
			
			Debug.debugWrite("paintTop stage="+stage);
			
			// paint back button
			g.setColor(StyleSheet.ColorMenuBorder);
			x = left + zoomPadding;
			y = top + zoomPadding;
			// Button contents are the icon, a 2-pixel gap and the label, and the border adds
			// borderPadding on every side. Example: an icon 16 wide and a label 40 wide give 58,
			// so the border box is 64 wide and starts at left + 5.
			int buttonContentsWidth = backImg.getWidth() + 2 + labelFont.stringWidth(backLabel);
			int buttonContentsHeight = Math.max(backImg.getHeight(), labelFont.getHeight());
			if (backTouched) {
				g.fillRect(x - borderPadding, y - borderPadding, buttonContentsWidth + (2*borderPadding), buttonContentsHeight + (2*borderPadding));
			} else {
				g.drawRect(x - borderPadding, y - borderPadding, buttonContentsWidth + (2*borderPadding), buttonContentsHeight + (2*borderPadding));
			}
			
			// Set the touch region (including the border)
			backRegion.setX(x - borderPadding);
			backRegion.setY(y - borderPadding);
			backRegion.setRegionWidth(buttonContentsWidth + (2*borderPadding));
			backRegion.setRegionHeight(buttonContentsHeight + (2*borderPadding));
			
			g.drawImage(backImg, x, y, 20);
			labelFont.drawString(g, backLabel, x + backImg.getWidth() + 2, y, 20);
			
			// paint next
			String nextLabel = ResourceManager.getString("labelNext");
			// The next button is laid out leftwards from the right edge minus padding, so its
			// label starts buttonContentsWidth left of x and its icon ends at x.
			x = left + width - zoomPadding;
			y = top + zoomPadding;
			buttonContentsWidth = labelFont.stringWidth(nextLabel) + 2 + fwdImg.getWidth();
			buttonContentsHeight = Math.max(fwdImg.getHeight(), labelFont.getHeight());
			
			g.setColor(StyleSheet.ColorMenuBorder);
			if (nextTouched) {
				g.fillRect(x - buttonContentsWidth - borderPadding, y - borderPadding, buttonContentsWidth + (2*borderPadding), buttonContentsHeight + (2*borderPadding));
			} else {
				g.drawRect(x - buttonContentsWidth - borderPadding, y - borderPadding, buttonContentsWidth + (2*borderPadding), buttonContentsHeight + (2*borderPadding));
			}
			
			// set the touch region
			fwdRegion.setX(x - buttonContentsWidth - borderPadding);
			fwdRegion.setY(y - borderPadding);
			fwdRegion.setRegionWidth(buttonContentsWidth + (2*borderPadding));
			fwdRegion.setRegionHeight(buttonContentsHeight + (2*borderPadding));
			
			labelFont.drawString(g, nextLabel, x - buttonContentsWidth, y, 20);
			g.drawImage(fwdImg, x - fwdImg.getWidth(), y, 20);
			
			// The separator line sits 2 pixels below the button border, and the reported height
			// reaches one pixel past it.
			y += buttonContentsHeight + (2*borderPadding) + 2;
			g.setColor(StyleSheet.ColorWhite);
			g.drawLine(left + 2, y, left + width - 4, y);

			return new LayoutInfo(left, top, width, y + 1);
		}
	}
	
	/**
	 * There is no bottom area, so this reports zero size.
	 */
	protected LayoutInfo paintBottom(GraphicsWrapper g, int left, int top, int width, int height) {
		return new LayoutInfo(top, left, 0, 0);
	}
	
	public boolean widgetPointerActivated(int x, int y) {
		// Highlights are cleared first, so the next repaint shows both buttons unpressed.
		backTouched = false;
		nextTouched = false;
		boolean handled = true;
		// The forward button acts like the Next menu item and the back button like the back key;
		// any other point goes to the container.
		if (fwdRegion.contains(x, y)) {
			Debug.debugWrite("fwd pressed x= "+x+"y= "+ y);
			menuItemSelected(0, LABEL_NEXT);
		} else if (backRegion.contains(x, y)) {
			Debug.debugWrite("back pressed x= "+x+"y= "+ y);
			back();
		} else {
			handled = super.widgetPointerActivated(x, y);
		}
		return handled;
	}

	/**
	 * This only sets the highlight and repaints; the action itself runs on activation.
	 */
	public boolean widgetPointerPressed(int x, int y) {
		boolean handled = true;
		if (fwdRegion.contains(x, y)) {
			nextTouched = true;
			Application.repaint();
		} else if (backRegion.contains(x, y)) {
			backTouched = true;
			Application.repaint();
		} else {
			handled = super.widgetPointerPressed(x, y);
		}
		return handled;
	}

	/**
	 * Clears both highlights and claims the event, without repainting.
	 */
	public boolean widgetPointerReleased(int x, int y) {
		backTouched = false;
		nextTouched = false;
		return true;
	}
}
