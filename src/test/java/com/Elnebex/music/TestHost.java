/*
 * Test helpers for Robolectric that record local broadcasts into lists and run queued service
 * starts through their IntentService. reset clears the shared LocalBroadcastManager. record then
 * registers a receiver that appends matching broadcasts to the returned list. runNextService and
 * idleUntil idle the main looper so posted work and broadcasts reach those lists.
 */
package com.Elnebex.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app, local broadcasts recorded, started services run as Android runs
 * them, and waits for work on other threads.
 */
final class TestHost {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Drops the LocalBroadcastManager of earlier tests, whose receivers the host does not
	 * unregister between tests.
	 */
	static void reset() throws ReflectiveOperationException {
		final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Nulling the static field makes the next getInstance build a fresh manager with no
		// receivers left over.
		instance.set(null, null);
	}

	static List<Intent> record(final String... actions) {
		final List<Intent> received = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions) {
			filter.addAction(action);
		}
		// Intents carrying CATEGORY_DEFAULT then still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Intents are appended in delivery order, so the end of the list holds the newest.
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** The last recorded broadcast of the action. */
	static Intent last(final List<Intent> received, final String action) {
		// Scans from the end, so the newest match wins: with two broadcasts of one action
		// recorded, the second is returned.
		for (int i = received.size() - 1; i >= 0; i--) {
			if (action.equals(received.get(i).getAction())) {
				return received.get(i);
			}
		}
		throw new AssertionError("no broadcast " + action);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, waiting up to ten seconds. */
	static void idleUntil(final BooleanSupplier condition) throws InterruptedException {
		// 1000 rounds of 10 ms give the ten-second limit. Each round idles the looper so work
		// posted from other threads runs.
		for (int i = 0; (i < 1000) && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		// Checks again after the loop, so a timeout fails the test instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	/** Handles the next started service's intent in its IntentService and delivers what it broadcasts. */
	static Intent runNextService() throws ClassNotFoundException {
		// With no start queued, intent is null and the next line throws.
		final Intent intent = shadowOf(app()).getNextStartedService();
		Robolectric.buildIntentService(
			Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent)
			.create().handleIntent();
		// Delivers broadcasts the service posted to the main looper while handling the intent.
		idle();
		return intent;
	}
}
