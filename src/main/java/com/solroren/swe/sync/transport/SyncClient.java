/*
 * Defines the transport-independent sync client: getInstance picks a TCP or HTTPS subclass from
 * the protocol of the server URL, and subclasses implement the connection, request and task
 * methods declared here. The base keeps the Android context and the SyncParams that every request
 * reads. It also turns ErrorCode values into exceptions with localized messages. It runs the
 * license check, which calls the subclass's getLicense, hands the certificate to SLClient and
 * caches success in mLicenseConfirmed.
 */
package com.solroren.swe.sync.transport;

import android.content.Context;

import com.solroren.swe.sync.client.SecurityProvider;
import com.solroren.swe.sync.exceptions.CertificateException;
import com.solroren.swe.sync.exceptions.ErrorCode;
import com.solroren.swe.sync.exceptions.LicenseException;
import com.solroren.swe.sync.exceptions.SyncException;
import com.solroren.swe.sync.transport.enums.Protocols;
import com.solroren.swe.sync.transport.enums.ServerTaskName;
import com.solroren.swe.sync.transport.enums.ServerTaskStatus;
import com.solroren.swe.sync.utils.DeviceSpecs;
import com.solroren.swe.sync.utils.IProgressListener;
import com.solroren.swe.sync.utils.SLClient;
import com.solroren.swe.sync.utils.Url;
import com.solroren.swe.sync.utils.Version;

import java.io.Closeable;
import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

public abstract class SyncClient implements Closeable {

    /**
     * Fallback port, which the TCP client uses when the URL's port is not within 1..65534.
     */
    public static final int DEFAULT_PORT = 50050;

    /**
     * Starts true when DeviceSpecs.INSIDE_EMULATOR is set, so confirmLicense then returns at once
     * without asking the server. Otherwise it becomes true only after a passing check.
     */
    private boolean mLicenseConfirmed = DeviceSpecs.INSIDE_EMULATOR;

    protected final Context mContext;
    protected final SyncParams mSyncParams;

    public static class ServerParams {
        /**
         * Used by the one-argument constructor; the TCP client passes the timeout unchanged to its
         * transport when connecting.
         */
        private static final int defaultTimeout = 20000;

        public Url addr;
        public int timeout;

        public ServerParams(Url url) {
            this(url, defaultTimeout);
        }

        public ServerParams(Url url, int timeout) {
            this.addr = url;
            this.timeout = timeout;
        }
    }

    /**
     * Connection settings that every request reads. The fields are public and mutable, and the
     * four-argument constructor turns password authentication on.
     */
    public static class SyncParams {
        public ServerParams mServerParams;
        public SecurityProvider mSecurityProvider;
        public String mDbName;
        public boolean mUsePasswordAuthentication;
        public Version mAppVersion;

        public SyncParams(ServerParams serverParams,
                SecurityProvider securityProvider, String dbName,
                Version appVersion) {
            this(serverParams, securityProvider, dbName, appVersion, true);
        }

        public SyncParams(ServerParams serverParams,
                SecurityProvider securityProvider, String dbName,
                Version appVersion, boolean usePasswordAuthentication) {
            this.mServerParams = serverParams;
            this.mSecurityProvider = securityProvider;
            this.mDbName = dbName;
            this.mUsePasswordAuthentication = usePasswordAuthentication;
            this.mAppVersion = appVersion;
        }
    }

    /**
     * Callback supplied to createTask2. It provides the session and task numbers, the header bytes
     * and the file to upload. It takes a new task number when the server assigns one, names the
     * file the result is written to, and receives server errors through onError.
     */
    public static interface TaskWorker {
        int getSessNo();

        long getTaskNo();

        void setTaskNo(long taskNo);

        byte[] getHeaderData();

        File getRequestFile();

        File getResponseFile();

        void onError(Exception ex) throws Exception;
    }

    public static SyncClient getInstance(Context context,
            SyncParams syncParams) {
        // Only TCP and HTTPS are mapped; any other protocol falls through to return null, so the
        // result can be null.
        Protocols protocol = syncParams.mServerParams.addr.getProtocol();
        switch (protocol) {
            case TCP:
                return new SyncClientTCP(context, syncParams);
            case HTTPS:
                return new SyncClientHttp(context, syncParams);
        }
        return null;
    }

    public SyncClient(Context context, SyncParams syncParams) {
        this.mContext = context;
        this.mSyncParams = syncParams;
    }

    abstract public void cancel();

    abstract public void connect() throws Exception;

    abstract public Certificate[] getServerCertificates()
            throws SSLPeerUnverifiedException;

    abstract public Version getServerVersion();

    abstract public boolean installRequest(Version fromVer, File updatesFormatted,
            IProgressListener rfl) throws Exception;

    abstract public ServerTaskStatus getTaskResult2(ServerTaskName name,
            long taskNo, File taskData, IProgressListener listener) throws Exception;

    abstract public boolean startRPC(File responseFile, byte[] requestParams)
            throws Exception;

    abstract public String requestDeviceData() throws Exception;

    abstract public String[] getServerDbList() throws Exception;

    abstract public Msg.LicenseCert getLicense() throws Exception;

    abstract public ServerTaskStatus createTask2(ServerTaskName name, TaskWorker taskWorker,
            IProgressListener rfl) throws Exception;

    abstract public Version updateCheck() throws Exception;

    abstract public Version[] getAvailableVersions() throws Exception;

    abstract public long getSent();

    abstract public long getLoaded();

    public final String getDbName() {
        return mSyncParams.mDbName;
    }

    public final Url getServerAddr() {
        return mSyncParams.mServerParams.addr;
    }

    /**
     * Is license confirmed already
     *
     */
    public boolean isLicenseConfirmed() {
        return mLicenseConfirmed;
    }

    /**
     * checkM2 is passed straight to SLClient.checkLicense. Once a check passes, later calls skip
     * the server request entirely.
     */
    public void confirmLicense(boolean checkM2) throws Exception {
        if (isLicenseConfirmed())
            return; // Already validated
        // A failed license request is only logged; cert stays null and SLClient.checkLicense
        // decides the result with that null.
        Msg.LicenseCert cert = null;
        try {
            cert = getLicense();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        SLClient.Result result = SLClient.checkLicense(mSyncParams, cert, checkM2);
        // A result whose id is below that of LastDay fails; LastDay and any result with a higher
        // id count as confirmed.
        if (result.getId() < SLClient.Result.LastDay.getId()) {
            throw createLicenseException(result, null);
        }
        mLicenseConfirmed = true;
    }

    /**
     * params must hold as many values as the chosen case reads: one for LicenseException,
     * NotImplementedSyncTask, InvalidDataException and Other, and two for UnexpectedMessageType.
     * The other cases read none. Passing fewer throws ArrayIndexOutOfBoundsException, and codes
     * not listed in the switch leave the message null.
     */
    public SyncException createSyncException(ErrorCode errorCode,
            Throwable inner, String... params) {
        String content = null;
        switch (errorCode) {
            case LicenseException:
                content = mContext
                        .getString(errorCode.descId, params[0]);
                break;
            case NotImplementedSyncTask:
                content = mContext
                        .getString(errorCode.descId, params[0]);
                break;
            // This case, FirstSyncMainDbExists and FileTooLong take the database name from
            // SyncParams rather than from params.
            case NotAuthorizedToDb:
                content = mContext
                        .getString(errorCode.descId, mSyncParams.mDbName);
                break;
            case FirstSyncMainDbExists:
                content = mContext
                        .getString(errorCode.descId, mSyncParams.mDbName);
                break;
            case RPCNoResponce:
                content = mContext
                        .getString(errorCode.descId);
                break;
            case TooManyFiles:
                content = mContext
                        .getString(errorCode.descId);
                break;
            case ServerNotFound:
                content = mContext
                        .getString(errorCode.descId);
                break;
            // Formatted with both the database name and the app version from SyncParams.
            case SchemaNotFound:
                content = mContext
                        .getString(errorCode.descId, mSyncParams.mDbName, mSyncParams.mAppVersion);
                break;
            // The whole server Url is formatted in; createCertificateException builds the same
            // text.
            case CertificateError:
                content = mContext
                        .getString(errorCode.descId, mSyncParams.mServerParams.addr);
                break;
            case FileTooLong:
                content = mContext
                        .getString(errorCode.descId, mSyncParams.mDbName);
                break;
            case UnexpectedMessageType:
                content = mContext
                        .getString(errorCode.descId, params[0], params[1]);
                break;
            case InvalidDataException:
                content = mContext
                        .getString(errorCode.descId, params[0]);
                break;
            case FileDownload:
                content = mContext
                        .getString(errorCode.descId);
                break;
            case Other:
                content = mContext
                        .getString(errorCode.descId, params[0]);
                break;
            case AuthenticationRequired:
                content = mContext
                        .getString(errorCode.descId);
                break;
            case ServerError:
                content = mContext
                        .getString(errorCode.descId);
                break;
            // The only case with fixed text instead of a string resource.
            case NotError:
                content = "Not error";
                break;
        }

        return new SyncException(errorCode, content, inner);
    }

    /**
     * Unlike createSyncException, this passes the raw SLClient result and the context on instead
     * of a formatted string.
     */
    public LicenseException createLicenseException(SLClient.Result res, Throwable th) {
        return new LicenseException(res, mContext, th);
    }

    /**
     * Wraps the platform certificate error together with the certificate and the server address,
     * using the same localized text as the CertificateError case above.
     */
    public CertificateException createCertificateException(
            java.security.cert.CertificateException certificateException, X509Certificate cert) {

        String content = mContext
                .getString(
                        ErrorCode.CertificateError.descId,
                        mSyncParams.mServerParams.addr);

        return new CertificateException(content, certificateException, cert,
                getServerAddr());
    }
}
