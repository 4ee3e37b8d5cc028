/*
 * Creates and sets up AdsPluginActivity under Robolectric, then calls the plug-in's static entry
 * points in the order a game would. The banner comes first, then the interstitial, then media,
 * then the helper calls, and the Activity is torn down at the end. Output is read from the log
 * stream sent to System.out, with idle running the main-thread work that is already queued between
 * steps.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galrovel.adsyumi.unity.plugin.AdsPluginActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part for the ads plug-in under Robolectric: starts AdsPluginActivity and makes the
 * calls that the game's C# would. The Unity stand-in logs each UnitySendMessage (tag "Unity").
 * mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UnityExample {
	/**
	 * Passed as the receiving game object to every plug-in call that takes one.
	 */
	private static final String GAME_OBJECT = "AdsManager";

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		ActivityController<AdsPluginActivity> controller = Robolectric.buildActivity(AdsPluginActivity.class).setup();
		Activity game = controller.get();

		AdsPluginActivity.addBannerAd(game, "member-banner", "channel-1", "1.0", true, GAME_OBJECT);
		idle();
		AdsPluginActivity.dismissBanner(game);
		AdsPluginActivity.resumeBanner(game);

		AdsPluginActivity.initInterstitialAd(game, "member-interstitial", "channel-1", "1.0", GAME_OBJECT);
		AdsPluginActivity.requestInterstitial(game);
		AdsPluginActivity.showInterstitialAd(game);
		idle();
		game.onBackPressed();

		// Asked once before InitMedia and again after requestMedia, so the log shows the answer
		// both before and after a request.
		AdsPluginActivity.IsMediaPrepared(game, GAME_OBJECT);
		AdsPluginActivity.InitMedia(game, "member-media", "channel-1", "1.0", GAME_OBJECT);
		AdsPluginActivity.showMedia(game);
		AdsPluginActivity.requestMedia(game);
		idle();
		AdsPluginActivity.IsMediaPrepared(game, GAME_OBJECT);
		// Unlike idle, this moves the clock 600 ms forward, so tasks posted with a delay of up to
		// that long also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		AdsPluginActivity.showToast(game, "Hello from Unity");
		AdsPluginActivity.showLog("a line from C#");
		AdsPluginActivity.startDebugging(game, "member-banner", "channel-1", "1.0");
		AdsPluginActivity.CheckPermission();
		// These values reflect Robolectric's default device configuration.
		System.out.println("isTablet: " + AdsPluginActivity.isTablet(game) + ", isPortrait: " + AdsPluginActivity.isPortrait(game)
				+ ", dip2px(50): " + AdsPluginActivity.dip2px(game, 50));
		// Drives the Activity through pause, stop and destroy so that the plug-in's lifecycle
		// handlers run.
		controller.pause().stop().destroy();
	}

	/**
	 * Runs only the tasks that are due now, without moving the clock forward.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
