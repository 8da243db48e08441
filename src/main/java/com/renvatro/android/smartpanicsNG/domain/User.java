package com.renvatro.android.smartpanicsNG.domain;

import org.json.JSONObject;

/** A row of the account search (/rest/search/smartpaniccuenta): the user of one device (key usu_idKey, account CuentaId). */
public class User {
    private String imei = "";
    private String usuiId = "";
    private String usuiIdCuenta = "";
    private String usuIdKey = "";
    private String usucImagen = "";

    /**
     * Returns false and leaves every field unchanged when the row is null or has no "Imei". Any
     * other missing key becomes "" through optString.
     */
    public boolean parseJson(JSONObject row) {
        if (row == null || !row.has("Imei")) {
            return false;
        }
        imei = row.optString("Imei");
        usuIdKey = row.optString("usu_idKey");
        // usuiId is only ever a copy of usu_idKey, and nothing else sets it.
        usuiId = usuIdKey;
        usuiIdCuenta = row.optString("CuentaId");
        usucImagen = row.optString("usu_cimagen");
        return true;
    }

    public String getImei() {
        return imei;
    }

    public String getUsuiId() {
        return usuiId;
    }

    public String getUsuiIdCuenta() {
        return usuiIdCuenta;
    }

    public String getUsuIdKey() {
        return usuIdKey;
    }

    public String getUsucImagen() {
        return usucImagen;
    }

    public void setUsucImagen(String usucImagen) {
        this.usucImagen = usucImagen;
    }

    /** The user record update that links the uploaded image name to this user. */
    public String getJsonLinkImageWithUser() {
        try {
            return new JSONObject().put("usu_idKey", usuIdKey).put("usu_cimagen", usucImagen).toString();
        } catch (org.json.JSONException e) {
            return "{}";
        }
    }
}
