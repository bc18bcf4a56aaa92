/*
 * Payload of the region requests: the region plus the scan and sleep periods that
 * RECOBeaconService adopts whenever it receives one.
 */
package com.vellatra.recosdk;

/**
 * <p>리전 요청과 그때의 스캔 주기, 스캔 정지 주기입니다.</p>
 */
final class RegionRequest {

	final RECOBeaconRegion region;
	final long scanPeriod;
	final long sleepPeriod;

	RegionRequest(RECOBeaconRegion region, long scanPeriod, long sleepPeriod) {
		this.region = region;
		this.scanPeriod = scanPeriod;
		this.sleepPeriod = sleepPeriod;
	}
}
