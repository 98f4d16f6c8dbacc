package com.welvavex.allsport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.widgets.WarpFlow;
import com.welvavex.mobile.config.ConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import replacement.ReplacementServer;

/**
 * The main page's carousel lists the activities; go opens the activity center of the one in
 * front, which is remembered and in front again at the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ActivityPickerTest {

	@Test
	public void chosenActivityOpensItsCenterAndIsInFrontNextTime() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			Activity main = StartApp.launch(server).get();
			WarpFlow carousel = (WarpFlow) main.findViewById(R.id.Gallery01);
			// the default activity (id 8, running) is in front at the first start
			assertEquals(0, carousel.getSelectedItemPosition());
			carousel.setSelection(2);
			StartApp.settle();
			TextView go = (TextView) main.findViewById(R.id.goButton);
			assertEquals("Walking >>", go.getText().toString());
			go.performClick();
			Activity center = Robolectric.buildActivity(ActivityCenterActivity.class,
					shadowOf(main).getNextStartedActivity()).setup().get();
			assertEquals("Walking Center", ((TextView) center.findViewById(R.id.title)).getText().toString());
			assertEquals(29, ConfigurationManager.lastUsedActivityId.get());

			main = StartApp.launch(server).get();
			carousel = (WarpFlow) main.findViewById(R.id.Gallery01);
			assertEquals(2, carousel.getSelectedItemPosition());
			assertEquals("Walking >>", ((TextView) main.findViewById(R.id.goButton)).getText().toString());
		} finally {
			server.stop();
		}
	}
}
