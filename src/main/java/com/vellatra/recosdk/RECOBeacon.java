/*
 * Immutable beacon identity built by RECOBeaconService.parseIBeacon, which yields the UUID as 32
 * uppercase hex digits and major and minor as unsigned values from 0 to 65535.
 */
package com.vellatra.recosdk;

/**
 * <h>RECOBeacon 클래스</h>
 * <p>스캔된 비콘의 UUID(대시 없는 32자리 16진수), Major, Minor 정보입니다.</p>
 */
public class RECOBeacon {

	private final String proximityUuid;
	private final int major;
	private final int minor;

	RECOBeacon(String proximityUuid, int major, int minor) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
}
