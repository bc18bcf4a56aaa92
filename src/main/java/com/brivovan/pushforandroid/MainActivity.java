/*
 * Entry screen that loads a link delivered with a push notification into its WebView, starts
 * RegistrationIntentService on every creation, and while in the foreground shows a toast each time
 * that service broadcasts REGISTRATION_COMPLETE. The toast reports success or failure from the
 * SENT_TOKEN_TO_SERVER preference, not from anything carried by the broadcast.
 */
package com.brivovan.pushforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brivovan.pushforandroid.gcm840.RegistrationIntentService;

public class MainActivity extends AppCompatActivity {

	private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The result is read from default shared preferences, so the flag must be stored
			// before REGISTRATION_COMPLETE is sent; an absent key counts as failure and shows
			// token_error.
			boolean sentToken = PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false);
			Toast.makeText(context, sentToken ? R.string.token_sent : R.string.token_error, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 푸시 알림에서 전달된 링크를 연다.
		String pushUrl = getIntent().getStringExtra("pushUrl");
		// A missing or empty pushUrl leaves the WebView unloaded, as on a normal launch.
		if(pushUrl != null && !pushUrl.isEmpty()) {
			WebView webView = (WebView) findViewById(R.id.wv_main);
			// Without a WebViewClient, page loads would be handed to an outside browser instead of
			// staying in this view.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(pushUrl);
		}

		// Runs on each onCreate, so a recreated activity registers again.
		startService(new Intent(this, RegistrationIntentService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so a completion broadcast
		// sent while paused is dropped, not queued.
		LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
				new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
		super.onPause();
	}
}
