package com.welvavex.mobile.android.font;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.font.FontManager;

/**
 * Font manager that registers the configured Android base fonts.
 * 
 */
public class AndroidFontManager extends FontManager {

    /**
     * Loads the configured UI fonts and updates the standard UI fonts map
     */
    public synchronized static void initialize() {
        if (!initialized) {
        	// sizes: small, medium, large, huge
        	initBaseFont(8, ConfigurationManager.fontHeightSmall.get());
        	initBaseFont(0, ConfigurationManager.fontHeightMedium.get());
        	initBaseFont(16, ConfigurationManager.fontHeightLarge.get());
        	initBaseFont(128, ConfigurationManager.fontHeightHuge.get());
        	initialized = true;
        }
    }

    private static void initBaseFont(int size, String height){
        CustomFont font = new AndroidFont(size, Integer.parseInt(height));
        FontManager.putBaseFont(size, font);
    }
}
