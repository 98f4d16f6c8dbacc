/*
 * Shows the rows of the widget left in AndroidApplicationContainer.sWidget as a native Android
 * list. Rows are taken from a TreeView or a PaginatedList, and any other widget gives an empty
 * list. The adapter builds a fresh horizontal row view for each position, with images from
 * AndroidImageWrapper and text views. Each pause reports RESULT_CANCELED to the caller.
 */
package com.welvavex.mobile.android.ui;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.TreeView;
import com.welvavex.mobile.ui.widgets.PaginatedList;

import java.util.Vector;

public class AndroidListActivity extends ListActivity {

    private View list;
    private ListAdapter mAdapter;
    private PrimaryWidget mWidget; 

    public static int LIST_ACTIVITY = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once at creation, so changing sWidget later does not affect this list.
        mWidget = AndroidApplicationContainer.sWidget;
        list = new ListView(this);
        // ListActivity looks up its ListView by android.R.id.list, so the id must be set before
        // setContentView.
        list.setId(android.R.id.list);
        setContentView(list);
        mAdapter = new ListAdapter(this);
        setListAdapter(mAdapter);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Runs on every pause and replaces any result set earlier.
    	setResult(RESULT_CANCELED);
    }
    
    public class ListAdapter extends BaseAdapter {
        private Context mContext;
        private Vector mRows;
        
        public ListAdapter(AndroidListActivity c) {
            mContext = c;           
            if (mWidget instanceof TreeView) {
                mRows = ((TreeView) mWidget).getRows();
            } else if (mWidget instanceof PaginatedList) {
                mRows = ((PaginatedList) mWidget).getRows();
            }
        }

        public int getCount() {
            // Without rows the count is 0, so getView is never called.
            return (mRows != null) ? mRows.size() : 0;
        }

        public Object getItem(int position) {
            // Both the item and its id are just the position.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused, so every call builds a new row layout. Rows of any type
            // other than the two below produce an empty layout.
            ImageView i = new ImageView(mContext);
            Object row = mRows.get(position);
            LinearLayout ll = new LinearLayout(mContext);
            
            if (row instanceof TreeView.ListItem) {               
                TreeView.ListItem listItem = (TreeView.ListItem)mRows.get(position);
                
                // The item's image must be an AndroidImageWrapper, or the cast fails.
                Bitmap img = ((AndroidImageWrapper) listItem.getImg()).getImage();
                
                i.setImageBitmap(img);
                i.setAdjustViewBounds(true);
                i.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            
                TextView textView = new TextView(mContext);
                textView.setText(listItem.getText());

            	ll.addView(i);
            	ll.addView(textView);
            }
            else if (row instanceof Object[]) {               
                // An array row needs at least four columns: image, optional second image, and two
                // text cells. For example, {img, img2, "Name", "Size"} shows two icons, then
                // "Name" and "Size".
                Object[] rowData = (Object[]) mRows.get(position);
            	
            	Bitmap img = ((AndroidImageWrapper)rowData[0]).getImage();
            	i.setImageBitmap(img);
            	i.setAdjustViewBounds(true);
            	i.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            	ll.addView(i);
            	
            	if (rowData[1] instanceof AndroidImageWrapper) {
            		//need to add the icon next to the label
            		Bitmap img1 = ((AndroidImageWrapper)rowData[1]).getImage();
                	ImageView i1 = new ImageView(mContext);
                	i1.setImageBitmap(img1);
                	i1.setAdjustViewBounds(true);
                	i1.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                	ll.addView(i1);
            	}
            	
                
	            TextView textView = new TextView(mContext);
	            textView.setText(rowData[2].toString());
	            
	            TextView textView1 = new TextView(mContext);
	            textView1.setText(rowData[3].toString());
	
            	ll.addView(textView);
            	ll.addView(textView1);
            	
            }
            return ll;
        }              
    }
}
