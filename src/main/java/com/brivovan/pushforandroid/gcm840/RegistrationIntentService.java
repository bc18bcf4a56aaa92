/*
 * Obtains a GCM registration token and posts it as JSON to a registration server. The outcome is
 * stored as a boolean in default SharedPreferences under SENT_TOKEN_TO_SERVER, and a local
 * REGISTRATION_COMPLETE broadcast tells listeners the run has ended. onHandleIntent gets the token
 * and hands it to sendTokenAppServer, which only enqueues the POST, so success or failure is
 * decided later in the OkHttp callbacks. Only a failure while getting the token is recorded and
 * broadcast directly by onHandleIntent.
 */
package com.brivovan.pushforandroid.gcm840;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";
	private static final String BASE_URL = "http://api.example/push/push_module/register_device.php";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * ////////////// 서버로 전달이 시행됬는지 확인하는 곳 /////////////
	 **/
	public static final String SENT_TOKEN_TO_SERVER = "sendTokenToServer";
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	// 등록 서버 주소 설정 (없으면 BASE_URL)
	public static final String SERVER_URL = "serverUrl";

	private SharedPreferences sharedPreferences;

	public RegistrationIntentService(String name) {
		super(name);
	}

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Loaded before the try because both catch blocks and the asynchronous callbacks write
		// through this field.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			InstanceID instanceID = InstanceID.getInstance(this);

			// getToken blocks on the network, which is acceptable because IntentService runs
			// onHandleIntent on a worker thread. An IOException here skips the upload and falls
			// through to the failure handling.
			String token = instanceID.getToken(SENDER_ID, "GCM", null);
			Log.i(TAG, "GCM Registration Token received");

			// 서버로 토큰을 전달한다.
			sendTokenAppServer(token);

			/**
			 * ////////////// 프리퍼런스 설정과 등록 완료 알림은 서버의 응답을 받은 뒤에 한다. /////////////
			 **/
			return;
		} catch (IOException e) {
			Log.d(TAG, "Failed to complete token refresh", e);
			sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
		} catch (JSONException e) {
			Log.d(TAG, "Failed to complete token refresh", e);
			sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
		}

		/**
		 * ////////////// 등록 완료를 로컬 브로드캐스트로 알린다. /////////////
		 **/
		Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
		// Reached only from the catch blocks, because the successful path returns right after
		// handing off the upload.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}

	private void sendTokenAppServer(String token) throws JSONException {
		OkHttpClient okHttpClient = new OkHttpClient();
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("platform_os", "android");
		jsonObject.addProperty("push_token", token);

		String jsonObjStr = jsonObject.toString();
		RequestBody requestBody = RequestBody.create(JSON, jsonObjStr);
		// The URL is read from preferences when the request is built, so a changed SERVER_URL
		// applies to the next registration.
		Request request = new Request.Builder()
				.url(sharedPreferences.getString(SERVER_URL, BASE_URL))
				.post(requestBody)
				.build();
		// enqueue returns immediately, so onHandleIntent can finish before either callback runs.
		// The callbacks use the service only for its preferences and as the broadcast context.
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// 통신 오류
				sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
				LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(new Intent(REGISTRATION_COMPLETE));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				Gson gson = new Gson();
				JSONResult jsonResult = null;
				try {
					// Gson fills JSONResult by field name, so the reply must use the keys
					// resultCode and message. An empty body yields null rather than an exception.
					jsonResult = gson.fromJson(response.body().charStream(), JSONResult.class);
				} catch (JsonParseException e) {
					// JSON 이 아닌 응답 (서버 오류 페이지 등)
					Log.d(TAG, "Unreadable response", e);
				} finally {
					response.close();
				}
				// Success requires both a parsed body and resultCode 200 inside it. An HTTP 200
				// whose JSON carries resultCode 500, or a non-JSON error page, stores false.
				if (jsonResult != null && jsonResult.getResultCode() == 200) {
					sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
				} else {
					sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
					Log.d(TAG, jsonResult != null ? jsonResult.getMessage() : "Empty response");
				}
				LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(new Intent(REGISTRATION_COMPLETE));
			}
		});
	}

	/**
	 * Gson target for the server reply. Its fields are set by reflection, and resultCode stays 0
	 * when the key is absent, which counts as failure.
	 */
	static class JSONResult{
		int resultCode;
		String message;

		public int getResultCode() {
			return resultCode;
		}

		public String getMessage() {
			return message;
		}
	}
}
