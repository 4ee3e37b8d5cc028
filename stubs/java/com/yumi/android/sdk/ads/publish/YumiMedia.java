/*
 * Stand-in for the Yumi ad SDK (not the ad service): a requested rewarded media is prepared; shown, it plays at
 * once and reports its exposure, the player's reward and its close.
 */
package com.yumi.android.sdk.ads.publish;

import android.app.Activity;

import com.yumi.android.sdk.ads.publish.enumbean.MediaStatus;
import com.yumi.android.sdk.ads.publish.listener.IYumiMediaListener;

public class YumiMedia extends YumiAd {
	private IYumiMediaListener listener;
	private boolean prepared;

	public YumiMedia(Activity activity, String memberId) {
		super(activity, memberId);
	}

	public void setMediaEventListner(IYumiMediaListener listener) {
		this.listener = listener;
	}

	public void requestYumiMedia() {
		prepared = hasMemberId();
	}

	public boolean isMediaPrepared() {
		return prepared;
	}

	public MediaStatus showMedia() {
		if (!prepared) {
			return MediaStatus.NOT_PREPARED;
		}
		prepared = false;
		listener.onMediaExposure();
		listener.onMediaIncentived();
		listener.onMediaClosed();
		return MediaStatus.ON_SHOW;
	}

	public void onDestory() {
		prepared = false;
	}
}
