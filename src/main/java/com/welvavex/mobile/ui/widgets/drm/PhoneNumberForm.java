/*
 * Action form that asks for a phone number, prefilled from the stored configuration value or, when
 * that is empty, from the platform. Executing the action puts the form on screen; Next saves the
 * entered number to ConfigurationManager.phoneNumber and reports success to the listener set
 * through setListener, while Close ends the application. The Next and Close buttons reach the same
 * commandAction as the form commands through widgetSelected. There is no back widget, so a failure
 * is never reported from here.
 */
package com.welvavex.mobile.ui.widgets.drm;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.actions.Action;
import com.welvavex.mobile.actions.ActionSequence;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.ButtonWidget;
import com.welvavex.mobile.ui.widgets.CustomForm;
import com.welvavex.mobile.ui.widgets.CustomFormCommand;
import com.welvavex.mobile.ui.widgets.CustomFormListener;
import com.welvavex.mobile.ui.widgets.CustomTextBoxWidget;
import com.welvavex.mobile.ui.widgets.SimpleTextWidget;

public class PhoneNumberForm extends CustomForm implements Action, CustomFormListener {
  private CustomTextBoxWidget phoneNumber;
  private SuccessFailListener listener;

  private ButtonWidget nextButton;
  private ButtonWidget closeButton;

  private CustomFormCommand doneCommand;
  private CustomFormCommand closeCommand;

  public PhoneNumberForm(String name, String errorMessage) {
    super(name, null);

    // An empty stored number triggers the platform lookup, and a stored non-empty number takes
    // priority.
    String defaultNumber = ConfigurationManager.phoneNumber.get();
    if(defaultNumber.length() == 0) {
      defaultNumber = Application.getPlatformProvider().getPhoneNumber();
    }

    // default to empty string if the platform could not provide a phone number
    if(defaultNumber == null) {
      defaultNumber = "";
    }

    // Input is limited to 20 characters in phone-number mode.
    phoneNumber = new CustomTextBoxWidget(ResourceManager.getString("phoneNumberFieldName"),
                                          defaultNumber, 20, CustomTextBoxWidget.PHONE_NUMER_MODE);
    append(phoneNumber);

    nextButton = new ButtonWidget(ResourceManager.getString("labelNext"), Application.getApplicationContainer().getWidth() * 2 / 5);
    closeButton = new ButtonWidget(ResourceManager.getString("closeLabel"), Application.getApplicationContainer().getWidth() * 2 / 5);

    append(nextButton);
    append(closeButton, 1);

    // A null or empty error message falls back to the standard prompt, placed on a new line below
    // the buttons.
    if(errorMessage != null && errorMessage.length() > 0) {
      append(new SimpleTextWidget("\n" + errorMessage));
    }
    else {
      append(new SimpleTextWidget("\n" + ResourceManager.getString("plsEnterPhoneNumber")));
    }


    doneCommand = new CustomFormCommand(ResourceManager.getString("labelNext"), 3, 1);
    addCommand(doneCommand);

    closeCommand = new CustomFormCommand(ResourceManager.getString("closeLabel"), 5, 2);
    addCommand(closeCommand);

    setCommandListener(this);
  }


  /**
   * @see com.welvavex.mobile.actions.Action
   */
  public void execute(ActionSequence sequence) {
    Application.setWidget(this);
  }

  /**
   * @see com.welvavex.mobile.actions.Action
   */
  public void setListener(SuccessFailListener listener) {
    this.listener = listener;
  }

  public void commandAction(CustomFormCommand cmd, CustomForm form) {
    if(cmd == doneCommand) {
      // The number is saved before success is reported; setListener must have been called first
      // since the listener is not null-checked.
      ConfigurationManager.phoneNumber.set(phoneNumber.getText());
      listener.success(this);
    }
    else if(cmd == closeCommand) {
      Application.close();
    }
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
