/*
 * Keeps a local SQLite table of private messages in step with the server's REST API. Each public
 * method that takes a Handler starts a REST call. On success its listener applies the same change
 * locally (insert new headers, store a full body, set the read flag, delete a row) and sends an
 * empty message; on failure it sends a message whose obj is the exception. The read methods query
 * the table directly. Only the Context constructor opens the database, and SQL statements are
 * compiled on first use and then reused.
 */
package com.welvavex.mobile.android.messages;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Message;

import com.welvavex.mobile.network.restapi.DeleteMessage;
import com.welvavex.mobile.network.restapi.GetMessage;
import com.welvavex.mobile.network.restapi.GetMessageList;
import com.welvavex.mobile.network.restapi.MarkAsRead;
import com.welvavex.mobile.network.restapi.PrivateMessage;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;

import java.util.Enumeration;
import java.util.Vector;

public class MessageManager
{
	public final static String MESSAGE_DB = "MESSAGE_DB4";
	/**
	 * Derived from the database name, giving "MESSAGE_DB4_TABLE".
	 */
	public final static String MESSAGE_DB_TABLE = MESSAGE_DB + "_TABLE";

	public final static int MESSAGE_DB_VERSION = 4;

	/**
	 * SimpleCursorAdapter needs the cursor to have a column named "_id".
	 */
	public final static String ID = "_id";

	public final static String FROM = "from_name";

	public final static String SUBJECT = "subject";

	public final static String DATE = "timestamp";

	public final static String TEXT = "text";

	public final static String BASE_ID = "base_id";

	public final static String READ = "read";

	private String appName;

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public Cursor getMessageCursor()
	{
		// Callers read this cursor by column index, so the column order here must not change.
		return db.rawQuery("SELECT " + ID + "," + SUBJECT + "," + FROM + "," + DATE + "," + READ + "," + TEXT + " FROM " + MESSAGE_DB_TABLE, null);
	}

	public PrivateMessage getMessage(int id)
	{
		Cursor cursor = db.rawQuery("SELECT " + ID + "," + SUBJECT + "," + FROM + "," + DATE + "," + READ + "," + TEXT + " FROM " + MESSAGE_DB_TABLE + " WHERE " + ID + " = ?", new String[]
		{ Integer.toString(id) });
		// Assumes the row exists; if no row matches, moveToFirst fails and the reads after it
		// throw.
		cursor.moveToFirst();
		PrivateMessage message = new PrivateMessage();
		message.setMessageID(cursor.getInt(0));
		message.setSubject(cursor.getString(1));
		message.setFromName(cursor.getString(2));
		message.setDate(cursor.getInt(3));
		message.setReadStatus(cursor.getInt(4) == 1);
		message.setMessageText(cursor.getString(5));
		cursor.close();
		return message;
	}

	public int getUnreadMessageCount()
	{
		// Counts rows whose read flag is 0; the flag is stored only as 0 or 1.
		Cursor cursor = db.rawQuery("SELECT " + ID + " FROM " + MESSAGE_DB_TABLE + " WHERE " + READ + "=0 ", null);
		int unreadCount = cursor.getCount();
		cursor.close();
		return unreadCount;
	}

	public void markMessageRead(final int id, boolean read, final Handler handler)
	{
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
		{

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
			{
				Message msg = new Message();
				msg.obj = e;
				handler.sendMessage(msg);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
			{
				// The local row changes only after the server confirms the request; on failure the
				// table is left as it was.
				markMessageRead(id);
				handler.sendEmptyMessage(0);
			}

		};

		MarkAsRead markMessage = new MarkAsRead(listener, id);
		markMessage.execute();

	}

	public void deleteMessage(final int id, final Handler handler)
	{
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
		{

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
			{
				Message msg = new Message();
				msg.obj = e;
				handler.sendMessage(msg);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
			{
				// As with marking read, the row is removed locally only after the server accepts
				// the delete.
				deleteMessage(id);
				handler.sendEmptyMessage(0);
			}

		};

		DeleteMessage deleteMessage = new DeleteMessage(listener, id);
		deleteMessage.execute();

	}

	public void getMessage(int messageID, final Handler handler)
	{
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
		{

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
			{
				Message msg = new Message();
				msg.obj = e;
				handler.sendMessage(msg);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
			{
				GetMessage getMessage = (GetMessage)successfulMethod;

				// The success message carries no data, so callers read the stored body back with
				// getMessage(int).
				storeFullMessage(getMessage.getPrivateMessage());

				handler.sendEmptyMessage(0);
			}

		};

		boolean autoMarkAsRead = false;
		boolean filterHtml = false;
		// The server is asked neither to mark the message read nor to filter its HTML, so the body
		// is stored as the server sent it.
		GetMessage getMessage = new GetMessage(listener, messageID, autoMarkAsRead, filterHtml);
		getMessage.execute();
	}

	private int getMostRecentDate()
	{
		if (mostRecentDate == null)
		{
			// MAX(timestamp) gives the newest stored message time, in seconds.
			mostRecentDate = db.compileStatement("SELECT MAX( timestamp ) FROM " + MESSAGE_DB_TABLE);
		}
		return (int)mostRecentDate.simpleQueryForLong();
	}

	private SQLiteStatement mostRecentDate;

	public void fetchMessagesFromServer(Handler handler)
	{
		int mostRecent = getMostRecentDate();
		// Adding one second keeps the newest stored message from being requested again. For
		// example, a newest time of 500 asks for messages from 501 s, that is 501000 ms. The 1000L
		// multiplier forces long arithmetic, since an int number of seconds above 2,147,483 would
		// overflow when multiplied by 1000.
		mostRecent++;
		DateTime lastDateTime = new DateTime(mostRecent * 1000L);

		final Handler tempHandler = handler;
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
		{

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
			{
				Message msg = new Message();
				msg.obj = e;
				tempHandler.sendMessage(msg);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
			{
				GetMessageList getMessageList = (GetMessageList)successfulMethod;
				Vector messageList = getMessageList.getMessageList();
				storeNewMessages(messageList);
				// what is 0 when nothing new arrived and 1 otherwise; the list activity's handler
				// does not read it.
				tempHandler.sendEmptyMessage(messageList.size() == 0 ? 0 : 1);
			}

		};

		// Requests only unread messages and only their headers, so new rows have no text until
		// storeFullMessage fills it.
		boolean showReadMessage = false;
		boolean returnFullMessage = false;
		GetMessageList getMessageList = new GetMessageList(listener, showReadMessage, lastDateTime, returnFullMessage, appName);
		getMessageList.execute();

	}

	private void storeNewMessages(Vector messageList)
	{
		for (Enumeration list = messageList.elements(); list.hasMoreElements();)
		{
			PrivateMessage message = (PrivateMessage)list.nextElement();
			saveMessageHeader(message);
		}
	}

	private void saveMessageHeader(PrivateMessage message)
	{
		if (insertMessageHeader == null)
		{
			// INSERT OR IGNORE skips an id that is already stored, so repeated fetches never
			// duplicate a row or overwrite its text or read flag.
			insertMessageHeader = db.compileStatement("INSERT OR IGNORE INTO " + MESSAGE_DB_TABLE + " ( " + ID + "," + BASE_ID + "," + FROM + "," + DATE + "," + READ + "," + SUBJECT + ") " + "VALUES (?, ?, ?, ?, ?,  ? );");
		}

		int index = 1;
		SQLiteStatement statement = insertMessageHeader;
		statement.bindLong(index++, message.getMessageID());
		statement.bindLong(index++, message.getBaseMessageID());
		// System messages are stored with a null sender.
		if (message.isASystemMessage())
		{
			statement.bindNull(index++);
		}
		else
		{
			statement.bindString(index++, message.getFromName());
		}
		statement.bindLong(index++, message.getDate());
		statement.bindLong(index++, (message.isRead() ? 1 : 0));
		statement.bindString(index++, message.getSubject());
		insertMessageHeader.execute();
		// The statement is reused, so the bindings are cleared to keep values from leaking into
		// the next insert.
		insertMessageHeader.clearBindings();
	}

	private SQLiteStatement insertMessageHeader;

	private void storeFullMessage(PrivateMessage message)
	{
		if (updateMessage == null)
		{
			// Updates an existing row in place; if no row has this id, nothing is stored.
			updateMessage = db.compileStatement("UPDATE " + MESSAGE_DB_TABLE + " " + "SET " + BASE_ID + " = ? ," + FROM + " = ? ," + DATE + " = ? ," + READ + " = ? ," + SUBJECT + " = ? ," + TEXT + " = ? " + "WHERE " + ID + " = ? ;");
		}

		int index = 1;
		SQLiteStatement statement = updateMessage;
		statement.bindLong(index++, message.getBaseMessageID());
		if (message.isASystemMessage())
		{
			statement.bindNull(index++);
		}
		else
		{
			String from = message.getFromName();
			if (from == null)
			{
				// A non-system message with no sender name falls back to appName, which is null
				// unless setAppName was called.
				from = appName;
			}
			statement.bindString(index++, from);
		}
		statement.bindLong(index++, message.getDate());
		statement.bindLong(index++, (message.isRead() ? 1 : 0));
		statement.bindString(index++, message.getSubject());
		statement.bindString(index++, message.getMessageText());
		statement.bindLong(index++, message.getMessageID());
		updateMessage.execute();
		updateMessage.clearBindings();
	}

	private SQLiteStatement updateMessage;

	private void markMessageRead(int id)
	{
		if (markMessage == null)
		{
			markMessage = db.compileStatement("UPDATE " + MESSAGE_DB_TABLE + " " + "SET " + READ + " = 1 " + "WHERE " + ID + " = ? ;");
		}

		int index = 1;
		markMessage.bindLong(index++, id);
		markMessage.execute();
		markMessage.clearBindings();
	}

	private SQLiteStatement markMessage;

	private void deleteMessage(int id)
	{
		if (deleteMessage == null)
		{
			deleteMessage = db.compileStatement("DELETE FROM " + MESSAGE_DB_TABLE + " " + "WHERE " + ID + " = ? ;");
		}

		int index = 1;
		deleteMessage.bindLong(index++, id);
		deleteMessage.execute();
		deleteMessage.clearBindings();
	}

	private SQLiteStatement deleteMessage;

	/**
	 * Leaves db null, so every query or statement fails until a manager built with a Context is
	 * used instead.
	 */
	public MessageManager()
	{
		// default constructor
	}

	public MessageManager(Context context)
	{
		openDataBase(context);
	}

	private SQLiteDatabase db;

	private final void openDataBase(Context context)
	{
		MessageSQLiteOpenHelper openHelper = new MessageSQLiteOpenHelper(context, MESSAGE_DB, null, MESSAGE_DB_VERSION);
		// The open helper creates or upgrades the database as needed for MESSAGE_DB_VERSION.
		db = openHelper.getWritableDatabase();
	}

	public final void close()
	{
		if (db != null)
		{
			db.close();
			db = null;
		}
	}

}
