package com.vellatra.recosdk;

/**
 * <h>RECOErrorCode</h>
 * <p>RECOBeaconManager 요청이 실패한 원인입니다.</p>
 */
public enum RECOErrorCode {
	/** RECOBeaconService에 바인딩되지 않음 */
	RECO_MANAGER_NOT_BIND,
	/** RECOMonitoringListener가 없음 */
	RECO_NULL_MONITORING_LISTENER,
	/** RECORangingListener가 없음 */
	RECO_NULL_RANGING_LISTENER,
	/** RECOBeaconRegion이 null */
	RECO_NULL_REGION
}
