package com.welvavex.mobile.network;

import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

/**
 * Serialization
 * Description: Conversions of values to and from the ints written in serialized objects, and the
 * object types the application knows. Times are whole seconds since 1970, coordinates millionths
 * of a degree, distances, speeds and weights hundredths of their unit.
 */
public class Serialization {

	/**
	 * the object types known to the application:
	 * 0 header values, 1 trip, 2 track, 3 GPS position, 4 point of interest, 5 media,
	 * 7 private message, 9 trip source, 10 map tile, 12 current weather, 13 weather forecast,
	 * 14 location, 15 trip ids and revisions, 16 in-app purchase, 17 in-app product,
	 * 18 in-app trip product
	 */
	private static final int[] KNOWN_TYPES = {0, 1, 2, 3, 4, 5, 7, 9, 10, 12, 13, 14, 15, 16, 17, 18};

	private static final double COORDINATE_SCALE = 1000000.0;
	private static final double HUNDREDTHS = 100.0;

	/**
	 * Tells whether a type is known, so that readers stop at it instead of skipping it.
	 * The end of the stream (-1) counts as known.
	 * 
	 * @param type the type byte, or -1 at the end of the stream
	 * @return true if the type is known or is the end of the stream
	 */
	public static boolean isKnownType(int type) {
		if (type == -1) {
			return true;
		}
		for (int i = 0; i < KNOWN_TYPES.length; i++) {
			if (KNOWN_TYPES[i] == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the type byte of the next object and checks it
	 * 
	 * @param ois the stream to read from
	 * @param type the expected type
	 * @throws IOException if the stream ends or the type is another one
	 */
	public static void verifyType(ObjectInputStream ois, int type) throws IOException {
		int actual = ois.readByte();
		if (actual != type) {
			throw new IOException("Unexpected object type " + actual + ", expected " + type);
		}
	}

	/**
	 * @param millis milliseconds since 1970
	 * @return whole seconds since 1970
	 */
	public static int serializeTime(long millis) {
		return (int) (millis / 1000L);
	}

	/**
	 * @param seconds seconds since 1970
	 * @return milliseconds since 1970
	 */
	public static long deserializeTime(int seconds) {
		return seconds * 1000L;
	}

	/**
	 * @param degrees a latitude or longitude
	 * @return millionths of a degree
	 */
	public static int serializeCoordinate(double degrees) {
		return (int) Math.round(degrees * COORDINATE_SCALE);
	}

	/**
	 * @param value millionths of a degree
	 * @return the latitude or longitude in degrees
	 */
	public static double deserializeCoordinate(int value) {
		return value / COORDINATE_SCALE;
	}

	/**
	 * @param distance a distance
	 * @return hundredths of the distance
	 */
	public static int serializeDistance(double distance) {
		return (int) Math.round(distance * HUNDREDTHS);
	}

	/**
	 * @param value hundredths of a distance
	 * @return the distance
	 */
	public static double deserializeDistance(int value) {
		return value / HUNDREDTHS;
	}

	/**
	 * @param speed a speed
	 * @return hundredths of the speed
	 */
	public static int serializeSpeed(double speed) {
		return (int) Math.round(speed * HUNDREDTHS);
	}

	/**
	 * @param value hundredths of a speed
	 * @return the speed
	 */
	public static double deserializeSpeed(int value) {
		return value / HUNDREDTHS;
	}

	/**
	 * @param value hundredths of a weight
	 * @return the weight
	 */
	public static double deserializeWeight(int value) {
		return value / HUNDREDTHS;
	}
}
