/*
 * Holds one private message and converts it to and from a tagged binary form built with
 * ObjectOutputStream and ObjectInputStream. serialize writes a type 7 object whose seven fields
 * each carry a presence marker, and deserialize reads the same fields in the same order. The
 * static list helpers join or split a run of such objects. A message with a null sender name
 * counts as a system message, and a base message ID other than NULL_ID marks a reply. The date is
 * kept in seconds and multiplied by 1000 for the date and time text.
 */
package com.welvavex.mobile.network.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class PrivateMessage {
	
	/**
	 * Sentinel for "no base message". A real base ID of -1000 would be read as not a reply and
	 * would be left out by serialize.
	 */
	private static final int NULL_ID = -1000;
		
	private int messageID;
	private String fromName;
	/**
	 * Seconds since the epoch: both getHumanReadable methods multiply it by 1000 to get
	 * milliseconds.
	 */
	private int date;
	private boolean isRead;
	private String subject;
	private int baseMessageID = NULL_ID;
	private String messageText;
	
	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}
	
	public int getMessageID() {
		return messageID;
	}
	
	public void setFromName(String fromName) {
		this.fromName = fromName;
	}
	
	public String getFromName() {
		return fromName;
	}
	
	public boolean isASystemMessage() {
		return fromName == null;
	}
	
	public void setDate(int date) {
		this.date = date;
	}
	
	public int getDate() {
		return date;
	}
	
	public String getHumanReadableDate() {
		// The value is widened to long before the multiply, so 2,000,000,000 seconds becomes
		// 2,000,000,000,000 ms without int overflow.
		DateTime messageDate = new DateTime((new Integer(getDate()).longValue())*1000);
		return "" + messageDate.getDayOfMonth() + " " 
			+ messageDate.getMonth(false, true) + " " 
			+ messageDate.getYear(true);
	}
		
	public String getHumanReadableTimeOfDay() {
		Calendar messageCalendar = Calendar.getInstance();
		messageCalendar.setTime(new Date((new Integer(getDate()).longValue())*1000));
		return DateTime.getTimeOfDay(messageCalendar, true);
	}
	
	public void setReadStatus(boolean isRead) {
		this.isRead = isRead;
	}
	
	public boolean isRead() {
		return isRead;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setBaseMessageID(int baseMessageID) {
		this.baseMessageID = baseMessageID;
	}
	
	public int getBaseMessageID() {
		return baseMessageID;
	}
	
	public boolean isAReply() {
		return (baseMessageID != NULL_ID);
	}
	
	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}
	
	public String getMessageText() {
		return messageText;
	}

	
	/**
	 * Fields must be read in the order serialize writes them. An absent field leaves its current
	 * value, so a missing base ID stays NULL_ID and isAReply stays false.
	 */
	public void deserialize(ObjectInputStream ois) throws IOException {
		ois.startReadingObject();
		
		if (ois.nextFieldPresent()) {
			setMessageID(ois.readInt());
		}
		
		if (ois.nextFieldPresent()) {
			setFromName(ois.readUTF());
		}
		
		if (ois.nextFieldPresent()) {
			setDate(ois.readInt());
		}
		
		if (ois.nextFieldPresent()) {
			setReadStatus(ois.readBoolean());
		}
		
		if (ois.nextFieldPresent()) {
			setSubject(ois.readUTF());
		}
		
		if (ois.nextFieldPresent()) {
			setBaseMessageID(ois.readInt());
		}
		
		if (ois.nextFieldPresent()) {
			setMessageText(ois.readUTF());
		}
		
		ois.doneReadingObject();
	}
	
	public byte[] serialize() throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream();
		DataOutputStream dos = new DataOutputStream(oos);
		
		try {
			// 7 is the serialized private message type
			oos.startObject((byte) 7);
			// messageID, date and isRead are always written. The other four fields are marked
			// absent when they are null or NULL_ID.
			oos.addField();
			dos.writeInt(messageID);
			
			if (fromName != null) {
				oos.addField();
				dos.writeUTF(fromName);
			} else {
				oos.addField(false);
			}
			
			oos.addField();
			dos.writeInt(date);
			
			oos.addField();
			dos.writeBoolean(isRead);
			
			if (subject != null) {
				oos.addField();
				dos.writeUTF(subject);
			} else {
				oos.addField(false);
			}
			
			if (baseMessageID != NULL_ID) {
				oos.addField();
				dos.writeInt(baseMessageID);
			} else {
				oos.addField(false);
			}
			
			if (messageText != null) {
				oos.addField();
				dos.writeUTF(messageText);
			} else {
				oos.addField(false);
			}
			
			oos.endObject();
		} finally {
			try { dos.close(); } catch (Exception e) {}
			try { oos.close(); } catch (Exception e) {}
		}
		
		return oos.toByteArray();
	}
	
	/**
	 * Concatenates each message's bytes with no count or separator between them, and
	 * deserializeMessageList stops when peek returns -1. A null list throws, and a
	 * non-PrivateMessage element throws ClassCastException.
	 */
	public static byte[] serializeMessageList(Vector messageList) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try {
			byte[] data;
			
			for (int i = 0; i < messageList.size(); i++) {
				data = ((PrivateMessage)messageList.elementAt(i)).serialize();
				dos.write(data);
			}
		} finally {
			try { dos.close(); } catch (Exception e) {}
			try { baos.close(); } catch (Exception e) {}
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Returns null for null data, otherwise a Vector of the messages read. An IOException outside
	 * a single message ends reading but keeps the messages already collected.
	 */
	public static Vector deserializeMessageList(byte[] data) {
		Vector messageList = null;
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		
		if (data != null) { 
			try {
				int objectType;
				boolean doneReading;
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				messageList = new Vector();
				doneReading = false;
			
				while (!doneReading) {
					PrivateMessage message;
					
					objectType = ois.peek();
					
					switch (objectType) {
						case 7:
							// a broken message is logged and reading goes on
							try {
								// Reads the type byte that peek only looked at before
								// deserializing the message body.
								ois.read();
								message = new PrivateMessage();
								message.deserialize(ois);
								messageList.addElement(message);
							} catch (IOException e) {
								Debug.debugWrite("PM:: IO exception deserializing private message: " + e);
							}
							
							break;
								
						case -1:
							doneReading = true;
							
							break;
								
						// Objects of any other type are skipped whole, so they do not stop the
						// loop.
						default:
							ois.skipObject();
					}
				}
			} catch (IOException e) {
				Debug.debugWrite("PM:: IO exception deserializing message list: " + e);
			} finally {
				try { ois.close(); } catch (Exception e) {}
				try { pis.close(); } catch (Exception e) {}
			}
		}
		
		return messageList;
	}
}
