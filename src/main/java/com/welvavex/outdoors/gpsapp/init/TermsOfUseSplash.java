/*
 * Replaces the splash drawing with a centred block of terms-of-use text, keeping the inherited
 * timed hand-off to the listener. paint picks the title and website lines by application name and
 * fills the background. It then draws eleven lines, each centred horizontally and spaced one font
 * height apart.
 */
package com.welvavex.outdoors.gpsapp.init;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.resources.ResourceManager;

public class TermsOfUseSplash extends Splash {

	public TermsOfUseSplash(int duration) {
		super(duration);
	}
	
	public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height) {
		// Application names other than the two checked leave these empty, so those rows draw as
		// blank lines and the block keeps its height.
		String website1 = "";
		String website2 = "";
		String website3 = "";
		// The BP variant fills three website rows; the other name fills only the first.
		if ("WelvavexOutdoorsBP".equalsIgnoreCase(ConfigurationManager.applicationName.get())){
			title = ResourceManager.getString("backpacker");
			website1 = "trailmaps.example";
			website2 = "and";
			website3 = "hikingmag.example/privacy";
		} else if ("WelvavexOutdoors".equalsIgnoreCase(ConfigurationManager.applicationName.get())){
	    	title = ResourceManager.getString("welvavexOutdoors");
	    	website1 = "trailmaps.example";
	    }
		g.setColor(StyleSheet.ColorBackground);
		g.fillRect(left, top, width, height);
		CustomFont termsFont = StyleSheet.FontSmall;
		String[] lines = new String[]{ResourceManager.getString("termsOfUse1"),ResourceManager.getString("termsOfUse2"),"",
				website1,
				  website2,
				  website3,
				  "",
				  ResourceManager.getString("termsOfUse4"),ResourceManager.getString("termsOfUse5"),
				  ResourceManager.getString("termsOfUse6"),ResourceManager.getString("termsOfUse7")};
		int maxLength = 0;
		for (int i=0; i<lines.length;i++){
			int len = termsFont.stringWidth(lines[i]);
			if (len>maxLength){
				maxLength = len;
			}
		}
		
		// Blank rows still count, so all eleven rows take one font height each.
		int totalHeight = termsFont.getHeight()*lines.length;
		for (int i=0; i<lines.length;i++){
			String s = lines[i];
			int lineX = left + (width - termsFont.stringWidth(lines[i])) / 2;
			// The block is centred vertically. With font height 14, the total is 154, and with
			// height 320 the first line is 83 below the top. A block taller than the widget starts above the
			// top.
			int lineY = top + (height - totalHeight)/2;
			termsFont.drawString(g, s, lineX, lineY+(termsFont.getHeight()*i), 20);
		}
		return new LayoutInfo(left, top, width, height);
	}
}
