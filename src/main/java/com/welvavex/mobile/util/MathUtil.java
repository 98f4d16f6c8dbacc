package com.welvavex.mobile.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Math functions the core code calls in one place: rounding to a number of decimal places and the
 * functions that old device runtimes lacked.
 */
public class MathUtil {

	/**
	 * Rounds half away from zero to the given number of decimal places, so 2.345 to 2 places gives
	 * 2.35 and -1.5 to 0 places gives -2.
	 * 
	 * @param value the number to round
	 * @param places the number of decimal places kept
	 * @return the rounded number
	 */
	public static double round(double value, int places) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// BigDecimal works on the decimal text of the value, so 2.345 is not rounded down as its
		// binary form 2.34499... would be.
		return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Rounds to a whole number, half away from zero.
	 */
	public static double round(double value) {
		return round(value, 0);
	}

	public static double pow(double base, double exponent) {
		return Math.pow(base, exponent);
	}

	/**
	 * Natural logarithm.
	 */
	public static double log(double value) {
		return Math.log(value);
	}

	public static double exp(double value) {
		return Math.exp(value);
	}

	public static double atan(double value) {
		return Math.atan(value);
	}

	/**
	 * The angle in radians of the point (x, y), from -PI to PI.
	 */
	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}
}
