package com.welvavex.mobile.debug;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.config.SettingsValueRadioButtonScreen;
import com.welvavex.mobile.drm.Drm;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreFullException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.keys.KeyConfigurationScreen;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.media.MediaPlayer;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.ListWidgetNumbered;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.widgets.RichTextWidget;
import com.welvavex.mobile.util.URLEncoder;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Debug screen for debugging the application. It contains tools such as dumping
 * the debug log, clearing the debug log, viewing the running configuration, and
 * key mapping. Two modes exist: MODE_CUSTOMER and MODE_ENGINEER. The engineering
 * mode has all of the menu options available to the customer plus further
 * options such as server selection.
 */
public class DebugScreen extends ListWidgetNumbered implements PrimaryWidget {
    /**
     * Any mode other than MODE_ENGINEER shows only the customer items.
     */
    public static final int MODE_ENGINEER = 0;
    public static final int MODE_CUSTOMER = 1;

    private int mode;
    /**
     * Read once per screen. On touch devices the key mapping and memory items are left out.
     */
    private boolean TOUCHSCREEN = Application.getPlatformProvider().supportsTouchEvents();

    private Hashtable serverOptions;

    /**
     * The previous screen to return control to when the user selects back
     */
    private PrimaryWidget back = null;

    private static final String ITEM_DEBUG_MODE = "debug";
    private static final String ITEM_KEY_MAP = "Map Keys";
    private static final String ITEM_SERVER = "Set Server";
    private static final String ITEM_CONFIG = "Show Config";
    private static final String ITEM_RMS_CONFIG = "Show Config(RMS)";
    private static final String ITEM_DUMP = "Dump Log";
    private static final String ITEM_CLEAR = "Clear Log";
    private static final String ITEM_RMS_STATS = "RMS Stats";
    private static final String ITEM_RMS_CAP = "RMS Capacity";
    private static final String ITEM_MANAGEDRM = "ManageDRM";
    private static final String ITEM_MEMORY_INFO = "MemoryInfo";
    private static final String ITEM_MEMORY = "Memory Usage";
    private static final String ITEM_BUILD_INFO = "Build information";
    private static final String ITEM_HIGHTONE_SOUND = "Play Hightone Sound";
    private static final String ITEM_TONECONTROL_SOUND = "Play ToneControl Sound";
    private static final String ITEM_TONEPROGRAM_SOUND = "Play Notification Sound";
    private static final String ITEM_FILTER = "filter";
    private static final String ITEM_CLEAR_INIT_SETTINGS = "Clear Init. Settings";

    /**
     * Default constructor.
     * @param back The previous screen to return control to when the user
     *             selects back.
     * @param mode The mode of the debug screen: engineer or customer
     * @see #MODE_ENGINEER
     * @see #MODE_CUSTOMER
     */
    public DebugScreen(PrimaryWidget back, int mode) {
        super(1, false);

        //set mode
        this.mode = mode;

        //save the back screen
        this.back = back;

        //build server options
        serverOptions = new Hashtable();
        // Key and value are identical. The map is passed with the serverUrl setting to the
        // radio-button screen.
        serverOptions.put("www.appserver.example", "www.appserver.example");
        serverOptions.put("dev.appserver.example", "dev.appserver.example");
        serverOptions.put("vdev.appserver.example", "vdev.appserver.example");
        serverOptions.put("test.backend.example", "test.backend.example");
        serverOptions.put("localhost", "localhost");

        //build the list of menu options
        buildList(true);
    }

    /**
     * Process selection of the selected menu item.
     */
    protected void selectAction() {
        // Dispatch is by identifier string, not position. Identifiers that match no built-in item
        // fall through to the registered providers.
        Object identifier = getSelectedIdentifier();
        if (identifier != null) {
            if (identifier.equals(ITEM_DEBUG_MODE)) {
                // The list is rebuilt so the ON/OFF label reflects the new state while the
                // selection is kept.
                Debug.setEnabled(!Debug.isEnabled());
                buildList(false);
                Application.repaint();
            } else if (identifier.equals(ITEM_MEMORY_INFO)) {
                ConfigurationManager.memoryInfoEnabled.toggle();
                buildList(false);
                Application.repaint();
            } else if (identifier.equals(ITEM_MANAGEDRM)) {

                StringBuffer url = (new StringBuffer("http://")).
                    append(ConfigurationManager.serverUrl.get()).
                    append("/wap/admin/drm/?appName=").
                    append(URLEncoder.encode(ConfigurationManager.applicationName.get())).
                    append("&username=").
                    append(URLEncoder.encode(ConfigurationManager.username.get()));

                // The device id is appended only for trial DRM.
                if(Drm.getDrmType().isTrial()) {
                    url.append("&code=").
                        append(URLEncoder.encode(Application.getPlatformProvider().getDeviceId()));
                }

                Application.getPlatformProvider().launchUrl(url.toString());
            } else if (identifier.equals(ITEM_KEY_MAP)) {
                //show the key map screen
                Application.setWidget(new KeyConfigurationScreen(this));
            } else if (identifier.equals(ITEM_SERVER)) {
                //invalidate the current session key
                ConfigurationManager.sessionKey.clearSetting();
                // The session is invalidated before the server choice opens, so a key from the
                // current server is not kept with a new one.
                ConfigurationManager.sessionKeyTimeStamp.set(-1L);

                //let the user choose a server
                Application.setWidget(new SettingsValueRadioButtonScreen(2, true, this, ConfigurationManager.serverUrl, "Server", serverOptions));
            } else if (identifier.equals(ITEM_CONFIG)) {
                Application.setWidget(new RichTextWidget("Config", this, ConfigurationManager.dumpValues()));
            } else if (identifier.equals(ITEM_RMS_CONFIG)) {
                Application.setWidget(new RichTextWidget("Config", this, ConfigurationManager.dumpRMS()));
            } else if (identifier.equals(ITEM_DUMP)) {
                Application.setWidget(new RichTextWidget("Dump", this, Debug.getDebugLog()));
            } else if (identifier.equals(ITEM_CLEAR)) {
                Debug.clear();
                Application.getApplicationContainer().alert("Cleared", "Debug Log Cleared");
            } else if (identifier.equals(ITEM_BUILD_INFO)) {
                Application.setWidget(new RichTextWidget("Build info", this, "Label: " + Application.getPlatformProvider().getProperty("Build-label") + "\nTime:" + Application.getPlatformProvider().getProperty("Build-time")));
            } else if (identifier.equals(ITEM_RMS_STATS)) {
                //rms stats
                try {
                    String[] stores = Application.getPlatformProvider().listRecordStores();
                    int count = 0;
                    int bytes = 0;
                    // A store that vanishes between listing and opening is skipped in the record
                    // and byte sums but still counted in storecount. Any other failure goes to the
                    // outer catch.
                    int storecount = stores.length;
                    for(int i = 0; i < storecount; i++) {
                        try {
                            RecordStore rs = Application.getPlatformProvider().openRecordStore(stores[i], false);
                            count += rs.getNumRecords();
                            bytes += rs.getSize();
                            rs.closeRecordStore();
                        } catch (RecordStoreNotFoundException rsnfe) {}
                    }

                    Application.setWidget(new RichTextWidget("RMS stats", this, count + " records, " + bytes + " bytes, " + storecount + " stores"));
                } catch (Throwable rse) {
                    Application.setWidget(new RichTextWidget("RMS stats", this, rse.toString()));
                }
            } else if (identifier.equals(ITEM_RMS_CAP)) {
                //rms capacity check
                try {
                    // Adds and immediately deletes zeroed records of growing size: 10240, 20480
                    // and so on. It stops when the store is full or the size reaches 512000 bytes,
                    // then deletes the test store.
                    String rsName = "debug_rms_test";
                    RecordStore rs = Application.getPlatformProvider().openRecordStore(rsName, true);
                    boolean go = true;
                    int size = 10240;
                    int id;
                    do {
                        try {
                            id = rs.addRecord(new byte[size], 0, size);
                            rs.deleteRecord(id);
                            // The size grows only after a success, so the reported size is the
                            // first that failed. If 10240 and 20480 succeed and 30720 fails,
                            // "30720" is shown. Without failure the last size tried is 501760.
                            size += 10240;
                        } catch (RecordStoreFullException rsfe) {
                            go = false;
                        }
                    } while (go && size < 500 * 1024);

                    rs.closeRecordStore();
                    Application.getPlatformProvider().deleteRecordStore(rsName);
                    if (!go) {
                        Application.setWidget(new RichTextWidget("RMS Capacity", this, "Failed at record size: " + size));
                    } else {
                        Application.setWidget(new RichTextWidget("RMS Capacity", this, "Hit 500k, stopping test"));
                    }
                } catch (RecordStoreException rse) {
                    Application.setWidget(new RichTextWidget("RMS Capacity", this, "Unexpected error: " + rse));
                } catch (Throwable t) {
                    Application.setWidget(new RichTextWidget("RMS Capacity", this, "Weird error: " + t));
                }
            } else if (identifier.equals(ITEM_MEMORY)) {
                //nothing is shown for this item
            } else if (identifier.equals(ITEM_FILTER)) {
                ConfigurationManager.disableGpsFilters.toggle();
                buildList(false);
            } else if (identifier.equals(ITEM_TONEPROGRAM_SOUND)) {
                MediaPlayer mediaPlayer = Application.getPlatformProvider().getMediaPlayer();
                mediaPlayer.playNotificationTone();
            } else if (identifier.equals(ITEM_TONECONTROL_SOUND)) {
                final byte tempo = 60;
                final byte sixteenthNote = 4;
                final byte halfNote = 32;
                final byte NOTE = (byte) 85;
                final byte REST = (byte) -1;

                byte[] mySequence = new byte[] {
                    -2, 1,            // tone sequence version 1
                    -3, tempo,        // tempo

                    -8, 100,          // volume

                    REST, halfNote,
                    NOTE, sixteenthNote,
                    REST, halfNote
                };

                MediaPlayer mediaPlayer = Application.getPlatformProvider().getMediaPlayer();
                mediaPlayer.startPlayingTone(mySequence);
            } else if (identifier.equals(ITEM_HIGHTONE_SOUND)) {
                try {
                    MediaPlayer mediaPlayer = Application.getPlatformProvider().getMediaPlayer();
                    // Any playback exception is discarded so the debug screen stays usable.
                    mediaPlayer.startPlayingTone(85, 60, 100);
                } catch (Exception e) {}
			} else if(identifier.equals(ITEM_CLEAR_INIT_SETTINGS)) {
				// Marks the app as not yet launched and privacy as not yet agreed.
				ConfigurationManager.isfirstTimeLaunched.set(true);
				ConfigurationManager.agreedToPrivacy.set(false);
				Application.getApplicationContainer().alert("Cleared", "Application initialization settings cleared!");

            } else {
				// Each provider gets the current selected index.
				Vector debugExtras = Debug.getProviders();
				if( debugExtras != null ) {
					for( int i = 0; i < debugExtras.size(); i++ ) {
						((DebugScreenItemProvider)debugExtras.elementAt(i)).itemSelected(this, getSelectedIndex());
					}
				}
                // Rebuilt after the providers run, so their addItems is called again and their
                // labels and indices are refreshed.
                buildList(false);
            }
        }
    }

    /**
     * Handles the select key by processing the selected menu item.
     *
     * @param keyCode - the keycode enter
     * @return true if the key has caused event consumption
     */
    public boolean widgetKeyPressed(int keyCode)
    {
        boolean handled = false;

        // Only SELECT is handled here. The || short-circuits, so the list widget never sees
        // SELECT, while every other key goes to it.
        if (keyCode == Keys.KEY_CODE_SELECT.keyCode)
        {
            selectAction();
            handled = true;
        }

        return handled || super.widgetKeyPressed(keyCode);
    }

    /**
     * Builds the debug menu by populating the menu item array.
     * @param resetSelectedIndex true to reset the selected index, false to keep the current selection
     */
    public void buildList(boolean resetSelectedIndex) {
        // The selection is saved before removeAll and restored after rebuilding, so toggles keep
        // the cursor at the same position.
        int tempSelectedIndex = -1;

        if (!resetSelectedIndex) {
            tempSelectedIndex = getSelectedIndex();
        }

        removeAll();

        // Labels reflect current state, which is why toggles rebuild the list.
        append(new Object[] {Debug.isEnabled() ? "Turn OFF Debug Mode" : "Turn ON Debug Mode"}, ITEM_DEBUG_MODE);
        append(new Object[] {ConfigurationManager.memoryInfoEnabled.get() ? "Turn OFF Memory Info" : "Turn ON Memory Info"}, ITEM_MEMORY_INFO);

        append(new Object[] {ITEM_DUMP}, ITEM_DUMP);
        append(new Object[] {ITEM_CLEAR}, ITEM_CLEAR);
        append(new Object[] {ITEM_MANAGEDRM}, ITEM_MANAGEDRM);
        append(new Object[] {ITEM_BUILD_INFO}, ITEM_BUILD_INFO);
        if(mode == MODE_ENGINEER) {
            append(new Object[] {ITEM_SERVER}, ITEM_SERVER);
            if(!TOUCHSCREEN) append(new Object[] {ITEM_KEY_MAP}, ITEM_KEY_MAP);
            if(!TOUCHSCREEN) append(new Object[] {ITEM_MEMORY}, ITEM_MEMORY);
            append(new Object[] {ITEM_RMS_STATS}, ITEM_RMS_STATS);
            append(new Object[] {ITEM_RMS_CAP}, ITEM_RMS_CAP);
            append(new Object[] {ITEM_CONFIG}, ITEM_CONFIG);
            append(new Object[] {ITEM_RMS_CONFIG}, ITEM_RMS_CONFIG);
            append(new Object[] {ConfigurationManager.disableGpsFilters.get() ? "Enable Gps Filters" : "Disable GpsFilters"}, ITEM_FILTER);
            append(new Object[] {ITEM_CLEAR_INIT_SETTINGS}, ITEM_CLEAR_INIT_SETTINGS);

            // Provider items sit after the configuration items and before the sound items, and
            // only in engineer mode, so their indices depend on everything appended above.
            Vector debugExtras = Debug.getProviders();
			if( debugExtras != null ) {
				for( int i = 0; i < debugExtras.size(); i++ ) {
					((DebugScreenItemProvider)debugExtras.elementAt(i)).addItems(this);
				}
			}

            append(new Object[] {ITEM_HIGHTONE_SOUND}, ITEM_HIGHTONE_SOUND);
            append(new Object[] {ITEM_TONECONTROL_SOUND}, ITEM_TONECONTROL_SOUND);
            append(new Object[] {ITEM_TONEPROGRAM_SOUND}, ITEM_TONEPROGRAM_SOUND);
        }

        if (!resetSelectedIndex) {
            setSelectedIndex(tempSelectedIndex);
        }
    }

    /**
     * Adds a menu item to the debug menu screen.
     * @param label the menu item label, also used as its identifier
     * @return index of the newly added menu item
     */
    public int addItem(String label){
        // The label doubles as the identifier. A label equal to a built-in identifier is handled
        // by that built-in branch in selectAction and never reaches the providers.
        return addItem(label, label);
    }

    /**
     * Adds a menu item to the debug menu screen.
     * @param label the menu item label
     * @param identifier the menu item identifier
     * @return index of the newly added menu item
     */
    public int addItem(String label, String identifier){
        // Returns the position reported by append; providers use it to recognise their selection.
        return append(new Object[] {label}, identifier);
    }

    /**
     * See ListWidget.
     * @return true
     */
    public boolean showTitle() {
        return true;
    }

    /**
     * See ListWidget.
     * @return "Debug"
     */
    public String getTitle() {
        return "Debug";
    }

    /**
     * See ListWidget.
     * @return null
     */
    public PopupMenu getMenu() {
        return null;
    }

    /**
     * See ListWidget.
     * @return "Back"
     */
    public String getBackText() {
        return "Back";
    }

    /**
     * See ListWidget.
     * @return an empty string
     */
    public String getCenterSoftkeyText() {
        return "";
    }

    /**
     * See ListWidget.
     * @return null
     */
    public ContextMenu getContextMenu() {
        return null;
    }

    /**
     * See ListWidget.
     * @return true
     */
    public boolean showMenuBar() {
        return true;
    }

    /**
     * Returns to the previous screen.
     */
    public void back() {
        Application.setWidget(back);
    }
}
