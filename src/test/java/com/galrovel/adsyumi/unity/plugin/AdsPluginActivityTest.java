/*
 * Drives AdsPluginActivity's static Unity bridge under Robolectric as C# would call it, then
 * checks the views it lays out and the messages it sends back. The UnityPlayer used here logs each
 * message under the tag "Unity" as GameObject.method("message"), so unityHeard reads Unity's side
 * from ShadowLog. Each call is followed by idle so that queued main-looper work has run before any
 * check.
 */
package com.galrovel.adsyumi.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdsPluginActivityTest {
	/**
	 * The GameObject name given to every call; it prefixes each expected message.
	 */
	private static final String GAME_OBJECT = "AdsManager";

	private ActivityController<AdsPluginActivity> controller;
	private AdsPluginActivity game;

	@Before
	public void startGame() {
		// The plug-in keeps its ads in statics; each test is a new game
		AdsPluginActivity.banner = null;
		AdsPluginActivity.interstitial = null;
		AdsPluginActivity.media = null;
		// setup() runs create, start and resume and makes the window visible, so the activity has
		// the content view the banner container joins.
		controller = Robolectric.buildActivity(AdsPluginActivity.class).setup();
		game = controller.get();
	}

	private static List<String> unityHeard() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Runs the main-looper tasks that are due now without moving the clock; delayed posts such as
	 * the media retry wait for idleFor.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bannerSitsAtTheBottomCentreAndIsReusedDismissedAndResumed() {
		AdsPluginActivity.addBannerAd(game, "member", "channel", "1.0", false, GAME_OBJECT);
		idle();
		FrameLayout container = AdsPluginActivity.galrovel_view;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, params.gravity);
		assertEquals(AdsPluginActivity.dip2px(game, 320), params.width);
		assertEquals(AdsPluginActivity.dip2px(game, 50), params.height);
		assertEquals(1, container.getChildCount());
		assertEquals("[AdsManager.onBannerPrepared(\"\"), AdsManager.onBannerExposure(\"\")]", unityHeard().toString());

		// A second add on the same activity reuses the container and leaves one child, so banner
		// views are not stacked.
		AdsPluginActivity.addBannerAd(game, "member", "channel", "1.0", false, GAME_OBJECT);
		idle();
		assertSame(container, AdsPluginActivity.galrovel_view);
		assertEquals(1, container.getChildCount());

		AdsPluginActivity.dismissBanner(game);
		idle();
		assertEquals(View.GONE, container.getVisibility());
		AdsPluginActivity.resumeBanner(game);
		idle();
		assertEquals(View.VISIBLE, container.getVisibility());
	}

	@Test
	public void bannerAddedAgainAfterTheGameIsRecreatedShowsInTheNewWindow() {
		AdsPluginActivity.addBannerAd(game, "member", "channel", "1.0", false, GAME_OBJECT);
		idle();
		AdsPluginActivity recreated = controller.recreate().get();
		AdsPluginActivity.addBannerAd(recreated, "member", "channel", "1.0", false, GAME_OBJECT);
		idle();
		// After recreate the static banner is added again, and its container must now hang off the
		// new activity's content view.
		assertSame(recreated.findViewById(android.R.id.content), AdsPluginActivity.galrovel_view.getParent());
		assertEquals(1, AdsPluginActivity.galrovel_view.getChildCount());
	}

	@Test
	public void bannerSizeFollowsTabletAndPortraitAndAnEmptyMemberIdFails() {
		// Landscape 1280 by 800 dp counts as a tablet, and with the flag true the container is 728
		// by 90 dp even though the request then fails.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-xhdpi");
		assertTrue(AdsPluginActivity.isTablet(game));
		assertFalse(AdsPluginActivity.isPortrait(game));
		AdsPluginActivity.addBannerAd(game, "", "channel", "1.0", true, GAME_OBJECT);
		idle();
		ViewGroup.LayoutParams tablet = AdsPluginActivity.galrovel_view.getLayoutParams();
		assertEquals(AdsPluginActivity.dip2px(game, 728), tablet.width);
		assertEquals(AdsPluginActivity.dip2px(game, 90), tablet.height);
		// An empty member id fails the request before any view is added; the error reaches Unity
		// as "invalid member id".
		assertEquals("[AdsManager.onBannerPreparedFailed(\"invalid member id\")]", unityHeard().toString());

		AdsPluginActivity.banner = null;
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xhdpi");
		assertFalse(AdsPluginActivity.isTablet(game));
		AdsPluginActivity.addBannerAd(game, "member", "channel", "1.0", true, GAME_OBJECT);
		idle();
		// On a 360 by 640 dp portrait phone the same flag gives a WRAP_CONTENT width instead.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, AdsPluginActivity.galrovel_view.getLayoutParams().width);
	}

	@Test
	public void interstitialIsPreparedShownAndClosedByTheBackKeyFirst() {
		AdsPluginActivity.initInterstitialAd(game, "member", "channel", "1.0", GAME_OBJECT);
		AdsPluginActivity.requestInterstitial(game);
		AdsPluginActivity.showInterstitialAd(game);
		idle();
		// The first back press closes the open interstitial and the game keeps running; only the
		// second reaches the activity and finishes it.
		game.onBackPressed();
		assertFalse(game.isFinishing());
		assertEquals("[AdsManager.onInterstitialPrepared(\"\"), AdsManager.onInterstitialExposure(\"\"), AdsManager.onInterstitialClosed(\"\")]",
				unityHeard().toString());
		game.onBackPressed();
		assertTrue(game.isFinishing());
	}

	@Test
	public void mediaShownBeforeItsRequestIsRetriedOnceHalfASecondLater() {
		AdsPluginActivity.IsMediaPrepared(game, GAME_OBJECT);
		AdsPluginActivity.InitMedia(game, "member", "channel", "1.0", GAME_OBJECT);
		// showMedia comes before requestMedia, so the show cannot play yet and is queued for a
		// retry.
		AdsPluginActivity.showMedia(game);
		AdsPluginActivity.requestMedia(game);
		idle();
		AdsPluginActivity.IsMediaPrepared(game, GAME_OBJECT);
		assertEquals("[AdsManager.onIsMediaPrepared(\"false\"), AdsManager.onIsMediaPrepared(\"true\")]", unityHeard().toString());

		// idle never advances the clock, so at 499 ms the retry has not run; one more ms reaches
		// 500 ms and the show plays through exposure, incentive and close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertEquals(2, unityHeard().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("[AdsManager.onMediaExposure(\"\"), AdsManager.onMediaIncentived(\"\"), AdsManager.onMediaClosed(\"\")]",
				unityHeard().subList(2, 5).toString());
	}

	@Test
	public void helpersReachTheirTargetsAndDestroyReleasesEveryAd() {
		AdsPluginActivity.showToast(game, "Hello from Unity");
		idle();
		assertEquals("Hello from Unity", ShadowToast.getTextOfLatestToast());
		AdsPluginActivity.showLog("csharp", "a line from C#");
		AdsPluginActivity.startDebugging(game, "member", "channel", "1.0");
		AdsPluginActivity.CheckPermission();
		assertEquals("a line from C#", ShadowLog.getLogsForTag("csharp").get(0).msg);
		assertEquals(1, ShadowLog.getLogsForTag("YumiDebugging").size());
		assertEquals(1, ShadowLog.getLogsForTag("YumiCheckPermission").size());

		// "+hdpi" is a density of 1.5, so 50 dp gives 75 px and 75 px gives back 50 dp.
		RuntimeEnvironment.setQualifiers("+hdpi");
		assertEquals(75, AdsPluginActivity.dip2px(game, 50));
		assertEquals(50, game.px2dip(game, 75));

		AdsPluginActivity.addBannerAd(game, "member", "channel", "1.0", false, GAME_OBJECT);
		AdsPluginActivity.initInterstitialAd(game, "member", "channel", "1.0", GAME_OBJECT);
		AdsPluginActivity.requestInterstitial(game);
		AdsPluginActivity.showInterstitialAd(game);
		idle();
		// Destroying the activity must close the open banner and interstitial, each reported to
		// Unity.
		controller.pause().stop().destroy();
		List<String> heard = unityHeard();
		assertTrue(heard.contains("AdsManager.onBannerClosed(\"\")"));
		assertTrue(heard.contains("AdsManager.onInterstitialClosed(\"\")"));
	}
}
