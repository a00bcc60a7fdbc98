/*
 * An HTTP 400 error whose detail comes from the JSON error body. Gson reads an object with code
 * and message fields, and the exception message becomes "code: message".
 */
package com.solroren.swe.sync.exceptions;

import com.google.gson.Gson;

import retrofit2.Response;

public class BadRequestException extends SyncServerException {
    /**
     * Gson matches the JSON code strings to these constants by name.
     */
    public enum ErrorCode {
        NotError,
        UnexpectedError,
        CreateTaskFailed,
        SchemaNotFound,
        FileNotFound,
        RequestTimeout
    }

    private final ErrorCode code;

    public BadRequestException(Response<?> response) {
        this(getError(response));
    }

    private BadRequestException(Error error) {
        super(400, error.code.name() + ": " + error.message);
        code = error.code;
    }

    public ErrorCode getErrorCode() {
        return code;
    }

    /**
     * Reads the error body stream, and Gson fills the private Error class by its field names.
     */
    private static Error getError(Response<?> response) {
        return new Gson().fromJson(response.errorBody().charStream(), Error.class);
    }

    private static class Error {
        public ErrorCode code;
        public String message;
    }
}
