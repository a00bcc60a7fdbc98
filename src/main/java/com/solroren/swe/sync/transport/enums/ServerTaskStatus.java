/*
 * Maps server task states to int ids. fromId returns null, not Undefined, for any id other than 0,
 * 1 or 2.
 */
package com.solroren.swe.sync.transport.enums;

/**
 * State of a task on the server.
 */
public enum ServerTaskStatus {
    Undefined(0),
    Loading(1),
    Done(2);

    private final int mId;

    ServerTaskStatus(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public static ServerTaskStatus fromId(int id) {
        for (ServerTaskStatus status : values()) {
            if (status.mId == id)
                return status;
        }
        return null;
    }
}
