/*
 * Acts as the DisplayScreen on a SurfaceView. It forwards key and touch input to the application
 * container, turning each touch into press, drag, release and, for a short tap, activation. It
 * paints the container straight onto the surface canvas. Surface creation starts the application
 * and surface changes trigger a repaint.
 */
package com.welvavex.mobile.android.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.DisplayScreen;
import com.welvavex.mobile.android.AndroidPlatformProvider;
import com.welvavex.mobile.android.font.AndroidFontManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.ApplicationContainer;

import java.util.Timer;

/**
 * DisplayScreen implementation for Android devices.
 * 
 */
public class AndroidScreen extends SurfaceView implements DisplayScreen,
        SurfaceHolder.Callback {

    public static final int DRAW_THROTTLE_TIMEOUT = 100;

    private SurfaceHolder surfaceHolder;
    
    /**
     * Movement in pixels that turns a touch into a drag. A touch down at (100,100) that moves to
     * (110,114) is a drag because 14 > 13, while a move to (110,110) can still activate.
     */
    private static int touchActivationThreshold = 13;
    private int touchDownX = 0;
    private int touchDownY = 0;

	/**
	 * Indicates a drag started across the screen. Set to "true" once a drag
	 * moves beyond the activation threshold, and set to false at the release
	 * event.
	 */
	public boolean dragStarted;

	/**
	 * True from touch down until the finger moves past the threshold or the touch is released.
	 */
	boolean touchIsWithinActivationThreshold = false;

    /**
     * Constructor of AndroidScreen
     */
    public AndroidScreen(Activity activity) {
        super(activity);

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Focusable in touch mode so key events keep reaching this view while the user is touching
        // the screen.
        setFocusableInTouchMode(true);
        setFocusable(true);
    }
    
    @Override
    public void initFonts() {
    	AndroidFontManager.initialize();
    }

    public boolean isShown() {
        // Reports the activity's window focus rather than this view's visibility.
        return ((AndroidPlatformProvider) Application.getPlatformProvider())
                .getActivity().hasWindowFocus();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*
         * Alt keys are consumed, back is left to the system, and the menu key
         * opens the application menu unless native Android menus are used.
         */
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_ALT_LEFT
                || keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
            handled = true;
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            handled = false;
        }
        else if (ConfigurationManager.nativeAndroidMenus.get() == false
                && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            handled = ((AndroidApplicationContainer) Application
                    .getApplicationContainer()).openMenu();
        }
        else if (keyCode == Keys.KEY_CODE_3.keyCode && event.isAltPressed()) {
            handled = Application.getApplicationContainer().keyPressed(Keys.KEY_CODE_POUND.keyCode);
        }
        else if (keyCode == Keys.KEY_CODE_8.keyCode && event.isAltPressed()) {
            handled = Application.getApplicationContainer().keyPressed(Keys.KEY_CODE_STAR.keyCode);
        }
        else {
            handled = Application.getApplicationContainer().keyPressed(keyCode);
        }
        
        return handled;
    }

    /** {@inheritDoc} */
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // Only the key code is forwarded; the repeat count is dropped.
        return Application.getApplicationContainer().keyRepeated(keyCode);
    }

    /** {@inheritDoc} */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return Application.getApplicationContainer().keyReleased(keyCode);
    }

    /** {@inheritDoc} */
    public boolean onTrackballEvent(MotionEvent event) {

        return super.onTrackballEvent(event);
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass result is kept only for actions other than down, move and up, which are
		// always reported as handled.
		boolean handled = super.onTouchEvent(event);
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchIsWithinActivationThreshold = true;
			touchDownX = (int) event.getX();
			touchDownY = (int) event.getY();
			Application.getApplicationContainer().pointerPressed(
					(int) event.getX(), (int) event.getY());
			handled = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (Math.abs(event.getX() - touchDownX) > touchActivationThreshold
            		|| Math.abs(event.getY() - touchDownY) > touchActivationThreshold) {
            	touchIsWithinActivationThreshold = false;
            	dragStarted = true;
			}
			Application.getApplicationContainer().pointerDragged(
					(int) event.getX(), (int) event.getY());
            handled = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
        	dragStarted = false;
        	// While a context menu is open, the release and activation are not forwarded. The flag
        	// is cleared after every up, which in AndroidApplicationContainer also ends any
        	// submenu chain.
        	if (!Application.getApplicationContainer().isContextMenuOpen()) {
        		
	            Application.getApplicationContainer().pointerReleased(
	                    (int) event.getX(), (int) event.getY());
	            /*
	             * A touch in which a finger was pressed and released at
	             * approximately the same location represents an activated event:
	             * e.g. an OK selection.
	             */
	            if (touchIsWithinActivationThreshold) {
	                Application.getApplicationContainer().pointerActivated(
	                        (int) event.getX(), (int) event.getY());
	            }
	            touchIsWithinActivationThreshold = false;
	            handled = true;
				
        	}
        	Application.getApplicationContainer().setContextMenuOpen(false);
		}
		return handled;
	}

    public long lastDrawn = 0;
    
    public Timer delayedDrawTimer = null;
    
    private Object drawTimerLock = new Object();

    public void repaint() {
        Canvas c = null;
        try {

            // lockCanvas returns null when the surface is not ready, and then nothing is painted.
            // Painting holds the holder's lock.
            c = surfaceHolder.lockCanvas(null);
            if (c != null) {
                synchronized (surfaceHolder) {
                    Application.getApplicationContainer().paint(
                            new AndroidGraphicsWrapper(c));
                }
            }
        }
        catch (Exception ex) {
            Log.e("AndroidScreen", "Painting the application container failed", ex);
        }
        finally {
            if (c != null) {
                // Done in finally so a failing paint still unlocks and posts the canvas;
                // exceptions thrown while painting are logged.
                surfaceHolder.unlockCanvasAndPost(c);
            }
        }

    }

    public void setCurrent() {

    }

    public void setFullScreenMode(boolean fullScreenMode) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // Every surface size or format change repaints through the application.
        Application.repaint();
    }

    public void surfaceCreated(SurfaceHolder arg0) {
        // Called each time the surface is created, so startApp runs again after the surface is
        // recreated.
        Application.getInstance().startApp();
    }

    public void surfaceDestroyed(SurfaceHolder arg0) {
    }

    public void setContainer(ApplicationContainer container) {
    }

    /* (non-Javadoc)
     * @see com.welvavex.mobile.DisplayScreen#getOrientation()
     */
    @Override
    public int getOrientation() {
        return -1;
    }

    @Override
    public boolean supportsTouchEvents() {
        return true;
    }

}
