package com.brivovan.pushforandroid.gcm840;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	private final MockWebServer server = new MockWebServer();

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private void register(String url) {
		preferences.edit().putString(RegistrationIntentService.SERVER_URL, url).apply();
		Intent intent = new Intent(context, RegistrationIntentService.class);
		Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void registrationPostsTheTokenToTheServerAndBroadcastsCompletion() throws Exception {
		final AtomicInteger completions = new AtomicInteger();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				completions.incrementAndGet();
			}
		}, new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
		server.enqueue(new MockResponse().setBody("{\"resultCode\":200,\"message\":\"ok\"}"));
		register(server.url("/reg").toString());

		RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("POST", request.getMethod());
		JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
		assertEquals("android", body.get("platform_os").getAsString());
		assertFalse(body.get("push_token").getAsString().isEmpty());
		assertTrue(preferences.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, completions.get());
	}

	@Test
	public void refusedRegistrationIsLoggedAndUnreachableServerIsNotSent() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"resultCode\":500,\"message\":\"db down\"}"));
		register(server.url("/reg").toString());
		assertTrue(waitFor("db down"));

		server.shutdown();
		register(server.url("/reg").toString());
		long deadline = System.currentTimeMillis() + 5000;
		while(preferences.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, true) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertFalse(preferences.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, true));
	}

	private boolean waitFor(String message) throws InterruptedException {
		for(int i = 0; i < 250; i++) {
			for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("RegIntentService")) {
				if(message.equals(item.msg)) {
					return true;
				}
			}
			Thread.sleep(20);
		}
		return false;
	}
}
