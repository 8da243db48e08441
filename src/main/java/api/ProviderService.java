package api;

import java.util.List;

import countries.Aplicacion;
import providers.Provider;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The provider catalogue: the countries an app is offered in, and the providers of a country. */
public interface ProviderService {
    /**
     * Relative to R.string.providers_url, the base URL that ApiClient.getProviderService uses.
     */
    @GET("rest/aplicacion/{idApp}")
    Call<Aplicacion> getAppCountries(@Path("idApp") String appId);

    /**
     * Both ids are sent as query parameters.
     */
    @GET("rest/proveedores")
    Call<List<Provider>> getProviders(@Query("idPais") String countryId, @Query("idApp") String appId);
}
