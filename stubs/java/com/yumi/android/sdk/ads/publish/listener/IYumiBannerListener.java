/*
 * Stand-in for the Yumi ad SDK (not the ad service): the events an ad reports to the app.
 */
package com.yumi.android.sdk.ads.publish.listener;

import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;

public interface IYumiBannerListener {
	void onBannerPreparedFailed(LayerErrorCode error);
	void onBannerPrepared();
	void onBannerExposure();
	void onBannerClosed();
	void onBannerClicked();
}
