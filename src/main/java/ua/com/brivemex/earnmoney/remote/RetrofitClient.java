package ua.com.brivemex.earnmoney.remote;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Gives the server's API of a version. The server is this machine unless the system property
 * SERVER_PROPERTY names another (an address ending in "/"). Callbacks run on the main thread.
 */
public class RetrofitClient {

    public static final String SERVER_PROPERTY = "earnmoney.server";
    private static final OkHttpClient client = new OkHttpClient();

    public static ApiService getApi(int version) {
        String server = System.getProperty(SERVER_PROPERTY, "http://localhost:8080/");
        return new Retrofit.Builder()
                .baseUrl(server + "api/v" + version + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
