/*
 * Tests RECOBeaconManager against an in-process RECOBeaconService under Robolectric. Each test
 * gets a fresh manager and records every listener callback as a short string in events, so
 * assertions compare whole callback sequences. advertisement and play inject iBeacon records
 * through the adapter's registered scan callbacks, and idle advances the main looper clock to end
 * scan periods. The tests cover binding, failures, ranging, discontinuous scanning, monitoring
 * expiry and Bluetooth availability.
 */
package com.vellatra.recosdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RECOBeaconManagerTest implements RECOServiceConnectListener, RECORangingListener, RECOMonitoringListener {

	/**
	 * The same form parseIBeacon produces: 32 uppercase hex digits with no dashes.
	 */
	static final String UUID = "E2C56DB5DFFB48D2B060D0F5A71096E0";
	static final String OTHER_UUID = "24DDF4118CF1440C87CDE368DAF9C93E";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every listener callback appends here in arrival order.
	 */
	private final List<String> events = new ArrayList<String>();
	private final ComponentName component = new ComponentName(app, RECOBeaconService.class);
	private BluetoothAdapter adapter;
	private RECOBeaconManager manager;

	@Before
	public void setUp() throws Exception {
		// Clears the manager's static singleton through reflection, so getInstance builds a fresh
		// manager for each test.
		Field instance = RECOBeaconManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Every bindService for the component receives this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(component,
				Robolectric.setupService(RECOBeaconService.class).onBind(null));
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		manager = RECOBeaconManager.getInstance(app);
	}

	/** An iBeacon advertisement as the radio hands it to the scan callback. */
	static byte[] advertisement(String uuid, int major, int minor) {
		// Builds a 30-byte record that parseIBeacon accepts. Its walk skips the first 3-byte
		// structure and finds the iBeacon header at index 3. It then reads the UUID from indices 9
		// to 24, the major from 25 and 26, and the minor from 27 and 28, high byte first.
		byte[] record = new byte[30];
		System.arraycopy(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15}, 0, record, 0, 9);
		for(int i = 0; i < 16; i++) {
			// Each pair of hex digits becomes one byte; a UUID shorter than 32 digits throws
			// StringIndexOutOfBoundsException.
			record[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
		}
		record[25] = (byte) (major >> 8);
		// The cast keeps the low 8 bits, so major 300 is stored as 0x01 then 0x2C.
		record[26] = (byte) major;
		record[27] = (byte) (minor >> 8);
		record[28] = (byte) minor;
		record[29] = (byte) -59;
		return record;
	}

	private void play(byte[]... advertisements) {
		// Feeds every advertisement to every callback the service registered; with no scan
		// running, nothing is delivered.
		for(BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			for(byte[] advertisement : advertisements) {
				callback.onLeScan(null, -60, advertisement);
			}
		}
		// Runs the posted Runnables that put the beacons into the service's current scan set.
		idle(0);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The listeners are set before idle, and the connect callback only runs once the looper idles.
	 */
	private void bind() {
		manager.bind(this);
		manager.setRangingListener(this);
		manager.setMonitoringListener(this);
		idle(0);
	}

	@Test
	public void bindConnectsAndUnbindStopsEveryRegion() throws Exception {
		bind();
		assertTrue(manager.isBound());
		// A successful bind fires onServiceConnect and nothing else.
		assertEquals(Arrays.asList("connect"), events);

		manager.startRangingBeaconsInRegion(new RECOBeaconRegion(UUID, "ranged"));
		manager.startMonitoringForRegion(new RECOBeaconRegion(UUID, "monitored"));
		idle(0);
		// Two regions share one scan, so a single callback is registered.
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

		manager.unbind();
		idle(0);
		assertFalse(manager.isBound());
		// unbind is expected to clear both region lists and stop the scan.
		assertTrue(manager.getRangedRegions().isEmpty() && manager.getMonitoredRegions().isEmpty());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void failedBindLeavesEveryCallFailing() {
		// Makes every bind of the component fail.
		shadowOf(app).declareComponentUnbindable(component);
		manager.bind(this);
		manager.setRangingListener(this);
		try {
			manager.startRangingBeaconsInRegion(new RECOBeaconRegion(UUID, "r"));
			fail();
		} catch (RemoteException expected) {
		}
		try {
			manager.unbind();
			fail();
		} catch (RemoteException expected) {
		}
		// bind, startRangingBeaconsInRegion and unbind each report RECO_MANAGER_NOT_BIND to the
		// connect listener, and the last two also throw RemoteException.
		assertEquals(Collections.nCopies(3, "fail RECO_MANAGER_NOT_BIND"), events);
	}

	@Test
	public void missingListenerOrRegionFails() throws Exception {
		manager.bind(this);
		idle(0);
		// Without a ranging listener, starting to range reports through onServiceFail and throws
		// NullPointerException; requestStateForRegion does the same for a missing monitoring
		// listener.
		try {
			manager.startRangingBeaconsInRegion(new RECOBeaconRegion(UUID, "r"));
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			manager.requestStateForRegion(new RECOBeaconRegion(UUID, "r"));
			fail();
		} catch (NullPointerException expected) {
		}
		manager.setRangingListener(this);
		manager.setMonitoringListener(this);
		try {
			manager.stopRangingBeaconsInRegion(null);
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			manager.startMonitoringForRegion(null);
			fail();
		} catch (NullPointerException expected) {
		}
		// A null region goes to that mode's own failure callback, with a null region, and still
		// throws.
		assertEquals(Arrays.asList("connect", "fail RECO_NULL_RANGING_LISTENER", "fail RECO_NULL_MONITORING_LISTENER",
				"ranging fail null RECO_NULL_REGION", "monitoring fail null RECO_NULL_REGION"), events);
	}

	@Test
	public void rangingHandsEachRegionTheBeaconsItMatchesUntilStopped() throws Exception {
		bind();
		RECOBeaconRegion all = new RECOBeaconRegion(UUID, "all");
		RECOBeaconRegion major2 = new RECOBeaconRegion(UUID, 2, "major2");
		manager.startRangingBeaconsInRegion(all);
		manager.startRangingBeaconsInRegion(major2);
		idle(0);
		// Beacons 1/1 and 2/5 match region all, only 2/5 matches major2, and the OTHER_UUID beacon
		// matches neither.
		play(advertisement(UUID, 1, 1), advertisement(UUID, 2, 5), advertisement(OTHER_UUID, 2, 5));
		// The first scan period ends within 1000 ms, and each region gets one report.
		idle(1000);
		assertEquals(Arrays.asList("connect", "ranged all 1/1 2/5", "ranged major2 2/5"), events);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

		manager.stopRangingBeaconsInRegion(all);
		manager.stopRangingBeaconsInRegion(major2);
		// With both regions stopped, no further reports come and the scan callback is gone.
		idle(2000);
		assertEquals(3, events.size());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void discontinuousScanRestsForTheSleepPeriod() throws Exception {
		bind();
		// Set before ranging starts, so the service has these values for the first cycle.
		manager.setDiscontinuousScan(true);
		manager.setSleepPeriod(5000);
		manager.startRangingBeaconsInRegion(new RECOBeaconRegion(UUID, "r"));
		// The report lands at 1000 ms, and the radio then stops for the sleep period.
		idle(1000);
		assertEquals("ranged r", events.get(1));
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// The sleep runs from 1000 to 6000 ms: the radio is still off at 5999 ms and scanning
		// restarts at 6000 ms.
		idle(4999);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		idle(1);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	@Test
	public void monitoringTurnsInsideThenOutsideAfterExpiration() throws Exception {
		bind();
		RECOBeaconRegion loud = new RECOBeaconRegion(UUID, "loud");
		RECOBeaconRegion quiet = new RECOBeaconRegion(UUID, 1, "quiet");
		loud.setRegionExpirationTimeMillis(3000);
		quiet.setRegionExpirationTimeMillis(3000);
		quiet.setNotifyOnExit(false);
		manager.startMonitoringForRegion(loud);
		manager.startMonitoringForRegion(quiet);
		idle(0);
		play(advertisement(UUID, 1, 1));
		idle(1000);
		// Sorted because monitored regions are reported in hash-map order; as the test expects,
		// both regions enter on the first report.
		assertEquals(Arrays.asList("RECOBeaconRegionInside loud", "RECOBeaconRegionInside quiet", "connect"), sorted(events));

		events.clear();
		// The reports at 2000 and 3000 ms keep Inside. At 4000 ms, 3000 ms have passed since the
		// sighting at 1000 ms, so both regions turn Outside, but only loud is notified because
		// quiet has notifyOnExit off.
		idle(3000);
		// A state request answers with the stored state: Outside for quiet and Unknown for a
		// region never monitored.
		manager.requestStateForRegion(quiet);
		manager.requestStateForRegion(new RECOBeaconRegion(UUID, "unmonitored"));
		idle(0);
		assertEquals(Arrays.asList("RECOBeaconRegionOutside loud", "RECOBeaconRegionUnknown unmonitored",
				"RECOBeaconRegionOutside quiet"), events);
	}

	@Test
	public void availabilityNeedsBluetoothLeAndBluetoothOn() {
		// Both checks need the BLE system feature and an enabled adapter, and each step supplies
		// one of the two.
		assertFalse(manager.isRangingAvailable());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		assertFalse(manager.isMonitoringAvailable());
		shadowOf(adapter).setEnabled(true);
		assertTrue(manager.isMonitoringAvailable() && manager.isRangingAvailable());
	}

	/**
	 * Sorts a copy, so events keeps its arrival order.
	 */
	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		Collections.sort(copy);
		return copy;
	}

	@Override
	public void onServiceConnect() {
		events.add("connect");
	}

	@Override
	public void onServiceFail(RECOErrorCode errorCode) {
		events.add("fail " + errorCode);
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<RECOBeacon> beacons, RECOBeaconRegion region) {
		List<String> found = new ArrayList<String>();
		for(RECOBeacon beacon : beacons) {
			// Beacons are formatted as major/minor and sorted, so the event string does not depend
			// on collection order.
			found.add(" " + beacon.getMajor() + "/" + beacon.getMinor());
		}
		Collections.sort(found);
		StringBuilder event = new StringBuilder("ranged " + region.getUniqueIdentifier());
		for(String beacon : found) {
			event.append(beacon);
		}
		events.add(event.toString());
	}

	@Override
	public void rangingBeaconsDidFailForRegion(RECOBeaconRegion region, RECOErrorCode errorCode) {
		events.add("ranging fail " + region + " " + errorCode);
	}

	@Override
	public void didDetermineStateForRegion(RECOBeaconRegionState state, RECOBeaconRegion region) {
		events.add(state + " " + region.getUniqueIdentifier());
	}

	@Override
	public void monitoringDidFailForRegion(RECOBeaconRegion region, RECOErrorCode errorCode) {
		events.add("monitoring fail " + region + " " + errorCode);
	}
}
