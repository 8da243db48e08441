/*
 * Bluetooth LE button scan matching names that start with "KBeacon", with foreground notification
 * id 502.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

/** Scans for KBeacon panic buttons. */
public class KbeaconButtonService extends ButtonScanService {

    @Override
    protected String namePrefix() {
        return "KBeacon";
    }

    @Override
    protected int notificationId() {
        return 502;
    }
}
