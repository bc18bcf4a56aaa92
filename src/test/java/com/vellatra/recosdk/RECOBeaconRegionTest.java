/*
 * Checks under Robolectric that RECOBeaconRegion keeps its fields through a Parcel round trip via
 * CREATOR, and how its constructors treat UUID and identifier input.
 */
package com.vellatra.recosdk;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RECOBeaconRegionTest {

	@Test
	public void regionSurvivesParcelRoundTrip() {
		RECOBeaconRegion region = new RECOBeaconRegion("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 7, "shop");
		region.setNotifyOnExit(false);
		region.setRegionExpirationTimeMillis(60000);
		Parcel parcel = Parcel.obtain();
		region.writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
		parcel.setDataPosition(0);
		RECOBeaconRegion read = RECOBeaconRegion.CREATOR.createFromParcel(parcel);

		// The UUID given with hyphens is expected back without them.
		assertEquals("E2C56DB5DFFB48D2B060D0F5A71096E0", read.getProximityUuid());
		assertEquals("shop", read.getUniqueIdentifier());
		assertEquals(Integer.valueOf(7), read.getMajor());
		assertNull(read.getMinor());
		// Never set, so true here is the default carried through the parcel.
		assertTrue(read.getNotifyOnEntry());
		assertFalse(read.getNotifyOnExit());
		assertEquals(60000, read.getRegionExpirationTimeMillis());
	}

	@Test
	public void constructorRules() {
		assertEquals("24DDF4118CF1440C87CDE368DAF9C93E", new RECOBeaconRegion("", "any").getProximityUuid());
		// A null UUID and an identifier differing only in case are expected to give an equal
		// region.
		assertEquals(new RECOBeaconRegion(null, "SHOP"), new RECOBeaconRegion("E2C56DB5DFFB48D2B060D0F5A71096E0", "shop"));
		try {
			new RECOBeaconRegion("E2C56DB5", "short");
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			new RECOBeaconRegion(null, null);
			fail();
		} catch (NullPointerException expected) {
		}
	}
}
