/*
 * Downloads a single map tile as raw bytes from the configured server's REST API. The tile-based
 * getMapTileData turns the renderer's map type char into TileSystem's string form and clamps the
 * zoom, the private overload adds the session auth token to the query, and fetchRequest performs
 * an HTTP GET, copies the response headers into the caller's table and returns the body. Every
 * failure, from a non-200 status to a network error, yields null instead of an exception.
 */
package com.welvavex.mobile.android.map;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.osm.IMapTileDownloadCallback;
import com.welvavex.osm.MapTileDownloader;

import java.io.IOException;
import java.util.Hashtable;

import org.andnav.osm.tileprovider.IRegisterReceiver;
import org.andnav.osm.tileprovider.OpenStreetMapTile;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class WelvavexTileDownloader extends MapTileDownloader {

	private static final String USER_AGENT = "allsport android";
	/**
	 * Path plus the first query parameter, so every later parameter is appended with '&'.
	 */
	private static final String METHOD = "/WebServices/Api/Rest/?method=Mapping.GetTile";

	public WelvavexTileDownloader(IMapTileDownloadCallback pCallback,
			IRegisterReceiver aRegisterReceiver) {
		super(pCallback, aRegisterReceiver);
	}

	@Override
	protected String threadGroupName() {
		return "allsport";
	}

	@Override
	protected byte[] getMapTileData(OpenStreetMapTile aTile, Hashtable headers)
			throws InvalidCredentialsException, WelvavexException {

		// The cast assumes every tile reaching here was requested through a WelvavexRendererInfo.
		String mapType = TileSystem
				.getMapTypeString(((WelvavexRendererInfo) aTile.getRenderer())
						.getMapType());

		// Zoom 0 and zoom 1 both request z=1, while zoom 5 requests z=5.
		return getMapTileData(aTile.getX(), aTile.getY(),
				Math.max(aTile.getZoomLevel(), 1), mapType, headers);
	}

	@Override
	public boolean isPersistentCacheEnabled() {
		return ConfigurationManager.Maps.cachingEnabled.get();
	}

	/*
	 * Map tiles are fetched with a param "z" (level) which starts with 1, in
	 * the android library the z starts with 0.
	 */
	private byte[] getMapTileData(int x, int y, int zoom, String mapType,
			Hashtable headers) throws InvalidCredentialsException,
			WelvavexException {
		// Generate url request string.
		StringBuilder builder = new StringBuilder();
		// For x=3, y=7, zoom 4 this yields METHOD&x=3&y=7&z=4&MapType=...&authToken=..., with each
		// value appended as is.
		builder.append(METHOD).append("&x=").append(x).append("&y=").append(y)
				.append("&z=").append(zoom).append("&MapType=").append(mapType)
				.append("&authToken=")
				.append(Application.getInstance().getAuthToken());

		// Get map tile.
		return fetchRequest(builder.toString(), headers);
	}

	private byte[] fetchRequest(String queryString, Hashtable headers) {
		// Prepare the request.
		HttpParams httpParameters = new BasicHttpParams();
		// Ten seconds to connect and five seconds of socket inactivity, both given in
		// milliseconds.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		// serverUrl must be a bare host name, because the scheme is prepended here and the same
		// value becomes the Host header.
		HttpGet httpGet = new HttpGet("http://"
				+ ConfigurationManager.serverUrl.get() + queryString);

		// Set the header fields.
		httpGet.setHeader("User-Agent", USER_AGENT);
		httpGet.setHeader("Host", ConfigurationManager.serverUrl.get());

		HttpResponse response;
		try {
			// Make the request ang get the response.
			response = httpClient.execute(httpGet, new BasicHttpContext());

			// If everything was fine.
			if (response != null) {
				// A non-200 status returns null at once and leaves headers untouched, while the
				// finally block still shuts the client down.
				if (response.getStatusLine().getStatusCode() != 200) {
					return null;
				}

				HttpEntity entity;
				Header hdr;
				// Copy all the header
				HeaderIterator hi = response.headerIterator();
				// Hashtable keeps one value per name, so a header repeated in the response keeps
				// only its last value.
				while (hi.hasNext()) {
					hdr = (Header) hi.next();
					headers.put(hdr.getName(), hdr.getValue());
				}

				// Return the content as bytes.
				entity = response.getEntity();
				return EntityUtils.toByteArray(entity);
			}

			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

}
