/*
 * Describes a beacon region by proximity UUID with optional major and minor, named by a unique
 * identifier. It also carries entry and exit notification flags and an expiration time that
 * defaults to 300 seconds. Regions are compared and hashed only by identifier, ignoring case,
 * which is how RECOBeaconManager's lists find duplicates. matches tests a scanned beacon against
 * the UUID, major and minor. The class is Parcelable, and writeToParcel and readFromParcel must
 * keep the same field order.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

/**
 * <h>RECOBeaconRegion 클래스</h>
 * <p>[RECOBeaconRegion 클래스]<br>
 * RECOBeaconRegion 클래스는 비콘의 UUID, Major, Minor 정보를 포함한<br>
 * 비콘 설치 영역을 표현하며 모니터링과 레인징을 위한 정보를 포함합니다.</p>
 */
public class RECOBeaconRegion implements Parcelable {

	public static final Creator<RECOBeaconRegion> CREATOR = new RECOBeaconRegionCreator();

	private String proximityUuid;
	private String uniqueIdentifier;
	/**
	 * Integer rather than int, so null can mean any value in matches.
	 */
	private Integer major;
	private Integer minor;
	private long regionExpirationTimeMillis;
	private boolean notifyOnEntry;
	private boolean notifyOnExit;

	/**
	 * Sets the defaults first; readFromParcel then overwrites every field, including those three,
	 * from the parcel.
	 */
	protected RECOBeaconRegion(Parcel in) {
		this.regionExpirationTimeMillis = TimeUnit.SECONDS.toMillis(300);
		this.notifyOnEntry = true;
		this.notifyOnExit = true;
		readFromParcel(in);
	}

	/**
	 * <h>[RECOBeaconRegion 클래스의 생성자]</h>
	 * <p>비콘의 UUID, Major, Minor 정보를 포함하여 비콘 영역을 생성합니다.
	 * @param proximityUuid 비콘의 UUID 정보
	 * @param major 비콘의 major 번호
	 * @param minor 비콘의 minor 번호
	 * @param uniqueIdentifier 비콘 리전의 고유한 식별자
	 */
	public RECOBeaconRegion(String proximityUuid, Integer major, Integer minor, String uniqueIdentifier) {
		if(proximityUuid == null || proximityUuid.length() == 0) {
			// A null or empty UUID is replaced by a fixed default UUID before validation.
			proximityUuid = "24DDF4118CF1440C87CDE368DAF9C93E";
		}
		// Dashes are removed before the length check, so the dashed 8-4-4-4-12 form (36
		// characters) becomes 32 and passes. Only the length is checked.
		proximityUuid = proximityUuid.replaceAll("-", "");
		if(proximityUuid.length() != 32) {
			throw new RuntimeException("Invalid proximityUUID. Check proximityUUID first.");
		}
		// Required because equals and hashCode both depend on the identifier.
		if(uniqueIdentifier == null) {
			throw new NullPointerException("RECOBeaconRegion cannot have null uniqueIdentifier. "
					+ "Call with uniqueIdentifier.");
		}

		this.proximityUuid = proximityUuid;
		this.uniqueIdentifier = uniqueIdentifier;
		this.major = major;
		this.minor = minor;
		this.regionExpirationTimeMillis = TimeUnit.SECONDS.toMillis(300);
		this.notifyOnEntry = true;
		this.notifyOnExit = true;
	}

	/**
	 * <h>[RECOBeaconRegion 클래스의 생성자]</h>
	 * <p>비콘의 UUID, Major 정보를 포함하여 비콘 영역을 생성합니다.
	 * @param proximityUuid 비콘의 UUID 정보
	 * @param major 비콘의 major 번호
	 * @param uniqueIdentifier 비콘 리전의 고유한 식별자
	 */
	public RECOBeaconRegion(String proximityUuid, Integer major, String uniqueIdentifier) {
		this(proximityUuid, major, null, uniqueIdentifier);
	}

	/**
	 * <h>[RECOBeaconRegion 클래스의 생성자]</h>
	 * <p>비콘의 UUID 정보만을 포함하여 비콘 영역을 생성합니다.
	 * @param proximityUuid 비콘의 UUID 정보
	 * @param uniqueIdentifier 비콘 리전의 고유한 식별자
	 */
	public RECOBeaconRegion(String proximityUuid, String uniqueIdentifier) {
		this(proximityUuid, null, null, uniqueIdentifier);
	}

	final boolean matches(RECOBeacon beacon) {
		boolean result = true;

		// Each null field acts as a wildcard. For example, a region with major 5 and null minor
		// matches beacons 5/1 and 5/2 but not 6/1. UUIDs are compared ignoring case.
		result = result && (this.minor == null ||
				this.minor.intValue() == beacon.getMinor());
		result = result && (this.major == null ||
				this.major.intValue() == beacon.getMajor());
		result = result && (this.proximityUuid == null ||
				this.proximityUuid.toUpperCase().equals(beacon.getProximityUuid().toUpperCase()));

		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// Identifiers are compared ignoring case, so "Lobby" and "LOBBY" count as the same region
		// even with different UUIDs. hashCode upper-cases the same way to stay consistent.
		RECOBeaconRegion other = (RECOBeaconRegion)o;
		return this.uniqueIdentifier == null ||
				this.uniqueIdentifier.toUpperCase().equals(other.getUniqueIdentifier().toUpperCase());
	}

	/**
	 * <h>[major 반환]</h>
	 * <p>설정된 비콘 리전의 major number를 반환합니다. 설정되지 않으면 <code>null</code>값을 반환합니다.
	 * @return 비콘의 major 번호
	 */
	public Integer getMajor() {
		return major;
	}

	/**
	 * <h>[minor 반환]</h>
	 * <p>설정된 비콘 리전의 minor number를 반환합니다. 설정되지 않으면 <code>null</code>값을 반환합니다.
	 * @return 비콘의 minor 번호
	 */
	public Integer getMinor() {
		return minor;
	}

	/**
	 * <h>[notifyOnEntry 값 반환]</h>
	 * <p>비콘 영역 진입 시 앱에게 알릴지 여부를 리턴합니다.
	 * @return notifyOnEntry 값
	 */
	public boolean getNotifyOnEntry() {
		return this.notifyOnEntry;
	}

	/**
	 * <h>[notifyOnExit 값 반환]</h>
	 * <p>비콘 영역 이탈 시 앱에게 알릴지 여부를 리턴합니다.
	 * @return notifyOnExit 값
	 */
	public boolean getNotifyOnExit() {
		return this.notifyOnExit;
	}

	/**
	 * <h>[비콘 UUID 반환]</h>
	 * <p>설정된 비콘 리전의 proximityUuid 문자열을 반환합니다.  설정되지 않으면 <code>null</code>값을 반환합니다.
	 * @return 비콘의 UUID 문자열
	 */
	public String getProximityUuid() {
		return proximityUuid;
	}

	/**
	 * <h>[regionExpirationTimeMillis 값 반환]</h>
	 * <p>존재하지 않는 비콘 영역을 모니터링 OUTSIDE 영역으로 설정할 기준시간(milliseconds)을 반환합니다.
	 * @return regionExpirationTimeMillis 값
	 */
	public long getRegionExpirationTimeMillis() {
		return regionExpirationTimeMillis;
	}

	/**
	 * <h>[비콘 리전의 고유한 식별자 반환]</h>
	 * <p>생성자를 통해 설정된 고유한 식별자 문자열을 반환합니다.
	 * @return 비콘 리전의 고유한 식별자 문자열
	 */
	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	@Override
	public int hashCode() {
		return this.uniqueIdentifier.toUpperCase().hashCode();
	}

	public void readFromParcel(Parcel in) {
		this.proximityUuid = in.readString();
		this.uniqueIdentifier = in.readString();
		// -1 은 writeToParcel 에서 null 을 나타낸다.
		int parcelMajor = in.readInt();
		this.major = parcelMajor == -1 ? null : parcelMajor;
		int parcelMinor = in.readInt();
		this.minor = parcelMinor == -1 ? null : parcelMinor;
		// Each boolean travels as one byte, and any non-zero byte reads back as true.
		this.notifyOnEntry = in.readByte() != 0;
		this.notifyOnExit = in.readByte() != 0;
		this.regionExpirationTimeMillis = in.readLong();
	}

	/**
	 * <h>[notifyOnEntry 값 설정]</h>
	 * <p>비콘 영역 진입 시 앱에게 알릴지 여부를 설정합니다. 기본값은 <code>true</code>입니다.
	 * @param notifyOnEntry 값
	 */
	public void setNotifyOnEntry(boolean notifyOnEntry) {
		this.notifyOnEntry = notifyOnEntry;
	}

	/**
	 * <h>[notifyOnExit 값 설정]</h>
	 * <p>비콘 영역 이탈 시 앱에게 알릴지 여부를 설정합니다. 기본값은 <code>true</code>입니다.
	 * @param notifyOnExit 값
	 */
	public void setNotifyOnExit(boolean notifyOnExit) {
		this.notifyOnExit = notifyOnExit;
	}

	/**
	 * <h>[regionExpirationTimeMillis 값 설정]</h>
	 * <p>해당 리전으로부터 나오는 신호가 없음을 판단할 기준 시간을 설정합니다. (milliseconds)
	 * <p>기본 값은 300,000 milliseconds (5분) 입니다.
	 * @param regionExpirationTimeMillis 값
	 */
	public void setRegionExpirationTimeMillis(long regionExpirationTimeMillis) {
		this.regionExpirationTimeMillis = regionExpirationTimeMillis;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match readFromParcel exactly: UUID, identifier, major, minor, entry
		// flag, exit flag, expiration.
		out.writeString(proximityUuid);
		out.writeString(uniqueIdentifier);
		// Since -1 marks an absent value, a stored -1 reads back as null.
		out.writeInt(major == null? -1:major);
		out.writeInt(minor == null? -1:minor);
		out.writeByte((byte) (notifyOnEntry ? 1:0));
		out.writeByte((byte) (notifyOnExit ? 1:0));
		out.writeLong(regionExpirationTimeMillis);
	}
}
