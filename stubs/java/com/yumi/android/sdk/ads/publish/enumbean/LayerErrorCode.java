/*
 * Stand-in for the Yumi ad SDK (not the ad service): why a request failed, with its message.
 */
package com.yumi.android.sdk.ads.publish.enumbean;

public enum LayerErrorCode {
	ERROR_INVALID("invalid member id");

	private final String msg;

	LayerErrorCode(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
