/*
 * Decides whether a TLS server chain is accepted by trying the platform's trusted roots first and
 * then, when the SecurityProvider allows it, the certificates that the provider stores. A provider
 * flag can also turn validation off. A rejection is rethrown with a cause that SyncClient builds
 * from the underlying error and the leaf certificate. The last error is kept in mError, so
 * getError can return the sync CertificateException after a failed handshake. The accepted issuers
 * are the union of both stores.
 */
package com.solroren.swe.sync.client;

import com.solroren.swe.sync.transport.SyncClient;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class QueueSyncTrustManager implements X509TrustManager {

    private final X509TrustManager mDefaultTrustManager;
    private final X509TrustManager mSelfSignedTrustManager;
    private final SyncClient mClient;
    private final SecurityProvider mSecurityProvider;
    /**
     * Holds the outcome of the last checkServerTrusted call: null after a pass, otherwise the
     * exception that was thrown; getError reads it.
     */
    private CertificateException mError;

    public QueueSyncTrustManager(SyncClient client, SecurityProvider securityProvider) throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        mClient = client;
        mSecurityProvider = securityProvider;

        // Default trust manager backed by the system trusted root certificates
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory load the platform's default trusted
        // certificates.
        trustManagerFactory.init((KeyStore) null);
        // The first manager is captured here, before the same factory is initialized again below
        // with another store.
        mDefaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

        // Trust manager backed by the certificates trusted through the security provider
        trustManagerFactory.init(securityProvider.getTrustedCertificates());
        // The second store holds the certificates that the provider has saved as trusted.
        mSelfSignedTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        if (!mSecurityProvider.skipCertificateValidation()) { // если нас не просили игнорировать проверку сертификата
            mError = checkCA(mDefaultTrustManager, chain, authType); // проверяем сертификат на корневых доверенных сертификатах
            if (mError != null && mSecurityProvider.allowSelfSignetCertificates()) {
                // если проверка корневых сертификатов неудачна и разрешены самоподписанные сертификаты, проверяем самоподписанные сертификаты
                mError = checkCA(mSelfSignedTrustManager, chain, authType);
            }
        }
        // chain[0], the server's own certificate, is handed to SyncClient together with the
        // failure to build the cause of the rethrown exception.
        if (mError != null) {
            // The new exception is also stored in mError, so its cause is what getError later
            // returns.
            throw mError = new CertificateException(mClient.createCertificateException(mError, chain[0]));
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
        // The merged list puts the default roots first, then the provider's certificates.
        list.addAll(Arrays.asList(mDefaultTrustManager.getAcceptedIssuers()));
        list.addAll(Arrays.asList(mSelfSignedTrustManager.getAcceptedIssuers()));
        return list.toArray(new X509Certificate[0]);
    }

    public com.solroren.swe.sync.exceptions.CertificateException getError() {
        // The cast expects the cause to be the sync CertificateException produced by
        // createCertificateException in checkServerTrusted.
        return mError == null ? null : (com.solroren.swe.sync.exceptions.CertificateException) mError.getCause();
    }

    /**
     * Turns the trust manager's throw into a return value, null when the chain passes and the
     * exception when it fails, so the caller can try another store.
     */
    private CertificateException checkCA(X509TrustManager trustManager, X509Certificate[] chain, String authType) {
        try {
            trustManager.checkServerTrusted(chain, authType);
            return null;
        } catch (CertificateException e) {
            return e;
        }
    }
}
