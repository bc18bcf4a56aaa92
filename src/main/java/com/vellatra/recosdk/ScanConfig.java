/*
 * Payload of request 11, carrying the flags RECOBeaconService uses to decide whether ranged and
 * monitored regions keep the radio scanning and receive reports.
 */
package com.vellatra.recosdk;

/**
 * <p>RECOBeaconService가 따르는 스캔 설정입니다.</p>
 */
final class ScanConfig {

	final boolean rangingEnabled;
	final boolean monitoringEnabled;
	final int bindCount;

	ScanConfig(boolean rangingEnabled, boolean monitoringEnabled, int bindCount) {
		this.rangingEnabled = rangingEnabled;
		this.monitoringEnabled = monitoringEnabled;
		this.bindCount = bindCount;
	}
}
