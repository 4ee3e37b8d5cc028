/*
 * Declares everything a game can ask of its client. It can start a session and pass on intents,
 * register a delegate, and count or check pending creatives, optionally filtered by type or to
 * persistent ones only. It can show creatives, or read a native creative as a string and report
 * its hits and dismissals by creative id. It can also open the more-games page and read or
 * acknowledge support responses by id. NativeResult pairs each session outcome with an int code.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.obvilor.noodlenews.promotion.Creative;

/**
 * What a game calls on its NoodleNews client.
 */
public interface INoodleNewsBaseClient {

    /**
     * The session result handed to the native game.
     */
    enum NativeResult {
        GOOD(0),
        NO_SESSION(1);

        /**
         * The int code that goes to the native side, which takes an int result: GOOD is 0 and
         * NO_SESSION is 1.
         */
        public final int value;

        NativeResult(int value) {
            this.value = value;
        }
    }

    void startSession(Activity activity, boolean gdpr);

    void onNewIntent(Intent intent);

    void setDelegate(INoodleNewsClientDelegate delegate);

    int availableCampaignCount();

    boolean hasPendingCreative();

    boolean hasPendingCreative(Creative.Type type);

    boolean hasPendingCreative(Creative.Type type, boolean persistentOnly);

    boolean hasPendingCreative(boolean persistentOnly);

    boolean hasPushCampaign();

    boolean showPushCampaign();

    void forceShowCreative(Creative.Type type);

    void showCreative();

    void showCreative(boolean persistentOnly);

    String getNativeCreative();

    String getNativeCreative(boolean persistentOnly);

    void hitNativeCreative(int creativeId);

    void dismissedNativeCreative(int creativeId);

    void showMoreGames();

    String getVideoCacheDirectoryPath();

    String getSupportIdentifier();

    String getSupportResponseContent(int id);

    int getSupportResponseID();

    String getAllSupportResponseIDs();

    void acknowledgeSupportResponse(int id);

    void resetCreativeViews();
}
