package com.welvavex.mobile.android.inapp;

/**
 * Response codes of the market billing service, in the order of their numeric values (the
 * ordinal is the code, so RESULT_OK is 0).
 */
public enum ResponseCode {
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR,
	RESULT_ERROR;

	/**
	 * @return the response for a numeric code; unknown codes are RESULT_ERROR
	 */
	public static ResponseCode valueOf(int code) {
		ResponseCode[] codes = values();
		if (code < 0 || code >= codes.length) {
			return RESULT_ERROR;
		}
		return codes[code];
	}
}
