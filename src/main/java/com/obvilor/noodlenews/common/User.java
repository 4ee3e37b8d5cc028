package com.obvilor.noodlenews.common;

import java.util.Set;

/**
 * The player as the studio server knows it; stored through Database.
 */
public class User {
    public String uuid;
    public String supportIdentifier;
    public String gcmToken;
    public Set<String> games;
    public long lastViewSecondsSinceEpoch = 0;
    public Database.AdInfoData advertisingInfo;

    public User(String uuid, Set<String> games) {
        this.uuid = uuid;
        this.games = games;
    }

    /**
     * Marks now as the time of the last creative view.
     */
    public void updateViewTime() {
        lastViewSecondsSinceEpoch = System.currentTimeMillis() / 1000;
    }
}
