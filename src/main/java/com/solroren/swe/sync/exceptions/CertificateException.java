/*
 * A sync error with code CertificateError that carries the JDK certificate failure as its cause,
 * together with the rejected certificate and the server address.
 */
package com.solroren.swe.sync.exceptions;

import com.solroren.swe.sync.utils.Url;

import java.security.cert.X509Certificate;

public class CertificateException extends SyncException {
    public final X509Certificate certificate;
    public final Url serverAddr;

    public CertificateException(String msg, java.security.cert.CertificateException cause, X509Certificate certificate, Url serverAddr) {
        super(ErrorCode.CertificateError, msg, cause);
        this.certificate = certificate;
        this.serverAddr = serverAddr;
    }

    /**
     * The cast holds because the only constructor takes a java.security.cert.CertificateException
     * as the cause.
     */
    public final java.security.cert.CertificateException getInnerException() {
        return (java.security.cert.CertificateException) super.getCause();
    }
}
