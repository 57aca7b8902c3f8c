/*
 * Declares a source of thirteen device metrics read through getters. Boxed return types let each
 * getter report an absent value as null, though only the Boolean one is annotated @Nullable.
 */
package com.raltatia;

import androidx.annotation.Nullable;

public interface DeviceMetricsSource {
    @Nullable
    Boolean getBooleanMetric();

    Long getFirstLongMetric();

    Long getSecondLongMetric();

    Long getThirdLongMetric();

    Integer getFirstIntegerMetric();

    Integer getSecondIntegerMetric();

    Integer getThirdIntegerMetric();

    Integer getFourthIntegerMetric();

    Integer getFifthIntegerMetric();

    String getStringMetric();

    Integer getSixthIntegerMetric();

    Long getFourthLongMetric();

    Integer getSeventhIntegerMetric();
}
