/*
 * Passes the client's session and display events to native code through static methods on
 * `NoodleNewsClient`. The constructor installs a private delegate that first calls the matching
 * native method and then calls the delegate passed to `setDelegate`, if one is set. App code
 * therefore runs behind the native layer instead of replacing it. Session outcomes become a
 * `NativeResult`: a network error or an unsuccessful parse reports `NO_SESSION`, and a successful
 * parse reports `GOOD`.
 */
package com.obvilor.noodlenews;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.obvilor.noodlenews.promotion.Creative;

import timber.log.Timber;

import unnamed._u6e8u6e6u6e4;

public class NoodleNewsJNIForwardingClient extends NoodleNewsBaseClient implements INoodleNewsJNIForwardingClient {

    public NoodleNewsJNIForwardingClient(Activity activity, String apiKey, boolean isDev) {
        super(activity, apiKey, isDev);
        delegate = new NativeNoodleNewsClientDelegate();

    }

    @Override
    protected void parseSessionError(VolleyError error) {
        Timber.d(_u6e8u6e6u6e4._۟ۦۥ(16893) + error.getMessage());
        Timber.d(_u6e8u6e6u6e4._۟ۦۥ(16894));
        // Whatever the Volley failure is, native code receives the same `NO_SESSION` value as an
        // unsuccessful parse.
        NoodleNewsClient.nativeInitialized(INoodleNewsBaseClient.NativeResult.NO_SESSION.value);
    }

    @Override
    protected void sessionResponseParsed(boolean initialized) {
        INoodleNewsBaseClient.NativeResult nativeResult;
        if (initialized) {
            nativeResult = INoodleNewsBaseClient.NativeResult.GOOD;
        } else {
            nativeResult = INoodleNewsBaseClient.NativeResult.NO_SESSION;
        }

        Timber.d(_u6e8u6e6u6e4._۟ۦۥ(16895) + ((nativeResult == INoodleNewsBaseClient.NativeResult.GOOD) ? _u6e8u6e6u6e4._۟ۦۥ(16858) : _u6e8u6e6u6e4._۟ۦۥ(16860)));
        NoodleNewsClient.nativeInitialized(nativeResult.value);

    }

    @Override
    public void setDelegate(INoodleNewsClientDelegate delegate) {
        // The native delegate stays in place and forwards its callbacks to the given one
        if (this.delegate != null && this.delegate.getClass() == NativeNoodleNewsClientDelegate.class) {
            ((NativeNoodleNewsClientDelegate) this.delegate).setSubDelegate(delegate);
        }
    }

    /**
     * Each callback notifies native code before the sub-delegate, and a null sub-delegate simply
     * skips the second call.
     */
    private class NativeNoodleNewsClientDelegate implements INoodleNewsClientDelegate {

        private INoodleNewsClientDelegate subDelegate;

        @Override
        public void willShowMoreGames() {
            NoodleNewsClient.nativeWillShowMoreGames();
            if (subDelegate != null) {
                subDelegate.willShowMoreGames();
            }
        }

        @Override
        public void didDismissMoreGames() {
            NoodleNewsClient.nativeDidDismissMoreGames();
            if (subDelegate != null) {
                subDelegate.didDismissMoreGames();
            }
        }

        @Override
        public void willShowCreative(Creative creative, boolean fullscreen) {
            // Only the fullscreen flag reaches native code, while the `Creative` itself goes to
            // the sub-delegate alone.
            NoodleNewsClient.nativeWillShowCreative(fullscreen);
            if (subDelegate != null) {
                subDelegate.willShowCreative(creative, fullscreen);
            }
        }

        @Override
        public void didDismissCreative(Creative creative, boolean campaignEnd) {
            NoodleNewsClient.nativeDidDismissCreative(campaignEnd);
            if (subDelegate != null) {
                subDelegate.didDismissCreative(creative, campaignEnd);
            }
        }

        public void setSubDelegate(INoodleNewsClientDelegate delegate) {
            this.subDelegate = delegate;
        }
    }
}
