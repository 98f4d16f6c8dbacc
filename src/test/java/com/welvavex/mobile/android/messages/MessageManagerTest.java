package com.welvavex.mobile.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.welvavex.mobile.network.restapi.PrivateMessage;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

	/**
	 * Messages are stored by the manager's own statements, the ones its server listeners use
	 * (header insert keyed by the server id, full-message update), and read back through it.
	 */
	@Test
	public void storedMessagesAreReadBackOnceEachAndCountedUnread() throws Exception {
		MessageManager manager = new MessageManager(RuntimeEnvironment.getApplication());
		store(manager, "saveMessageHeader", message(41, "ann", "Hello", false, null));
		store(manager, "saveMessageHeader", message(42, null, "System news", true, null));
		store(manager, "saveMessageHeader", message(41, "ann", "Hello again", true, null));

		PrivateMessage header = manager.getMessage(41);
		assertEquals("Hello", header.getSubject());
		assertEquals("ann", header.getFromName());
		assertEquals(1700000041, header.getDate());
		assertFalse(header.isRead());
		assertNull(header.getMessageText());
		assertNull(manager.getMessage(42).getFromName());
		assertEquals(1, manager.getUnreadMessageCount());

		store(manager, "storeFullMessage", message(41, "ann", "Hello", true, "Body text"));
		assertEquals("Body text", manager.getMessage(41).getMessageText());
		assertTrue(manager.getMessage(41).isRead());
		Cursor cursor = manager.getMessageCursor();
		assertEquals(2, cursor.getCount());
		cursor.close();
		manager.close();
	}

	private static PrivateMessage message(int id, String from, String subject, boolean read, String text) {
		PrivateMessage message = new PrivateMessage();
		message.setMessageID(id);
		message.setFromName(from);
		message.setSubject(subject);
		message.setDate(1700000000 + id);
		message.setReadStatus(read);
		message.setBaseMessageID(-1000);
		message.setMessageText(text);
		return message;
	}

	private static void store(MessageManager manager, String method, PrivateMessage message) throws Exception {
		Method m = MessageManager.class.getDeclaredMethod(method, PrivateMessage.class);
		m.setAccessible(true);
		m.invoke(manager, message);
	}
}
