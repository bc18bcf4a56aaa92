package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' GcmListenerService, which is not served here.
 * Each intent it is started with is one push: its "from" extra and its extras as data go to
 * onMessageReceived, then the service stops.
 */
public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any intent counts as a message here; Play services checks its action first.
		if(intent != null) {
			Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
			onMessageReceived(data.getString("from"), data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
