/*
 * Tests RegistrationIntentService against a MockWebServer. Each run stores the server URL in
 * preferences, runs the service's work and waits for REGISTRATION_COMPLETE. A receiver installed
 * before every test records the SENT_TOKEN_TO_SERVER value at each completion. A test can
 * therefore check both what was posted and whether the token counted as sent.
 */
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

	// SENT_TOKEN_TO_SERVER as it stands at each REGISTRATION_COMPLETE
	private final List<Boolean> sentOnCompletion = new ArrayList<Boolean>();

	@Before
	public void listen() {
		// Installed in @Before so no completion is missed; it reads the preference when the
		// broadcast arrives, capturing the value stored before it.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				sentOnCompletion.add(preferences.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false));
			}
		}, new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
	}

	@After
	public void tearDown() throws Exception {
		// One test also shuts the server down itself; this call still runs after it.
		server.shutdown();
	}

	private void register(String url) throws InterruptedException {
		// The completion count before this run lets the wait below detect one new broadcast.
		int completions = sentOnCompletion.size();
		preferences.edit().putString(RegistrationIntentService.SERVER_URL, url).apply();
		Intent intent = new Intent(context, RegistrationIntentService.class);
		// onHandleIntent is called directly on the test thread rather than through the service's
		// own worker.
		Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
		// Polls up to 250 times at 20 ms, about 5 s, idling the main looper so broadcasts posted
		// to it are delivered; if none arrives, the caller's checks on sentOnCompletion fail.
		for(int i = 0; i < 250 && sentOnCompletion.size() == completions; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void registrationPostsTheTokenToTheServerAndBroadcastsCompletion() throws Exception {
		// A resultCode of 200 in the JSON body is the success case.
		server.enqueue(new MockResponse().setBody("{\"resultCode\":200,\"message\":\"ok\"}"));
		register(server.url("/reg").toString());

		// Waits at most 5 s; a null result would fail on the next line.
		RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("POST", request.getMethod());
		// The body must be a JSON object with platform_os "android" and a non-empty push_token.
		JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
		assertEquals("android", body.get("platform_os").getAsString());
		assertFalse(body.get("push_token").getAsString().isEmpty());
		assertEquals(Arrays.asList(true), sentOnCompletion);
	}

	@Test
	public void refusedUnreadableOrUnreachableRegistrationIsNotSent() throws Exception {
		// An HTTP 200 reply whose JSON resultCode is 500; the service is expected to log the
		// message "db down" under the tag RegIntentService.
		server.enqueue(new MockResponse().setBody("{\"resultCode\":500,\"message\":\"db down\"}"));
		register(server.url("/reg").toString());
		assertTrue(waitFor("db down"));
		// An HTTP 500 whose body is not JSON.
		server.enqueue(new MockResponse().setResponseCode(500).setBody("<b>Fatal error</b>"));
		register(server.url("/reg").toString());

		// After shutdown the same URL refuses connections, giving the unreachable case.
		server.shutdown();
		register(server.url("/reg").toString());
		// Each of the three failures still broadcasts completion, with the flag false every time.
		assertEquals(Arrays.asList(false, false, false), sentOnCompletion);
	}

	private boolean waitFor(String message) throws InterruptedException {
		// Scans every log entry for the tag every 20 ms for up to about 5 s, matching the message
		// exactly.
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
