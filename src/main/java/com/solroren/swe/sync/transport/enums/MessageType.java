/*
 * Maps each sync message to the short id that starts it on the wire. fromId scans values() one by
 * one and returns null for an id with no constant, so callers must handle null.
 */
package com.solroren.swe.sync.transport.enums;

/**
 * Message ids of the sync protocol: each message starts with its id as a short.
 */
public enum MessageType {
    Error(1),
    Done(2),
    Close(3),
    NewRequest(4),
    TaskStatus(5),
    TaskWaitTimeout(6),
    CreateTask(7),
    CreateTask2(8),
    CreateTaskResp(9),
    CreateTaskResp2(10),
    GetTaskResult(11),
    GetTaskResult2(12),
    DataFile(13),
    DataFileZip(14),
    InstallVersion(15),
    InstallVersion2(16),
    InstallFile(17),
    DbList(18),
    DeviceData(19),
    AvailableVersions(20),
    ByteArray(21),
    License(22);

    public final short id;

    MessageType(int id) {
        // Every id here is at most 22, so the narrowing cast keeps its value.
        this.id = (short) id;
    }

    public static MessageType fromId(short id) {
        for (MessageType type : values()) {
            if (type.id == id)
                return type;
        }
        return null;
    }
}
