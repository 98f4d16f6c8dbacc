/*
 * Holds the application's shared look as public static, non-final fields: RGB colors, FontManager
 * fonts, margins, paddings and border flags that widgets read directly. Field initializers run
 * first, in textual order, so derived values such as the frame margins use the fonts assigned just
 * above them. The static block then reads the configured margins-and-padding size (M, L or XL,
 * case-insensitive) and touch support once, swapping in larger fonts and scaling margins, paddings
 * and tab sizes. Values are copied, not linked, so an alias or a margin computed from a font keeps
 * its old value unless it is assigned again after its source changes.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.font.FontManager;

/**
 * Provides well known style definitions. These constants will normally remain
 * static during program execution. The intention is the keep things consistent
 * across the application.
 */
public abstract class StyleSheet 
{
	// Define a set of colors for easy use within the product.
	public static int ColorBlack = 0x000000;
	/**
	 * Many fields below start as a copy of ColorBlack or ColorWhite; assigning a new value to
	 * either later does not change those copies.
	 */
	public static int ColorWhite = 0xffffff;

	/**
	 * Should be good to use generaly as an application background color. 
	 */
	public static int ColorBackground = ColorWhite;  
	
	// colors for screen frame
	public static int ColorFrameBackground = ColorBlack;
	public static int ColorFrameBorder = ColorBlack;
	
	// colors for titlebar
	public static int ColorTitlebarBackground = 0x000000;
	public static int ColorTitlebarBorder = 0x000000;
	
	// colors for scrollbar indicator
	public static int ColorScrollbarOuter = 0x626068;
	public static int ColorScrollbarInner = 0xc8c2cc;
	
	// colors for tabbed widget
	public static int ColorTabBackground = ColorWhite;
	public static int ColorTabBackgroundActive = ColorBlack;
	public static int ColorTabBorder = ColorWhite;
	public static int ColorTabBarBackground = ColorWhite;
	
	// background colors for textboxes
	public static int ColorTextBoxBackground = ColorWhite;
	public static int ColorTextBoxBackgroundActive = ColorWhite;
	public static int ColorTextBoxBackgroundDisabled = 0xc0c0c0;
	public static int ColorTextBoxBorder = ColorBlack;
	
	// colors for pop-up menus
	public static int ColorMenuHeader = ColorWhite;
	public static int ColorMenuHeaderBorder = ColorBlack;
	public static int ColorMenuBackground = ColorWhite;
	public static int ColorMenuBackgroundActive = ColorBlack;
	public static int ColorMenuBackgroundInactive = ColorWhite;
	public static int ColorMenuBackgroundSkipped = 0x6699cc;
	public static int ColorMenuBorder = ColorBlack;
	
	// pop-up dialog colors
	public static int ColorPopupBackground = ColorWhite;
	public static int ColorPopupBackgroundActive = ColorBlack;
	public static int ColorPopupBorder = ColorBlack;
	
	// colors for icon highlight
	public static int ColorTouchIconBackgroundActive = 	0xffffff;
	
	// colors for alert widgets
	public static int ColorAlertBackground = 0xffffff;
	public static int ColorAlertHighlight = 0xffff66;
	public static int ColorAlertButtonBackground = 0xffffff;
	
	
	// colors for regular buttons
	public static int ColorButtonBackground = 0xffffff;
	public static int ColorButtonBackgroundHighlight = 0xffff66;
	public static int ColorButtonBorder = ColorBlack;
	
	// colors for notifier
	public static int ColorNotifierBackground = 0xff8c31;
	public static int ColorNotifierBackgroundExternal = 0xff8c31;
	public static int ColorNotifierBorderExternal = ColorBlack;
	
	// colors for progress bars
	public static int ColorProgressBarBackground = 0x669933;
	public static int ColorProgressBarForeground = ColorBlack;
	public static int ColorProgressBarBorder = ColorBlack;
	public static int ColorProgressBarInner = 0xc8ffc8;
	public static int ColorProgressBarOuter = 0x63cc63;
	
	// colors for text
	public static int ColorFontEmptyTextBox = 0xa0a0a0;
	public static int ColorFontDefault = ColorBlack;
	
	// colors for calendar
	public static int ColorCalendarBackground = 0xb5b5b0;
	public static int ColorCalendarDateBackground = 0xe9e9e8; /* offwhite */
	public static int ColorCalendarHeaderBackground = 0x00589b; /* blue */
	
	// colors for camera HUD overlay
	public static int ColorCameraHudBackground = 0x9fb4c7; /* gray */
	
	// colors for compass
	public static int ColorCompassForeground = 0x666600;
	public static int ColorCompassBackgroundOuter = 0xcccc66;
	public static int ColorCompassBackgroundInner = 0xffffff;
	public static int ColorCompassArrow = 0xff9933;
	
	// colors for navigation pointers
	public static int ColorNavPointDefault = 0x0000ff;
	public static int ColorNavPointCurrent = 0x00abea;
	public static int ColorNavPointNext = 0x00aa00;
	public static int ColorNavPointPrevious = 0xcccccc;

	// Font arguments are: face, style, size, color.

	/**
	 * Small plain black font.
	 */
	public static CustomFont SmallBlackFont = FontManager.getFont(
			64, 
			0,
			8, 
			FontManager.BLACK);

	/**
	 * Small bold black font.
	 */
	public static CustomFont SmallBoldBlackFont = FontManager.getFont(
			64, 
			1,
			8, 
			FontManager.BLACK);

	/**
	 * Small bold red font.
	 */
	public static CustomFont SmallBoldRedFont = FontManager.getFont(
			64, 
			1,
			8,
			FontManager.RED);
	
	/**
	 * Small bold white font.
	 */
	public static CustomFont SmallBoldWhiteFont = FontManager.getFont(
			64, 
			1,
			8,
			FontManager.WHITE);

	/**
	 * Medium bold black font.
	 */
	public static CustomFont MediumBoldBlackFont = FontManager.getFont(
			64, 
			1,
			0, 
			FontManager.BLACK);
	
	/**
	 * Medium bold white font.
	 */
	public static CustomFont MediumBoldWhiteFont = FontManager.getFont(
			64, 
			1,
			0, 
			FontManager.WHITE);
	
	/**
	 * Huge bold black font.
	 */
	public static CustomFont HugeBoldBlackFont = FontManager.getFont(
			64, 
			1,
			128, 
			FontManager.BLACK);
	
	/**
	 * Small italic font menu item label
	 */
	public static CustomFont SmallItalicFontMenuItemLabel = FontManager.getFont(
			64, 
			2,
			8, 
			FontManager.BLACK);

	/**
	 * Define Fonts
	 */
	public static CustomFont FontTitle = FontManager.getFont(64,
			0, 0, FontManager.WHITE);
	/**
	 * Under M, L, XL or touch the static block replaces FontTitle, FontDefault, FontHighlight,
	 * FontPopupHighlight, FontWhite, FontBlack, FontSoftKey, FontTab, FontEmptyTextBox and
	 * FontCompassDirection with size-16 versions; FontPopup and the other fonts keep the values
	 * set here.
	 */
	public static CustomFont FontDefault = FontManager.getFont(64,
			0, 0, FontManager.BLACK);
	public static CustomFont FontWhite = FontManager.getFont(64,
			0, 0, FontManager.WHITE);
	public static CustomFont FontBlack = FontManager.getFont(64,
			0, 0, FontManager.BLACK);
	public static CustomFont FontSmallBlack = FontManager.getFont(64,
			0, 8, FontManager.BLACK);
	public static CustomFont FontSmallWhite = FontManager.getFont(64,
			0, 8, FontManager.WHITE);
	public static CustomFont FontHighlight = FontManager.getFont(64,
			0, 0, FontManager.WHITE);
	public static CustomFont FontPopup = FontManager.getFont(64,
			0, 0, FontManager.WHITE);
	public static CustomFont FontPopupHighlight = FontManager.getFont(64,
			0, 0, FontManager.WHITE);
	public static CustomFont FontHighlightSmall = FontManager.getFont(64,
			0, 8, FontManager.WHITE);
	public static CustomFont FontSmallBold = FontManager.getFont(64,
			1, 8, FontManager.BLACK);
	public static CustomFont FontSmall = FontManager.getFont(64,
			0, 8, FontManager.BLACK);
	public static CustomFont FontLarge = FontManager.getFont(64,
			0, 16, FontManager.BLACK);
	public static CustomFont FontExtraLarge = FontManager.getFont(64,
			1, 16, FontManager.BLACK);
	public static CustomFont FontSoftKey = FontManager.getFont(64,
			0, 0, FontManager.WHITE);
	public static CustomFont FontTab = FontManager.getFont(64,
			0, 8, FontManager.BLACK);
	/**
	 * Refers to the same object as FontTab at this point; the static block assigns it again after
	 * replacing FontTab, otherwise it would keep the size-8 font.
	 */
	public static CustomFont FontTabActive = FontTab;
	/**
	 * Passes the RGB value ColorFontEmptyTextBox has during initialization, so changing that color
	 * later does not recolor this font.
	 */
	public static CustomFont FontEmptyTextBox = FontManager.getFont(64,
			0, 0, ColorFontEmptyTextBox);
	public static CustomFont FontCompassDirection = FontManager.getFont(64,
			0, 0, FontManager.BLACK);
	/**
	 * Shares FontSmall's object, and the static block never replaces either, so alert messages
	 * keep this font in every configuration.
	 */
	public static CustomFont FontAlertMessage = FontSmall;
	
	/**
	 * Define margins and padding
	 */
	public static int MarginMenu = 4;
	public static int MarginMenuItem = 2;
	public static int MarginMenuItemCol = 4;
	public static int MarginTab = 2;
	public static int MarginTabbedWidget = 7;
	public static int MarginTitleBar = 2;
	/**
	 * Measured from the FontSoftKey assigned above; the static block later replaces FontSoftKey
	 * but only adds fixed amounts (18, 28 or 38) to this value instead of measuring again.
	 */
	public static int MarginFrameBottom = FontSoftKey.getHeight() + 2;
	/**
	 * The taller of the title font and 15, plus 4, plus the title bar margin on both sides; with a
	 * font height of 12 this gives 15 + 4 + 4 = 23. The M, L and XL branches recompute it with a
	 * floor of 30 and the new FontTitle.
	 */
	public static int MarginFrameTop = Math.max(FontTitle.getHeight(), 15) + 4 + 2*MarginTitleBar;
	public static int PaddingAlertButtonHorizontal = 2;
	public static int PaddingAlertButtonVertical = 2;
	public static int PaddingPopupMenuItem = 10;
	public static int MarginTextBox = 2;
	public static int MarginLabel = 2;
	public static int MarginSoftkey = 4;
	public static int PaddingTextBox = 3;
	public static int WidthTab = 24;
	public static int HeightTab = 24;
	public static int PaddingTab = 4;
	public static int PaddingCalendar = 2;
	public static int ArcDiameterTab = HeightTab  - 10;
	
	/**
	 * Define border
	 */
	public static int BorderMenu = 0; // no border
	public static boolean BorderTitle = true; // border
	/**
	 * Turned on by the static block only on touch platforms.
	 */
	public static boolean BorderMenuItem = false; // no border

	/**
	 * Define appearance of scrollable window items when highlighted and selected
	 */
	public static int ColorScrollIndicator 	= ColorTabBackgroundActive;
	public static int WidthScollableItemBorder = 1;

	// Run this to set values unique to this style sheet.
	static {
		
		/**
		 * Handle different combinations of margins & padding sizes and touch/Non-touch
		 */
		if (ConfigurationManager.marginsAndPaddingSize.get().equalsIgnoreCase("M") || 
			ConfigurationManager.marginsAndPaddingSize.get().equalsIgnoreCase("L") ||
			ConfigurationManager.marginsAndPaddingSize.get().equalsIgnoreCase("XL")||
			Application.getPlatformProvider().supportsTouchEvents()
			){
			
			// Entered for M, L and XL as well as for any touch platform, so every later branch
			// sees these size-16 fonts and a title bar margin of 6. marginsAndPaddingSize.get()
			// must return a non-null string, because each test calls equalsIgnoreCase on it during
			// class initialization.
			FontTitle = FontManager.getFont(64,
											0, 16, FontManager.WHITE);
			FontDefault = FontManager.getFont(64,
											  0, 16, FontManager.BLACK);
			FontHighlight = FontManager.getFont(64,
												0, 16, FontManager.WHITE);
			FontPopupHighlight = FontManager.getFont(64,
													 0, 16, FontManager.WHITE);
			FontWhite = FontManager.getFont(64,
											0, 16, FontManager.WHITE);
			FontBlack = FontManager.getFont(64,
											0, 16, FontManager.BLACK);
			FontSoftKey = FontManager.getFont(64,
											  0, 16, FontManager.WHITE);
			FontTab = FontManager.getFont(64,
										  1, 16, FontManager.BLACK);
			FontTabActive = FontTab;
			FontEmptyTextBox = FontManager.getFont(64,
												   0, 16, ColorFontEmptyTextBox);
			// Assigns the touch flag directly, so a non-touch M, L or XL configuration leaves item
			// borders off.
			BorderMenuItem	= Application.getPlatformProvider().supportsTouchEvents(); // borders only on touch platforms
			// Feeds the 2*MarginTitleBar term when the M, L or XL branches recompute
			// MarginFrameTop; on touch-only setups MarginFrameTop keeps the value computed earlier
			// with 2.
			MarginTitleBar = 6;
			WidthScollableItemBorder = 4;
			FontCompassDirection = FontManager.getFont(64,
													   0, 16, FontManager.BLACK);
		}
		// Checked before M so that L and XL take this branch; the branches exclude each other, so
		// a touch platform set to L or XL gets only these values.
		if( ConfigurationManager.marginsAndPaddingSize.get().equalsIgnoreCase("L")|| 
			ConfigurationManager.marginsAndPaddingSize.get().equalsIgnoreCase("XL")){
			// From the default of 2: (2*2+1)*4 = 20; PaddingTextBox becomes 3*5+1 = 16 and
			// PaddingTab 4*4 = 16.
			MarginMenuItem = (MarginMenuItem*2+1)*4 ;
			PaddingTextBox = PaddingTextBox*5+1;
			PaddingTab = PaddingTab*4;
			// With MarginTitleBar already 6 from the block above this is max(title height, 30) + 8
			// + 12, for example 50 when the title font is 30 pixels high or less.
			MarginFrameTop = Math.max(FontTitle.getHeight(), 30) + 8 + 2*MarginTitleBar;
			MarginFrameBottom += 38;
			if( ConfigurationManager.marginsAndPaddingSize.get().equalsIgnoreCase("XL")) {
				// Dividing by 0.25 quadruples the tab size from 24 to 96, and ArcDiameterTab later
				// becomes (int)(96*0.58) = 55; alert button padding grows to 30 by 34.
				WidthTab =(int)(WidthTab/0.25);
				HeightTab =(int)(HeightTab/0.25);
				PaddingAlertButtonHorizontal += 28;
				PaddingAlertButtonVertical += 32;
			}
			else if (ConfigurationManager.marginsAndPaddingSize.get().equalsIgnoreCase("L")) {
				// Dividing by 0.4 scales the tabs by 2.5; alert button padding becomes 16 by 18.
				WidthTab =(int)(WidthTab/0.4);
				HeightTab =(int)(HeightTab/0.4);
				PaddingAlertButtonHorizontal += 14;
				PaddingAlertButtonVertical += 16;
				
			}
			// Popup item padding follows the scaled menu item margin, so it becomes 20 here
			// instead of the default 10.
			PaddingPopupMenuItem = MarginMenuItem;
			
		}else if ( ConfigurationManager.marginsAndPaddingSize.get().equalsIgnoreCase("M")) {
			// M scaling: menu item margin 2*5 = 10, text box padding 9, tabs (int)(24/0.53) = 45
			// with an arc of (int)(45*0.58) = 26, and tab padding 12.
			MarginMenuItem = MarginMenuItem*5;
			PaddingTextBox = PaddingTextBox*3;
			WidthTab =(int)(WidthTab/0.53);
			HeightTab =(int)(HeightTab/0.53);
			PaddingTab *= 3;
			PaddingAlertButtonHorizontal += 12;
			PaddingAlertButtonVertical += 14;
			MarginFrameTop = Math.max(FontTitle.getHeight(), 30) + 8 + 2*MarginTitleBar;
			MarginFrameBottom += 28;
			PaddingPopupMenuItem = MarginMenuItem;
		}
		else if(Application.getPlatformProvider().supportsTouchEvents()){
			// Touch platforms with no recognised size setting: menu item margin 2*2+3 = 7, text
			// box padding 6, tab padding 8, alert button padding 12 by 14, and popup item padding
			// 7.
			MarginMenuItem= MarginMenuItem*2 + 3 ;
			PaddingTextBox = PaddingTextBox*2;
			WidthTab =(int)(WidthTab/0.8);
			HeightTab =(int)(HeightTab/0.8);
			PaddingTab *= 2;
			PaddingAlertButtonHorizontal += 10 ;
			PaddingAlertButtonVertical += 12 ;
			MarginFrameBottom += 18;
			PaddingPopupMenuItem = MarginMenuItem;
		}
		// Runs for every configuration, including when no branch matched, so the HeightTab - 10
		// initializer never survives; the 24-pixel default height gives 13.
		ArcDiameterTab = (int)(HeightTab  * 0.58);
	}

}
