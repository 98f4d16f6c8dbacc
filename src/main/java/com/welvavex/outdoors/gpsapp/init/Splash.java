/*
 * Shows a timed start-up screen and then hands control on. execute makes this widget current and
 * starts a thread that sleeps for the given number of milliseconds, then reports success to the
 * listener given to setListener, which must be set before execute runs. paint chooses one of three
 * layouts. When appType is 2 it calls paintNavSplash, which picks the BP variant or the default
 * nav layout by application name; otherwise it draws images fitted inside a circular background.
 * The nav painters also replace the title as a side effect of painting.
 */
package com.welvavex.outdoors.gpsapp.init;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.actions.Action;
import com.welvavex.mobile.actions.ActionSequence;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.BasePrimaryWidget;
import com.welvavex.mobile.util.ImageUtil;

/**
 * Simple splash screen.
 */
public class Splash extends BasePrimaryWidget implements Action {

	/**
	 * Called once from the timeout thread when the wait ends; subclasses reach it through this
	 * protected field.
	 */
	protected SuccessFailListener listener;
	/**
	 * Wait in milliseconds, passed to Thread.sleep; a negative value makes sleep throw, which the
	 * thread swallows before still reporting success.
	 */
	private int duration;

	public Splash(int duration) {
		super();
		this.duration = duration;
		// Default title; the nav layouts overwrite it with a resource string when they paint.
		title = Application.getInstance().getDisplayName();
	}

	public boolean showMenuBar() {
		return false;
	}
	public boolean showTitle() {
		return false;
	}

	public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height) {
		// Any exception or error while painting is only logged, and the full area is still
		// reported as laid out. Drawing below is relative to the painted area's top-left corner.
		g.translate(left, top);
		try {
			if (ConfigurationManager.appType.get()==2L ){
				paintNavSplash(g,left,top,width,height);
			} else {
				final int pad = 5;
				final int bgImgInnerCirclePad = 20;

				ImageWrapper bgImg = ImageUtil.getImage("img_splash_background");
				ImageWrapper allSportImg = ImageUtil.getImage("img_splash_allsport");
				ImageWrapper activitiesImg = ImageUtil.getImage("img_splash_activities");
				ImageWrapper toImg = ImageUtil.getImage("img_splash_trimbleoutdoors");
				ImageWrapper touImg = ImageUtil.getImage("img_splash_termsofuse");
				//draw bg

				g.setColor(StyleSheet.ColorBlack);
				g.fillRect(0, 0, width, height);
				g.drawImage(bgImg,width/2,height/2,3);
				g.drawImage(activitiesImg,width/2,height/2,3);

				//draw allsport text
				double bgImgR = bgImg.getWidth()/2;
				// Radius of an inner circle 20 pixels inside the background's edge, squared to
				// feed the chord formula below. getWidth()/2 is integer division before widening,
				// so a width of 241 gives 120.
				bgImgR = bgImgR - bgImgInnerCirclePad;
				bgImgR = bgImgR * bgImgR;

				double allSportR = allSportImg.getWidth()/2;
				allSportR = allSportR * allSportR;

				// Half the height of the chord whose width equals the text image, so the image's
				// corners touch the inner circle. Example: a background 240 wide gives 100² =
				// 10000 and a text image 160 wide gives 80² = 6400, so sqrt(3600) = 60; with
				// height 320 the image is placed at 160 - 60 + 5 = 105. If the image is wider than
				// the circle the root is NaN and the cast gives 0, placing it at height/2 + pad.
				int allSportY = (int) Math.sqrt(bgImgR - allSportR);

				allSportY = height/2 - allSportY + pad;
				// Keeps the image on screen when the chord reaches above the top.
				if (allSportY <= 0){
					allSportY = pad;
				}

				g.drawImage(allSportImg,width/2,allSportY,17);

				CustomFont versionFont = StyleSheet.SmallBlackFont;
				// Version text sits two thirds of the way down the text image plus 2 pixels, so it
				// overlaps the image's lower third.
				int y = allSportY + ((allSportImg.getHeight() * 2)/ 3) + 2;
				versionFont.drawString(g,
						"v"+Application.getInstance().getVersion(),
						width/2,
						y,
						17);

				// Starts just below the centred activities image, pad pixels under its lower half.
				int toImgY = height/2;

				// drawing trimbleoutdoors text
				toImgY += (activitiesImg.getHeight()/2) + pad;

				double touR = touImg.getWidth()/2;
				touR = touR * touR;

				int touY = (int)Math.sqrt(bgImgR - touR);
				// Same chord calculation mirrored below the centre for the terms-of-use image,
				// clamped to pad above the bottom edge when it would fall off screen.
				touY = height/2 + touY + pad;

				if (touY > height){
					touY = height - pad;
				}

				// If the image above would run into the band of one terms-of-use image height
				// above touY, it is lifted so it ends pad pixels above that band.
				if (toImgY + toImg.getHeight() >= (touY - touImg.getHeight()))
				{
					toImgY = touY - touImg.getHeight() - toImg.getHeight() - pad;
				}

				g.drawImage(toImg, width/2, toImgY, 17);
				g.drawImage(touImg,width/2,touY,33);
			}
		} catch (Throwable t) {
			Debug.debugWrite("S::P caught: "+t.toString()+":"+t.getMessage(), true);
		} finally {
			g.translate(-left, -top);
		}
		return new LayoutInfo(left, top, width, height);
	}

	private void paintNavSplash(GraphicsWrapper g, int left, int top, int width, int height){
		try {
			// A case-insensitive match on the configured application name selects the BP variant
			// layout.
			if ("WelvavexOutdoorsBP".equalsIgnoreCase(ConfigurationManager.applicationName.get())){
				paintNavSplashBP(g, left, top, width, height);
			} else {
				title = ResourceManager.getString("welvavexOutdoors");
				// With height 320 the logo goes 40 pixels down, and the version text goes one
				// pixel past the logo's height below that.
				final int pad = height/8;
				CustomFont versionFont = StyleSheet.SmallBlackFont;
				ImageWrapper toImg = ImageUtil.getImage("img_splash_trimbleoutdoors");
				ImageWrapper toSplashImg = ImageUtil.getImage("img_splash_to_splash");
				g.drawImage(toSplashImg,width/2,height/2,3);
				int y = pad;
				g.drawImage(toImg,width/2,y,3);
				y += toImg.getHeight()+1;
				versionFont.drawString(g,
						"v"+Application.getInstance().getVersion(),
						width/2,
						y,
						17);
			}
		} catch (Throwable t){
			Debug.debugWrite("S::PNS caught: "+t.toString()+":"+t.getMessage(), true);
		}
	}

	private void paintNavSplashBP(GraphicsWrapper g, int left, int top, int width, int height){
		Debug.debugWrite("paintNavSplashBP left="+left+" top="+top+"width="+width+" height "+height);
		try {
			title = ResourceManager.getString("backpacker");
			int pad = height/8;
			CustomFont versionFont = StyleSheet.SmallBlackFont;
			ImageWrapper toImg = ImageUtil.getImage("img_splash_trimbleoutdoors_bp");
			ImageWrapper bpImg = ImageUtil.getImage("img_splash_backpacker");
			ImageWrapper toSplashImg = ImageUtil.getImage("img_splash_to_bp_splash");
			g.drawImage(toSplashImg,width/2,height/2,3);
			int y = pad;
			g.drawImage(bpImg,width/2,y,3);
			y += bpImg.getHeight()+1;
			versionFont.drawString(g,
					"v"+Application.getInstance().getVersion(),
					width/2,
					y,
					17);

			y = height;
			// Drawn against the right edge, 20 pixels above the bottom.
			g.drawImage(toImg,width,y-20,40);
		} catch (Throwable t){
			Debug.debugWrite("S::PNSBP caught: "+t.toString()+":"+t.getMessage(), true);
		}
	}

	public void execute(ActionSequence sequence) {
		// The widget is made current before the thread starts, so the splash is showing while the
		// wait runs.
		Application.setWidget(this);
		// Launch splash screen thread
		new SplashTimeoutThread(this).start();
	}

	public void setListener(SuccessFailListener listener) {
		this.listener = listener;
	}

	/**
	 * The back key is ignored while the splash shows.
	 */
	public void back() {
	}

	public ContextMenu getContextMenu() {
		return null;
	}

	/**
	 * Splash screen timeout thread
	 *
	 */
	class SplashTimeoutThread extends Thread {
		Splash splash;
		public SplashTimeoutThread(Splash splash) {
			this.splash = splash;
		}
		public void run() {
			try {
				// Interruption or a negative duration ends the wait early; the exception is
				// discarded.
				sleep(splash.duration);
			} catch (Exception e) {
			} finally {
				// This runs in finally, so success is reported however run ends; a null listener
				// makes this throw inside the thread.
				splash.listener.success(splash);
			}
		}
	}

}
