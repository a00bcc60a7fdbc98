/*
 * Implements the sync client transport over HTTP or HTTPS, sending every operation as a POST
 * through one reused HttpConnection wrapper that connect() must create first. Each request starts
 * in getConnection, which tags it with an x-ss-method header. Writing headers or a body opens a
 * fresh HttpURLConnection, and reading any response header or body sends that request and
 * processes the reply. Cookies from responses are kept in the wrapper and replayed on later
 * requests. Bodies go out through sendFile or sendBytes and come back through readFile or
 * readBytes, framed by x-ss-dataSize and x-ss-fileOffset headers, with raw deflate where
 * compression is used. Byte counts of transfers accumulate in sentSize and loadedSize.
 */
package com.solroren.swe.sync.transport;

import android.content.Context;
import android.util.Base64;

import com.solroren.swe.sync.client.QueueSyncTrustManager;
import com.solroren.swe.sync.exceptions.ErrorCode;
import com.solroren.swe.sync.exceptions.SyncException;
import com.solroren.swe.sync.transport.enums.RequestType;
import com.solroren.swe.sync.transport.enums.ServerTaskName;
import com.solroren.swe.sync.transport.enums.ServerTaskStatus;
import com.solroren.swe.sync.utils.BinaryReader;
import com.solroren.swe.sync.utils.IProgressListener;
import com.solroren.swe.sync.utils.InstallApkUtils;
import com.solroren.swe.sync.utils.SLClient;
import com.solroren.swe.sync.utils.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterInputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class SyncClientHttp extends SyncClient {

    private final static String LOG_TAG = SyncClientHttp.class.getSimpleName();

    /**
     * Drives a request/response cycle in two phases. req holds the connection while headers and
     * body are written; getResp moves it to resp once the reply is needed. Any request-side call
     * after that opens a new connection, so one instance serves a whole sequence of requests and
     * carries cookies between them.
     */
    private class HttpConnection implements Closeable {
        private URL url;
        /**
         * Keyed by cookie name, so a later Set-Cookie with the same name replaces the stored one.
         */
        private HashMap<String, HttpCookie> coockies;
        /**
         * getReq and getResp each leave at most one of req and resp non-null.
         */
        private HttpURLConnection req;
        private HttpURLConnection resp;
        /**
         * Created only for https; it is installed in each SSLContext and checkResponseCode reads
         * its recorded error after a failed handshake.
         */
        private QueueSyncTrustManager mTrustManager;
        /**
         * True once the caller picked a streaming mode for the current request; getResp falls back
         * to a zero-length body when it is false.
         */
        private boolean isLengthSet;

        private boolean isHttps;
        /**
         * Both versions stay null until some response carries an x-ss-webVersion header.
         */
        private Version serverVersion;
        private Version webModuleVersion;

        public HttpConnection() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
            this.coockies = new HashMap<String, HttpCookie>();
            // The URL is read once, so every request of this wrapper goes to the same address.
            this.url = mSyncParams.mServerParams.addr.getUrl();
            this.isHttps = (this.url.getProtocol().equalsIgnoreCase("https"));
            if (isHttps) {
                mTrustManager = new QueueSyncTrustManager(SyncClientHttp.this, mSyncParams.mSecurityProvider);
            }
        }

        public Version getServerVersion() {
            return serverVersion;
        }

        public Version getWebModuleVersion() {
            return webModuleVersion;
        }

        public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            if (!isHttps)
                return null;
            // Takes the certificates from whichever side is live, the pending request or the last
            // response; plain http returns null.
            return ((HttpsURLConnection) (req == null ? resp : req)).getServerCertificates();
        }


        private HttpURLConnection getReq() throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException, KeyManagementException {
            if (req == null) {
                // The previous response is disconnected before the next request opens, so each
                // request gets its own HttpURLConnection.
                if (resp != null) {
                    resp.disconnect();
                    resp = null;
                }
                HttpURLConnection res = (HttpURLConnection) url.openConnection();
                req = res;
                if (isHttps) {
                    // A new TLS context per connection, with no key managers, the custom trust
                    // manager and the default random source.
                    SSLContext sc;
                    sc = SSLContext.getInstance("TLS");
                    sc.init(null, new TrustManager[]{mTrustManager}, null);
                    ((HttpsURLConnection) res).setSSLSocketFactory(sc.getSocketFactory());
                }
                // The custom host check is installed only when the security provider allows
                // self-signed certificates.
                if (isHttps && mSyncParams.mSecurityProvider.allowSelfSignetCertificates()) {
                    ((HttpsURLConnection) res).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession sslSession) {
                            // a self-signed certificate that the security provider trusts may name another host
                            try {
                                KeyStore trusted = mSyncParams.mSecurityProvider.getTrustedCertificates();
                                // && binds tighter than ||, so the host passes if the default
                                // verifier accepts it, or else if the leaf certificate (index 0 of
                                // the peer chain) has an alias in the trusted key store.
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession) || trusted != null
                                        && trusted.getCertificateAlias(sslSession.getPeerCertificates()[0]) != null;
                            } catch (KeyStoreException | SSLPeerUnverifiedException e) {
                                // A key store or peer error rejects the host.
                                return false;
                            }
                        }
                    });
                }
                // Output is always enabled and the method is POST, so every request carries a
                // body, even an empty one.
                res.setUseCaches(false);
                res.setDoOutput(true);
                res.setRequestMethod("POST");
                // With no cookies stored yet, the app version and optional Basic credentials are
                // sent; once any cookie is held, the Cookie header is sent in their place.
                if (coockies.isEmpty()) {
                    res.addRequestProperty("x-ss-appVersion", mSyncParams.mAppVersion.toString());
                    if (mSyncParams.mUsePasswordAuthentication) {
                        byte[] hash = mSyncParams.mSecurityProvider.getPassword(mSyncParams.mDbName);
                        // A missing or empty password hash sends no Authorization header; NO_WRAP
                        // keeps the Base64 value on one line.
                        if (hash != null && hash.length > 0) {
                            res.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(hash, Base64.NO_WRAP));
                        }
                    }
                } else {
                    // Joins live cookies with "; " in their toString form. Expired ones are
                    // removed through the iterator, because removing from the map directly
                    // mid-loop would throw ConcurrentModificationException.
                    String hdrCookie = "";
                    Iterator<String> names = coockies.keySet().iterator();
                    while (names.hasNext()) {
                        String name = names.next();
                        HttpCookie coock = coockies.get(name);
                        if (!coock.hasExpired()) {
                            if (hdrCookie.length() > 0)
                                hdrCookie += "; ";
                            hdrCookie += coock.toString();
                        } else {
                            names.remove();
                        }
                    }
                    // If every stored cookie had expired, no Cookie header is sent at all.
                    if (hdrCookie.length() > 0) {
                        res.addRequestProperty("Cookie", hdrCookie);
                    }
                }
            }
            return req;
        }

        private HttpURLConnection getResp() throws IOException, SyncException {
            if (resp == null) {
                // A request whose caller set no streaming mode is sent with a zero fixed length,
                // meaning an empty body.
                if (!isLengthSet)
                    req.setFixedLengthStreamingMode(0);
                // Reset so the next request must choose its own streaming mode.
                isLengthSet = false;
                resp = req;
                // Clearing req makes the next getReq open a new connection instead of reusing this
                // one.
                req = null;
                // Cookies are stored before the status check, so ones set on an error response are
                // still kept. The password and versions are read only when the status is below
                // 400.
                checkNewCookies(resp);
                checkResponseCode(resp);
                checkNewPassword(resp);
                checkServerVersions(resp);
            }
            return resp;
        }

        private void checkServerVersions(HttpURLConnection connection) {
            String web_version = connection.getHeaderField("x-ss-webVersion");
            if (web_version != null) {
                webModuleVersion = new Version(web_version);
                // The server version is taken together with the web version, only when the latter
                // header is present.
                serverVersion = new Version(connection.getHeaderField("x-ss-svrVersion"));
            }
        }

        private void checkNewCookies(HttpURLConnection connection) {
            Map<String, List<String>> allHeaders = connection.getHeaderFields();
            if (allHeaders != null) {
                for (String signature : allHeaders.keySet()) {
                    // Header names are compared case-insensitively. The null key that
                    // HttpURLConnection uses for the status line is skipped.
                    if (signature != null && (signature.equalsIgnoreCase("Set-Cookie")
                            || signature.equalsIgnoreCase("Set-Cookie2"))) {
                        for (String value : allHeaders.get(signature)) {
                            // The header name is put back in front of the value because
                            // HttpCookie.parse uses that prefix to tell Set-Cookie2 cookies from
                            // plain ones.
                            for (HttpCookie coockie : HttpCookie.parse(signature + ": " + value)) {
                                coockies.put(coockie.getName(), coockie);
                            }
                        }
                    }
                }
            }
        }

        private void checkNewPassword(HttpURLConnection connection) {
            String new_pass_header = connection.getHeaderField("x-ss-newPassword");
            // When the server sends a new password, it is decoded and saved for this database
            // name, so the next session's Basic header uses it.
            if (new_pass_header != null) {
                byte[] new_pass = Base64.decode(new_pass_header, Base64.DEFAULT);
                mSyncParams.mSecurityProvider.savePassword(mSyncParams.mDbName, new_pass);
            }
        }

        private void checkResponseCode(HttpURLConnection connection) throws IOException, SyncException {
            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (SSLHandshakeException e) {
                // A handshake failure is replaced by the trust manager's recorded error when it
                // has one, so callers see the certificate reason.
                if (mTrustManager.getError() != null)
                    throw mTrustManager.getError();
                throw e;
            }
            if (responseCode >= 400) {
                String responseMessage = connection.getResponseMessage();
                // 401 becomes AuthenticationRequired. Any other status of 400 or more becomes an
                // IOException such as "HTTP Error 500: Internal Server Error".
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw createSyncException(ErrorCode.AuthenticationRequired, null);
                }
                throw new IOException("HTTP Error " + responseCode + ": " + responseMessage);
            }
        }

        @Override
        public void close() throws IOException {
            // Dropping the cookies means a new wrapper starts again with app version and
            // credential headers.
            coockies.clear();
            if (req != null) {
                req.disconnect();
                req = null;
            }
            if (resp != null) {
                resp.disconnect();
                resp = null;
            }
        }

        /**
         * Must come before the body stream is opened. Either streaming setter marks the length as
         * chosen for this request.
         */
        public void setFixedLengthStreamingMode(int contentLength) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
            getReq().setFixedLengthStreamingMode(contentLength);
            isLengthSet = true;
        }

        public void setChunkedStreamingMode(int chunkLength) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
            getReq().setChunkedStreamingMode(chunkLength);
            isLengthSet = true;
        }

        /**
         * Reading any response header sends the pending request, so request headers must all be
         * added first.
         */
        public String getHeader(String name) throws IOException, SyncException {
            return getResp().getHeaderField(name);
        }

        public void addHeader(String name, String value) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
            getReq().addRequestProperty(name, value);
        }

        /**
         * getHeaderFieldInt returns def when the header is missing or not an integer.
         */
        public int getHeaderInt(String name, int def) throws IOException, SyncException {
            return getResp().getHeaderFieldInt(name, def);
        }

        public long getHeaderLong(String name, long def) throws IOException, SyncException {
            // Same rule for long: a missing header or unparsable text yields def.
            long result = def;
            String tmpResult = getResp().getHeaderField(name);
            if (tmpResult != null) {
                try {
                    result = Long.parseLong(tmpResult);
                } catch (NumberFormatException e) {

                }
            }
            return result;
        }

        public InputStream getInputStream() throws IOException, SyncException {
            return getResp().getInputStream();
        }

        /**
         * Opens a new request connection if the previous one was already read.
         */
        public OutputStream getOutputStream() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
            return getReq().getOutputStream();
        }
    }

    /**
     * Null before connect() and after close(); every request method dereferences it through
     * getConnection.
     */
    private HttpConnection con;

    public SyncClientHttp(Context context, SyncParams params) {
        super(context, params);
        SLClient.init(context);
    }

    @Override
    public Version getServerVersion() {
        return con.getServerVersion();
    }

    @Override
    public long getSent() {
        return sentSize;
    }

    @Override
    public long getLoaded() {
        return loadedSize;
    }

    public Version getWebModuleVersion() {
        return con.getWebModuleVersion();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return con.getServerCertificates();
    }

    @Override
    public void connect() throws Exception {
        // Only builds the wrapper; no network traffic happens until the first request reads a
        // response.
        con = new HttpConnection();
    }

    @Override
    public boolean installRequest(Version versionTo, File file, IProgressListener progressListener) throws IOException, SyncException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        HttpConnection con = getConnection(RequestType.InstallRequest);
        long startPos = file.length();
        con.addHeader("x-ss-newVersion", versionTo.toString());
        con.addHeader("x-ss-fileOffset", String.valueOf(startPos));
        // No body is written here; the zero fixed length lets the following header read send the
        // request.
        con.setFixedLengthStreamingMode(0);
        long fileOffset = con.getHeaderInt("x-ss-fileOffset", 0);
        String newVersion = con.getHeader("x-ss-newVersion");
        // A missing version header becomes an empty string before it is passed to Version.
        if (newVersion == null) {
            newVersion = "";
        }
        int dataSize = con.getHeaderInt("x-ss-dataSize", 0);
        InstallApkUtils.writeInstallData(file, new Version(newVersion), dataSize);
        if (fileOffset > 0 || dataSize > 0) {
            // A positive offset makes readFile append to the file instead of truncating it.
            long size = readFile(con, true, file, fileOffset, progressListener);
            if (size > 0)
                loadedSize += size;
            return size >= 0;
        }
        file.delete();
        return true;
    }

    @Override
    public String requestDeviceData() throws Exception {
        HttpConnection con = getConnection(RequestType.GetDeviceData);
        con.setFixedLengthStreamingMode(0);
        // The empty body is closed explicitly. The reply is read uncompressed and decoded with the
        // platform default charset.
        con.getOutputStream().close();
        byte[] res = readBytes(con, false);
        return new String(res);
    }

    @Override
    public String[] getServerDbList() throws Exception {
        HttpConnection con = getConnection(RequestType.GetAvailableDbList);
        con.setFixedLengthStreamingMode(0);
        // The item count comes from a header and the body holds that many strings; a count of zero
        // gives an empty array.
        int count = con.getHeaderInt("x-ss-dataCount", 0);
        String[] result = new String[count];
        BinaryReader br = null;
        try {
            br = new BinaryReader(con.getInputStream());
            for (int i = 0; i < count; ++i) {
                result[i] = br.readString();
            }
        } finally {
            if (br != null)
                br.close();
        }
        return result;
    }

    @Override
    public Msg.LicenseCert getLicense() throws Exception {
        HttpConnection con = getConnection(RequestType.LicenseRequest);
        con.setFixedLengthStreamingMode(0);
        // An empty body means no license and returns null. The user name travels Base64-encoded
        // and is decoded here.
        byte[] cert = readBytes(con, false);
        if (cert.length > 0) {
            Msg.LicenseCert license = new Msg.LicenseCert();
            license.cert = cert;
            license.name = new String(Base64.decode(con.getHeader("x-ss-userName"), Base64.DEFAULT));
            license.orgsId = con.getHeader("x-ss-orgsId");
            license.mmuId = con.getHeader("x-ss-mmuId");
            return license;
        }
        return null;

    }

    @Override
    public Version updateCheck() throws IOException, SyncException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        HttpConnection con = getConnection(RequestType.UpdateCheck);
        // No streaming mode is set, so getResp sends this request with an empty body before the
        // header is read.
        return new Version(con.getHeader("x-ss-newVersion"));
    }

    @Override
    public Version[] getAvailableVersions() throws Exception {
        HttpConnection con = getConnection(RequestType.GetAvailableVersions);
        con.setFixedLengthStreamingMode(0);
        // Same framing as the database list, but each string is parsed into a Version.
        int count = con.getHeaderInt("x-ss-dataCount", 0);
        Version[] result = new Version[count];
        BinaryReader br = null;
        try {
            br = new BinaryReader(con.getInputStream());
            for (int i = 0; i < count; ++i) {
                result[i] = new Version(br.readString());
            }
        } finally {
            if (br != null)
                br.close();
        }
        return result;
    }

    private void markTaskAsFinished(int sessNo) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException, SyncException {
        HttpConnection con = getConnection(RequestType.MarkTaskAsFinished);
        con.addHeader("x-ss-sessNo", String.valueOf(sessNo));
        con.setFixedLengthStreamingMode(0);
        // The header value is ignored; reading it only sends the request and runs the response
        // checks.
        con.getHeader("---");
    }

    @Override
    public ServerTaskStatus createTask2(ServerTaskName taskName, TaskWorker taskInfo, IProgressListener listener) throws Exception {
        long TaskNo = taskInfo.getTaskNo();
        HttpConnection con = getConnection(RequestType.CreateTask2);
        con.addHeader("x-ss-taskName", String.valueOf(taskName.id));
        con.addHeader("x-ss-taskNo", String.valueOf(TaskNo));
        if (TaskNo == 0) {
            con.addHeader("x-ss-sessNo", String.valueOf(taskInfo.getSessNo()));
            sendBytes(con, taskInfo.getHeaderData(), false, 0);
            // Read from the same response that carries the status read next.
            TaskNo = con.getHeaderLong("x-ss-taskNo", 0);
        }
        ServerTaskStatus result = ServerTaskStatus.fromId(con.getHeaderInt("x-ss-taskStatus", 0));
        if (result == ServerTaskStatus.Loading) {
            taskInfo.setTaskNo(TaskNo);
            File requestFile = taskInfo.getRequestFile();
            long startPos = con.getHeaderLong("x-ss-fileOffset", 0);
            // Re-tagging the shared wrapper opens a new connection for the upload.
            con = getConnection(RequestType.CreateTask2);
            con.addHeader("x-ss-taskName", String.valueOf(taskName.id));
            con.addHeader("x-ss-taskNo", String.valueOf(TaskNo));
            long n = sendFile(con, requestFile, startPos, true, listener);
            if (n > 0)
                sentSize += n;
            result = ServerTaskStatus.fromId(con.getHeaderInt("x-ss-taskStatus", 0));
        }
        if (result == ServerTaskStatus.Done) {
            // Offset 0 makes readFile truncate the response file rather than append to it.
            long n = readFile(con, true, taskInfo.getResponseFile(), 0L);
            if (n > 0)
                loadedSize += n;
            con = getConnection(RequestType.MarkTaskAsFinished);
            con.addHeader("x-ss-taskName", String.valueOf(taskName.id));
            con.addHeader("x-ss-taskNo", String.valueOf(TaskNo));
            con.setFixedLengthStreamingMode(0);
            // Reading a throwaway header sends the finishing request; its value is not used.
            con.getHeader("???");
        }
        return result;
    }

    @Override
    public ServerTaskStatus getTaskResult2(ServerTaskName taskName, long taskNo, File file, IProgressListener listener) throws Exception {
        ServerTaskStatus result = ServerTaskStatus.Undefined;
        HttpConnection con = getConnection(RequestType.GetTaskResult);
        con.addHeader("x-ss-taskName", String.valueOf(taskName.id));
        con.addHeader("x-ss-taskNo", String.valueOf(taskNo));
        long startPos = file.length();
        con.addHeader("x-ss-fileOffset", String.valueOf(startPos));
        con.setFixedLengthStreamingMode(0);
        con.getOutputStream().close();
        String strHeader = con.getHeader("x-ss-taskStatus");
        if (strHeader != null) {
            int values = Integer.parseInt(strHeader);
            result = ServerTaskStatus.fromId(values);
            if (result == ServerTaskStatus.Done) {
                // Appends when part of the file was already downloaded, since startPos is the old
                // length.
                long n = readFile(con, true, file, startPos, listener);
                if (n > 0)
                    loadedSize += n;
                con = getConnection(RequestType.MarkTaskAsFinished);
                con.addHeader("x-ss-taskName", String.valueOf(taskName.id));
                con.addHeader("x-ss-taskNo", String.valueOf(taskNo));
                con.setFixedLengthStreamingMode(0);
                con.getHeader("???");
            }
        }
        return result;
    }

    @Override
    public boolean startRPC(File dataFile, byte[] data) throws Exception {
        // Sends data uncompressed, then writes the compressed reply into dataFile from its start.
        // The result is true only when some bytes arrived, so an empty reply gives false.
        HttpConnection con = getConnection(RequestType.RPC);
        sendBytes(con, data, false, 0);
        long n = readFile(con, true, dataFile, 0L);
        if (n > 0)
            loadedSize += n;
        return n > 0;
    }

    @Override
    public void cancel() {
        // Any error from closing is ignored, so cancel never throws.
        try {
            close();
        } catch (Exception e) {
        }
    }

    @Override
    public void close() throws IOException {
        if (con != null) {
            // Nulling con means a new connect() is needed before the next request.
            con.close();
            con = null;
        }
    }

    /**
     * Only positive transfer counts are added, and this class never resets either counter.
     */
    private long sentSize;
    private long loadedSize;

    private long sendFile(HttpConnection con, File file, long startPos, boolean compress, IProgressListener progressListener) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        long total = 0;
        // A negative offset is treated as 0. A null file gives a size of 0 and an empty body.
        if (startPos < 0)
            startPos = 0;
        con.addHeader("x-ss-fileOffset", String.valueOf(startPos));
        con.addHeader("Content-Type", "application/octet-stream");
        if (file != null) {
            total = file.length() - startPos;
        }
        // x-ss-dataSize is the uncompressed byte count still to send from the offset.
        con.addHeader("x-ss-dataSize", String.valueOf(total));
        // Compressed output has no size known in advance, so it and any body over 8 KiB go
        // chunked. Otherwise the exact length is fixed; for example, a 5000-byte file from offset
        // 1000, uncompressed, uses a fixed length of 4000.
        if (compress || total > 8 * 1024) {
            con.setChunkedStreamingMode(0);
        } else {
            con.setFixedLengthStreamingMode((int) total);
        }
        if (file != null && file.exists()) {
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                outputStream = con.getOutputStream();
                inputStream = new FileInputStream(file);
                // Moves past the part the server already holds.
                inputStream.skip(startPos);
                if (compress) {
                    // Raw deflate (nowrap) matches the Inflater(true) used on the read side.
                    // Closing this wrapper in finally finishes the deflate stream and the request
                    // body.
                    outputStream = new DeflaterOutputStream(outputStream, new Deflater(Deflater.DEFAULT_COMPRESSION, true), 8 * 1024);
                }
                if (progressListener == null) {
                    total = BinaryReader.copyStream(inputStream, outputStream, total);
                } else {
                    total = BinaryReader.copyStream(inputStream, outputStream, total, progressListener);
                }
                outputStream.flush();
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } else {
            // With no file on disk, an empty body is still sent so the request goes out.
            con.getOutputStream().close();
        }
        // Returns the count reported by copyStream, which callers add to sentSize when positive.
        return total;
    }

    private long readFile(HttpConnection con, boolean compressed, File file, long startPos) throws IOException, SyncException {
        return readFile(con, compressed, file, startPos, null);
    }

    private long readFile(HttpConnection con, boolean compressed, File file, long startPos, IProgressListener progressListener) throws IOException, SyncException {
        // Reading this header sends the pending request. The length counts the bytes written to
        // the file, after any decompression.
        int length = con.getHeaderInt("x-ss-dataSize", 0);
        long total = 0;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        if (length > 0) {
            try {
                inputStream = con.getInputStream();
                if (compressed) {
                    inputStream = new InflaterInputStream(inputStream, new Inflater(true), 8 * 1024);
                }
                // A positive startPos appends to the file; 0 overwrites it.
                outputStream = new FileOutputStream(file, startPos > 0);
                if (progressListener == null) {
                    total = BinaryReader.copyStream(inputStream, outputStream, length);
                } else {
                    total = BinaryReader.copyStream(inputStream, outputStream, length, progressListener);
                }
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } else if (length != 0) {
            total = -1;
        }
        // A stream that ends before the announced size is complete throws; for example, 500
        // promised but 300 copied.
        if (total != length)
            throw new IOException("Unexpected end of stream");
        return total;
    }

    public long sendBytes(HttpConnection con, byte[] data, boolean compress, int fileOffest) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        long total = 0;
        // The bytes after fileOffest form the payload; null data gives 0. Every call in this class
        // passes compress as false.
        if (data != null) total = data.length - fileOffest;
        con.addHeader("Content-Type", "application/octet-stream");
        con.addHeader("x-ss-dataSize", Long.toString(total));
        con.addHeader("x-ss-fileOffset", String.valueOf(fileOffest));
        // Payloads up to 8 KiB get a fixed length, and larger ones go chunked; for example, 100
        // bytes at offset 0 send dataSize 100 with a fixed length of 100.
        if (total <= 8 * 1024) {
            con.setFixedLengthStreamingMode((int) total);
        } else {
            con.setChunkedStreamingMode(0);
        }
        if (total > 0) {
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                outputStream = con.getOutputStream();
                inputStream = new ByteArrayInputStream(data);
                inputStream.skip(fileOffest);
                if (compress) {
                    inputStream = new DeflaterInputStream(inputStream, new Deflater(Deflater.DEFAULT_COMPRESSION, true), 8 * 1024);
                }
                total = BinaryReader.copyStream(inputStream, outputStream, total);
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } else {
            // An empty payload still closes the output stream so the request is sent.
            con.getOutputStream().close();
        }
        return total;
    }

    private byte[] readBytes(HttpConnection con, boolean compressed) throws IOException, SyncException {
        // A missing or non-positive size returns an empty array without opening the response body.
        int length = con.getHeaderInt("x-ss-dataSize", 0);
        byte[] data;
        if (length > 0) {
            InputStream inputStream = null;
            ByteArrayOutputStream byteOut = null;
            try {
                inputStream = con.getInputStream();
                if (compressed) {
                    inputStream = new InflaterInputStream(inputStream, new Inflater(true), 8 * 1024);
                }
                // Presized to the announced length, so a full copy needs no regrowth.
                byteOut = new ByteArrayOutputStream(length);
                BinaryReader.copyStream(inputStream, byteOut, length);
                data = byteOut.toByteArray();
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } else {
            data = new byte[0];
        }
        return data;
    }

    private HttpConnection getConnection(RequestType curMethod) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Must be the first call of each request: adding this header is what opens a new request
        // connection after the previous response. The value is the enum constant name.
        con.addHeader("x-ss-method", curMethod.name());
        return con;
    }

}
