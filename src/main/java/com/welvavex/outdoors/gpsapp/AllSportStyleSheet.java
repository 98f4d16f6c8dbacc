/*
 * Sets the shared StyleSheet colors, fonts and tab sizes for the running app, choosing values from
 * the application name, app type, Blackberry flag and touch support. init writes static fields in
 * a fixed order where later assignments win: first the all-sport or outdoors palette, then a
 * backpacking override inside the outdoors branch, then settings common to all apps that can
 * replace fonts set earlier. A derived color copies an int at assignment time, so each one is
 * reassigned after the color it follows changes.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.font.FontManager;

public class AllSportStyleSheet extends StyleSheet {
	// All Sport GPS
	public static int ColorTripViewBackground = 0xffffff; 
	public static int ColorLogsSummaryBackground	= 0xffffff; 
	public static int ColorMapPositionMarker = 0x999999;
	public static int ColorTrackDefault = 0x0000ff;
	public static int ColorTrackFollowed = 0x00ff00;
	public static int ColorTrackResting = 0xffff00;
	public static int ColorTrackPaused = 0xbebebe;
	public static int ColorTrackNoGps = 0xff0000;
	/**
	 * The outdoors branch of init replaces the axes, line and followed-line profile colors; the
	 * all-sport branch leaves them as declared here.
	 */
	public static int ColorProfileAxes = 0x000000; //Black
	public static int ColorProfileLine = 0x2D6248; 
	public static int ColorElevationProfileLine =  0x2D6248;
	public static int ColorProfileFollowedLine = 0x0000FF; //Blue
	public static int MarginWidgetText = 5;
	public static int ColorScrollArrows = 0x9FB4C7;
	
			
	/**
	 * Must run before views read the style fields for these values to take effect.
	 */
	public static void init() {
		// We should have flags for what kind of application we are.
		if ("AllSportGPS".
				equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
			// All Sports
			ColorBackground = 0xC6D6EA;
			ColorAlertBackground = 0xC6D6EA;
			ColorTabBackground = 0x96B5D7;
			ColorTabBarBackground = 0xC6D6EA;
			ColorTabBackgroundActive = 0xFFFFFF;
			ColorTabBorder = 0x96B5D7;
			ColorMenuBackground = 0xC6D6EA;
			ColorMenuBackgroundActive = 0xEC954E;
			ColorMenuBackgroundInactive = 0xE2E2E2;
			ColorMenuBorder = 0x96B5D7;
			ColorPopupBorder = 0x96B5D7;
			ColorPopupBackgroundActive = ColorMenuBackgroundActive;
			ColorTextBoxBackgroundActive = 0xEC954E;
			ColorProgressBarInner = 0xEC954E;
			ColorProgressBarOuter = 0xEC954E;
			ColorButtonBackgroundHighlight = 0xEC954E;
			ColorTouchIconBackgroundActive = 0x96B5D7;
			
			FontPopupHighlight = FontManager.getFont(64, 0,
					0, FontManager.BLACK);

			FontEmptyTextBox = FontManager.getFont(64, 0,
							0, 0xF8C297);

			// On Blackberry this choice is overwritten by the common Blackberry check after both
			// branches, so FontHighlight there ends as the plain black font whether or not the
			// device supports touch.
			if (ConfigurationManager.isBlackberry.get()) {
				if (Application.getPlatformProvider().supportsTouchEvents()) {
					FontHighlight = FontManager.getFont(64, 0,
							0x10, FontManager.BLACK);
				} else {
					FontHighlight = FontManager.getFont(64, 0,
							0, FontManager.BLACK);
				}
			}
			FontTab = FontManager.getFont(64,
					0, 0, FontManager.BLACK);
			FontTabActive = FontTab;
		} else {
			// Outdoors
			ColorBackground = 0x101020; 
			// Copies the value rather than linking to it, which is why the backpacking override
			// below assigns it again.
			ColorTripViewBackground = ColorBackground;
			ColorAlertBackground = 0xF7F3F7;
			ColorTabBackground = 0x606060;
			ColorTabBarBackground = ColorBackground;
			ColorTabBackgroundActive = 0xFFFFFF; 		
			ColorTabBorder = 0x979797;
			ColorMenuBackground = ColorBackground;
			ColorMenuBackgroundActive = 0xEC954E;
			ColorMenuBackgroundInactive = 0x606060;
			ColorMenuBorder = 0x686870;
			ColorPopupBorder = 0x686870;
			ColorPopupBackgroundActive = 0x686870;
			ColorTextBoxBackground = 0x686870;
			ColorTextBoxBackgroundActive = 0xEC954E;
			ColorProgressBarInner = 0xEC954E;
			ColorProgressBarOuter = 0xEC954E;
			ColorFontDefault = ColorWhite;
			ColorAlertButtonBackground = 0x101020;
			ColorButtonBackground = 0x686870;
			ColorButtonBackgroundHighlight = ColorMenuBackgroundActive;
			ColorButtonBorder = ColorWhite;
			ColorTouchIconBackgroundActive = 0x686870;
			ColorProfileAxes = ColorWhite;
			ColorProfileLine = ColorWhite;
			ColorProfileFollowedLine = 0x00FF00;
			ColorScrollIndicator = ColorWhite;
			
			FontSmallBold = FontManager.getFont(64, 1,
					8, FontManager.WHITE);
			FontDefault = FontManager.getFont(64, 0,
					0, FontManager.WHITE);
			FontHighlight = FontManager.getFont(64, 0,
					0, FontManager.BLACK);
			FontHighlightSmall = FontManager.getFont(64, 0, 
					8, FontManager.BLACK);
			FontSmall = FontManager.getFont(64, 0, 
					8, FontManager.WHITE);
			FontLarge = FontManager.getFont(64, 0, 
					16, FontManager.WHITE);
			FontTab = FontManager.getFont(64, 0, 
					8, FontManager.WHITE);
			FontTabActive = SmallBlackFont;
			FontAlertMessage = SmallBlackFont;

			// Applied after the non-touch fonts so touch devices end with their own default and
			// highlight fonts.
			if (Application.getPlatformProvider().supportsTouchEvents()) {
				FontDefault = FontManager.getFont(64, 0,
						16, FontManager.WHITE);
				FontHighlight = FontManager.getFont(64, 0,
						16, FontManager.BLACK);
			}

			FontEmptyTextBox = FontManager.getFont(64, 0,
					0, 0x686870);

			SmallItalicFontMenuItemLabel = FontManager.getFont(64, 
					2, 8, FontManager.WHITE);
			
			//override the background for outdoors bp
			if ("WelvavexOutdoorsBP".
					equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
				// Each field that copied ColorBackground earlier in the outdoors branch is
				// reassigned here, because those copies still hold 0x101020.
				ColorBackground = 0x354449;
				ColorTripViewBackground = ColorBackground;
				ColorTabBarBackground = ColorBackground;
				ColorMenuBackground = ColorBackground;
				ColorAlertButtonBackground = ColorBackground;
				
				ColorTabBackgroundActive = 0xEEDD2D;	
				ColorMenuBackgroundActive = 0xEEDD2D;
				
				FontPopupHighlight = FontManager.getFont(64, 0,
						0, FontManager.BLACK);

			}
		}
		
		
		
		// Placed after both branches so the menu header takes the final background, including the
		// backpacking value 0x354449.
		ColorMenuHeader = ColorBackground;
		FontPopup = FontManager.getFont(64,
				0, 0, FontManager.BLACK);
		// For app type 1 this replaces any popup highlight font the branches set; the touch block
		// below may replace it once more.
		if (ConfigurationManager.appType.get() == 1) {
			FontPopupHighlight = FontManager.getFont(64, 0,
					0, FontManager.BLACK);
		}
		if (ConfigurationManager.isBlackberry.get()) {
			FontHighlight = FontManager.getFont(64, 0,
					0, FontManager.BLACK);
		}
		if (Application.getPlatformProvider().supportsTouchEvents()) {
			FontPopup = FontManager.getFont(64,
					0, 0x10, FontManager.BLACK);
			if (ConfigurationManager.appType.get() == 1) {
				FontPopupHighlight = FontManager.getFont(64, 0,
						0x10, FontManager.BLACK);
			}
			// Touch devices get square 28 by 28 tabs; the arc diameter is derived from the height,
			// 28 - 20 = 8, so a new HeightTab value changes it too.
			WidthTab = 28;
			HeightTab = 28;
			ArcDiameterTab = HeightTab - 20;
			PaddingTab = 2;
			MarginTab = 4;
			BorderMenuItem = true;
		}

	}
}
