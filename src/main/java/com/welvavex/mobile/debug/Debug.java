package com.welvavex.mobile.debug;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.keys.Keys;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Used to record and executed debugging actions.
 */
public abstract class Debug {
    /**
     * Holds the last KEY_LOG_HISTORY_SIZE number of key presses.
     */
    private static final int KEY_LOG_HISTORY_SIZE = 10;

    /**
     * Maximum size of the log in lines.
     */
    public static int LIMIT = 100;

    /**
     * The key action sequence for trigging the engineering debug screen.
     * The values are actions checked with Keys.performsAction.
     */
    private static final int[] engineeringDebugKeySequence = {
        59,
        60,
        27,
        29,
        29,
        33
    };

    /**
     * The key action sequence for trigging the customer debug screen.
     * The values are actions checked with Keys.performsAction.
     */
    private static final int[] customerDebugKeyCharsSequence = {
        59,
        60,
        29,
        29,
        28,
        34,
        30,
        59,
        60
    };

    /**
     * The index into the keyLog of the last added key code.
     */
    private static int lastKeyLogIdx = -1;

    /**
     * The list of logged key codes numbering in size of KEY_LOG_HISTORY_SIZE.
     */
    private static int[] keyLog = new int[KEY_LOG_HISTORY_SIZE];

    /**
     * Log of debug messages numbering in size of LIMIT.
     */
    private static Vector debugLog = new Vector(LIMIT);

    /**
     * Log of persistent debug message ids numbering in size of LIMIT.
     */
    private static Vector debugLogIds = new Vector(LIMIT);

    /**
     * Vector of debug screen item providers.
     */
    private static Vector providers = new Vector();

    /**
     * True will enable debug logging, false otherwise.
     */
    private static boolean enabled = false;

    /**
     * The record store name to store debug messages so they will be available
     * even after a restart.
     */
    private static String RSName;

    static {
        // Runs once at class load and rebuilds the in-memory log from the record store, so
        // messages survive a restart. Every failure is swallowed so the class still loads, leaving
        // the log partly or fully empty.
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            /*
             * Load saved debug messages.
             */
            RSName = "TO_DEBUG_" + Application.getInstance().getName();
            rs = Application.getPlatformProvider().openRecordStore(RSName, true);
            if (rs != null) {
                re = rs.enumerateRecords(true);
                while (re.hasNextElement()) {
                    int rid = re.nextRecordId();
                    byte[] rec = rs.getRecord(rid);
                    // The id and the text are appended in step, so index i in debugLogIds names
                    // the record behind index i in debugLog. The trimming below relies on that
                    // pairing.
                    debugLogIds.addElement(new Integer(rid));
                    debugLog.addElement(new String(rec));
                }
                /*
                 * If we're over the limit, remove oldest messages and
                 * corresponding record store records
                 */
                while(debugLog.size() > LIMIT) {
                    debugLog.removeElementAt(0);
                    int recId = ((Integer)debugLogIds.elementAt(0)).intValue();
                    rs.deleteRecord(recId);
                    debugLogIds.removeElementAt(0);
                }
            }
        } catch (RecordStoreNotFoundException rnnfe) {
            //ignore
        } catch (RecordStoreException rse) {
            //ignore
        } catch (NullPointerException np) {
            //ignore
        } catch (Throwable t) {
            //ignore
        } finally {
            // Each cleanup step has its own try, so a failure in destroy still lets the store
            // close.
            try {
                if (re != null) {
                    re.destroy();
                }
            } catch (Throwable t) { }
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Throwable t) { }
        }
    }

    /**
     * Writes the exception to the debug log.
     * @param exception
     */
    public static synchronized void logException(Throwable exception) {
        // Only the stack trace depends on enabled here. debugWrite below checks enabled again, so
        // a disabled debugger records nothing. The exception must not be null.
        if (enabled) {
            exception.printStackTrace();
        }

        debugWrite(exception.toString());
    }

    /**
     * Writes the msg to the debug log.
     * <br/><br/>
     * Debug log messages are persistent. This means that the debug log will
     * still be present even after the application has been restarted or the
     * device has been reset. Messages in the debug log are only deleted when
     * the log exceeds LIMIT or by using the clear method.
     * @param msg the message to write to the debug log
     */
    public synchronized static void debugWrite(String msg) {
        // Unforced, so this records only while debugging is enabled.
        debugWrite(msg, false);
    }

    /**
     * Writes the msg to the debug log.
     * <br/><br/>
     * Debug log messages are persistent. This means that the debug log will
     * still be present even after the application has been restarted or the
     * device has been reset. Messages in the debug log are only deleted when
     * the log exceeds LIMIT or by using the clear method.
     * @param msg the message to write to the debug log
     * @param force forces the message to be added to the debug log even when
     *              debugging is disabled.
     */
    public synchronized static void debugWrite(String msg, boolean force) {
		/*
		 * If enabled, write messages to debug log.
		 */
		if(enabled || force) {
			// The Android console echo uses raw milliseconds, independent of the formatted time
			// that is stored.
			if(ConfigurationManager.isAndroid.get()){
				System.out.print("debugWrite :" + System.currentTimeMillis() + ": " + msg + "\n");
			}

			// The stored line carries a local wall-clock time, for example "9:5:7.42: msg\n" at 9
			// h 5 min 7 s 42 ms.
			String log = humanTime(System.currentTimeMillis()) + ": " + msg + "\n";
			RecordStore rs = null;
			// The message goes into memory before the store is opened, so getDebugLog shows it
			// even if the persistent write fails.
			try {
				//add message to memory
				debugLog.addElement(log);

				//add message to record store
				rs = Application.getPlatformProvider().openRecordStore(RSName, true);
				byte[] data = log.getBytes();
				// The returned record id is kept so this record can be deleted when it ages out.
				int recId = rs.addRecord(data, 0, data.length);//store the debug message persistently
				debugLogIds.addElement(new Integer(recId));

				/*
				 * If we're over the limit, remove oldest messages and
				 * corresponding record store records
				 */
				while(debugLog.size() > LIMIT) {
					debugLog.removeElementAt(0);
				}
				while(debugLogIds.size() > LIMIT) {
					recId = ((Integer)debugLogIds.elementAt(0)).intValue();
					rs.deleteRecord(recId);
					debugLogIds.removeElementAt(0);
				}
                            } catch (RecordStoreException rse) {
				// Store errors are noted only in memory and are never persisted.
				try {
					debugLog.addElement("DEBUG ERROR: record store save failed: " + rse + "\n");
				} catch (Throwable t) {}
                            } catch (NullPointerException np) {
				//ignore
                            } catch (Throwable t) {
                                try {
                                    debugLog.addElement("DEBUG ERROR: error writing log: " + t + "\n");
                                } catch (Throwable t2) {}
                            } finally {
                                try {
                                    if (rs != null) {
                                        rs.closeRecordStore();
                                    }
                                } catch (Throwable t) { }
                            }
                }
	}

    /**
     * Returns the contents of the debug log, with newest messages at the bottom.
     * @return the contents of the debug log, with newest messages at the bottom.
     */
    public static synchronized String getDebugLog() {
        // An empty log yields a placeholder sentence rather than an empty string.
        String log;
        if(debugLog.size() == 0) {
            log = "debug log is empty";
        } else {
            log = "";
            //walk in order to get newest messages on bottom of log
            for(int i = 0; i < debugLog.size(); i++) {
                log += debugLog.elementAt(i);
            }
        }
        return log;
    }

    /**
     * Enables or disables the debugger. When enabled (true) debug log messages
     * will be written to the debug log.
     * <br/><br/>
     * Debug logging is disabled by default. After logging is completed, debug
     * logging should be turned off while the production version of your
     * application is being used.
     * @param on true will enable debug logging, false will disable it.
     */
    public static synchronized void setEnabled(boolean on) {
        enabled = on;
    }

    /**
     * Returns true if debugging/debug messages are enabled and false otherwise.
     * @return true if debugging/debug messages are enabled, false otherwise.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Adds a <code>DebugScreenItemProvider</code> to the debug screen.
     * @param provider a debug screen item provider.
     * @see DebugScreenItemProvider
     */
    public static void addProvider(DebugScreenItemProvider provider) {
        // This is not synchronized. Providers stay registered for the life of the process, and
        // every DebugScreen consults them.
        providers.addElement(provider);
    }

    /**
     * Gets a list with all providers registered.
     * @return a vector containing all providers.
     */
    public static Vector getProviders() {
        // This returns the live vector, not a copy, so callers that modify it modify the registry.
        return providers;
    }

    /**
     * Removes all debug messages from the log.
     */
    public static synchronized void clear() {
        // The memory lists are emptied first, so they end up empty even when the store cannot be
        // opened. Any failure is then recorded in the freshly emptied memory log.
        debugLog.removeAllElements();
        debugLogIds.removeAllElements();
        RecordStore debugStore = null;
        RecordEnumeration re = null;
        try {
            debugStore = Application.getPlatformProvider().openRecordStore(RSName, false);
            re = debugStore.enumerateRecords(false);
            while(re.hasNextElement()) {
                debugStore.deleteRecord(re.nextRecordId());
            }
        } catch(RecordStoreException rse) {
            // These notes use raw milliseconds, unlike debugWrite, and live only in memory.
            debugLog.addElement(System.currentTimeMillis() + ": record store delete failed: " + rse + "\n");
        } catch(Exception e) {
            debugLog.addElement(System.currentTimeMillis() + ": record store delete failed(weird): " + e + "\n");
        } finally {
            try {
                if (re != null) {
                    re.destroy();
                }
            } catch (Throwable t) { }
            try {
                if (debugStore != null) {
                    debugStore.closeRecordStore();
                }
            } catch (Throwable t) { }
        }
    }

    /**
     * Helper method for formatting times
     * @param ms milliseconds
     * @return formatted time string
     */
    private static String humanTime(long ms) {
        // Uses the default time zone. The fields are not zero-padded, so 9 h 5 min 7 s 42 ms gives
        // "9:5:7.42".
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(ms));
        return "" + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND) + "." + c.get(Calendar.MILLISECOND);
    }

    /**
     * Logs the key code of the key that was pressed so it can be checked to
     * see if a debug sequence was entered.
     * @param keyCode the keyCode of the key that was pressed
     */
    private static void logKey(int keyCode) {
        // Circular buffer: the index starts at -1 so the first key lands in slot 0. After 10 keys
        // it wraps and overwrites the oldest slot.
        lastKeyLogIdx = (lastKeyLogIdx + 1) % keyLog.length;
        keyLog[lastKeyLogIdx] = keyCode;
    }

    /**
     * Gets the key code entered at the specified offset from the last entered
     * key code in the key log offset.
     * @param offset the offset from the last key entered
     * @return the entered key code at the specified offset
     * @throws IndexOutOfBoundsException if the offset is out of the log bounds
     */
    private static int getKeyCodeFromHistory(int offset) throws IndexOutOfBoundsException {
        if(offset >= keyLog.length || offset < 0) {
            throw new IndexOutOfBoundsException();
        }
        // Adding keyLog.length keeps the value non-negative before %. Example: last index 2,
        // offset 4 gives (2 + 10 - 4) % 10 = 8. Slots never written still hold 0.
        return keyLog[(lastKeyLogIdx + keyLog.length - offset) % keyLog.length];
    }

    /**
     * Adds the keyCode to the log and checks to see if a debug key sequence
     * was entered. Launch the debug screen if so.
     * @param keyCode the keyCode to check
     * @return true when a debug key code sequence was
     * entered otherwise false
     */
    public static boolean checkDebugKeyCodeSequence(int keyCode) {
        boolean debugKeysMatched = false;
        // The key is logged before matching, so the current press counts as the final key of a
        // sequence.
        logKey(keyCode);

        //check for engineer debug screen
        if(wasSequenceEntered(engineeringDebugKeySequence)) {
            // The widget showing now becomes the screen's back target.
            Application.setWidget(new DebugScreen(Application.getApplicationContainer().getWidget(), DebugScreen.MODE_ENGINEER));
            debugKeysMatched = true;
        } else if(wasSequenceEntered(customerDebugKeyCharsSequence)) { //check for customer debug screen
            Application.setWidget(new DebugScreen(Application.getApplicationContainer().getWidget(), DebugScreen.MODE_CUSTOMER));
            debugKeysMatched = true;
        }

        return debugKeysMatched;
    }

    /**
     * Prints the key code log to standard output in storage order.
     */
    private static void printKeyCode() {
        // Slots are printed in array order, which differs from press order once the buffer has
        // wrapped.
        System.out.print("printKeyCode=");
        for(int i = 0; i < keyLog.length; i++) {
            System.out.print(keyLog[i] + ",");
        }
    }

    /**
     * Checks to see if the provided key code sequence was entered in the
     * correct order. Returns true if so, otherwise false.
     * @param sequence the key code sequence to check
     * @return true if the specified sequence was enetered, otherwise false.
     */
    private static boolean wasSequenceEntered(int[] sequence) {
        // Walks backwards, pairing the last sequence element with the newest key. A sequence
        // longer than KEY_LOG_HISTORY_SIZE would make getKeyCodeFromHistory throw
        // IndexOutOfBoundsException. Both sequences, of 6 and 9 actions, fit within 10.
        boolean match = true;
        for(int i = 0; i < sequence.length; i++) {
            if(!Keys.performsAction(sequence[(sequence.length - 1) - i],
                                    getKeyCodeFromHistory(i))) {
                match = false;
                break;
            }
        }
        return match;
    }

    /**
     * Returns the character corresponding to the provided keycode.
     *
     * @param keyCode The keyCode corresponding to the character of interest
     * @return the character for the specified key code, or a space if none.
     */
    private static char getCharFromKeyCode(int keyCode) {
        char c = ' ';

        // Actions 26 through 35 map in order to the digits '0' through '9'. Pound and star compare
        // raw key codes instead of actions. Any other key yields a space.
        if (Keys.performsAction(26, keyCode)) {
            c = '0';
        } else if (Keys.performsAction(27, keyCode)) {
            c = '1';
        } else if (Keys.performsAction(28, keyCode)) {
            c = '2';
        } else if (Keys.performsAction(29, keyCode)) {
            c = '3';
        } else if (Keys.performsAction(30, keyCode)) {
            c = '4';
        } else if (Keys.performsAction(31, keyCode)) {
            c = '5';
        } else if (Keys.performsAction(32, keyCode)) {
            c = '6';
        } else if (Keys.performsAction(33, keyCode)) {
            c = '7';
        } else if (Keys.performsAction(34, keyCode)) {
            c = '8';
        } else if (Keys.performsAction(35, keyCode)) {
            c = '9';
        } else if ((keyCode == Keys.KEY_CODE_POUND.keyCode) ||
                   (keyCode == Keys.KEY_CODE_SECONDARY_POUND.keyCode)) {
            c = '#';
        } else if ((keyCode == Keys.KEY_CODE_STAR.keyCode) ||
                   (keyCode == Keys.KEY_CODE_SECONDARY_STAR.keyCode)) {
            c = '*';
        }

        return c;
    }

    public static void warnDeveloper(String s) {
        // Unforced, so developer warnings are recorded only while debugging is enabled.
        debugWrite(s);
    }

}
