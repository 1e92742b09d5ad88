/*
 * Keeps the install date and an "install attribution sent" flag as serialized objects in the
 * no-backup files directory, so Android backup does not restore them. Each read and write goes
 * straight to FileController with no caching.
 */
package io.emma.android.data;

import android.content.Context;

import java.io.File;

public class EMMANoBackupDataStoreController {

    private Context context;

    public EMMANoBackupDataStoreController(Context context) {
        this.context = context;
    }

    private File getFileDir() {
        // Files here are excluded from Android backup, so a restored install starts without them.
        return context.getNoBackupFilesDir();
    }

    public void applyInstallAttributionAsSent() {
        FileController.saveObject(getFileDir(), "install_attribution_sent", true);
    }

    public void applyInstallDate(String value) {
        FileController.saveObject(getFileDir(), "EMMA_INSTALL_DATE_KEY", value);
    }

    public String installDate() {
        Object savedInstallDate = FileController.loadObject(getFileDir(), "EMMA_INSTALL_DATE_KEY");

        // A missing or unreadable file yields null, meaning no install date was recorded.
        if (savedInstallDate == null) {
            return null;
        }

        return (String) savedInstallDate;
    }

    public boolean isInstallAttributionSent() {
        Object sentInstallAttribution = FileController.loadObject(getFileDir(), "install_attribution_sent");

        // With no file, attribution counts as unsent until applyInstallAttributionAsSent runs.
        if (sentInstallAttribution == null) {
            return false;
        }

        return (Boolean) sentInstallAttribution;
    }
}
