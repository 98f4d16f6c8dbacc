package com.welvavex.outdoors.gpsapp.dao;

/**
 * An object with a name and a description, such as a trip or a track.
 */
public interface NameDesc {

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);
}
