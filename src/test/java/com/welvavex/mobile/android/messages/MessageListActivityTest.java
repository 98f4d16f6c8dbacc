/*
 * Walks the messages flow against a ReplacementServer. Credentials are stored while the app stays
 * logged out, so the messages button asks for login first, and confirming starts the message list.
 * Opening the first row loads its body and unbolds its subject, and the second row is deleted
 * through its quick action. A list built again after the server gains a message shows the kept
 * message and the new one. Waits repeat StartApp.settle a bounded number of times.
 */
package com.welvavex.mobile.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.allsport.StartApp;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.dialogs.LoginRequiredDialog;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import replacement.ReplacementServer;

/**
 * A logged-out user is asked to log in first; then the two messages the server holds are
 * listed, one is opened (body fetched, marked read) and the other deleted for good.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MessageListActivityTest {

	@Test
	public void loginFirstThenListOpenAndDelete() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			Activity main = StartApp.launch(server).get();
			// An account on the server whose credentials are stored while the app stays logged out.
			final CountDownLatch registered = new CountDownLatch(1);
			// processData is overridden only to release the latch, replacing whatever the base
			// class does with the reply.
			new RegisterUser(null, "ann", "secret1") {
				protected void processData(byte[] data) {
					registered.countDown();
				}
			}.execute();
			// Fails if registration has not answered within 30 seconds.
			assertTrue(registered.await(30, TimeUnit.SECONDS));
			ConfigurationManager.username.set("ann");
			ConfigurationManager.password.set("secret1");

			// Drains every intent recorded so far, so the null check after the click sees only
			// what the messages button starts.
			while (shadowOf(main).getNextStartedActivity() != null) {
				// the splash screen the start opened
			}
			main.findViewById(R.id.menu_messages_button).performClick();
			LoginRequiredDialog ask = (LoginRequiredDialog) ShadowDialog.getLatestDialog();
			// While logged out, the click shows the login dialog and starts nothing yet.
			assertNull(shadowOf(main).getNextStartedActivity());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StartApp.settle();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(MessageListActivity.class.getName(), started.getComponent().getClassName());

			MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, started).setup().get();
			StartApp.settle();
			ListView listView = (ListView) list.findViewById(R.id.message_list);
			// count waits until the adapter holds 2 rows or gives up, and returns the actual
			// number.
			assertEquals(2, count(listView, 2));
			View first = row(listView, 0);
			String subject = ((TextView) first.findViewById(R.id.SubjectView)).getText().toString();
			// The subject of an unread message is bold.
			assertEquals(Typeface.BOLD, ((TextView) first.findViewById(R.id.SubjectView)).getTypeface().getStyle());

			first.performClick();
			Intent open = shadowOf(list).getNextStartedActivity();
			MessageViewActivity view = Robolectric.buildActivity(MessageViewActivity.class, open).setup().get();
			StartApp.settle();
			assertEquals(subject, ((TextView) view.findViewById(R.id.SubjectView)).getText().toString());
			ShadowWebView page = shadowOf((WebView) view.findViewById(R.id.MessageView));
			for (int i = 0; i < 20 && page.getLastLoadDataWithBaseURL() == null; i++) {
				StartApp.settle();
			}
			assertTrue(page.getLastLoadDataWithBaseURL().data.startsWith("<p>"));
			// Read now: the subject is no longer bold.
			Typeface face = ((TextView) row(listView, 0).findViewById(R.id.SubjectView)).getTypeface();
			// A null typeface also counts as not bold.
			assertTrue(face == null || !face.isBold());

			// Delete the other one through its quick action, confirmed.
			row(listView, 1).findViewById(R.id.QuickActionButton).performClick();
			// The quick action shows a popup window; its first action image is the one clicked to
			// delete.
			ViewGroup actions = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
					.getContentView().findViewById(R.id.ActionsView);
			actions.getChildAt(0).findViewById(R.id.ActionImage).performClick();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StartApp.settle();
			// One row is left once the confirmed delete has gone through.
			assertEquals(1, count(listView, 1));

			// A refreshed list fetches what arrived since, and the deleted message stays gone.
			server.addMessage("ann", "bob", "Later news", "<p>New</p>");
			// Built from the same intent as the first list.
			MessageListActivity again = Robolectric.buildActivity(MessageListActivity.class, started).setup().get();
			StartApp.settle();
			ListView againView = (ListView) again.findViewById(R.id.message_list);
			assertEquals(2, count(againView, 2));
			assertEquals(subject, ((TextView) row(againView, 0).findViewById(R.id.SubjectView)).getText().toString());
			// The deleted message does not return, and the new one follows the kept one.
			assertEquals("Later news", ((TextView) row(againView, 1).findViewById(R.id.SubjectView)).getText().toString());
		} finally {
			server.stop();
		}
	}

	/** The rows the list shows, once it shows the expected number or waiting has run out. */
	private static int count(ListView list, int expected) throws Exception {
		// At most 20 settles; the count is returned even if it never matched, so the caller's
		// assertion reports the real number.
		for (int i = 0; i < 20 && list.getAdapter().getCount() != expected; i++) {
			StartApp.settle();
		}
		return list.getAdapter().getCount();
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter, so it reflects the data at the time of the
		// call rather than what the list last drew.
		return list.getAdapter().getView(position, null, list);
	}
}
