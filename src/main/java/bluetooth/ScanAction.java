package bluetooth;

/**
 * Actions the Bluetooth button services are started with.
 */
public enum ScanAction {
    START_SCAN
}
