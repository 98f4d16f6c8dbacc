package com.welvavex.mobile.ui.throwing;

import com.welvavex.mobile.ui.Widget;

import java.util.Vector;

/**
 *	Controls throwing a widget.
 */
public class Thrower {
	private ThrowerThread throwerThread;
	private int upperLimit = Integer.MAX_VALUE;
	private Widget widget;
	/**
	 * Holds at most the five most recent drag events, oldest first.
	 */
	private Vector dragLog = new Vector();
	
	
	/**
	 * Creates a new Thrower for a Widget.
	 * @param widget The Widget to control the throwing.
	 */
	public Thrower(Widget widget) {
		this.widget = widget;
	}
	
	
	/**
	 * Set the upper limit for throwing.
	 * If this limit is reached, the throwing will stop.
	 * @param limit The number of generated events.
	 */
	public void setThrowLimit(int limit) {
		this.upperLimit = limit;
	}
	
	/**
	 * Called when the screen is pressed.
	 * Will stop throwing the widget.
	 * @param x
	 * @param y
	 */
	public void press(int x, int y) {
		stopThrowerThread();
	}
	
	
	/**
	 * Stops the thrower thread.
	 */
	private void stopThrowerThread()
	{
		// Blocks the caller until run() finishes, which happens after it sends its final
		// release event.
		if (throwerThread != null && throwerThread.running) {
			throwerThread.stopRunning();
			try{
				throwerThread.join();
			}
			catch (InterruptedException ex){
				/* done */
			}
		}
	}
	
	/**
	 * Called when the screen is dragged.
	 * @param x
	 * @param y
	 */
	public void drag(int x, int y) {
		dragLog.addElement(new PointerEvent(x, y, System.currentTimeMillis()));
		// limit the number of previous drags we store to 5
		while (dragLog.size() > 5) {
			dragLog.removeElementAt(0);
		}
	}
	
	/**
	 * Continue throwing the widget if the drag rate was high enough.
	 * @param x
	 * @param y
	 */
	public void release (int x, int y) {
		double xPixPerMilli = 0;
		double yPixPerMilli = 0;
		// first check the velocity at which the mouse was dragged.
		if (dragLog.size() >= 2)
		{
			// Worked example: x=0 at t=0, x=10 at t=20 and x=30 at t=40. The distances are 20 and
			// 10, giving 0.8*20+0.2*10=18 px over 40 ms, or 0.45 px/ms.
			PointerEvent lastDrag = (PointerEvent)dragLog.elementAt(dragLog.size() -1);
			PointerEvent secondToLastDrag = (PointerEvent)dragLog.elementAt(dragLog.size() -2);
			//The time between last and second to last drags.
			long msSpan = lastDrag.getTimestamp() - secondToLastDrag.getTimestamp();
			//Distance of last drag.
			int xPixelDist1 = lastDrag.x - secondToLastDrag.x;
			int yPixelDist1 = lastDrag.y - secondToLastDrag.y;
			//Distance between last and second to last drags.
			double xPixelDist = xPixelDist1;
			double yPixelDist = yPixelDist1;
			//If there is a third to last drag.
			if (dragLog.size() >=3){
				PointerEvent thirdToLastDrag = (PointerEvent)dragLog.elementAt(dragLog.size() -3);
				int xPixelDist2 = secondToLastDrag.x - thirdToLastDrag.x;
				int yPixelDist2 = secondToLastDrag.y - thirdToLastDrag.y;
				//Instead of taking the distance between the two timestamps we use the previous drag
				//to get a more accurate velocity.
				xPixelDist = .8 * xPixelDist1 + .2 * xPixelDist2;
				yPixelDist = .8 * yPixelDist1 + .2 * yPixelDist2;
				//Add some time.
				msSpan = lastDrag.getTimestamp() - thirdToLastDrag.getTimestamp();
			}
			// Events with equal timestamps leave both velocities at zero, so no throw starts.
			if (msSpan != 0) {
				//Velocity in pixels per milliseconds.
				xPixPerMilli = xPixelDist / msSpan;
				yPixPerMilli = yPixelDist / msSpan;
			}
			dragLog.removeAllElements();
			// Only throw it if it has velocity in either direction
			if (xPixPerMilli != 0 || yPixPerMilli != 0) {
				// Any throw in progress is stopped first. isRunning also checks isAlive, so a
				// thread that is still ending is never replaced.
				stopThrowerThread();
				if (!isRunning()) {
					throwerThread = new ThrowerThread();
					throwerThread.setup(x, y, xPixPerMilli, yPixPerMilli, widget, upperLimit);
					throwerThread.start();
				}
			}
		}
		
		// The log is also cleared when fewer than two drags were recorded, so old events never
		// affect the next gesture.
		dragLog.removeAllElements();
	}
	
	/**
	 * @return True, if the Thrower is currently throwing.
	 */
	public boolean isRunning() {
		return throwerThread == null ? false : (throwerThread.running || throwerThread.isAlive());
	}
}
