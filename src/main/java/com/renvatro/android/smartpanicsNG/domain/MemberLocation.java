package com.renvatro.android.smartpanicsNG.domain;

import org.json.JSONException;
import org.json.JSONObject;

/** A member of the account group (a row of the account search) with its last known position. */
public class MemberLocation {
    private String imgName, imei, tel, user, lastEvent;
    /**
     * Only parseConfig sets this; it has no setter.
     */
    private int groupEnabled;
    /**
     * Primitive, so an unset position reads 0.0 and the Double getters never return null.
     */
    private double latitud, longitud;

    public String getImgName() { return imgName; }
    public void setImgName(String imgName) { this.imgName = imgName; }
    public String getImei() { return imei; }
    public void setImei(String imei) { this.imei = imei; }
    public String getTel() { return tel; }
    public void setTel(String tel) { this.tel = tel; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getLastEvent() { return lastEvent; }
    public void setLastEvent(String lastEvent) { this.lastEvent = lastEvent; }
    public int getGroupEnabled() { return groupEnabled; }
    public Double getLatitud() { return latitud; }
    public void setLatitud(double latitud) { this.latitud = latitud; }
    public Double getLongitud() { return longitud; }
    public void setLongitud(double longitud) { this.longitud = longitud; }

    /** Reads the row's Config JSON: {"groupEnabled":1} marks a member who may see the group. Bad JSON gives 0. */
    public void parseConfig(String configJson) {
        try {
            // optInt also reads a numeric string such as "1" as 1, and a missing key gives 0.
            groupEnabled = new JSONObject(configJson).optInt("groupEnabled", 0);
        } catch (JSONException | NullPointerException e) {
            groupEnabled = 0;
        }
    }
}
