/*
 * A checked exception for HTTP-level failures from the server that holds the status code; it is
 * separate from SyncException.
 */
package com.solroren.swe.sync.exceptions;

import retrofit2.HttpException;
import retrofit2.Response;

public class SyncServerException extends Exception {
    /**
     * Starts at 200, and each constructor overwrites it.
     */
    private int code = 200;

    private SyncServerException(HttpException e) {
        super(e.getMessage());
        code = e.code();
    }

    public SyncServerException(Response<?> response) {
        // Retrofit's HttpException takes the status and message from the response, and the private
        // constructor copies both.
        this(new HttpException(response));
    }

    public SyncServerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
