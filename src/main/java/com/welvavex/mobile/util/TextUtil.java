package com.welvavex.mobile.util;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.font.CustomFont;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Static text helpers for decoding, splitting, parsing and fitting text to pixel widths measured
 * with a CustomFont.
 */
public class TextUtil 
{
	public static final String DEFAULT_STRING_ENCODING = "UTF-8";
	/**
	 * A single Unicode horizontal ellipsis character, measured and drawn as one glyph.
	 */
	private static final String ELLIPSIS = "\u2026";
	
    public static String urlDecode(String str) 
    {
        StringBuffer buf = new StringBuffer();
        int len = str.length();
        for (int i = 0; i < len; i++) {
            if (str.charAt(i) != '%') {
                buf.append(str.charAt(i));
                continue;
            }
            // we hit percent...see if we can decode it
            // need at least 2 more chars
            if (str.length() < i + 3) {
                continue;
            }
            // so grab 2 chars starting at i+1
            try {
                int ascVal = Integer.parseInt(str.substring(i + 1, i + 3), 16);
                buf.append((char) ascVal);
                i += 2;
            } catch (NumberFormatException nfe) {
            }
        }
        return buf.toString();
    }
    
    /**
     * Parses a text block into an array of visible lines, these lines do
     * not contain a "\n".  This method takes into account the width of the
     * first line and subsequent lines.
     * @return The split text.
     */
    public static Vector getLines(String text, CustomFont font, int firstLineMaxWidth, int maxWidth) 
    { 
        // Used as the gap between words that share a line.
        int spaceWidth = font.stringWidth(" "); 
        int charMaxWidth = font.stringWidth("W"); 
        Vector totalStrings = new Vector(); 
        
        if(text != null) 
        { 
            // Get the newLines in the text 
            Vector splittedStrings = TextUtil.split(text, "\n"); 
            for(int i=0, size=splittedStrings.size(); i<size; i++) 
            { 
                String currentString = ""; 
                String string = (String)splittedStrings.elementAt(i); 
                
                // Split each new line into words 
                Vector words = TextUtil.split(string, " "); 
                int wordsSize = words.size(); 
                if(wordsSize > 0) 
                { 
                    int currentLenght = 0; 
                    boolean needEndWord = true;
                    for(int j=0; j<words.size(); j++) 
                    { 
                    	int maxFontWidth = maxWidth;
                    	// The first-line width applies until the first line is emitted, across
                    	// paragraph breaks. A blank paragraph does not use it up.
                    	if(totalStrings.size() == 0)
                    	{
                    		maxFontWidth = firstLineMaxWidth;
                    	}
                        String currentWord = (String)words.elementAt(j); 
                        int wordSize = font.stringWidth(currentWord); 
                        // If it is the first word then take it 
                        if(needEndWord && wordSize <= maxFontWidth) 
                        { 
                            currentString = currentWord; 
                            currentLenght = wordSize; 
                            needEndWord = false; 
                        } 
                        // If not the first word then check if fits in the 
                        // Rectangle 
                        else if(!needEndWord && ((currentLenght + spaceWidth + wordSize) <= (maxFontWidth))) 
                        { 
                           currentString += " "+currentWord; 
                           currentLenght += spaceWidth + wordSize; 
                        } 
                        // Else do other things 
                        else 
                        { 
                            // Reaching here with needEndWord still set means the first word of the
                            // paragraph is wider than the row. There is no pending line to flush.
                            if(!needEndWord){ 
                                totalStrings.addElement(currentString); 
                            }else{ 
                                needEndWord = false; 
                            } 
                            if(wordSize >= maxFontWidth && currentWord.length() > 1) 
                            { 
                                // We have a wordsize which is bigger than the row 
                                // This is going to be 
                                // tricky 
                                int beginIndex = 0; 
                                // The first guess is half the characters that would fit if every
                                // one were as wide as 'W'. For a 200-pixel row with a 10-pixel 'W'
                                // it is 10 characters. The loop below then grows the piece by inc
                                // and halves inc whenever a step overshoots.
                                int endIndex = Math.max(1, maxFontWidth/(charMaxWidth*2)); 
                                int inc = endIndex; 
                                String tempBeg = currentWord.substring(beginIndex, endIndex); 
                                int strWidth = font.stringWidth(tempBeg);
                                int strWidthTemp, endIndexTemp; 
                                while(strWidth < maxFontWidth-1 && endIndex < currentWord.length()) 
                                { 
                                    endIndexTemp = endIndex+inc; 
                                    if(endIndexTemp < currentWord.length()) 
                                    { 
                                        String str = currentWord.substring(beginIndex, endIndexTemp); 
                                        strWidthTemp = font.stringWidth(str); 
                                        if(strWidthTemp < maxFontWidth) 
                                        { 
                                            endIndex = endIndexTemp; 
                                            tempBeg = str; 
                                            strWidth = strWidthTemp; 
                                        } 
                                        else 
                                        { 
                                            if (inc > 1) 
                                            {
                                                inc /= 2; 
                                            }
                                            else 
                                            { 
                                                break; 
                                            } 
                                        } 
                                    } 
                                    else 
                                    { 
                                        if(inc > 1) 
                                        { 
                                            inc /= 2; 
                                        } 
                                        else 
                                        { 
                                            break; 
                                        } 
                                    } 
                                } 
                                // We now need to add a new word that holds the rest of 
                                // the currentWord that didn't fit 
                                currentLenght = strWidth; 
                                currentString = tempBeg; 
                                String substr = currentWord.substring(endIndex, currentWord.length()); 
                                // The part that did not fit goes back into words right after this
                                // one, so the next pass wraps it like any other word.
                                words.insertElementAt(substr, j+1); 
                            } 
                            else 
                            { 
                                currentLenght = wordSize; 
                                currentString = currentWord; 
                            } 
                        } 
                    } 
                    
                    // With "\r\n" endings, the '\r' ends the paragraph's last word, so it only
                    // reaches the line added here.
                    currentString = currentString.replace('\r', ' ');
                    // Finally add the currentString to the totalStrings 
                    totalStrings.addElement(currentString); 
                } 
            } 
        } 
        return totalStrings; 
    }
    
    /**
     * Write some text on multiple lines, but split it safely across those lines. 
     * If g is null then height used will be calculated but not painted.
     * @return The height that the text conforms to.
     */
    public static int writeTextSafely(GraphicsWrapper g, int x, int y, int alignmentWidth, 
    		int maxHeight, CustomFont font, String str)
    {
    	int heightUsed = 0;
    	
    	int clipBottomY = 0;
    	int clipTopY = 0;
    	if(g != null)
    	{
    		clipBottomY = g.getClipY();
    		clipTopY = g.getClipHeight();
    	}
    	
    	int lineHeight = font.getHeight();
    	
    	Vector strVector = TextUtil.getLines(str, font, alignmentWidth, alignmentWidth);
    	
    	for(int i = 0;i < strVector.size();i++)
    	{			
    		// A maxHeight of zero or less means no limit. Otherwise counting stops at the first
    		// line that would overflow: with lineHeight 12 and maxHeight 30, two lines are used
    		// and 24 is returned.
    		if(maxHeight<=0 || (lineHeight + heightUsed <= maxHeight))
    		{
    			// anchor 20 is top-left
    			if( g != null && (y + heightUsed + lineHeight > clipBottomY) && (y+heightUsed < (clipBottomY + clipTopY)) )
    				font.drawString(g, (String)strVector.elementAt(i), x, y + heightUsed, 20);

    			heightUsed += lineHeight;
    		}
    		else break;	
    	}
    	
    	return heightUsed;
    }
    
    /**
     * Splits strings according to a delimiter and adds all strings to a vector.
     *		
     * @param str	string to be split.
     * @param delim 	delimiter on which string should be split.
     * 
     * @return vector		All strings.
     */
    public static Vector split(String str, String delim) 
    {
       return split(str, delim, null);
    }       
    
    /**
     * Splits strings according to a delimiter and adds all strings to a vector.
     *		
     * @param str	string to be split.
     * @param delimiter 	delimiter on which string should be split.
     * @param encoding format in which the string will be encoded
     * 
     * @return vector with all strings.
     */
    public static Vector split(String str, String delimiter, String encoding) 
    {
    	Vector elementsList = new Vector();

		// Parse, adding each element in front of last one.
    	int from = 0;
        // An empty delimiter matches at from every time without moving it, so callers must pass a
        // non-empty one.
        int to = str.indexOf(delimiter);
        
        // Adjacent delimiters keep an empty element between them. A trailing delimiter adds no
        // empty element at the end, and an empty str gives an empty vector.
        while(to > -1) 
        {
        	String encodedString = getEncodedString(str.substring(from, to), encoding);
            if(encodedString != null)
            {
            	elementsList.addElement(encodedString);
            }
            else
            {
            	// use the normal string
            	elementsList.addElement(str.substring(from, to));
            }
            from = to + delimiter.length();
            to = str.indexOf(delimiter, from);
        }

        if(from < str.length()) 
        {
        	String encodedString = getEncodedString(str.substring(from, str.length()), encoding);
            if(encodedString != null)
            {
            	elementsList.addElement(encodedString);
            }
            else
            {
            	// use normal string
            	elementsList.addElement(str.substring(from, str.length()));
            }
        }

        return elementsList;
    }
    
    /**
     * @param stringToEncode
     * @param encoding
     * @return string encoded to an encoding type specified in encoding. If null is passed for stringToEncode or encoding,
     * 			or if length is 0 for either, null is returned
     */
    public static String getEncodedString(String stringToEncode, String encoding)
    {
		String encodedString = null;

		// Null or empty text, or a null or empty encoding, gives null. split and readUnicodeFile
		// then fall back or return null.
		if(stringToEncode != null && stringToEncode.length() != 0 && 
				encoding != null && encoding.length() != 0)
		{
			try 
			{		
				// The bytes in the requested encoding are decoded again with the platform default
				// charset, so the result can differ from the input.
				encodedString = new String(stringToEncode.getBytes(encoding));
			}
			catch (Exception ex) 
			{
				Debug.debugWrite("TU::GES ex: " + ex);
			}
			
		}
		
		return encodedString;			        	
    }
    
    /**
     * Splits string according to a delimiter and return an array of string.
     *		
     * @param str : string to be split.
     * @param delim : delimiter on which string should be split.
     * @param : useDefaultEncoding 
     * 
     * @return array After splitting.
     */
    public static String[][] splitString(String str, char delim, boolean useDefaultEncoding) 
    {
    	String[][] result = null;
    	if(useDefaultEncoding)
    	{
    		// true selects UTF-8; false keeps the substrings as they are.
    		result = splitString(str, delim, DEFAULT_STRING_ENCODING);
    	}
    	else
    	{
    		result = splitString(str, delim, null);
    	}
		return result;
    }    
    
    /********************************************************************************************************
    / Function:   splitString
    / Description:  splits strings according to a delimiter and return an array of string.
    / Parameter:  string
    / returns:    array After splitting
    */
    public static String[][] splitString(String str, char delim, String encoding)
    {
        // Null or empty input gives null, not an empty array.
        if (str == null || str.length() == 0)
        {
            return null;
        }

        int sPosition = 0;
        int strlen = str.length();
        int i = 0;
        String[][] collection = new String[1][2];

        for (i = 0; i < strlen; i++)
        {
            if (str.charAt(i) == delim)
            {
                try 
                {
                	String parameterKey = null;
                	
                	if(encoding != null && encoding.length() > 0)
                	{
                		// The substring is turned into bytes with the platform charset and decoded
                		// as encoding, then trimmed. Without an encoding the text is kept
                		// untrimmed.
                		parameterKey = new String(str.substring(sPosition, i).getBytes(), encoding).trim();
                	}
                	else
                	{
                		// use the normal string
                		parameterKey = str.substring(sPosition, i);
                	}
                	
                	// Every delimiter on a line overwrites the key, so for "a=b=c" the key is "b".
                	// A line with no delimiter leaves its key null, and a failed decode leaves
                	// that cell null.
                	collection[collection.length - 1][0] = parameterKey;
                } 
                catch (Throwable ex1) 
                {
                	Debug.debugWrite("TU::SS ex1: " + ex1);
                }
                
                sPosition = i + 1;
            }
            else if (str.charAt(i) == '\n' || str.charAt(i) == '\r' || i == strlen - 1)
            {
                try 
                {
                	String parameterValue = null;
                	
                	if(encoding != null && encoding.length() > 0)
                	{
                		parameterValue = new String(str.substring(sPosition, i + 1).getBytes(), encoding).trim();
                	}
                	else
                	{
                		// use the normal string
                		parameterValue = str.substring(sPosition, i + 1);
                	}

                	collection[collection.length - 1][1] = parameterValue;                	
                } 
                catch (Throwable ex2) 
                {
                	Debug.debugWrite("TU::SS ex2: " + ex2);
                }
                	
                if( i == strlen - 1)
                {
                    return collection;
                }
                else
                {
                    // The array grows by one row per line, copying all earlier rows each time.
                    String[][] newCollection = new String[collection.length+1][2];
                    
                    for(int j = 0; j < collection.length; j++)
                    {
                        newCollection[j][0] = collection[j][0];
                        newCollection[j][1] = collection[j][1];
                    }
                    
                    collection = newCollection;
                    
                }
                
                sPosition = i + 1;
            }
        }
        
        return collection;
    }
    
    /**
     * Replace the first occurrence of one string with another
     * 
     * @param src
     *            the string to modify
     * @param repl
     *            the string to replace
     * @param with
     *            the string to replace with
     * 
     * @return the modified string
     */
    public static String replace(String src, String repl, String with) 
    {
      int i = 0;

      java.util.Vector v = split(src, repl);
      
      String dst = "";
      int pos = 0;
	  for (i = 0; i < v.size(); i++) 
	  {
		dst += (String) v.elementAt(i);
		pos += ((String) v.elementAt(i)).length();
		if (pos < src.length()) 
		{
			dst += (i == 0) ? with : repl;
			pos += repl.length();
		}
	  }
	  return dst;
    }
   
    /**
     * Get As Much of the Passed in String as will fit in the alloted space. Truncation is marked with ellipsis
     * @param str String to get the fitting sub-string from
     * @param font Font the string & the ellipsis are going to be drawn with
     * @param space Space for string to be displayed within
     * @return Ellipsis to indicate the string truncation has taken place, 0-length string if no part of the string fits.
     */
    public static String getStringThatFits(String str,CustomFont font, int space)
	{
    	String fittingString = str;
    	int elipsisWidth = font.stringWidth(ELLIPSIS);
    	// If even the ellipsis does not fit, the string is cut with no marker.
    	if(space < elipsisWidth)
    	{
    		elipsisWidth = 0;
    	}
	
		if(font.stringWidth(fittingString) > space)
		{
			fittingString = fittingString.trim();
		}
	
		boolean stringTrunc = false;
	
		if(font.stringWidth(fittingString) > space)
		{
			stringTrunc = true;
			// Each step removes one character and any trailing space. Once the string is empty,
			// substring(0, -1) throws and the loop ends.
			while((font.stringWidth(fittingString) + elipsisWidth) > space)
			{
				try
				{
					fittingString = fittingString.substring(0, fittingString.length()-1).trim();
				}
				catch(IndexOutOfBoundsException e)
				{
					break;
				}				
			}
		}
	
		if(stringTrunc && elipsisWidth > 0)
		{
			fittingString += ELLIPSIS;
		}
	
		return fittingString;
	}
    
    /**
     * Shortcut method for getting an encoded file.
     * This should only be used in cases where the default encoding 
     * (DEFAULT_STRING_ENCODING) is the required encoding type. 
     * 
     * @param filename
     * @return data in file encodied in UTF-8
     */
    public static String readUnicodeFile(String filename)
    {
    	return readUnicodeFile(filename, DEFAULT_STRING_ENCODING);
    }
    
    /**
     * Reads the passed in file and encodes the data in the encoding-type defined in encoding
     * 
     * @param filename name of file to read
     * @param encoding encoding type
     * @return encoded data of file
     */
    public static String readUnicodeFile(String filename, String encoding)
    {
    	InputStreamReader inputStreamReader = null;
    	StringBuffer stringBuffer = new StringBuffer();
        
        try
        {
        	InputStream sourceStream = Application.getPlatformProvider().getResource(filename);
			if(sourceStream == null)
				throw new Exception("File Does Not Exist");
        	
        	int currentByte;
        	inputStreamReader = new InputStreamReader(sourceStream, encoding);
        	// Any failure, including a missing resource, is logged, and whatever was read so far
        	// is kept. An empty result becomes null through getEncodedString.
        	while ((currentByte = inputStreamReader.read()) > -1) 
        	{
        		stringBuffer.append((char)currentByte);
        	}
        	
        }
    	catch(Throwable t)
    	{
    		Debug.debugWrite("TU::RUF ex: " + t + " Filename: " + filename + " Encoding: " + encoding);
    	}
		finally
		{
			if (inputStreamReader != null)
			{
				try
				{
					inputStreamReader.close();
				}
				catch (IOException e)
				{
					;
				}
			}
		}

		// encode string
        return getEncodedString(stringBuffer.toString(), encoding);
    }

    public static String formatNumber(long number) 
    {
        return Long.toString(number);
    }

    public static String leftPad(String str, char pad, int len) {
        // A string already len or more characters long comes back unchanged. leftPad("7", '0', 3)
        // gives "007".
        for(; str.length() < len; str = pad + str);
        return str;
    }
    
	/** 
	 * Truncate a query by removing characters one-by-one and tacking an ellipsis onto
	 * it until its width fits within maxWidth pixels. 
	 * 
	 * @param query text that might be too large
	 * @param maxWidth pixels
	 * @param font font used to draw the string
	 * @return the fitted string
	 */ 
	public static String truncateString(String query, int maxWidth, CustomFont font) 
	{ 
		if(font.stringWidth(query) > maxWidth) 
		{ 
			// The ellipsis is appended only when query needed cutting.
			while(font.stringWidth(query +ELLIPSIS) > maxWidth) 
			{ 
				query = query.substring(0, query.length() - 1); 
			}
			query += ELLIPSIS;
		} 
	
		return query; 
	} 
    
    public static int getIpAddressFromString(String theIpAddress) 
    {
        int IpAddressVal = 0;

        for (int i = 0; i < 3; i++) 
        {
            int periodIndex = theIpAddress.indexOf('.');

            if (periodIndex == -1) 
                throw new IllegalArgumentException("IP address format wrong");

            // Non-numeric parts throw NumberFormatException, which is also an
            // IllegalArgumentException. A fourth dot makes the final parse fail.
            int IpAddressByte = Integer.parseInt(theIpAddress.substring(0, periodIndex));

            if ((IpAddressByte < 0) || (IpAddressByte > 255)) 
                throw new IllegalArgumentException("IP address format wrong");

            IpAddressVal += (IpAddressByte << ((3 - i) * 8));
            theIpAddress = theIpAddress.substring(periodIndex + 1);
        }

        int IpAddrLastByte = Integer.parseInt(theIpAddress);

        if ((IpAddrLastByte < 0) || (IpAddrLastByte > 255)) 
            throw new IllegalArgumentException("IP address format wrong");

        // update the intIp Addr
        IpAddressVal += IpAddrLastByte;

        return IpAddressVal;
    }
    
    public static boolean doesStringFitWithinWidth(String pText, int maxSize, CustomFont font)
    {
        int stringSize = font.stringWidth(pText);
        
        // is of char text box is in the correct size?
        if (stringSize < maxSize)
        {
            return true;
        }
        
        return false;
    }

    public static String fmt02d(int x) {
        // Only values below 10 are padded: 7 gives "07", 123 stays "123".
        return (x < 10 ? "0" : "") + x;
    }
    
    /**
     * Join strings in the vector into a single string with each string separated
     * by delimiter.
     */
    public static String join(Vector v, String delimiter) {
		String s;
		if (v.size() == 0) {
			s = "";
		} else {
			// An empty vector gives "". Otherwise elements are separated by delimiter with none at
			// either end.
			StringBuffer result = new StringBuffer((String) v.elementAt(0));
			for (int i = 1; i < v.size(); ++i) {
				result.append(delimiter).append((String) v.elementAt(i));
			}
			s = result.toString();
		}
		return s;
	}
    
    /**
     * Join strings in the vector into a single string with each string separated
     * by delimiter.
     */
    public static String join(Vector v, String delimiter, String lastDelimiter) 
    {
		String s;
		if (v.size() == 0) 
		{
			s = "";
		} else 
		{
			StringBuffer result = new StringBuffer((String) v.elementAt(0));
			// Every element except the last is joined with delimiter. ["a","b","c"] with ", " and
			// " and " gives "a, b and c", and a single element is returned alone.
			for (int i = 1; i < v.size() -1; ++i) 
			{
				result.append(delimiter).append((String) v.elementAt(i));
			}
			if(v.size() >= 2)
			{
				result.append(lastDelimiter).append((String) v.elementAt(v.size()-1));
			}
			s = result.toString();
		}
		return s;
	}
}
