/*
 * Robolectric tests of what a user sees. MainActivity starts registration and toasts its result
 * only while resumed, and MainActivity and CouponActivity load the URLs passed to them.
 * MyGcmListenerService posts one notification per usable push, and tapping it opens the matching
 * screen with that push's link.
 */
package com.brivovan.pushforandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.brivovan.pushforandroid.gcm840.MyGcmListenerService;
import com.brivovan.pushforandroid.gcm840.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAppTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void launchStartsRegistrationAndToastsItsResult() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// setup drives the activity through onCreate, so its startService call is already
		// recorded.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

		assertEquals(context.getString(R.string.token_sent), toastOnRegistrationComplete(true));
		assertEquals(context.getString(R.string.token_error), toastOnRegistrationComplete(false));
		// 화면을 떠나면 더 이상 알리지 않는다.
		controller.pause();
		// After pause the receiver is unregistered, so the same broadcast produces no toast.
		assertNull(toastOnRegistrationComplete(true));
	}

	private String toastOnRegistrationComplete(boolean sentToken) {
		// Resetting first makes a null result mean no toast for this broadcast.
		ShadowToast.reset();
		// The flag is stored before the broadcast, the order MainActivity's receiver relies on.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, sentToken).apply();
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(RegistrationIntentService.REGISTRATION_COMPLETE));
		// The local broadcast is delivered only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void pushUrlAndCouponUrlAreLoadedWithoutUrlCouponScreenFinishes() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(context, MainActivity.class).putExtra("pushUrl", "http://push.example/news")).setup().get();
		// setup runs onCreate with the pushUrl extra, so the URL is loaded before this check.
		assertEquals("http://push.example/news", shadowOf((WebView) main.findViewById(R.id.wv_main)).getLastLoadedUrl());

		CouponActivity coupon = Robolectric.buildActivity(CouponActivity.class,
				new Intent(context, CouponActivity.class).putExtra(CouponActivity.PARAM_COUPON_URL, "http://push.example/c1")).setup().get();
		WebView webView = (WebView) coupon.findViewById(R.id.wv_coupon);
		assertEquals("http://push.example/c1", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		// With no coupon URL extra, the screen is expected to finish during setup.
		assertTrue(Robolectric.buildActivity(CouponActivity.class).setup().get().isFinishing());
	}

	@Test
	public void pushesPostNotificationsThatOpenTheRightScreen() {
		push("News", "Read this", "http://push.example/news", null);
		push("More news", "Read that", "http://push.example/more", null);
		push("Coupon", "10% off", "http://push.example/c1", "coupon");
		// A coupon push with no link is expected to post nothing, which is why four pushes give
		// three notifications.
		push("Coupon", "no link", null, "coupon");

		List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(3, notifications.size());
		// Notifications come back in posting order, and the two plain pushes stay separate rather
		// than replacing each other.
		Notification news = notifications.get(0);
		assertEquals("News", shadowOf(news).getContentTitle());
		assertEquals("Read this", shadowOf(news).getContentText());
		Intent newsIntent = shadowOf(news.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), newsIntent.getComponent().getClassName());
		assertEquals("http://push.example/news", newsIntent.getStringExtra("pushUrl"));
		// 알림마다 자기 링크를 연다.
		assertEquals("http://push.example/more", shadowOf(notifications.get(1).contentIntent).getSavedIntent().getStringExtra("pushUrl"));
		// The third notification, from the coupon push, opens CouponActivity with the link under
		// PARAM_COUPON_URL.
		Intent couponIntent = shadowOf(notifications.get(2).contentIntent).getSavedIntent();
		assertEquals(CouponActivity.class.getName(), couponIntent.getComponent().getClassName());
		assertEquals("http://push.example/c1", couponIntent.getStringExtra(CouponActivity.PARAM_COUPON_URL));
	}

	private void push(String title, String content, String link, String coupon) {
		// putExtra with a null String stores the key with a null value, so an absent link or
		// coupon reads back as null.
		Intent intent = new Intent(context, MyGcmListenerService.class).putExtra("from", "sender")
				.putExtra("title", title).putExtra("content", content).putExtra("link", link).putExtra("coupon", coupon);
		// Every push uses start id 1; each call builds a new service instance.
		Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
	}
}
