/*
 * Holds the full name of the custom battery notification permission as a string constant.
 */
package com.landaza.nosmokingalarm;

public final class Manifest {
    public static final class permission {
        public static final String UPDATE_BATTERY_NOTIFICATION = "com.landaza.nosmokingalarm.UPDATE_BATTERY_NOTIFICATION";
    }
}
