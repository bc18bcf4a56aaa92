/*
 * Monitoring starts every region at RECOBeaconRegionUnknown, and a state request for a region that
 * is not monitored also answers Unknown.
 */
package com.vellatra.recosdk;

/**
 * <h>RECOBeaconRegionState</h>
 * <p>모니터링하는 비콘 영역의 상태입니다.</p>
 */
public enum RECOBeaconRegionState {
	RECOBeaconRegionInside,
	RECOBeaconRegionOutside,
	RECOBeaconRegionUnknown
}
