package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID, which is not served here.
 * getToken hands out this install's token: made on the first call, then kept in the app's preferences.
 */
public class InstanceID {

	private static final String PREFS = "com.google.android.gms.iid";
	private final SharedPreferences preferences;

	private InstanceID(Context context) {
		preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = authorizedEntity + "/" + scope;
		String token = preferences.getString(key, null);
		if(token == null) {
			// Token is a local random UUID; Play services fetches it from Google's servers,
			// possibly throwing IOException.
			token = UUID.randomUUID().toString();
			preferences.edit().putString(key, token).apply();
		}
		return token;
	}
}
