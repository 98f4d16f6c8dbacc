/*
 * A compound input widget for a geographic position, laid out according to an integer format code:
 * 1 is degrees and decimal minutes, 2 is degrees, minutes and decimal seconds, 3 is UTM zone,
 * easting and northing, and any other value is decimal degrees. The constructor builds the
 * children for that format and adds them to the MultiWidget parent in a fixed order. paint relies
 * on that order when it records each child's position by index. setWGS84Location fills the
 * children from a coordinate and remembers the exact values. getPosition returns those values
 * while isChanged reports false; otherwise it rebuilds a coordinate from the children's text.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.geodetic.UTMCoordinate;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.CustomTextBoxWidget;
import com.welvavex.mobile.ui.widgets.MultiWidget;
import com.welvavex.mobile.ui.widgets.UserInputWidget;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

/**
 * Child fields for a layout the constructor does not build stay null, and getLatitude and
 * getLongitude skip null children, so each format reads only the boxes it created.
 */
public class LocationTextBox extends MultiWidget implements UserInputWidget{

	/**
	 * The datum is kept for both directions: it is passed when formatting a coordinate into the
	 * boxes and when converting typed UTM text back to a coordinate.
	 */
	public LocationTextBox( int locationFormat, Datum datum )
	{
		super();
		format = locationFormat;
		this.datum = datum;
		font = StyleSheet.FontDefault;

		// UTM has no hemisphere or degree fields, so these six shared children exist only for the
		// latitude/longitude formats.
		if( format != 3 )
		{
			// Index 0 carries identifier 1 (north or east) and index 1 carries -1 (south or west);
			// the getters multiply the magnitude by this identifier, and setWGS84Location selects
			// by these indices.
			latHem = new RadioButtonHorizontalWidget( 1, false );
			latHem.append(new Object[]{ResourceManager.getString("northLabelShort")}, new Integer(1) );
			latHem.append(new Object[]{ResourceManager.getString("southLabelShort")}, new Integer(-1) );
			lonHem = new RadioButtonHorizontalWidget( 1, false );
			lonHem.append( new Object[]{ResourceManager.getString("eastLabelShort")}, new Integer(1) );
			lonHem.append( new Object[]{ResourceManager.getString("westLabelShort")}, new Integer(-1) );

			latDeg = new CustomTextBoxWidget( "Latitude Degrees", null, 2, CustomTextBoxWidget.NUMERIC_MODE );
			lonDeg = new CustomTextBoxWidget( "Longitude Degrees", null, 3, CustomTextBoxWidget.NUMERIC_MODE );
			latDeg.allowTextboxToShrink();
			lonDeg.allowTextboxToShrink();
		}
		
		// The addWidget order in each case fixes the child indices 0..n-1 that paint passes to
		// SetWidgetPosition for the same format, so a reorder here must be mirrored there.
		switch ( format )
		{
			case 1:
				latMin = new CustomTextBoxWidget( "Latitude Minutes", null, 2, CustomTextBoxWidget.NUMERIC_MODE );
				lonMin = new CustomTextBoxWidget( "Longitude Minutes", null, 2, CustomTextBoxWidget.NUMERIC_MODE );
				// The decimal box holds only the digits after the point; getLatitude and
				// getLongitude read it as "0." plus those digits and divide by 60 for minutes.
				latDec = new CustomTextBoxWidget( "Latitude Decimal Minutes", null, MIN_DECIMAL_DIGITS, CustomTextBoxWidget.NUMERIC_MODE );
				lonDec = new CustomTextBoxWidget( "Longitude Decimal Minutes", null, MIN_DECIMAL_DIGITS, CustomTextBoxWidget.NUMERIC_MODE );

				latMin.allowTextboxToShrink();
				latDec.allowTextboxToShrink();
				lonMin.allowTextboxToShrink();
				lonDec.allowTextboxToShrink();

				addWidget( latHem );
				addWidget( latDeg );
				addWidget( latMin );
				addWidget( latDec );
				addWidget( lonHem );
				addWidget( lonDeg );
				addWidget( lonMin );
				addWidget( lonDec );
				break;
			case 2:
				latMin = new CustomTextBoxWidget( "Latitude Minutes", null, 2, CustomTextBoxWidget.NUMERIC_MODE );
				latSec = new CustomTextBoxWidget( "Latitude Seconds", null, 2, CustomTextBoxWidget.NUMERIC_MODE );
				// Here the fraction belongs to seconds, so the getters divide it by 3600 instead
				// of 60.
				latDec = new CustomTextBoxWidget( "Latitude Decimal Seconds", null, SEC_DECIMAL_DIGITS, CustomTextBoxWidget.NUMERIC_MODE );
				lonMin = new CustomTextBoxWidget( "Longitude Minutes", null, 2, CustomTextBoxWidget.NUMERIC_MODE );
				lonSec = new CustomTextBoxWidget( "Longitude Seconds", null, 2, CustomTextBoxWidget.NUMERIC_MODE );
				lonDec = new CustomTextBoxWidget( "Longitude Decimal Seconds", null, SEC_DECIMAL_DIGITS, CustomTextBoxWidget.NUMERIC_MODE );

				latMin.allowTextboxToShrink();
				latSec.allowTextboxToShrink();
				latDec.allowTextboxToShrink();
				lonMin.allowTextboxToShrink();
				lonSec.allowTextboxToShrink();
				lonDec.allowTextboxToShrink();

				addWidget( latHem );
				addWidget( latDeg );
				addWidget( latMin );
				addWidget( latSec );
				addWidget( latDec );
				addWidget( lonHem );
				addWidget( lonDeg );
				addWidget( lonMin );
				addWidget( lonSec );
				addWidget( lonDec );
				break;
			case 3:
				// The zone box uses alpha mode and the two distance boxes numeric mode; unlike the
				// other formats, these three are not allowed to shrink.
				gridZone = new CustomTextBoxWidget( ResourceManager.getString( "gridZone" ), null, 3, CustomTextBoxWidget.ALPHA_MODE );
				easting = new CustomTextBoxWidget( ResourceManager.getString( "easting" ), null, 7, CustomTextBoxWidget.NUMERIC_MODE );
				northing = new CustomTextBoxWidget( ResourceManager.getString( "northing" ), null, 7, CustomTextBoxWidget.NUMERIC_MODE );

				addWidget( gridZone );
				addWidget( easting );
				addWidget( northing );
				break;
			default:
				// In decimal-degree form the whole degrees stay in latDeg and lonDeg, and only the
				// fraction digits go in these boxes.
				latDec = new CustomTextBoxWidget( "Latitude Decimal Degrees", null, DEG_DECIMAL_DIGITS, CustomTextBoxWidget.NUMERIC_MODE );
				lonDec = new CustomTextBoxWidget( "Longitude Decimal Degrees", null, DEG_DECIMAL_DIGITS, CustomTextBoxWidget.NUMERIC_MODE );

				latDec.allowTextboxToShrink();
				lonDec.allowTextboxToShrink();

				addWidget( latHem );
				addWidget( latDeg );
				addWidget( latDec );
				addWidget( lonHem );
				addWidget( lonDeg );
				addWidget( lonDec );
				break;
		}
	}

	public void setWGS84Location( double lat, double lon )
	{
	    // Wraps the two doubles so both overloads share one path.
	    setWGS84Location( new GeodeticCoordinate(lat, lon) );
	}

	public void setWGS84Location( GeodeticCoordinate coord )
	{
	    // The exact doubles are stored so an unedited widget returns them from getPosition instead
	    // of a value reparsed from the rounded text.
	    originalLat = coord.getLatitude();
	    originalLon = coord.getLongitude();
	    
		// Row 0 is latitude and row 1 longitude. For non-UTM formats, column 0 holds the
		// hemisphere label, column 1 degrees, column 2 minutes and column 3 seconds. For UTM only
		// row 0 is read: northing, easting, zone at columns 0, 1, 2.
		String[][] position = GeodeticUtil.formatGeodeticCoordinate(coord, format, datum);

		if ( format != 3 )
		{
	        // Any label other than the localized short north label selects south, and in the same
	        // way anything other than east selects west.
	        if (ResourceManager.getString("northLabelShort").equals(position[0][0]))
	            latHem.setSelected( 0 );
	        else
	            latHem.setSelected( 1 );
	        
	        if (ResourceManager.getString("eastLabelShort").equals(position[1][0]))
	            lonHem.setSelected( 0 );
	        else
	            lonHem.setSelected( 1 );
		}
			
		switch (format)
		{
			case 1:
				latDeg.setText( position[0][1] );
				lonDeg.setText( position[1][1] );

				// Splitting at "." sends whole minutes to latMin and the fraction to latDec. For
				// example, "07.1234" gives "07" and "1234". With no point, latDec keeps whatever
				// text it already had.
				Vector latMinDecVector = TextUtil.split( position[0][2], "." );
				latMin.setText( (String)latMinDecVector.firstElement() );
				if (latMinDecVector.size() > 1)
					latDec.setText( (String)latMinDecVector.elementAt(1) );

				Vector lonMinDecVector = TextUtil.split( position[1][2], "." );
				lonMin.setText( (String)lonMinDecVector.firstElement() );
				if (lonMinDecVector.size() > 1)
					lonDec.setText( (String)lonMinDecVector.elementAt(1) );
				break;
			case 2:
				latDeg.setText( position[0][1] );
				lonDeg.setText( position[1][1] );

				latMin.setText( position[0][2] );
				lonMin.setText( position[1][2] );

				// The same split is applied to seconds. For example, "12.34" puts "12" in latSec
				// and "34" in latDec.
				Vector latSecDecVector = TextUtil.split( position[0][3], "." );
				latSec.setText( (String)latSecDecVector.firstElement() );
				if (latSecDecVector.size() > 1)
					latDec.setText( (String)latSecDecVector.elementAt(1) );

				Vector lonSecDecVector = TextUtil.split( position[1][3], "." );
				lonSec.setText( (String)lonSecDecVector.firstElement() );
				if (lonSecDecVector.size() > 1)
					lonDec.setText( (String)lonSecDecVector.elementAt(1) );
				break;
			case 3:
				// UTM values go straight into the three boxes, with no splitting.
				gridZone.setText( position[0][2] );
				northing.setText( position[0][0] );
				easting.setText( position[0][1] );
				break;
			default:
				// For example, "45.123456" puts "45" in latDeg and "123456" in latDec.
				Vector latDecVector = TextUtil.split( position[0][1], "." );
				latDeg.setText( (String)latDecVector.firstElement() );
				if (latDecVector.size() > 1)
					latDec.setText( (String)latDecVector.elementAt(1) );

				Vector lonDecVector = TextUtil.split( position[1][1], "." );
				lonDeg.setText( (String)lonDecVector.firstElement() );
				if (lonDecVector.size() > 1)
					lonDec.setText( (String)lonDecVector.elementAt(1) );
				break;
		}
	}

	public int getPositionFormat()
	{
		// This is the code passed to the constructor.
		return format;
	}

	/**
	 * Get the current position represented by this LocationTextBox
	 *
	 * @param validate If true and the coordinate is found to be invalid
	 * an IllegalArgumentException will be thrown.
	 * @return GeodeticCoordinate
	 * @throws java.lang.IllegalArgumentException
	 * @see GeodeticUtil#UTMToGeodetic
	 */
	public GeodeticCoordinate getPosition( boolean validate )
	{
	    GeodeticCoordinate coord;
	    // Before any setWGS84Location call, the stored originals are 0.0, so an untouched widget
	    // yields 0, 0.
	    if( !isChanged() )
	    {
	        coord = new GeodeticCoordinate( originalLat, originalLon );
	    }
	    else if (format == 3)
	    {
	        // The text goes to UTMCoordinate as typed. Validation runs only when validate is true;
	        // otherwise conversion proceeds on whatever text is present.
	        UTMCoordinate utm = new UTMCoordinate( easting.getText(), northing.getText(), gridZone.getText() );
	        if ( validate && !GeodeticUtil.validateUTM( utm ) )
	            throw new IllegalArgumentException( ResourceManager.getString( "invalidUTMCoords" ) );
	        else
	            coord = GeodeticUtil.UTMToGeodetic( utm, datum	);
	    }
	    else
        {
            // The name dec holds the latitude here. Each getter applies its own range check when
            // validate is set.
            double dec = getLatitude( validate );
            double lon = getLongitude( validate );
            coord = new GeodeticCoordinate( dec, lon );
        }
	    return coord;
	}

	/**
	 * The result is the sum of degrees, minutes/60, seconds/3600 and the scaled fraction, signed
	 * by the hemisphere. For example, format 1 with N, "45", "30" and "5" gives 45 + 0.5 + 0.5/60
	 * = 45.508333. Empty boxes count as zero. Non-numeric text makes Double.parseDouble throw
	 * NumberFormatException whatever validate is.
	 */
	public double getLatitude( boolean validate )
	{
		double dec = 0;
		double latDegree = 0, latMinute = 0, latSecond = 0, latDecimal = 0;
		int latHemisphere = 0;

		// If latHem is null, the hemisphere stays 0, which zeroes the whole result.
		if (latHem != null)
			latHemisphere = ((Integer)latHem.getIdentifier( latHem.getSelected())).intValue();
		if ((latDeg != null) && !(latDeg.getText()).equals(""))
			latDegree = Double.parseDouble(latDeg.getText());
		if ((latMin != null) && !(latMin.getText()).equals(""))
			latMinute = Double.parseDouble(latMin.getText()) / 60;
		if ((latSec != null) && !(latSec.getText()).equals(""))
			latSecond = Double.parseDouble(latSec.getText()) / 3600;
		if ((latDec != null) && !(latDec.getText()).equals(""))
		{
			// Prefixing "0." turns the digits into a fraction, so leading zeros matter: "5"
			// becomes 0.5 but "05" becomes 0.05.
			latDecimal = Double.parseDouble( "0." + latDec.getText() );
			// The fraction is converted into degrees according to the unit it belongs to in the
			// current format.
			switch (format)
			{
				case 1:
					latDecimal /= 60;
					break;
				case 2:
					latDecimal /= 3600;
					break;
				default:
					// decimal degrees need no scaling
			}
		}

		dec = latHemisphere * (latDegree + latMinute + latSecond + latDecimal);
		// The ±90 limit is enforced only when validate is true; otherwise out-of-range sums are
		// returned as is.
		if (validate && ((dec < -90.0) || (dec > 90.0)))
			throw new IllegalArgumentException( ResourceManager.getString( "latConstraintMsg" ) );

		return (dec);
	}

	/**
	 * This mirrors getLatitude with the ±180 limit. For example, decimal-degree format with W,
	 * "122" and "25" gives -(122 + 0.25) = -122.25.
	 */
	public double getLongitude( boolean validate )
	{
		double dec = 0;
		double lonDegree = 0, lonMinute = 0, lonSecond = 0, lonDecimal = 0;
		int lonHemisphere = 0;

		if (lonHem != null)
			lonHemisphere = ((Integer)lonHem.getIdentifier( lonHem.getSelected())).intValue();
		if ((lonDeg != null) && !lonDeg.getText().equals(""))
			lonDegree = Double.parseDouble(lonDeg.getText());
		if ((lonMin != null) && !lonMin.getText().equals(""))
			lonMinute = Double.parseDouble(lonMin.getText()) / 60;
		if ((lonSec != null) && !lonSec.getText().equals(""))
			lonSecond = Double.parseDouble(lonSec.getText()) / 3600;
		if ((lonDec != null) && !lonDec.getText().equals(""))
		{
			lonDecimal = Double.parseDouble( "0." + lonDec.getText());
			switch (format)
			{
				case 1:
					lonDecimal /= 60;
					break;
				case 2:
					lonDecimal /= 3600;
					break;
				default:
					// decimal degrees need no scaling
			}
		}

		dec = lonHemisphere * (lonDegree + lonMinute + lonSecond + lonDecimal);
		if (validate && ((dec < -180.0) || (dec > 180.0)))
			throw new IllegalArgumentException( ResourceManager.getString( "lonConstraintMsg" ) );

		return (dec);
	}

	public String getText()
	{
		// The entered value is available through getPosition, getLatitude or getLongitude; no text
		// form is returned here.
		return null;
	}

	private int x = 0;
	private int y = 0;
	/**
	 * These hold the last coordinate passed to setWGS84Location and are returned while isChanged
	 * reports false.
	 */
	private double originalLat;
	private double originalLon;


	public CustomTextBoxWidget latDeg = null, latMin = null, latSec = null, latDec = null;
	public RadioButtonHorizontalWidget latHem = null;
	public CustomTextBoxWidget lonDeg = null, lonMin = null, lonSec = null, lonDec = null;
	public RadioButtonHorizontalWidget lonHem = null;
	public CustomTextBoxWidget gridZone = null, northing = null, easting = null;
	
	private int format;
	private Datum datum;

	private CustomFont font;
	/**
	 * These are the third constructor argument for the fraction boxes of decimal degrees, minutes
	 * and seconds respectively.
	 */
	private static int DEG_DECIMAL_DIGITS = 6;
	private static int MIN_DECIMAL_DIGITS = 4;
	private static int SEC_DECIMAL_DIGITS = 2;

	/**
	 * Lays out one row per axis (a label line, then the hemisphere control and the boxes side by
	 * side) or, for UTM, three stacked label/box pairs. It returns the height used below yParam.
	 */
	public  LayoutInfo paint( GraphicsWrapper graphics, int xParam, int yParam, int widthParam, int heightParam )
	{
		int currY = yParam + com.welvavex.mobile.ui.StyleSheet.MarginLabel;
		int currX = xParam + com.welvavex.mobile.ui.StyleSheet.MarginLabel;
		int bottom = yParam + heightParam;
		LayoutInfo retValLayout;
		int textYOffset = 0;
		int hemYOffset = 0;
		int height = 0;
		int hemWidth = 0, textWidth = 0, hemHeight = 0, textHeight = 0;

		if ( format != 3 )
		{
			// The clip is saved because the measuring pass below paints with an empty clip, and
			// the real drawing needs the caller's clip back.
			int oldClipX = graphics.getClipX();
			int oldClipY = graphics.getClipY();
			int oldClipW = graphics.getClipWidth();
			int oldClipH = graphics.getClipHeight();

			// This is added to the wider hemisphere control's width to form hemWidth.
			int hemWidth1 = 4;

			// measure the widgets without drawing them
			graphics.setClip(0, 0, 0, 0);
			// Painting into a 1000 by 1000 area under an empty clip yields each child's natural
			// size without visible output.
			LayoutInfo layoutInfo1 = latHem.paint( graphics, 0, 0, 1000, 1000 );
			hemHeight = layoutInfo1.getHeight();
			hemWidth = Math.max( layoutInfo1.getWidth(), lonHem.paint( graphics, 0, 0, 1000, 1000 ).getWidth() ) + hemWidth1;
			layoutInfo1 = latDeg.paint( graphics, 0, 0, 1000, 1000 );
			textHeight = layoutInfo1.getHeight();
			// latitude hemisphere width, widened so latitude and longitude degree boxes end at the same x
			textWidth = (lonDeg.paint( graphics, 0, 0, 1000, 1000 ).getWidth() + hemWidth) - layoutInfo1.getWidth();
			graphics.setClip( oldClipX, oldClipY, oldClipW, oldClipH );

			// The shorter of the two control types is pushed down by half the height difference.
			// With hemisphere 20 high and text 14, text moves down 3. With hemisphere 10 and text
			// 16, the hemisphere moves down 3. height is then the taller aligned bottom.
			int heightDiff = (hemHeight - textHeight) / 2;
			if ( heightDiff > 0 )
			{
				textYOffset = heightDiff;
			} else
			{
				hemYOffset = -heightDiff;
			}
			height = Math.max( hemHeight + hemYOffset, textHeight + textYOffset );
		}

		switch (format)
		{
			// default comes first but covers every format other than 1, 2 and 3, which is decimal
			// degrees. Indices 0 to 5 follow that case's addWidget order.
			default:
				// Latitude
				font.drawString( graphics, ResourceManager.getString( "lat" ), currX, currY, 20 );
				// The extra pixel separates the label line from the controls beneath it.
				currY += font.getHeight() + 1;
				retValLayout = latHem.paint( graphics, currX, currY + hemYOffset, widthParam - currX, bottom - currY );
				// Each child's y is recorded relative to yParam under its addWidget index.
				SetWidgetPosition( currY + hemYOffset - yParam, 0 );
				// The latitude row advances by textWidth while the longitude row advances by
				// hemWidth, which is what makes the two degree boxes end at the same x.
				currX += textWidth;
				currY += textYOffset;
				retValLayout = latDeg.paint( graphics, currX, currY, widthParam * 4 / 5, bottom - currY );
				SetWidgetPosition( currY - yParam, 1 );
				currX += retValLayout.getWidth();
				// A literal point is drawn between the degree box and its fraction box, half a
				// font height down.
				font.drawString( graphics, ".", currX, currY + font.getHeight() / 2, 20 );
				currX += font.charWidth( '.' );
				retValLayout = latDec.paint( graphics, currX, currY, widthParam * 4 / 5, bottom -
						currY );
				SetWidgetPosition( currY - yParam, 2 );
				// textYOffset is undone before adding the row height, so the next label starts
				// from the row's top rather than from the shifted text line.
				currY -= textYOffset;
				currX = xParam + com.welvavex.mobile.ui.StyleSheet.MarginLabel;
				currY += height;

				// Longitude
				font.drawString( graphics, ResourceManager.getString( "lon" ), currX, currY, 20 );
				currY += font.getHeight() + 1;
				retValLayout = lonHem.paint( graphics, currX, currY + hemYOffset, widthParam - currX, bottom - currY );
				SetWidgetPosition(currY + hemYOffset - yParam, 3 );
				currX += hemWidth;
				currY += textYOffset;
				retValLayout = lonDeg.paint( graphics, currX, currY, widthParam * 4 / 5, bottom - currY );
				SetWidgetPosition( currY - yParam, 4 );
				currX += retValLayout.getWidth();
				font.drawString( graphics, ".", currX, currY + font.getHeight() / 2,
						20 );
				currX += font.charWidth( '.' );
				retValLayout = lonDec.paint( graphics, currX, currY, widthParam * 4 / 5,
						bottom - currY );
				SetWidgetPosition( currY - yParam, 5 );
				currY -= textYOffset;
				currY += height;
				break;
			case 1:

				// Latitude
				font.drawString( graphics, ResourceManager.getString( "lat" ), currX, currY, 20 );
				currY += font.getHeight() + 1;
				retValLayout = latHem.paint( graphics, currX, currY + hemYOffset, widthParam - currX, bottom - currY );
				SetWidgetPosition(currY + hemYOffset - yParam, 0 );
				currX += textWidth;
				currY += textYOffset;
				// Width limits for this row are a quarter for degrees, a fifth for minutes and two
				// fifths for the fraction.
				retValLayout = latDeg.paint( graphics, currX, currY, widthParam / 4, bottom - currY );
				SetWidgetPosition( currY - yParam, 1 );
				currX += retValLayout.getWidth();
				retValLayout = latMin.paint( graphics, currX, currY, widthParam / 5, bottom - currY );
				SetWidgetPosition( currY - yParam, 2 );
				currX += retValLayout.getWidth();
				font.drawString( graphics, ".", currX, currY + font.getHeight() / 2, 20 );
				currX += font.charWidth( '.' );
				retValLayout = latDec.paint( graphics, currX, currY, widthParam * 2 / 5, bottom - currY );
				SetWidgetPosition( currY - yParam, 3 );
				currY -= textYOffset;
				currX = xParam + com.welvavex.mobile.ui.StyleSheet.MarginLabel;
				currY += height;

				// Longitude
				font.drawString( graphics, ResourceManager.getString( "lon" ), currX, currY, 20 );
				currY += font.getHeight() + 1;
				retValLayout = lonHem.paint( graphics, currX, currY + hemYOffset, widthParam - currX, bottom - currY );
				// Longitude indices continue from 4 because latitude used 0 to 3 in this format.
				SetWidgetPosition( currY - yParam + hemYOffset, 4 );
				currX += hemWidth;
				currY += textYOffset;
				retValLayout = lonDeg.paint( graphics, currX, currY, widthParam / 4, bottom - currY );
				SetWidgetPosition( currY - yParam, 5 );
				currX += retValLayout.getWidth();
				retValLayout = lonMin.paint( graphics, currX, currY, widthParam / 5, bottom - currY );
				SetWidgetPosition( currY - yParam, 6 );
				currX += retValLayout.getWidth();
				font.drawString( graphics, ".", currX, currY + font.getHeight() / 2,	20 );
				currX += font.charWidth( '.' );
				retValLayout = lonDec.paint( graphics, currX, currY, widthParam * 2 / 5, bottom - currY );
				SetWidgetPosition( currY - yParam, 7 );
				currY -= textYOffset;
				currY += height;
				break;
			case 2:

				// Latitude
				font.drawString( graphics, ResourceManager.getString( "lat" ), currX, currY, 20 );
				currY += font.getHeight() + 1;
				retValLayout = latHem.paint( graphics, currX, currY + hemYOffset, widthParam - currX, bottom - currY );
				SetWidgetPosition( currY - yParam + hemYOffset, 0 );
				currX += textWidth;
				currY += textYOffset;
				retValLayout = latDeg.paint( graphics, currX, currY, widthParam / 4, bottom - currY );
				SetWidgetPosition( currY - yParam, 1 );
				currX += retValLayout.getWidth();
				retValLayout = latMin.paint( graphics, currX, currY, widthParam / 5, bottom - currY );
				SetWidgetPosition(currY - yParam, 2 );
				currX += retValLayout.getWidth();
				retValLayout = latSec.paint( graphics, currX, currY, widthParam * 2 / 5, bottom - currY );
				SetWidgetPosition( currY - yParam, 3 );
				currX += retValLayout.getWidth();
				font.drawString( graphics, ".", currX, currY + font.getHeight() / 2, 20 );
				currX += font.charWidth( '.' );
				retValLayout = latDec.paint( graphics, currX, currY, widthParam * 2 / 5,
						bottom - currY );
				SetWidgetPosition( currY - yParam, 4 );
				currY -= textYOffset;
				currX = xParam + com.welvavex.mobile.ui.StyleSheet.MarginLabel;
				currY += height;

				// Longitude
				font.drawString( graphics, ResourceManager.getString( "lon" ), currX, currY, 20 );
				currY += font.getHeight() + 1;
				retValLayout = lonHem.paint( graphics, currX, currY + hemYOffset, widthParam - currX, bottom - currY );
				// In the seconds layout, latitude uses 0 to 4 and longitude 5 to 9.
				SetWidgetPosition( currY + hemYOffset - yParam, 5 );
				currX += hemWidth;
				currY += textYOffset;
				retValLayout = lonDeg.paint( graphics, currX, currY, widthParam / 4,	bottom - currY );
				SetWidgetPosition( currY - yParam, 6 );
				currX += retValLayout.getWidth();
				retValLayout = lonMin.paint( graphics, currX, currY, widthParam / 5, bottom - currY );
				SetWidgetPosition( currY - yParam, 7 );
				currX += retValLayout.getWidth();
				retValLayout = lonSec.paint( graphics, currX, currY, widthParam * 2 / 5, bottom - currY );
				SetWidgetPosition( currY - yParam, 8 );
				currX += retValLayout.getWidth();
				font.drawString( graphics, ".", currX, currY + font.getHeight() / 2, 20 );
				currX += font.charWidth( '.' );
				retValLayout = lonDec.paint( graphics, currX, currY, widthParam * 2 / 5, bottom - currY );
				SetWidgetPosition( currY - yParam, 9 );
				currY -= textYOffset;
				currY += height;
				break;
			// UTM stacks each label above its box, advancing by the height each box reports.
			case 3:
				font.drawString( graphics, ResourceManager.getString( "gridZone" ), currX, currY, 20 );
				currY += font.getHeight() + 1;
				retValLayout = gridZone.paint( graphics, currX, currY, widthParam, bottom - currY );
				SetWidgetPosition( currY - yParam, 0 );
				currY += retValLayout.getHeight();
				font.drawString( graphics, ResourceManager.getString( "easting" ), currX, currY, 20 );
				currY += font.getHeight() + 1;
				retValLayout = easting.paint( graphics, currX, currY, widthParam, bottom - currY );
				SetWidgetPosition( currY - yParam, 1 );
				currY += retValLayout.getHeight();
				font.drawString( graphics, ResourceManager.getString( "northing" ), currX, currY, 20 );
				currY += font.getHeight() + 1;
				retValLayout = northing.paint( graphics, currX, currY, widthParam, bottom - currY );
				SetWidgetPosition( currY - yParam, 2 );
				currY += retValLayout.getHeight();
				break;
		}

		// There is one row of children per axis, so 8 children in format 1 give 4 per row and 10
		// in format 2 give 5. UTM's 3 gives 1.
		colsPerRow = widgets.size() / 2;

		// This turns the absolute bottom into the height consumed from yParam.
		currY -= yParam;
		return new LayoutInfo( y, x, widthParam, currY );
	}

	public boolean widgetPointerPressed( int xParam, int yParam )
	{
		// Pointer events are passed to the parent's scroll handlers, and the same holds for the
		// release, activate and drag handlers below.
		return super.scrollPointerPressed( xParam, yParam );
	}

	public boolean widgetPointerReleased( int xParam, int yParam )
	{
		return super.scrollPointerReleased( xParam, yParam );
	}

	public boolean widgetPointerActivated( int xParam, int yParam )
	{
		return super.scrollPointerActivated( xParam, yParam );
	}

	public boolean widgetPointerDragged( int xParam, int yParam )
	{
		return super.scrollPointerDragged( xParam, yParam );
	}

	public boolean widgetKeyRepeated( int key )
	{
		// A held key repeats the effect of a single press.
		return widgetKeyPressed( key );
	}
}
