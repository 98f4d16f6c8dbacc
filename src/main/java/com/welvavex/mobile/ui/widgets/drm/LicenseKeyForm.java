/*
 * Form that collects a numeric license key, showing either the given error message or a default
 * prompt under a Next and a Close button. The buttons mirror two form commands, and widgetSelected
 * routes each button to commandAction so both paths behave the same. Next stores the entered text
 * in ConfigurationManager.unlockCode and then calls the handler registered through
 * registerCallback, if any, with the default done label. Close ends the application, and back()
 * returns to the back widget when one was given.
 */
package com.welvavex.mobile.ui.widgets.drm;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.ButtonWidget;
import com.welvavex.mobile.ui.widgets.CustomForm;
import com.welvavex.mobile.ui.widgets.CustomFormCommand;
import com.welvavex.mobile.ui.widgets.CustomFormListener;
import com.welvavex.mobile.ui.widgets.CustomTextBoxWidget;
import com.welvavex.mobile.ui.widgets.SimpleTextWidget;

public class LicenseKeyForm extends CustomForm implements CustomFormListener {
  private CustomTextBoxWidget licenseKey;
  private CallbackHandler callbackHandler;

  private ButtonWidget nextButton;
  private ButtonWidget closeButton;

  private CustomFormCommand doneCommand;
  private CustomFormCommand closeCommand;

  public LicenseKeyForm(String name, String defaultKey, int maxLength, String errorMessage, PrimaryWidget back) {
    super(name, back);

    licenseKey = new CustomTextBoxWidget(ResourceManager.getString("labelLicenseKey"),
                                         defaultKey, maxLength, CustomTextBoxWidget.NUMERIC_MODE);
    append(licenseKey);

    // Each button is two fifths of the container width, for example 96 pixels on a 240-pixel
    // screen.
    nextButton = new ButtonWidget(ResourceManager.getString("labelNext"), Application.getApplicationContainer().getWidth() * 2 / 5);
    closeButton = new ButtonWidget(ResourceManager.getString("closeLabel"), Application.getApplicationContainer().getWidth() * 2 / 5);

    append(nextButton);
    append(closeButton, 1);

    // A null or empty error message falls back to the standard prompt; the leading newline
    // separates the text from the buttons.
    if(errorMessage != null && errorMessage.length() > 0) {
      append(new SimpleTextWidget("\n" + errorMessage));
    }
    else {
      append(new SimpleTextWidget("\n" + ResourceManager.getString("plsEnterLicenseKey")));
    }

    doneCommand = new CustomFormCommand(ResourceManager.getString("labelNext"), 3, 1);
    addCommand(doneCommand);

    closeCommand = new CustomFormCommand(ResourceManager.getString("closeLabel"), 5, 2);
    addCommand(closeCommand);

    setCommandListener(this);
  }

  public void commandAction(CustomFormCommand cmd, CustomForm form) {
    if(cmd == doneCommand) {
      // The key is stored before the callback so the handler can read it from configuration.
      ConfigurationManager.unlockCode.set(licenseKey.getText());

      // With no registered handler the key is saved and nothing else happens.
      if(callbackHandler != null) {
        callbackHandler.callbackAction(this, MenuListener.DEFAULT_DONE_LABEL);
      }
    }
    else if(cmd == closeCommand) {
      Application.close();
    }
  }

  /**
   * Register a callback handler for this form
   * @param object the handler that will be called back when the license key is entered
   */
  public void registerCallback(CallbackHandler object) {
    this.callbackHandler = object;
  }

  public void back() {
    if(back != null) {
      Application.setWidget(back);
    }
  }

  public String getBackText() {
    // No back text is offered when there is no back widget, matching back() doing nothing.
    return back == null ? null : ResourceManager.getString("backLabel");
  }

  public void widgetSelected(Widget widget) {
    if(widget == nextButton) {
      commandAction(doneCommand, this);
    }
    else if(widget == closeButton) {
      commandAction(closeCommand, this);
    }
  }
}
