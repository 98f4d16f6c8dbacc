/*
 * Shows a point of interest's name in a popup window at given screen coordinates. The constructor
 * inflates the layout and sets up a focusable, outside-touchable PopupWindow that closes itself on
 * a touch outside it. show() opens it invisible at (x, y), then after 100 ms updatePosition()
 * moves it left by half the content width and makes it visible, so the popup ends up centred on x.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

public class PopupMapInfo {
	
	private PopupWindow actionBarWindow;

	private int x;

	private int y;
	
	private PointOfInterest poi;	
	
	public PopupMapInfo(Context ctx, PointOfInterest poi) {
		this.poi = poi;
		setup(ctx);
	}
	
	public void setOnClickListener(View.OnClickListener onClickListener) {
		actionBarWindow.getContentView().setOnClickListener(onClickListener);
	}
	
	private void setup(Context ctx) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.map_info_popup, null);
		actionBarWindow = new PopupWindow(ctx);
		actionBarWindow.setContentView(view);
		// Gives the window a non-null background, which PopupWindow needs before outside touches
		// and back presses can dismiss it.
		actionBarWindow.setBackgroundDrawable(new BitmapDrawable());
		actionBarWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		actionBarWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		actionBarWindow.setTouchable(true);
		actionBarWindow.setFocusable(true);
		actionBarWindow.setClippingEnabled(true);
		actionBarWindow.setOutsideTouchable(true);
		actionBarWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
				
		TextView textView = (TextView)view.findViewById(R.id.info_text);
		textView.setText(poi.getName());
				
		// Only ACTION_OUTSIDE is consumed, by dismissing; returning false for other events lets
		// them reach the content view.
		actionBarWindow.setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					actionBarWindow.dismiss();
					handled = true;
				}
				return handled;
			}
		});
	}
	
	public void dismiss() {
		actionBarWindow.dismiss();
	}
	
	/**
	 * The -1 width and height keep the current size. Example: x = 300 and a content width of 120
	 * put the left edge at 240.
	 */
	public void updatePosition() {
		actionBarWindow.update(x-(actionBarWindow.getContentView().getWidth()/2),y,-1,-1, true);
		actionBarWindow.getContentView().setVisibility(View.VISIBLE);
	}
	
	/**
	 * getWidth() is zero until the content is laid out, so the window is first shown hidden and
	 * re-centred after 100 ms. new Handler() binds to the calling thread's Looper, so this must
	 * run on a thread that has one.
	 */
	public void show(View parent, final int x, final int y) {
		this.x = x;
		this.y = y;
		actionBarWindow.getContentView().setVisibility(View.INVISIBLE);
		actionBarWindow.showAtLocation(parent,
		Gravity.NO_GRAVITY, x, y);
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				updatePosition();
			}
		}, 100);
	}
}
