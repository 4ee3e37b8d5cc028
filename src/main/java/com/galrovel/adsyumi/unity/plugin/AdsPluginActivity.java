/*
 * Lets Unity scripts drive banner, interstitial and media ads from an ad SDK through static
 * methods, with each ad object and its listener kept in static fields. Most calls post their work
 * to the activity's UI thread, so calls made in order from one thread also run there in order. The
 * init methods create the interstitial and media objects, and the request and show methods do
 * nothing while those fields are null. Each listener forwards SDK events to the Unity object named
 * by unityCallbackName through UnitySendMessage. onDestroy releases all three ads, back presses go
 * to the interstitial first, and the size helpers turn dp values and the screen diagonal into the
 * banner's layout.
 */
package com.galrovel.adsyumi.unity.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.yumi.android.sdk.ads.publish.YumiBanner;
import com.yumi.android.sdk.ads.publish.YumiCheckPermission;
import com.yumi.android.sdk.ads.publish.YumiDebugging;
import com.yumi.android.sdk.ads.publish.YumiInterstitial;
import com.yumi.android.sdk.ads.publish.YumiMedia;
import com.yumi.android.sdk.ads.publish.enumbean.AdSize;
import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.yumi.android.sdk.ads.publish.enumbean.MediaStatus;
import com.yumi.android.sdk.ads.publish.listener.IYumiBannerListener;
import com.yumi.android.sdk.ads.publish.listener.IYumiInterstititalListener;
import com.yumi.android.sdk.ads.publish.listener.IYumiMediaListener;

public class AdsPluginActivity extends UnityPlayerActivity {
	private static final String mTag = "UnityAd";
	
	/**
	 * Message code for the delayed second showMedia attempt that showMedia posts when the ad is
	 * not yet prepared.
	 */
	private static final int RETRY_MEDIASHOW = 5;
	
	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that first
	 * initializes this class. The retry calls showMedia once and does not re-post on NOT_PREPARED,
	 * so each show call gets at most one retry.
	 */
	private static final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RETRY_MEDIASHOW:
				if (media != null) {
					MediaStatus status = media.showMedia();
					Log.d("AdsPluginActivity"," Retry showMedia :"+status);
				}
				break;
			default:
				break;
			}
		};
	};
	
	private TextView text;
	/**
	 * Window-level container holding the banner. Its tag is 1 while it is not yet added to the
	 * window and 2 once it is added.
	 */
	static FrameLayout galrovel_view=null;
	static IYumiBannerListener bannerListener;
	static YumiBanner banner;
	static IYumiInterstititalListener interstitialListener;
	static YumiInterstitial interstitial;
	static IYumiMediaListener mediaListener;
	static YumiMedia media;
	public static void addBannerAd(final Context mContext, final String memberId,
			final String channelID, final String versionName,final boolean isMatchWindowWidth, final String unityCallbackName) {
		Log.d("AdsPluginActivity", "addbannerad");
		((Activity)mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// On a repeat call in the same activity the existing container is emptied and
				// reused, so the new banner replaces the old one in place. On the first call, or
				// in a recreated activity, the container is created instead.
				if (banner != null && galrovel_view.getContext() == mContext) {
					galrovel_view.removeAllViews();
				}else {
					galrovel_view = new FrameLayout(mContext);
					galrovel_view.setTag(1);
				}
				// Default banner box is 320x50 dp, and 728x90 dp on screens of 8 inches or more
				// diagonally. At density 2.0 the default box is 640x100 px.
				int width = dip2px(mContext, 320);
				int height = dip2px(mContext, 50);
				Log.d("AdsPluginActivity", "run addbannerad");
				if (isTablet(((Activity)mContext))) {
					width = dip2px(mContext, 728);
					height = dip2px(mContext, 90);
				}
				
				FrameLayout.LayoutParams params; 
				// In portrait with isMatchWindowWidth set, the container wraps its content so the
				// banner sets the width. Otherwise the container has the fixed size computed
				// above.
				if (isPortrait(mContext)&&isMatchWindowWidth) {
					params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}else {
					params = new FrameLayout.LayoutParams(width, height);

				}
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				bannerListener = new IYumiBannerListener() {
					@Override
					public void onBannerPreparedFailed(LayerErrorCode errorCode) {
						Log.d("AdsPluginActivity", "on banner prepared failed " + errorCode);
						UnityPlayer.UnitySendMessage(unityCallbackName, "onBannerPreparedFailed", errorCode.getMsg());
					}

					@Override
					public void onBannerPrepared() {
						Log.d("AdsPluginActivity", "on banner prepared");
						UnityPlayer.UnitySendMessage(unityCallbackName, "onBannerPrepared", "");
					}

					@Override
					public void onBannerExposure() {
						Log.d("AdsPluginActivity", "on banner exposure");
						UnityPlayer.UnitySendMessage(unityCallbackName, "onBannerExposure", "");
					}

					@Override
					public void onBannerClosed() {
						Log.d("AdsPluginActivity", "on banner close ");
						UnityPlayer.UnitySendMessage(unityCallbackName, "onBannerClosed", "");
					}

					@Override
					public void onBannerClicked() {
						Log.d("AdsPluginActivity", "on banner clicked ");
						UnityPlayer.UnitySendMessage(unityCallbackName, "onBannerClicked", "");
					}
				};
				// The old banner is released before the field is overwritten, because this field
				// is the only reference to it here.
				if (banner != null)
					banner.onDestroy();
				// A new banner is built and requested on every call, even when the container is
				// reused.
				banner = new YumiBanner((Activity) mContext, memberId, true);
				banner.setBannerContainer(galrovel_view, AdSize.BANNER_SIZE_AUTO,isMatchWindowWidth);
				banner.setChannelID(channelID);
				banner.setVersionName(versionName);
				banner.setBannerEventListener(bannerListener);
				banner.requestYumiBanner();
				// tag 1: container not yet attached to the window
				if ((Integer)galrovel_view.getTag() ==1) {
					Log.d("AdsPluginActivity", "addContentView 1");
					((Activity)mContext).getWindow().addContentView(galrovel_view, params);
					// Setting tag 2 makes a later call that reuses this container skip
					// addContentView. Adding it again would attach the same view to the window a
					// second time.
					galrovel_view.setTag(2);
				}else {
					Log.d("AdsPluginActivity", "addContentView 2");

				}
			}
		});
	}
	
	/**
	 * dismissBanner and resumeBanner act on the current banner on the UI thread and do nothing
	 * before addBannerAd has created one.
	 */
	public static void dismissBanner(Context context) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (banner != null) {
					banner.dismissBanner();
				}
			}
		});
	}
	
	public static void resumeBanner(Context context) {
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (banner != null) {
					banner.resumeBanner();
				}
			}
		});
	}
	
	public static void initInterstitialAd(final Context mContext, final String memberId,
			final String channelID, final String versionName, final String unityCallbackName)
	{
		Log.d("AdsPluginActivity", "initInterstitialAd");
		// The previous interstitial is torn down on the UI thread, just before the new one is
		// built there, so it never changes under the UI thread's requests.
		((Activity) mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(interstitial != null){
					interstitial.onDestory();
					interstitial = null;
				}
				interstitialListener = new IYumiInterstititalListener() {
					@Override
					public void onInterstitialPreparedFailed(LayerErrorCode errorCode) {
						Log.d("AdsPluginActivity", "on interstitial prepared failed " + errorCode);
						UnityPlayer.UnitySendMessage(unityCallbackName, "onInterstitialPreparedFailed", errorCode.getMsg());
					}
					
					@Override
					public void onInterstitialPrepared() {
						Log.d("AdsPluginActivity", "on interstitial prepared ");
						UnityPlayer.UnitySendMessage(unityCallbackName, "onInterstitialPrepared", "");
					}
					
					@Override
					public void onInterstitialExposure() {
						Log.d("AdsPluginActivity", "on interstitial exposure ");
						UnityPlayer.UnitySendMessage(unityCallbackName, "onInterstitialExposure", "");
					}
					
					@Override
					public void onInterstitialClosed() {
						Log.d("AdsPluginActivity", "on interstitial closed  ");
						UnityPlayer.UnitySendMessage(unityCallbackName, "onInterstitialClosed", "");
					}
					
					@Override
					public void onInterstitialClicked() {
						Log.d("AdsPluginActivity", "on interstitial clicked ");
						UnityPlayer.UnitySendMessage(unityCallbackName, "onInterstitialClicked", "");
					}
				};
				// The interstitial is only created and wired here. It loads an ad only when
				// requestInterstitial is called afterwards.
				interstitial = new YumiInterstitial(((Activity)mContext), memberId, true);
				interstitial.setChannelID(channelID);
				interstitial.setVersionName(versionName);
				interstitial.setInterstitialEventListener(interstitialListener);
			}
		});
	}
	
	/**
	 * Because both calls are posted to the UI thread, calling this after initInterstitialAd from
	 * the same thread runs it after the new object exists. Called first, it finds null or the
	 * previous object.
	 */
	public static void requestInterstitial(Activity mContext)
	{
		Log.d("AdsPluginActivity", "requestInterstitial");
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (interstitial != null) {
					interstitial.requestYumiInterstitial();
				}
			}
		});
	}
	
	public static void showInterstitialAd(Context context)
	{
		Log.d("AdsPluginActivity", "showInterstitialAd");
		((Activity)context).runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				if (interstitial != null) {
					interstitial.showInterstitial(false);
				}
			}
		});
	}
	public static void InitMedia(final Context mContext, final String memberId, final String channelID,
			final String versionName, final String unityCallbackName) {
		Log.d("AdsPluginActivity", "InitMedia");
		// Unlike the interstitial, the previous media object is released on the calling thread
		// before the new one is posted for creation. Until the posted task runs, media is null.
		if (media != null) {
			media.onDestory();
			media = null;
		}
		((Activity)mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mediaListener = new IYumiMediaListener() {
					@Override
					public void onMediaIncentived() {
						Log.d("AdsPluginActivity", "on media  incentived " );
						UnityPlayer.UnitySendMessage(unityCallbackName, "onMediaIncentived", "");
					}

					@Override
					public void onMediaExposure() {
						Log.d("AdsPluginActivity", "on media exposure ");
						UnityPlayer.UnitySendMessage(unityCallbackName, "onMediaExposure", "");
					}

					@Override
					public void onMediaClosed() {
						Log.d("AdsPluginActivity", "on media closed  ");
						UnityPlayer.UnitySendMessage(unityCallbackName, "onMediaClosed", "");
					}

					@Override
					public void onMediaClicked() {
						Log.d("AdsPluginActivity", "on media clicked ");
						UnityPlayer.UnitySendMessage(unityCallbackName, "onMediaClicked", "");
					}

				};
				// The media object is created without a request. requestMedia must follow before
				// isMediaPrepared can report true.
				media = new YumiMedia((Activity)mContext,memberId);
				media.setMediaEventListner(mediaListener);
				media.setChannelID(channelID);
				media.setVersionName(versionName);
			}
		});
	}
	
	public static void requestMedia(Activity mContext)
	{
		Log.d("AdsPluginActivity", "requestMedia");
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (media != null) {
					media.requestYumiMedia();
				}
			}
		});
	}
	public static void IsMediaPrepared(Context context,String unityCallbackName) {
		// Runs on the caller's thread without posting, so it reads whatever media object exists
		// right now. A null field reports false.
		boolean isPrepared = media != null && media.isMediaPrepared();
		Log.d("AdsPluginActivity", "IsMediaPrepared :"+isPrepared+"    unityCallbackName:"+unityCallbackName);
		// The result is sent as the string "true" or "false" to the Unity method
		// onIsMediaPrepared.
		UnityPlayer.UnitySendMessage(unityCallbackName, "onIsMediaPrepared",isPrepared+"");
		
	}
	public static void showMedia(Activity mContext)
	{
		Log.d("AdsPluginActivity", "showMedia");
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (media != null) {
					MediaStatus status = media.showMedia();
					// Only NOT_PREPARED schedules the retry, 500 ms later, through mHandler. Other
					// statuses are only logged.
					if (status ==MediaStatus.NOT_PREPARED) {
						mHandler.sendEmptyMessageDelayed(RETRY_MEDIASHOW, 500);
					}
					Log.d("AdsPluginActivity", "showMedia :"+status);
				}
			}
		});
	}

	public static void showLog(String show)
	{
		Log.d("AdsPluginActivity",show);
	}

	public static void showLog(String tag , String show)
	{
		Log.d(tag,show);
	}
	
	/**
	 * Passes the ad ids straight to the SDK's debugging entry point with no thread switch.
	 */
	public static void startDebugging(Activity context,String memberId,String channelID,String versionName){
		YumiDebugging.startDebugging(context, memberId, channelID, versionName);
	}
	
	public static void CheckPermission()
	{
		YumiCheckPermission.runInCheckPermission(true);
	}
	
	/**
	 * Posted to the UI thread like the ad calls, so callers on other threads can use it.
	 */
	public static void showToast(final Activity mContext,final String text)
	{
		Log.d("AdsPluginActivity", "showToast");
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		Log.d("AdsPluginActivity", "onDestroy");
		// The ads are released before super.onDestroy, while the activity they were built with
		// still exists.
		AdDestroy();
		super.onDestroy();
	}

	/**
	 * This releases every ad object that exists and clears the static fields, so later calls do
	 * nothing until the next init and an init does not release the same object twice.
	 */
	public static void AdDestroy(){
		Log.d("AdsPluginActivity", "AdDestroy");
		if(banner != null)
			banner.onDestroy();
		if(interstitial != null)
			interstitial.onDestory();
		if(media != null)
			media.onDestory();
		banner = null;
		interstitial = null;
		media = null;
	}
	@Override
	public void onBackPressed(){
		// The interstitial sees the back press first. When it returns true, the activity's default
		// back handling is skipped.
		if(interstitial == null || !interstitial.onBackPressed()){
			super.onBackPressed();
		}
		
	}
	/**
	 * Screen size in inches is the pixel diagonal divided by 160 times density. For example,
	 * 1600x2560 px at density 2.0 gives about 3019 / 320 ≈ 9.43, which counts as a tablet. From
	 * API 17 on, getRealSize measures the full display.
	 */
	public static final boolean isTablet(Activity activity) {
		boolean isTablet = false;
		if (Build.VERSION.SDK_INT >= 17) {
			Point size = new Point();
			activity.getWindowManager().getDefaultDisplay()
					.getRealSize(size);
			DisplayMetrics metrics = activity.getResources()
					.getDisplayMetrics();
			float dens = metrics.density;
			double diagonalPixels = Math.sqrt(Math.pow(size.x, 2)
					+ Math.pow(size.y, 2));
			isTablet = (diagonalPixels / (160 * dens)) >= 8d;
		} else {
			// Older APIs fall back to DisplayMetrics sizes, which can be smaller than the full
			// display, so the diagonal may come out slightly lower.
			isTablet = isApproximateTablet(activity.getApplicationContext());
		}
		return isTablet;
	}

	public static final boolean isApproximateTablet(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float density = metrics.density;
		double diagonalPixels = Math.sqrt(Math.pow(widthPixels, 2) + Math.pow(heightPixels, 2));
		double screenSize = diagonalPixels / (160 * density);
		// The same 8-inch threshold as isTablet, applied to the metrics width and height.
		if (screenSize >= 8d) {
			return true;
		} else {
			return false;
		}
	}
	

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel for positive values. For
		// example, 50 dp at density 2.625 is 131.25 + 0.5 = 131.75, which gives 131.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public int px2dip(Context context, float pxValue) {
		// The inverse of dip2px with the same rounding. For example, 75 px at density 1.5 is 50 +
		// 0.5, which gives 50.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	public static final boolean isPortrait(Context context) {
		try {
			DisplayMetrics dm=context.getResources().getDisplayMetrics();
			// A square screen counts as portrait, and any exception while reading the metrics
			// falls through to false.
			if (dm.widthPixels<=dm.heightPixels) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

}
