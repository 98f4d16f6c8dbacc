package com.welvavex.mobile.keys;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.widgets.RichTextWidget;

/**
 * Asks the user to press, one after the other, the eight keys that {@link Keys#areOverridden()}
 * checks and stores each key code in its configuration setting. After the last key the codes are
 * applied to {@link Keys} and the previous screen is shown again.
 */
public class KeyConfigurationScreen extends RichTextWidget {

	private static final Keys.KeyDetails[] KEYS = new Keys.KeyDetails[] {
		Keys.KEY_CODE_UP, Keys.KEY_CODE_DOWN, Keys.KEY_CODE_LEFT, Keys.KEY_CODE_RIGHT,
		Keys.KEY_CODE_SELECT, Keys.KEY_CODE_SOFT_LEFT, Keys.KEY_CODE_SOFT_RIGHT, Keys.KEY_CODE_BACK
	};

	private int step = 0;

	/**
	 * @param back the screen shown when all keys are mapped
	 */
	public KeyConfigurationScreen(PrimaryWidget back) {
		super("Map Keys", back, prompt(0));
	}

	private static String prompt(int step) {
		return "Press the key for: " + KEYS[step].name + "\n(" + (step + 1) + " of " + KEYS.length
				+ ", now " + KEYS[step].keyCode + ")";
	}

	/**
	 * Every key is taken as the key for the current step.
	 */
	public boolean widgetKeyPressed(int keyCode) {
		switch (step) {
		case 0: ConfigurationManager.keyCodeUp.set(keyCode); break;
		case 1: ConfigurationManager.keyCodeDown.set(keyCode); break;
		case 2: ConfigurationManager.keyCodeLeft.set(keyCode); break;
		case 3: ConfigurationManager.keyCodeRight.set(keyCode); break;
		case 4: ConfigurationManager.keyCodeSelect.set(keyCode); break;
		case 5: ConfigurationManager.keyCodeSoftLeft.set(keyCode); break;
		case 6: ConfigurationManager.keyCodeSoftRight.set(keyCode); break;
		default: ConfigurationManager.keyCodeBack.set(keyCode); break;
		}
		step++;
		if (step < KEYS.length) {
			setRichText(prompt(step));
			Application.repaint();
		} else {
			Keys.loadKeycodesFromConfigManager();
			back();
		}
		return true;
	}
}
