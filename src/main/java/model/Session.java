package model;

import com.google.gson.JsonObject;

/**
 * The server's answer to a login. A session without an account means the server does not know
 * this device. The reader configuration travels in "config" (read by ReaderConfig by field name).
 */
public class Session {
    private String status;
    /**
     * Null when the server does not know this device; check before use.
     */
    private Account account;
    private AccountConfig accountConfig;
    private LicenseInfo licenseInfo;
    private JsonObject config;

    public String getStatus() { return status; }
    public Account getAccount() { return account; }
    /**
     * getUser and getUserInfo return the same account as getAccount.
     */
    public Account getUser() { return account; }
    public Account getUserInfo() { return account; }
    public AccountConfig getAccountConfig() { return accountConfig; }
    public LicenseInfo getLicenseInfo() { return licenseInfo; }
    public JsonObject getConfig() { return config; }

    /** The account (user) the device logged in to. */
    public static class Account {
        /**
         * The primitive fields default to 0 when never set.
         */
        private long accountId;
        private long userId;
        private String username;
        private String token;
        private String name;
        private String email;

        public long getAccountId() { return accountId; }
        public long getUserId() { return userId; }
        public String getUsername() { return username; }
        /**
         * Same value as getUsername.
         */
        public String getUserName() { return username; }
        public String getToken() { return token; }
        public String getName() { return name; }
        public String getEmail() { return email; }
    }

    /** The dealer geofence of the account. */
    public static class AccountConfig {
        private String geofenceName;
        private String geofenceCoords;
        private int geofenceDispersion;

        public String getGeofenceName() { return geofenceName; }
        public String getGeofenceCoords() { return geofenceCoords; }
        public int getGeofenceDispersion() { return geofenceDispersion; }
    }

    /** The terms the user has to accept. */
    public static class LicenseInfo {
        private String text;

        public String getText() { return text; }
    }
}
