/*
 * Drives the app's REST method classes against an in-process HttpServer on a free loopback port,
 * with ConfigurationManager.serverUrl pointed at it in setUp. Each test queues canned replies per
 * method name in answers. The handler records every decoded query in requests, takes the next
 * reply for the query's method and writes it either as raw bytes with status 200 or, for a
 * String[], as a 500 exception body. Recorder turns the asynchronous listener callbacks into a
 * blocking await, and object builds the one-field reply bodies the methods parse. setUp runs
 * before each test, so the Application instance and the server are new every time.
 */
package com.welvavex.mobile.network.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.network.NetworkRequest;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.org.bouncycastle.util.encoders.Base64;
import com.welvavex.outdoors.gpsapp.android.GpsApp;
import com.welvavex.outdoors.gpsapp.restapi.AccountRequestBeta;
import com.welvavex.outdoors.gpsapp.restapi.GetTimestamp;
import com.welvavex.outdoors.gpsapp.restapi.GetTripListIDs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * REST methods of the app run against a small HTTP server on 127.0.0.1 that answers in the
 * binary object format, or with a server exception (non-200, header X-WelvavexException, two UTF
 * strings).
 */
@RunWith(RobolectricTestRunner.class)
public class RestAPIMethodTest {

	/**
	 * Empty activity subclass, built through Robolectric only so GpsApp has an activity to be
	 * constructed from.
	 */
	public static class TestActivity extends WelvavexBaseActivity {
	}

	/**
	 * Created and started in setUp and stopped in tearDown; the port the system gives it is what
	 * serverUrl carries.
	 */
	private HttpServer server;
	/** the query of every request, decoded into its parameters, in arrival order */
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	/** answers by method name, used in turn (the last one stays); a String[] is a server exception */
	private final Map<String, List<Object>> answers = new HashMap<String, List<Object>>();

	/**
	 * Order matters: the Application singleton is replaced before any REST method is built, and
	 * serverUrl is set only after start, because getAddress reports the port actually bound for
	 * port 0.
	 */
	@Before
	public void setUp() throws Exception {
		// Clears the instance an earlier test in this process installed, before a new GpsApp is
		// set.
		Application.deleteInstance();
		Application.setInstance(new GpsApp(Robolectric.buildActivity(TestActivity.class).get()));
		// Port 0 lets the system pick a free port; a backlog of 0 makes HttpServer use its
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/WebServices/Api/Rest/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// getRawQuery keeps the percent-encoding so parse can split on & and = before
				// decoding; parse expects a query to be present.
				Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
				// The handler runs on the server's thread while tests read requests from the test
				// thread, so additions are synchronized on the list.
				synchronized (requests) {
					requests.add(query);
				}
				// An unknown method name, or no method parameter at all, finds no queue, and the
				// reply becomes an empty 200 body.
				List<Object> queue = answers.get(query.get("method"));
				// Replies are used in order until one is left, which then repeats: with the queue
				// [exception, reply] the first call gets the exception and every later call gets
				// the reply.
				Object answer = queue == null ? null : queue.size() > 1 ? queue.remove(0) : queue.get(0);
				byte[] body;
				int status = 200;
				// A String[] holds the exception name at index 0 and the message at index 1, each
				// written with writeUTF as a two-byte length followed by modified UTF-8.
				if (answer instanceof String[]) {
					String[] except = (String[]) answer;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bytes);
					dos.writeUTF(except[0]);
					dos.writeUTF(except[1]);
					body = bytes.toByteArray();
					// Status 500 together with the X-WelvavexException header marks the body as an
					// exception rather than object data.
					status = 500;
					exchange.getResponseHeaders().add("X-WelvavexException", "true");
				} else {
					body = answer == null ? new byte[0] : (byte[]) answer;
				}
				// A positive length fixes the Content-Length; an empty answer passes 0, which
				// HttpServer treats as chunked encoding with no chunks written.
				exchange.sendResponseHeaders(status, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				// Closing the body stream completes the exchange, so the client sees the end of
				// the reply.
				os.close();
			}
		});
		server.start();
		// Host and port only, with no scheme or path.
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the server at once instead of waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * The reply is a type-0 object whose one int field is the serialized time. Success means no
	 * failure reached the listener, and getTimestamp must give the same string DateTime builds for
	 * that instant.
	 */
	@Test
	public void timestampReplyIsParsedAndReportedAsSuccess() throws Exception {
		long now = 1700000000000L;
		answer("Account.GetTimestamp", object(0, Serialization.serializeTime(now), null));
		Recorder recorder = new Recorder();
		GetTimestamp method = new GetTimestamp(recorder);
		method.execute();
		assertEquals(null, recorder.await());
		assertEquals(new DateTime(now).getDateFormatString(true), method.getTimestamp());
	}

	/**
	 * The exception name sent by the server comes back as an instance of the client's class of
	 * that name, carrying the message text.
	 */
	@Test
	public void serverExceptionReachesListenerAsMappedException() throws Exception {
		answer("Account.GetTimestamp", new String[] {"InvalidCredentialsException", "wrong password"});
		Recorder recorder = new Recorder();
		new GetTimestamp(recorder).execute();
		Exception failure = recorder.await();
		assertTrue(failure instanceof InvalidCredentialsException);
		assertEquals("wrong password", failure.getMessage());
	}

	@Test
	public void expiredTokenClearsSessionKeyAndSendsRequestAgain() throws Exception {
		// A non-empty key with a current timestamp, so the first list request carries it as
		// authToken.
		ConfigurationManager.sessionKey.set("old-token");
		ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
		// The refusal comes first, then a type-0 object holding the int 5, which every later list
		// call gets.
		answer("Trip.GetTripListIDs", new String[] {"ExpiredAuthTokenException", "expired"}, object(0, 5, null));
		// Replies for the calls the renewal makes: the server time, then a type-0 object whose UTF
		// field is the new token.
		answer("Account.GetTimestamp", object(0, Serialization.serializeTime(System.currentTimeMillis()), null));
		answer("Account.GetAnonymousAuthToken", object(0, 0, "new-token"));
		Recorder recorder = new Recorder();
		GetTripListIDs method = new GetTripListIDs(recorder);
		method.execute();
		assertEquals(null, recorder.await());
		assertEquals("new-token", ConfigurationManager.sessionKey.get());
		List<String> tokens = new ArrayList<String>();
		// The handler records each query before it replies, and success is reported only after the
		// retry's reply, so both list requests are in requests by now.
		for (Map<String, String> query : requests) {
			if ("Trip.GetTripListIDs".equals(query.get("method"))) {
				tokens.add(query.get("authToken"));
			}
		}
		// Exactly two list requests: the refused one with the old token and the retry with the
		// renewed one.
		assertEquals(2, tokens.size());
		assertEquals("old-token", tokens.get(0));
		assertEquals("new-token", tokens.get(1));
		assertEquals(Integer.valueOf(5), method.getTripIds().elementAt(0));
	}

	/**
	 * No reply is queued. The visible query has no method parameter, so the handler finds no queue
	 * and sends an empty 200 body, which this method accepts as success.
	 */
	@Test
	public void encryptedQueryDecryptsBackToParameters() throws Exception {
		Recorder recorder = new Recorder();
		new AccountRequestBeta(recorder, "ann@mail.example", "U-1", "beta one").execute();
		assertEquals(null, recorder.await());
		Map<String, String> sent = requests.get(0);
		assertEquals("binary", sent.get("format"));
		// encryptedData is Base64 of the encrypted query string. Decrypting it gives the same
		// &-and-= form that parse reads, and the real method name and arguments appear only there.
		Map<String, String> query = parse(new Encryptor().decryptString(Base64.decode(sent.get("encryptedData"))));
		assertEquals("Account.RequestBeta", query.get("method"));
		assertEquals("ann@mail.example", query.get("emailAddress"));
		assertEquals("U-1", query.get("unlockCode"));
		assertEquals("beta one", query.get("betaProgramName"));
	}

	@Test
	public void failedRequestWithoutListenerIsNotProcessedAsData() throws Exception {
		// Replaces the shared handler for this test only; setUp builds a new server before the
		// next test.
		server.removeContext("/WebServices/Api/Rest/");
		server.createContext("/WebServices/Api/Rest/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// the reply breaks off before the length it announced
				exchange.sendResponseHeaders(200, 100);
				// Announces 100 bytes but writes only a short object and closes, so the client's
				// read ends before the announced length.
				exchange.getResponseBody().write(object(0, 5, null));
				exchange.close();
			}
		});
		// A one-element array, because the anonymous class can only capture final locals but may
		// still change an element.
		final boolean[] processed = new boolean[1];
		final CountDownLatch done = new CountDownLatch(1);
		// With a null listener, overriding OnComplete is the only way to learn that the request
		// finished; super is called first so the method's own completion handling still runs.
		new GetTimestamp(null) {
			protected void processData(byte[] data) throws Exception {
				processed[0] = true;
				super.processData(data);
			}

			public void OnComplete(NetworkRequest request) {
				super.OnComplete(request);
				done.countDown();
			}
		}.execute();
		assertTrue("no outcome", done.await(20, TimeUnit.SECONDS));
		// The truncated body must never be handed to processData.
		assertFalse(processed[0]);
	}

	/**
	 * Replaces any earlier queue for the method. first is required, so the queue is never empty
	 * when the handler calls get(0).
	 */
	private void answer(String method, Object first, Object... later) {
		List<Object> replies = new ArrayList<Object>();
		replies.add(first);
		replies.addAll(java.util.Arrays.asList(later));
		answers.put(method, replies);
	}

	/** Waits for the outcome of a method; null on success, else the failure */
	private static class Recorder implements RestAPISuccessFailureListener {
		/**
		 * Released by whichever callback comes first; await blocks on it.
		 */
		private final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Written before countDown, so the latch makes the value visible to the thread returning
		 * from await.
		 */
		private Exception failure;

		public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
			done.countDown();
		}

		public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) {
			failure = e;
			done.countDown();
		}

		/**
		 * Fails the test after 20 seconds without a callback instead of blocking forever.
		 */
		Exception await() throws InterruptedException {
			assertTrue("no outcome", done.await(20, TimeUnit.SECONDS));
			return failure;
		}
	}

	/** An object of the given type with one int field, or one UTF field when text is given */
	private static byte[] object(int type, int value, String text) throws IOException {
		// startObject writes the type byte, addField marks the field as present and endObject
		// closes the object; toByteArray gives the bytes the handler sends.
		ObjectOutputStream oos = new ObjectOutputStream();
		// The DataOutputStream writes into the same oos buffer, so the value must come between
		// addField and endObject.
		DataOutputStream dos = new DataOutputStream(oos);
		oos.startObject((byte) type);
		oos.addField();
		if (text != null) {
			dos.writeUTF(text);
		} else {
			dos.writeInt(value);
		}
		oos.endObject();
		return oos.toByteArray();
	}

	/**
	 * Each pair is split at its first =, so a value may contain = itself: "x=a%3Db" and "x=a=b"
	 * both give x as a=b. A pair without = gives eq -1, and substring throws. A later duplicate
	 * key overwrites an earlier one.
	 */
	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return result;
	}
}
