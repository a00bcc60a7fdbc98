package com.solroren.swe.sync.utils;

public interface IProgressListener {
    /**
     * @param progress percent done, 0..100
     */
    void onProgress(double progress);

    boolean isCanceled();
}
