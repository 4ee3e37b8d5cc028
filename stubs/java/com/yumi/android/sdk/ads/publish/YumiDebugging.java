/*
 * Stand-in for the Yumi ad SDK (not the ad service): starting the debugging tool only logs what it was given.
 */
package com.yumi.android.sdk.ads.publish;

import android.app.Activity;
import android.util.Log;

public class YumiDebugging {
	public static void startDebugging(Activity activity, String memberId, String channelID, String versionName) {
		Log.i("YumiDebugging", "debugging " + memberId + " (" + channelID + ", " + versionName + ") in " + activity.getLocalClassName());
	}
}
