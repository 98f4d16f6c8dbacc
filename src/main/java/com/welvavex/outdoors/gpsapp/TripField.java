/*
 * Holds one labelled trip statistic for display: an id, full and short names, a value string with
 * its unit label, and a real-time-only flag. The value starts as BLANK and goes back to BLANK
 * whenever null is set.
 */
package com.welvavex.outdoors.gpsapp;

public class TripField {
	public static String BLANK = "----";
	private int id;
	private String name, shortName, value, unitLabel;
	private boolean realTimeOnly;

	/**
	 * The name doubles as the short name.
	 */
	public TripField(int id, String name, boolean realTimeOnly) {
		this(id, name, name, realTimeOnly);
	}
	
	public TripField(int id, String name, String shortName, boolean realTimeOnly) {
		this.id = id;
		this.name = name;
		this.shortName = shortName;
		this.value = BLANK;
		this.unitLabel = "";
		this.realTimeOnly = realTimeOnly;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return this.name;
	}
	
	public String getShortName() {
		return this.shortName;
	}
	
	public String getValue() {
		return this.value;
	}

	public String getUnitLabel() {
		return this.unitLabel;
	}

	public void setName(String str) {
		this.name = str;
	}

	public void setShortName(String str) {
		this.shortName = str;
	}

	public void setValue(String val) {
		setValue(val, "");
	}

	public void setValue(String newValue, String unitLabel) {
		// A null value also clears the unit label, so a blank field never shows a leftover unit.
		if (newValue == null) {
			this.value = BLANK;
			this.unitLabel = "";
		}
		else {
			this.value = newValue;
			this.unitLabel = unitLabel;
		}
	}
	
	public boolean isRealTime() {
		return this.realTimeOnly;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
