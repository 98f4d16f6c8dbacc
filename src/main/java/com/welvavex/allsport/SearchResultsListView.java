/*
 * View listing trip search results stored in the local SQLite trip database, with a "loading more
 * results" footer that drives paging. When the list is scrolled to its end, it asks the parent
 * SearchView to fetch the next batch from the web. refreshResults, run on each onResume, reopens
 * the result cursor, binds it to a single adapter, shows or hides the footer from the parent's
 * state and restores the last scroll position. setParentView must be called before the first
 * refresh, because refreshResults reads the parent without a null check.
 */
package com.welvavex.allsport;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.allsport.activitycenter.SearchView;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.allsportle.R;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

/**
 * Provides a list to display the trip search results.
 *
 */
public class SearchResultsListView extends AllSportView {

    private Cursor                  tripsCursor;
    private SimpleCursorAdapter     tripAdapter;
    private ListView                searchResultsListView;
    private Context                 context;
    private SearchView              parentView;
    /**
     * First visible row, recorded by the scroll listener while more results may load and restored
     * by refreshResults.
     */
    private int                     savedPosition;
    private View progressBarWLabel;

    public SearchResultsListView(Context context) {
        super(context);
        this.context = context;
    }

    public SearchResultsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        searchResultsListView = ((ListView) findViewById(R.id.SearchTripList));
        progressBarWLabel = View.inflate(context, R.layout.progressbar_w_label, null);
        ((TextView) progressBarWLabel.findViewById(R.id.progress_label)).setText(R.string.status_loadingMoreResults);
        
        // The footer is added before any adapter is set; refreshResults later removes it or adds
        // it back.
        searchResultsListView.addFooterView(progressBarWLabel);
        searchResultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // totalItemCount includes the footer row. With 20 results plus the footer (21 items),
            // 14 as first visible and 7 visible gives 21 >= 21, so a fetch starts. The in-progress
            // check stops later scroll events from starting a second fetch.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // visibleItemCount > 0 skips callbacks with no rows on screen, and the saved
                // position is only updated while more results can load.
                if (parentView != null && parentView.hasMoreResults() && !parentView.errorOccured() && visibleItemCount > 0) {
                    if (firstVisibleItem + visibleItemCount >= totalItemCount && !parentView.isSearchInProgress()) {
                        parentView.searchMoreTripsOnWeb();
                    }
                    savedPosition = firstVisibleItem;
                }
            }
        }); 
    }
    @Override
    public void onResume() {
        super.onResume();
        refreshResults();
    }
    
    @Override
    public void onDestroy() {
        if (tripsCursor != null) {
            tripsCursor.close();
        }
        super.onDestroy();
    }

    public void setParentView(SearchView view) {
        parentView = view;
    }

    public void refreshResults() {
        // The previous cursor is closed before a new one is queried, so each refresh holds a
        // single open result cursor.
        if (this.tripsCursor != null) {
            this.tripsCursor.close();
        }

        this.tripsCursor = ((SQLiteTripManager) TripManager.getInstance()).getAllTripSearchResultsCursor();

        // An empty result only raises a toast; the empty cursor is still bound, so old rows
        // disappear.
        if (tripsCursor.getCount() == 0) {
            showToast(R.string.no_results);
        }
        // The adapter is built once; later refreshes swap in the new cursor with changeCursor.
        if (this.tripAdapter == null) {
            this.tripAdapter = new SimpleCursorAdapter(getContext(), R.layout.list_item_mytrip, this.tripsCursor, new String[] { "name",
                    "total_distance", "total_time" }, new int[] { R.id.NameView, R.id.DetailView1, R.id.DetailView2 }) {
                // getView binds rows by hand: it moves the shared cursor to the row's position and
                // reads the name, the formatted distance and the formatted time from it.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    UnitFormatter upUnitFormatter = new UnitFormatter();
                    /* Get a new or recycled view */
                    View tripView = (convertView != null) ? convertView : ((LayoutInflater) SearchResultsListView.this
                            .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_mytrip,
                            null);

                    /* Bind dynamic content */
                    SearchResultsListView.this.tripsCursor.moveToPosition(position);
                    // The row's _id is captured as a final, so the click listener opens this row's
                    // trip even after the cursor has moved to another position.
                    final int tripID = SearchResultsListView.this.tripsCursor.getInt(SearchResultsListView.this.tripsCursor
                            .getColumnIndex("_id"));
                    /* Bind trip name */
                    final TextView tripName = (TextView) tripView.findViewById(R.id.NameView);
                    tripName.setText(SearchResultsListView.this.tripsCursor.getString(SearchResultsListView.this.tripsCursor
                            .getColumnIndex("name")));

                    final TextView tripDetail1 = (TextView) tripView.findViewById(R.id.DetailView1);
                    tripDetail1.setText(upUnitFormatter.getDistanceValue(SearchResultsListView.this.tripsCursor.getLong(SearchResultsListView.this.tripsCursor
                            .getColumnIndex("total_distance"))));

                    final TextView tripDetail2 = (TextView) tripView.findViewById(R.id.DetailView2);
                    tripDetail2.setText(upUnitFormatter.getTimeValue(SearchResultsListView.this.tripsCursor.getLong(SearchResultsListView.this.tripsCursor
                            .getColumnIndex("total_time"))));
                    ImageButton quickActionButton = (ImageButton) tripView.findViewById(R.id.QuickActionButton);
                    // The quick-action button from the shared list item layout is hidden for
                    // search results.
                    quickActionButton.setVisibility(View.GONE);
                    tripView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(getBaseActivity(), SearchResultsTripPreview.class);
                            intent.putExtra("tripID", tripID);
                            getBaseActivity().startActivity(intent);
                        }
                    });
                    return tripView;
                }
            };
            searchResultsListView.setAdapter(tripAdapter);
        } else {
            this.tripAdapter.changeCursor(this.tripsCursor);
        }
        // There is no footer when nothing more can load or the last search failed; otherwise it is
        // added back only if absent, so it never appears twice.
        if (!parentView.hasMoreResults() || parentView.errorOccured()) {
            searchResultsListView.removeFooterView(progressBarWLabel);
        }
        else if (searchResultsListView.getFooterViewsCount() == 0) {
            searchResultsListView.addFooterView(progressBarWLabel);
        }
        // Restores the position saved by the scroll listener, keeping the user near the rows they
        // were viewing when new results arrive.
        searchResultsListView.setSelection(savedPosition);        
    }
}
