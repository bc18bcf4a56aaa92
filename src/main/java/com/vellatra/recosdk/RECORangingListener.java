package com.vellatra.recosdk;

import java.util.Collection;

/**
 * <h>RECORangingListener 인터페이스</h>
 * <p>레인징 결과를 전달받습니다.</p>
 */
public interface RECORangingListener {

	/**
	 * <p>스캔 주기마다 해당 리전에서 발견된 비콘들을 전달합니다.</p>
	 * @param beacons 발견된 RECOBeacon 목록
	 * @param region RECOBeaconRegion 객체
	 */
	void didRangeBeaconsInRegion(Collection<RECOBeacon> beacons, RECOBeaconRegion region);

	/**
	 * <p>레인징 요청이 실패했을 때 호출됩니다.</p>
	 * @param region RECOBeaconRegion 객체
	 * @param errorCode 실패 원인
	 */
	void rangingBeaconsDidFailForRegion(RECOBeaconRegion region, RECOErrorCode errorCode);
}
