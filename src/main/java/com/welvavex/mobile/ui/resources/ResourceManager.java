package com.welvavex.mobile.ui.resources;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.util.TextUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * class which loads the Strings for the current locale into a resource bundle
 * which ca nbe accessed anywhere throughout the code. The locale is loaded
 * once and is kept in memory for the life of the application.
 */
public class ResourceManager {
	/**
	 * Loaded key-to-string table shared by all callers. It stays null until the first successful
	 * load or addResource call.
	 */
	private static Hashtable resources;

	private static final char KEY_VALUE_DELIMITER = '=';

	/**
	 * Populates this resource bundle with the contents of the given file.
	 *
	 * @param filepath filepath to a file containing the resources for
	 * the given language
	 * @throws IOException If the file cannot be read from
	 */
	public static void populateResources(String filepath) throws IOException {
		populateResources(filepath, null);
	} // end method populateResources()
	
	/**
	 * This method populates this resource bundle with the contents of the given 
	 * file in the given encoding.
	 *
	 * @param filepath filepath to a file containing the resources for
	 * the given language
	 * @param encoding Encoding for the resource file
	 * @throws IOException If the file cannot found or an error occurs while reading the file
	 */
	public static void populateResources(String filepath, String encoding) throws IOException {
		populateResources(filepath, encoding, false);
	} // end method populateResources()
	
	/**
	 * This method populates this resource bundle with the contents of the given 
	 * file in the given encoding and replaces the existing resources.
	 * 
	 * @param filepath  				filepath to a file containing the resources for the given language
	 * @param replaceExistingResources	If true replaces the existing resources 
	 * 									If false appends the given values to existing resources.
	 * @throws IOException If the file cannot found or an error occurs while reading the file
	 */
	public static void populateResources(String filepath, boolean replaceExistingResources) throws IOException {
		populateResources(filepath, null, replaceExistingResources);
	} // end method populateResources()

	/**
	 * This method populates this resource bundle with the contents of the given 
	 * file in the given encoding and replaces the existing resources.
	 * 
	 * @param filepath  				filepath to a file containing the resources for the given language
	 * @param encoding 					encoding for resource file.
	 * @param replaceExistingResources	if true replace existing resource file keys and values with the 
	 * 									same keys from the file loading; if false 
	 * 									append resource entries and replace duplicate keys with the values 
	 * 									from the file currently loading. 
	 * @throws IOException If the file cannot found or an error occurs while reading the file
	 */
	public static void populateResources(String filepath, String encoding,  boolean replaceExistingResources) throws IOException {
		String resourceList = null;
		try {
			if (encoding == null || encoding.length() <= 0) {
				// With no encoding given, the file text is re-decoded with the platform default
				// charset.
				resourceList = new String(TextUtil.readUnicodeFile(filepath).getBytes());
			} else {
				resourceList = new String(TextUtil.readUnicodeFile(filepath, encoding).getBytes(), encoding);
			}
		} catch (NullPointerException npe) {
			Debug.debugWrite("RM::PSR Unable to populate the string resouces! -> caught: " + npe.toString());
		}
		if (resourceList != null && resourceList.length() != 0) {
			Vector resourcesCollection = TextUtil.split(resourceList, "\n", encoding);

			int size = resourcesCollection.size();

			String[][] temp;
			String newElement;
			if (!replaceExistingResources) {
				// -- if there are no resources yet, create a hashtable for all the
				// resources retrieved; otherwise copy the existing non-empty entries
				// into a table large enough for the new ones.
				if (resources == null) {
					// Used both when nothing was loaded before and when an empty table already
					// exists, in which case the existing table is kept.
					resources = new Hashtable(size); // the size should be the exact size needed.
				} else if (resources.size() > 0) {
					
					// The copy drops existing entries whose value is empty. The table is then
					// replaced by a new instance.
					Hashtable tempTable = new Hashtable(resources.size() + size);
					for (Enumeration e = resources.keys(); e.hasMoreElements();) {
						String key = (String) e.nextElement();
						String value = (String) resources.get(key);
						if (value != null && value.length()>0) {
							tempTable.put(key, value);
						}
					}
					resources = tempTable;
				}
				
				
				for (int i = 0; i < size; i++) {
					newElement = (String) resourcesCollection
						.elementAt(i);

					if(newElement != null && newElement.length() > 0) {
						if (encoding != null && encoding.length() != 0) {
							temp = TextUtil.splitString(newElement, KEY_VALUE_DELIMITER, encoding);
						} else {
							temp = TextUtil.splitString(newElement, KEY_VALUE_DELIMITER, true);					
						}
						// Lines missing a key or a value are skipped. A later line with the same
						// key overwrites an earlier one, including keys loaded before.
						if (temp != null && temp[0][0] != null && temp[0][1] != null) {
							resources.put(temp[0][0], processPropValue(temp[0][1]));
						}
					}
				}
			} else if (replaceExistingResources) {
				int resourcesCollectionCounter = 0;
				Hashtable tempTable = new Hashtable(size); // the size should be the exact size needed.
				for (int counter = 0; counter < size; counter++) {
					newElement = (String) resourcesCollection
							.elementAt(resourcesCollectionCounter);

					if(newElement != null && newElement.length() > 0) {
						if (encoding != null && encoding.length() != 0) {
							temp = TextUtil.splitString(newElement, KEY_VALUE_DELIMITER, encoding);
						} else {
							temp = TextUtil.splitString(newElement, KEY_VALUE_DELIMITER, true);					
						}
						
						if (temp != null && temp[0][0] != null && temp[0][1] != null) {
							tempTable.put(temp[0][0], processPropValue(temp[0][1]));
						}
					}
					resourcesCollectionCounter++;
				}
				// Only keys that are already loaded are overwritten. Keys that appear only in this
				// file are discarded, and if nothing was ever loaded the table is left null.
				for (Enumeration e = tempTable.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					String value = (String) tempTable.get(key);
					if (resources != null && resources.containsKey(key) && value != null) { // only replace existing resources
						resources.put(key, value);
					}
				}
				tempTable.clear();
			}
		} else {
			Debug.debugWrite("RM::PSR Unable to populate the string resouces!");
		}
	} // end method populateResources()
	
	/**
	 * Creates the table on first use. Hashtable rejects a null key or value with a
	 * NullPointerException.
	 */
	public static void addResource ( String key , String value )
	{
		
		if ( resources == null )
			resources = new Hashtable();
		resources.put(key,value);
	}// end method addResource()
    
    /**
     * Parse the given alpha property string value, replacing any occurances of tokens "\n" with the newline character [char]10.
     * @param val String to be parsed
     * @return String with any occurances of token "\n" replaced with the newline character [char]10.
     */
    private static String processPropValue(String val)
    {
        StringBuffer retVal = new StringBuffer();
        // Each literal backslash-n pair becomes a real newline, handled one at a time by
        // recursion. For example, the text a\nb\nc becomes three lines.
        int i = val.indexOf("\\n");
        return
        	( i == -1 ) ? val :
        	retVal.
        		append( val.substring( 0, i )).
        		append( "\n" ).
        		append( processPropValue(val.substring(i+2))).
        		toString();
    }

	/**
	 * This method looks up the string identified by the String resourceKey in
	 * the Resources and returns that String.  If the resource for the given key
	 * cannot be found, a graphical representation of the key is returned.
	 *
	 * @param resourceKey String identifier for resource to look up
	 * @return String representation of the difference specified by that key.  
	 * Returns a graphical string with the key in it if the string can't be found for
	 * that key
	 */
	public static String getString(String resourceKey) {
		// A missing table, an empty table and an unknown key all give the same marker. For
		// example, key "ok" yields "#ok#".
		if ((resources == null) || (resources.size() == 0)) {
			return "#" + resourceKey + "#";
		}

		String resourceString = (String) resources.get(resourceKey);

		if (resourceString != null) {
			return resourceString;
		} else {
			return "#" + resourceKey + "#";
		}
	}
} // end class ResourceManager
