package app.webapi;

import app.storage.AppPreferences;

import com.norrilor.serendipity.internal.servicelayer.retrofit.webapi.WebAPIService;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit client of the SDK's web API. Requests go to BASE_URL through the platform's
 * HTTP stack, so the system proxy settings apply to them.
 */
public class WebApiClient {

    public static final String BASE_URL = "https://api.context-sdk.example/";

    private static WebApiClient instance;

    /**
     * The same service under both names that the callers use.
     */
    public final WebAPIService service;
    public final WebAPIService webApi;

    private WebApiClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(WebAPIService.class);
        webApi = service;
    }

    public static synchronized WebApiClient getInstance(AppPreferences preferences) {
        if (instance == null) {
            instance = new WebApiClient();
        }
        return instance;
    }
}
