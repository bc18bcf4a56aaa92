/*
 * Prints one ranging and monitoring session. It wires RECOBeaconManager to a real
 * RECOBeaconService binder, ranges and monitors one region, and feeds two advertisements through
 * the registered scan callback. It then advances the main looper's clock so scan periods end and
 * reports reach this class's listener methods. It finishes by showing the null-region error and
 * unbinding.
 */
package com.vellatra.recosdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collection;

import static org.robolectric.Shadows.shadowOf;

/** An app that ranges and monitors one region; Robolectric does Android's part and the example the radio's. */
@RunWith(RobolectricTestRunner.class)
public class BeaconExample implements RECOServiceConnectListener, RECORangingListener, RECOMonitoringListener {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric hands this binder to any bindService call for the component, so the manager
		// talks to an in-process service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RECOBeaconService.class),
				Robolectric.setupService(RECOBeaconService.class).onBind(null));

		RECOBeaconManager manager = RECOBeaconManager.getInstance(app, true, true);
		manager.setRangingListener(this);
		manager.setMonitoringListener(this);
		manager.bind(this);
		// Lets the connection callback run, which sets up both messengers and prints the connect
		// line.
		idle(0);
		RECOBeaconRegion region = new RECOBeaconRegion("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "entrance");
		// A region last seen in the report at 1000 ms turns Outside in the report at 4000 ms.
		region.setRegionExpirationTimeMillis(3000);
		manager.startRangingBeaconsInRegion(region);
		manager.startMonitoringForRegion(region);
		// Delivers the start requests; the service then begins scanning and registers its callback
		// with the adapter.
		idle(0);

		System.out.println("-- two beacons advertise, one of them in the region");
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		for(BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(null, -60, RECOBeaconManagerTest.advertisement(RECOBeaconManagerTest.UUID, 1, 7));
			callback.onLeScan(null, -70, RECOBeaconManagerTest.advertisement(RECOBeaconManagerTest.OTHER_UUID, 1, 8));
		}
		// Ends the first scan period, so ranging reports the beacons heard and, if the region
		// matches, monitoring moves it to Inside.
		idle(1000);
		System.out.println("-- silence for 3 s");
		// Three more periods pass with nothing heard; ranging prints empty results and the last
		// report crosses the expiration time.
		idle(3000);
		try {
			// A null region is expected to throw NullPointerException.
			manager.startRangingBeaconsInRegion(null);
		} catch (NullPointerException e) {
			System.out.println("Mistake: " + e.getMessage());
		}
		manager.unbind();
		System.out.println("Unbound: " + !manager.isBound());
	}

	/**
	 * idleFor advances the looper clock and runs every task due by then, including the delayed
	 * scan Runnables.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Override
	public void onServiceConnect() {
		System.out.println("Connected to RECOBeaconService");
	}

	@Override
	public void onServiceFail(RECOErrorCode errorCode) {
		System.out.println("Service failed: " + errorCode);
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<RECOBeacon> beacons, RECOBeaconRegion region) {
		StringBuilder found = new StringBuilder();
		for(RECOBeacon beacon : beacons) {
			found.append(" ").append(beacon.getProximityUuid()).append(" major ").append(beacon.getMajor()).append(" minor ").append(beacon.getMinor());
		}
		System.out.println("Ranged " + beacons.size() + " in " + region.getUniqueIdentifier() + ":" + found);
	}

	@Override
	public void rangingBeaconsDidFailForRegion(RECOBeaconRegion region, RECOErrorCode errorCode) {
		System.out.println("Ranging failed for " + region + ": " + errorCode);
	}

	@Override
	public void didDetermineStateForRegion(RECOBeaconRegionState state, RECOBeaconRegion region) {
		System.out.println("State of " + region.getUniqueIdentifier() + ": " + state);
	}

	@Override
	public void monitoringDidFailForRegion(RECOBeaconRegion region, RECOErrorCode errorCode) {
		System.out.println("Monitoring failed for " + region + ": " + errorCode);
	}
}
