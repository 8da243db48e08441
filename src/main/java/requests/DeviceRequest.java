/*
 * Finds this device in an account's group: it asks the server for the group of the given account
 * code, walks the returned rows and, on the first row whose "Imei" equals the device's stored
 * IMEI, returns that IMEI with the row's "tel_idKey".
 */
package requests;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.IOException;
import java.util.concurrent.Executor;

import api.ApiClient;
import common.QueryBuilder;
import entities.DeviceInfo;
import usecase.UseCase;

/**
 * Looks this device up (by its IMEI) among the devices of the group of an account code.
 */
public class DeviceRequest extends UseCase<String, DeviceInfo> {

    public DeviceRequest(Executor jobExecutor, Executor uiThread) {
        super(jobExecutor, uiThread);
    }

    @Override
    protected DeviceInfo run(String accountCode) throws Exception {
        String imei = RenvaTroApplication.getConfigStore().getImei();
        // Uri.encode escapes the account code so characters such as "/" or spaces stay inside one
        // path segment.
        for (JsonElement element : body(ApiClient.getService().get("rest/account/" + Uri.encode(accountCode)
                + "/group" + QueryBuilder.build(true))).getAsJsonArray("rows")) {
            JsonObject row = element.getAsJsonObject();
            if (row.has("Imei") && row.get("Imei").getAsString().equals(imei)) {
                // A row without "tel_idKey" gives an empty key rather than failing.
                return new DeviceInfo(imei, row.has("tel_idKey") ? row.get("tel_idKey").getAsString() : "");
            }
        }
        // When no row matches, the lookup ends in an IOException.
        throw new IOException("Device " + imei + " not in the group of " + accountCode);
    }
}
