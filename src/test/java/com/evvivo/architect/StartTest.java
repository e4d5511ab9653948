/*
 * Checks that the launcher activity titles itself, loads the bundled world and starts sensors and
 * rendering. It also checks that a Waiter thread finishes an activity left untouched past its
 * period.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.eovision.oneearth.R;
import com.evvivo.samples.EovisionLauncherActivity;
import com.evvivo.samples.utils.Waiter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheWorldAndSetsTheArViewGoing() {
		EovisionLauncherActivity activity = Robolectric.buildActivity(EovisionLauncherActivity.class).setup().get();
		// Without the title extra, the default title shows.
		assertEquals("Test-World", activity.getTitle().toString());
		ArchitectView view = activity.findViewById(R.id.architectView);
		// The world is given as an asset path, so load() prefixes it with the asset URL.
		assertEquals("file:///android_asset/eovision/index.html", shadowOf(view.world).getLastLoadedUrl());
		assertTrue(view.serviceManager.getSensorService().isStarted());
		assertTrue(view.renderView.isStarted());

		Intent intent = new Intent().putExtra(EovisionLauncherActivity.EXTRAS_KEY_ACTIVITY_TITLE_STRING, "Vienna");
		// The extra overrides the default title.
		assertEquals("Vienna", Robolectric.buildActivity(EovisionLauncherActivity.class, intent).setup().get().getTitle().toString());
	}

	@Test
	public void waiterFinishesTheActivityIdleLongerThanItsPeriod() throws InterruptedException {
		Waiter waiter = new Waiter(10);
		waiter.start();
		// run() forgets any activity before its first sleep
		while (waiter.getState() != Thread.State.TIMED_WAITING) {
			// Short sleeps until getState reports TIMED_WAITING, that is, until the thread sits in
			// its first sleep.
			Thread.sleep(1);
		}
		// a poll with no activity registered, and later one that finishes an activity, keep it going
		waiter.forceInterrupt();
		// Gives the thread time to run the poll with nothing registered.
		Thread.sleep(50);
		for (int round = 0; round < 2; round++) {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			waiter.touch(activity);
			// Waits before the interrupt that makes the thread poll again.
			Thread.sleep(50);
			waiter.forceInterrupt();
			// Polls for up to 500 rounds of 10 ms, about five seconds.
			for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
				Thread.sleep(10);
			}
			assertTrue(activity.isFinishing());
		}
		// Stop first, then interrupt so that a sleeping thread wakes and sees it; join waits at
		// most five seconds.
		waiter.stopWaiter();
		waiter.forceInterrupt();
		waiter.join(5000);
	}
}
