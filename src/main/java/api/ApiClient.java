package api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.application.ServerConfig;

import model.Session;
import response.AccountGroup;
import response.AccountInfo;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Retrofit client of the monitoring server, built on the stored server address. reset() makes
 * the next call use the address stored since, GroupApi's included.
 */
public class ApiClient {

    private static Retrofit retrofit;

    /** The stored server address with its port, e.g. "http://host:8080". */
    public static String getBaseUrl() {
        ServerConfig config = RenvaTroApplication.getServerConfig();
        String ip = config.getIp().trim();
        if (!ip.contains("://")) {
            ip = "http://" + ip;
        }
        String port = config.getPort();
        return port == null || port.trim().isEmpty() ? ip : ip + ":" + port.trim();
    }

    /**
     * Built once and shared until reset(). The method is synchronized so concurrent callers do not
     * build two.
     */
    public static synchronized <S> S create(Class<S> service) {
        if (retrofit == null) {
            // Retrofit needs a base URL ending in "/" for relative paths such as rest/login to
            // resolve below it.
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl() + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit.create(service);
    }

    public static synchronized void reset() {
        retrofit = null;
        // GroupApi caches a service made from the dropped Retrofit, so it is cleared too.
        GroupApi.reset();
    }

    /** The provider catalogue: its own address (R.string.providers_url), not the monitoring server's. */
    public static ProviderService getProviderService() {
        // Built anew on each call, so reset() has nothing to drop here.
        return new Retrofit.Builder()
                .baseUrl(RenvaTroApplication.getInstance().getString(com.smartpanics.android.MakroAPP2.R.string.providers_url))
                .addConverterFactory(GsonConverterFactory.create())
                // Its callbacks touch the connection screen's views: they run on the main thread.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(ProviderService.class);
    }

    public static Service getService() {
        return create(Service.class);
    }

    /** The server calls of the login, the account lookups and the sync tasks. */
    public interface Service {
        @POST("rest/login")
        Call<Session> login(@Body JsonObject credentials);

        @GET
        Call<AccountInfo> getAccount(@Url String pathAndQuery);

        @GET
        Call<AccountGroup> getAccountGroup(@Url String pathAndQuery);

        @GET
        Call<JsonObject> get(@Url String pathAndQuery);
    }
}
