package sync;

import com.google.gson.JsonObject;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import api.ApiClient;
import common.QueryBuilder;
import usecase.UseCase;

/**
 * Fetches the device configuration (pin, alarm timer, background, sound, SOS on the power button,
 * repeated sound) from the server, stores it and applies the power-button setting.
 */
public class ConfigTask extends SyncTask<JsonObject> {

    @Override
    protected JsonObject fetch() throws Exception {
        // UseCase.body throws on a non-2xx or empty answer, so apply then never runs.
        return UseCase.body(ApiClient.getService().get("rest/configuration" + QueryBuilder.build(true)));
    }

    @Override
    protected void apply(JsonObject c) {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // All six keys are read unconditionally; a missing key makes get return null and apply
        // throw.
        app.saveConfiguration(c.get("pin").getAsString(), c.get("timer").getAsInt(), c.get("background").getAsInt(),
                c.get("sound").getAsInt(), c.get("sosOnPowerButton").getAsInt(), c.get("repeatSound").getAsInt());
        app.togglePowerButtonService();
    }
}
