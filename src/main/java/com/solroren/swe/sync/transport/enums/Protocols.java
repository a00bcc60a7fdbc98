package com.solroren.swe.sync.transport.enums;

/**
 * How a client reaches the sync server: the TLS socket protocol, or HTTP(S).
 */
public enum Protocols {
    TCP,
    HTTPS;

    /** "tcp" gives TCP; "http" and "https" give HTTPS; anything else null. */
    public static Protocols fromStr(String scheme) {
        if ("tcp".equalsIgnoreCase(scheme))
            return TCP;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
            return HTTPS;
        return null;
    }
}
