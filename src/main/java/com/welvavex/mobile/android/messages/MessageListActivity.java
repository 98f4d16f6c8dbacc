/*
 * Shows the locally stored private messages in a list and keeps that list in step with the server
 * through MessageManager. onCreate draws the list from the local table first, then asks the
 * manager to fetch newer messages. The fetch, mark-read and delete requests all report back to the
 * one Handler built here, which hides the progress bar and then either shows a toast for an
 * exception or rebuilds the list from a fresh cursor. Tapping a row opens MessageViewActivity and
 * marks that message read; the row's button opens a popup offering a confirmed delete.
 */
package com.welvavex.mobile.android.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;

import java.text.DateFormat;
import java.util.Date;

public class MessageListActivity extends WelvavexBaseActivity
{

	private ListView messageListView;

	MessageManager messageManager;

	private Cursor messageCursor;

	private RelativeLayout noMessagesView;

	private LinearLayout progressBar;

	private String messageFromString;

	private Handler handler;

	/**
	 * Set in onDestroy so that a server reply arriving after the activity is gone does not reopen
	 * a cursor and rebuild the list.
	 */
	private boolean destroyed;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);

		messageFromString = getString(R.string.message_from);

		messageManager = getBaseApplication().getMessageManager();

		noMessagesView = (RelativeLayout)findViewById(R.id.no_messages);
		noMessagesView.setVisibility(View.GONE);

		messageListView = (ListView)findViewById(R.id.message_list);

		progressBar = (LinearLayout)findViewById(R.id.progress_bar);

		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				progressBar.setVisibility(View.GONE);
				// A failed request puts its Exception in obj, and a successful one sends an empty
				// message. Only a WelvavexException's own text is shown to the user; any other
				// exception gets the generic error string.
				if (msg.obj != null && msg.obj instanceof Exception)
				{
					if (msg.obj instanceof WelvavexException)
					{
						showToast(((Exception)msg.obj).getMessage());
					}
					else
					{
						showToast(R.string.errorUnexpected);
					}
				}
				else if (!destroyed)
				{
					setupListView();
				}
			}
		};

		// Draws the stored messages right away, so the list is not blank while the network fetch
		// runs.
		setupListView();

		messageManager.fetchMessagesFromServer(handler);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilding here picks up any changes made to the table while another activity was in
		// front.
		setupListView();
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		if (messageCursor != null)
		{
			messageCursor.close();
		}

		super.onDestroy();
	}

	private void setupListView()
	{
		// Each rebuild runs a new query, so the previous cursor is closed first; its adapter is
		// replaced by setAdapter at the end of this method.
		if (messageCursor != null)
		{
		     messageCursor.close();
		}

		messageCursor = messageManager.getMessageCursor();
		noMessagesView.setVisibility(messageCursor.getCount() == 0 ? View.VISIBLE : View.GONE);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item_message, messageCursor, new String[]
		{ MessageManager.SUBJECT, MessageManager.FROM }, new int[]
		{ R.id.SubjectView, R.id.FromView })
		{

			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				View view = convertView;
				if (view == null)
				{
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.list_item_message, null);
				}

				// Rows are filled by hand from messageCursor by column index, not through the
				// adapter's column mapping. The indexes follow the SELECT order in
				// MessageManager.getMessageCursor: 0 id, 1 subject, 2 sender, 3 timestamp, 4 read
				// flag, 5 text.
				messageCursor.moveToPosition(position);

				TextView subjectView = ((TextView)view.findViewById(R.id.SubjectView));
				// A read flag of 0 marks an unread message, so its subject is shown in bold.
				if (messageCursor.getInt(4) == 0)
				{
					subjectView.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					subjectView.setTypeface(null, Typeface.NORMAL);
				}
				subjectView.setText(messageCursor.getString(1));

				((TextView)view.findViewById(R.id.FromView)).setText(getFromString(messageCursor.getString(2)));

				long timestamp = messageCursor.getLong(3);
				// Timestamps are stored in seconds, while Date takes milliseconds; for example, a
				// stored 60 becomes 60000 ms.
				Date date = new Date(timestamp * 1000);
				String dateString = DateFormat.getDateInstance().format(date.getTime());
				((TextView)view.findViewById(R.id.DateView)).setText(dateString);

				// Captured as final so the button's listener deletes the message this row showed
				// when it was bound.
				final int messageId = (int)messageCursor.getLong(0);
				ImageButton btn = (ImageButton)view.findViewById(R.id.QuickActionButton);
				btn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						showActionBar(v, messageId);
					}
				});

				view.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						launchMessageView(position);
					}
				});

				return view;
			}
		};
		messageListView.setAdapter(adapter);
	}

	private void launchMessageView(int position)
	{
		// The body extra may be null for rows saved from headers only, in which case
		// MessageViewActivity downloads it. The mark-read request goes out after the viewer
		// starts; its reply reaches the shared handler, which rebuilds the list so the row loses
		// its bold subject.
		messageCursor.moveToPosition(position);
		int id = messageCursor.getInt(0);

		Intent intent = new Intent(this, MessageViewActivity.class);
		intent.putExtra(MessageManager.ID, id);
		intent.putExtra(MessageManager.SUBJECT, messageCursor.getString(1));
		intent.putExtra(MessageManager.FROM, getFromString(messageCursor.getString(2)));

		intent.putExtra(MessageManager.TEXT, messageCursor.getString(5));
		startActivity(intent);
		messageManager.markMessageRead(id, true, handler);
	}

	private String getFromString(String originalFrom)
	{
		// System messages are stored with a null sender, so they get the localized message_from
		// text instead.
		if (originalFrom == null)
		{
			return messageFromString;
		}
		return originalFrom;
	}

	private void addActionItems(final PopupActionBar actionbar, final int messageId)
	{
		ActionBarItem quit = new ActionBarItem(R.drawable.icon_delete, "Delete", new ActionBarItem.ItemAction()
		{

			@Override
			public void action(final PopupActionBar actionBar)
			{
				// The server delete runs only from the positive button; both buttons dismiss the
				// popup.
				new AlertDialog.Builder(MessageListActivity.this).setMessage("     Confirm Deletion    ")
						.setPositiveButton("Delete", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								messageManager.deleteMessage(messageId, handler);
								actionBar.dismiss();
							}
						}).setNegativeButton("Don't Delete", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								actionBar.dismiss();
							}
						}).show();
			}
		});
		actionbar.addActionItem(quit);
	}

	private void showActionBar(View anchorView, final int messageId)
	{
		final PopupActionBar actionBar = new PopupActionBar(anchorView);

		addActionItems(actionBar, messageId);

		actionBar.show(anchorView);
	}

}
