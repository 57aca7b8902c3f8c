/*
 * Holds a singleton instance and re-exposes three Setting values from MeasurementConstants under
 * other names.
 */
package com.raltatia;

import org.jetbrains.annotations.NotNull;

public final class ConfigConstants {

    @NotNull
    public static final ConfigConstants instance;

    /**
     * These references are copied when the class initialises, so they keep whatever
     * MeasurementConstants held at that moment.
     */
    @NotNull
    public static final Setting firstValue = MeasurementConstants.firstSetting;

    @NotNull
    public static final Setting secondValue = MeasurementConstants.secondSetting;

    @NotNull
    public static final Setting thirdValue = MeasurementConstants.thirdSetting;

    static {
        instance = new ConfigConstants();
    }
}
