package api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The account search of the server: the devices of an account group, filtered by a JSON list of
 * property/value pairs.
 */
public class GroupApi {

    private static GroupService service;

    public static synchronized GroupService getService() {
        if (service == null) {
            // Made from ApiClient's current Retrofit. ApiClient.reset() clears it, so a changed
            // server address takes effect.
            service = ApiClient.create(GroupService.class);
        }
        return service;
    }

    public static synchronized void reset() {
        service = null;
    }

    public interface GroupService {
        @GET("rest/search/smartpaniccuenta?limit=1000")
        Call<JsonObject> getGroupInfo(@Query("filter") String filter, @Query("_dc") long time);
    }
}
