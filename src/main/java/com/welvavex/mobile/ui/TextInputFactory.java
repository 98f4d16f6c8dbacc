package com.welvavex.mobile.ui;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.widgets.CustomTextBoxWidget;

/**
 * Implementations are created through Class.newInstance, so each needs a public no-argument
 * constructor and must extend this class.
 */
public abstract class TextInputFactory {

	/**
	 * Get the text to be displayed from a text input screen. This method
	 * will take a class name and instantiate an object of that type. The
	 * object's getTextInput method is then called to get the text from
	 * the screen. This allows a platform specific UI class to be
	 * instantiated, and the text to be retrieved without need to know 
	 * which actual class will be instantiated at runtime.
	 * 
	 * @param className
	 *            - class name of TextInputFactory implementation that needs to
	 *            be instantiated. This class must extend TextInputFactory.
	 * @param textArea
	 *            - text area that is the target of the text input
	 * @return String that represents the user input
	 */
	public static String createTextInput(String className, CustomTextBoxWidget textArea) throws Exception {
		try {
			Object obj = Class.forName(className).newInstance();
			TextInputFactory theTextInput = null;
			theTextInput = (TextInputFactory) obj;
			return theTextInput.getTextInput(textArea);
		}
		catch (Throwable err) {
			Debug.debugWrite("No TextInput Class: " + className + ", " + err.toString());

			// Any failure reaches the caller only as a plain Exception carrying the original
			// message. That includes a missing class, a wrong type, or an error thrown inside
			// getTextInput.
			throw new Exception(err.getMessage());
		}
	}

	public abstract String getTextInput(CustomTextBoxWidget textArea);

}
