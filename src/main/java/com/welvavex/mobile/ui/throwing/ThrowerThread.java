package com.welvavex.mobile.ui.throwing;

import com.welvavex.mobile.ui.Widget;

/**
 * A separate thread for controlling the throwing of a widget.
 */
public class ThrowerThread extends Thread {
	/**
	 * Set to true only inside run(). Before the thread starts, only isAlive shows that it is
	 * active.
	 */
	volatile boolean running = false;
	private Widget widget;
	private int x;
	private int y;
	private int xDirection = 1;
	private int yDirection = 1;
	private double xPixPerMilli;
	private double yPixPerMilli;
	private int upperLimit = Integer.MAX_VALUE;
	Object waitingObject = new Object();
	
	/**
	 * Called to stop the thread.
	 */
	public void stopRunning() {
		if (running == true) {
			running = false;
		}
	}
		
	/**
	 * Seteup correct values.
	 * @param x The x-coordinate of the 1st drag event. (ie hold down)
	 * @param y The y-coordinate of the 1st drag event. (ie hold down) 
	 * @param xPixPerMilli Thrust in the x direction. (the 2nd drag event)
	 * @param yPixPerMilli Thrust in the y direction. (the 2nd drag event)
	 * @param widget The widget to control.
	 * @param limit The number of throwing sleeps to perform.
	 */
	public void setup(int x, int y, double xPixPerMilli, double yPixPerMilli, Widget widget, int limit) {
		this.x = x;
		this.y = y;
		// The sign is kept apart from the speed, so the deceleration can bring each speed down to
		// zero from either direction.
		this.xDirection = xPixPerMilli < 0 ? -1 : 1;
		this.yDirection = yPixPerMilli < 0 ? -1 : 1;
		this.xPixPerMilli = Math.abs(xPixPerMilli);
		this.yPixPerMilli = Math.abs(yPixPerMilli);
		this.widget = widget;
		this.upperLimit = limit;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		final double decelerationPixPerMsPerMs = .0008;
		running = true;
		final int intervalMs = 100;
		int numberOfDrags = 0;
		
		while(running) {
			try {
				// An interrupt only cuts the wait short. The loop still ends only when running is
				// cleared.
				sleep(intervalMs);
			} catch (java.lang.InterruptedException ex) {	
			}
			
			// slow this sucker down
			xPixPerMilli -= intervalMs * decelerationPixPerMsPerMs;
			yPixPerMilli -= intervalMs * decelerationPixPerMsPerMs;
			if (xPixPerMilli <= 0) {
				xPixPerMilli = 0;
			} 
			if (yPixPerMilli <= 0) {
				yPixPerMilli = 0;
			}
			// upperLimit caps the number of drag events sent, whatever speed remains.
			if ((xPixPerMilli <= 0 && yPixPerMilli <= 0) || numberOfDrags >= upperLimit) {
				stopRunning();
			} else {
				// update x and y
				x += xDirection * (int)(xPixPerMilli * intervalMs);
				y += yDirection * (int)(yPixPerMilli * intervalMs);
		
				widget.widgetPointerDragged(x, y);
				numberOfDrags ++;
			}
		}
		// The release event is always sent once, however the loop ended. After it, waiting callers
		// are woken.
		widget.widgetPointerReleased(x, y);
		synchronized(waitingObject) {
			waitingObject.notifyAll();
		}

	}
}
