/*
 * Holds the PIN-based configuration request for ProgressDialogFragment so that the result and any
 * error survive configuration changes; one repository is built over a Retrofit service.
 */
package com.brinono.ssbs.installer;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

public class ProgressViewModel extends ViewModel {

    private LiveData<ConfigModel> mConfigModel;
    private LiveData<String> mError;
    private ConfigRepository mConfigRepository;

    public ProgressViewModel() {
        mConfigRepository = new ConfigRepository(ConfigService.retrofit.create(ConfigService.class));
    }

    /**
     * Fetches only on the first call; later calls return the cached LiveData even for a different
     * pinCode. The error LiveData is taken here too, so getErrorMessage returns null until this
     * has run.
     */
    public LiveData<ConfigModel> getConfigModel(String pinCode) {
        if (mConfigModel == null) {
            mConfigModel = mConfigRepository.getConfModel(pinCode);
            mError = mConfigRepository.getError();
        }

        return mConfigModel;
    }

    public LiveData<String> getErrorMessage(){
        return mError;
    }

}
