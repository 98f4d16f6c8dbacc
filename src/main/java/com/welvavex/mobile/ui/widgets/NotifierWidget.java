/*
 * Draws a bordered box of word-wrapped message text and hides it after a delay. setVisible sets
 * the flag and, when secondsToShow is not negative, replaces any running Timer with a new one
 * scheduling a NotifyTask. That task clears visible only if its timer is still the current one,
 * then requests a repaint. paint draws only while visible, using colors from the constructor or
 * setColors.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.util.TextUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class NotifierWidget {
	private String message = "";

	private int secondsToShow = 5;

	private volatile boolean visible = false;

	private int backGround;

	private int foreGround;

	protected Timer notifyTimer;

	public NotifierWidget() {
		this(false);
	}

	/**
	 * External notifiers take the external background and border colors from StyleSheet; others
	 * use the notifier background and menu border.
	 */
	public NotifierWidget(boolean external) {
		if (external) {
			backGround = StyleSheet.ColorNotifierBackgroundExternal;
			foreGround = StyleSheet.ColorNotifierBorderExternal;
		} else {
			backGround = StyleSheet.ColorNotifierBackground;
			foreGround = StyleSheet.ColorMenuBorder;
		}
	}

	public void setColors(int backGround, int foreGround) {
		this.backGround = backGround;
		this.foreGround = foreGround;
	}

	public void paint(GraphicsWrapper g, int offsetX, int offsetY, int width, int height) {
		try {
			if (visible) {
				CustomFont messageFont = StyleSheet.FontSmall;

				int availWidth;
				int availHeight;
				boolean bExternal = false;
				// A height under 20 is drawn as an external strip: no border, and width bounds
				// both directions.
				if (height < 20) {
					bExternal = true;
					availWidth = width;
					availHeight = width;
				} else {
					availWidth = width - 6;
					availHeight = height - 6;
				}

				
				// iY grows with the box: a 4-pixel top margin plus one font height per row,
				// counting the first row now.
				int iY = 4;
				iY += messageFont.getHeight();

				message = message.replace('\n', ' ');
				Vector split = TextUtil.split(message, " ");
				StringBuffer current = new StringBuffer();
				int currentWidth = 0;
				Vector lines = new Vector();

				// perform word wrap 
				int spaceWidth = messageFont.stringWidth(" ");
				for (int i = 0; i < split.size(); i++) {
					// A word fits if its width plus a space keeps the row under availWidth, e.g.
					// 60 + 4 + 30 = 94 < 100.
					if (currentWidth + spaceWidth + messageFont.stringWidth((String) split.elementAt(i)) < availWidth) {
						currentWidth += messageFont.stringWidth((String) split.elementAt(i)) + spaceWidth;
						current.append(split.elementAt(i)).append(' ');
					} else {
						// Once the box is taller than availHeight, the remaining words are
						// dropped.
						if (iY > availHeight) {
							break;
						}
						iY += messageFont.getHeight();
						lines.addElement(current);
						current = new StringBuffer();
						currentWidth = 0;
						// A word wider than a whole row starts no row and is left out.
						if (messageFont.stringWidth((String) split.elementAt(i)) <= availWidth ) {
							currentWidth = messageFont.stringWidth((String) split.elementAt(i));
							current.append(split.elementAt(i)).append(' ');
						}
					}
				}
				lines.addElement(current);

				// Clamps the box so it plus its 2-pixel inset ends inside height.
				if( iY + 2 > height - 1)
					iY = height - 1 - 2;

				// solid stroke
				g.setStrokeStyle(0);

				// first, fill the background for the dialog, and draw a
				// border to draw the notification to the user's attention.
				g.setColor(backGround);
				g.fillRect(offsetX + 2, offsetY + 2, availWidth + 2, iY);

				g.setColor(foreGround);

				if (!bExternal)
					g.drawRect(offsetX + 2, offsetY + 2, availWidth + 2, iY);

				// now draw the text, starting at the top of the box.
				// anchor 20 is left | top
				for (int i = 0; i < lines.size(); i++) {
					messageFont.drawString(g, lines.elementAt(i).toString(), offsetX + 4, offsetY + 4 + (messageFont.getHeight() * i), 20);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * Key Pressed event.
	 * 
	 * @param keyCode
	 *            Keyboard key code that was pressed.
	 * @return True if the key press was handled, false otherwise.
	 */
	public boolean keyPressed(int keyCode) {
    	return false;
    }

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Synchronized with NotifyTask.run, so replacing the timer and checking it cannot interleave.
	 */
	public synchronized void setVisible(boolean visible) {
		this.visible = visible;
		
		// A negative secondsToShow schedules nothing, so the notification stays until changed.
		if(secondsToShow >= 0) {
			if(notifyTimer != null) {
				try {
					notifyTimer.cancel();
				}
				catch (IllegalStateException e) {
					// timer already cancelled
				}
			}
			// A cancelled Timer cannot schedule again, so each call makes a new one.
			notifyTimer = new Timer();
			notifyTimer.schedule(new NotifyTask(notifyTimer), secondsToShow * 1000);
		}
	}

	

	public int getSecondsToShow() {
		return secondsToShow;
	}

	public void setSecondsToShow(int secondsToShow) {
		this.secondsToShow = secondsToShow; 
	}

	class NotifyTask extends TimerTask {
		private final Timer timer;

		NotifyTask(Timer timer) {
			this.timer = timer;
		}

		public void run() {
			this.cancel();
			synchronized (NotifierWidget.this) {
				timer.cancel();
				// A later setVisible replaced the timer; this stale task must not hide the newer
				// notification.
				if (NotifierWidget.this.notifyTimer != timer) {
					return;
				}
				NotifierWidget.this.visible = false;
			}
			Application.repaint();
		}
	}
}
