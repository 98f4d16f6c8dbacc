package com.welvavex.mobile.gps;

/**
 * The device orientation read from its compass sensor.
 */
public class Orientation {

	private float azimuth;
	private boolean magnetic;
	private float pitch;
	private float roll;

	/**
	 * @param azimuth compass azimuth in degrees
	 * @param magnetic true if the azimuth is relative to magnetic north
	 * @param pitch pitch in degrees
	 * @param roll roll in degrees
	 */
	public Orientation(float azimuth, boolean magnetic, float pitch, float roll) {
		this.azimuth = azimuth;
		this.magnetic = magnetic;
		this.pitch = pitch;
		this.roll = roll;
	}

	/**
	 * @return the compass azimuth in degrees
	 */
	public float getCompassAzimuth() {
		return azimuth;
	}

	/**
	 * @return true if the azimuth is relative to magnetic north, false if to true north
	 */
	public boolean isOrientationMagnetic() {
		return magnetic;
	}

	/**
	 * @return the pitch in degrees
	 */
	public float getPitch() {
		return pitch;
	}

	/**
	 * @return the roll in degrees
	 */
	public float getRoll() {
		return roll;
	}
}
