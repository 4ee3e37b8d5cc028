/*
 * Checks what the noodlenews client sends in its session request and what it keeps from
 * StudioServer's answer. Tests change conditions before launch: an installed game, a refused or
 * stopped server, a child-directed flag, a push token, a pushed campaign or a changed play gap.
 * server.sessions holds each posted session body in order, and server.users maps a uuid to the
 * server's user record. Edits to server.data are undone in finally.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.gcm.GCMRegistrationIntentService;
import com.obvilor.noodlenews.promotion.Creative;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import example.ExampleGameActivity;
import studio.StudioServer;
import unnamed._u6e8u6e6u6e4;

public class SessionTest extends StudioTestBase {
	private static final String PACKAGE = "com.obvilor.noodlenews";

	/**
	 * Body of the latest session post; a game must have started first.
	 */
	private JSONObject lastSessionPost() {
		return server.sessions.get(server.sessions.size() - 1);
	}

	@Test
	public void sessionGivesUserIdsCampaignsAndSupportThenIgnoresRepeatsButNotAnotherGdprFlag() throws Exception {
		ExampleGameActivity game = startGame(null);
		INoodleNewsBaseClient news = game.news;

		// The client's Database uuid is the key the server stored the user under.
		JSONObject user = server.users.get(new Database(game).getUser().uuid);
		assertEquals(user.getString("support_id"), news.getSupportIdentifier());
		assertEquals(2, news.availableCampaignCount());
		assertEquals("7,9", news.getAllSupportResponseIDs());
		JSONObject post = lastSessionPost();
		assertTrue(post.has("advertising_id"));
		assertEquals(0, post.getJSONArray("games").length());

		int sessions = server.sessions.size();
		// Repeating the same GDPR flag is ignored: over 50 idles, about 1 s of looper time, no
		// session is posted.
		news.startSession(game, false);
		for (int i = 0; i < 50; i++) {
			idle();
		}
		assertEquals(sessions, server.sessions.size());

		// Another GDPR flag restarts the session on a new queue; the old queue's threads end
		int dispatchers = volleyDispatchers();
		// The wait needs exactly one new session post and the Volley thread count back at its
		// earlier value, so the new queue's threads replaced the old ones rather than joining
		// them.
		news.startSession(game, true);
		idleUntil(() -> server.sessions.size() == sessions + 1 && volleyDispatchers() == dispatchers);
	}

	/**
	 * Counts live threads whose class is in com.android.volley, which are the dispatcher threads
	 * of every running RequestQueue.
	 */
	private static int volleyDispatchers() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getClass().getName().startsWith("com.android.volley.")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void installedGamesLeaveTheirCampaignsOut() {
		PackageInfo race = new PackageInfo();
		race.packageName = "com.obvilor.noodlerace";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(race);
		INoodleNewsBaseClient news = launch(null).news;
		// launch, not startGame: startGame waits for a pending video, but with noodlerace
		// installed its campaign, holding video creative 23, is dropped, leaving one campaign.
		idleUntil(() -> logged(GOOD));
		assertEquals(1, news.availableCampaignCount());
		assertFalse(news.hasPendingCreative(Creative.Type.VIDEO));
	}

	@Test
	public void sessionRefusedByServerTellsNativeNoSession() throws Exception {
		JSONObject games = server.data.getJSONObject("games");
		// With this game gone from the served data the client logs NO_SESSION, never GOOD, and
		// keeps no campaigns.
		Object ours = games.remove(PACKAGE);
		try {
			INoodleNewsBaseClient news = launch(null).news;
			idleUntil(() -> logged(NO_SESSION));
			assertFalse(logged(GOOD));
			assertEquals(0, news.availableCampaignCount());
		} finally {
			games.put(PACKAGE, ours);
		}
	}

	@Test
	public void withTheServerDownNothingStartsAndTheGameCarriesOn() {
		// Stopped before launch: 100 idles give about 2 s of looper time, no log line appears and
		// the activity keeps running.
		StudioServer.stop();
		ExampleGameActivity game = launch(null);
		for (int i = 0; i < 100; i++) {
			idle();
		}
		assertFalse(logged(GOOD) || logged(NO_SESSION));
		assertEquals(0, game.news.availableCampaignCount());
		assertFalse(game.isFinishing());
	}

	@Test
	public void childDirectedGameSendsNoAdvertisingIdAndNoGames() throws Exception {
		JSONObject ours = server.data.getJSONObject("games").getJSONObject(PACKAGE);
		ours.put("child_directed", true);
		try {
			startGame(null);
			assertFalse(lastSessionPost().has("advertising_id"));
			assertFalse(lastSessionPost().has("games"));
		} finally {
			ours.put("child_directed", false);
		}
	}

	@Test
	public void registrationTokenIsSentByTheNextSession() throws Exception {
		ExampleGameActivity game = startGame(null);
		// Robolectric only records a started service, so the test runs it by hand; handleIntent
		// stores a token on the user in Database.
		Intent registration = shadowOf(game.getApplication()).getNextStartedService();
		assertEquals(GCMRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildIntentService(GCMRegistrationIntentService.class, registration).create().handleIntent();
		String token = new Database(game).getUser().gcmToken;
		assertNotNull(token);

		startGame(null);
		assertEquals(token, lastSessionPost().getString("push_token"));
	}

	@Test
	public void pushedCampaignFromLaunchOrNewIntentIsShown() {
		// Extra key for a pushed campaign id; "2" leads to creative 21 and "1" to creative 11.
		String campaignExtra = _u6e8u6e6u6e4._۟ۦۥ(16892);
		INoodleNewsBaseClient news = startGame(new Intent().putExtra(campaignExtra, "2")).news;
		assertTrue(news.hasPushCampaign());
		// Showing consumes the pushed campaign, so hasPushCampaign turns false.
		assertTrue(news.showPushCampaign());
		assertEquals("willShowCreative 21 false", delegateCalls.get(0));
		assertFalse(news.hasPushCampaign());

		// newIntent hands the extra to the running activity, where the same client picks up
		// campaign 1.
		controller.newIntent(new Intent().putExtra(campaignExtra, "1"));
		assertTrue(news.showPushCampaign());
		assertEquals("willShowCreative 11 false", delegateCalls.get(1));
	}

	@Test
	public void countsAndPendingCreativesFollowThePlayGaps() throws Exception {
		INoodleNewsBaseClient news = startGame(null).news;
		assertTrue(news.hasPendingCreative());
		assertTrue(news.hasPendingCreative(Creative.Type.NATIVE));
		assertTrue(news.hasPendingCreative(Creative.Type.IMAGE, false));

		// The game's 30 s gap holds back all but the persistent text creative 21
		news.showCreative();
		idle();
		assertFalse(news.hasPendingCreative(Creative.Type.IMAGE));
		assertTrue(news.hasPendingCreative(true));
		assertTrue(news.hasPendingCreative(Creative.Type.TEXT, false));
		assertEquals(2, news.availableCampaignCount());

		// Without a game gap, campaign 2's own 60 s gap still holds back its video
		news.resetCreativeViews();
		JSONObject ours = server.data.getJSONObject("games").getJSONObject(PACKAGE);
		// Zero seconds removes the game-wide gap for the next start; 30, the served value, is put
		// back in finally.
		ours.put("seconds_between_views", 0);
		try {
			news = startGame(null).news;
			news.forceShowCreative(Creative.Type.TEXT);
			assertFalse(news.hasPendingCreative(Creative.Type.VIDEO));
			// Right after the forced text creative, campaign 2's video waits out its 60 s while
			// the image is pending.
			assertTrue(news.hasPendingCreative(Creative.Type.IMAGE));
		} finally {
			ours.put("seconds_between_views", 30);
		}
	}

	@Test
	public void acknowledgedSupportResponseIsShownPostedAndNotReturnedAgain() throws Exception {
		ExampleGameActivity game = startGame(null);
		INoodleNewsBaseClient news = game.news;
		assertEquals(7, news.getSupportResponseID());
		assertEquals("GEMS-100,COINS-50", news.getSupportResponseContent(7));
		assertEquals("", news.getSupportResponseContent(9));

		// An id the client does not hold, 42, changes nothing.
		news.acknowledgeSupportResponse(42);
		assertEquals("7,9", news.getAllSupportResponseIDs());
		news.acknowledgeSupportResponse(7);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry for the crash! Here are some gems.", shadowOf(dialog).getMessage().toString());
		assertEquals("Studio Support", ((TextView) dialog.findViewById(R.id.support_title)).getText().toString());
		// Acknowledging 7 drops it from the list and posts it; the server stores it on the user in
		// the background.
		assertEquals("9", news.getAllSupportResponseIDs());
		JSONObject user = server.users.get(new Database(game).getUser().uuid);
		idleUntil(() -> user.optJSONArray("acknowledged").length() == 1);

		// A fresh start still lists only 9, so the acknowledgement outlives the session.
		assertEquals("9", startGame(null).news.getAllSupportResponseIDs());
	}

	@Test
	public void resetMakesViewedCreativesPendingAndVideosAreCachedInTheVideoFolder() {
		ExampleGameActivity game = startGame(null);
		INoodleNewsBaseClient news = game.news;
		news.hitNativeCreative(14);
		news.resetCreativeViews();
		assertTrue(news.getNativeCreative().contains("\"id\":14"));

		File videos = new File(game.getCacheDir(), "news_videos");
		assertEquals(videos.getPath(), news.getVideoCacheDirectoryPath());
		// One file: the video startGame waited for.
		assertEquals(1, videos.list().length);
	}
}
