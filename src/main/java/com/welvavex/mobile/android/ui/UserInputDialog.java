/*
 * Builds a text-entry dialog entirely in code for one custom text box and writes the result back
 * into that box. onCreate lays out a label taken from the box's field name, an edit field and OK
 * and Cancel buttons. It configures the edit field from the box's input mode, line mode and
 * maximum length, then prefills it with the box's current text. OK stores the trimmed text,
 * repaints, notifies the box's WidgetHandler, dismisses and clears AndroidTextInput.uiDialog.
 * Cancel only dismisses and clears that field, leaving the box unchanged.
 */
package com.welvavex.mobile.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.ui.WidgetHandler;
import com.welvavex.mobile.ui.widgets.CustomTextBoxWidget;

public class UserInputDialog extends Dialog {
	/**
	 * Set to false on the first DPAD center event and never reset for this dialog instance.
	 */
	private boolean firstTime=true;
	private Button okButton = null;
	private Button cancelButton = null;
	private TextView userInputLabel = null;
	private LinearLayout dialogLayout = null;
	private EditText editText;
	private CustomTextBoxWidget textBox;
	/**
	 * Kept because onCreate, not the constructor, creates every view with it.
	 */
	private Context context;
	
	public UserInputDialog(Context context,CustomTextBoxWidget tbox ) {
		super(context);
		this.context = context;
		this.textBox = tbox;
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Create Buttons
		okButton = new Button(context);
		okButton.setText("OK");
		okButton.setPadding(5,0,5,0);
		okButton.setMinEms(8);

		cancelButton = new Button(context);
		cancelButton.setText("Cancel");
		cancelButton.setPadding(5,0,5,0);
		cancelButton.setMinEms(8);

		// Create Layout
		// Dialog Layout
		dialogLayout = new LinearLayout(context);
		dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Input Layout
		LinearLayout editTextLayout = new LinearLayout(context);
		editTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		editTextLayout.setPadding(5,10,5,10);
		editTextLayout.setOrientation(LinearLayout.VERTICAL);
		
		userInputLabel = new TextView(context);
		userInputLabel.setText(textBox.getFieldName());
		userInputLabel.setPadding(5,0,10,10);
		
		editText = new EditText(context);
		editText.setPadding(5,0,5,10);
		editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		editTextLayout.addView(userInputLabel);
		editTextLayout.addView(editText);
		dialogLayout.addView(editTextLayout);
		// Button Layout
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonLayout.addView(okButton);
		buttonLayout.addView(cancelButton);
		buttonLayout.setPadding(5,10,5,10);
		dialogLayout.addView(buttonLayout);
		
		// Create window
		setTitle("Please Enter...");
		editText.setMinEms(10);
		editText.setLines(6);
		
		// Only these four modes change the keyboard; any other value keeps the default text input.
		int mode = textBox.getMode();

		if (mode == CustomTextBoxWidget.NUMERIC_MODE){
			this.editText.setKeyListener(DigitsKeyListener.getInstance());
		}
		else if(mode == CustomTextBoxWidget.DECIMAL_MODE){
			// With sign false and decimal true, digits and a decimal point are accepted but no
			// minus sign.
			boolean sign = false;
			boolean decimal = true;
			editText.setKeyListener(new DigitsKeyListener(sign,decimal));
		}
		else if(mode == CustomTextBoxWidget.PASSWORD_MODE)
		{
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}else if(mode == CustomTextBoxWidget.PHONE_NUMER_MODE)
		{
			this.editText.setKeyListener(DialerKeyListener.getInstance());
		}
		
		
		// The same limit sets both the field width in ems and, through the filter below, the
		// character count.
		int maxLength = textBox.getMaxLength();
		this.editText.setMaxEms(maxLength);

		// The earlier setLines(6) fixed both bounds at six; setMinLines below lowers only the
		// minimum, to 1 or 4.
		int line = 1;
		mode = textBox.getLineMode();
		if(mode == CustomTextBoxWidget.TEXT_MODE_MULTI_LINE){
			// Multi-line boxes start at four visible lines; every other line mode is forced to a
			// single line, except that a password box keeps its masking.
			line = 4;
		}
		else{
			// A field holds one transformation method, so applying the single-line one here would
			// replace the password masking.
			if(textBox.getMode() != CustomTextBoxWidget.PASSWORD_MODE){
				this.editText.setTransformationMethod(SingleLineTransformationMethod.getInstance());
			}
		}
		this.editText.setMinLines(line);
		
		// Replaces any existing filters with just this one; with a maxLength of 10, typing stops
		// at 10 characters.
		InputFilter[] FilterArray = new InputFilter[1]; 
		FilterArray[0] = new InputFilter.LengthFilter(maxLength); 
        editText.setFilters(FilterArray); 
                       
		// Set after the filter is installed, so stored text longer than maxLength is cut to that
		// length when shown.
		editText.setText(textBox.getText());
        //Focus the input box
		editText.requestFocus();
		//apply dialog layout
		setContentView(dialogLayout);
		
    	//ok click
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leading and trailing spaces are dropped, so " 42 " is saved as "42".
				textBox.setText(editText.getText().toString().trim());
	    		

				Application.repaint();

	    		if(textBox.getWidgetHandler()!=null) {
		    		// The handler is only notified when it is a WidgetHandler; any other handler
		    		// type is skipped.
		    		if(textBox.getWidgetHandler() instanceof WidgetHandler) {
						((WidgetHandler)textBox.getWidgetHandler()).closed(textBox);
			    	}
	    		}
	    			
					
				dismiss();
				// Cleared so the next getTextInput call finds no open dialog to dismiss.
				AndroidTextInput.uiDialog=null;
			}
    	});
    	
    	//cancel
    	cancelButton.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View v) {
				dismiss();
				AndroidTextInput.uiDialog=null;
   			}
      	});
	}
    //swallows the first DPAD center key press, passes every other key event on
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The swallowed event is whichever DPAD center event comes first, key-down or key-up;
		// every later one is dispatched normally.
		if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && firstTime)
		{
			firstTime=false;
			return true;
		}else
		{
			return super.dispatchKeyEvent(event);
		}
    }
}
