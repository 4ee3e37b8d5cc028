/*
 * Shared set-up for the noodlenews tests. Before each test StudioServer starts and a Timber tree
 * copies every log message into logs; all trees are uprooted after it. launch sets a delegate that
 * records each callback as a string, and startGame also waits for session and media. idle steps
 * the looper 20 ms at a time with real sleeps so network threads can finish.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obvilor.noodlenews.promotion.Creative;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import example.ExampleGameActivity;
import studio.StudioServer;
import timber.log.Timber;
import unnamed._u6e8u6e6u6e4;

/**
 * Starts the example game against the studio server stand-in and records what the client logs and
 * tells its delegate.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class StudioTestBase {
	/**
	 * logged() matches whole messages, so GOOD, two keys joined, matches only a message equal to
	 * both in a row.
	 */
	static final String GOOD = _u6e8u6e6u6e4._۟ۦۥ(16895) + _u6e8u6e6u6e4._۟ۦۥ(16858);
	static final String NO_SESSION = _u6e8u6e6u6e4._۟ۦۥ(16894);

	protected StudioServer server;
	/**
	 * Guarded by its own lock because Timber calls the tree on whichever thread logs.
	 */
	protected final List<String> logs = new ArrayList<>();
	protected final List<String> delegateCalls = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = StudioServer.start();
		Timber.plant(new Timber.Tree() {
			@Override
			protected void log(int priority, String tag, String message, Throwable t) {
				synchronized (logs) {
					logs.add(message);
				}
			}
		});
	}

	@After
	public void uproot() {
		Timber.uprootAll();
	}

	protected ActivityController<ExampleGameActivity> controller;

	protected ExampleGameActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup();
		ExampleGameActivity game = controller.get();
		game.news.setDelegate(new INoodleNewsClientDelegate() {
			@Override
			public void willShowMoreGames() {
				delegateCalls.add("willShowMoreGames");
			}

			@Override
			public void didDismissMoreGames() {
				delegateCalls.add("didDismissMoreGames");
			}

			@Override
			public void willShowCreative(Creative creative, boolean fullscreen) {
				delegateCalls.add("willShowCreative " + creative.id + " " + fullscreen);
			}

			@Override
			public void didDismissCreative(Creative creative, boolean campaignEnd) {
				delegateCalls.add("didDismissCreative " + creative.id + " " + campaignEnd);
			}
		});
		return game;
	}

	/**
	 * Launches the example game and waits until its session is parsed and its media downloaded.
	 */
	protected ExampleGameActivity startGame(Intent intent) {
		// Clearing first keeps a GOOD from an earlier start in the same test from ending the wait
		// early.
		synchronized (logs) {
			logs.clear();
		}
		ExampleGameActivity game = launch(intent);
		idleUntil(() -> logged(GOOD) && game.news.hasPendingCreative(Creative.Type.IMAGE) && game.news.hasPendingCreative(Creative.Type.VIDEO));
		return game;
	}

	protected boolean logged(String message) {
		synchronized (logs) {
			return logs.contains(message);
		}
	}

	/**
	 * At most 500 steps of 20 ms, the 10 s the message names.
	 */
	protected static void idleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
		}
		assertTrue("waited 10 s", condition.getAsBoolean());
	}

	protected static void idle() {
		// Moves the looper clock 20 ms, running what falls due, then sleeps 1 ms of real time so
		// background threads can post results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
