/*
 * Runnable that writes the Wi-Fi access-point data in its bundle through WifiRecordWriter and logs
 * the outcome. It skips the write and flushes DbMaintenance while SdkState reports an export or
 * archive in progress. It also skips silently when StorageCheck blocks the active database, and
 * any Exception is logged rather than thrown.
 */
package com.raltatia;

import android.os.Bundle;

import com.raltatia.sdk.framework.DbMaintenance;
import com.raltatia.sdk.framework.SdkState;

public final class WifiDbInsertTask implements Runnable {

    public Bundle extras;

    public WifiDbInsertTask(Bundle bundle) {
        this.extras = bundle;
    }

    @Override
    public void run() {
        try {
            TnatLogger.info("TNAT_DB_WifiInsert", "*** DB INSERT - WIFI APs ***");

            // Read once into locals, so the log message shows the same flags that were tested.
            boolean midExport = SdkState.midExport;
            boolean midArchive = SdkState.midArchive;

            if (midExport || midArchive) {
                TnatLogger.info(
                        "TNAT_DB_WifiInsert",
                        "Mid export, not inserting WIFI APs record because of: midExport= "
                                + midExport
                                + " midArchive= "
                                + midArchive
                );
                DbMaintenance.flush();
                return;
            }

            // Unlike the export case, this return logs nothing and does not flush.
            if (StorageCheck.isBlocked(SdkState.activeDatabase)) {
                return;
            }

            boolean result = WifiRecordWriter.insert(extras);
            String status = result ? "SUCCESS" : "FAIL";

            TnatLogger.info("TNAT_DB_WifiInsert", "*** DB INSERT DONE: WIFI: " + status + " ***");
        } catch (Exception e) {
            TnatLogger.error("TNAT_DB_WifiInsert", "Error during DB Insert.", e);
        }
    }
}
