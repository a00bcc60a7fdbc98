/*
 * Fetches a configuration by pin through ConfigService and posts the result on a LiveData created
 * for that call. Failures of any call go to one shared error LiveData. It can also send an
 * unregister request and ignore its outcome.
 */
package com.brinono.ssbs.installer;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfigRepository {

    private ConfigService mConfigService;
    /**
     * One error channel is shared by all calls, so an observer sees the latest error but not which
     * request produced it.
     */
    private final MutableLiveData<String> mError = new MutableLiveData<>();


    public ConfigRepository(ConfigService configService) {
        mConfigService = configService;
    }

    /**
     * Returns at once with an empty LiveData. A value appears only later, when the Retrofit
     * callback sets it on the main thread.
     */
    public LiveData<ConfigModel> getConfModel(String pincode) {
        final MutableLiveData<ConfigModel> data = new MutableLiveData<>();

        mConfigService.getConfig(pincode).enqueue(new Callback<ConfigModel>() {
            @Override
            public void onResponse(Call<ConfigModel> call, Response<ConfigModel> response) {
                if (response.isSuccessful() && response.body() != null) {
                    data.setValue(response.body());
                } else {
                    // A non-2xx status or an empty body posts RESPONSE_ERROR and never sets the
                    // returned LiveData.
                    mError.setValue(Constants.RESPONSE_ERROR);
                }
            }

            @Override
            public void onFailure(Call<ConfigModel> call, Throwable t) {
                mError.setValue(Constants.FAILURE);
            }
        });
        return data;
    }

    /**
     * The request is sent asynchronously. Both its Boolean result and any failure are discarded.
     */
    public void deleteConfigFromServer(String pincode) {
        mConfigService.deleteConfig(pincode).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {

            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {

            }
        });
    }

    public LiveData<String> getError() {
        return mError;
    }
}
