/*
 * Gives each of twenty-eight JobType constants a case number from 1 to 28, in the order listed,
 * stored at the index of the constant's ordinal. A lookup is therefore
 * $EnumSwitchMapping$0[type.ordinal()]; for example DAILY gives 7 and LOW_DATA_TRANSFER gives 28.
 * The table is filled once, by the static initialiser, when the class is first used.
 */
package com.raltatia;

import com.raltatia.sdk.data.job.JobType;

public final class JobTypeSwitchMapping {
    /**
     * Sized from JobType.values() so that every ordinal indexes inside the array; a JobType not
     * listed below keeps the default 0, which equals none of the case numbers 1 to 28.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[JobType.values().length];

    static {
        $EnumSwitchMapping$0[JobType.DOWNLOAD_SPEED.ordinal()] = 1;
        $EnumSwitchMapping$0[JobType.UPLOAD_SPEED.ordinal()] = 2;
        $EnumSwitchMapping$0[JobType.NEW_VIDEO.ordinal()] = 3;
        $EnumSwitchMapping$0[JobType.VIDEO.ordinal()] = 4;
        $EnumSwitchMapping$0[JobType.LATENCY.ordinal()] = 5;
        $EnumSwitchMapping$0[JobType.CORE.ordinal()] = 6;
        $EnumSwitchMapping$0[JobType.DAILY.ordinal()] = 7;
        $EnumSwitchMapping$0[JobType.UDP.ordinal()] = 8;
        $EnumSwitchMapping$0[JobType.PUBLIC_IP.ordinal()] = 9;
        $EnumSwitchMapping$0[JobType.REFLECTION.ordinal()] = 10;
        $EnumSwitchMapping$0[JobType.TRACEROUTE.ordinal()] = 11;
        $EnumSwitchMapping$0[JobType.THROUGHPUT_DOWNLOAD.ordinal()] = 12;
        $EnumSwitchMapping$0[JobType.THROUGHPUT_UPLOAD.ordinal()] = 13;
        $EnumSwitchMapping$0[JobType.THROUGHPUT_SERVER_RESPONSE.ordinal()] = 14;
        $EnumSwitchMapping$0[JobType.THROUGHPUT_ICMP.ordinal()] = 15;
        $EnumSwitchMapping$0[JobType.SCHEDULER_INFO.ordinal()] = 16;
        $EnumSwitchMapping$0[JobType.FLUSH_CONNECTION_INFO.ordinal()] = 17;
        $EnumSwitchMapping$0[JobType.WIFI_SCAN.ordinal()] = 18;
        $EnumSwitchMapping$0[JobType.UPDATE_CONFIG.ordinal()] = 19;
        $EnumSwitchMapping$0[JobType.VALID_LOCATION.ordinal()] = 20;
        $EnumSwitchMapping$0[JobType.OPTIONAL_LOCATION.ordinal()] = 21;
        $EnumSwitchMapping$0[JobType.MANDATORY_LOCATION.ordinal()] = 22;
        $EnumSwitchMapping$0[JobType.FRESH_LOCATION_OR_WIFI_IP.ordinal()] = 23;
        $EnumSwitchMapping$0[JobType.SEND_RESULTS.ordinal()] = 24;
        $EnumSwitchMapping$0[JobType.SEND_DAILY_RESULTS.ordinal()] = 25;
        $EnumSwitchMapping$0[JobType.SEND_SINGLE_TASK_RESULT.ordinal()] = 26;
        $EnumSwitchMapping$0[JobType.TRIM_DATABASE_TABLES.ordinal()] = 27;
        $EnumSwitchMapping$0[JobType.LOW_DATA_TRANSFER.ordinal()] = 28;
    }
}
