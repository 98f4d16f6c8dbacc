/*
 * Help screen that shows the help layout with the application's version string in the help_version
 * view; the search key is disabled here by returning false instead of opening the trip search.
 */
package com.welvavex.allsport;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.Application;

public class HelpActivity extends GpsAppActivity {

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    
        setContentView(R.layout.help);
        
        TextView versionTextView = (TextView) findViewById(R.id.help_version);
        versionTextView.setText(Application.getInstance().getVersion());
    }
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
