/*
 * Full-screen page with no title bar. Tapping its image opens the as_online_url string with an
 * ACTION_VIEW intent.
 */
package com.welvavex.allsport.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.welvavex.allsport.GpsAppActivity;
import com.welvavex.allsportle.R;

public class AllSportOnline extends GpsAppActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		// This has to be requested before setContentView, or Android rejects the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.allsport_online);
		
		ImageView onlineButton = (ImageView)findViewById(R.id.imageButton1);
		onlineButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				AllSportOnline.this.startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse(getString(R.string.as_online_url))));
			}
		});
		
	}
	

}
