package com.welvavex.mobile.config;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds every setting of the application as a static configuration item. Each item keeps its value
 * as a string; the persisted ones are stored in the record store named by init(), one record per
 * setting holding its name and value.
 */
public class ConfigurationManager {

    /**
     * Every item by name, registered by the ConfigurationItem constructor. Declared before the
     * settings below so it exists when their constructors run.
     */
    private static Hashtable items = new Hashtable();

    /**
     * The stored value of each persisted setting by name, a copy of the record store.
     */
    private static Hashtable persistedValues = new Hashtable();

    /**
     * The record ID of each stored setting by name.
     */
    private static Hashtable recordIds = new Hashtable();

    /**
     * The store the settings are kept in; null until init.
     */
    private static RecordStore store;

    private static ConfigurationManager instance = new ConfigurationManager();

    /**
     * A session key older than this, in milliseconds, counts as expired.
     */
    private static final long SESSION_KEY_LIFETIME = 24L * 60 * 60 * 1000;

    /**
     * Host names of the production and test servers; the application may assign its own.
     */
    public static String SERVER_PRODUCTION = "app-server.example";
    public static String SERVER_TEST = "vdev.app-server.example";

    // Server and account
    public static ConfigurationSetting serverUrl = new ConfigurationSetting("serverUrl", SERVER_PRODUCTION);
    public static ConfigurationSetting sessionKey = new ConfigurationSetting("sessionKey", "");
    /** Time the session key was received, in milliseconds; -1 when there is none. */
    public static ConfigurationNumber sessionKeyTimeStamp = new ConfigurationNumber("sessionKeyTimeStamp", -1);
    public static ConfigurationSetting username = new ConfigurationSetting("username", "");
    public static SecureConfigurationSetting password = new SecureConfigurationSetting("password", "");
    public static ConfigurationSetting userEmail = new ConfigurationSetting("userEmail", "");
    /** The server's ID of the logged-in user; -1 when logged out. */
    public static ConfigurationNumber userId = new ConfigurationNumber("userId", -1);
    public static ConfigurationFlag isUserLoggedIn = new ConfigurationFlag("isUserLoggedIn", false);
    public static ConfigurationSetting userState = new ConfigurationSetting("userState", "");
    public static ConfigurationFlag usernewsLetter = new ConfigurationFlag("usernewsLetter", false);
    /** Weight in kilograms; "0.0" when not entered. */
    public static ConfigurationSetting weight = new ConfigurationSetting("weight", "0.0");
    public static ConfigurationFlag showWeightMessage = new ConfigurationFlag("showWeightMessage", false);
    /** "metric" or "english". */
    public static ConfigurationSetting unitSystem = new ConfigurationSetting("unitSystem", "metric");
    public static ConfigurationFlag agreedToPrivacy = new ConfigurationFlag("agreedToPrivacy", false);
    public static ConfigurationFlag isfirstTimeLaunched = new ConfigurationFlag("isfirstTimeLaunched", true);
    public static ConfigurationNumber lastSyncedDateTime = new ConfigurationNumber("lastSyncedDateTime", Integer.MIN_VALUE);

    // Social networks and video upload
    public static ConfigurationFlag facebookSetup = new ConfigurationFlag("facebookSetup", false);
    public static ConfigurationSetting facebookUserId = new ConfigurationSetting("facebookUserId", "");
    public static ConfigurationSetting facebookUsername = new ConfigurationSetting("facebookUsername", "");
    public static ConfigurationFlag twitterSetup = new ConfigurationFlag("twitterSetup", false);
    public static ConfigurationSetting twitterUsername = new ConfigurationSetting("twitterUsername", "");
    public static SecureConfigurationSetting twitterPassword = new SecureConfigurationSetting("twitterPassword", "");
    public static ConfigurationFlag uploadToYoutube = new ConfigurationFlag("uploadToYoutube", false);
    public static ConfigurationFlag youtubeCredsTest = new ConfigurationFlag("youtubeCredsTest", false);
    public static ConfigurationSetting youtubeUserName = new ConfigurationSetting("youtubeUserName", "");
    public static SecureConfigurationSetting youtubePassword = new SecureConfigurationSetting("youtubePassword", "");
    /** "Low" limits recorded videos to low quality and 30 seconds. */
    public static ConfigurationSetting androidVideoCameraQuality = new ConfigurationSetting("androidVideoCameraQuality", "High");

    // Application and device
    /** "AllSportGPS", "WelvavexOutdoors" or "WelvavexOutdoorsBP". */
    public static ConfigurationSetting applicationName = new ConfigurationSetting("applicationName", "AllSportGPS");
    /** 1 for the fitness application, 2 for the outdoors application. */
    public static ConfigurationNumber appType = new ConfigurationNumber("appType", 1);
    public static ConfigurationSetting appVersion = new ConfigurationSetting("appVersion", "");
    public static ConfigurationSetting lastVersion = new ConfigurationSetting("lastVersion", "");
    public static ConfigurationSetting buildLabel = new ConfigurationSetting("buildLabel", "");
    public static ConfigurationSetting buildTime = new ConfigurationSetting("buildTime", "");
    /** Build time in milliseconds. */
    public static ConfigurationNumber buildDate = new ConfigurationNumber("buildDate", 0);
    public static ConfigurationNumber pid = new ConfigurationNumber("pid", 0);
    public static ConfigurationSetting carrier = new ConfigurationSetting("carrier", "");
    public static ConfigurationSetting manufacturer = new ConfigurationSetting("manufacturer", "");
    public static ConfigurationSetting model = new ConfigurationSetting("model", "");
    public static ConfigurationSetting platform = new ConfigurationSetting("platform", "android");
    public static ConfigurationFlag isAndroid = new ConfigurationFlag("isAndroid", true);
    public static ConfigurationFlag isBlackberry = new ConfigurationFlag("isBlackberry", false);
    public static ConfigurationSetting phoneNumber = new ConfigurationSetting("phoneNumber", "");
    public static ConfigurationSetting unlockCode = new ConfigurationSetting("unlockCode", "");
    public static ConfigurationSetting subscriptionCode = new ConfigurationSetting("subscriptionCode", "");
    public static ConfigurationFlag skipAuhorizationCheck = new ConfigurationFlag("skipAuhorizationCheck", false);
    public static ConfigurationFlag availableForPublicRelease = new ConfigurationFlag("availableForPublicRelease", true);
    public static ConfigurationFlag androidUseProxy = new ConfigurationFlag("androidUseProxy", false);
    public static ConfigurationSetting sdCardRoot = new ConfigurationSetting("sdCardRoot", "");
    public static ConfigurationFlag sound = new ConfigurationFlag("sound", true);
    public static ConfigurationFlag memoryInfoEnabled = new ConfigurationFlag("memoryInfoEnabled", false);

    // Tracking and GPS
    /** ID of the trip being recorded; -1 when none is. */
    public static ConfigurationNumber currentlyRecordingTripId = new ConfigurationNumber("currentlyRecordingTripId", -1);
    public static ConfigurationFlag currentlyRecordingTripPaused = new ConfigurationFlag("currentlyRecordingTripPaused", false);
    /** RUNNING_ID of ActivityManager, the first activity of the fitness application. */
    public static ConfigurationNumber lastUsedActivityId = new ConfigurationNumber("lastUsedActivityId", 8);
    public static ConfigurationFlag activityAutoStart = new ConfigurationFlag("activityAutoStart", false);
    public static ConfigurationFlag enableRestDetection = new ConfigurationFlag("enableRestDetection", true);
    public static ConfigurationFlag deleteMediaOnTripDelete = new ConfigurationFlag("deleteMediaOnTripDelete", false);
    /** Metres a new position must be from the last recorded one. */
    public static ConfigurationNumber updateDistance = new ConfigurationNumber("updateDistance", 10);
    /** Metres from a destination that count as arrived. */
    public static ConfigurationNumber arrivalRadius = new ConfigurationNumber("arrivalRadius", 50);
    /** Metres around a point that a trip search covers. */
    public static ConfigurationNumber searchRadius = new ConfigurationNumber("searchRadius", 50000);
    public static ConfigurationNumber searchResultNum = new ConfigurationNumber("searchResultNum", 0);
    public static ConfigurationSetting gpsType = new ConfigurationSetting("gpsType", "");
    public static ConfigurationFlag gpsModeSelectionSupported = new ConfigurationFlag("gpsModeSelectionSupported", false);
    public static ConfigurationFlag autonomousGps = new ConfigurationFlag("autonomousGps", false);
    public static ConfigurationFlag disableGpsFilters = new ConfigurationFlag("disableGpsFilters", false);
    public static ConfigurationSetting datum = new ConfigurationSetting("datum", "WGS84");
    /** 0 to 3, the format positions are shown in. */
    public static ConfigurationNumber locationFormat = new ConfigurationNumber("locationFormat", 0);
    /** Whole degrees east of true north. */
    public static ConfigurationNumber magneticDeclination = new ConfigurationNumber("magneticDeclination", 0);
    public static ConfigurationFlag useMagneticCompass = new ConfigurationFlag("useMagneticCompass", true);
    public static ConfigurationFlag showGPSSettingsMessage = new ConfigurationFlag("showGPSSettingsMessage", true);

    // Display
    public static ConfigurationFlag nativeAndroidMenus = new ConfigurationFlag("nativeAndroidMenus", true);
    public static ConfigurationFlag showAppTitleBar = new ConfigurationFlag("showAppTitleBar", true);
    public static ConfigurationFlag suppressFullScreenMode = new ConfigurationFlag("suppressFullScreenMode", false);
    public static ConfigurationFlag networkIoIcon = new ConfigurationFlag("networkIoIcon", false);
    public static ConfigurationFlag networkIoIconInLeft = new ConfigurationFlag("networkIoIconInLeft", false);
    public static ConfigurationFlag brokenAlpha = new ConfigurationFlag("brokenAlpha", false);
    /** "M", "L" or "XL". */
    public static ConfigurationSetting marginsAndPaddingSize = new ConfigurationSetting("marginsAndPaddingSize", "M");
    /** Font heights in pixels. */
    public static ConfigurationSetting fontHeightSmall = new ConfigurationSetting("fontHeightSmall", "12");
    public static ConfigurationSetting fontHeightMedium = new ConfigurationSetting("fontHeightMedium", "16");
    public static ConfigurationSetting fontHeightLarge = new ConfigurationSetting("fontHeightLarge", "20");
    public static ConfigurationSetting fontHeightHuge = new ConfigurationSetting("fontHeightHuge", "26");
    /** Pixels a pointer may move before a press counts as a drag. */
    public static ConfigurationNumber touchActivationThreshold = new ConfigurationNumber("touchActivationThreshold", 10);

    // Keys; -1 (keyCodeUp: -100) keeps the platform's key code
    public static ConfigurationFlag autoSelect = new ConfigurationFlag("autoSelect", false);
    public static ConfigurationFlag centerSoftKey = new ConfigurationFlag("centerSoftKey", false);
    public static ConfigurationFlag flipSoftKeys = new ConfigurationFlag("flipSoftKeys", false);
    public static ConfigurationFlag landscapeFlipSoftKeys = new ConfigurationFlag("landscapeFlipSoftKeys", false);
    public static ConfigurationFlag hasQwerty = new ConfigurationFlag("hasQwerty", false);
    public static ConfigurationFlag qwertyNumeric = new ConfigurationFlag("qwertyNumeric", false);
    public static ConfigurationFlag keypadBuiltIn = new ConfigurationFlag("keypadBuiltIn", false);
    public static ConfigurationNumber landscapeLeftSoftkeyOffset = new ConfigurationNumber("landscapeLeftSoftkeyOffset", 0);
    public static ConfigurationNumber landscapeRightSoftkeyOffset = new ConfigurationNumber("landscapeRightSoftkeyOffset", 0);
    public static ConfigurationNumber portraitLeftSoftkeyOffset = new ConfigurationNumber("portraitLeftSoftkeyOffset", 0);
    public static ConfigurationNumber portraitRightSoftkeyOffset = new ConfigurationNumber("portraitRightSoftkeyOffset", 0);
    public static ConfigurationNumber keyCodeBack = new ConfigurationNumber("keyCodeBack", -1);
    public static ConfigurationNumber keyCodeBackspace = new ConfigurationNumber("keyCodeBackspace", -1);
    public static ConfigurationNumber keyCodeUp = new ConfigurationNumber("keyCodeUp", -100);
    public static ConfigurationNumber keyCodeDown = new ConfigurationNumber("keyCodeDown", -1);
    public static ConfigurationNumber keyCodeLeft = new ConfigurationNumber("keyCodeLeft", -1);
    public static ConfigurationNumber keyCodeRight = new ConfigurationNumber("keyCodeRight", -1);
    public static ConfigurationNumber keyCodeSelect = new ConfigurationNumber("keyCodeSelect", -1);
    public static ConfigurationNumber keyCodeSoftLeft = new ConfigurationNumber("keyCodeSoftLeft", -1);
    public static ConfigurationNumber keyCodeSoftRight = new ConfigurationNumber("keyCodeSoftRight", -1);
    public static ConfigurationNumber keyCodeExtAction = new ConfigurationNumber("keyCodeExtAction", -1);
    public static ConfigurationNumber keyCodeExtDownAction = new ConfigurationNumber("keyCodeExtDownAction", -1);
    public static ConfigurationNumber keyCodeExtUpAction = new ConfigurationNumber("keyCodeExtUpAction", -1);
    public static ConfigurationNumber keyCodeExtMediaCapture = new ConfigurationNumber("keyCodeExtMediaCapture", -1);
    public static ConfigurationNumber keyCodeSecondary0 = new ConfigurationNumber("keyCodeSecondary0", -1);
    public static ConfigurationNumber keyCodeSecondary1 = new ConfigurationNumber("keyCodeSecondary1", -1);
    public static ConfigurationNumber keyCodeSecondary2 = new ConfigurationNumber("keyCodeSecondary2", -1);
    public static ConfigurationNumber keyCodeSecondary3 = new ConfigurationNumber("keyCodeSecondary3", -1);
    public static ConfigurationNumber keyCodeSecondary4 = new ConfigurationNumber("keyCodeSecondary4", -1);
    public static ConfigurationNumber keyCodeSecondary5 = new ConfigurationNumber("keyCodeSecondary5", -1);
    public static ConfigurationNumber keyCodeSecondary6 = new ConfigurationNumber("keyCodeSecondary6", -1);
    public static ConfigurationNumber keyCodeSecondary7 = new ConfigurationNumber("keyCodeSecondary7", -1);
    public static ConfigurationNumber keyCodeSecondary8 = new ConfigurationNumber("keyCodeSecondary8", -1);
    public static ConfigurationNumber keyCodeSecondary9 = new ConfigurationNumber("keyCodeSecondary9", -1);
    public static ConfigurationNumber keyCodeSecondaryPound = new ConfigurationNumber("keyCodeSecondaryPound", -1);
    public static ConfigurationNumber keyCodeSecondaryStar = new ConfigurationNumber("keyCodeSecondaryStar", -1);

    /**
     * Map settings.
     */
    public static class Maps {
        /** Whether the platform can cache tiles; set at start-up. */
        public static ConfigurationFlag cachingAvailable = new ConfigurationFlag("cachingAvailable", false);
        public static ConfigurationFlag cachingEnabled = new ConfigurationFlag("cachingEnabled", true);
        /** Bytes the tile cache may take. */
        public static ConfigurationNumber mapCacheSize = new ConfigurationNumber("mapCacheSize", 50L * 1024 * 1024);
        /** Directories, each ending in "/". */
        public static ConfigurationSetting mapCacheRoot = new ConfigurationSetting("mapCacheRoot", "");
        public static ConfigurationSetting oldMapCacheRoot = new ConfigurationSetting("oldMapCacheRoot", "");
        public static ConfigurationSetting userMapCache = new ConfigurationSetting("userMapCache", "");
        /** The first character is the map type, 's' for street. */
        public static ConfigurationSetting lastMapType = new ConfigurationSetting("lastMapType", "s");
        public static ConfigurationNumber numOfLevels = new ConfigurationNumber("numOfLevels", 22);
        public static ConfigurationFlag showLabels = new ConfigurationFlag("showLabels", true);
        public static ConfigurationFlag showNavPoints = new ConfigurationFlag("showNavPoints", true);
        public static ConfigurationFlag showPois = new ConfigurationFlag("showPois", true);
    }

    /**
     * Workarounds for device faults.
     */
    public static class Bugs {
        public static ConfigurationFlag brokenHorizontalTraversal = new ConfigurationFlag("brokenHorizontalTraversal", false);
        public static ConfigurationFlag hasBrokenReadDataChunk = new ConfigurationFlag("hasBrokenReadDataChunk", false);
        public static ConfigurationFlag invertAltitude = new ConfigurationFlag("invertAltitude", false);
        public static ConfigurationFlag lowMemory = new ConfigurationFlag("lowMemory", false);
        public static ConfigurationFlag lowPerformance = new ConfigurationFlag("lowPerformance", false);
        public static ConfigurationFlag paintsSlowly = new ConfigurationFlag("paintsSlowly", false);
    }

    /**
     * Which GPS fix filters the location manager applies.
     */
    public static class Filters {
        public static ConfigurationFlag coffeeFilter = new ConfigurationFlag("coffeeFilter", false);
        public static ConfigurationFlag elevationSpikeFilter = new ConfigurationFlag("elevationSpikeFilter", true);
        public static ConfigurationFlag headingLookbackFilter = new ConfigurationFlag("headingLookbackFilter", false);
        public static ConfigurationFlag kalmanFilter = new ConfigurationFlag("kalmanFilter", false);
        public static ConfigurationFlag limitedHeadingFilter = new ConfigurationFlag("limitedHeadingFilter", false);
        public static ConfigurationFlag usesOutOfBoundGpsDataFilter = new ConfigurationFlag("usesOutOfBoundGpsDataFilter", false);
        public static ConfigurationFlag repeatedPointFilter = new ConfigurationFlag("repeatedPointFilter", true);
        public static ConfigurationFlag removeInaccurateGpsDataFilter = new ConfigurationFlag("removeInaccurateGpsDataFilter", true);
        public static ConfigurationFlag speedFilter = new ConfigurationFlag("speedFilter", false);
        public static ConfigurationFlag speedLookbackFilter = new ConfigurationFlag("speedLookbackFilter", false);
        public static ConfigurationFlag onlyFilterCalculatedSpeed = new ConfigurationFlag("onlyFilterCalculatedSpeed", false);
        public static ConfigurationFlag speedSpikeFilter = new ConfigurationFlag("speedSpikeFilter", true);
    }

    /**
     * Licensing of the application.
     */
    public static class Drm {
        /** The kind of licence check; "android" needs none. */
        public static ConfigurationSetting drmType = new ConfigurationSetting("drmType", "android");
        public static ConfigurationFlag isValidSubscription = new ConfigurationFlag("isValidSubscription", false);
        public static ConfigurationSetting qpassQVPID = new ConfigurationSetting("qpassQVPID", "");
    }

    private ConfigurationManager() {
    }

    /**
     * @return the manager that stores the settings.
     */
    public static ConfigurationManager getInstance() {
        return instance;
    }

    /**
     * Opens (creating it when missing) the record store of the given name through the platform
     * and reads every stored setting from it. Items read before are read again from the store.
     * 
     * @param configName
     *            The name of the record store.
     * @throws RecordStoreException
     *             when the store cannot be opened or read.
     */
    public static synchronized void init(String configName) throws RecordStoreException {
        RecordStore newStore = Application.getPlatformProvider().openRecordStore(configName, true);
        Hashtable values = new Hashtable();
        Hashtable ids = new Hashtable();
        RecordEnumeration re = newStore.enumerateRecords(false);
        try {
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                String[] nameValue = decode(newStore.getRecord(recordId));
                if (nameValue != null) {
                    values.put(nameValue[0], nameValue[1]);
                    ids.put(nameValue[0], new Integer(recordId));
                }
            }
        } finally {
            re.destroy();
        }
        store = newStore;
        persistedValues = values;
        recordIds = ids;

        // Items read before init cached their defaults; they read the store again on next use.
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            ((ConfigurationItem) e.nextElement()).setValue(null);
        }
    }

    /**
     * Registers a configuration item under its name.
     */
    public static synchronized void registerConfigurationItem(String name, ConfigurationItem item) {
        items.put(name, item);
    }

    /**
     * @return the stored value of the setting, or null when it has none.
     */
    public static synchronized String getPersistedValue(String name) {
        return (String) persistedValues.get(name);
    }

    /**
     * Stores the value of the setting. A null value removes the setting.
     */
    public void persistValue(String name, String value) {
        if (value == null) {
            removeSetting(name);
            return;
        }
        RecordStoreException failure = null;
        synchronized (ConfigurationManager.class) {
            persistedValues.put(name, value);
            if (store == null) {
                return;
            }
            try {
                byte[] data = encode(name, value);
                Integer recordId = (Integer) recordIds.get(name);
                if (recordId != null) {
                    store.setRecord(recordId.intValue(), data, 0, data.length);
                } else {
                    int id = store.addRecord(data, 0, data.length);
                    if (id != -1) {
                        recordIds.put(name, new Integer(id));
                    }
                }
            } catch (RecordStoreException e) {
                failure = e;
            }
        }
        // Logged outside the lock, because the debug log reads settings itself.
        if (failure != null) {
            Debug.debugWrite("ConfigurationManager: could not store " + name + ": " + failure);
        }
    }

    /**
     * Removes the stored value of the setting, so it reads its default again.
     */
    public void removeSetting(String name) {
        RecordStoreException failure = null;
        synchronized (ConfigurationManager.class) {
            persistedValues.remove(name);
            Integer recordId = (Integer) recordIds.remove(name);
            if (store == null || recordId == null) {
                return;
            }
            try {
                store.deleteRecord(recordId.intValue());
            } catch (RecordStoreException e) {
                failure = e;
            }
        }
        if (failure != null) {
            Debug.debugWrite("ConfigurationManager: could not remove " + name + ": " + failure);
        }
    }

    /**
     * @return true when there is no session key, it has no time stamp, or it is older than a day.
     */
    public static boolean isSessionKeyExpired() {
        if (sessionKey.isEmpty()) {
            return true;
        }
        long timeStamp = sessionKeyTimeStamp.get();
        return timeStamp < 0 || System.currentTimeMillis() - timeStamp >= SESSION_KEY_LIFETIME;
    }

    /**
     * @return true for a device that is worked by touch alone, without keypad or keyboard.
     */
    public static boolean getPureTouchHandset() {
        return Application.getPlatformProvider().supportsTouchEvents() && !keypadBuiltIn.get() && !hasQwerty.get();
    }

    /**
     * @return one "name=value" line for every known setting, sorted by name.
     */
    public static synchronized String dumpValues() {
        Vector names = sortedNames(items.keys());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            sb.append(name).append('=').append(items.get(name)).append('\n');
        }
        return sb.toString();
    }

    /**
     * @return one "id: name=value" line for every record of the settings store, as stored.
     */
    public static synchronized String dumpRMS() {
        if (store == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        try {
            RecordEnumeration re = store.enumerateRecords(false);
            try {
                while (re.hasNextElement()) {
                    int recordId = re.nextRecordId();
                    String[] nameValue = decode(store.getRecord(recordId));
                    sb.append(recordId).append(": ");
                    if (nameValue == null) {
                        sb.append("?\n");
                    } else {
                        sb.append(nameValue[0]).append('=').append(nameValue[1]).append('\n');
                    }
                }
            } finally {
                re.destroy();
            }
        } catch (RecordStoreException e) {
            sb.append(e.toString());
        }
        return sb.toString();
    }

    private static Vector sortedNames(Enumeration e) {
        Vector names = new Vector();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            int i = 0;
            while (i < names.size() && ((String) names.elementAt(i)).compareTo(name) < 0) {
                i++;
            }
            names.insertElementAt(name, i);
        }
        return names;
    }

    private static byte[] encode(String name, String value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(name);
            out.writeUTF(value);
            out.close();
        } catch (IOException e) {
            // Writing to memory does not fail.
        }
        return bytes.toByteArray();
    }

    /**
     * @return {name, value}, or null when the record is not a setting.
     */
    private static String[] decode(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            return new String[] { in.readUTF(), in.readUTF() };
        } catch (IOException e) {
            return null;
        }
    }
}
