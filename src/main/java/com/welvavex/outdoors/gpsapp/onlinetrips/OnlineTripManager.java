/*
 * Saves trips to the Welvavex Outdoors server and keeps phone storage in step with it, using REST
 * method objects whose listeners report success or failure. saveTrip, uploadMedia and
 * getMediaThumbnail block the calling thread on a per-call monitor until each listener notifies,
 * so their requests run one at a time; shareTrip, getTrip, deleteTrip and syncTrips only start a
 * request and report later through a CallbackHandler. syncTrips chains its steps through
 * listeners: fetch the server id list, prune local trips, upload through saveTrip, then download
 * and merge changed trips through GetTrip. One shared instance holds the progress flags (each
 * guarded by its own monitor), the failure slot of the current save and the pending getTrip
 * request.
 */
package com.welvavex.outdoors.gpsapp.onlinetrips;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.restapi.AddMedia;
import com.welvavex.outdoors.gpsapp.restapi.AddPoi;
import com.welvavex.outdoors.gpsapp.restapi.AddYoutubeMedia;
import com.welvavex.outdoors.gpsapp.restapi.DeleteTrip;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;
import com.welvavex.outdoors.gpsapp.restapi.GetTrip;
import com.welvavex.outdoors.gpsapp.restapi.GetTripListByDate;
import com.welvavex.outdoors.gpsapp.restapi.GetTripListIDs;
import com.welvavex.outdoors.gpsapp.restapi.SaveTrip;
import com.welvavex.outdoors.gpsapp.restapi.ShareTrip;
import com.welvavex.outdoors.gpsapp.restapi.ShareTripWithNetworks;

import java.util.Enumeration;
import java.util.Vector;

/**
 * OnlineTripManager class.
 * This class includes all methods for saving and getting trips from Welvavex Outdoors.
 * It will handle syncing between phone storage and Welvavex Outdoors.
 */
public class OnlineTripManager 
{
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; in uploadMedia a video goes to AddMedia only when its
     * size is below this and YouTube upload is off.
     */
    private static final long TEN_MB = 1024*1024*10;//maximum size that can be uploaded to Welvavex directly
    /**
     * Created on first getInstance call, or replaced through setInstance.
     */
    private static OnlineTripManager instance = null;
    /**
     * Most recent request started by getTrip(); cancelGettingTrip cancels it, and its listener
     * clears it only if it still points at the finished request.
     */
    private GetTrip getTrip;
	/**
	 * Result slot for saveTrip: REST listeners write the failure here from their callback, and the
	 * saving thread reads it after its wait returns; it is reset to null at the start and again
	 * after reporting.
	 */
	private Exception exceptionSavingTrip = null;
	/**
	 * Monitor guarding isSavingTrip, which stays true for the whole of a saveTrip call with a
	 * non-null trip.
	 */
	protected Object saveTripStatus = new Object();
	protected boolean isSavingTrip = false;
	/**
	 * Receives the final outcome of syncTrips, an Exception on failure or null on success; while
	 * null, results are only logged.
	 */
	protected CallbackHandler tripSynchandler;
	
	/**
	 * Monitor guarding isSyncing, which syncTrips sets at start and clears on each path that ends
	 * a sync.
	 */
	private Object syncStatus = new Object();
	private boolean isSyncing = false;
	
    /**
     * Returns the shared manager, building it on the first call unless setInstance already
     * supplied one.
     */
    public static OnlineTripManager getInstance()
    {
        if (instance == null)
        {
            instance = new OnlineTripManager();
        }
        
        return instance;
    }
    
    /**
     * Replaces the instance returned by getInstance; passing null makes the next getInstance build
     * a fresh one.
     */
    public static void setInstance(OnlineTripManager instance)
    {
    	OnlineTripManager.instance = instance;
    }
    
    /**
     * Save trip, its trip points and photos to server
     * @param callbackHandler -  the SaveTripListener the will receive app specific callbacks related to saving the trip to welvavex outdoors server.
     * @param trip - trip object
     * @param missingItemsOnly  if true, the trip itself is only sent to the server when it has no server id yet
     */
    public void saveTrip(final CallbackHandler callbackHandler, final Trip trip, final boolean missingItemsOnly)
    {
    	// Runs on the caller's thread: each REST call is started inside synchronized(lock) and
    	// followed by lock.wait(), so a listener on another thread can only notify once wait has
    	// released the monitor. For a non-null trip the handler is called once before this method
    	// returns, which is why uploadTrips can chain the next save from inside it. A null trip
    	// returns with no callback.
    	exceptionSavingTrip = null;
    	if (trip != null)
    	{
    		// Set before any network work and cleared at the end, so isSavingTrip() can report
    		// progress to another thread.
    		synchronized(saveTripStatus)
    		{
    			isSavingTrip = true;
    		}
    		
    		// A full save of a trip that already has a server id yields a second local copy: e.g.
    		// missingItemsOnly=false with serverId=42 gives duplicated=true, so the finally block
    		// stores the trip under a new local id instead of overwriting the existing record.
    		final boolean duplicated = !missingItemsOnly && trip.getServerId() != -1; 
    		    		
    		// One monitor per call, shared by every listener below so each wait is paired with the
    		// notify of the request just started.
    		final Object lock = new Object();
    		
    		try
        	{
        		// Used for the sharing requests after the save; a failure lands in
        		// exceptionSavingTrip, which the finally block reports.
        		RestAPISuccessFailureListener notificationListener = new RestAPISuccessFailureListener()
        		{
    				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
    				{
    					synchronized(lock)
    					{
    						lock.notify();
    					}
    				}
    				
    				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
    				{
    					exceptionSavingTrip = exception;
    					synchronized(lock)
    					{
    						lock.notify();
    					}
    				}
    			};
        		
    			// Flag 11 is cleared at the start of every attempt; uploadTrips queries trips on
    			// flags 0 and 11 with value 0.
    			trip.setFlag(11, false);
                
				// The trip record itself is sent when a full save is requested or when the trip
				// has no server id yet; with missingItemsOnly=true and an existing server id, only
				// media and sharing are redone.
				if (!missingItemsOnly || trip.getServerId() == -1)
				{
	    			//handle new trips
	        		RestAPISuccessFailureListener saveTripListner = new RestAPISuccessFailureListener()
	        		{
	    				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
	    				{
	    					synchronized(lock)
	    					{
	    						lock.notify();
	    					}
	    				}
	    				
	    				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
	    				{
	    					exceptionSavingTrip = exception;
	    					synchronized(lock)
	    					{
	    						lock.notify();
	    					}
	    				}
	    			};
	    			
	        		SaveTrip tripSave = new SaveTrip(saveTripListner, trip);
	        		
		    		// Waits until SaveTrip reports back; success is judged afterwards by the
		    		// server id, not by this listener.
		    		synchronized(lock)
					{
		    			tripSave.execute();
						lock.wait();
					}            		
				}
        		
        		// Media upload and sharing need a server id, so after a SaveTrip failure or when
        		// no id was assigned this block is skipped. uploadMedia waits for each point in
        		// turn, so sharing starts only after every media item has been tried; media
        		// failures are only logged there and never set exceptionSavingTrip.
        		if (trip.getServerId() != -1 && exceptionSavingTrip == null)
        		{
        			//sending poi items
        			//uploading media first. after media is uploaded, we will upload the poi
        			uploadMedia(trip.getPoints(), trip);
        			        			
        			synchronized(lock)
        			{
        				// Flags 6 or 4 select the networks share; otherwise flag 7 with flag 5
        				// clear selects the plain share; with neither, nothing is shared.
        				if (trip.getFlag(6) || trip.getFlag(4))
        				{
	        				//call shareTripWithNetworks
	        				ShareTripWithNetworks shareTripWithNetworks = new ShareTripWithNetworks(notificationListener, trip);
		        			shareTripWithNetworks.execute();
		        				
		        			lock.wait();
			        				
	
						}
						else if (!trip.getFlag(5) && trip.getFlag(7))
						{
							ShareTrip shareTrip = new ShareTrip(notificationListener, trip);
							shareTrip.execute();
							lock.wait();
						}
        			}
        		}
        	} catch (Exception e)
        	{
        		// Catches InterruptedException from wait and anything thrown while starting
        		// requests or in uploadMedia, so the finally block reports it like a listener
        		// failure.
        		exceptionSavingTrip = e;
        	}
    		finally
    		{
    			// One callback per call: the stored exception, an upload error when no server id
    			// exists, or success after storing the trip locally.
    			if (exceptionSavingTrip != null)
    			{
    				callbackHandler.callbackAction(exceptionSavingTrip, null);
    				// Cleared so a later call on the same instance does not see a stale failure.
    				exceptionSavingTrip = null;
    			} else
    			{
    				//if server id is -1 -> trip not saved to server
    				if (trip.getServerId() == -1)
    				{
    					// Reached when SaveTrip reported success yet left the server id at -1;
    					// this becomes a localized error_trip_upload failure.
    					WelvavexException exception = new WelvavexException(
    							ResourceManager.getString("error_trip_upload"));
    					callbackHandler.callbackAction(exception, null);
    				} else
    				{
    					//if it was saved successfully then store locally
    					if (duplicated)
    					{
    						// Setting it to -1 will make it a new trip id
    						trip.setId(-1); 
    					}
						// The local record is written only after the server work, so it carries
						// the server id and the revision increments made during media upload.
						TripManager.getInstance().saveTrip(trip);
						callbackHandler.callbackAction(null, null);
    				}
    			}
    		}
    		
    		synchronized(saveTripStatus)
    		{
    			isSavingTrip = false;
    		}
    	}
    }
    
    /**
     * check if the trip is being saved.
     * @return
     */
    public boolean isSavingTrip()
    {
    	// Read under the same monitor as the writes in saveTrip, so another thread sees the
    	// current value.
    	synchronized(saveTripStatus)
    	{
    		return isSavingTrip;
    	}
    }
    
    /**
     * upload media to server
     * @param pois - pois that may contain media
     */
    protected final void uploadMedia(final Vector pois, final Trip trip)
    {
    	// Media items are processed one at a time: the calling thread waits on this blocker until
    	// the last listener in that item's chain notifies. Each chain sends the media record and
    	// then the point record (AddMedia or AddYoutubeMedia, then AddPoi), and a failure at any
    	// step only logs and releases the wait.
    	final Object blocker = new Object();
		// Read once so every request in the loop targets the same server trip.
		final int serverTripId = trip.getServerId();
    	for (int i = 0; i < pois.size(); i++)
    	{
    		final PointOfInterest poi = (PointOfInterest)pois.elementAt(i);
    		final Media media = poi.getMedia();
    		// Points without media, or whose media has no dirty flags, are skipped; e.g. with
    		// three points where only the second has dirty media, one chain runs.
    		if (media == null || media.getDirtyFlags() == 0)
    		{
    			continue;
    		}
    		
    		// Anything that is not a video is uploaded directly; a video goes to YouTube when that
    		// option is on, or else directly only when it is under TEN_MB.
    		if (!Media.TYPE_VIDEO.equals(media.getType()))
    		{
    			RestAPISuccessFailureListener addMediaListener = new RestAPISuccessFailureListener()
    			{
    				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
    				{
    					// Each successful step bumps the trip revision, so a fully uploaded point
    					// raises it by 2 and one whose AddPoi fails raises it by 1.
    					trip.incrementRevisionNumByOne();
    					
	    				RestAPISuccessFailureListener addPoiListener = new RestAPISuccessFailureListener()
	    				{
	    					public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
	    					{
	    						trip.incrementRevisionNumByOne();
	    						
	    						poi.onUploadComplete();

								synchronized(blocker)
    	    					{
    	    						blocker.notify();
    	    					}
	    					}
	    					
	    					public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
	    					{
    	    					Debug.debugWrite("AOTM:: Exception uploading media poi to Welvavex: " + exception);
    	    					synchronized(blocker)
    	    					{
    	    						blocker.notify();
    	    					}
	    					}
	    				};
	    				
	    				// The point is sent with the media server id read now, after AddMedia
	    				// succeeded; the blocker is released only from the AddPoi listener, so the
	    				// wait covers both requests.
	    				AddPoi addPoi = new AddPoi(addPoiListener, poi, serverTripId, media.getServerId());
	    				addPoi.execute();
    				}
    				
    				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
    				{
    					// An AddMedia failure ends the chain without AddPoi, and onUploadComplete
    					// is not called for this point.
    					Debug.debugWrite("AOTM:: Exception uploading media to Welvavex: " + exception);
    					synchronized(blocker)
    					{
    						blocker.notify();
    					}
    				}
    			};
    			
    			AddMedia addMedia = new AddMedia(addMediaListener, media, serverTripId);
    			// Exceptions from execute or wait are swallowed, so one failed item never stops
    			// the loop or saveTrip.
    			try
    			{
    				synchronized(blocker)
        			{
    					addMedia.execute();
						blocker.wait();
        			}
    			}
    			catch(Exception e){}
    		}
    		else if (ConfigurationManager.uploadToYoutube.get())
    		{
				// Without YouTube credentials the video is skipped with a log line; no direct
				// Welvavex upload is tried instead.
				if (ConfigurationManager.youtubeUserName.isEmpty() || ConfigurationManager.youtubePassword.isEmpty())
				{
					Debug.debugWrite("AOTM:: YouTube username or password is not set");
				}
				else
				{
    				String utubeMediaID = media.getYouTubeMediaID();
    				// A stored YouTube id skips the platform upload, so a later pass re-sends only
    				// the Welvavex records.
    				if (utubeMediaID == null)
    				{
			    		try
			    		{
			        		String videoFilePath = Application.getPlatformProvider().getNativeFileName(media.getFilename());
			        		// Without a native file name the video is read from its own name, a path
			        		// or a content URI, as AddMedia does.
			        		if (videoFilePath == null)
			        		{
			        			videoFilePath = media.getFilename();
			        		}

			        		// The platform upload runs on this thread with the trip id, position,
			        		// name and description and returns the new YouTube id; an exception
			        		// leaves the id null, so the item is skipped after logging.
			        		utubeMediaID = Application.getPlatformProvider().uploadToYoutube(videoFilePath,
		    	    														 serverTripId,
		                    	                            				 poi.getLatitude(), poi.getLongitude(),
																			 poi.getName(), poi.getDescription());
			    		} catch (Exception e)
			    		{
							Debug.debugWrite("AOTM:: unable to create utubeMediaId: " + e);
			    		}
    				}

    				// The Welvavex records are written only when an id exists, whether stored
    				// earlier or just returned.
    				if (utubeMediaID != null)
    				{
		    			RestAPISuccessFailureListener addUTubeMediaListener = new RestAPISuccessFailureListener()
		    			{
		    				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
		    				{
		    					trip.incrementRevisionNumByOne();
		    					
			    				RestAPISuccessFailureListener addPointListener = new RestAPISuccessFailureListener()
			    				{
			    					public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
			    					{
			    						trip.incrementRevisionNumByOne();
			    						
			    						poi.onUploadComplete();
			    						
			        					synchronized(blocker)
		    	    					{
		    	    						blocker.notify();
		    	    					}
			    					}
			    					
			    					public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
			    					{
		    	    					Debug.debugWrite("AOTM:: Exception uploading utube video poi to Welvavex: " + exception);
		    	    					synchronized(blocker)
		    	    					{
		    	    						blocker.notify();
		    	    					}
			    					}
			    				};
			    				
			    				AddPoi addPoi = new AddPoi(addPointListener, poi, serverTripId, media.getServerId());
			    				addPoi.execute();
		    				}
		    				
		    				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
		    				{
		    					Debug.debugWrite("AOTM:: Exception uploading media to youtube: " + exception);
		    					synchronized(blocker)
		    					{
		    						blocker.notify();
		    					}
		    				}
		    			};
		    			
		    			// Stored on the media before AddYoutubeMedia, so a later pass reuses it
		    			// instead of uploading the video again even if the Welvavex requests below
		    			// fail.
		    			media.setYouTubeMediaID(utubeMediaID);
		    			
		    			AddYoutubeMedia addYoutubeMedia = new AddYoutubeMedia(addUTubeMediaListener, media, serverTripId, media.getYouTubeMediaID());
		    			try
		    			{
		    				synchronized(blocker)
		        			{
		    					addYoutubeMedia.execute();
		    					blocker.wait();
		        			}
		    			}
		    			catch(Exception e){}
    				}
				}
    		}
    		else if (media.getSize()<TEN_MB)
    		{
    			// Reached for videos when YouTube upload is off and the size is below 10,485,760
    			// bytes; e.g. a 12,582,912-byte video matches no branch and is left untouched.
    			RestAPISuccessFailureListener addMediaListener = new RestAPISuccessFailureListener()
    			{
    				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
    				{
    					trip.incrementRevisionNumByOne();
    					
	    				RestAPISuccessFailureListener addPoiListener = new RestAPISuccessFailureListener()
	    				{
	    					public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
	    					{
	    						trip.incrementRevisionNumByOne();
	    						
	    						poi.onUploadComplete();
	    						
	                			synchronized(blocker)
		    					{
		    						blocker.notify();
		    					}
	    					}
	    					
	    					public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
	    					{
		    					Debug.debugWrite("AOTM:: Exception uploading video poi to Welvavex: " + exception);
		    					synchronized(blocker)
		    					{
		    						blocker.notify();
		    					}
	    					}
	    				};
	    				
	    				AddPoi addPoi = new AddPoi(addPoiListener, poi, serverTripId, media.getServerId());
	    				addPoi.execute();
    				}
    				
    				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
    				{
    					Debug.debugWrite("AOTM:: Exception uploading video to Welvavex: " + exception);
    					synchronized(blocker)
    					{
    						blocker.notify();
    					}
    				}
    			};
    			
    			AddMedia addMedia = new AddMedia(addMediaListener, media, serverTripId);
    			try
    			{
    				synchronized(blocker)
        			{
    					addMedia.execute();
						blocker.wait();
        			}
    			}
    			catch(Exception e){}
    		}
    	}    	
    }
    
    /**
     * Share trip
     * @param callbackHandler -  the SaveTripListener the will receive app specific callbacks related to saving the trip to welvavex outdoors server.
     * @param trip - trip object
     */
    public void shareTrip(final CallbackHandler callbackHandler, final Trip trip)
    {
		// Unlike saveTrip this does not wait: the request is started, the method returns, and the
		// result arrives through this listener. On success the revision is bumped and the trip is
		// stored locally before the handler receives an empty string.
		RestAPISuccessFailureListener notificationListener = new RestAPISuccessFailureListener()
		{
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
			{
				trip.incrementRevisionNumByOne();
				
				TripManager.getInstance().saveTrip(trip);
				
				callbackHandler.callbackAction(null, "");
			}
			
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
			{
				callbackHandler.callbackAction(exception, null);
			}
		};
		
		try
		{
			// Same choice as in saveTrip for flags 6 and 4, but every other trip gets a plain
			// ShareTrip regardless of flags 5 and 7.
			if (trip.getFlag(6) || trip.getFlag(4))
			{
				//call shareTripWithNetworks
				ShareTripWithNetworks shareTripWithNetworks = new ShareTripWithNetworks(notificationListener, trip);
	    		shareTripWithNetworks.execute();
			}
			else
			{
		    	ShareTrip shareTrip = new ShareTrip(notificationListener, trip);
				shareTrip.execute();
			}
		} catch (Exception e)
		{
			// Only exceptions thrown while starting the request arrive here; later failures come
			// through the listener.
			callbackHandler.callbackAction(e, null);
		}
	}
    
    /**
     * Sync between phone storage and Welvavex Outdoors. 
     * Upon completion, will call tripSynchandler.callBackAction
     */
    public void syncTrips()
    {
    	// Runs as a chain of callbacks: fetch the server's trip ids, prune local trips, upload
    	// local trips, then pull server changes. isSyncing is cleared and tripSynchandler is told
    	// once on each ending path; the method itself returns right after starting the first
    	// request.
    	Debug.debugWrite("OTM:: Start syncing...");
    	
    	synchronized(syncStatus)
    	{
    		isSyncing = true;
    	}
    	
    	// A userId of -1 skips the ownership transfer below; the sync still runs.
    	int userId = (int)ConfigurationManager.userId.get();
    	if (userId != -1)
    	{
        	//convert all trips owned by anonymous to current user
        	int[] tripsOwnedByAnonymous = TripManager.getInstance().getTripIdsByFlags(new int[][] {{12, 1}});
        	Debug.debugWrite("OTM:: numAnonymousTrips= " + tripsOwnedByAnonymous.length);
        	for (int i = 0; i < tripsOwnedByAnonymous.length; i++)
        	{
        		// Trips matched by the {12, 1} flag query get the current user as server owner
        		// before anything is uploaded.
        		TripManager.getInstance().setServerOwnerIdByTripId(userId, tripsOwnedByAnonymous[i]);
        	}
    	}
    	
    	final RestAPISuccessFailureListener getTripListIDsListener = new RestAPISuccessFailureListener()
    	{
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
			{
				// A null list skips pruning, but the upload and update steps still run.
				Vector tripIds = ((GetTripListIDs)successfulMethod).getTripIds();
				if (tripIds != null)
				{
					Debug.debugWrite("OTM:: numOfIds= " + tripIds.size());
					// -1 is added to the kept ids so local trips without a server id, which carry
					// -1, survive the deletion of trips no longer on the server; e.g. server ids
					// [3, 9] become [3, 9, -1].
					tripIds.addElement(new Integer(-1));

					//Delete all non-owned or deleted trips
					TripManager.getInstance().deleteTripsExcludingServerIds(tripIds);
				}
				
				CallbackHandler uploadTripsListener = new CallbackHandler()
				{
					public boolean callbackAction(Object object, String str)
					{
						// An upload failure ends the sync here without pulling server changes.
						if (object instanceof Exception)
						{
			    			Debug.debugWrite("OTM:: Sync failed1: " + object.toString());
			    			
			    			synchronized(syncStatus)
			    	    	{
			    	    		isSyncing = false;
			    	    	}
							
							if (tripSynchandler != null)
				    		{
				    			tripSynchandler.callbackAction(object, null);
				    		}
						} else
						{
							// Called once updateTrips ends; it clears isSyncing before telling
							// tripSynchandler, so isSyncing() already reads false when the handler
							// runs.
							CallbackHandler updateTripsListener = new CallbackHandler()
							{
								public boolean callbackAction(Object object, String str)
								{
									synchronized(syncStatus)
							    	{
							    		isSyncing = false;
							    	}
						    		
						    		if (object instanceof Exception)
						    		{
						    			Debug.debugWrite("OTM:: Sync failed2: " + object.toString());
						    			if (tripSynchandler != null)
							    		{
							    			tripSynchandler.callbackAction(object, null);
							    		}
						    		} else
						    		{
						    			Debug.debugWrite("OTM:: All trips synced");
						    			if (tripSynchandler != null)
							    		{
							    			tripSynchandler.callbackAction(null, null);
							    		}
						    		}
						    		return true;
								}
							};
							
							updateTrips(updateTripsListener);
						}
						return true;
					}
				};
				
				uploadTrips(uploadTripsListener);
			}
			
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
			{
    			Debug.debugWrite("OTM:: Sync failed3: " + exception.toString());
    			synchronized(syncStatus)
	        	{
	        		isSyncing = false;
	        	}
    			if (tripSynchandler != null)
	    		{
	    			tripSynchandler.callbackAction(exception, null);
	    		}
			}
			
			// Uploads trips one by one through saveTrip with missingItemsOnly=true. Because
			// saveTrip calls its handler before returning, each next save starts inside the
			// previous one's callback, so the calls nest one level deeper per trip.
			private final void uploadTrips(final CallbackHandler uploadTripListener)
			{
				// Selects trips on flags 0 and 11, each paired with value 0, in the same row form
				// as the flag 12 query above.
				int[][] flag_value = {
 	                 			    {0, 0},
 	                 			    {11, 0},
 	                 			};
				
	            final int[] ids = TripManager.getInstance().getTripIdsByFlags(flag_value);
	            
	            Debug.debugWrite("OTM:: numTripsToUpload: " + ids.length);
	            
	    		if (ids.length > 0)
	    		{
	    			CallbackHandler saveTripListener = new CallbackHandler()
					{
						// Counts saves already started; ids[0] is started below, so it begins at
						// 1. E.g. ids {5, 8}: after trip 5 succeeds, index goes from 1 to 2 while
						// trip 8 starts; after trip 8, index 2 equals the length and the chain
						// reports success.
						int index = 1;
						public boolean callbackAction(Object object, String str)
						{
							// The first failing trip stops the chain, and the remaining trips are
							// not tried in this sync.
							if (object instanceof Exception)
							{
				    			Debug.debugWrite("OTM:: Error uploading trips: " + object.toString());
				    			uploadTripListener.callbackAction(object, null);
							} else
							{
								if (index < ids.length)
								{
									Trip trip = TripManager.getInstance().getFullTrip(ids[index]);
									index++;
									
									saveTrip(this, trip, true);
								} else
								{
									uploadTripListener.callbackAction(null, null);
								}
							}
							return true;
						}
					};
					
					Trip trip = TripManager.getInstance().getFullTrip(ids[0]);
					saveTrip(saveTripListener, trip, true);
	    		} else
	    		{
	    			// Nothing to upload, so the sync continues straight to the update step.
	    			uploadTripListener.callbackAction(null, null);
	    		}
			}
			
			// Asks the server for trips changed since the user's last synced date, stores trips
			// new to this device, and refreshes known ones one GetTrip at a time by reusing the
			// same listener for each request. The synchronized date from the response is saved in
			// the user profile only after the last trip is stored.
			private final void updateTrips(final CallbackHandler updateTripsListener)
			{
				RestAPISuccessFailureListener getTripListByDateListener = new RestAPISuccessFailureListener()
				{
					// Shared cursor: after the first loop it is repointed at tripsToUpdate and
					// advanced by the GetTrip listener to pick each next request.
					Enumeration en = null;
					public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
					{
						// Set as soon as the list arrives, before any trip is stored, so it moves
						// forward even if a later GetTrip fails.
						ConfigurationManager.lastSyncedDateTime.set(new DateTime().getTime());
						
						Vector tripList = ((GetTripListByDate)successfulMethod).getTripList();
						final int synchronizedDate = ((GetTripListByDate)successfulMethod).getSynchronizedDate();
						
						en = tripList.elements();
						final Vector tripsToUpdate = new Vector();
						while (en.hasMoreElements())
						{
							Trip trip = (Trip)en.nextElement();
							// Trips already stored locally by server id are refreshed below;
							// unknown ones are saved as received, with dirty flags cleared and
							// flags 10 and 0 set.
							if (TripManager.getInstance().exists(trip.getServerId()))
							{
								tripsToUpdate.addElement(trip);
							} else
							{
								trip.setDirtyFlags(0);
								trip.setFlag(10, true);
								trip.setFlag(0, true);
								
								TripManager.getInstance().saveTrip(trip);
							}
						}
						
						Debug.debugWrite("OTM:: tripsToUpdate: " + tripsToUpdate.size());
						Debug.debugWrite("OTM:: numNewTrips: " + (tripList.size() - tripsToUpdate.size()));
						
						en = tripsToUpdate.elements();
						// Starts the first GetTrip; its listener then fetches each following trip
						// itself until the cursor runs out.
						if (en.hasMoreElements())
			   			{
			   				final Trip trip = (Trip)en.nextElement();
			   				RestAPISuccessFailureListener getTripListener = new RestAPISuccessFailureListener()
			   				{
			    				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
			    				{
			    					Trip serverTrip = ((GetTrip)successfulMethod).getTrip();
			    					
			    					int localId = TripManager.getInstance().getTripLocalIdByServerId(serverTrip.getServerId());
			    					Trip localTrip = TripManager.getInstance().getFullTrip(localId);
			    					
			    					// The merged copy starts from the server version but keeps the
			    					// local flags, then turns flag 10 off and flag 0 on, whereas
			    					// trips first stored above get flag 10 on.
			    					Enumeration localPoiEn = localTrip.getPoints().elements();
			    					serverTrip.setDirtyFlags(0);
			    					serverTrip.setFlags(localTrip.getFlags());
			    					
									serverTrip.setFlag(10, false);
									serverTrip.setFlag(0, true);
									

			    					PointOfInterest localPoi;
			    					Enumeration serverPoiEn;
			    					PointOfInterest serverPoi;
			    					Media media;
			    					// Only local points with media carry over: a point with a
			    					// server id lends its media to the matching server point, and
			    					// one without is appended with its order set to the server
			    					// list size at that moment, e.g. orders 4 then 5 on a 4-point
			    					// trip. Local points without media are replaced by the
			    					// server's list.
			    					while (localPoiEn.hasMoreElements())
			    					{
			    						localPoi = (PointOfInterest)localPoiEn.nextElement();
			    						media = localPoi.getMedia();
			    						
			    						//only sync media for now
			    						if (media != null)
			    						{
			    							if (localPoi.getServerId() != -1)
			    							{
												serverPoiEn = serverTrip.getPoints().elements();
												//add media to poi
												while (serverPoiEn.hasMoreElements())
												{
													serverPoi = (PointOfInterest)serverPoiEn.nextElement();
													if (localPoi.getServerId() == serverPoi.getServerId())
													{
														serverPoi.setMedia(media);
														break;
													}
												}
											} else
											{
					    						//update local photo to poi list
				    							//fix POI order in trip
												localPoi.setOrderInTrip(serverTrip.getPoints().size());
												serverTrip.getPoints().addElement(localPoi);			    							
											}
			    						}
			    					}
			    					
			    					//remove old trip and save updated trip to disk
			    					TripManager.getInstance().deleteTrip(localId);
			    					// The old local record is deleted before the merged trip is
			    					// saved in its place.
			    					TripManager.getInstance().saveTrip(serverTrip);
			    					
			    					// The same listener object is handed to the next GetTrip, so
			    					// requests run strictly one after another.
			    					if (en.hasMoreElements())
				   					{
			    						Trip trip = (Trip)en.nextElement();
				   						GetTrip getTrip = new GetTrip(this, trip.getServerId());
				   						getTrip.execute();
				   					} else
				   					{
				   						// Saved with the server's synchronized date, from which
				   						// the next updateTrips builds its request date.
				   						UserProfileManager.getInstance().saveUserInfo(ConfigurationManager.username.get(), synchronizedDate);
				   						
				   						updateTripsListener.callbackAction(null, null);
				   					}
			    				}
			    				
			    				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
			    				{
			    					// A failure on any trip ends the update without saving the
			    					// synchronized date, so the next sync starts again from the
			    					// older date.
			    					updateTripsListener.callbackAction(exception, null);
			    				}
			    			};
			    			
			   				GetTrip getTrip = new GetTrip(getTripListener, trip.getServerId());
			   				getTrip.execute();
			   			} else
			   			{
			   				UserProfileManager.getInstance().saveUserInfo(ConfigurationManager.username.get(), synchronizedDate);
			   				
			   				updateTripsListener.callbackAction(null, null);
			   			}
					}
					
					public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
					{
						updateTripsListener.callbackAction(exception, null);
					}
				};
				
				// A null date is sent when the user has no stored profile or when the scaled value
				// is negative.
				String date = null;
				if (UserProfileManager.getInstance().exists(ConfigurationManager.userId.get()))
	    		{
					// The stored synced date is multiplied by 1000 before it is handed to
					// DateTime; e.g. a stored 5 gives 5000.
					long secondsSince1970 = UserProfileManager.getInstance().getSyncedDate(ConfigurationManager.userId.get())*1000L;
	    			if (secondsSince1970 >= 0)
	    			{
	    				date = new DateTime(secondsSince1970).getDateFormatString(true);
	    			}
	    		}
				
				GetTripListByDate getTripListByDate = new GetTripListByDate(getTripListByDateListener, date);
				getTripListByDate.execute();
			}
		};
		
		GetTripListIDs getTripListIDs = new GetTripListIDs(getTripListIDsListener);
		getTripListIDs.execute();
	}
    
    /**
     * return timestamp of last successful sync
     * @return
     */
    public long getLastSyncedDateTime()
	{
    	// Updated in updateTrips when the changed-trip list arrives, not when the whole sync
    	// succeeds.
    	return ConfigurationManager.lastSyncedDateTime.get();
	}
    
    public boolean isSyncing()
    {
    	synchronized(syncStatus)
    	{
    		return isSyncing;
    	}
    }
    
    /**
     * Register TripSyncListener.
     * @param tripSyncListener
     */
    public void registerTripSyncListener(CallbackHandler tripSyncListener)
    {
    	// Only one handler is kept; registering another replaces it, and null stops notifications.
    	tripSynchandler = tripSyncListener;
    }
    
    /**
     * Get trip from Welvavex Outdoors server
     * @param tripServerId - trip id on Welvavex Outdoors server
     * @param saveToPhoneStorage - if true, then the trip is synced with phone storage and returned to UI. If false, then just return the trip
     * @param originalTripLocalId - if not -1, then use the local id supplied
     */
    public void getTrip(final CallbackHandler callbackHandler, final int tripServerId, final boolean saveToPhoneStorage, final int originalTripLocalId)
    {
    	// Each call replaces the getTrip field, so cancelGettingTrip only reaches the latest
    	// request.
    	RestAPISuccessFailureListener getTripListener = new RestAPISuccessFailureListener()
		{
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
			{
				Trip trip = ((GetTrip)successfulMethod).getTrip();
                // A canceled request still reaches this success path; it reports null, null to the
                // handler instead of the trip.
                if (!successfulMethod.isCanceled())
                {
                    int localID = TripManager.getInstance().getTripLocalIdByServerId(tripServerId);
                    // When the trip already exists locally, its dirty and other flags are carried
                    // onto the server copy, so the returned trip keeps local state.
                    if (localID != -1)
                    {
                        Trip localTrip = TripManager.getInstance().getFullTrip(localID);
                        trip.setDirtyFlags(localTrip.getDirtyFlags());
                        trip.setFlags(localTrip.getFlags());
                    }
                    if (saveToPhoneStorage)
                    {
                        // Saving overrides the copied dirty flags to 0, turns flag 10 off and flag
                        // 0 on, and with an originalTripLocalId other than -1 writes the trip
                        // under that local id.
                        trip.setDirtyFlags(0);
                        trip.setFlag(10, false);
                        trip.setFlag(0, true);
                        if (originalTripLocalId != -1)
                        {
                            trip.setId(originalTripLocalId);
                        }
                        // getMediaThumbnail runs on this callback's thread and waits for each
                        // media item, so the handler receives the trip only after all thumbnail
                        // requests finish.
                        TripManager.getInstance().saveTrip(trip);
                        //get photo thumbnails from server
                        getMediaThumbnail(trip.getPoints());
                    }
                    if (callbackHandler != null)
                    {
                        callbackHandler.callbackAction(trip, null);
                    }
                } else
                {
                    if (callbackHandler != null)
                    {
                        callbackHandler.callbackAction(null, null);
                    }
                }
                // Cleared only if it still is this request, so a newer getTrip started meanwhile
                // keeps its cancel handle.
                if (getTrip == successfulMethod)
                {
                    getTrip = null;
                }
    		}

    		public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
			{
				// The else binds to the inner if: canceled failures report null, null, and both
				// are skipped when the handler is null.
				if (callbackHandler != null)
					if (!failedMethod.isCanceled())
					{
						callbackHandler.callbackAction(exception, null);
					} else
					{
						callbackHandler.callbackAction(null, null);
					}
				if (getTrip == failedMethod)
				{
					getTrip = null;
				}
			}
		};
		
		getTrip = new GetTrip(getTripListener, tripServerId);
		getTrip.execute();
    }
    
    public void cancelGettingTrip()
    {
    	// Does nothing when no request is pending.
    	if (getTrip != null)
    	{
    		getTrip.cancel();
    	}
    }
    
    /**
     * get photo location and thumbnails and store in phone storage
     * @param pois - vector of poi that contain photos
     */
    private void getMediaThumbnail(final Vector pois)
	{
    	// Fetches one 97x97 rendition for each point with media, waiting on this lock for each
    	// before the next, so downloads run one at a time and the method returns only after all
    	// have finished or failed.
    	final Object lock = new Object();
    	//get media thumbnail
    	PointOfInterest pointOfInterest;
    	for (int i = 0; i < pois.size(); i++)
		{
			pointOfInterest = (PointOfInterest)pois.elementAt(i);
			
			if (pointOfInterest.getMedia() != null)
			{
				final Media media = pointOfInterest.getMedia();
	    		final int poiId = pointOfInterest.getId();
	    		// The media is tied to the point's local id, which also keys the Android thumbnail
	    		// below.
	    		media.setPoiId(poiId);
				
				RestAPISuccessFailureListener getMediaListener = new RestAPISuccessFailureListener()
				{
					public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
					{
						byte[] data = ((GetMedia)successfulMethod).getData();
						// A null payload stores nothing but still releases the wait below.
						if (data != null)
						{
							try
							{
								// On Android only photos are written as 97x97 thumbnails, and each
								// media's file name is cleared; elsewhere a video records its
								// server id as file name, and other media are stored as a record
								// whose id becomes the file name.
								if (ConfigurationManager.isAndroid.get())
								{
									if (Media.TYPE_PHOTO.equals(media.getType()))
							    	{
										TripManager.getInstance().saveThumbnail(data, poiId, 97, 97);
							    	} 
									media.setFilename(null);
								} else
								{
									try
									{
										if (Media.TYPE_VIDEO.equals(media.getType()))
								    	{
								    		media.setFilename(media.getServerId() + "");
								    	} else
								    	{
								    		// Opened with create set to true and closed in the
								    		// finally block even when addRecord throws.
								    		RecordStore rs = Application.getPlatformProvider().openRecordStore("TOUT_MEDIA_STORE", true);
								    		try
								    		{
								    			int recId = rs.addRecord(data, 0, data.length);
								    			media.setFilename(String.valueOf(recId));
								    		} finally
								    		{
								    			rs.closeRecordStore();
								    		}
								    	}
									} catch (RecordStoreException e)
									{
										Debug.debugWrite("GetMedia not saving mediaFile for id" + media.getServerId() +
												" media.getFileName()" + media.getFilename());
									}
								}
							}finally
							{
								//always clear the data so no memory leak
								((GetMedia)successfulMethod).clearData();
								//clean up
								System.gc();
							}
						}
						
						synchronized(lock)
				    	{
							lock.notify();
				    	}
					}
					
					public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
					{
						synchronized(lock)
				    	{
							lock.notify();
				    	}
					}
				};
				
				GetMedia getMedia = new GetMedia(getMediaListener, media, "Size97x97");
				synchronized(lock)
		    	{
					try
					{
						getMedia.execute();
						lock.wait();
					} catch (Exception e){}
		    	}
			}
		}
    	//end get media thumbnail
	}
    
    
    /**
     * delete trip on welvavex outdoors server
     * @param callbackHandler
     * @param tripServerId - server id of trip
     */
    public void deleteTrip(final CallbackHandler callbackHandler, int tripServerId)
    {
		// Only the server copy is removed; no local trip is touched, and the handler may be null.
		RestAPISuccessFailureListener deleteTripListener = new RestAPISuccessFailureListener()
		{
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) 
			{
				if (callbackHandler != null)
				{
					callbackHandler.callbackAction(null, null);
				}
			}
			
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception)
			{
				if (callbackHandler != null)
				{
					callbackHandler.callbackAction(exception, null);
				}
			}
		};
		
		DeleteTrip deleteTrip = new DeleteTrip(deleteTripListener, tripServerId);
		deleteTrip.execute();
    }
}
