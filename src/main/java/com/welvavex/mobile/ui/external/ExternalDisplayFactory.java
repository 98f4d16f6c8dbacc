package com.welvavex.mobile.ui.external;

import com.welvavex.mobile.DisplayScreen;
import com.welvavex.mobile.debug.Debug;

public abstract class ExternalDisplayFactory {
	/**
	 * Instantiates the named display class.
	 * 
	 * @param className fully qualified name of a DisplayScreen implementation
	 * @return the new screen, or null if the class can't be loaded or created
	 */
	public static DisplayScreen createExternalScreen(String className) {

		// A missing class is the normal case on devices without that display, so it returns null
		// silently; any other failure is also logged.
		try {
			Class clazz = Class.forName(className);
			DisplayScreen screen = (DisplayScreen)clazz.newInstance();
			return screen;
		} catch (ClassNotFoundException e) {
			// nothing, just return null.
		} catch (Throwable t) {
			Debug.debugWrite("No External Display: " + className + " : " + t.toString());
		}
		return null;
	}

	/**
	 * Tries each known external display class in turn.
	 * 
	 * @return the first screen that can be created, or null if none can.
	 */
	public static DisplayScreen createExternalScreen() {
		// Order sets priority: the first class that loads and instantiates is returned, so earlier
		// entries win on devices where several could work.
		String externalDisplayDescriptors[] = {
				"com.welvavex.mobile.ui.external.SprintExternalScreen",
				"com.welvavex.mobile.ui.external.IdenExternalScreen",
				// check and see if it's a motorola non-iden device
				"com.welvavex.mobile.ui.external.MotorolaNonIdenExternalScreen",
				"com.welvavex.mobile.ui.external.BrewExternalScreen",
		};     

		for (int i=0; i<externalDisplayDescriptors.length; ++i) {
			DisplayScreen es = createExternalScreen(externalDisplayDescriptors[i]);
			if (es != null) {
				return es;
			}
		}
						
		return null;
	}
}
