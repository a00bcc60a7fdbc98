/*
 * Opens a TCP connection, writes the client protocol version in plain text, and then upgrades the
 * same socket to TLS using the given trust managers. After the handshake it exposes a buffered
 * BinaryReader and BinaryWriter over the encrypted streams. init must run before getReader,
 * getWriter or getServerCertificates. close releases everything it holds and clears the fields, so
 * the counters then read 0.
 */
package com.solroren.swe.sync.transport;

import com.solroren.swe.sync.utils.BinaryReader;
import com.solroren.swe.sync.utils.BinaryWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TransportStream implements Closeable {

    private BinaryReader mBr;
    private BinaryWriter mBw;

    public static final int CurrentProtocolVersion = 0;

    public static final int ProtocolVersion0 = 0;

    private SSLSocket mClient;
    private TrustManager[] mTrustManagers;

    public TransportStream(TrustManager[] trustManagers) {
        mTrustManagers = trustManagers;
    }

    /**
     * Both counters come from the reader and writer currently held, and they read 0 before init
     * and after close.
     */
    public long getSent() { return mBw != null ? mBw.getTotal() : 0; }
    public long getLoaded() { return mBr != null ? mBr.getTotal() : 0; }

    public void init(String addr, int port, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        Socket connection = new Socket();
        connection.connect(new InetSocketAddress(addr, port), timeout);
        connection.setTcpNoDelay(true);
        // With linger on, closing the socket blocks for up to 10 seconds while unsent data is
        // delivered.
        connection.setSoLinger(true, 10);

        // Обмен номерами версий протокола
        mBw = new BinaryWriter(new BufferedOutputStream(connection.getOutputStream()));
        // Flushed before TLS starts, so the server reads the version in clear text ahead of the
        // ClientHello.
        mBw.writeLebUInt(CurrentProtocolVersion);
        mBw.flush();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom selects
        // the default; mTrustManagers decide whether the server's certificate is accepted.
        sslContext.init(null, mTrustManagers, null);
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        // autoClose = true, so closing the TLS socket also closes the underlying connection.
        mClient = (SSLSocket) sslSocketFactory.createSocket(connection, addr, port, true);
        mClient.setUseClientMode(true);

        mClient.startHandshake();

        mBr = new BinaryReader(new BufferedInputStream(mClient.getInputStream()));
        // Replaces the plain-text writer; from here on every write is encrypted.
        mBw = new BinaryWriter(new BufferedOutputStream(mClient.getOutputStream()));
    }

    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return mClient.getSession().getPeerCertificates();
    }

    public BinaryReader getReader() {
        return mBr;
    }

    public BinaryWriter getWriter() {
        return mBw;
    }

    @Override
    public void close() throws IOException {
        // Clears the fields in every case, so close can be called again safely and leaves the
        // object uninitialized.
        if (mClient != null && !mClient.isClosed()) {
            if (mBr != null) // null where the handshake failed
                mBr.close();
            mBw.close();
            mClient.close();
        }
        mClient = null;
        mBr = null;
        mBw = null;
    }
}
