/*
 * Bluetooth LE button scan matching names that start with "Garnet", with foreground notification
 * id 501.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

/** Scans for Garnet panic buttons. */
public class GarnetButtonService extends ButtonScanService {

    @Override
    protected String namePrefix() {
        return "Garnet";
    }

    @Override
    protected int notificationId() {
        return 501;
    }
}
