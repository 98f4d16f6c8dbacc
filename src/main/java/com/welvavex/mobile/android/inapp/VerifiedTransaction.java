package com.welvavex.mobile.android.inapp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VerifiedTransaction class is used to hold onto transaction data that has been fetched from a successful
 * Google Play verification.
 *
 */
public class VerifiedTransaction {
	public String productId;
	public InAppManager.PurchaseState purchaseState;
	public String notificationId;
	public String orderId;
	public long purchaseTime;
	public String developerPayload;
	public int welvavexSKU;
	
	/**
	 * Simple VerifiedTransaction constructor.
	 * 
	 * @param productId
	 * @param purchaseTime
	 * @param welvavexSKU
	 */
	public VerifiedTransaction(String productId, long purchaseTime, int welvavexSKU)
	{
		this.productId = productId;
		this.purchaseTime = purchaseTime;
		this.welvavexSKU = welvavexSKU;
	}
	
	/**
	 * Constructs an instance of VerifiedTransaction. This should only
	 * be used after successful verification of a particular transaction.
	 * 
	 * @param purchaseState
	 * @param notificationId
	 * @param productId
	 * @param orderId
	 * @param purchaseTime
	 * @param developerPayload
	 */
	public VerifiedTransaction(InAppManager.PurchaseState purchaseState, String notificationId, String productId, String orderId, long purchaseTime, String developerPayload)
	{
		this.purchaseState = purchaseState;
		this.notificationId = notificationId;
		this.productId = productId;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
		if (developerPayload != null && developerPayload.length() > 0) {
			// A non-numeric payload makes parseInt throw NumberFormatException, which the
			// JSONException handlers in parsePurchaseData do not catch. A null or empty payload
			// leaves welvavexSKU at 0.
			welvavexSKU = Integer.parseInt(developerPayload);
		}
	}
	
	/**
	 * Parses purchase data from a JSON object (signed data as returned by Google Play Billing)
	 * 
	 * @param signedData
	 * @return
	 */
	public static ArrayList<VerifiedTransaction> parsePurchaseData(String signedData)
	{
		// Stays null when signedData is not a JSON object, so callers must handle a null result.
		ArrayList<VerifiedTransaction> txs = null;
		
		JSONObject jObject;
		try {
			jObject = new JSONObject(signedData);
			JSONArray  jTransactions = jObject.optJSONArray("orders");
			
			txs = parsePurchaseData(jTransactions, true);
		} catch (JSONException e) {
			// no, we can't parse this
		}
		
		return txs;
	}
	
	/**
	 * Parses purchase data from a JSON array (the list of verified transactions) 
	 * 
	 * @param transactionArray
	 * @param verified
	 * @return
	 */
	public static ArrayList<VerifiedTransaction> parsePurchaseData(JSONArray transactionArray, boolean verified)
	{
		int numTransactions  = transactionArray.length();
		ArrayList<VerifiedTransaction> txs = new ArrayList<VerifiedTransaction>();
		JSONObject jElement;
		for (int i = 0; i < numTransactions; i++){
			try {
				jElement = transactionArray.getJSONObject(i);
				int response = jElement.getInt("purchaseState");
				InAppManager.PurchaseState purchaseState = InAppManager.PurchaseState.valueOf(response);
				String productId = jElement.getString("productId");
				// The value is unused, but getString throws when packageName is absent, so such an
				// element rejects the whole list.
				jElement.getString("packageName");
				long purchaseTime = jElement.getLong("purchaseTime");
	
				// some of these fields may be missing, so they are read optionally
				String orderId = jElement.optString("orderId", "");
				String notifyId = null;
				if (jElement.has("notificationId")) {
					notifyId = jElement.getString("notificationId");
				}
				String developerPayload = jElement.optString("developerPayload", null);
				// A PURCHASED entry is kept only when verified is true. Every other purchase state
				// is kept either way.
				if (purchaseState != InAppManager.PurchaseState.PURCHASED || verified) {
					txs.add(new VerifiedTransaction(purchaseState, notifyId, productId, orderId, purchaseTime, developerPayload));
				}
			} catch (JSONException e) {
				// One malformed element discards everything already parsed, so the caller gets
				// null rather than a partial list.
				txs = null;
				break;
			}
		}
		return txs;
	}
}
