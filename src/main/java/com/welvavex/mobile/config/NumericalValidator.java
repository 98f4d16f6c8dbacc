/*
 * Checks that a candidate setting value is a String made only of the characters '0' to '9' and at
 * least a minimum length long. It also keeps a localized message about the last failed check,
 * which getErrorMessage returns.
 */
package com.welvavex.mobile.config;

import com.welvavex.mobile.ui.resources.ResourceManager;

public class NumericalValidator implements SettingValidator {

    private int minLength = 0;
	private String errorMessage = ResourceManager.getString("numValidatorFailed");
    
    /**
	 * Constructor
	 */
	public NumericalValidator() {
		minLength = 0;
	}

    public NumericalValidator(int minimumLength) {
        minLength = minimumLength;
    }

    /**
     * Whether the potential configuration setting value is valid or not.
     * 
     * @param item
     * @param potentialValue
     * @return
     */
    public boolean validate(ConfigurationItem item, Object potentialValue) {
        boolean isValid = false;
        if (potentialValue instanceof String) {

            String potentialStringValue = (String) potentialValue;

            // Length is checked before the digits. With minLength 4, "12a" fails here with the
            // "enter at least 4 digits" message, while "12a4" passes the length check and then
            // fails the digit scan.
            if (potentialStringValue.length() >= minLength) {
                isValid = true;

                for (int i = 0; i < potentialStringValue.length(); i++) {
                    if (potentialStringValue.charAt(i) < '0' || potentialStringValue.charAt(i) > '9') {
                        errorMessage = ResourceManager.getString("digitsOnly");
                    	isValid = false;
                    	break;
                    }
                }
            } else {
                errorMessage = ResourceManager.getString("enterAtleast") + " " + minLength + " " + ResourceManager.getString("digits");
            }
        }

        // Input that is not a String returns false and leaves errorMessage as it was.
        return isValid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
