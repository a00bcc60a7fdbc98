/*
 * A server error fixed to HTTP status 401 with a preset message.
 */
package com.solroren.swe.sync.exceptions;

public class AuthenticationException extends SyncServerException {
    public AuthenticationException() {
        super(401, "Server authentication required");
    }
}
