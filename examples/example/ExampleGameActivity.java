/*
 * Loads the native game library named by the noodlenews.host.library property, creates the client
 * for the "android" platform with gdpr false and registers a delegate that prints each callback.
 * It then starts the session and passes any new intent on to the client. The news field is public
 * so that the test can read the client directly.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvilor.noodlenews.INoodleNewsBaseClient;
import com.obvilor.noodlenews.INoodleNewsClientDelegate;
import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.promotion.Creative;

/**
 * The example game's Activity: it loads the native game host, gets its NoodleNews client, prints the
 * client's callbacks and starts a session.
 */
public class ExampleGameActivity extends Activity {
	public INoodleNewsBaseClient news;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The library has to load before getClient, because the client reports its results to the
		// game through native methods that this library implements.
		System.load(System.getProperty("noodlenews.host.library"));

		news = NoodleNewsClient.getClient(this, "android", false);
		news.setDelegate(new INoodleNewsClientDelegate() {
			@Override
			public void willShowMoreGames() {
				System.out.println("delegate: willShowMoreGames()");
			}

			@Override
			public void didDismissMoreGames() {
				System.out.println("delegate: didDismissMoreGames()");
			}

			@Override
			public void willShowCreative(Creative creative, boolean fullscreen) {
				System.out.println("delegate: willShowCreative(" + creative + ", " + fullscreen + ")");
			}

			@Override
			public void didDismissCreative(Creative creative, boolean campaignEnd) {
				System.out.println("delegate: didDismissCreative(" + creative + ", " + campaignEnd + ")");
			}
		});
		news.startSession(this, false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this call the client would never see intents that reach the already running
		// Activity.
		news.onNewIntent(intent);
	}
}
