/*
 * Stand-in for the Yumi ad SDK (not the ad service): a requested interstitial is prepared; shown, a full
 * window placeholder covers the game until the back key or destroy closes it.
 */
package com.yumi.android.sdk.ads.publish;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.yumi.android.sdk.ads.publish.listener.IYumiInterstititalListener;

public class YumiInterstitial extends YumiAd {
	private IYumiInterstititalListener listener;
	private boolean prepared;
	private TextView shown;

	public YumiInterstitial(Activity activity, String memberId, boolean autoReload) {
		super(activity, memberId);
	}

	public void setInterstitialEventListener(IYumiInterstititalListener listener) {
		this.listener = listener;
	}

	public void requestYumiInterstitial() {
		if (!hasMemberId()) {
			listener.onInterstitialPreparedFailed(LayerErrorCode.ERROR_INVALID);
			return;
		}
		prepared = true;
		listener.onInterstitialPrepared();
	}

	public void showInterstitial(boolean withDelay) {
		if (!prepared) {
			Log.d("YumiInterstitial", "no interstitial prepared");
			return;
		}
		prepared = false;
		shown = placeholder("Interstitial", Color.rgb(150, 40, 40));
		shown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onInterstitialClicked();
			}
		});
		activity.addContentView(shown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listener.onInterstitialExposure();
	}

	/** Closes a shown interstitial; returns false when none is shown. */
	public boolean onBackPressed() {
		if (shown == null) {
			return false;
		}
		((ViewGroup) shown.getParent()).removeView(shown);
		shown = null;
		listener.onInterstitialClosed();
		return true;
	}

	public void onDestory() {
		prepared = false;
		onBackPressed();
	}
}
