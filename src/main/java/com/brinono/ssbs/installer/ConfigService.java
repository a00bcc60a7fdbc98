/*
 * Declares the two pin-based GET endpoints of the configuration server for Retrofit. It also holds
 * the shared OkHttp client and Retrofit instance, which are created once as implicitly static
 * interface constants.
 */
package com.brinono.ssbs.installer;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ConfigService {
    /**
     * The pin is placed into the path after '&', and Retrofit URL-encodes the value.
     */
    @GET("MobModInstallConfigAPI/Configuration/GetConfiguration/API_KEY_PLACEHOLDER&{pinCode}")
    Call<ConfigModel> getConfig(@Path("pinCode") String pinCode);

    @GET("MobModInstallConfigAPI/Configuration/UnregisterPincode/API_KEY_PLACEHOLDER&{pinCode}")
    Call<Boolean> deleteConfig(@Path("pinCode") String pinCode);

    /**
     * BODY level logs the full request and response bodies of every call.
     */
    OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            .build();

    /**
     * The base URL can be overridden through a system property, and Retrofit requires it to end
     * with '/'.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(System.getProperty("config.server.url", "https://config-server.example/"))
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient)
            .build();

}
