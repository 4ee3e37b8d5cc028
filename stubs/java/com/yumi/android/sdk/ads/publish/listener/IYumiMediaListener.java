/*
 * Stand-in for the Yumi ad SDK (not the ad service): the events an ad reports to the app.
 */
package com.yumi.android.sdk.ads.publish.listener;

public interface IYumiMediaListener {
	void onMediaIncentived();
	void onMediaExposure();
	void onMediaClosed();
	void onMediaClicked();
}
