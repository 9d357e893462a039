package com.velnenor.smartconnect.accessorybatterymonitor;

import java.util.Locale;

/**
 * A few hardcoded values.
 */
public final class DeviceModels {

    /**
     * Check the model string against the list of supported model strings.
     *
     * @param model A model string, may be null
     * @return true if it's supported
     */
    public static boolean isSupportedModel(String model) {
        // Matches are exact and case sensitive; a null model falls through to isSbh70OrRoss, which
        // returns false for it.
        return "SWR10".equals(model) || "SBH80".equals(model) || "SBH60".equals(model)
                || "BSP10".equals(model) || "MBH20".equals(model) || isSbh70OrRoss(model);
    }

    /**
     * Check whether the model string is an SBH70 or Ross model.
     *
     * @param model A model string
     * @return true if it's an SBH70 or Ross model
     */
    public static boolean isSbh70OrRoss(String model) {
        boolean result = false;
        if (model != null) {
            // Locale.ENGLISH keeps the upper-casing the same whatever the device locale is.
            final String uppercase = model.toUpperCase(Locale.ENGLISH);
            // Prefix match, so any model string starting with SBH70 or ROSS counts.
            result = uppercase.startsWith("SBH70") || uppercase.startsWith("ROSS");
        }
        return result;
    }

}
