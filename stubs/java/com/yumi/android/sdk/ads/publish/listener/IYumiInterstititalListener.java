/*
 * Stand-in for the Yumi ad SDK (not the ad service): the events an ad reports to the app.
 */
package com.yumi.android.sdk.ads.publish.listener;

import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;

public interface IYumiInterstititalListener {
	void onInterstitialPreparedFailed(LayerErrorCode error);
	void onInterstitialPrepared();
	void onInterstitialExposure();
	void onInterstitialClosed();
	void onInterstitialClicked();
}
