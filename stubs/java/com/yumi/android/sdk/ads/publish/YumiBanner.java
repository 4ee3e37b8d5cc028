/*
 * Stand-in for the Yumi ad SDK (not the ad service): a banner puts one placeholder view into its container once
 * requested; dismissing hides the container, resuming shows it, destroying removes the banner.
 */
package com.yumi.android.sdk.ads.publish;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yumi.android.sdk.ads.publish.enumbean.AdSize;
import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.yumi.android.sdk.ads.publish.listener.IYumiBannerListener;

public class YumiBanner extends YumiAd {
	private FrameLayout container;
	private IYumiBannerListener listener;
	private TextView ad;

	public YumiBanner(Activity activity, String memberId, boolean autoRefresh) {
		super(activity, memberId);
	}

	public void setBannerContainer(FrameLayout container, AdSize size, boolean isMatchWindowWidth) {
		this.container = container;
	}

	public void setBannerEventListener(IYumiBannerListener listener) {
		this.listener = listener;
	}

	public void requestYumiBanner() {
		if (!hasMemberId()) {
			listener.onBannerPreparedFailed(LayerErrorCode.ERROR_INVALID);
			return;
		}
		ad = placeholder("Banner", Color.rgb(0, 90, 160));
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onBannerClicked();
			}
		});
		container.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listener.onBannerPrepared();
		listener.onBannerExposure();
	}

	public void dismissBanner() {
		container.setVisibility(View.GONE);
	}

	public void resumeBanner() {
		container.setVisibility(View.VISIBLE);
	}

	public void onDestroy() {
		if (ad != null) {
			container.removeView(ad);
			ad = null;
			listener.onBannerClosed();
		}
	}
}
