package com.solroren.swe.sync.transport.enums;

/**
 * Names of the tasks a client creates on the server. The installer creates none.
 */
public enum ServerTaskName {
    ;

    public final int id;

    ServerTaskName(int id) {
        this.id = id;
    }
}
