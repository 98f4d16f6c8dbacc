/*
 * Tests MessageManager in two ways. The first stores messages through its private header-save and
 * full-message statements and reads them back. The second points the app at a local HTTP server
 * that returns a cut-off message, so a fetch fails. The helper message builds a PrivateMessage
 * whose date is derived from its id, and store calls a named private method by reflection. The
 * second test must set the Application instance, server URL and a freshly stamped session key
 * before the manager fetches anything.
 */
package com.welvavex.mobile.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.PrivateMessage;
import com.welvavex.mobile.network.restapi.RestAPIMethodTest;
import com.welvavex.outdoors.gpsapp.android.GpsApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

	/**
	 * Messages are stored by the manager's own statements, the ones its server listeners use
	 * (header insert keyed by the server id, full-message update), and read back through it.
	 */
	@Test
	public void storedMessagesAreReadBackOnceEachAndCountedUnread() throws Exception {
		MessageManager manager = new MessageManager(RuntimeEnvironment.getApplication());
		store(manager, "saveMessageHeader", message(41, "ann", "Hello", false, null));
		store(manager, "saveMessageHeader", message(42, null, "System news", true, null));
		// A second header with the same server id 41 is stored. The assertions below expect the
		// first header's subject and unread state to remain, so a duplicate id must not overwrite
		// the stored row.
		store(manager, "saveMessageHeader", message(41, "ann", "Hello again", true, null));

		PrivateMessage header = manager.getMessage(41);
		assertEquals("Hello", header.getSubject());
		assertEquals("ann", header.getFromName());
		// message() sets the date to 1700000000 + id, so id 41 gives 1700000041.
		assertEquals(1700000041, header.getDate());
		assertFalse(header.isRead());
		assertNull(header.getMessageText());
		// Message 42 was built with a null sender, and it must read back as null rather than as
		// some placeholder.
		assertNull(manager.getMessage(42).getFromName());
		// Only message 41 counts: message 42 was stored as read, and the read duplicate of 41 did
		// not take effect.
		assertEquals(1, manager.getUnreadMessageCount());

		// The full message for the existing id 41 carries the body and the read state, and it
		// updates the stored row.
		store(manager, "storeFullMessage", message(41, "ann", "Hello", true, "Body text"));
		assertEquals("Body text", manager.getMessage(41).getMessageText());
		assertTrue(manager.getMessage(41).isRead());
		Cursor cursor = manager.getMessageCursor();
		// Two rows, 41 and 42. Neither the duplicate header nor the full-message update added a
		// row.
		assertEquals(2, cursor.getCount());
		cursor.close();
		manager.close();
	}

	/** A message whose reply from the server is cut off is reported to the caller's handler as a failure. */
	@Test
	public void aMessageReplyThatFailsToParseReachesTheHandlerAsAFailure() throws Exception {
		Application.deleteInstance();
		// The shared Application is replaced by a GpsApp around a test activity before the manager
		// makes any network call.
		Application.setInstance(new GpsApp(Robolectric.buildActivity(RestAPIMethodTest.TestActivity.class).get()));
		final byte[] full = message(41, "ann", "Hello", false, "Body text").serialize();
		// Port 0 lets the system choose a free port, which is read back when the server URL is
		// set.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/WebServices/Api/Rest/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The last three bytes of a serialized full message are dropped, so the reply
				// cannot be parsed.
				byte[] body = Arrays.copyOf(full, full.length - 3);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			ConfigurationManager.serverUrl.set("127.0.0.1:" + server.getAddress().getPort());
			ConfigurationManager.sessionKey.set("token");
			// The key is stamped now so that it does not count as expired.
			ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
			MessageManager manager = new MessageManager(RuntimeEnvironment.getApplication());
			// Message 41 must already exist locally before its full text is requested.
			store(manager, "saveMessageHeader", message(41, "ann", "Hello", false, null));
			final Message[] answer = new Message[1];
			manager.getMessage(41, new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					// Message.obtain copies msg, because the looper recycles the original once
					// handleMessage returns.
					answer[0] = Message.obtain(msg);
				}
			});
			// The loop runs up to 400 rounds of draining the main looper and sleeping 50 ms, about
			// 20 seconds in all, because the reply arrives asynchronously.
			for (int i = 0; i < 400 && answer[0] == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			assertTrue(String.valueOf(answer[0]), answer[0] != null && answer[0].obj instanceof Exception);
			// The failed fetch leaves the stored message without text.
			assertNull(manager.getMessage(41).getMessageText());
			manager.close();
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Builds a message whose base message id is fixed at -1000 and whose date is 1700000000 plus
	 * the id.
	 */
	private static PrivateMessage message(int id, String from, String subject, boolean read, String text) {
		PrivateMessage message = new PrivateMessage();
		message.setMessageID(id);
		message.setFromName(from);
		message.setSubject(subject);
		message.setDate(1700000000 + id);
		message.setReadStatus(read);
		message.setBaseMessageID(-1000);
		message.setMessageText(text);
		return message;
	}

	private static void store(MessageManager manager, String method, PrivateMessage message) throws Exception {
		// getDeclaredMethod finds only a method declared on MessageManager itself that takes one
		// PrivateMessage. A misspelled name throws NoSuchMethodException.
		Method m = MessageManager.class.getDeclaredMethod(method, PrivateMessage.class);
		m.setAccessible(true);
		m.invoke(manager, message);
	}
}
