/*
 * Wraps the private "config" SharedPreferences with typed getters and setters that all share one
 * editor. It can also write selected settings to an XML file, which DeviceDataProvider later
 * serves. Most setters commit straight away. setHost and setVersion only stage their values, and
 * those reach disk on the next commit made through any other setter. Getters read the committed
 * preferences, so they do not see staged values until that commit.
 */
package com.brinono.ssbs.installer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ConfigUtils {
    /**
     * Each id equals the constant's ordinal (0 to 3). getConnType and getSelectedConnType rely on
     * this when they index values() with a stored id.
     */
    public enum ConnectionType {
        TCP(0),
        TLS(1),
        HTTP(2),
        PIN(3);

        private final int mId;
        ConnectionType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Matching ignores case, so "tls" returns TLS. An unknown name or a null name returns
         * null, because equalsIgnoreCase(null) is false.
         */
        public static ConnectionType getConnectionTypeByText(String name) {
            for (ConnectionType connType : Arrays.asList(ConnectionType.values())) {
                if (connType.name().equalsIgnoreCase(name))
                    return connType;
            }
            return null;
        }
    }

    /**
     * These values are returned by getTCPPort and getTLSPort until a port has been saved.
     */
    public static final int DEFAULT_TCP_PORT = 24986;
    public static final int DEFAULT_TLS_PORT = 50050;

    private static final String CONFIG = "config";
    private static final String CONFIG_HOST = "Host";
    private static final String CONFIG_PORT = "Port";
    private static final String VERSION_NAME = "versionName";
    private static final String CONFIG_IMAGES = "images";
    private static final String CONFIG_HISTORY = "history";
    private static final String CONFIG_INVOICES = "invoices";
    private static final String CONFIG_PIN = "pin";
    private static final String CONFIG_CDB = "cdb";
    private static final String CONFIG_HTTP_HOST = "httpHost";
    private static final String CONFIG_SIMPLE_HOST = "simpleHost";
    private static final String CONFIG_TCP_PORT = "PortTCP";
    private static final String CONFIG_TLS_PORT = "PortTLS";
    private static final String CONFIG_UPLOAD_IMAGES = "uploadImages";
    private static final String CONFIG_CONN_TYPE = "ConnType";
    private static final String CONFIG_SELECTED_CONN_TYPE = "SelectedConnType";
    private Context mContext;
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mData;
    private String mCdb;

    public ConfigUtils(Context context) {
        mContext = context;
        mData = mContext.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // This single editor is kept for the object's lifetime. Every setter writes into it, so a
        // commit flushes all changes staged so far.
        mEditor = mData.edit();
    }

    public String getHost() {
        return mData.getString(CONFIG_HOST, "");
    }

    public void setHost(String host) {
        // Staged only. The value is persisted when a later setter or removePin commits the shared
        // editor.
        mEditor.putString(CONFIG_HOST, host);
    }

    public void setVersion(String version) {
        // Staged only, like setHost.
        mEditor.putString(VERSION_NAME, version);
    }

    public String getVersionName() {
        return mData.getString(VERSION_NAME, "");
    }

    public int getPort() {
        // Returns 0 when no port has been saved, and writeMobileSyncConfig then writes "0".
        return mData.getInt(CONFIG_PORT, 0);
    }

    public int getTCPPort() {
        return mData.getInt(CONFIG_TCP_PORT, DEFAULT_TCP_PORT);
    }

    public int getTLSPort() {
        return mData.getInt(CONFIG_TLS_PORT, DEFAULT_TLS_PORT);
    }

    public void setHttpHost(String httpHost) {
        mEditor.putString(CONFIG_HTTP_HOST, httpHost).commit();
    }

    public String getHttpHost() {
        return mData.getString(CONFIG_HTTP_HOST, "");
    }

    public void setSimpleHost(String simpleHost) {
        mEditor.putString(CONFIG_SIMPLE_HOST, simpleHost).commit();
    }

    public String getSimpleHost() {
        return mData.getString(CONFIG_SIMPLE_HOST, "");
    }

    public void setTLSPort(int port) {
        mEditor.putInt(CONFIG_TLS_PORT, port).commit();
    }

    public void setTCPPort(int port) {
        mEditor.putInt(CONFIG_TCP_PORT, port).commit();
    }

    public ConnectionType getConnType() {
        // The stored int is used directly as an array index, so it must stay within 0 to 3. When
        // nothing is stored, the default id 0 gives TCP.
        return ConnectionType.values()[mData.getInt(CONFIG_CONN_TYPE, ConnectionType.TCP.getId())];
    }

    public void setConnType(ConnectionType connType) {
        mEditor.putInt(CONFIG_CONN_TYPE, connType.getId());
        save();
    }

    public ConnectionType getSelectedConnType() {
        // When nothing has been stored, the default is PIN (id 3).
        return ConnectionType.values()[mData.getInt(CONFIG_SELECTED_CONN_TYPE, ConnectionType.PIN.getId())];
    }

    public void setSelectedConnType(ConnectionType selectedConnType) {
        mEditor.putInt(CONFIG_SELECTED_CONN_TYPE, selectedConnType.getId());
        save();
    }

    public String getTargetDir() {
        // getDir creates the private "apk" directory if it is missing. DeviceDataProvider looks up
        // its files in this directory.
        return mContext.getDir("apk", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public void setPort(int port) {
        mEditor.putInt(CONFIG_PORT, port);
        save();
    }

    public boolean isLoadHistory() {
        return mData.getBoolean(CONFIG_HISTORY, false);
    }

    public void setLoadHistory(boolean loadHistory) {
        mEditor.putBoolean(CONFIG_HISTORY, loadHistory);
        save();
    }

    public boolean isLoadInvoices() {
        return mData.getBoolean(CONFIG_INVOICES, false);
    }

    public void setLoadInvoices(boolean loadInvoices) {
        mEditor.putBoolean(CONFIG_INVOICES, loadInvoices);
        save();
    }

    public boolean isLoadImages() {
        return mData.getBoolean(CONFIG_IMAGES, false);
    }

    public void setLoadImages(boolean loadImages) {
        mEditor.putBoolean(CONFIG_IMAGES, loadImages);
        save();
    }

    public boolean isUploadImages() {
        return mData.getBoolean(CONFIG_UPLOAD_IMAGES, false);
    }

    public void setUploadImages(boolean uploadImages) {
        mEditor.putBoolean(CONFIG_UPLOAD_IMAGES, uploadImages);
        save();
    }

    public String getConfigPin() {
        return mData.getString(CONFIG_PIN, "");
    }

    public void setConfigPin(String pin) {
        mEditor.putString(CONFIG_PIN, pin);
        save();
    }

    public void removePin() {
        // commit() also flushes any values staged earlier on the shared editor.
        mEditor.remove(CONFIG_PIN).commit();
    }

    public void setCdb(String cdb) {
        mEditor.putString(CONFIG_CDB, cdb);
        save();
    }

    public String getCdb() {
        return mData.getString(CONFIG_CDB, "");
    }

    private void save() {
        // commit() writes synchronously and persists every pending change on the shared editor,
        // including staged host and version values.
        mEditor.commit();
    }

    /**
     * Writes the settings the installed SWE app reads (DeviceDataProvider's GET_MOBILE_SYNC_CONFIG).
     */
    public void writeMobileSyncConfig(File file) throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        // try-with-resources closes the stream even if serialization throws. Any existing file is
        // overwritten.
        try (OutputStream out = new FileOutputStream(file)) {
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "MobileSyncConfig");
            // Values are read from the committed preferences when this runs, so a host staged by
            // setHost without a later commit is not written. The connection type is written by
            // name, such as "TCP", and booleans as "true" or "false".
            String[][] items = {
                    {CONFIG_CONN_TYPE, getConnType().name()},
                    {CONFIG_HOST, getHost()},
                    {CONFIG_PORT, String.valueOf(getPort())},
                    {CONFIG_CDB, getCdb()},
                    {CONFIG_PIN, getConfigPin()},
                    {CONFIG_HISTORY, String.valueOf(isLoadHistory())},
                    {CONFIG_INVOICES, String.valueOf(isLoadInvoices())},
                    {CONFIG_IMAGES, String.valueOf(isLoadImages())},
                    {CONFIG_UPLOAD_IMAGES, String.valueOf(isUploadImages())}};
            for (String[] item : items) {
                // Each pair becomes one element, for example <ConnType>TLS</ConnType>.
                xml.startTag(null, item[0]).text(item[1]).endTag(null, item[0]);
            }
            xml.endTag(null, "MobileSyncConfig");
            // endDocument closes any open tags and flushes the serializer before the stream is
            // closed.
            xml.endDocument();
        }
    }

}
