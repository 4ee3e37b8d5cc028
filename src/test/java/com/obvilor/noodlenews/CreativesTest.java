/*
 * Shows each creative type of the noodlenews client in the example game and answers it through
 * Robolectric's shadows. It then checks both ends: the view posts StudioServer records and the
 * delegate calls StudioTestBase records as strings. startGame first waits until the session is
 * parsed and media cached, so forceShowCreative has creatives to pick. Ids, titles and links come
 * from server.data; a test that edits it puts it back in finally.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.Utils;
import com.obvilor.noodlenews.promotion.Creative;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import example.ExampleGameActivity;
import unnamed._u6e8u6e6u6e4;

public class CreativesTest extends StudioTestBase {

	/**
	 * Idles until StudioServer holds at least count view posts, then returns the count-th. With 3
	 * posts before an action, waitForView(4) gives the first post the action caused.
	 */
	private JSONObject waitForView(int count) {
		idleUntil(() -> server.views.size() >= count);
		return server.views.get(count - 1);
	}

	/**
	 * Pops the next started activity from the shadow's queue, so each call consumes one opened
	 * link.
	 */
	private static String openedLink(ExampleGameActivity game) {
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		return opened.getDataString();
	}

	@Test
	public void textCreativesShowBrandedOrPlainAndPostEachAnswer() throws Exception {
		ExampleGameActivity game = startGame(null);
		INoodleNewsBaseClient news = game.news;
		int views = server.views.size();

		// The branded layout is inflated from the resources that aapt packaged
		news.forceShowCreative(Creative.Type.TEXT);
		idle();
		Dialog branded = ShadowDialog.getLatestDialog();
		assertEquals("NOODLE KIDS IS OUT", ((TextView) branded.findViewById(R.id.textcreative_title)).getText().toString());
		// Declining posts a view for creative 11 with action "negative" and the user's uuid as id.
		branded.findViewById(R.id.textcreative_negative_button).performClick();
		idle();
		JSONObject declined = waitForView(views + 1);
		assertEquals(11, declined.getInt("creative_id"));
		assertEquals("negative", declined.getString("action"));
		assertEquals(new Database(game).getUser().uuid, declined.getString("id"));
		assertEquals("didDismissCreative 11 false", delegateCalls.get(1));

		// Text creative 11 is viewed now, so the plain, persistent text creative 21 comes next
		news.forceShowCreative(Creative.Type.TEXT);
		idle();
		AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("NOODLE RACE", shadowOf(plain).getTitle().toString());
		assertNotEquals(View.VISIBLE, plain.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		plain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.obvilor.noodlerace", openedLink(game));
		assertEquals("positive", waitForView(views + 2).getString("action"));
		// Index 3 follows will 11, did 11 and will 21; true marks the campaign's end.
		assertEquals("didDismissCreative 21 true", delegateCalls.get(3));
	}

	@Test
	public void brandedTextCreativeHidesTheButtonWithoutText() throws Exception {
		// The first creative of the first campaign is the branded text creative; its negative text
		// is removed before launch and restored even when an assert fails.
		JSONObject text = server.data.getJSONArray("campaigns").getJSONObject(0).getJSONArray("creatives").getJSONObject(0);
		Object negative = text.remove("negative_text");
		try {
			startGame(null).news.forceShowCreative(Creative.Type.TEXT);
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(View.GONE, dialog.findViewById(R.id.textcreative_negative_button).getVisibility());
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.textcreative_positive_button).getVisibility());
		} finally {
			text.put("negative_text", negative);
		}
	}

	@Test
	public void imageCreativeShowsItsScaledImageAndAClickAcceptsIt() throws Exception {
		ExampleGameActivity game = startGame(null);
		game.news.forceShowCreative(Creative.Type.IMAGE);
		idle();
		ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.news_image);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Width is 2400 px or Utils.getMaxTextureSize, whichever is smaller, at a 2:1 shape: with
		// a limit of 2048 the bitmap is 2048 by 1024.
		assertEquals(Math.min(2400, Utils.getMaxTextureSize()), bitmap.getWidth());
		assertEquals(bitmap.getWidth() / 2, bitmap.getHeight());

		int views = server.views.size();
		// A click on the image itself accepts creative 12: the link opens, a view is posted and
		// the campaign ends.
		image.performClick();
		idle();
		assertEquals("market://details?id=com.obvilor.noodlekids", openedLink(game));
		assertEquals(12, waitForView(views + 1).getInt("creative_id"));
		assertEquals("didDismissCreative 12 true", delegateCalls.get(1));
	}

	@Test
	public void videoCreativePlaysItsCachedFileFullScreenAndAnUnplayableOneIsAborted() {
		INoodleNewsBaseClient news = startGame(null).news;
		int views = server.views.size();
		news.forceShowCreative(Creative.Type.VIDEO);
		idle();
		assertEquals("willShowCreative 23 true", delegateCalls.get(0));
		VideoView video = ShadowDialog.getLatestDialog().findViewById(R.id.news_video);
		// Normalized File paths show the video plays from a file directly inside the client's
		// video cache directory.
		assertEquals(new File(news.getVideoCacheDirectoryPath()).getPath(), new File(shadowOf(video).getVideoPath()).getParent());

		// A player error dismisses the creative at once, with campaignEnd false.
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("didDismissCreative 23 false", delegateCalls.get(1));
		// Twenty idles give 400 ms of looper time with real pauses, and still no view is posted
		// for the aborted video.
		for (int i = 0; i < 20; i++) {
			idle();
		}
		assertEquals(views, server.views.size());
	}

	@Test
	public void forceShowCreativeMatchesTheTypeOrFallsBackToTheLastCreative() {
		INoodleNewsBaseClient news = startGame(null).news;
		// A null type shows nothing and calls no delegate method; UNKNOWN matches no type yet
		// still shows creative 11.
		news.forceShowCreative(null);
		assertTrue(delegateCalls.isEmpty());
		news.forceShowCreative(Creative.Type.UNKNOWN);
		assertEquals("willShowCreative 11 false", delegateCalls.get(0));

		news.hitNativeCreative(14);
		news.dismissedNativeCreative(24);
		news.forceShowCreative(Creative.Type.NATIVE);
		assertEquals("willShowCreative 24 false", delegateCalls.get(delegateCalls.size() - 1));
	}

	@Test
	public void nativeCreativesGiveTheirDataAndReportHitsAndDismissals() throws Exception {
		ExampleGameActivity game = startGame(null);
		INoodleNewsBaseClient news = game.news;
		// The key made from id 16917 holds the creative's id, 14.
		JSONObject json = new JSONObject(news.getNativeCreative());
		assertEquals("Noodle Kids", json.getString("headline"));
		assertEquals(14, json.getInt(_u6e8u6e6u6e4._۟ۦۥ(16917)));

		int views = server.views.size();
		// Id 99 has no native creative: it opens no link and calls no delegate, so both belong to
		// 14.
		news.hitNativeCreative(99);
		news.hitNativeCreative(14);
		assertEquals("market://details?id=com.obvilor.noodlekids", openedLink(game));
		assertEquals("positive", waitForView(views + 1).getString("action"));
		news.dismissedNativeCreative(24);
		assertEquals("negative", waitForView(views + 2).getString("action"));
		assertEquals("[didDismissCreative 14 true, didDismissCreative 24 false]", delegateCalls.toString());
		// With both native creatives answered, none is left and the result is null.
		assertNull(news.getNativeCreative());
	}

	@Test
	public void moreGamesShowsTheStudioPageAndReportsItsDismissal() {
		// launch is enough here; the test does not wait for the session before opening more games.
		ExampleGameActivity game = launch(null);
		game.news.showMoreGames();
		idle();
		assertEquals("willShowMoreGames", delegateCalls.get(0));
		DialogFragment moreGames = (DialogFragment) game.getFragmentManager().findFragmentByTag("noodlenews_more_games");
		assertEquals("https://news.studio.example?platform=android&gdpr=false&bundle_id=com.obvilor.noodlenews",
				shadowOf((WebView) moreGames.getView()).getLastLoadedUrl());

		// Cancelling the dialog is reported as didDismissMoreGames.
		moreGames.getDialog().cancel();
		idle();
		assertEquals("didDismissMoreGames", delegateCalls.get(1));
	}
}
