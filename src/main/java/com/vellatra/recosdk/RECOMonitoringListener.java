package com.vellatra.recosdk;

/**
 * <h>RECOMonitoringListener 인터페이스</h>
 * <p>모니터링 결과를 전달받습니다.</p>
 */
public interface RECOMonitoringListener {

	/**
	 * <p>비콘 영역의 상태가 바뀌었거나 요청되었을 때 호출됩니다.</p>
	 * @param state 비콘 영역의 상태
	 * @param region RECOBeaconRegion 객체
	 */
	void didDetermineStateForRegion(RECOBeaconRegionState state, RECOBeaconRegion region);

	/**
	 * <p>모니터링 요청이 실패했을 때 호출됩니다.</p>
	 * @param region RECOBeaconRegion 객체
	 * @param errorCode 실패 원인
	 */
	void monitoringDidFailForRegion(RECOBeaconRegion region, RECOErrorCode errorCode);
}
