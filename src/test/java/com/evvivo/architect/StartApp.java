/*
 * Manual entry point rather than a check: it launches the launcher activity under Robolectric,
 * optionally titled from the "title" system property, and creates the preview surface. It then
 * prints the title, the world URL that was loaded and whether the sensor and camera services run.
 */
package com.evvivo.architect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evvivo.samples.EovisionLauncherActivity;
import com.evvivo.tools.services.PlatformService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, under Robolectric: `mvn -q test -Dtest=StartApp [-Dtitle=...]`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Intent intent = new Intent();
		// Without the property, the activity keeps its default title.
		if (System.getProperty("title") != null) {
			intent.putExtra(EovisionLauncherActivity.EXTRAS_KEY_ACTIVITY_TITLE_STRING, System.getProperty("title"));
		}
		EovisionLauncherActivity activity = Robolectric.buildActivity(EovisionLauncherActivity.class, intent)
				.create().start().postCreate(null).resume().visible().get();
		ArchitectView view = activity.findViewById(com.eovision.oneearth.R.id.architectView);
		LifecycleAndRenderingTest.createPreviewSurface(view);

		System.out.println("Title: " + activity.getTitle());
		System.out.println("World: " + shadowOf(view.world).getLastLoadedUrl());
		for (PlatformService service : new PlatformService[] {view.serviceManager.getSensorService(), view.serviceManager.getDeviceService()}) {
			System.out.println("Service " + service.getName() + ": " + (service.isStarted() ? "started" : "stopped"));
		}
	}
}
