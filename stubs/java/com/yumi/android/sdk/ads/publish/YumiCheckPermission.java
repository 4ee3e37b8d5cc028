/*
 * Stand-in for the Yumi ad SDK (not the ad service): the permission check only logs whether it is on.
 */
package com.yumi.android.sdk.ads.publish;

import android.util.Log;

public class YumiCheckPermission {
	public static void runInCheckPermission(boolean check) {
		Log.i("YumiCheckPermission", "check permissions: " + check);
	}
}
