/*
 * Starts StudioServer, builds ExampleGameActivity under Robolectric and pumps the main looper
 * until the client has a support identifier, for at most 500 rounds. It then pumps 50 more rounds
 * before printing what the client reports. It ends by asking the client to show a creative and the
 * more-games page, and reports which dialog, if any, each call opened. Every wait goes through
 * idle, which moves the simulated clock forward and also gives real time to background threads.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import studio.StudioServer;
import timber.log.Timber;

/**
 * Runs the example game under Robolectric (Android's host) against the studio server stand-in:
 * mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExampleGame {

	@Test
	public void run() throws Exception {
		StudioServer.start();
		// The SDK's own log, which holds the server's answers
		ShadowLog.stream = System.out;
		Timber.plant(new Timber.DebugTree());
		ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		// The loop stops at the first round where getSupportIdentifier is non-null. At worst it
		// runs 500 rounds, which adds up to about 5 s of real sleep and 10 s of looper time.
		for (int i = 0; i < 500 && game.news.getSupportIdentifier() == null; i++) {
			idle();
		}
		// Lets the image and video creatives finish their downloads
		for (int i = 0; i < 50; i++) {
			idle();
		}

		System.out.println("availableCampaignCount: " + game.news.availableCampaignCount());
		System.out.println("hasPendingCreative: " + game.news.hasPendingCreative());
		System.out.println("getNativeCreative: " + game.news.getNativeCreative());
		System.out.println("getSupportIdentifier: " + game.news.getSupportIdentifier());
		System.out.println("getAllSupportResponseIDs: " + game.news.getAllSupportResponseIDs());
		System.out.println("getSupportResponseContent(" + game.news.getSupportResponseID() + "): "
				+ game.news.getSupportResponseContent(game.news.getSupportResponseID()));
		System.out.println("getVideoCacheDirectoryPath: " + game.news.getVideoCacheDirectoryPath());

		game.news.showCreative();
		idle();
		// getLatestDialog returns the most recently shown dialog, so null here means showCreative
		// opened nothing.
		Dialog creative = ShadowDialog.getLatestDialog();
		System.out.println("showCreative() shows: " + (creative == null ? "nothing" : creative.getClass().getSimpleName()));

		game.news.showMoreGames();
		idle();
		Dialog moreGames = ShadowDialog.getLatestDialog();
		// When showMoreGames opens no new dialog, getLatestDialog still returns the creative's
		// dialog, or null if there was none. In both cases the identity check prints "nothing".
		System.out.println("showMoreGames() shows: " + (moreGames == creative ? "nothing" : moreGames.getClass().getSimpleName()));
	}

	/**
	 * Moves the main looper's clock 20 ms forward to run the tasks due by then. It then sleeps 10
	 * ms of real time so the download and network threads can make progress.
	 */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Thread.sleep(10);
	}
}
