/*
 * Connects Android activity callbacks to the shared application container reached through
 * Application. Options and context menus are rebuilt from the container's label vectors, and each
 * selection is reported back by item index. onCreateDialog builds two kinds of dialog: a date
 * picker opened by openDateWidget, and alert or confirmation dialogs whose id is the alert
 * widget's hash code. removeModalDialog clears the container's modal flag and discards the cached
 * dialog. The picked date lives in three fields that openDateWidget seeds and the picker callback
 * overwrites, after which the stored WidgetHandler is told the widget closed.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.file.SQLiteRecordStore;
import com.welvavex.mobile.android.ui.AndroidApplicationContainer;
import com.welvavex.mobile.android.ui.AndroidImageWrapper;
import com.welvavex.mobile.android.ui.AndroidScreen;
import com.welvavex.mobile.android.utilities.TLog;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.AlertWidget;
import com.welvavex.mobile.ui.ConfirmationWidget;
import com.welvavex.mobile.ui.WidgetHandler;
import com.welvavex.mobile.ui.widgets.NativeItem;
import com.welvavex.mobile.util.DateTime;

import java.util.Calendar;
import java.util.Vector;

public class WelvavexActivity extends Activity {
	/**
	 * Set by openDateWidget and used by the date callback, so it is null until a date widget has
	 * been opened.
	 */
	WidgetHandler widgetHandler;
	
	/**
	 * Year, zero-based month (as Calendar.MONTH, so March is 2) and day of month; they seed the
	 * picker and then hold the last picked date.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	private static final int DATE_DIALOG_ID = 1;

	/**
	 * Logs the old values, stores the picked date, logs again, then tells the handler the widget
	 * closed, so openDateWidget must have set the handler first.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Debug.debugWrite("WelvavexActivity.onDateSet="+mDay + " mMonth="+ mMonth+" mYear"+mYear);
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			Debug.debugWrite("WelvavexActivity.onDateSet="+mDay + " mMonth="+ mMonth+" mYear"+mYear);
			widgetHandler.closed(null);
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Rebuilds the menu each time it is about to show, using the container's command labels and
	 * the icon at the same index. Each item id is the label's index, so onOptionsItemSelected can
	 * pass it straight back. Returning false when there are no labels keeps the menu from opening.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		Vector<String> labels = ((AndroidApplicationContainer)Application.getApplicationContainer()).getCommandLabels();
		Vector<String> icons = ((AndroidApplicationContainer)Application.getApplicationContainer()).getCommandIcons();
		((AndroidApplicationContainer)Application.getApplicationContainer()).getCommandObjects();
		int size = labels.size();
		
		
		if (size > 0) {
			Debug.debugWrite("onPrepareOptionsMenu popupmenu size: " +  Integer.toString(size));
			int groupId = 0;
			int itemId = 0;
			int order = 1;
			// Clears old items only when there are commands, e.g. labels ["Save","Exit"] become
			// ids 0 and 1 with order 1 and 2.
			menu.clear();
			for (int i = 0; i < size; i++, itemId++, order++) {
				MenuItem item = menu.add(groupId, itemId, order, labels.elementAt(i));
				if (icons.elementAt(i) != null) {
					// If an icon fails to load, the stack trace is printed and the item stays
					// without an icon.
					try {
						AndroidImageWrapper wrap = (AndroidImageWrapper)Application.getPlatformProvider().createImage(icons.elementAt(i));
						item.setIcon(new BitmapDrawable(wrap.getImage()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		} else {
			Debug.debugWrite("onPrepareOptionsMenu popupmenu size = 0 ");
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int id = item.getItemId();
		Debug.debugWrite("onOptionsItemSelected: " +id);
		// The id is the index assigned in onPrepareOptionsMenu, and the container's answer decides
		// whether the selection counts as handled.
		return ((AndroidApplicationContainer)Application.getApplicationContainer()).menuItemSelected(id);
		
	}
	
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		TLog.log("WelvavexActivity onKeyDown keyCode: ", new Integer(event.getKeyCode()));
		// Only a first press of Back (repeat count 0) reaches the container, whose result is
		// returned. Held-down repeats and every other key return false without calling super.
		return KeyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ? Application.getApplicationContainer().keyPressed(KeyCode): false;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening any search UI.
		return false;
	}

	/**
	 * Seeds the date fields with today's date from DateTime before showDialog, because
	 * onCreateDialog reads them to build the picker.
	 */
	public void openDateWidget(final WidgetHandler widgetHandler) {
		this.widgetHandler = widgetHandler;
		final DateTime dateTime = new DateTime();
		final Calendar c = dateTime.getCalendar();
		mMonth = c.get(Calendar.MONTH);
		mYear = c.get(Calendar.YEAR);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		Debug.debugWrite("WelvavexActivity.openDateWidget="+mDay + " mMonth="+ mMonth+" mYear"+mYear);
		showDialog(DATE_DIALOG_ID);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		
		// Looked up for every id, the date id included, and may be null.
		AlertWidget alertWidget = ((AndroidApplicationContainer)Application.getApplicationContainer()).getAlertWidget(id);
		AlertDialog dialog = null;
    	if(id == DATE_DIALOG_ID){
    		Debug.debugWrite("WelvavexActivity.onCreateDialog="+mDay + " mMonth="+ mMonth+" mYear"+mYear);
        	dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
    	} else if(alertWidget != null && id == alertWidget.hashCode()){
			Debug.debugWrite("WelvavexActivity.onCreateDialog for alertWidget="+id);
			if(alertWidget instanceof ConfirmationWidget){
				final ConfirmationWidget confirmationWidget = (ConfirmationWidget)alertWidget;
		    	// The dialog is not cancelable, so it closes only through its buttons. Each button
		    	// reports its answer with the widget's confirm action and then removes the dialog.
		    	dialog = new AlertDialog.Builder(this)
					.setTitle(alertWidget.getTitle())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(alertWidget.getMessage())
					.setNegativeButton(confirmationWidget.getNoText(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Debug.debugWrite("negative button dialog="+dialog + "which button="+which+"action="+confirmationWidget.getConfirmAction());
							confirmationWidget.getListener().confirmAction(false,confirmationWidget.getConfirmAction());
							removeModalDialog(id);
						}
					})
					.setPositiveButton(confirmationWidget.getYesText(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Debug.debugWrite("positive button dialog="+dialog + "which button="+whichButton+"action="+confirmationWidget.getConfirmAction());
							confirmationWidget.getListener().confirmAction(true,confirmationWidget.getConfirmAction());
							removeModalDialog(id);
						}
					})
					.setCancelable(false)
					.create();
			}else{
            	dialog = new AlertDialog.Builder(this)
    			.setTitle(alertWidget.getTitle())
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.setMessage(alertWidget.getMessage())
    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					// The plain alert's listener is optional; when present, OK is reported as
    					// (true, "ok").
    					if(alertWidget.getAlertListener() != null){
    						Debug.debugWrite("positive button dialog="+dialog + "which button="+whichButton+"action=ok");
    						alertWidget.getAlertListener().confirmAction(true, "ok");
    					}
    					removeModalDialog(id);
    				}
    			})
    			.setCancelable(false)
    			.create();
			}
		}
        // Null when the id matches neither the date dialog nor the alert widget.
        return dialog;
    }
	
	/**
	 * Clears the modal flag that onCreateContextMenu checks, then removeDialog drops the cached
	 * dialog so the next showDialog for this id builds it afresh.
	 */
	public void removeModalDialog(int id){
		((AndroidApplicationContainer)Application.getApplicationContainer()).setShowModalDialog(false);
		super.removeDialog(id);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Debug.debugWrite("WelvavexActivity:onCreateContextMenu ");
		// Only screens that are being dragged or covered by a modal dialog suppress the menu
		if( v instanceof AndroidScreen && (((AndroidScreen)v).dragStarted == true || Application.getApplicationContainer().isModalDialogShown())){
			return;
		}

		((AndroidApplicationContainer)Application.getApplicationContainer()).createContextMenu();
		
		// Read after createContextMenu has filled the labels; null or empty means no items and the
		// open flag stays unset.
		Vector<String> labels = ((AndroidApplicationContainer)Application.getApplicationContainer()).getContextMenuLabels();
		if(labels == null || labels.size() == 0){
			return;
		}
		int size = labels.size();
		
		int groupId = 0;
		int itemId = 0;
		int order = 1;
		
		for (int i = 0; i < size; i++, itemId++, order++) {
			Debug.debugWrite("WelvavexActivity:on createctxt menu: label: "+ labels.elementAt(i));
			// Each item id is its index, which onContextItemSelected passes to
			// contextMenuItemSelected.
			menu.add(groupId, itemId, order, labels.elementAt(i));
		}
		//setting title
		if(size > 0){
			String title = ((AndroidApplicationContainer)Application.getApplicationContainer()).getContextMenuTitle();
			if(title != null){
				Debug.debugWrite("WelvavexActivity:on createctxt menu: title: "+ title);
				menu.setHeaderTitle(title);
			}
			// Paired with onContextMenuClosed, which resets the flag.
			Application.getApplicationContainer().setContextMenuOpen(true);
		}
	}

	public void onContextMenuClosed(Menu menu) {
		Debug.debugWrite("WelvavexActivity:onContextMenuClosed called calling setContextMenuOpen(fasle)");
		super.onContextMenuClosed(menu);
		Application.getApplicationContainer().setContextMenuOpen(false);
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		super.onContextItemSelected(menuItem);
		int id = menuItem.getItemId();
		return ((AndroidApplicationContainer)Application.getApplicationContainer()).contextMenuItemSelected(id);
	}

	/**  
	 * @see android.app.Activity#onDestroy()  
	 */   
	@Override   
	protected void onDestroy() {   
		
		super.onDestroy();

		// The instance may already be gone; otherwise destroyApp(true) runs before deleteInstance,
		// so a later launch starts with a new instance.
		if (Application.getInstance() != null)   
		{
			Application.getInstance().destroyApp(true);
			Application.deleteInstance();
		}
		// The database is closed after the application instance has been torn down.
		SQLiteRecordStore.closeDB();   
		TLog.log("WelvavexActivity onDestroy");   
	}   

	public void openSettings(){
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Debug.debugWrite("onActivityResult called - "+requestCode+" "+resultCode + " data="+data);
		// Only request code 1000 is handled; on RESULT_OK it reads the platform provider's current
		// native item and logs when there is none, and other codes are ignored.
		if ( requestCode == 1000)
	    {
	        if (resultCode == RESULT_OK)
	        {
	        	Debug.debugWrite(" onActivityResult() NATIVE_ITEM"); 
	        	NativeItem nativeItem = ((AndroidPlatformProvider)Application.getPlatformProvider()).getCurrentNativeItem();
	        	if ( nativeItem == null )
	        	{
	        		Debug.debugWrite("onActivityResult() NATIVE_ITEM was null"); 
	        	}
	        }
	        else
	        {   
	        	Debug.debugWrite("onActivityResult() NATIVE_ITEM RESULT is RESULT_CANCELLED "); 
	        }

	    } 
	    
	}
}
