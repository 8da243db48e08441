package com.renvatro.android.smartpanicsNG.application;

/**
 * The monitoring server this device logs in to: its address (with scheme, e.g. "http://host"),
 * port, and the name and phone the login is made with. The other getter names are the same values
 * under the names other screens read them by.
 */
public class ServerConfig {
    private String ip;
    /**
     * Text, "0" until set.
     */
    private String port = "0";
    private String name;
    private String phone;

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    /**
     * getHost and getServerAddress both give ip, scheme included.
     */
    public String getHost() { return ip; }
    public String getServerAddress() { return ip; }
    public String getServerPort() { return port; }
    /**
     * The login's user is the server name and its password is the phone. Both read the same fields
     * as getName and getPhone.
     */
    public String getUser() { return name; }
    public String getPassword() { return phone; }
}
