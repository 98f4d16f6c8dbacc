/*
 * Exercises independent utility classes one test at a time, each on objects it builds itself, and
 * checks the results against hand-worked values. The only shared JVM state touched is the default
 * time zone, which one test swaps and then restores in finally so later tests see the original
 * zone.
 */
package com.welvavex.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.actions.ActionSequence;
import com.welvavex.mobile.actions.AlertAction;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.math.Matrix;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilTest {

	/** Orders strings by their first character only, so "b1" and "b2" rank the same. */
	private static final Comparator FIRST_CHAR = new Comparator() {
		// Returns the difference of the first characters: 'a' minus 'c' is -2, so o1 sorts first.
		// An empty string would throw at charAt(0).
		public int compareTo(Object o1, Object o2) {
			return ((String) o1).charAt(0) - ((String) o2).charAt(0);
		}
	};

	/**
	 * b2 arrives after b1 and compares equal to it, and the expected list puts it after b1, so
	 * among equal elements the order of arrival is kept.
	 */
	@Test
	public void sortedAddKeepsOrderAndPutsEqualElementsAfterEarlierOnes() {
		AdvancedVector v = new AdvancedVector();
		v.addElementSorted("c", FIRST_CHAR);
		v.addElementSorted("b1", FIRST_CHAR);
		v.addElementSorted("d", FIRST_CHAR);
		v.addElementSorted("a", FIRST_CHAR);
		v.addElementSorted("b2", FIRST_CHAR);
		assertEquals("[a, b1, b2, c, d]", v.toString());
	}

	/**
	 * The point (0, 10), up the y axis, turned by 90 lands on (10, 0) and by 180 on (0, -10).
	 * Positive angles therefore turn clockwise, as bearings grow from north to east.
	 */
	@Test
	public void rotationTurnsClockwiseLikeACompassBearing() {
		double[][] east = Matrix.multiply(Matrix.coordinateToMatrix(0, 10), Matrix.build2DRotationMatrix(90));
		assertEquals(10, Matrix.getX(east), 1e-9);
		assertEquals(0, Matrix.getY(east), 1e-9);
		double[][] south = Matrix.multiply(Matrix.coordinateToMatrix(0, 10), Matrix.build2DRotationMatrix(180));
		assertEquals(0, Matrix.getX(south), 1e-9);
		assertEquals(-10, Matrix.getY(south), 1e-9);
	}

	@Test
	public void roundingAndQueryEncoding() {
		// A delta of 0 demands the exact double 2.35, so the half at the third place must round
		// up.
		assertEquals(2.35, MathUtil.round(2.345, 2), 0);
		// A space becomes +, & and = are percent-escaped, and é is sent as its two UTF-8 bytes;
		// the one-argument form must match naming UTF8 explicitly.
		assertEquals("a+b%26c%3D%C3%A9", URLEncoder.encode("a b&c=\u00e9"));
		assertEquals("a+b%26c%3D%C3%A9", URLEncoder.encode("a b&c=\u00e9", "UTF8"));
	}

	@Test
	public void declinationIsEastInColoradoAndWestInNewYork() {
		// clear() resets the fields, including seconds and milliseconds, that getInstance took
		// from the current time, so the instant is exact.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(2026, Calendar.JULY, 2, 12, 0);
		MagneticVariation mv = new MagneticVariation();
		// A date near the middle of the year must give a decimal year about .5 past the whole
		// year.
		double year = mv.computeYear(c.getTimeInMillis());
		assertEquals(2026.5, year, 0.01);
		// The arguments are latitude, longitude, decimal year and altitude; the expected signs
		// show that east is positive and west negative.
		double denver = mv.getDeclination(39.74, -104.99, year, 1600);
		double newYork = mv.getDeclination(40.71, -74.01, year, 10);
		assertTrue("Denver " + denver, denver > 5 && denver < 10);
		assertTrue("New York " + newYork, newYork < -10 && newYork > -15);
	}

	@Test
	public void degreeMinuteFormatHasWholeDegreesThatParseBack() {
		// 0.5 of a degree is 30 minutes and 0.75 is 45 minutes; the minus sign of the longitude
		// becomes the W letter.
		GeodeticCoordinate c = new GeodeticCoordinate(33.5, -111.75);
		String dmm = c.formatLocation(GeodeticCoordinate.LOCATION_FORMAT_DMM, ",");
		assertEquals("N 33 30.000,W 111 45.000", dmm);
		GeodeticCoordinate parsed = new GeodeticCoordinate(0, 0);
		parsed.setLocationFromString(dmm, GeodeticCoordinate.LOCATION_FORMAT_DMM, true);
		assertEquals(33.5, parsed.getLatitude(), 1e-9);
		assertEquals(-111.75, parsed.getLongitude(), 1e-9);
	}

	@Test
	public void utcStampOfTheCurrentTimeIsInUtcWhateverTheZone() {
		// Phoenix is behind UTC, so a string built in local time would differ from the expected
		// one.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Phoenix"));
		try {
			DateTime now = new DateTime();
			// The expected string is formatted independently, with an explicit UTC zone, from the
			// same Calendar instant.
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			assertEquals(utc.format(now.getCalendar().getTime()), now.getDateFormatString(true));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aDeclinedAlertFailsItsSequence() {
		ActionSequence sequence = new ActionSequence();
		AlertAction alert = new AlertAction("Delete", "Delete the trip?");
		sequence.addAction(alert);
		// Declining the one alert must leave the whole sequence in the failure status.
		alert.confirmAction(false, null);
		assertEquals(ActionSequence.STATUS_FAILURE, sequence.getStatus());
	}
}
