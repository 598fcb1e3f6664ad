/*
 * Checks AmiFrequencyLicense.isValid on licences that Gson builds from JSON, where only the
 * frequency units and the expiry time vary. The cases are Hz units with a future expiry, a past
 * expiry, a kHz downlink unit, and an expiry that is not a date.
 */
package com.selvomex.readyapp.ami;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AmiFrequencyLicenseTest {

    private static AmiFrequencyLicense license(String downUnit, String upUnit, String expiry) {
        String json = "{\"Name\":\"EU\",\"DownlinkFrequencyUnit\":\"" + downUnit + "\",\"DownlinkFrequency\":868950000,"
                + "\"UplinkFrequencyUnit\":\"" + upUnit + "\",\"UplinkFrequency\":868300000,\"ExpiryTimeUtc\":\"" + expiry + "\"}";
        return new Gson().fromJson(json, AmiFrequencyLicense.class);
    }

    @Test
    public void hertzLicenseBeforeExpiryIsValid() {
        // The uplink unit is written "HZ", so this passing case shows that the unit check ignores
        // case.
        assertTrue(license("Hz", "HZ", "2999-01-01T00:00:00").isValid());
    }

    @Test
    public void expiredLicenseIsRefused() {
        assertFalse(license("Hz", "Hz", "2000-01-01T00:00:00").isValid());
    }

    @Test
    public void otherUnitIsRefused() {
        assertFalse(license("kHz", "Hz", "2999-01-01T00:00:00").isValid());
    }

    @Test
    public void unparsableExpiryIsRefused() {
        assertFalse(license("Hz", "Hz", "never").isValid());
    }
}
