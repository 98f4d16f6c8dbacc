/*
 * Shows one message's subject, sender and HTML body, all taken from the intent extras. When the
 * body extra is missing or empty, it asks MessageManager to download the full message. Once the
 * handler is called, it reads the stored row back and shows its text. The progress bar stays
 * visible until a body has been loaded.
 */
package com.welvavex.mobile.android.messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.network.restapi.PrivateMessage;

public class MessageViewActivity extends WelvavexBaseActivity
{

	private WebView messageView;

	private MessageManager messageManager;

	private int id;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail);

        messageView = (WebView)findViewById(R.id.MessageView);
        // A fully transparent background lets the layout behind show through the WebView.
        messageView.setBackgroundColor(0x00000000);

    	Bundle extras = getIntent().getExtras();
    	if (extras != null)
    	{
    		if (extras.containsKey(MessageManager.ID))
    		{
    			id = extras.getInt(MessageManager.ID);
        		((TextView)findViewById(R.id.SubjectView)).setText(extras.getString(MessageManager.SUBJECT));
        		((TextView)findViewById(R.id.FromView)).setText(extras.getString(MessageManager.FROM));

        		String body = extras.getString(MessageManager.TEXT);

        		if (body == null || body.length() == 0)
        		{
        			messageManager = getBaseApplication().getMessageManager();

        			Handler handler = new Handler()
        			{
        				@Override
						public void handleMessage(Message message)
        				{
        					// Reads the row back from the local table, which storeFullMessage has
        					// just filled with the downloaded body.
        					PrivateMessage privateMessage = messageManager.getMessage(id);
        					updateMessageView(privateMessage.getMessageText());
        				}
        			};

        			messageManager.getMessage(id, handler );
        		}
        		else
        		{
    				updateMessageView(body);
        		}
    		}
    	}


    }

	private void updateMessageView(String htmlString)
	{
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);

        messageView.setVisibility(View.VISIBLE);
        // With a null MIME type the WebView treats the data as text/html, and a null base URL
        // gives relative links nothing to resolve against.
        messageView.loadDataWithBaseURL(null, htmlString, null, "utf-8", (String)null);
	}

}
