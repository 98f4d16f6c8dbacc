/*
 * Synchronizes the local trip database with the web account in a chain of asynchronous REST calls.
 * First it gives anonymous local trips to the signed-in user. Next it fetches the server's trip
 * ids and revision numbers and deletes local trips removed on the web. It then downloads new or
 * changed trips and merges them into local ones. Last it uploads local changes one trip at a time.
 * Each step's listener starts the next step, the `syncStatus` lock guards the `isSyncing` flag,
 * and the first failure of a run is kept in `occurredException` and passed to `tripSynchandler` at
 * the end.
 */
package com.welvavex.mobile.android.synchronization.Trip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.Comparator;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.restapi.DeleteTrip;
import com.welvavex.outdoors.gpsapp.restapi.GetTrip;
import com.welvavex.outdoors.gpsapp.restapi.GetTripList;
import com.welvavex.outdoors.gpsapp.restapi.GetTripListIDsAndRevisionNumber;
import com.welvavex.outdoors.gpsapp.restapi.ShareTrip;
import com.welvavex.outdoors.gpsapp.restapi.ShareTripWithNetworks;
import com.welvavex.outdoors.gpsapp.restapi.SynchronizedSave;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Android implementation of the online trip manager: runs the sync chain, uploads or deletes
 * single trips through `saveAndSync`, and uses `context` for string resources and broadcasts and
 * `activity` for local trip deletion.
 */
public class AndroidOnlineTripManager extends OnlineTripManager{
	
	/**
	 * Sent by `saveAndSync` only when its `broadcast` argument is true, after both a successful
	 * and a failed upload, so receivers cannot tell the outcome from the intent alone.
	 */
	public static final String BROADCAST_ACTION_TRIP_UPLOAD_FINISHED = "com.welvavex.mobile.android.synchronization.Trip.TRIP_UPLOAD_FINISHED";
	
	private Context context;
	private Activity activity;

	/**
	 * Lock object for `isSyncing`, which is written from REST callbacks and read through
	 * `isSyncing()`, possibly on different threads.
	 */
	private Object syncStatus = new Object();
	private boolean isSyncing = false;
	/**
	 * Holds the first failure of the current sync run. `syncTrips` clears it, `onSyncException`
	 * sets it, and `uploadLocalChanges` passes it to its listener when it finishes.
	 */
	private WelvavexException occurredException;

	public AndroidOnlineTripManager(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}
	
	/**
	 * Starts a sync and returns at once. The outcome arrives later through `tripSynchandler`: null
	 * on success, or an exception.
	 */
	public void syncTrips(){
		Debug.debugWrite("AOTM:: Start syncing...");
		synchronized (syncStatus) {
			isSyncing = true;
		}
		// Cleared so that a failure from an earlier run does not make this run report failure.
		occurredException = null;
		Debug.debugWrite("AOTM:: ######## Step1 #########");
		int userId = (int)ConfigurationManager.userId.get();
		// -1 means no signed-in user. In that case anonymous trips keep their owner and are not
		// reassigned.
		if(userId != -1){
			// trips whose owner type flag (12) marks them as anonymous (1)
			int[] tripsOwnedByAnonymous = TripManager.getInstance().getTripIdsByFlags( new int[][]{new int[]{
					12, 1
				}});
			Debug.debugWrite("AOTM:: numAnonymousTrips= "+tripsOwnedByAnonymous.length);
			for( int i=0;i<tripsOwnedByAnonymous.length;i++){
				TripManager.getInstance().setServerOwnerIdByTripId(userId, tripsOwnedByAnonymous[i]);
			}
		}
	
		Debug.debugWrite("AOTM:: ######## Step2 #########");
		// Step 2 listener. Its success handler works out which server trips must be downloaded.
		// Both of its handlers then go on to `updateLocalDBListener`, so the upload step runs even
		// when the id fetch fails.
		RestAPISuccessFailureListener getTripListIdPairListener = new RestAPISuccessFailureListener() {
			
			// These stay null if the server returned no id list. The null check before step 4 then
			// skips the download.
			Vector<Integer> tripIdsToUpdate;
			HashMap<Integer, Integer> idToRevisionNumMap;
			
			// Called when step 4 ends or is skipped. An exception here ends the sync without
			// uploading. Otherwise the upload step starts, with the final listener built below.
			CallbackHandler updateLocalDBListener = new CallbackHandler() {
				
				@Override
				public boolean callbackAction(Object actionInfo, String extraInfo) {
					// A step 4 failure clears `isSyncing` and reports straight to the sync
					// handler. Local changes are not uploaded in this case.
					if(actionInfo instanceof Exception){
						Debug.debugWrite("AOTM:: Error updating local db: " + actionInfo.toString());
						synchronized (syncStatus) {
							isSyncing = false;
						}
						
						if(tripSynchandler != null){
							tripSynchandler.callbackAction(actionInfo, null);	
						}
					}
					else{
						// Final listener of the chain. `uploadLocalChanges` passes it
						// `occurredException`, so an earlier id-fetch or upload failure still
						// lands in the failure branch.
						CallbackHandler uploadLocalChangesListener = new CallbackHandler() {
							
							@Override
							public boolean callbackAction(Object actionInfo, String extraInfo) {
								if(actionInfo instanceof Exception){
									Debug.debugWrite("OTM:: Sync failed2: " + actionInfo.toString());
									synchronized (syncStatus) {
										isSyncing = false;
									}
									
									if(tripSynchandler != null){
										tripSynchandler.callbackAction(actionInfo, null);	
									}
								}
								else{
									Debug.debugWrite("OTM:: Sync completed.");
									synchronized (syncStatus) {
										isSyncing = false;
									}
									// The last-synced time advances only when no step recorded an
									// exception.
									ConfigurationManager.lastSyncedDateTime.set(new DateTime().getTime());
									if(tripSynchandler != null){
										tripSynchandler.callbackAction(null, null);	
									}
								}
								
								return true;
							}
						};

						uploadLocalChanges(uploadLocalChangesListener);
					}

					return true;
				}
			};
			
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				Debug.debugWrite("AOTM:: ######## Step3 #########");
				// The id list and the revision list read below are used as parallel vectors. Index
				// i of one matches index i of the other.
				Vector<Integer> tripServerIds = ( (GetTripListIDsAndRevisionNumber) successfulMethod).getIdList();

				if (tripServerIds != null) {
					Debug.debugWrite("OTM:: numOfIds= " + tripServerIds.size());

					// temporary -1 entry so the id set is never empty
					tripServerIds.addElement(new Integer( -1 ));
					SQLiteTripManager sqlTM = (SQLiteTripManager) TripManager
							.getInstance();
					// Maps every server id still on the web to a local id. Trips that exist only
					// locally are therefore absent from `local_ids`.
					Vector<Integer> local_ids = sqlTM
							.getTripLocalIdsByServerIds(tripServerIds);
					
					// Local trips whose server id no longer appears on the web count as deleted
					// there.
					Vector<Integer> tripsDeletedOnWeb = sqlTM.getTripsNotInSet(local_ids);
					
					Vector<Integer> dirtyTrips = sqlTM.getDirtyTripsInSet(tripsDeletedOnWeb);
					
					// Trips deleted on the web but changed locally are kept. They are prepared for
					// upload and added to the keep set, so the delete below spares them.
					if(dirtyTrips.size() > 0){
						sqlTM.prepareTripsForUpload(dirtyTrips);
						local_ids.addAll(dirtyTrips);
					}
					// Deletes every local trip outside the keep set, which holds the trips still
					// on the web plus the dirty ones kept above.
					sqlTM.deleteTripsExcludingLocalIds(local_ids, activity);

					tripIdsToUpdate = new Vector<Integer>();
					idToRevisionNumMap = new HashMap<Integer, Integer>();
					Vector<Integer> revisionNums = ((GetTripListIDsAndRevisionNumber) successfulMethod).getRevisionNumList();

					// removing the negative one
					tripServerIds.removeElementAt(tripServerIds.size() - 1);

					int serverId, serverRevisionNum;

					for (int i = 0; i < tripServerIds.size(); ++i) {
						serverId = tripServerIds.get(i).intValue();
						serverRevisionNum = revisionNums.get(i).intValue();
						// A trip is fetched if it is unknown locally or its stored revision
						// differs. For example, server id 42 at revision 7 against a local copy at
						// revision 6 is queued, and 7 is stored for it in the map.
						if (!sqlTM.exists(serverId) || sqlTM.isDifferentThanLocal(serverId, serverRevisionNum)) {
							tripIdsToUpdate.add(serverId);
							idToRevisionNumMap.put(serverId, serverRevisionNum);
						}
					}

				}

				// Calls the listener directly with no error so that the upload step still runs.
				if (tripIdsToUpdate == null || tripIdsToUpdate.isEmpty()) {
					Debug.debugWrite("AOTM:: No change found on web > skip step4");
					updateLocalDBListener.callbackAction(null, null);
				}
				else{
					updateLocalDB(updateLocalDBListener, tripIdsToUpdate, idToRevisionNumMap);
				}
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				Debug.debugWrite("AOTM:: Exception getting trip ids: " + e);
				Debug.debugWrite("AOTM:: skip step4");
				// A failed id fetch does not end the sync. Step 4 is skipped, local changes are
				// still uploaded, and the failure is reported at the end.
				onSyncException();
				// Because `occurredException` is now set, the final listener will report failure
				// even if every upload succeeds.
				updateLocalDBListener.callbackAction(null, null);
			}
			
		};
		// Only this REST call runs before `syncTrips` returns. Everything after it happens in
		// callbacks.
		new GetTripListIDsAndRevisionNumber(getTripListIdPairListener)
				.execute();
	}
	

	/*
	 * Returns true if a trip sync request is in progress.
	 */
	public boolean isSyncing() {
		// Takes the same lock the callbacks use when clearing the flag, so the value read here is
		// the latest one written.
		synchronized (syncStatus) {
			return isSyncing;
		}
	}

	/**
	 * Keeps only the first failure. Later failures in the same run do not replace it. The message
	 * comes from a string resource, not from the underlying exception.
	 */
	private final void onSyncException() {
		if (occurredException == null) {
			occurredException = new WelvavexException(
					context.getString(R.string.error_syncing_trips_msg));
		}
	}
	
	/**
	 * Step 5: uploads the ids returned by `getTripsToSyncWithWeb` strictly one after another. Each
	 * upload's callback starts the next one, and `listener` is called once at the end.
	 */
	private final void uploadLocalChanges( final CallbackHandler listener) {
		Debug.debugWrite("AOTM:: ######## Step 5 #########");
		final int[] ids = ( (SQLiteTripManager) TripManager.getInstance())
				.getTripsToSyncWithWeb();
		Debug.debugWrite("AOTM:: numTripsToUpload: " + ids.length);

		for (int j = 0; j < ids.length; ++j) {
			Debug.debugWrite("AOTM:: Trip to upload: " + ids[j]);
		}

		// With an empty id list, `listener` is called right away with whatever step 2 recorded.
		if (ids.length > 0) {
			// create the upload trip call checker
			CallbackHandler saveAndSyncTripListener = new CallbackHandler() {
				// Starts at 1 because `ids[0]` is started outside this handler. Each call then
				// handles `ids[index]`.
				int index = 1;

				@Override
				public boolean callbackAction(Object actionInfo, String extraInfo) {
					// A failed upload is only recorded, and only the first failure is kept. The
					// loop still moves on to the next id, and the final listener call passes it.
					if (actionInfo instanceof Exception) {
						Debug.debugWrite("OTM:: Error uploading trips: " + actionInfo.toString());
						onSyncException();
					}

					// Trace: for ids {5, 8, 9} while trip 8 is recording, 5 is uploaded. The
					// callback reaches index 1, skips 8 and calls itself at index 2. Trip 9 is
					// uploaded, and its callback, with index at 3, calls `listener`.
					if (index < ids.length) {
						if(ids[index] != ConfigurationManager.currentlyRecordingTripId.get()){
							Trip trip = ( (SQLiteTripManager) TripManager
									.getInstance()).retrieveTrip(ids[index++], false, true);
							saveAndSync(trip, this);
						}
						else{
							index++;
							this.callbackAction(null, null);
						}
					} else {
						// we are all done
						listener.callbackAction(occurredException, null);
					}
					return true;
				}
			};
			// kick it off
			if(ids[0] != ConfigurationManager.currentlyRecordingTripId.get()){
				Trip trip = ( (SQLiteTripManager) TripManager
					.getInstance()).retrieveTrip(ids[0], false, true);
				saveAndSync(trip, saveAndSyncTripListener);
			}
			else{
				// the trip currently being recorded is skipped
				saveAndSyncTripListener.callbackAction(null, null);
			}
		} else {
			// no local changes to upload
			listener.callbackAction(occurredException, null);
		}
	}

	/**
	 * Save or sync trip , the behavior is automatically determined.
	 * 
	 * @param trip
	 *            the trip that will be savedOrSynced
	 * @param callbackHandler
	 *            callback handler receiving the trip's server id, or the exception on failure
	 */
	public final void saveAndSync(final Trip trip, final CallbackHandler callbackHandler) {
		saveAndSync(trip, callbackHandler, false );
	}

	/**
	 * Save or sync trip , the behavior is automatically determined.
	 * 
	 * @param trip
	 *            the trip that will be savedOrSynced
	 * @param callbackHandler
	 *            callback handler receiving the trip's server id, or the exception on failure
	 * @param broadcast
	 *            whether to send the upload finished broadcast when done
	 */
	public final void saveAndSync(final Trip trip, final CallbackHandler callbackHandler, final boolean broadcast) {
			// Both handlers call `callbackHandler` before clearing `isSavingTrip`.
			RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
				
				@Override
				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
					// Any other method type here is the `DeleteTrip` chosen below for trips marked
					// to delete.
					if (successfulMethod instanceof SynchronizedSave) {
						try {
							Trip skeletonTrip = ( (SynchronizedSave) successfulMethod).getTrip();
							syncServerIds(trip, skeletonTrip);
							// Every successful save raises the local revision by one.
							// `shareWithNetworks` may raise it again, and the `finally` block
							// stores the final value.
							trip.incrementRevisionNumByOne();
							trip.onTripUploaded();
							// Media upload and sharing run on the callback thread, and
							// `shareWithNetworks` blocks it until its own REST call answers. A
							// failure in either is only logged, because the `finally` block still
							// saves the trip.
							uploadMedia(trip.getPoints(), trip);
							shareWithNetworks(trip);
						} catch (Exception e) {
							Debug.debugWrite("AOTM:: Exception executing saveAndSync: " + e);
						} finally {
							(( SQLiteTripManager )TripManager.getInstance()).saveTrip(trip);
							(( SQLiteTripManager )TripManager.getInstance()).updateTripRevisionNum(trip.getId(),trip.getRevisionNumber());
						}
					} 
					// handle deleted trip here
					else {
						// After a server delete the local row is removed as well. The flags are
						// set on the trip object before `deleteTrip` runs.
						trip.setDeletedOnWeb(true);
						trip.setToDelete(false);
						((SQLiteTripManager) TripManager.getInstance())
								.deleteTrip(trip.getId(), activity);
					} 
					if(broadcast){
						context.sendBroadcast(new Intent(BROADCAST_ACTION_TRIP_UPLOAD_FINISHED));
					}
					
					if (callbackHandler != null){
						// On success the handler receives the trip's server id as an `Integer`. On
						// failure it receives the exception instead. `uploadLocalChanges` uses
						// this to tell the two apart.
						callbackHandler.callbackAction(new Integer(trip.getServerId()), null);
					}
					synchronized(saveTripStatus){
			  			isSavingTrip = false;
			  		}
				}
				
				@Override
				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod,	Exception e) {
					if(broadcast){
						context.sendBroadcast(new Intent(BROADCAST_ACTION_TRIP_UPLOAD_FINISHED));
					}
					if (callbackHandler != null){
						callbackHandler.callbackAction(e, null);
					}
					synchronized(saveTripStatus){
			  			isSavingTrip = false;
			  		}
				}
			};
			// Set before `execute` so that the flag is already true when either handler clears it.
			synchronized(saveTripStatus ){
				isSavingTrip = true;
			}
			RestAPIMethod method;
			// A trip marked for deletion is removed from the server by its server id and is not
			// uploaded.
			if(trip.isToDelete()) {
				method = new DeleteTrip(listener, trip.getServerId());
			} else {
				method = new SynchronizedSave(listener, trip);
			}
			method.execute();
	}
	
	/**
	 * Copies server ids from the server's answer onto the local trip and its tracks, points and
	 * media. The server trip's objects are matched to local ones by their local `getId` values.
	 */
	private final void syncServerIds( Trip localTrip, Trip serverTrip ){
		
		// A -1 server id from the server leaves the local trip's server id unchanged.
		if(serverTrip.getServerId() != -1 ){
			localTrip.setServerId(serverTrip.getServerId());
		}

		Vector<Track> tracks = localTrip.getTracks();
		Vector<Track> serverTracks = serverTrip.getTracks();
		// Nested scan, so the cost is tracks × server tracks. A local track with no matching
		// server track keeps its old server id.
		for( int i=0;i< tracks.size();i++){
			for( int j=0;j< serverTracks.size();j++){
				Track track = tracks.get(i);
				Track serverTrack  = serverTracks.get(j);
				if( track.getId() == serverTrack.getId() ){
					track.setServerId( serverTrack.getServerId() );
					break;
				}
			}	
		}

		Vector<PointOfInterest> cursor = localTrip.getPoints();
		Vector<PointOfInterest> serverCursor = serverTrip.getPoints();
		for( int i=0;i< cursor.size();i++){
			for( int j=0;j< serverCursor.size();j++){
				PointOfInterest poi = cursor.get(i);
				PointOfInterest serverPoi = serverCursor.get(j);
				
				if(poi.getId() == serverPoi.getId()){
					poi.setServerId(serverPoi.getServerId());
					// Media server ids are copied only when both sides have media. Otherwise the
					// local media is left untouched.
					if( poi.getMedia() != null && serverPoi.getMedia() != null ){
						poi.getMedia().setServerId( serverPoi.getMedia().getServerId() );
					}
					break;	
				}

			}
		}
	}

	/**
	 * Makes at most one sharing call, chosen from the trip's flags. It blocks the calling thread
	 * until that call's listener signals `blocker`.
	 */
	private final void shareWithNetworks(final Trip tripToShare) {
		final Object blocker = new Object();
		RestAPISuccessFailureListener shareWNetworksListener;
		try {
			// Flags 6 or 4 select sharing with networks. Only when neither is set does the flag
			// 5/7 test below decide whether `ShareTrip` runs.
			if(tripToShare.getFlag(6) || 
					tripToShare.getFlag(4)) {
				shareWNetworksListener = new RestAPISuccessFailureListener() {

					@Override
					public void onRestAPIMethodCallSuccess(
							RestAPIMethod successfulMethod) {
						// A successful share raises the revision once more. `saveAndSync` then
						// stores this value.
						tripToShare.incrementRevisionNumByOne();
						synchronized (blocker) {
							blocker.notify();
						}
					}

					@Override
					public void onRestAPIMethodCallFailure(
							RestAPIMethod failedMethod, Exception e) {
						Debug.debugWrite("AOTM:: Exception sharing trip with networks: "+e);
						synchronized (blocker) {
							blocker.notify();
						}
					}

				};
				ShareTripWithNetworks shareTripWithNetworks = new ShareTripWithNetworks(
						shareWNetworksListener, tripToShare);
				// `execute` runs while this thread holds `blocker`. A listener on another thread
				// therefore cannot `notify` until `wait` has released the lock.
				synchronized (blocker) {
					shareTripWithNetworks.execute();
					blocker.wait();
				}
			} else {
				// Runs `ShareTrip` only when flag 7 is set and flag 5 is not. The failure log for
				// this call describes it as setting the trip public on the web.
				if(!tripToShare.getFlag(5) && tripToShare.getFlag(7)) {
					shareWNetworksListener = new RestAPISuccessFailureListener() {

						@Override
						public void onRestAPIMethodCallSuccess(
								RestAPIMethod successfulMethod) {
							tripToShare.incrementRevisionNumByOne();
							synchronized (blocker) {
								blocker.notify();
							}
						}

						@Override
						public void onRestAPIMethodCallFailure(
								RestAPIMethod failedMethod, Exception e) {
							Debug.debugWrite("AOTM:: Exception setting trip public on web: "+e);
							synchronized (blocker) {
								blocker.notify();
							}
						}

					};
					ShareTrip shareTrip = new ShareTrip(
							shareWNetworksListener, tripToShare);
					synchronized (blocker) {
						shareTrip.execute();
						blocker.wait();
					}
				}
			}
		} catch (Exception e) {
			// sharing failures are ignored; the upload itself already succeeded
		}

	}

	/**
	 * Orders points of interest by ascending `getOrderInTrip`. It is used to sort server points
	 * that are new to a local trip.
	 */
	public class OrderInTripComparator implements Comparator{
		public int compareTo(Object o1, Object o2){
			return ((PointOfInterest)o1).getOrderInTrip() - ((PointOfInterest)o2).getOrderInTrip();
		}
	};
	
	/**
	 * Step 4: inserts trips that are new on the web in one `GetTripList` call. It then fetches and
	 * merges each changed trip with its own `GetTrip` call, one at a time, and reports to
	 * `updateLocalDBListener` once at the end.
	 */
	private final void updateLocalDB( final CallbackHandler updateLocalDBListener, 
			final Vector<Integer> tripServerIdsToUpdate, final HashMap<Integer, Integer> idToRevisionNumberMap){
		Debug.debugWrite("AOTM:: ######## Step4 - Updating local db #########");
		final SQLiteTripManager sqlTM = (SQLiteTripManager) TripManager.getInstance();
		final Vector<Integer> modifiedTripIds = new Vector<Integer>();
		final Vector<Integer> newTripIds = new Vector<Integer>();
		int server_id;
		
		// The split relies on `exists` checked at this moment. Ids unknown locally are fetched in
		// bulk, and known ids are fetched and merged one by one.
		for(int i=0 ; i<tripServerIdsToUpdate.size() ; i++){
			server_id = tripServerIdsToUpdate.get(i).intValue();
			if( !sqlTM.exists(server_id) ){
				newTripIds.add(server_id);
			}
			else{
				modifiedTripIds.add(server_id);
			}
		}
		Debug.debugWrite("OTM:: numModifiedTrips: " + modifiedTripIds.size());
		Debug.debugWrite("OTM:: numNewTrips: " + newTripIds.size());

		RestAPISuccessFailureListener getTripListListener = new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {

				// A null method means no new trips were requested. Insertion is skipped and the
				// code goes straight to the changed trips.
				if(successfulMethod != null){
					Debug.debugWrite("AOTM:: ######## Step4-2 #########");
					Vector tripList = ((GetTripList)successfulMethod).getTrips();
					Trip trip;
					for(int i=0; i<tripList.size(); i++){
						trip = (Trip) tripList.get(i);
						trip.onMetadataDownloaded();

						// Stores the revision collected in step 3 for this server id, so the next
						// sync sees this trip as current.
						trip.setRevisionNumber(idToRevisionNumberMap.get(trip.getServerId()));
						
						sqlTM.insertTrip(trip);
					}
				}
				// This enumeration is shared with the listener below. Each successful `GetTrip`
				// takes the next id from it, which keeps the downloads sequential.
				Enumeration en = modifiedTripIds.elements();
				if(en.hasMoreElements()){
					RestAPISuccessFailureListener getTripListener = new RestAPISuccessFailureListener() {
						
						@Override
						public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
							// merge the trip downloaded from the web into the local one
							Trip serverTrip = ((GetTrip)successfulMethod).getTrip();

							// Maps the downloaded trip back to its local row. Every query below is
							// limited to that row's points and tracks.
							int localId = sqlTM.getTripLocalIdByServerId(serverTrip.getServerId());

							//Make poi array
							Vector<PointOfInterest> serverPois = serverTrip.getPoints();
							ArrayList<Integer> poiServerIdsToIgnore = new ArrayList<Integer>( serverPois.size() );
							
							int i;
							for ( i = 0; i < serverPois.size(); i++) {
								poiServerIdsToIgnore.add( new Integer( serverPois.get(i)
										.getServerId() ) );
							}
							// The -1 entry serves the same purpose as in step 3: the set is never
							// empty.
							poiServerIdsToIgnore.add( new Integer( -1 ) );
							
							// Points edited locally but missing on the server are prepared for
							// upload and added to the keep set, so the delete below spares them.
							ArrayList<Integer> modifiedPois = sqlTM.getModifiedPoiServerIdsNotInSet( poiServerIdsToIgnore, localId );
							sqlTM.preparePoisForUpload(modifiedPois);
							poiServerIdsToIgnore.addAll(modifiedPois);
							
							// Local points outside the keep set are treated as deleted on the web
							// and removed before the full trip is loaded for merging.
							sqlTM.deletePOIsNotInSet( poiServerIdsToIgnore, localId );

							//Make track array
							Vector<Track> serverTracks = serverTrip.getTracks();
							ArrayList<Integer> trackServerIdsToIgnore = new ArrayList<Integer>( serverTracks.size() );
							
							for ( i = 0; i < serverTracks.size(); i++) {
								trackServerIdsToIgnore.add( new Integer( serverTracks.get(i)
										.getServerId() ) );
							}
							// Tracks follow the same keep-and-delete rule as the points above.
							trackServerIdsToIgnore.add( new Integer( -1 ) );
							ArrayList<Integer> modifiedTracks = sqlTM.getModifiedTrackServerIdsNotInSet( trackServerIdsToIgnore, localId );
							sqlTM.prepareTracksForUpload(modifiedTracks);	
							trackServerIdsToIgnore.addAll(modifiedTracks);
							
							sqlTM.deleteTracksNotInSet( trackServerIdsToIgnore, localId );

							//Merge and save, this overwrites by trip id..
							Trip localTrip = sqlTM.getFullTrip(localId);

							// the local trip flags are kept as the source of truth
							serverTrip.setFlags( localTrip.getFlags() );
							
							// Server flags are overwritten by the local ones before the download
							// hook and merge run.
							serverTrip.onFullTripDownloaded();
							localTrip.merge(serverTrip);
							
							/***
							 * Merge the points of interest one by one; unknown ones are appended in trip order.
							 */
							Enumeration<PointOfInterest> serverPOIEn = serverTrip.getPoints().elements();
							AdvancedVector newPois = new AdvancedVector();
							OrderInTripComparator comparator = new OrderInTripComparator();
							while(serverPOIEn.hasMoreElements()){
								PointOfInterest serverPoi = serverPOIEn.nextElement();
								// When the local trip has no points, every server point is new and
								// is queued without a search.
								if(localTrip.getPoints().isEmpty()){
									newPois.addElementSorted(serverPoi, comparator);
									continue;
								}
								Enumeration<PointOfInterest> localPOIEn = localTrip.getPoints().elements();
								while(localPOIEn.hasMoreElements()){
									PointOfInterest localPoi = localPOIEn.nextElement();
									// Points are matched by server id. A server point that matches
									// no local point when the scan ends is queued as new.
									if(localPoi.getServerId() == serverPoi.getServerId()){
										localPoi.merge(serverPoi);
										break;
									}
									else if( !localPOIEn.hasMoreElements()){ // if have reached the end, its a new poi.
										newPois.addElementSorted(serverPoi, comparator);
										continue;
									}
								}
							}
							Enumeration<PointOfInterest> poisToInsert = newPois.elements();
							while(poisToInsert.hasMoreElements()){
								PointOfInterest newPoi = poisToInsert.nextElement();
								// Queued points get order numbers after the existing ones,
								// following their server order. For example, with 3 local points
								// and new server orders 7 and 4, the points are sorted to 4, 7 and
								// given 3 and 4.
								newPoi.setOrderInTrip(localTrip.getPoints().size());
								localTrip.getPoints().add(newPoi);
							}
							
							// `noLocalTracks` is read before any track is added, so a track added
							// in this loop does not change how later server tracks are handled.
							Enumeration<Track> serverTrackEn = serverTrip.getTracks().elements();
							// With no local track every server track is new, and merge already took
							// the server's total distance, which counts them.
							boolean noLocalTracks = localTrip.getTracks().isEmpty();
							while(serverTrackEn.hasMoreElements()){
								Track serverTrack = serverTrackEn.nextElement();
								if(noLocalTracks){
									localTrip.addTrack(serverTrack);
									continue;
								}

								Enumeration<Track> localTrackEn = localTrip.getTracks().elements();
								while(localTrackEn.hasMoreElements()){
									Track localTrack = localTrackEn.nextElement();
									if(localTrack.getServerId() == serverTrack.getServerId()){
										localTrack.merge(serverTrack);
										break;
									}
									else if( !localTrackEn.hasMoreElements()){
										// A server track with no local match is added with a stats
										// update. The no-local-track case above adds tracks
										// without one.
										localTrip.addTrackAndUpdateStats(serverTrack);
										continue;
									}
								}
							}

							// A trip still changed on the web overrides a pending local delete.
							// Both delete flags are cleared before the trip is saved.
							if(localTrip.isToDelete()){
								localTrip.setToDelete(false);
								localTrip.setDeletedOnWeb(false);
							}
							Debug.debugWrite("AOTM:: ##### Updating trip " + localTrip.getId() + " #######");
							sqlTM.updateTrip(localTrip, false );
							Debug.debugWrite("AOTM:: Trip w/ sid "+localTrip.getServerId()+" has SRNum "+idToRevisionNumberMap.get( localTrip.getServerId())+" - RNum "+localTrip.getRevisionNumber());
							// Stores the server's revision from step 3. The value from `merge` is
							// not used, so this trip will not be fetched again next sync.
							sqlTM.updateTripRevisionNum( localTrip.getId(), idToRevisionNumberMap.get( localTrip.getServerId() ) );
							
							// Chains the next download with this same listener. The last trip
							// hands control to `updateLocalDBListener`.
							if(en.hasMoreElements()){
								new GetTrip(this, (Integer)en.nextElement()).execute();
							}
							else{
								Debug.debugWrite("AOTM:: ######## Step4: no more trip is found modified on the web #########");
								updateLocalDBListener.callbackAction(null, null);
							}
						}
						
						@Override
						public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod,
								Exception e) {
							Debug.debugWrite("AOTM:: Error getting trip: " + e);
							// Any single download failure stops the remaining downloads. Trips
							// already merged stay updated, and the sync then ends without
							// uploading.
							updateLocalDBListener.callbackAction(e, null);
						}
					};
					GetTrip getTrip = new GetTrip(getTripListener, (Integer)en.nextElement() );
					getTrip.execute();
				}
				else{
					Debug.debugWrite("AOTM:: ######## Step4: no trip is found modified on the web #########");
					updateLocalDBListener.callbackAction(null, null);
				}
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod,
					Exception e) {
				Debug.debugWrite("AOTM:: Exception1 fetching trip list by date: " + e);
				updateLocalDBListener.callbackAction(e, null);
			}

		};
		
		if ( !newTripIds.isEmpty() ) {
			GetTripList getTripsList = new GetTripList(getTripListListener, newTripIds);
			getTripsList.execute();
		}
		else{
			// Calls the success handler directly with null, so the changed-trip loop runs without
			// a bulk request.
			getTripListListener.onRestAPIMethodCallSuccess(null);
		}

	}

	
}
