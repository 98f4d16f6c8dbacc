package com.welvavex.outdoors.gpsapp.init;

/**
 * Keeps the local profile of each user: when the user's trips were last synchronized. The
 * platform sets the instance at start.
 */
public abstract class UserProfileManager {

    private static UserProfileManager instance;

    public static UserProfileManager getInstance() {
        return instance;
    }

    public static void setInstance(UserProfileManager manager) {
        instance = manager;
    }

    /**
     * Stores the synchronization date of the current user, adding the user when unknown.
     *
     * @param userName the user's name
     * @param synchronizedDate seconds since 1970 of the last synchronization, -1 for none
     */
    public abstract void saveUserInfo(String userName, int synchronizedDate);

    /**
     * @param serverId the user's server id
     * @return true if a profile is stored for the user
     */
    public abstract boolean exists(long serverId);

    /**
     * @param serverId the user's server id
     * @return seconds since 1970 of the user's last synchronization, -1 for none
     */
    public abstract int getSyncedDate(long serverId);
}
