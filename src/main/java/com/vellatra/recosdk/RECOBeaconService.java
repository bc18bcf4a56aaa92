/*
 * Bound service that scans for iBeacon advertisements over Bluetooth LE and reports results back
 * to one client messenger. Requests arrive through a Messenger on the main looper and update the
 * monitored and ranged region sets. After each request, updateScan starts or stops the scan cycle,
 * so the radio runs only while an enabled mode has regions. In each cycle, scanStart clears the
 * beacon set and starts the radio, and the scan callback collects beacons. scanEnd then calls
 * report to send MSG_RANGED lists and MSG_STATE changes, and either sleeps the radio or rolls
 * straight into the next period.
 */
package com.vellatra.recosdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <h>RECOBeaconService 클래스</h>
 * <p>RECOBeaconManager의 요청에 따라 Bluetooth LE 스캔으로 iBeacon 신호를 읽어,<br>
 * 스캔 주기마다 레인징 결과와 모니터링 상태 변화를 매니저에게 돌려줍니다.</p>
 */
public class RECOBeaconService extends Service {

	/**
	 * Reply codes; BeaconServiceConnection dispatches on these two values, while requests use the
	 * bare codes handled in handleRequest.
	 */
	static final int MSG_RANGED = 3;
	static final int MSG_STATE = 4;

	/**
	 * Requests run on the main looper, the same thread that runs the scan Runnables, so the maps
	 * and list below are only touched from one thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handleRequest(msg);
		}
	};
	private final Messenger messenger = new Messenger(handler);

	/**
	 * Keys rely on RECOBeaconRegion equality; monitoredStates and lastSeenTimes hold the same key
	 * set because requests 1 and 2 change both together.
	 */
	private final Map<RECOBeaconRegion, RECOBeaconRegionState> monitoredStates = new HashMap<RECOBeaconRegion, RECOBeaconRegionState>();
	private final Map<RECOBeaconRegion, Long> lastSeenTimes = new HashMap<RECOBeaconRegion, Long>();
	private final List<RECOBeaconRegion> rangedRegions = new ArrayList<RECOBeaconRegion>();
	// 이번 스캔 주기에 발견된 비콘 (UUID:major:minor)
	private final Map<String, RECOBeacon> scannedBeacons = new HashMap<String, RECOBeacon>();
	/**
	 * Replaced by the replyTo of any request that carries one, so only the latest client gets
	 * replies.
	 */
	private Messenger client;
	/**
	 * Both periods are overwritten by every RegionRequest; a new value applies from the next
	 * postDelayed, not to a callback already queued.
	 */
	private long scanPeriod;
	private long sleepPeriod;
	private boolean discontinuousScan = false;
	private boolean rangingEnabled = true;
	private boolean monitoringEnabled = true;
	private boolean scanning = false;

	/**
	 * onLeScan is not guaranteed to run on the main thread, so the beacon is handed to the
	 * handler. The UUID:major:minor key keeps one entry per beacon however often it advertises.
	 */
	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			final RECOBeacon beacon = parseIBeacon(scanRecord);
			if(beacon != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						scannedBeacons.put(beacon.getProximityUuid() + ":" + beacon.getMajor() + ":" + beacon.getMinor(), beacon);
					}
				});
			}
		}
	};

	private final Runnable scanStart = new Runnable() {
		@Override
		public void run() {
			// Clearing here means each report covers only beacons heard since this start.
			scannedBeacons.clear();
			getAdapter().startLeScan(scanCallback);
			handler.postDelayed(scanEnd, scanPeriod);
		}
	};

	private final Runnable scanEnd = new Runnable() {
		@Override
		public void run() {
			report();
			// In discontinuous mode with a scan period of 1000 and a sleep of 5000, the radio
			// stops at 1000 ms and restarts at 6000 ms. Otherwise the radio keeps running and only
			// the beacon set is cleared before the next period.
			if(discontinuousScan) {
				getAdapter().stopLeScan(scanCallback);
				handler.postDelayed(scanStart, sleepPeriod);
			} else {
				scannedBeacons.clear();
				handler.postDelayed(scanEnd, scanPeriod);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// Emptying both region sets makes updateScan find no need and stop the radio and any
		// pending callbacks.
		monitoredStates.clear();
		rangedRegions.clear();
		updateScan();
		super.onDestroy();
	}

	private BluetoothAdapter getAdapter() {
		return ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
	}

	/**
	 * msg.what and the payload type together pick the action. A RegionRequest with an unlisted
	 * code still updates the periods, and every message ends in updateScan.
	 */
	private void handleRequest(Message msg) {
		if(msg.replyTo != null) {
			client = msg.replyTo;
		}
		if(msg.obj instanceof RegionRequest) {
			RegionRequest request = (RegionRequest) msg.obj;
			scanPeriod = request.scanPeriod;
			sleepPeriod = request.sleepPeriod;
			switch(msg.what) {
				case 1:
					// Starting monitoring of a region that is already watched resets it to Unknown
					// and restarts its expiration clock.
					monitoredStates.put(request.region, RECOBeaconRegionState.RECOBeaconRegionUnknown);
					lastSeenTimes.put(request.region, SystemClock.elapsedRealtime());
					break;
				case 2:
					monitoredStates.remove(request.region);
					lastSeenTimes.remove(request.region);
					break;
				case 6:
					// Removing before adding keeps one entry per equal region, so ranging the same
					// region twice still yields one report per cycle.
					rangedRegions.remove(request.region);
					rangedRegions.add(request.region);
					break;
				case 7:
					rangedRegions.remove(request.region);
					break;
				case 9:
					RECOBeaconRegionState state = monitoredStates.get(request.region);
					reply(MSG_STATE, state == null ? RECOBeaconRegionState.RECOBeaconRegionUnknown : state, request.region);
					break;
			}
		} else if(msg.what == 10) {
			// Unboxes the payload, so code 10 needs a non-null Boolean; the new mode takes effect
			// at the next scanEnd.
			discontinuousScan = (Boolean) msg.obj;
		} else if(msg.what == 11) {
			ScanConfig config = (ScanConfig) msg.obj;
			rangingEnabled = config.rangingEnabled;
			monitoringEnabled = config.monitoringEnabled;
		}
		// Called even for messages that change nothing, since the scanning flag makes repeated
		// calls harmless.
		updateScan();
	}

	// 레인징 또는 모니터링하는 리전이 있는 동안만 스캔한다.
	private void updateScan() {
		boolean needed = (rangingEnabled && !rangedRegions.isEmpty()) || (monitoringEnabled && !monitoredStates.isEmpty());
		// The scanning flag keeps a second region from starting a second scan, which is why the
		// tests see one scan callback for two regions.
		if(needed && !scanning) {
			scanning = true;
			scanStart.run();
		} else if(!needed && scanning) {
			scanning = false;
			// Both Runnables are removed because either may be queued, depending on whether the
			// cycle was scanning or sleeping.
			handler.removeCallbacks(scanStart);
			handler.removeCallbacks(scanEnd);
			getAdapter().stopLeScan(scanCallback);
		}
	}

	// 스캔 주기가 끝날 때마다 레인징 결과와 모니터링 상태 변화를 전달한다.
	private void report() {
		long now = SystemClock.elapsedRealtime();
		if(rangingEnabled) {
			for(RECOBeaconRegion region : rangedRegions) {
				reply(MSG_RANGED, beaconsIn(region), region);
			}
		}
		if(!monitoringEnabled) {
			return;
		}
		for(Map.Entry<RECOBeaconRegion, RECOBeaconRegionState> entry : monitoredStates.entrySet()) {
			RECOBeaconRegion region = entry.getKey();
			RECOBeaconRegionState state = entry.getValue();
			// A region counts as seen when any beacon from this cycle matches it; each sighting
			// refreshes lastSeenTimes even when the region is already Inside.
			if(!beaconsIn(region).isEmpty()) {
				lastSeenTimes.put(region, now);
				if(state != RECOBeaconRegionState.RECOBeaconRegionInside) {
					entry.setValue(RECOBeaconRegionState.RECOBeaconRegionInside);
					if(region.getNotifyOnEntry()) {
						reply(MSG_STATE, RECOBeaconRegionState.RECOBeaconRegionInside, region);
					}
				}
			} else if(state != RECOBeaconRegionState.RECOBeaconRegionOutside
					&& now - lastSeenTimes.get(region) >= region.getRegionExpirationTimeMillis()) {
				// With an expiration of 3000, a last sighting at 1000 ms and reports every 1000
				// ms, the reports at 2000 and 3000 keep the old state and the one at 4000 turns
				// Outside. The state changes even when notifyOnExit is false; only the reply is
				// skipped.
				entry.setValue(RECOBeaconRegionState.RECOBeaconRegionOutside);
				if(region.getNotifyOnExit()) {
					reply(MSG_STATE, RECOBeaconRegionState.RECOBeaconRegionOutside, region);
				}
			}
		}
	}

	/**
	 * Builds a fresh list on each call, so each region gets its own collection, which is empty
	 * when nothing matches.
	 */
	private List<RECOBeacon> beaconsIn(RECOBeaconRegion region) {
		List<RECOBeacon> beacons = new ArrayList<RECOBeacon>();
		for(RECOBeacon beacon : scannedBeacons.values()) {
			if(region.matches(beacon)) {
				beacons.add(beacon);
			}
		}
		return beacons;
	}

	private void reply(int what, Object payload, RECOBeaconRegion region) {
		if(client == null) {
			return;
		}
		try {
			// Sends the Pair that BeaconServiceConnection unpacks. A RemoteException drops the
			// client, and later replies are discarded until a request brings a new replyTo.
			client.send(Message.obtain(null, what, Pair.create(payload, region)));
		} catch (RemoteException e) {
			client = null;
		}
	}

	// iBeacon 광고: 제조사 데이터(0xFF), Apple 회사 ID 0x004C, 타입 0x02, 길이 0x15, UUID(16), major(2), minor(2), tx power(1)
	static RECOBeacon parseIBeacon(byte[] record) {
		// Walks length-prefixed structures: each step skips the length byte plus that many bytes,
		// and a zero length or the end of the record stops the walk. For a 30-byte record whose
		// first length is 2, the walk checks index 0 and then index 3.
		for(int i = 0; record != null && i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
			// The length and bounds checks ensure that every byte read below, up to i + 25, lies
			// inside the array.
			if((record[i] & 0xFF) >= 26 && i + 26 < record.length && (record[i + 1] & 0xFF) == 0xFF
					&& record[i + 2] == 0x4C && record[i + 3] == 0x00 && record[i + 4] == 0x02 && record[i + 5] == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for(int j = i + 6; j < i + 22; j++) {
					// Two uppercase hex digits per byte, with no dashes, giving 32 characters.
					uuid.append(String.format("%02X", record[j] & 0xFF));
				}
				// Read big-endian and unsigned; the & 0xFF stops sign extension, so bytes 0x01 and
				// 0x2C give 300.
				int major = ((record[i + 22] & 0xFF) << 8) | (record[i + 23] & 0xFF);
				int minor = ((record[i + 24] & 0xFF) << 8) | (record[i + 25] & 0xFF);
				return new RECOBeacon(uuid.toString(), major, minor);
			}
		}
		// Records without an iBeacon structure give null, which the scan callback ignores.
		return null;
	}
}
