/*
 * Asks Messaging.GetMessageList for the user's messages, optionally narrowed to unread ones,
 * system messages, a date or an app name, and keeps the parsed result. getParameters always sends
 * the two boolean filters but sends the date and app name only when they are set. processData
 * hands the reply bytes to PrivateMessage.deserializeMessageList, and getMessageList returns that
 * Vector.
 */
package com.welvavex.mobile.network.restapi;

import com.welvavex.mobile.util.DateTime;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class GetMessageList extends RestAPIMethod {
	
	/**
	 * Ready-made values for appName. The constructor does not check appName against them, so any
	 * string is passed through.
	 */
	public static final String APP_ALLSPORT_GPS = "AllSportGPS";
	public static final String APP_BACKPACKER = "BackpackerGpsTrailsLE";
	public static final String APP_GPSPACK = "GpsPack";
	public static final String APP_GPXIMPORT = "GpxImport";
	public static final String APP_ONLINE = "Online";
	public static final String APP_OUTDOORS = "WelvavexOutdoors";
	public static final String APP_OUTDOORS_LE = "WelvavexOutdoorsLE";
	public static final String APP_OUTDOORS_BP = "WelvavexOutdoorsBP";
	public static final String APP_TCXIMPORT = "TcxImport";
	public static final String APP_GEOCACHE = "GeocacheNavigator";
	public static final String APP_ALLSPORT_LE = "AllSportLE";
	public static final String APP_CABELAS_FISH = "CabelasFish";
	public static final String APP_CABELAS_HUNT = "CabelasHunt";
	public static final String APP_UNKNOWN = "Unknown";
	
	/**
	 * Holds PrivateMessage elements after processData. It is null before processData runs or when
	 * the reply data is null.
	 */
	private Vector messageList;
	private boolean unreadOnly;
	private DateTime dateTime;
	private boolean systemOnly;
	private String appName;

	public GetMessageList(RestAPISuccessFailureListener listener,
			boolean unreadOnly, DateTime dateTime, boolean systemOnly) {
		// The short form passes a null appName, so no appName parameter is sent.
		this(listener, unreadOnly, dateTime, systemOnly, null);
	}
	
	public GetMessageList(RestAPISuccessFailureListener listener,
			boolean unreadOnly, DateTime dateTime, boolean systemOnly, String appName) {
		super(listener);
		this.unreadOnly = unreadOnly;
		this.dateTime = dateTime;
		this.systemOnly = systemOnly;
		this.appName = appName;
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	protected String getMethodName() {
		return "Messaging.GetMessageList";
	}

	@SuppressWarnings("unchecked")
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		
		if (unreadOnly) {
			params.put("unreadOnly", "true");
		} else {
			params.put("unreadOnly", "false");
		}
		
		if (dateTime != null) {
			// A null dateTime omits the date parameter entirely rather than sending an empty
			// value.
			params.put("date", dateTime.getDateFormatString(true));
		}
		
		if (systemOnly) {
			params.put("systemOnly", "true");
		} else {
			params.put("systemOnly", "false");
		}
		
		if (appName != null) {
			params.put("appName", appName);
		}
		
		return params;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected InputStream getInputStream() {
		return null;
	}

	protected void processData(byte[] data) throws Exception {
		// deserializeMessageList logs and skips broken or foreign objects, so this list may hold
		// fewer messages than the reply contained.
		messageList = PrivateMessage.deserializeMessageList(data);
	}
	
	public Vector getMessageList() {
		return messageList;
	}

}
