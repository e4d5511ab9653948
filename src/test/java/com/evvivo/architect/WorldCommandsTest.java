/*
 * Feeds command URLs to the WebViewClient that the launcher registered and checks what the
 * activity does with each one. The outcomes checked are intents it starts, toasts, JavaScript it
 * runs, back key handling, a spoofed location and finishing.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.eovision.oneearth.R;
import com.evvivo.samples.EovisionLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WorldCommandsTest {

	private ArchitectView view;
	private WebViewClient client;

	/**
	 * Calls the client as the WebView would for a link and returns whether it took over the URL.
	 */
	private boolean open(String url) {
		return client.shouldOverrideUrlLoading(view.world, url);
	}

	@Test
	public void worldCommandsReachTheActivity() {
		EovisionLauncherActivity activity = Robolectric.buildActivity(EovisionLauncherActivity.class).setup().get();
		view = activity.findViewById(R.id.architectView);
		client = shadowOf(view.world).getWebViewClient();
		ShadowActivity started = shadowOf(activity);

		// Query values arrive decoded, so %20 becomes a space.
		assertTrue(open("architect://world?type=share&title=Hi&description=A%20B"));
		Intent intent = started.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("A B", intent.getStringExtra(Intent.EXTRA_TEXT));

		open("architect://world?type=call&value=0123");
		intent = started.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:0123", intent.getDataString());

		// An encoded URL value is decoded before it is opened.
		open("architect://world?type=url&value=https%3A%2F%2Fexample.com");
		assertEquals("https://example.com", started.getNextStartedActivity().getDataString());

		open("architect://world?type=map&latitude=48.5&longitude=16.25&label=Vienna");
		assertEquals("http://maps.google.com/maps?q=loc:48.5,16.25(Vienna)", started.getNextStartedActivity().getDataString());

		// A latitude that is not a number shows an error toast instead of starting anything.
		open("architect://world?type=map&latitude=north&longitude=16.25&label=Vienna");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unexpected Error occured"));

		// Robolectric now throws ActivityNotFoundException for intents that no activity handles,
		// as a device without the target app would.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		open("architect://world?type=launchEvvivoMap&worldId=7");
		// The missing app is reported by toast.
		assertEquals("You must install Evvivo for this feature...", ShadowToast.getTextOfLatestToast());

		open("architect://world?type=alert&method=onBack()&description=Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		// The method parameter is run as given.
		assertEquals("javascript:onBack()", shadowOf(view.world).getLastLoadedUrl());

		open("architect://world?type=forwardback&method=onBack");
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// After forwardback, the back key goes to the page with "();" added to the method name,
		// and onKeyDown returns false.
		assertEquals("javascript:onBack();", shadowOf(view.world).getLastLoadedUrl());

		open("architect://world?type=spoof&latitude=48.2&longitude=16.37&altitude=171");
		assertEquals(171f, (Float) ReflectionHelpers.getField(activity, "spoofedAltitude"), 0f);

		// Ordinary URLs return false and start nothing.
		assertFalse(open("https://example.com"));
		assertNull(started.getNextStartedActivity());

		// closeexperience finishes the activity.
		open("architect://world?type=closeexperience");
		assertTrue(activity.isFinishing());
	}
}
