package com.brinono.ssbs.installer;

/**
 * Error codes that ConfigRepository posts to its error LiveData.
 */
public class Constants {
    public static final String RESPONSE_ERROR = "RESPONSE_ERROR";
    public static final String FAILURE = "FAILURE";
}
