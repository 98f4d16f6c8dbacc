/*
 * Shows the current user's trips for the application's current activity in a list, from a SQLite
 * cursor limited to a time interval, with a "no trips" message when the cursor is empty. Each row
 * shows the name, date, distance and time, plus a sync-status icon when a user is logged in.
 * Tapping a row opens the trip review, downloading the full trip first when needed. The row's
 * quick-action button opens a popup bar for sharing, posting to Twitter or Facebook, editing,
 * deleting and uploading. All of this shares myTripsCursor, the trip field and a UI-thread handler
 * whose messages reload the list and close progressBar. onFinishInflate must run before
 * setupListView or refreshTripList, because they use the views and handler it sets up.
 */
package com.welvavex.allsport.activitycenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.allsport.AllSportApplication;
import com.welvavex.allsport.AllSportView;
import com.welvavex.allsport.TripReviewActivity;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.dialogs.LoginRequiredDialog;
import com.welvavex.mobile.android.dialogs.TripEditDialog;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.gpsapp.android.GpsAppActivities;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lists the user's trips of the current activity within a time interval.
 */
public class SimpleTripListView extends AllSportView {

	/**
	 * Cast to Activity when opening trips, querying and deleting, so the view must be created with
	 * an Activity context.
	 */
	protected Context context;
	/**
	 * Shared dialog that action handlers show and that any handler message dismisses, so each
	 * sendEmptyMessage(0) both reloads the list and closes it.
	 */
	protected ProgressDialog progressBar;
	protected ListView tripListView;
	protected TextView noTripsView;
	/**
	 * Created in onFinishInflate; background callbacks post dialog and list updates through it.
	 */
	protected Handler handler;
	/**
	 * Replaced on every refresh; adapter rows and launchTripView both index it by list position,
	 * so a row's position must match its cursor row.
	 */
	protected Cursor myTripsCursor;
	/**
	 * Set each time the popup bar is built and read later by that bar's action callbacks.
	 */
	protected Trip trip;
	/**
	 * Looked up only while null, so the activity found on the first refresh stays in use for later
	 * queries.
	 */
	protected GpsAppActivities activity;
	/**
	 * User id of the most recent query, narrowed to int when it is passed to the trip manager.
	 */
	protected long lastUserId;
	/**
	 * With the default end of Long.MAX_VALUE, the interval covers every timestamp until
	 * setInterval narrows it.
	 */
	private long startTime = 0;
	private long endTime = Long.MAX_VALUE;
	/**
	 * Decides whether rows show status icons and whether actions first ask the user to log in.
	 */
	LoginManager loginManager;

	public SimpleTripListView(Context context) {
		super(context);
		this.context = context;
		loginManager = getAllSportApplication().getLoginManager();
	}

	/**
	 * Used when the view is inflated from a layout; the child views are wired later in
	 * onFinishInflate.
	 */
	public SimpleTripListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		loginManager = getAllSportApplication().getLoginManager();
	}

	@Override
	protected void onFinishInflate() {
		// Child views can be found only after inflation, which is why these lookups happen here
		// and not in the constructors.
		tripListView = (ListView) findViewById(R.id.TripList);
		progressBar = new ProgressDialog(context,
				R.style.DefaultProgressDialogTheme);
		progressBar.setTitle(R.string.please_wait);
		noTripsView = (TextView) findViewById(R.id.no_trips);
		noTripsView.setVisibility(View.GONE);

		// Ignores the message contents: any message, for example the empty one sent after a share
		// completes, requeries the list and closes progressBar.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// reload the list and hide the progress bar
				setupListView();
				progressBar.dismiss();
			}
		};

		// Don't show the progress bar at first. This will be shown
		// as needed
		progressBar.dismiss();

		super.onFinishInflate();
	}

	/**
	 * Opens the trip at the given list position in the trip review,
	 * downloading the full trip first if only its summary is stored locally.
	 */
	private void launchTripView(final int position) {
		// A dialog of its own rather than progressBar, so that cancelling it can flag this launch
		// and later abort the download.
		final ProgressDialog progressDialog = new ProgressDialog(context,
				R.style.DefaultProgressDialogTheme);
		progressDialog.setMessage(getString(R.string.action_loading));
		progressDialog.setCancelable(true);
		// Atomic because the cancel listener sets it on the UI thread while the worker thread and
		// the download callback read it.
		final AtomicBoolean canceled = new AtomicBoolean(false);
		// This first listener only records the cancel; it is replaced once a download starts, so
		// that cancelling also stops the fetch.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				canceled.set(true);
				progressDialog.dismiss();
			}
		});
		progressDialog.show();
		// The database lookup and any download run off the UI thread. All dialog changes are
		// posted back through handler.
		// Reads the trip id at the clicked row from the list's current cursor on the UI thread.
		myTripsCursor.moveToPosition(position);
		// The id is captured as a final value so the worker thread never reads the shared cursor,
		// which a refresh may close and replace.
		final int tripId = myTripsCursor
				.getInt(myTripsCursor.getColumnIndex("_id"));
		new Thread() {
			@Override
			public void run() {

				final AllSportApplication allSportApplication = (AllSportApplication) ((Activity) context)
							.getApplication();
				// A null result leaves the review unopened and only closes the loading dialog.
				Trip trip = TripManager.getInstance().getFullTrip(tripId);

				if (trip != null) {
					// if only the summary of the trip is stored locally then
					// fetch the full trip from the server
					if (trip.getFlag(10)) {
						// Check if the trip is in synchronization
						if (OnlineTripManager.getInstance().isSyncing()) {
							// While a sync runs, no download is attempted: the dialog is closed
							// and a toast asks the user to wait.
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
								}
							});
							displaySyncInProgressAlert();
						} else {
							// Invoked when the download finishes. Only the dialog changes are
							// posted to the handler; the review activity is started directly from
							// the callback.
							CallbackHandler getTripCallbackHandler = new CallbackHandler() {
								@Override
								public boolean callbackAction(final Object value,
										String type) {
									// A Trip value opens the review unless the user cancelled. A
									// WelvavexException shows its message. Any other value just
									// closes the dialog.
									if (value instanceof Trip) {
										if (!canceled.get()) {
											allSportApplication
													.setCurrentTrip((Trip) value);
											allSportApplication
													.setActivityRecorder(null);
											Intent intent = new Intent(
													getBaseActivity(),
													TripReviewActivity.class);
											getBaseActivity().startActivity(
													intent);
										}
										handler.post(new Runnable() {
											@Override
											public void run() {
												progressDialog.dismiss();
											}
										});
									} else if (value instanceof WelvavexException) {
										((WelvavexException) value)
												.printStackTrace();
										handler.post(new Runnable() {
											@Override
											public void run() {
												progressDialog.dismiss();
												showDialog(
														getString(R.string.error),
														((WelvavexException) value)
																.getMessage());
											}
										});
									} else {
										handler.post(new Runnable() {
											@Override
											public void run() {
												progressDialog.dismiss();
											}
										});
									}

									return true;
								}
							};
							// Posted, so it may run after getTrip has already started. It swaps in
							// a cancel listener that also calls cancelGettingTrip and relabels the
							// dialog as downloading.
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressDialog
											.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(
														DialogInterface dialog) {
													progressDialog.dismiss();
													OnlineTripManager
															.getInstance()
															.cancelGettingTrip();
													canceled.set(true);
												}
											});
									progressDialog
											.setMessage(getString(R.string.action_downloading));
								}
							});

							OnlineTripManager.getInstance().getTrip(
									getTripCallbackHandler, trip.getServerId(),
									true, -1);
						}

					} else {
						// A trip stored in full opens at once with the same steps as the download
						// path, unless the user has already cancelled.
						if (!canceled.get()) {
							allSportApplication.setCurrentTrip(trip);
							allSportApplication.setActivityRecorder(null);
							Intent intent = new Intent(getBaseActivity(),
									TripReviewActivity.class);
							getBaseActivity().startActivity(intent);
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
							}
						});
					}
				} else {
					// Reached when no trip was found for the id.
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Displays an alert telling the user to wait for the synchronization to
	 * finish
	 */
	private void displaySyncInProgressAlert() {
		// Posted rather than shown directly, so it can be called from the worker thread in
		// launchTripView as well as from UI callbacks.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.sync_notification_wait,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Sets the time period for which trips are displayed.
	 *
	 * @param startTime
	 *            the start of the time period in milliseconds.
	 * @param endTime
	 *            the end of the time period in milliseconds.
	 */
	public void setInterval(long startTime, long endTime) {
		// Nothing is requeried here; the new bounds apply at the next refreshTripList, run by
		// setupListView or onResume.
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Requeries first, then builds a new adapter on the fresh cursor each time. getView binds
	 * every field itself so distance, time and date are formatted, rather than relying on the
	 * column-to-view mapping.
	 */
	public void setupListView() {
		refreshTripList();

		SimpleCursorAdapter tripAdapter = new SimpleCursorAdapter(context,
				R.layout.list_item_mytrip, myTripsCursor, new String[] {
						"name", "timestamp",
						"total_distance", "total_time" }, new int[] {
						R.id.NameView, R.id.DateView, R.id.DetailView1,
						R.id.DetailView2 }) {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = convertView;

				// A new formatter is created for each row that is bound.
				UnitFormatter unitFormatter = new UnitFormatter();

				// A recycled row view is reused when one is passed in; a new one is inflated only
				// otherwise.
				if (view == null) {
					view = ((LayoutInflater) getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.list_item_mytrip, null);
				}

				// Positions the shared cursor on this row before every column read below.
				myTripsCursor.moveToPosition(position);
				final int tripId = myTripsCursor.getInt(myTripsCursor
						.getColumnIndex("_id"));

				((TextView) view.findViewById(R.id.NameView)).setText(myTripsCursor.getString(myTripsCursor
								.getColumnIndex("name")));

				// The timestamp column becomes a DateTime, and only its date part is shown.
				DateTime startDate = new DateTime(myTripsCursor.getLong(myTripsCursor
								.getColumnIndex("timestamp")));
				((TextView) view.findViewById(R.id.DateView)).setText(startDate.getDateOnlyString());

				((TextView) view.findViewById(R.id.DetailView1))
						.setText(unitFormatter
								.getDistanceValue(myTripsCursor
										.getLong(myTripsCursor
												.getColumnIndex("total_distance"))));
				((TextView) view.findViewById(R.id.DetailView2))
						.setText(unitFormatter.getTimeValue(myTripsCursor
								.getLong(myTripsCursor
										.getColumnIndex("total_time"))));

				// Icons are set only for logged-in users. Flag 10 selects the headers icon;
				// otherwise isDirty picks the dirty or ok icon.
				if (loginManager.isUserLoggedIn()) {
					ImageView downloadedStatusIcon = (ImageView) view
							.findViewById(R.id.list_item_fully_saved_status_icon);

					Flags f = new Flags((myTripsCursor.getInt(myTripsCursor
							.getColumnIndex("flags"))));

					if (f.getFlag(10)) {
						downloadedStatusIcon
								.setImageResource(R.drawable.trip_sync_icon_headers);
					} else {
						// One extra database lookup for each bound row whose flag 10 is clear.
						if (((SQLiteTripManager) TripManager.getInstance())
								.isDirty(tripId)) {
							downloadedStatusIcon
									.setImageResource(R.drawable.trip_sync_icon_dirty);
						} else {
							downloadedStatusIcon
									.setImageResource(R.drawable.trip_sync_icon_ok);
						}
					}

					downloadedStatusIcon.setVisibility(View.VISIBLE);
				}

				ImageButton btn = (ImageButton) view
						.findViewById(R.id.QuickActionButton);
				// The button keeps the tripId from the binding, so the popup bar acts on this
				// row's trip.
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showActionBar(v, tripId);
					}
				});

				// Passes the position, not the id; launchTripView reads the id from the cursor
				// again at click time.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchTripView(position);
					}

				});
				return view;
			}

		};

		tripListView.setAdapter(tripAdapter);

	}

	@Override
	public void onResume() {
		// Requeries on every resume, so trips changed in other screens show up when the user comes
		// back.
		super.onResume();
		setupListView();
	}

	@Override
	public void onDestroy() {
		// Null only when the list was never set up.
		if (myTripsCursor != null) {
			myTripsCursor.close();
		}
		super.onDestroy();
	}

	/**
	 * Refreshes the list of my trips.
	 */
	public void refreshTripList() {
		// Check if activity is null
		if (activity == null) {
			// Resolved from the application only while the field is null.
			activity = ((AllSportApplication) ((Activity) context)
					.getApplication()).getCurrentActivity();
		}

		// Check if myTripsCursor is null
		if (myTripsCursor == null) {
			// The user id is read again on every query, so a login or logout changes which trips
			// the next refresh returns.
			lastUserId = ConfigurationManager.userId.get();
			myTripsCursor = ((SQLiteTripManager) TripManager.getInstance())
					.getAllTripsBetweenInterval(activity.getId(),
							(int) lastUserId, startTime, endTime);

			// On the first call from setupListView there is no adapter yet; the new adapter then
			// receives this cursor directly.
			if (tripListView != null && tripListView.getAdapter() != null) {
				((SimpleCursorAdapter) tripListView.getAdapter())
						.changeCursor(myTripsCursor);
			}
		} else {
			// The old cursor is closed before it is replaced.
			myTripsCursor.close();
			lastUserId = ConfigurationManager.userId.get();
			myTripsCursor = ((SQLiteTripManager) TripManager.getInstance())
					.getAllTripsBetweenInterval(activity.getId(),
							(int) lastUserId, startTime, endTime);

			if (tripListView != null && tripListView.getAdapter() != null) {
				((SimpleCursorAdapter) tripListView.getAdapter())
						.changeCursor(myTripsCursor);
			}
		}

		// For example, an interval that contains no trips gives a count of 0, which shows the
		// message and leaves the list empty.
		noTripsView.setVisibility(myTripsCursor.getCount() == 0 ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Populates the action bar
	 *
	 * @param actionBar
	 *            the action bar to populate
	 * @param tripId
	 *            The id of selected trip
	 */
	protected void addActionItems(final PopupActionBar actionBar,
			final int tripId) {
		// Apart from the share's save callbacks, every action below reads the shared trip field
		// rather than a local copy. Each time the
		// bar is shown this field is replaced, so a pending login or dialog callback acts on the
		// trip most recently loaded here, not necessarily on the one it was built for.
		trip = ((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(
				tripId, true, false);
		// Reused to pick the icon for the share, Twitter and Facebook items in turn.
		int iconId;

		// Flag 5 picks the sharing icon here, and later picks the share or unshare toast in
		// shareTrip.
		if (trip.getFlag(5)) {
			iconId = R.drawable.icon_sharing_on;
		} else {
			iconId = R.drawable.icon_sharing_off;
		}

		// The bar is dismissed first. A logged-out user logs in and then the trip is saved and
		// synced before sharing; a logged-in user saves first only when the trip has no server id.
		ActionBarItem shareItem = new ActionBarItem(iconId,
				getString(R.string.action_share), new ActionBarItem.ItemAction() {
					@Override
					public void action(final PopupActionBar actionBar) {

						actionBar.dismiss();

						if (!loginManager.isUserLoggedIn()) {
							LoginRequiredDialog loginRequiredDialog = new LoginRequiredDialog(context, loginManager,
									new LoginManager.LoginListener() {

										@Override
										public void onLoginFailed(String errorMsg) {
										}

										@Override
										public void onLogin() {
											// After login this path always saves and syncs before
											// sharing, even when the trip already has a server id.
											progressBar.show();
											// Captured now, so the sync callback shares the trip
											// loaded for this bar even if a later bar replaces the
											// field.
											final Trip tripToShare = trip;
											trip.setFlag(11, false);
											((AndroidOnlineTripManager) OnlineTripManager.getInstance()).saveAndSync(trip, new CallbackHandler() {
												@Override
												public boolean callbackAction(final Object value, String message) {
													// On failure progressBar is closed here. On success
													// it stays up until shareTrip's callback sends the
													// handler message.
													if (value instanceof Exception) {
														((Exception) value).printStackTrace();
														handler.post(new Runnable() {
															public void run() {
																progressBar.dismiss();
																showDialog(getString(R.string.share_failed),
																		((Exception) value).getMessage());
															}
														});
													} else {
														shareTrip(tripToShare);
													}
													return true;
												}
											});
										}

									});

							loginRequiredDialog.show();
						} else {
							progressBar.show();
							final Trip tripToShare = trip;
							// A server id of -1 marks a trip not yet stored online, as the check
							// on the next lines shows.
							if (trip.getServerId() == -1) {
								/*
								The trip hasn't been saved online yet,
								so save it before sharing.
								 */
								trip.setFlag(11, false);
								((AndroidOnlineTripManager) OnlineTripManager
										.getInstance()).saveAndSync(trip,
										new CallbackHandler() {
											@Override
											public boolean callbackAction(
													final Object value, String message) {
												if (value instanceof Exception) {
													((Exception) value).printStackTrace();
													handler.post(new Runnable() {
														public void run() {
															progressBar.dismiss();
															showDialog(
																	getString(R.string.share_failed),
																	((Exception) value).getMessage());
														}
													});
												} else {
													shareTrip(tripToShare);
												}
												return true;
											}
										}
								);
							} else {
								shareTrip(trip);
							}
						}

					}
				});

		actionBar.addActionItem(shareItem);

		// Four icon variants come from flag 3 and whether Twitter is set up; for example, flag 3
		// set with Twitter not set up gives the checked-disabled icon.
		if (trip.getFlag(3)) {
			if (ConfigurationManager.twitterSetup.get()) {
				iconId = R.drawable.icon_twitter_checked;
			} else {
				iconId = R.drawable.icon_twitter_checked_disabled;
			}
		} else {
			if (ConfigurationManager.twitterSetup.get()) {
				iconId = R.drawable.icon_twitter_unchecked;
			} else {
				iconId = R.drawable.icon_twitter_unchecked_disabled;
			}
		}

		// The item stays active when Twitter is not set up; shareTripWithTwitter reports that case
		// with an error dialog.
		ActionBarItem twitterItem = new ActionBarItem(iconId,
				getString(R.string.twitter), new ActionBarItem.ItemAction() {
					@Override
					public void action(PopupActionBar actionBar) {
						actionBar.dismiss();

						if (!loginManager.isUserLoggedIn()) {
							LoginRequiredDialog loginRequiredDialog = new LoginRequiredDialog(
									context,
									loginManager,
									new LoginManager.LoginListener() {

										@Override
										public void onLoginFailed(
												String errorMsg) {
										}

										@Override
										public void onLogin() {
											shareTripWithTwitter(trip);
										}

									});

							loginRequiredDialog.show();
						} else {
							shareTripWithTwitter(trip);
						}
					}
				});

		actionBar.addActionItem(twitterItem);

		// Same four-way icon choice as for Twitter, using flag 13 and the Facebook setup flag.
		if (trip.getFlag(13)) {
			if (ConfigurationManager.facebookSetup.get()) {
				iconId = R.drawable.icon_facebook_checked;
			} else {
				iconId = R.drawable.icon_facebook_checked_disabled;
			}
		} else {
			if (ConfigurationManager.facebookSetup.get()) {
				iconId = R.drawable.icon_facebook_unchecked;
			} else {
				iconId = R.drawable.icon_facebook_unchecked_disabled;
			}
		}

		ActionBarItem facebookItem = new ActionBarItem(iconId,
				getString(R.string.facebook), new ActionBarItem.ItemAction() {
					@Override
					public void action(PopupActionBar actionBar) {
						actionBar.dismiss();

						if (!loginManager.isUserLoggedIn()) {
							LoginRequiredDialog loginRequiredDialog = new LoginRequiredDialog(
									context,
									loginManager,
									new LoginManager.LoginListener() {

										@Override
										public void onLoginFailed(
												String errorMsg) {
										}

										@Override
										public void onLogin() {
											shareTripWithFacebook(trip);
										}

									});

							loginRequiredDialog.show();
						} else {
							shareTripWithFacebook(trip);
						}
					}
				});

		actionBar.addActionItem(facebookItem);

		// While a sync runs, only a toast is shown and the bar stays open; otherwise the bar is
		// dismissed after the edit dialog appears.
		ActionBarItem editItem = new ActionBarItem(R.drawable.icon_edit,
				getString(R.string.action_edit), new ActionBarItem.ItemAction() {
					@Override
					public void action(PopupActionBar actionBar) {
						// Check if the trip is in synchronization
						if (OnlineTripManager.getInstance().isSyncing()) {
							displaySyncInProgressAlert();
						} else {
							final TripEditDialog editDialog = new TripEditDialog(
									context, trip);

							editDialog
									.setButtonListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											// Both edits are applied to the shared trip field
											// before it is written back.
											trip.setName(editDialog.getName(),
													true);
											trip.setDescription(
													editDialog.getDescription(),
													true);
											editDialog.dismiss();

											// Closed again by the handler message sent at the end
											// of this listener.
											progressBar.show();

											((SQLiteTripManager) TripManager
													.getInstance()).updateTrip(
													trip, true);
											((SQLiteTripManager) TripManager
													.getInstance())
													.updateTripRevisionNum(
															trip.getId(),
															trip.getRevisionNumber());

											// Only trips that already have a server id are synced;
											// a local-only trip is just saved locally.
											if (trip.getServerId() != -1) {
												(((AndroidOnlineTripManager) OnlineTripManager
														.getInstance()))
														.saveAndSync(trip, null);

											}

											// Runs after the local update and revision writes, so
											// the reloaded list already shows the new name.
											handler.sendEmptyMessage(0);
										}
									});

							editDialog.show();
							actionBar.dismiss();
						}
					}
				});

		actionBar.addActionItem(editItem);

		// A confirmation dialog comes first; the popup bar stays open until the user confirms.
		ActionBarItem deleteItem = new ActionBarItem(R.drawable.icon_delete,
				getString(R.string.action_delete), new ActionBarItem.ItemAction() {
					@Override
					public void action(final PopupActionBar actionBar) {
						// Check if the trip is in synchronization
						if (OnlineTripManager.getInstance().isSyncing()) {
							displaySyncInProgressAlert();
						} else {
							new AlertDialog.Builder(getBaseActivity())
									.setMessage(
											getString(R.string.action_confirm_deletion))
									.setPositiveButton(
											getString(R.string.action_delete),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Dismissed only on confirmation, so choosing cancel
													// leaves the bar showing.
													actionBar.dismiss();

													progressBar.show();

													// Delete local trip if not
													// synced to online db
													if (((SQLiteTripManager) TripManager
															.getInstance())
															.getTripServerIdByLocalId(tripId) == -1) {
														((SQLiteTripManager) TripManager
																.getInstance())
																.deleteTrip(
																		tripId,
																		(Activity) context);
														// A trip with no server id is removed from the local
														// database at once, and the list is reloaded.
														handler.sendEmptyMessage(0);
													} else {
														// Mark the trip for deletion
														// and sync it
														Trip trip = ((SQLiteTripManager) TripManager
																.getInstance())
																.retrieveTrip(
																		tripId,
																		true,
																		false);
														// A trip that exists online is kept locally, marked
														// for deletion, saved with its revision and synced,
														// so the server copy is removed too.
														trip.setToDelete(true);
														((SQLiteTripManager) TripManager
																.getInstance())
																.updateTrip(
																		trip,
																		true);
														((SQLiteTripManager) TripManager
																.getInstance())
																.updateTripRevisionNum(
																		trip.getId(),
																		trip.getRevisionNumber());

														(((AndroidOnlineTripManager) OnlineTripManager
																.getInstance()))
																.saveAndSync(
																		trip,
																		null);

														// The reloaded list comes from the local database,
														// and the query decides whether a trip marked for
														// deletion is still listed.
														handler.sendEmptyMessage(0);
													}
												}
											})
									.setNegativeButton(
											getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													// Do nothing, click will
													// dismiss the dialog
												}
											}).show();
						}
					}
				});

		actionBar.addActionItem(deleteItem);

		String uploadText;
		int uploadIcon;

		// The label reads reupload when flag 0 is set or the trip has a server id; for example,
		// server id 42 with flag 0 clear still gives reupload.
		if (trip.getFlag(0)
				|| (trip.getServerId() != -1)) {
			uploadText = getString(R.string.action_reupload);
		} else {
			uploadText = getString(R.string.action_upload);
		}

		// The disabled icon is only a hint; the click is still handled, and the action then
		// refuses with a toast.
		if (trip.getFlag(10)) {
			uploadIcon = R.drawable.icon_upload_disabled;
		} else {
			uploadIcon = R.drawable.icon_upload;
		}

		ActionBarItem uploadItem = new ActionBarItem(uploadIcon, uploadText,
				new ActionBarItem.ItemAction() {
					@Override
					public void action(PopupActionBar actionBar) {
						// Dismiss this first
						actionBar.dismiss();
						// The bar's trip field is checked at click time, while the upload itself
						// goes by the tripId captured when the bar was built.
						if (trip.getFlag(10)) {
							Toast.makeText(context,
									getString(R.string.error_partial_trip_upload),
									Toast.LENGTH_LONG).show();
						} else {
							// If the user is not logged in then present an
							// option to login, otherwise just upload the trip
							if (!getAllSportApplication().getLoginManager()
									.isUserLoggedIn()) {
								// After a successful login the upload proceeds automatically; a
								// failed login does nothing.
								LoginRequiredDialog loginRequiredDialog = new LoginRequiredDialog(
										context,
										loginManager,
										new LoginManager.LoginListener() {

											@Override
											public void onLoginFailed(
													String errorMsg) {
											}

											@Override
											public void onLogin() {

												uploadTrip(tripId);
											}

										});

								loginRequiredDialog.show();
							} else {
								uploadTrip(tripId);
							}
						}
					}
				});

		actionBar.addActionItem(uploadItem);
	}

	/**
	 * Upload trip to server
	 *
	 * @param tripId
	 *            The id of trip to upload
	 */
	private void uploadTrip(final int tripId) {
		// Uploads are refused with a toast while a sync is running.
		if (OnlineTripManager.getInstance().isSyncing()) {
			displaySyncInProgressAlert();
		} else {
			final ProgressDialog dialog = new ProgressDialog(context,
					R.style.DefaultProgressDialogTheme);
			dialog.setMessage(getString(R.string.action_uploading));
			dialog.show();
			// Loaded again from the database by id, so the upload uses the stored trip and not the
			// popup bar's copy.
			final Trip trip = ((SQLiteTripManager) TripManager.getInstance())
					.retrieveTrip(tripId, false, false);

			// Closes its own dialog directly from the callback. On error a dialog is posted; on
			// success the list is refreshed through a post, which leaves progressBar alone.
			final CallbackHandler callbackHandler = new CallbackHandler() {

				@Override
				public boolean callbackAction(final Object value, String extra) {
					Debug.debugWrite("action_upload callbackAction message="
							+ extra);

					if (dialog.isShowing()) {
						dialog.dismiss();
					}

					if (value instanceof Exception) {
						((Exception) value).printStackTrace();
						handler.post(new Runnable() {
							public void run() {
								showDialog(getString(R.string.error),
										((Exception) value).getMessage());
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								refreshTripList();
							}
						});
					}
					return true;
				}
			};

			// saveAndSync runs on a new thread, and its result arrives through the callback above.
			new Thread() {
				@Override
				public void run() {
					((AndroidOnlineTripManager) OnlineTripManager.getInstance())
							.saveAndSync(trip, callbackHandler);
				}
			}.start();
		}
	}

	/**
	 * Shares a trip.
	 *
	 * @param tripToShare
	 *            the trip to be shared.
	 */
	private void shareTrip(final Trip tripToShare) {
		// Flag 7 is set to the opposite of flag 5; for example, with flag 5 set, flag 7 becomes
		// false.
		tripToShare.setFlag(7,
				!tripToShare.getFlag(5));
		// Clears flags 6 and 4, which the Facebook and Twitter paths set to true before their own
		// shareTrip calls.
		tripToShare.setFlag(6, false);
		tripToShare.setFlag(4, false);

		CallbackHandler shareTripCallbackHandler = new CallbackHandler() {

			@Override
			public boolean callbackAction(Object value, String message) {
				// A null value means success: the trip is saved locally, and the toast follows
				// flag 5 as it stands after the server call.
				if (value != null) {
					if (value instanceof WelvavexException) {
						showToast(((WelvavexException) value).getMessage());
					} else {
						showToast(R.string.share_failed);
					}
				} else {
					((SQLiteTripManager) TripManager.getInstance()).updateTrip(
							tripToShare, true);

					showToast(tripToShare.getFlag(5) ? R.string.share_success
							: R.string.unshare_success);
				}

				// Sent for success and failure alike, so progressBar always closes and the list
				// always reloads.
				handler.sendEmptyMessage(0);
				return true;
			}
		};

		OnlineTripManager.getInstance().shareTrip(shareTripCallbackHandler,
				tripToShare);

	}

	/**
	 * Shares a trip with Facebook.
	 *
	 * @param tripToShare
	 *            the trip to be shared.
	 */
	private void shareTripWithFacebook(final Trip tripToShare) {
		// When Facebook is not set up, only an error dialog is shown and nothing is sent.
		if (!ConfigurationManager.facebookSetup.get()) {
			showDialog(R.string.error, R.string.error_not_setup);
		} else {
			new AlertDialog.Builder(getBaseActivity())
					.setMessage(getString(R.string.action_post_facebook))
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Posting requires flag 0; unlike the Twitter path, this one
									// never saves the trip online first.
									if (!tripToShare
											.getFlag(0)) {
										showDialog(R.string.error,
												R.string.error_not_uploaded);
									} else {
										progressBar.show();
										// Flag 6 is set before the share call, and only shareTrip
										// clears it again.
										tripToShare.setFlag(
												6,
												true);

										CallbackHandler shareTripCallbackHandler = new CallbackHandler() {
											@Override
											public boolean callbackAction(
													Object value, String message) {
												if (value != null) {
													if (value instanceof WelvavexException) {
														showToast(((WelvavexException) value)
																.getMessage());
													} else {
														showToast(R.string.facebook_post_failure);
													}
												} else {
													showToast(R.string.facebook_post_success);
												}

												handler.sendEmptyMessage(0);
												return true;
											}
										};
										OnlineTripManager.getInstance()
												.shareTrip(
														shareTripCallbackHandler,
														tripToShare);
									}
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Do not share on Facebook, click will
									// dismiss the dialog
								}
							}).show();
		}
	}

	/**
	 * Shares a trip with twitter.
	 *
	 * @param tripToShare
	 *            the trip to be shared.
	 */
	private void shareTripWithTwitter(final Trip tripToShare) {
		if (!ConfigurationManager.twitterSetup.get()) {
			showDialog(R.string.error, R.string.error_not_setup);
		} else {
			new AlertDialog.Builder(getBaseActivity())
					.setMessage(getString(R.string.action_post_twitter))
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									progressBar.show();

									final CallbackHandler shareTripCallbackHandler = new CallbackHandler() {
										@Override
										public boolean callbackAction(
												Object value, String message) {
											if (value != null) {
												if (value instanceof WelvavexException) {
													showToast(((WelvavexException) value)
															.getMessage());
												} else {
													showToast(R.string.twitter_post_failure);
												}
											} else {
												showToast(R.string.twitter_post_success);
											}

											handler.sendEmptyMessage(0);
											return true;
										}
									};

									// A trip with a server id is posted at once. Otherwise it is
									// saved and synced first, and the same callback handles the
									// later share.
									if (tripToShare.getServerId() != -1) {
										tripToShare.setFlag(
												4,
												true);
										OnlineTripManager.getInstance()
												.shareTrip(
														shareTripCallbackHandler,
														tripToShare);
									} else {
										tripToShare
												.setFlag(
														11,
														false);
										((AndroidOnlineTripManager) OnlineTripManager
												.getInstance()).saveAndSync(
												tripToShare,
												new CallbackHandler() {
													@Override
													public boolean callbackAction(
															final Object value,
															String message) {
														if (value instanceof Exception) {
															((Exception) value)
																	.printStackTrace();
															// A failed save ends the post here with an error
															// dialog and never calls shareTrip.
															handler.post(new Runnable() {
																public void run() {
																	progressBar
																			.dismiss();
																	showDialog(
																			getString(R.string.twitter_post_failure),
																			((Exception) value)
																					.getMessage());
																}
															});
														} else {
															tripToShare
																	.setFlag(
																			4,
																			true);
															OnlineTripManager
																	.getInstance()
																	.shareTrip(
																			shareTripCallbackHandler,
																			tripToShare);
														}
														return true;
													}
												});
									}
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Do not share on Twitter, click will
									// dismiss the dialog
								}
							}).show();
		}
	}

	/**
	 * Display the action bar context menu
	 *
	 * @param anchorView
	 *            the view to use as an anchor
	 * @param tripId
	 *            The id of selected trip
	 */
	protected void showActionBar(View anchorView, int tripId) {
		// A new bar is built on every open, so addActionItems reloads the trip and the icons match
		// the database at that moment.
		PopupActionBar actionBar = new PopupActionBar(anchorView);

		addActionItems(actionBar, tripId);

		actionBar.show(this);
	}

}
