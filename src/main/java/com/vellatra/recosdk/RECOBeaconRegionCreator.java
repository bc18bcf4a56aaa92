/*
 * Parcelable factory that rebuilds a RECOBeaconRegion through its Parcel constructor and allocates
 * typed arrays for bulk unparceling.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>Parcel에서 RECOBeaconRegion을 읽어옵니다.</p>
 */
final class RECOBeaconRegionCreator implements Parcelable.Creator<RECOBeaconRegion> {

	@Override
	public RECOBeaconRegion createFromParcel(Parcel in) {
		return new RECOBeaconRegion(in);
	}

	@Override
	public RECOBeaconRegion[] newArray(int size) {
		return new RECOBeaconRegion[size];
	}
}
