package com.welvavex.mobile.android.utilities;

import android.app.Activity;
import android.net.Uri;

import com.welvavex.mobile.config.ConfigurationManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the video service, reached on the host of ConfigurationManager.serverUrl under
 * /youtube/. authenticate() signs in with the stored video account
 * (ConfigurationManager.youtubeUserName / youtubePassword); upload() sends a video with the token
 * it gets and returns the new video's id as the service answers it.
 * <ul>
 * <li>POST /youtube/accounts/ClientLogin, form body Email, Passwd, service=youtube: 200 with a
 * body line "Auth=&lt;token&gt;", or 403 for bad credentials.</li>
 * <li>POST /youtube/feeds/api/users/default/uploads?title=&lt;title&gt;, header Authorization:
 * GoogleLogin auth=&lt;token&gt;, header Slug: file name, body the video's bytes: 201 with the
 * video id as the body.</li>
 * </ul>
 */
public class AndroidYoutubeUploadHelper {

	private static final int TIMEOUT = 30000;

	/**
	 * @return the service's token for the stored account, or null when sign-in fails
	 */
	public static String authenticate() {
		try {
			String body = "Email=" + URLEncoder.encode(ConfigurationManager.youtubeUserName.get(), "UTF-8")
					+ "&Passwd=" + URLEncoder.encode(ConfigurationManager.youtubePassword.get(), "UTF-8")
					+ "&service=youtube";
			HttpURLConnection connection = open("/youtube/accounts/ClientLogin");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			send(connection, body.getBytes("UTF-8"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				TLog.log("video service sign-in refused", Integer.valueOf(connection.getResponseCode()));
				return null;
			}
			String[] lines = read(connection).split("\n");
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].startsWith("Auth=")) {
					return lines[i].substring(5).trim();
				}
			}
		} catch (IOException e) {
			TLog.log("video service sign-in failed", e.toString());
		}
		return null;
	}

	/**
	 * Uploads a video file (a path or a content: URI).
	 *
	 * @return the new video's id, or null when sign-in or upload fails
	 */
	public static String upload(String videoFilePath, String title, Activity activity) {
		String token = authenticate();
		if (token == null) {
			return null;
		}
		InputStream in = null;
		try {
			Uri uri = Uri.parse(videoFilePath);
			in = "content".equals(uri.getScheme())
					? activity.getContentResolver().openInputStream(uri)
					: new FileInputStream(videoFilePath);
			HttpURLConnection connection = open("/youtube/feeds/api/users/default/uploads?title="
					+ URLEncoder.encode(title == null ? "" : title, "UTF-8"));
			connection.setRequestProperty("Authorization", "GoogleLogin auth=" + token);
			connection.setRequestProperty("Slug", uri.getLastPathSegment());
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setChunkedStreamingMode(0);
			OutputStream out = connection.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			out.close();
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_CREATED && status != HttpURLConnection.HTTP_OK) {
				TLog.log("video upload refused", Integer.valueOf(status));
				return null;
			}
			return read(connection).trim();
		} catch (IOException e) {
			TLog.log("video upload failed", e.toString());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	private static HttpURLConnection open(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ConfigurationManager.serverUrl.get() + path).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		return connection;
	}

	private static void send(HttpURLConnection connection, byte[] body) throws IOException {
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
	}

	private static String read(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
