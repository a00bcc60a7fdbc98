/*
 * An abstract store, keyed by database name, for a client's password, access license and license
 * certificate, plus the server certificates it trusts; subclasses supply the storage.
 * generateTempPassword builds an initial password from the database name and a PIN and passes it
 * to savePassword. QueueSyncTrustManager reads the two certificate flags at the end. By default it
 * falls back to the self-signed certificates from getTrustedCertificates and does not skip
 * validation.
 */
package com.solroren.swe.sync.client;

import com.solroren.swe.sync.exceptions.ErrorCode;
import com.solroren.swe.sync.exceptions.SyncException;
import com.solroren.swe.sync.transport.Msg;
import com.solroren.swe.sync.utils.BinaryWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.UUID;

public abstract class SecurityProvider {
    /**
     * Вернуть ранее сохраненный пароль, если есть есть
     */
    public abstract byte[] getPassword(String aDbName);

    /**
     * Сохранить пороль.
     */
    public abstract void savePassword(String aDbName, byte[] data);

    /**
     * Вернуть лицензию доступа.
     * null лицензия не устанавливена
     */
    public abstract String getLicense(String aDbName);

    /**
     * Сохранить лицензию доступа.
     */
    public abstract void saveLicense(String dbName, String license);

    /**
     * Сохранить доверенный сертификат.
     */
    public abstract void saveTrustedCertificates(String serverAddr, Certificate certificate);

    /**
     * Вернуть список доверенных сертификатов.
     */
    public abstract KeyStore getTrustedCertificates() ;

    /**
     * Both strings must hold 1 to 255 characters; otherwise an InvalidDataException SyncException
     * is thrown before anything is written or saved.
     */
    public byte[] generateTempPassword(String dbName, String pinCode) throws SyncException, IOException{
        if (dbName == null || dbName.length() == 0)
            throw new SyncException(ErrorCode.InvalidDataException, "db name is empty");
        if (dbName.length() > 255)
            throw new SyncException(ErrorCode.InvalidDataException, "db name is to long");

        if (pinCode == null || pinCode.length() == 0)
            throw new SyncException(ErrorCode.InvalidDataException, "pinCode is empty");
        if (pinCode.length() > 255)
            throw new SyncException(ErrorCode.InvalidDataException, "pinCode is to long");

        byte[] ret;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        BinaryWriter writer = new BinaryWriter(stream);

        // A new random GUID on each call makes two passwords for the same name and PIN differ.
        UUID guid = UUID.randomUUID();

        // Record layout: the "Auth" marker, the database name, the PIN, then the GUID, in that
        // order.
        writer.writeString("Auth");
        writer.writeString(dbName);
        writer.writeString(pinCode);
        writer.writeGuid(guid);

        ret = stream.toByteArray();

        // The bytes are passed to savePassword before they are returned.
        savePassword(dbName, ret);

        return ret;
    }

    public abstract Msg.LicenseCert getLsCertificate(String dbName) throws IOException;

    public abstract void setLsCertificate(String dbName, Msg.LicenseCert certificate) throws IOException;

    /**
     * QueueSyncTrustManager reads this to decide whether a chain rejected by the system roots is
     * retried against getTrustedCertificates.
     */
    public boolean allowSelfSignetCertificates() {
        return true;
    }

    /**
     * When true, QueueSyncTrustManager runs neither certificate check.
     */
    public boolean skipCertificateValidation() {
        return false;
    }
}
