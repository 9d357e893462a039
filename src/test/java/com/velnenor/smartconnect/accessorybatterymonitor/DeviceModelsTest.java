/*
 * Checks the two static name tests in DeviceModels. isSbh70OrRoss accepts names that start with
 * either prefix, in any case. isSupportedModel accepts only exactly listed names plus whatever the
 * first test accepts. Both return false for null.
 */
package com.velnenor.smartconnect.accessorybatterymonitor;

import static com.velnenor.smartconnect.accessorybatterymonitor.DeviceModels.isSbh70OrRoss;
import static com.velnenor.smartconnect.accessorybatterymonitor.DeviceModels.isSupportedModel;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceModelsTest {

    @Test
    public void matchesModelNames() {
        // SBH70 and Ross: any name that starts with one, in any case.
        assertTrue(isSbh70OrRoss("SBH70"));
        assertTrue(isSbh70OrRoss("sbh70 II"));
        assertTrue(isSbh70OrRoss("Ross"));
        // The prefix must come first, so a leading word fails.
        assertFalse(isSbh70OrRoss("My SBH70"));
        assertFalse(isSbh70OrRoss(null));
        // The other supported models only as written; SBH70 and Ross names are supported too.
        for (String model : new String[] {"SWR10", "SBH80", "SBH60", "BSP10", "MBH20", "Ross 2"}) {
            assertTrue(model, isSupportedModel(model));
        }
        // A lower-case or truncated name fails the exact-list check.
        assertFalse(isSupportedModel("sbh80"));
        assertFalse(isSupportedModel("SBH8"));
        assertFalse(isSupportedModel(null));
    }
}
