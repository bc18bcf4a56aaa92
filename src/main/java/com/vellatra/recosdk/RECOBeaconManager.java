/*
 * Client-side facade for a beacon scanning service. A process-wide singleton binds to
 * RECOBeaconService and keeps the monitored and ranged region lists locally. It forwards start,
 * stop and state requests through RECOMessageSender, each carrying the current scan and sleep
 * periods. Every region call first needs a live binding and the matching listener; a failure is
 * reported to the connect listener and then thrown. bindCount pairs bind and unbind calls, so only
 * the last unbind stops every region and releases the service.
 */
package com.vellatra.recosdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * <h>RECOBeaconManager 클래스</h>
 * <p>[RECOBeaconManager 클래스]<br>
 * RECOBeaconManager 클래스는, RECOBeaconService에 모니터링과 레인징 요청을 하며,<br>
 * RECOMonitoringListener, RECORangingListener를 통해 이 요청에 대한 결과를 돌려받습니다.</p>
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class RECOBeaconManager {

	/**
	 * Only ever set to null inside this class, on unbind. isBound treats any non-null
	 * serviceMessenger as connected.
	 */
	Messenger serviceMessenger = null;
	Messenger clientMessenger = null;
	protected RECOServiceConnectListener serviceConnectListener;
	protected RECOMonitoringListener monitoringListener;
	protected RECORangingListener rangingListener;

	private Context context;
	/**
	 * Defaults of 1 s scanning and 10 s sleeping, copied into the manager at construction. Each
	 * RegionRequest captures the values current at send time.
	 */
	private static long defaultScanPeriod = TimeUnit.SECONDS.toMillis(1);
	private static long defaultSleepPeriod = TimeUnit.SECONDS.toMillis(10);
	private long scanPeriod;
	private long sleepPeriod;
	/**
	 * Starts false and is sent to the service only when setDiscontinuousScan changes it. unbind
	 * resets it together with the enabled flags.
	 */
	private boolean discontinuousScan = false;
	private boolean rangingEnabled = true;
	private boolean monitoringEnabled = true;
	/**
	 * Copy-on-write lists let unbind iterate over a snapshot while the stop methods remove from
	 * the same list, without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<RECOBeaconRegion> monitoredRegions;
	private CopyOnWriteArrayList<RECOBeaconRegion> rangedRegions;
	/**
	 * Counts bind calls not yet matched by unbind. Only the first call binds the service, and only
	 * the drop to zero tears it down. The value is also sent to the service inside ScanConfig.
	 */
	private int bindCount;
	private static RECOBeaconManager instance = null;

	/**
	 * Created once with the manager, so the same object goes to bindService and later to
	 * unbindService.
	 */
	private ServiceConnection serviceConnection = new BeaconServiceConnection(this);

	private RECOBeaconManager(Context context) {
		this.context = context;
		this.scanPeriod = defaultScanPeriod;
		this.sleepPeriod = defaultSleepPeriod;
		this.monitoredRegions = new CopyOnWriteArrayList<RECOBeaconRegion>();
		this.rangedRegions = new CopyOnWriteArrayList<RECOBeaconRegion>();
		this.bindCount = 0;
	}

	/**
	 * Checks the binding first, then the listener for the requested kind: true means monitoring,
	 * false means ranging. Each failure reaches the connect listener, when one is set, before the
	 * exception is thrown, so callers see both a callback and an exception.
	 */
	private void checkListeners(boolean isMonitoring) throws RemoteException, NullPointerException {
		if(!isBound()) {
			if(serviceConnectListener != null) {
				serviceConnectListener.onServiceFail(RECOErrorCode.RECO_MANAGER_NOT_BIND);
			}
			throw new RemoteException("RECOBeaconManager is not bound to RECOBeaconService. "
					+ "Call RECOBeaconManager.bind(RECOServiceConnectListener serviceConnectListener) first.");
		}
		if(isMonitoring) {
			if(monitoringListener == null) {
				if(serviceConnectListener != null) {
					serviceConnectListener.onServiceFail(RECOErrorCode.RECO_NULL_MONITORING_LISTENER);
				}
				throw new NullPointerException("RECOBeaconManager does not have RECOMonitoringListener. "
						+ "Call RECOBeaconManager.setMonitoringListener(RECOMonitoringListener) first.");
			}
		} else {
			if(rangingListener == null) {
				if(serviceConnectListener != null) {
					serviceConnectListener.onServiceFail(RECOErrorCode.RECO_NULL_RANGING_LISTENER);
				}
				throw new NullPointerException("RECOBeaconManager does not have RECORangingListener. "
						+ "Call RECOBeaconManager.setRangingListener(RECORangingListener) first.");
			}
		}
	}

	private boolean isBleSupported() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Only reached after isBleSupported returns true, because the availability checks join the two
	 * with short-circuit &&.
	 */
	private boolean isBluetoothOn() {
		BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		return bluetoothAdapter.isEnabled();
	}

	/**
	 * Pushes the current enabled flags and bindCount to the service. bind calls this whenever a
	 * connection already exists.
	 */
	final void sendScanSettings() {
		RECOMessageSender.send(serviceMessenger, clientMessenger, 11,
				new ScanConfig(rangingEnabled, monitoringEnabled, bindCount));
	}
	/**
	 * <h>[비콘 매니저 가져오기]</h>
	 * <p>레인징과 모니터링을 모두 지원하는 RECOBeaconManager 객체를 얻습니다.</p>
	 * @see RECOBeaconManager#getInstance(Context, boolean, boolean)
	 * @param context {@link android.content.Context}
	 * @return RECOBeaconManager 객체
	 */
	public static RECOBeaconManager getInstance(Context context) {
		return getInstance(context, true, true);
	}

	/**
	 * <h>[비콘 매니저 가져오기]</h>
	 * <p>레인징 또는 모니터링 기능만을 지원하는 RECOBeaconManager 객체를 얻습니다.</p>
	 * @deprecated 이 메소드는 더 이상 지원되지 않습니다. {@link RECOBeaconManager#getInstance(Context, boolean, boolean) getInstance(Context, boolean, boolean)} 를 사용하십시오.
	 * @param context {@link android.content.Context}
	 * @param rangingEnabled 레인징 기능 사용 유무
	 * @return RECOBeaconManager 객체
	 */
	@Deprecated
	public static RECOBeaconManager getInstance(Context context, boolean rangingEnabled) {
		return getInstance(context, true, rangingEnabled);
	}

	/**
	 * <h>[비콘 매니저 가져오기]</h>
	 * <p>레인징 또는 모니터링 기능을 선택적으로 지원하는 RECOBeaconManager 객체를 얻습니다.</p>
	 * @param context {@link android.content.Context}
	 * @param monitoringEnabled 모니터링 기능 사용 유무
	 * @param rangingEnabled 레인징 기능 사용 유무
	 * @return RECOBeaconManager 객체
	 */
	public static RECOBeaconManager getInstance(Context context, boolean monitoringEnabled, boolean rangingEnabled)  {
		// Creates the single instance at most once under the class lock. Every call still
		// overwrites context and both enabled flags, so the most recent caller's settings apply to
		// everyone sharing the instance.
		if(instance == null) {
			synchronized (RECOBeaconManager.class) {
				if(instance == null) {
					instance = new RECOBeaconManager(context);
				}
			}
		}
		instance.context = context;
		instance.monitoringEnabled = monitoringEnabled;
		instance.rangingEnabled = rangingEnabled;

		return instance;
	}

	/**
	 * <h>[RECOBeaconService 바인딩 하기]</h>
	 * <p>RECOBeaconService 에 접속합니다. 이 메소드를 호출하면 백그라운드에 RECOBeaconService 가 자동으로 동작합니다.</p>
	 * @param serviceConnectListener - RECOBeaconService 접속 성공 및 실패를 수신하는 리스너 등록
	 */
	public void bind(RECOServiceConnectListener serviceConnectListener) {
		// Example: the first call raises bindCount to 1 and starts bindService. A second call
		// before the connection arrives makes it 2 and does nothing more. A call after connection
		// sends ScanConfig instead. If bindService returns false, the count is rolled back so a
		// later bind tries again.
		bindCount++;
		this.serviceConnectListener = serviceConnectListener;
		if(isBound()) {
			sendScanSettings();
		} else if (bindCount == 1) {
			Intent serviceIntent = new Intent(context, RECOBeaconService.class);
			boolean serviceBindResult = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			if(!serviceBindResult) {
				bindCount--;
				this.serviceConnectListener.onServiceFail(RECOErrorCode.RECO_MANAGER_NOT_BIND);
			}
		}
	}

	/**
	 * <h>[모니터링하고 있는 비콘 영역 반환하기]</h>
	 * <p>현재 모니터링하고 있는 비콘 영역 정보가 담겨있는 ArrayList 객체를 반환합니다.</p>
	 */
	public ArrayList<RECOBeaconRegion> getMonitoredRegions() {
		// Returns a fresh ArrayList, so callers cannot alter the internal list, though the entries
		// are the same region objects.
		return new ArrayList<RECOBeaconRegion>(this.monitoredRegions);
	}

	/**
	 * <h>[레인징하고 있는 비콘 영역 반환하기]</h>
	 * <p>현재 레인징하고 있는 비콘 영역 정보가 담겨있는 ArrayList 객체를 반환합니다.</p>
	 */
	public ArrayList<RECOBeaconRegion> getRangedRegions() {
		return new ArrayList<RECOBeaconRegion>(this.rangedRegions);
	}

	/**
	 * <h>[비콘 SDK 서비스와 연결 여부 확인]</h>
	 * <p>RECOBeaconService와 연결되었는지 여부를 확인합니다.
	 */
	public boolean isBound() {
		return serviceMessenger != null;
	}

	/**
	 * <h>[모니터링 가능 여부]</h>
	 * <p>해당 단말에서 모니터링 기능을 이용할 수 있는지 여부를 확인합니다.</p>
	 */
	public boolean isMonitoringAvailable() {
		// Monitoring and ranging use the same test: BLE hardware is present and the adapter is
		// enabled.
		return isBleSupported() && isBluetoothOn();
	}

	/**
	 * <h>[레인징 가능 여부]</h>
	 * <p>해당 단말에서 레인징 기능을 이용할 수 있는지 여부를 확인합니다.</p>
	 */
	public boolean isRangingAvailable() {
		return isBleSupported() && isBluetoothOn();
	}

	/**
	 * <h>[특정 리전 상태 요청]</h>
	 * <p> 해당 리전의 비콘 상태를 요청합니다.
	 * <p> 이 메소드는 RECOMonitoringListener의 didDetermineStateForRegion 메소드를 통해 결과를 전달합니다.
	 * @see RECOMonitoringListener#didDetermineStateForRegion(RECOBeaconRegionState, RECOBeaconRegion)
	 * @param region RECOBeaconRegion 객체
	 * @throws RemoteException serviceMessenger를 통해 서비스에 요청을 보낸 중에 예외사항이 발생하였을 때,
	 * @throws NullPointerException 입력된 region object가 null일 경우
	 */
	public void requestStateForRegion(RECOBeaconRegion region) throws RemoteException, NullPointerException {
		checkListeners(true);
		if(region == null) {
			// The listener receives the null region itself along with the error code, before the
			// exception is thrown.
			monitoringListener.monitoringDidFailForRegion(region, RECOErrorCode.RECO_NULL_REGION);
			throw new NullPointerException("Cannot request state for null RECOBeaconRegion.");
		}

		// A region absent from the local monitored list gets an immediate Unknown state from the
		// listener without contacting the service. Membership uses RECOBeaconRegion.equals, which
		// compares only unique identifiers.
		if(!monitoredRegions.contains(region)) {
			monitoringListener.didDetermineStateForRegion(RECOBeaconRegionState.RECOBeaconRegionUnknown, region);
		} else {
			RECOMessageSender.send(serviceMessenger, clientMessenger, 9,
					new RegionRequest(region, scanPeriod, sleepPeriod));
		}
	}

	/**
	 * <h>[간헐적 스캔]</h>
	 * <p>연속 스캔 및 간헐적 스캔의 여부를 설정합니다.
	 * @param discontinuousScan 간헐적 스캔 설정 (true: 간헐적 스캔, false: 연속 스캔)
	 */
	public void setDiscontinuousScan(boolean discontinuousScan) {
		// Sends only when the value actually changes, so repeated calls with the same value send
		// nothing.
		if(this.discontinuousScan != discontinuousScan) {
			this.discontinuousScan = discontinuousScan;
			RECOMessageSender.send(serviceMessenger, clientMessenger, 10, this.discontinuousScan);
		}
	}

	/**
	 * <h>[RECOMonitoringListener 연결]</h>
	 * <p>RECOMonitoringListener를 구현한 클래스로 모니터링 콜백을 연결합니다.</p>
	 * @see RECOMonitoringListener
	 * @param monitoringListener RECOMonitoringListener를 구현한 클래스
	 */
	public void setMonitoringListener(RECOMonitoringListener monitoringListener) {
		this.monitoringListener = monitoringListener;
	}

	/**
	 * <h>[RECORangingListener 연결]</h>
	 * <p>RECORangingListener를 구현한 클래스로 레인징 콜백을 연결합니다.</p>
	 * @see RECORangingListener
	 * @param rangingListener RECORangingListener를 구현한 클래스
	 */
	public void setRangingListener(RECORangingListener rangingListener) {
		this.rangingListener = rangingListener;
	}

	/**
	 * <h>[SDK 스캔 주기 설정]</h>
	 * <p>RECOBeaconService에서 비콘을 스캔하는 시간을 설정합니다.
	 * @param scanPeriod long type의 millisecond 단위 값
	 */
	public void setScanPeriod(long scanPeriod) {
		// Read only when a RegionRequest is built, so it affects requests sent after this call.
		// setSleepPeriod works the same way.
		this.scanPeriod = scanPeriod;
	}

	/**
	 * <h>[SDK 스캔 정지 주기 설정]</h>
	 * <p>RECOBeaconService에서 비콘 스캔을 멈추는 시간을 설정합니다.
	 * @param sleepPeriod long type의 millisecond 단위 값
	 */
	public void setSleepPeriod(long sleepPeriod) {
		this.sleepPeriod = sleepPeriod;
	}

	/**
	 * <h>[특정 리전 모니터링 시작]</h>
	 * <p>해당 리전의 모니터링을 시작합니다.
	 * <p>모니터링 결과에 대한 결과를 RECOMonitoringListener의 콜백 메소드로 전달합니다.
	 * @param region RECOBeaconRegion 객체
	 * @throws RemoteException serviceMessenger를 통해 서비스에 요청을 보낸 중에 예외사항이 발생하였을 때,
	 * @throws NullPointerException 입력된 region object가 null일 경우
	 */
	public void startMonitoringForRegion(RECOBeaconRegion region) throws RemoteException, NullPointerException {
		checkListeners(true);
		if(region == null) {
			monitoringListener.monitoringDidFailForRegion(region, RECOErrorCode.RECO_NULL_REGION);
			throw new NullPointerException("Cannot monitor null RECOBeaconRegion.");
		}

		// Removing and then adding replaces an equal region, one with the same identifier, by this
		// object at the end of the list. A restart with new settings therefore keeps a single
		// entry while the service receives a fresh request.
		monitoredRegions.remove(region);
		monitoredRegions.add(region);

		RECOMessageSender.send(serviceMessenger, clientMessenger, 1,
				new RegionRequest(region, scanPeriod, sleepPeriod));
	}

	/**
	 * <h>[특정 리전 레인징 시작]</h>
	 * <p>{@link #startRangingBeaconsInRegion(RECOBeaconRegion)} 를 호출하면 해당 리전 정보를 레인징 콜백으로 반환합니다.<br>
	 * 레인징은 비콘 리전 단위로 이루어집니다. 즉, {@link RECOBeaconRegion}의 비콘 정보 중에서 UUID, Major, Minor 정보 등이 모두 동일한 비콘만 검색됩니다.</p>
	 * @param region RECOBeaconRegion 객체
	 * @throws RemoteException serviceMessenger를 통해 서비스에 요청을 보낸 중에 예외사항이 발생하였을 때,
	 * @throws NullPointerException 입력된 region object가 null일 경우
	 */
	public void startRangingBeaconsInRegion(RECOBeaconRegion region) throws RemoteException, NullPointerException {
		checkListeners(false);
		if(region == null) {
			rangingListener.rangingBeaconsDidFailForRegion(region, RECOErrorCode.RECO_NULL_REGION);
			throw new NullPointerException("Cannot range null RECOBeaconRegion.");
		}

		// Same replace-and-append step as monitoring, applied to the ranged list.
		rangedRegions.remove(region);
		rangedRegions.add(region);

		RECOMessageSender.send(serviceMessenger, clientMessenger, 6,
				new RegionRequest(region, scanPeriod, sleepPeriod));
	}

	/**
	 * <h>[특정 리전 모니터링 정지]</h>
	 * <p>전달된 리전에 대한 모니터링을 정지합니다.
	 * @param region RECOBeaconRegion 객체
	 * @throws RemoteException serviceMessenger를 통해 서비스에 요청을 보낸 중에 예외사항이 발생하였을 때,
	 * @throws NullPointerException 입력된 region object가 null일 경우
	 */
	public void stopMonitoringForRegion(RECOBeaconRegion region) throws RemoteException, NullPointerException {
		checkListeners(true);
		if(region == null) {
			monitoringListener.monitoringDidFailForRegion(region, RECOErrorCode.RECO_NULL_REGION);
			throw new NullPointerException("Cannot stop monitoring null RECOBeaconRegion.");
		}

		// The stop message goes out only if the region was in the list, so stopping an unknown
		// region does nothing after the checks pass.
		boolean monitoredRegionIsRemoved = monitoredRegions.remove(region);
		if(monitoredRegionIsRemoved) {
			RECOMessageSender.send(serviceMessenger, clientMessenger, 2,
					new RegionRequest(region, scanPeriod, sleepPeriod));
		}
	}

	/**
	 * <h>[특정 리전 레인징 정지]</h>
	 * <p>전달된 리전에 대한 레인징을 정지합니다.
	 * @param region RECOBeaconRegion 객체
	 * @throws RemoteException serviceMessenger를 통해 서비스에 요청을 보낸 중에 예외사항이 발생하였을 때,
	 * @throws NullPointerException 입력된 region object가 null일 경우
	 */
	public void stopRangingBeaconsInRegion(RECOBeaconRegion region) throws RemoteException, NullPointerException {
		checkListeners(false);
		if(region == null) {
			rangingListener.rangingBeaconsDidFailForRegion(region, RECOErrorCode.RECO_NULL_REGION);
			throw new NullPointerException("Cannot stop ranging null RECOBeaconRegion.");
		}

		boolean rangedRegionIsRemoved = rangedRegions.remove(region);
		if(rangedRegionIsRemoved) {
			RECOMessageSender.send(serviceMessenger, clientMessenger, 7,
					new RegionRequest(region, scanPeriod, sleepPeriod));
		}
	}

	/**
	 * <h>[RECOBeaconService 바인딩 해제]</h>
	 * <p>RECOBeaconService를 언바인딩 합니다.</p>
	 * @throws RemoteException RECOBeaconManager가 RECOBeaconService와 bind되지 않은 경우
	 */
	public void unbind() throws RemoteException {
		// Also throws when bind was called but the connection has not arrived yet; bindCount is
		// left unchanged in that case.
		if(!isBound()) {
			if(serviceConnectListener != null) {
				serviceConnectListener.onServiceFail(RECOErrorCode.RECO_MANAGER_NOT_BIND);
			}
			throw new RemoteException("RECOBeaconManager is not bound to RECOBeaconService. " +
					"Call RECOBeaconManager.bind(RECOServiceConnectListener) first.");
		}

		bindCount--;
		// Only the last matching unbind tears down. Regions are stopped through the normal stop
		// methods, which need the listeners, so each listener is cleared only after its loop.
		if(bindCount <= 0) {
			for(RECOBeaconRegion region : monitoredRegions) {
				stopMonitoringForRegion(region);
			}
			monitoringListener = null;

			for(RECOBeaconRegion region : rangedRegions) {
				stopRangingBeaconsInRegion(region);
			}
			rangingListener = null;

			// Clearing the messengers after unbindService makes isBound report false, and the
			// flags return to their defaults. The scan and sleep periods keep their values.
			this.context.unbindService(this.serviceConnection);
			this.serviceMessenger = null;
			this.clientMessenger = null;
			this.discontinuousScan = false;
			this.rangingEnabled = true;
			this.monitoringEnabled = true;
		}
	}

	/**
	 * <h>[비콘 SDK 버전]</h>
	 * <p>현재 SDK의 버전을 반환합니다.
	 */
	public String version() {
		return "0.2.1";
	}
}
