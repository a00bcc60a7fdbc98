/*
 * Holds the installation settings returned by the configuration endpoint. Gson fills each field
 * from the JSON key named in its @SerializedName, and the getters and setters only read and write
 * those fields.
 */
package com.brinono.ssbs.installer;

import com.google.gson.annotations.SerializedName;

public class ConfigModel {

    @SerializedName("SyncVersion")
    private String SyncVersion;

    @SerializedName("CdbName")
    private String CdbName;

    @SerializedName("SyncUrl")
    private String SyncUrl;

    @SerializedName("Protocol")
    private String Protocol;

    /**
     * The port arrives as text, while ConfigUtils stores ports as ints, so any caller copying it
     * across has to parse it.
     */
    @SerializedName("Port")
    private String Port;

    /**
     * When a key is absent from the JSON, Gson leaves the field at its Java default, so missing
     * flags read as false and missing strings as null.
     */
    @SerializedName("History")
    private boolean History;

    @SerializedName("Invoices")
    private boolean Invoices;

    /**
     * Gson matches keys case-sensitively, so the JSON must spell this key with a lower-case d,
     * unlike the capitalised keys around it.
     */
    @SerializedName("downloadImages")
    private boolean downloadImages;

    @SerializedName("UploadImages")
    private boolean uploadImages;

    public String getSyncVersion() {
        return SyncVersion;
    }

    public void setSyncVersion(String syncVersion) {
        SyncVersion = syncVersion;
    }

    public String getCdbName() {
        return CdbName;
    }

    public void setCdbName(String cdbName) {
        CdbName = cdbName;
    }

    public String getSyncUrl() {
        return SyncUrl;
    }

    public void setSyncUrl(String syncUrl) {
        SyncUrl = syncUrl;
    }

    public String getProtocol() {
        return Protocol;
    }

    public void setProtocol(String protocol) {
        Protocol = protocol;
    }

    public String getPort() {
        return Port;
    }

    public void setPort(String port) {
        Port = port;
    }

    public boolean isHistory() {
        return History;
    }

    public void setHistory(boolean history) {
        History = history;
    }

    public boolean isInvoices() {
        return Invoices;
    }

    public void setInvoices(boolean invoices) {
        Invoices = invoices;
    }

    public boolean isDownloadImages() {
        return downloadImages;
    }

    public void setDownloadImages(boolean downloadImages) {
        this.downloadImages = downloadImages;
    }

    public boolean isUploadImages() {
        return uploadImages;
    }

    public void setUploadImages(boolean uploadImages) {
        this.uploadImages = uploadImages;
    }
}
