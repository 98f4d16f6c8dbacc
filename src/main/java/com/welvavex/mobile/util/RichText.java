package com.welvavex.mobile.util;

import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.font.FontManager;

import java.util.Vector;

/**
 * This lightweight class is the basis of RichText
 *
 * RichText allows text to be displayed with different fonts.
 * The fonts are specified by a header at the beginning of a line,
 * separated from the text by a '|' character.
 * The header holds name:value pairs separated by ';'.
 * 
 * Possible values:
 * 
 * face:<monospace,propertional,system>
 * sets the face of the font for the following line
 * 
 * style:<plain,bold,italic,underlined,default>
 * sets the style of the following line
 * 
 * size:<small,medium,large>
 * sets the size of the font for the following line
 * 
 * color:<white,red,black>
 * sets the text color of the following line
 */
public class RichText {

		
	private final static int DEFAULT_FACE = 64;
	
	private final static int DEFAULT_SIZE = 0;

	private final static int DEFAULT_STYLE = 0;
	

	static final String ID_FACE = "face";
	static final String ID_SIZE = "size";
	static final String ID_STYLE = "style";
	static final String ID_COLOR = "color";
	
	static final String DEFAULT = "default";

	static final String STYLE_PLAIN = "plain";
	static final String STYLE_BOLD = "bold";
	static final String STYLE_ITALIC = "italic";
	static final String STYLE_UNDERLINED = "underlined";

	static final String SIZE_SMALL = "small";
	static final String SIZE_MEDIUM = "medium";
	static final String SIZE_LARGE = "large";

	static final String FACE_MONOSPACE = "monospace";
	static final String FACE_PROPORTIONAL = "propertional";
	static final String FACE_SYSTEM = "system";
	
	static final String COLOR_WHITE = "white";
	static final String COLOR_BLACK = "black";
	static final String COLOR_RED = "red";
	

	/**
	 * Writes the contents of richText onto the screen at the x, y location with formating
	 * @param g				GraphicsWrapper for use on drawing the richText
	 * @param x				The x location to start writing the text (upper left)
	 * @param y				The y location to start writing the text (upper left)
	 * @param width			The width of the box to write in
	 * @param height		The height of the box to write in
	 * @param richText		String rich text.
	 *
	 * @return int height of the text written to the canvas
	 */
	public static int writeRichText(	GraphicsWrapper g, int x, int y, int width, int height, String richText) {

		int true_height = y;
		CustomFont curfont = StyleSheet.FontDefault;
		//Split by new line
		Vector rTextVector = TextUtil.split(richText, "\n");
		int size = rTextVector.size();
		for(int i = 0; i < size; i++) {
			String curLine = (String) rTextVector.elementAt(i);
			final String delimeter = "|";
			String tag = null;
			String text = null;
			int literalPos = 0;
			// Only the first '|' separates the header, so the text itself may contain '|'.
			int delimPos = curLine.indexOf(delimeter);
			if (delimPos >= 0) {
				// The header is lowercased, so names and values are case-insensitive; the text
				// keeps its case.
				tag = curLine.substring(literalPos ,delimPos).toLowerCase(); //get only the header before the |
				text = curLine.substring(delimPos + 1); //+1 to remove |
			} else {
				text = curLine;
			}

			// A line without a header keeps the font of the line before it.
			if (tag != null) curfont = getFont(tag);
			// The remaining room passed on is height minus the current y position.
			int yOffset = TextUtil.writeTextSafely(g, x, true_height, width, height-true_height, curfont, text);
			true_height += yOffset;
			if (true_height > height) {
				// The line that crosses height has already been drawn before the loop stops.
				break;
			}
		}

		// Returns the vertical space used, measured from y.
		return (true_height - y);

	}
	/**
	 * Writes the lines onto the screen at the x, y location, each with its own font
	 * @param g				GraphicsWrapper for use on drawing the richText
	 * @param x				The x location to start writing the text (upper left)
	 * @param y				The y location to start writing the text (upper left)
	 * @param width			The width of the box to write in
	 * @param max_height	The height of the box to write in
	 * @param richTextFonts	Vector of the CustomFont for each line
	 * @param richTextLines	Vector of the lines to write
	 *
	 * @return int height of the text written to the canvas
	 */
	public static int writeRichText(	GraphicsWrapper g, int x, int y, int width, int max_height, Vector richTextFonts, Vector richTextLines) {

		int true_height = y;
		int size = richTextLines.size();
		for(int i = 0; i < size; i++) {
			String curLine = (String) richTextLines.elementAt(i);
			// richTextFonts must have at least as many elements as richTextLines, paired by index.
			CustomFont font = (CustomFont) richTextFonts.elementAt(i);

			int yOffset = TextUtil.writeTextSafely(g, x, true_height, width, max_height-true_height, font, curLine);
			true_height += yOffset;

			if (true_height > max_height) {
				break;
			}
		}
		return (true_height - y);
	}

	/**
	 * Returns a Font that the given RichText header represents
	 * @param richText	RichText header that contains the font information
	 *
	 * @return Font
	 */
	public static CustomFont getFont(String richText) {
		// Absent or unrecognised values keep these defaults. The face value must be spelled
		// "propertional" to match.
		int face = DEFAULT_FACE;
		int size = DEFAULT_SIZE;
		int style = DEFAULT_STYLE;
		int color = StyleSheet.ColorFontDefault;

		//GET FACE
		String newFaceValue = getValue(ID_FACE, richText);
		if (newFaceValue != null) {
			if (newFaceValue.equals(FACE_MONOSPACE)) {
				face = 32;
			} else if (newFaceValue.equals(FACE_PROPORTIONAL)){
				face = 64;
			} else if (newFaceValue.equals(FACE_SYSTEM)){
				face = 0;
			}
		}

		//GET STYLE
		String newStyleValue = getValue(ID_STYLE, richText);
		if (newStyleValue != null) {
			if (newStyleValue.equals(STYLE_BOLD)) {
				style = 1;
			} else if (newStyleValue.equals(STYLE_ITALIC)){
				style = 2;
			} else if (newStyleValue.equals(STYLE_PLAIN)){
				style = 0;
			} else if (newStyleValue.equals(STYLE_UNDERLINED)){
				style = 4;
			} else  if (newStyleValue.equals(DEFAULT)){
				style = DEFAULT_STYLE;
			}
		}

		//GET SIZE
		String newSizeValue = getValue(ID_SIZE, richText);
		if (newSizeValue != null) {
			if (newSizeValue.equals(SIZE_LARGE)) {
				size = 16;
			} else if (newSizeValue.equals(SIZE_MEDIUM)){
				size = 0;
			} else if (newSizeValue.equals(SIZE_SMALL)){
				size = 8;
			} else  if (newSizeValue.equals(DEFAULT)){
				size = DEFAULT_SIZE;
			}
		}

		//GET COLOR
		String newColorValue = getValue(ID_COLOR, richText);
		if (newColorValue != null) {
			if (newColorValue.equals(COLOR_BLACK)) {
				color = CustomFont.BLACK;
			} else if (newColorValue.equals(COLOR_WHITE)){
				color = CustomFont.WHITE;
			} else if (newColorValue.equals(COLOR_RED)){
				color = CustomFont.RED;
			}
		}

		return FontManager.getFont(face, style, size, color);
	}

	private static String getValue(String within, String richText) {

		final String nameValueSeperator = ":";
		final String endOfNameValue = ";";
		String result=null;
		// The first occurrence of the name anywhere in the header is used.
		int withinPos = richText.indexOf(within);
		if (withinPos >= 0) {
			int nvPos = richText.indexOf(nameValueSeperator, withinPos);
			if (nvPos >= withinPos) {
				int enpvPos = richText.indexOf(endOfNameValue, withinPos);
				if (enpvPos < nvPos) {
					enpvPos = richText.length();
				}
				// The value is trimmed. For example, "size:large;face:system" gives "large" for
				// size.
				result = richText.substring(nvPos + 1, enpvPos).trim();
			}
		}

		return result;
	}
}
