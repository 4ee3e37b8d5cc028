/*
 * Stand-in for the Yumi ad SDK (not the ad service): what its banner, interstitial and media ads share: the
 * Activity, the member id that a request needs, and the channel and version it is told.
 */
package com.yumi.android.sdk.ads.publish;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

abstract class YumiAd {
	protected final Activity activity;
	protected final String memberId;
	protected String channelID;
	protected String versionName;

	YumiAd(Activity activity, String memberId) {
		this.activity = activity;
		this.memberId = memberId;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/** A request without a member id fails. */
	protected boolean hasMemberId() {
		return memberId != null && !memberId.isEmpty();
	}

	/** The plain placeholder that stands where the ad service would draw its ad. */
	protected TextView placeholder(String kind, int color) {
		TextView view = new TextView(activity);
		view.setText(kind + " ad · " + memberId + " · " + channelID + " " + versionName);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(color);
		return view;
	}
}
