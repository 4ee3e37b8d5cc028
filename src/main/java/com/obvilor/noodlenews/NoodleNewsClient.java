package com.obvilor.noodlenews;

import android.app.Activity;

import com.android.volley.DefaultRetryPolicy;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.View;

/**
 * The SDK's start: a game gets its client here. The native game hears the client's results through
 * the native methods, which the game's library implements.
 */
public class NoodleNewsClient {

    private static NoodleNewsClientInternal runningClient;

    /**
     * Creates the client for the game's Activity and makes it the running one.
     */
    public static INoodleNewsBaseClient getClient(Activity activity, String platform, boolean gdpr) {
        NoodleNewsFullClient client = new NoodleNewsFullClient(activity, platform, gdpr);
        runningClient = client;
        return client;
    }

    /**
     * The running client's internal side, for the SDK's own classes that hold the internal key.
     */
    public static NoodleNewsClientInternal internal(Object key) {
        if (key != Creative.key) {
            throw new IllegalArgumentException("Not the SDK's internal key");
        }
        return runningClient;
    }

    /**
     * What the SDK's promotion classes reach on the running client.
     */
    public static abstract class NoodleNewsClientInternal {
        public abstract Activity getActivity();

        public abstract Campaign getCampaignById(int campaignId);

        public abstract void viewCompleted(View view);

        public abstract void viewAborted(View view);

        public abstract void moreGamesDismissed();

        public abstract void showCreative(Creative creative);
    }

    /**
     * Retry policy of every request to the studio server.
     */
    public static class NewsRetryPolicy extends DefaultRetryPolicy {
        private static final int TIMEOUT_MILLIS = 5000;
        private static final int MAX_RETRIES = 1;

        public NewsRetryPolicy() {
            super(TIMEOUT_MILLIS, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        }
    }

    static native void nativeInitialized(int result);

    static native void nativeWillShowMoreGames();

    static native void nativeDidDismissMoreGames();

    static native void nativeWillShowCreative(boolean fullscreen);

    static native void nativeDidDismissCreative(boolean campaignEnd);
}
