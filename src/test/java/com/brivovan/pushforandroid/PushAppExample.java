/*
 * Walkthrough of the push app under Robolectric that prints its results rather than asserting
 * them. It points registration at a RegisterDeviceServer, launches MainActivity, runs the
 * registration service that MainActivity starts and waits for the result toast. It then delivers a
 * general push and a coupon push and opens the screen behind each resulting notification.
 */
package com.brivovan.pushforandroid;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brivovan.pushforandroid.gcm840.MyGcmListenerService;
import com.brivovan.pushforandroid.gcm840.RegistrationIntentService;
import com.brivovan.pushserver.RegisterDeviceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The app as a user sees it: Robolectric does Android's part, the stand-in server the registration server's. */
@RunWith(RobolectricTestRunner.class)
public class PushAppExample {

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The server's URL is stored under SERVER_URL before launch, so the registration run posts
		// to this server.
		RegisterDeviceServer server = new RegisterDeviceServer(0);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(RegistrationIntentService.SERVER_URL, server.getUrl()).apply();

		Robolectric.buildActivity(MainActivity.class).setup();
		// Robolectric records services that MainActivity starts without running them, so the
		// recorded intent is run by hand on the next line.
		Intent registration = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
		// Polls up to 250 times at 20 ms, about 5 s, idling the main looper each time so the
		// completion broadcast reaches the activity's receiver and the toast is shown.
		for(int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		Intent general = new Intent(app, MyGcmListenerService.class).putExtra("from", "sender")
				.putExtra("title", "Spring sale").putExtra("content", "New arrivals are in").putExtra("link", "http://shop.example/news");
		// Copies every extra from general, then overrides title, content and link and adds the
		// coupon extra.
		Intent coupon = new Intent(general).putExtra("title", "Your coupon").putExtra("content", "10% off today")
				.putExtra("link", "http://shop.example/coupon/10").putExtra("coupon", "coupon");
		Robolectric.buildService(MyGcmListenerService.class, general).create().startCommand(0, 1);
		// The two starts use distinct start ids, 1 and 2.
		Robolectric.buildService(MyGcmListenerService.class, coupon).create().startCommand(0, 2);

		for(Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("Notification: " + shadowOf(notification).getContentTitle() + " - " + shadowOf(notification).getContentText());
			// The saved intent behind each notification's PendingIntent names the screen to open
			// and carries the link extras.
			Intent open = shadowOf(notification.contentIntent).getSavedIntent();
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(open.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(screen, open).setup().get();
			// Casting the first child of the content frame works only if the screen's layout root
			// is its WebView.
			WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			System.out.println("  opens " + screen.getSimpleName() + ", which loads " + shadowOf(webView).getLastLoadedUrl());
		}
		System.out.println("Devices the server holds: " + server.getDevices());
		// Stops the server so it does not outlive the run.
		server.stop();
	}
}
