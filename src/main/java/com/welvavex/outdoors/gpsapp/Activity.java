package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.util.Comparator;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

/**
 * A class representing an activity. Activities hold trip fields and information about how those trip
 * fields should be displayed during a Trip
 */
public class Activity implements Comparator
{
	
	private String name;
	private int id; //this is an index identifying the activity
	private int usageCounter;
	private boolean usesPace;
	private String activityIconName;
	
	/** Trip fields - If null, they are loaded from the record store or the defaults */
	private Vector fields;
	
	/**
	 * Creates a new activity object with the given name and index
	 * @param activityName the name of this activity
	 * @param aID the index of this activity
	 */
	public Activity(String activityName, int aID, boolean aUsesPace)
	{
		// An activity created this way has an empty icon path.
		this(activityName,"", aID, aUsesPace);
	}

	/**
	 * Creates a new activity object with the given name, index and icon 
	 * @param activityName the name of this activity
	 * @param aID the index of this activity
	 *@param aImagePath the full path to this activity's icon
	 */
	public Activity(String activityName, String aImagePath, int aID, boolean aUsesPace)
	{			
		this.usesPace = aUsesPace;		
		id = aID;
		this.name= activityName;
		activityIconName = aImagePath;
	}	

	
	/**
	 * @return indicates if this activity uses pace or speed
	 */
	public boolean usesPace()
	{
		return usesPace;
	}
	
	/**
	 * @return the id of this activity
	 */
	public int getId()
	{
		return id;
	}
	
	/**
	 * @return the name of this activity
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param usage the usage count of this activity
	 */
	public void setUsage(int usage) {
		usageCounter = usage;
	}
	
	/**
	 * Sets the fields for this activity and persists them
	 * @param f the fields vector
	 */
	public void setFields(Vector f)
	{						
		// The member is set before persisting, so the new fields are used even if the write below
		// fails.
		fields = f;
		
		RecordStore fieldRecords = null;
		try
		{			
			// One record per activity, stored as "id,fieldId,fieldId;usage". For example, activity
			// 3 with fields 5 and 7 used twice gives "3,5,7;2".
			fieldRecords = Application.getPlatformProvider().openRecordStore(ActivityManager.ACTIVITY_FIELD_STORE, true);
			
			//The first token is the activity id
			StringBuffer fields = new StringBuffer(getId() + ",");
			
			for (int i = 0; i < f.size(); i++)
			{
				TripField field = (TripField)f.elementAt(i);				
				fields.append(field.getId() + ",");								
			}
			//delete the last comma
			if (f.size() > 0)
				fields.deleteCharAt(fields.length()-1);
			
			//The next token is the usage count
			fields.append(";" + usageCounter);
			
			byte[] data = fields.toString().getBytes();
			
			//find if we have a record for this activity. If yes then replace it.
			int recordId = getActivityRecordId(fieldRecords);
			
			// An existing record for this id is overwritten, so each activity keeps a single
			// record.
			if (recordId != -1)
			{
				fieldRecords.setRecord(recordId, data, 0, data.length);
			}
			else
			{					
				fieldRecords.addRecord(data, 0, data.length);
			}
				
		}
		catch (Exception e)
		{
			Debug.debugWrite("Failed to persist trip fields to record store");
		}
		finally
		{
			if (fieldRecords != null)
			{
				try
				{
					fieldRecords.closeRecordStore();			
				}
				catch (Exception e) {}
			}
		}
	}
	
	/**
	 * @return the activity fields
	 */
	public Vector getFields()
	{	
		if (fields == null)
		{						
			RecordStore fieldRecords = null;
			try
			{						
				fieldRecords = Application.getPlatformProvider().openRecordStore(ActivityManager.ACTIVITY_FIELD_STORE, true);
				
				int recordId = getActivityRecordId(fieldRecords);
				if (recordId != -1)
				{
					fields = new Vector();
					
					// Only the part before ';' is read. The stored usage count is not restored
					// here.
					Vector dataTokens = TextUtil.split(new String(fieldRecords.getRecord(recordId)), ";");
					Vector fieldIds = TextUtil.split((String)dataTokens.elementAt(0), ",");
					
					//Extract the trip fields next
					for (int i = 1; i < fieldIds.size(); i++)
					{
						// A malformed id throws, and the catch below replaces the partly built
						// Vector with the defaults.
						int fieldId = Integer.parseInt((String)fieldIds.elementAt(i));
						if (fieldId != -1)
							fields.addElement(TripFieldManager.getFieldById(fieldId));								
					}									
				}
				else
				{
					// Defaults are returned but not persisted until setFields() is called.
					fields = ActivityManager.getDefaultFields(getId());
				}
			}
			catch (Exception e)
			{				
				fields = ActivityManager.getDefaultFields(getId());
				Debug.debugWrite("Error while getting trip fields from RMS");
			}
			finally
			{
				if (fieldRecords != null)
				{
					try
					{
						fieldRecords.closeRecordStore();
					}
					catch (Exception e) {}
				}
			}
		}
		else
		{
			//replace the fields with fresh copies looked up by id
			Vector newTripFields = new Vector(fields.size());
			
			for (int i = 0; i < fields.size(); i++)
			{
				TripField field = (TripField)fields.elementAt(i);
				newTripFields.addElement(TripFieldManager.getFieldById(field.getId()));
			}
			
			fields = newTripFields;
		}
		
		return fields;
	}
	
	private int getActivityRecordId(RecordStore fieldRecords) throws Exception
	{		
		RecordEnumeration re = fieldRecords.enumerateRecords(false);
		try
		{
			while(re.hasNextElement())
			{
				int recordId = re.nextRecordId();
				String fieldData = new String(fieldRecords.getRecord(recordId));
				
				// The activity id is the text before the first comma. A record without a comma throws,
				// and the caller's catch handles it.
				int activityIdValue = Integer.parseInt(fieldData.substring(0, fieldData.indexOf(",")));
				if (activityIdValue == getId())
				{
					return recordId;
				}
			}
		}
		finally
		{
			re.destroy();
		}
		return -1;
	}
	

	/**
	 * Compares two activities so that they can be sorted int he descending order of usage counter 
	 */
	public int compareTo(Object o1, Object o2) 
	{		
		// Positive when o2 has the higher count, so more-used activities sort first.
		return ((Activity) o2).usageCounter - ((Activity) o1).usageCounter;
	}
	
	
	public void incrementUsage()
	{
		// In memory only. The count is written on the next setFields().
		usageCounter++;
	}
	
	public String getImagePath()
	{
		return activityIconName;
	}
}
