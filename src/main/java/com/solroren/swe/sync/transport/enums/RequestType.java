package com.solroren.swe.sync.transport.enums;

/**
 * What a NewRequest message asks the server for; over HTTP its name goes in x-ss-method.
 */
public enum RequestType {
    InstallRequest(1),
    InstallRequest2(2),
    GetDeviceData(3),
    GetAvailableDbList(4),
    GetAvailableVersions(5),
    LicenseRequest(6),
    UpdateCheck(7),
    CreateTask2(8),
    GetTaskResult(9),
    MarkTaskAsFinished(10),
    RPC(11);

    public final int id;

    RequestType(int id) {
        this.id = id;
    }

    public static RequestType fromId(int id) {
        for (RequestType type : values()) {
            if (type.id == id)
                return type;
        }
        return null;
    }
}
