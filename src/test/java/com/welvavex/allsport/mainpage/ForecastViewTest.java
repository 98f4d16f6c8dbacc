package com.welvavex.allsport.mainpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.allsport.AllSportApplication;
import com.welvavex.allsport.StartApp;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.dialogs.ForwardGeocodingDialog;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/**
 * The main page's weather panel shows the server's weather and place name for the
 * code's default point, and "change location" moves it to a place found by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ForecastViewTest {

	private Activity main;

	@Test
	public void panelShowsDefaultPointThenPlacesPickedByName() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			main = StartApp.launch(server).get();
			// No fix and no preferred location, so the default point (Tempe) is asked for.
			assertPanel("Tempe, AZ", "31.0°C");

			// Empty text is refused without a request.
			main.findViewById(R.id.change_location).performClick();
			ForwardGeocodingDialog dialog = (ForwardGeocodingDialog) ShadowDialog.getLatestDialog();
			search(dialog, "");
			assertEquals(main.getString(R.string.enter_valid_location), ShadowToast.getTextOfLatestToast());

			// Two matches: the user picks one from the list.
			search(dialog, "Bo");
			ShadowAlertDialog matches = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("Boulder, CO", matches.getItems()[0].toString());
			matches.clickOnItem(0);
			StartApp.settle();
			assertPanel("Boulder, CO", "14.0°C");

			// A single match is taken at once.
			main.findViewById(R.id.change_location).performClick();
			search(dialog, "Seattle");
			assertTrue(!dialog.isShowing());
			assertPanel("Seattle, WA", "11.0°C");

			main.findViewById(R.id.change_location).performClick();
			search(dialog, "Atlantis");
			assertEquals(main.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
			assertPanel("Seattle, WA", "11.0°C");
		} finally {
			server.stop();
		}
	}

	/**
	 * The panel's rules: a device fix beats the default point; the result is then kept for the same
	 * place (no request), while a point more than ten miles away is asked for again.
	 */
	@Test
	public void deviceFixIsUsedAndResultsAreCachedUntilTheUserMovesFar() throws Exception {
		Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.20);
		fix.setLongitude(-111.65);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		android.location.LocationManager locations = (android.location.LocationManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.LOCATION_SERVICE);
		org.robolectric.Shadows.shadowOf(locations).simulateLocation(fix);
		ReplacementServer server = ReplacementServer.start(0);
		main = StartApp.launch(server).get();
		server.stop();
		assertPanel("Flagstaff, AZ", "9.0°C");

		AndroidWeatherManager weather = ((AllSportApplication) main.getApplication()).getWeatherManager();
		final Vector<Object> heard = new Vector<Object>();
		AndroidWeatherManager.CurrentWeatherListener listener = new AndroidWeatherManager.CurrentWeatherListener() {
			public void updatedCurrent(CurrentWeather current) {
				heard.add(Double.valueOf(current.getTemperature()));
			}

			public void fetchCurrentFailed(int code) {
				heard.add("failed");
			}
		};
		weather.getCurrentWeather(listener);
		weather.getCurrentWeather(listener, 35.25, -111.65);
		assertEquals(Arrays.asList(9.0, 9.0), heard);
		weather.getCurrentWeather(listener, 39.74, -104.99);
		for (int i = 0; i < 100 && heard.size() < 3; i++) {
			Thread.sleep(100);
		}
		assertEquals("failed", heard.get(2));
	}

	private static void search(ForwardGeocodingDialog dialog, String text) throws Exception {
		((EditText) dialog.findViewById(R.id.find_location_entry)).setText(text);
		dialog.findViewById(R.id.search_button).performClick();
		StartApp.settle();
	}

	private void assertPanel(String place, String temperature) throws Exception {
		TextView shown = (TextView) main.findViewById(R.id.locationText);
		for (int i = 0; i < 20 && !place.equals(shown.getText().toString()); i++) {
			StartApp.settle();
		}
		assertEquals(place, ((TextView) main.findViewById(R.id.locationText)).getText().toString());
		assertEquals(temperature, ((TextView) main.findViewById(R.id.temperatureText)).getText().toString());
	}
}
