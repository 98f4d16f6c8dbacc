package com.welvavex.allsport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.file.SQLiteRecordStore;
import com.welvavex.mobile.config.ConfigurationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import replacement.ReplacementServer;

/**
 * The start: runs the app's launcher activity under Robolectric, its host, through the
 * manifest's MAIN/LAUNCHER intent, with the server replacement on a free 127.0.0.1 port and
 * ConfigurationManager.serverUrl pointed at it. Prints the text the screen shows and saves a PNG
 * of it as target/start.png. Run it with: mvn -B test -Dtest=StartApp
 * (not named *Test, so the test run does not pick it up). Tests and tries reuse launch().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			Activity main = launch(server).get();
			System.out.println("==== screen of " + main.getClass().getName());
			System.out.print(screenText(main));
			System.out.println("==== saved " + savePng(main, new File("target/start.png")));
		} finally {
			server.stop();
		}
	}

	/**
	 * Starts the app as a launcher would, on a fresh process state, pointing serverUrl at the
	 * server once GpsApp has read the settings, and lets the posted work run.
	 */
	public static ActivityController<? extends Activity> launch(ReplacementServer server) throws Exception {
		resetProcess();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Runtime permissions the user grants on the device.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launcher);
		controller.create();
		if (!((WelvavexBaseApplication) app).isInitialized()) {
			throw new IllegalStateException("GpsApp failed to initialise (its stack trace is printed above)");
		}
		ConfigurationManager.serverUrl.set(server.getAddress());
		controller.start().postCreate(null).resume().postResume().visible();
		settle();
		return controller;
	}

	/** Lets posted work and the app's background threads run for a while. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Forgets what an earlier start left in static state of this process. */
	public static void resetProcess() throws Exception {
		SQLiteRecordStore.closeDB();
		Application.deleteInstance();
		Field initialized = WelvavexBaseApplication.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
	}

	/** The texts of the visible views of the activity and of each dialog it shows, one a line. */
	public static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				text.append("---- dialog ").append(dialog.getClass().getSimpleName()).append('\n');
				collect(dialog.getWindow().getDecorView(), text);
			}
		}
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			if (t != null && t.toString().trim().length() > 0) {
				text.append(t.toString().trim()).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}

	/** Draws the activity and the dialogs it shows (centred over it) into a PNG file. */
	public static File savePng(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		root.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View d = dialog.getWindow().getDecorView();
				canvas.save();
				canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
				d.draw(canvas);
				canvas.restore();
			}
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
