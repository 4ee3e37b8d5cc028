/*
 * Keeps client state in the app's default `SharedPreferences`: user identity fields, a set of game
 * package names, advertising-id info, the push token and per-creative view counts. Each write
 * method uses an `Editor` and finishes with a synchronous `commit`. Game ids are filtered through
 * the `PackageManager` on both read and save, so `User.games` holds only packages that are
 * installed at that moment. View-count methods also copy the written value onto the in-memory
 * `Creative.viewCount`.
 */
package com.obvilor.noodlenews.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvilor.noodlenews.promotion.Creative;

import java.util.LinkedHashSet;
import java.util.Set;

import timber.log.Timber;

import unnamed._u6e8u6e6u6e4;

public class Database {
    public static final String SUPPORT_IDENTIFIER = "support_identifier";
    public static final String UUID_KEY = "user_uuid";
    public static final String CREATIVE_VIEW_KEY = "last_view_seconds_since_epoch";
    public static final String GAMELIST_KEY = "game_bundle_ids";
    public static final String GCM_TOKEN = "gcm_token";
    private Context context;
    private SharedPreferences preferences;

    public Database(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A package counts as installed when `getPackageInfo` returns, and only
     * `NameNotFoundException` maps to false.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private String viewCountKey(Creative creative) {
        // For example, campaign id 7 and `id_2` 3 give "creativeViewCount-Campaign:7-Creative:3",
        // so creatives that share both ids also share one counter.
        return "creativeViewCount-Campaign:" + creative.campaign.id + "-Creative:" + creative.id_2;
    }

    public void eraseViewCount(Creative creative) {
        Timber.d(_u6e8u6e6u6e4._۟ۦۥ(16898) + creative.id_2);
        String viewCountKey = viewCountKey(creative);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores 0 instead of removing the key, which `getViewCount` reads the same way because
        // its default is also 0.
        editor.putInt(viewCountKey, 0);
        editor.commit();
        creative.viewCount = 0;
    }

    public AdInfoData getAdvertisingInfo() {
        // Falls back to an empty id and a false flag when nothing has been saved.
        String id = preferences.getString(_u6e8u6e6u6e4._۟ۦۥ(5655), "");
        boolean enabled = preferences.getBoolean(_u6e8u6e6u6e4._۟ۦۥ(16869), false);
        return new AdInfoData(id, enabled);
    }

    public Set<String> getInstalledGames(Set<String> bundleIds) {
        Set<String> games = new LinkedHashSet<>();
        for (String bundleId : bundleIds) {
            if (isAppInstalled(bundleId)) {
                games.add(bundleId);
            }
        }
        return games;
    }

    public User getUser() {
        String uuid = preferences.getString(_u6e8u6e6u6e4._۟ۦۥ(16899), null);
        // Stored ids of games that are no longer installed are left out of the `User` but stay in
        // preferences.
        Set<String> bundleIds = getInstalledGames(preferences.getStringSet(_u6e8u6e6u6e4._۟ۦۥ(16900), new LinkedHashSet<String>()));


        User user = new User(uuid, bundleIds);
        user.lastViewSecondsSinceEpoch = preferences.getLong(_u6e8u6e6u6e4._۟ۦۥ(16901), 0);
        user.gcmToken = preferences.getString(_u6e8u6e6u6e4._۟ۦۥ(16902), null);
        user.supportIdentifier = preferences.getString(_u6e8u6e6u6e4._۟ۦۥ(16903), null);
        return user;
    }

    public int getViewCount(Creative creative) {
        String key = viewCountKey(creative);
        return preferences.getInt(key, 0);
    }

    public void incrementViewCount(Creative creative) {
        // Starts from the stored count rather than `creative.viewCount`, so a stored 4 becomes 5,
        // and 5 is then copied onto the creative.
        int value = getViewCount(creative) + 1;
        String key = viewCountKey(creative);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
        creative.viewCount = value;
    }


    public void saveGameList(Set<String> bundleIds, User user) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(_u6e8u6e6u6e4._۟ۦۥ(16900), bundleIds);
        editor.commit();
        // The full set is persisted, while `user.games` receives only the installed subset,
        // computed after the commit.
        user.games = getInstalledGames(bundleIds);
    }

    public void saveUser(User user) {
        SharedPreferences.Editor editor = preferences.edit();
        // Games and the push token are not written here, because `saveGameList` and `setGCMToken`
        // handle them. A null `supportIdentifier` leaves any previously stored value in place.
        editor.putString(_u6e8u6e6u6e4._۟ۦۥ(16899), user.uuid);

        editor.putLong(_u6e8u6e6u6e4._۟ۦۥ(16901), user.lastViewSecondsSinceEpoch);
        if (user.supportIdentifier != null) {
            editor.putString(_u6e8u6e6u6e4._۟ۦۥ(16903), user.supportIdentifier);
        }
        editor.commit();
    }

    public void setAdvertisingInfo(AdInfoData data) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(_u6e8u6e6u6e4._۟ۦۥ(5655), data.getId());
        editor.putBoolean(_u6e8u6e6u6e4._۟ۦۥ(16869), data.isLimitAdTrackingEnabled());
        editor.commit();
    }

    public void setGCMToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(_u6e8u6e6u6e4._۟ۦۥ(16902), token);
        editor.commit();
    }

    /**
     * `Pair` holding the advertising id as `first` and the limit-ad-tracking flag as `second`.
     */
    public static class AdInfoData extends Pair<String, Boolean> {

        public AdInfoData(String id, Boolean enabled) {
            super(id, enabled);
        }

        public AdInfoData(AdvertisingIdClient.Info info) {
            super(info.getId(), info.isLimitAdTrackingEnabled());
        }

        public String getId() {
            return first;
        }

        public boolean isLimitAdTrackingEnabled() {
            // Auto-unboxes `second`, so an `AdInfoData` built with a null `Boolean` throws
            // `NullPointerException` here.
            return second;
        }
    }
}
