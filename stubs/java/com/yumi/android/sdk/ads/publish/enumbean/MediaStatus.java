/*
 * Stand-in for the Yumi ad SDK (not the ad service): what showing a rewarded media did.
 */
package com.yumi.android.sdk.ads.publish.enumbean;

public enum MediaStatus {
	ON_SHOW, NOT_PREPARED
}
