package com.welvavex.mobile.ui.mapping;

/**
 * The Class MapBackground. Holds the map type identifiers.
 */
public class MapBackground {
	
	/**
	 * Single-character codes; the map control keeps the current one and stores it as a
	 * one-character string.
	 */
	public static final char MAP_TYPE_NONE = 'n';
	public static final char MAP_TYPE_HYBRID = 'h';
	public static final char MAP_TYPE_AERIAL = 'a';
	public static final char MAP_TYPE_STREET = 's';
	public static final char MAP_TYPE_TERRAIN = 'r';
	public static final char MAP_TYPE_TOPO = 't';

	 /**
 	 * Instantiates a new map background.
 	 */
	public MapBackground(){
		 
	 }
}
