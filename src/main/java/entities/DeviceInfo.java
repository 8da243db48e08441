package entities;

/** This device as the server knows it: its IMEI and the server's device id. */
public class DeviceInfo {
    /**
     * Both fields start empty, not null. The setters and the two-argument constructor store null
     * if given it.
     */
    private String imei = "";
    private String deviceId = "";

    public DeviceInfo() {}

    public DeviceInfo(String imei, String deviceId) {
        this.imei = imei;
        this.deviceId = deviceId;
    }

    public String getImei() { return imei; }
    public void setImei(String imei) { this.imei = imei; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    @Override
    public String toString() { return "IMEI: " + imei + " DeviceId: " + deviceId; }
}
