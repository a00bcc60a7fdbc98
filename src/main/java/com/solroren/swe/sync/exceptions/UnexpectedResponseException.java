/*
 * Reports a response that carried status 200, with its content type put into the message.
 */
package com.solroren.swe.sync.exceptions;

import okhttp3.MediaType;

public class UnexpectedResponseException extends SyncServerException {
    public UnexpectedResponseException(MediaType contentType) {
        super(200, "Unexpected response: " + contentType);
    }
}
