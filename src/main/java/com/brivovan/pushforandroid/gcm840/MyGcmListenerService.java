/*
 * Turns each incoming GCM message into a system notification. onMessageReceived reads the title,
 * content, link and coupon fields from the payload and passes them to sendNotification.
 * sendNotification picks CouponActivity or MainActivity as the tap target and posts the
 * notification. A process-wide counter gives every notification its own ID, so a new message never
 * replaces an earlier one still on screen.
 */
package com.brivovan.pushforandroid.gcm840;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.brivovan.pushforandroid.CouponActivity;
import com.brivovan.pushforandroid.MainActivity;
import com.brivovan.pushforandroid.R;

import java.util.concurrent.atomic.AtomicInteger;

public class MyGcmListenerService extends GcmListenerService {
	/**
	 * Shared by all service instances. It starts at 0, so the first ID handed out is 1, and values
	 * only grow until the process restarts.
	 */
	private static final AtomicInteger notificationIdCounter = new AtomicInteger(0);

	private static int getID() {
		return notificationIdCounter.incrementAndGet();
	}

	@Override
	public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);

		String title = data.getString("title");
		String content = data.getString("content");
		String link = data.getString("link");
		// The type is read from the payload key "coupon". It selects the coupon path only when its
		// value is exactly the string "coupon"; null or any other value goes to MainActivity.
		String type = data.getString("coupon");

		sendNotification(title, content, link, type);
	}

	private void sendNotification(String title, String content, String link, String type) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Set PendingIntent to MainActivity or CouponActivity
		PendingIntent contentIntent;
		// 알림마다 자기 PendingIntent 를 갖도록 알림 ID 를 요청 코드로 쓴다.
		int id = getID();

		if (type != null && type.equals("coupon")) {
			// Display Notification to CouponActivity
			if (link == null || link.isEmpty()) {
				// A coupon message without a link posts nothing, since CouponActivity would finish
				// immediately. The ID taken above is simply left unused.
				return;
			}

			Intent i = new Intent(this, CouponActivity.class);
			i.putExtra(CouponActivity.PARAM_COUPON_URL, link);
			contentIntent = PendingIntent.getActivity(this, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			// Display Notification to MainActivity
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("pushUrl", link);
			contentIntent = PendingIntent.getActivity(this, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(getNotificationIcon())
				.setColor(Color.parseColor("#055296"))
				.setContentTitle(title)
				.setContentText(content)
				.setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(id, mBuilder.build());
	}

	private int getNotificationIcon() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_notify_loli : R.drawable.ic_stat_notify;
	}

}
