/*
 * Wires a RECOBeaconManager to the bound RECOBeaconService. On connect it stores a messenger for
 * requests and a main-looper messenger for replies, pushes the scan settings, then tells the
 * connect listener. On disconnect it clears both, so later requests are dropped.
 */
package com.vellatra.recosdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Pair;

import java.util.Collection;

/**
 * <p>RECOBeaconManager와 RECOBeaconService를 연결하고, 서비스의 응답을 매니저의 리스너에 전달합니다.</p>
 */
final class BeaconServiceConnection implements ServiceConnection {

	private final RECOBeaconManager manager;

	BeaconServiceConnection(RECOBeaconManager manager) {
		this.manager = manager;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		manager.serviceMessenger = new Messenger(service);
		// Replies arrive as a Pair of payload and region. The payload is a beacon collection for
		// MSG_RANGED and a region state for MSG_STATE, and a reply with no matching listener is
		// ignored.
		manager.clientMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				Pair<?, RECOBeaconRegion> reply = (Pair<?, RECOBeaconRegion>) msg.obj;
				if(msg.what == RECOBeaconService.MSG_RANGED && manager.rangingListener != null) {
					manager.rangingListener.didRangeBeaconsInRegion((Collection<RECOBeacon>) reply.first, reply.second);
				} else if(msg.what == RECOBeaconService.MSG_STATE && manager.monitoringListener != null) {
					manager.monitoringListener.didDetermineStateForRegion((RECOBeaconRegionState) reply.first, reply.second);
				}
			}
		});
		// Must come after both messengers are set, since requests are silently dropped while
		// serviceMessenger is null.
		manager.sendScanSettings();
		if(manager.serviceConnectListener != null) {
			manager.serviceConnectListener.onServiceConnect();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		manager.serviceMessenger = null;
		manager.clientMessenger = null;
	}
}
