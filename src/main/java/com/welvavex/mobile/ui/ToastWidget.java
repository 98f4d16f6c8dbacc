/*
 * Shows an alert without the standard buttons at the bottom of the screen and, once startDisplay
 * is called, marks it finished after the given number of seconds from a background thread that
 * then requests a repaint.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;

public class ToastWidget extends AlertWidget {

	private int totalDuration = 0;

	private boolean displayCompleted = false;

	private boolean started = false;

	public ToastWidget(String title, String message, int durationInSecs) {
		super(title, message, false);
		if (title.equals(""))
			this.setTitle(null);
		this.setStandardAlertWidget(false);
		this.totalDuration = durationInSecs;
		showAtBottom = true;
	}

	public void startDisplay() {
		// Only the first call starts a timer.
		if (started == false) {
			started = true;
			new java.lang.Thread() {
				public void run() {
					try {
						Thread.sleep(totalDuration * 1000);
						displayCompleted = true;
						Application.repaint();
					} catch (Exception e) {}
				}
			}.start();
		}
	}

	/**
	 * @return the displayCompleted
	 */
	public boolean isDisplayTimeCompleted() {
		return displayCompleted;
	}
}
