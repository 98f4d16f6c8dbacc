/*
 * Shows a full-width popup bar of ActionBarItem buttons just below an anchor view. Items are
 * collected with addActionItem before show is called. Each show builds a new PopupWindow, inflates
 * one view per item into the bar's ActionsView container and places the window at the bottom edge
 * of the anchor. The bar closes on a touch outside it or when an item's action calls dismiss,
 * which works on the window made by the latest show.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.welvavex.mobile.android.R;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class PopupActionBar {
	/**
	 * Items appear in the order they were added. The 6 is only the list's starting capacity, not a
	 * limit.
	 */
	private ArrayList<ActionBarItem> actionItems = new ArrayList<ActionBarItem>(6);

	private PopupWindow actionBarWindow;

	private final View anchorView;

	public PopupActionBar(View anchorView) {
		this.anchorView = anchorView;
	}

	/**
	 * Runs on every show, so each show creates a new window and drops the reference to the old
	 * one.
	 */
	private void setup(Context context, LayoutInflater inflater) {

		View contentView = inflater.inflate(R.layout.actionbar, null);

		actionBarWindow = new PopupWindow(context);
		actionBarWindow.setContentView(contentView);
		actionBarWindow.setBackgroundDrawable(new BitmapDrawable());
		actionBarWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		actionBarWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		actionBarWindow.setTouchable(true);
		actionBarWindow.setFocusable(true);
		actionBarWindow.setOutsideTouchable(true);
		actionBarWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
		actionBarWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean z = false;
				// Outside touches reach this listener because the window is set to be
				// outside-touchable. Returning false for every other event lets the window handle
				// it normally.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					actionBarWindow.dismiss();
					// Consume the outside touch that dismissed the bar.
					z = true;
				}
				return z;
			}

		});
	}

	private void addActionItems(LayoutInflater inflater) {
		ViewGroup actionsView = (ViewGroup) actionBarWindow.getContentView()
				.findViewById(R.id.ActionsView);

		for (ActionBarItem actionItem : actionItems) {
			// Each item builds a new view tied to this bar, so taps on it reach this instance.
			actionsView.addView(actionItem.actionView(this, inflater));
		}
	}

	public void addActionItem(ActionBarItem actionItem) {
		actionItems.add(actionItem);
	}

	public void dismiss() {
		actionBarWindow.dismiss();
	}

	/** This method MUST be called from the UI thread in order to work properly! */
	public void show(View parentView) {
		LayoutInflater inflater = (LayoutInflater) parentView.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setup(parentView.getContext(), inflater);
		addActionItems(inflater);

		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		// x is 0 because the window fills the width. y is the bottom of the anchor on screen minus
		// 10 pixels, so the bar overlaps the anchor slightly: an anchor whose top is at 100 with a
		// height of 50 gives y = 140.
		actionBarWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, location[1] + anchorView.getHeight() - 10);
	}

}
