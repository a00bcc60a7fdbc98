/*
 * Downloads an install package from a sync server into the destination directory, along with
 * device data and any server certificates, and reports each step through the listener inherited
 * from SyncClientBase. The constructor builds connection parameters, parses the requested app
 * version and then creates an HTTP or TCP transport client. startDownloading connects and requests
 * the install file, fetches device data only if that request succeeded, stores the server
 * certificates and reports the result through onFinish. The transport client is closed at the end
 * of each run, whether it succeeds or fails.
 */
package com.brinono.ssbs.installer;

import android.content.Context;
import android.text.TextUtils;

import com.solroren.swe.sync.client.SecurityProvider;
import com.solroren.swe.sync.transport.Msg;
import com.solroren.swe.sync.transport.SyncClient;
import com.solroren.swe.sync.transport.SyncClientHttp;
import com.solroren.swe.sync.transport.SyncClientTCP;
import com.solroren.swe.sync.utils.Url;
import com.solroren.swe.sync.utils.Version;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

public class NewSyncClient extends SyncClientBase {
    /**
     * Sent with the install request; it is 0.0 when no version string is given.
     */
    private final Version newVersion;
    private SyncClient mSyncClient;

    NewSyncClient(Context context, ConfigUtils.ConnectionType connectionType, String host, int port, String destDir, LoaderTask loaderTask, String version) throws MalformedURLException {
        super(host, port, destDir, loaderTask);
        SyncClient.SyncParams syncParams = initSyncParams(context, connectionType, host, port);
        newVersion = getNewAppVersion(version);
        initSyncClient(context, connectionType, syncParams);
    }

    private void initSyncClient(Context context, ConfigUtils.ConnectionType connectionType, SyncClient.SyncParams syncParams) throws MalformedURLException {
        // Every type except HTTP, TLS included, uses the TCP transport.
        if (connectionType != ConfigUtils.ConnectionType.HTTP) {
            mSyncClient = new SyncClientTCP(context, syncParams);
        } else {
            mSyncClient = new SyncClientHttp(context, syncParams);
        }
    }

    private SyncClient.SyncParams initSyncParams(Context context, ConfigUtils.ConnectionType connectionType, String host, int port) {
        try {
            return new SyncClient.SyncParams(
                    new SyncClient.ServerParams(new Url(connectionType == ConfigUtils.ConnectionType.HTTP ? host : "tcp://" + host + ":" + port), 2000000),
                    new SecurityManager(),
                    "",
                    new Version(0, 0),
                    false);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private Version getNewAppVersion(String version) {
        // A null or empty string gives version 0.0 instead of failing in the Version parser.
        return version != null && !version.isEmpty() ?
                new Version(version) :
                new Version(0, 0);
    }

    @Override
    public boolean startDownloading() {
        boolean isInstall = false;
        try {
            // Each step resets progress to 0 before its work and ends at 100.
            this.mListener.onStepChanged(LoaderStatus.ProgressStep.SendRequest);
            this.mListener.onProgress(0);
            this.mSyncClient.connect();

            this.mListener.onStepChanged(LoaderStatus.ProgressStep.LoadAPK);
            this.mListener.onProgress(0);
            boolean installed = this.mSyncClient.installRequest(newVersion, new File(this.mDestDir, LoaderStatus.APK_NAME), this.mListener);
            this.mListener.onProgress(100);

            if (installed) {
                this.mListener.onStepChanged(LoaderStatus.ProgressStep.LoadConfig);
                this.mListener.onProgress(0);
                String deviceData = mSyncClient.requestDeviceData();
                // Device data is written as bytes in the platform's default charset, and the
                // stream is closed in the finally block even when the write fails.
                if (!TextUtils.isEmpty(deviceData)) {
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(new File(this.mDestDir, LoaderStatus.DEVDATA_NAME));
                        os.write(deviceData.getBytes());
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                    }
                }
                this.mListener.onProgress(100);
            }

            try {
                // The certificates are stored whether or not the install request succeeded. An
                // SSLPeerUnverifiedException is only logged, so the outcome is still reported.
                Certificate[] serverCerts = mSyncClient.getServerCertificates();
                if (serverCerts != null && serverCerts.length > 0) {

                    DataOutputStream osCert = null;
                    try {
                        osCert = new DataOutputStream(new FileOutputStream(new File(this.mDestDir, LoaderStatus.SERVER_CERTS_NAME)));
                        // File layout: a count int, then for each certificate a length int and its
                        // encoded bytes. DataOutputStream writes the ints big-endian, so two
                        // certificates of 900 and 1200 bytes give 4+4+900+4+1200 = 2112 bytes.
                        osCert.writeInt(serverCerts.length);
                        for (Certificate certificate : serverCerts) {
                            byte[] bytes = certificate.getEncoded();
                            osCert.writeInt(bytes.length);
                            osCert.write(bytes);
                        }


                    } finally {
                        if (osCert != null) {
                            osCert.close();
                        }
                    }

                }
            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            }

            // Both operands are plain booleans, so & gives true only when the install succeeded
            // and the user did not cancel. onFinish gets NoError even when the result is false.
            isInstall = installed & !this.mListener.isCanceled();
            this.mListener.onFinish(isInstall, null, LoaderStatus.ErrorLoaderCode.NoError);
        } catch (ConnectException e) {
            // The specific catches come before the general Exception one. A malformed URL is
            // reported with the same Connection code as a refused connection.
            this.mListener.onFinish(false, e.getMessage(), LoaderStatus.ErrorLoaderCode.Connection);
        } catch (UnknownHostException e) {
            this.mListener.onFinish(false, e.getMessage(), LoaderStatus.ErrorLoaderCode.UnknownHost);
        } catch (MalformedURLException e) {
            this.mListener.onFinish(false, e.getMessage(), LoaderStatus.ErrorLoaderCode.Connection);
        } catch (Exception e) {
            e.printStackTrace();
            this.mListener.onFinish(false, e.getMessage(), LoaderStatus.ErrorLoaderCode.Default);
        } finally {
            try {
                // Runs after success and after every caught failure, so each run releases the
                // connection.
                this.mSyncClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isInstall;
    }

    /**
     * Does not skip certificate validation. The save methods do nothing, getPassword returns an
     * empty array, and the other getters return null.
     */
    static class SecurityManager extends SecurityProvider {
        @Override
        public boolean skipCertificateValidation() {
            return false;
        }

        @Override
        public void savePassword(String dbName, byte[] data) {

        }

        @Override
        public byte[] getPassword(String dbName) {
            return new byte[0];
        }

        @Override
        public void saveLicense(String s, String s1) {

        }

        @Override
        public String getLicense(String s) {
            return null;
        }

        @Override
        public Msg.LicenseCert getLsCertificate(String s) throws IOException {
            return null;
        }

        @Override
        public void setLsCertificate(String s, Msg.LicenseCert licenseCert) throws IOException {

        }

        @Override
        public KeyStore getTrustedCertificates() {
            return null;
        }

        @Override
        public void saveTrustedCertificates(String serverAddr, Certificate certificate) {

        }
    }

}
