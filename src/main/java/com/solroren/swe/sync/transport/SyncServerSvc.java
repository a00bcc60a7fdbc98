/*
 * Wraps a sync server's HTTP API in blocking calls built on Retrofit and OkHttp. The constructor
 * builds a single client whose cookie jar keeps every received cookie in one shared set and sends
 * all of them with each later request, whatever the URL. Each public method runs its call
 * synchronously, returns the parsed body on a 2xx reply, and otherwise throws an exception chosen
 * from the status code. Binary payloads travel as raw deflate data, compressed for uploads and
 * inflated for downloads. Static helpers compute and check SHA-256 hashes written as "SHA256:"
 * followed by Base64.
 */
package com.solroren.swe.sync.transport;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.solroren.swe.sync.exceptions.AuthenticationException;
import com.solroren.swe.sync.exceptions.BadRequestException;
import com.solroren.swe.sync.exceptions.SyncServerException;
import com.solroren.swe.sync.exceptions.UnexpectedResponseException;
import com.solroren.swe.sync.transport.enums.ServerTaskName;
import com.solroren.swe.sync.transport.enums.ServerTaskStatus;
import com.solroren.swe.sync.utils.BinaryReader;
import com.solroren.swe.sync.utils.MultipartContent;
import com.solroren.swe.sync.utils.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public class SyncServerSvc {
    private static final String TAG = SyncServerSvc.class.getName();

    /**
     * Supplies the TLS socket factory, trust manager and hostname verifier for the OkHttp client;
     * when the constructor gets null, OkHttp's default TLS setup is used.
     */
    public interface SslManager {
        X509TrustManager getTrustManager();

        SSLSocketFactory getSSLSocketFactory();

        HostnameVerifier getHostnameVerifier();
    }

    private Service svc;
    /**
     * Filled by saveFromResponse and read by loadForRequest. A HashSet stores a cookie only once
     * if it equals one already held in every field, but a refreshed cookie with a different value
     * or expiry is added beside the old one rather than replacing it.
     */
    private final HashSet<Cookie> cookies = new HashSet<>();

    public SyncServerSvc(String server, SslManager sslManager) {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        // The timeout applies to each socket read, so a long download or rpcExec reply fails only
        // when the server stays silent for 60 seconds.
        b.readTimeout(60, TimeUnit.SECONDS);
        if (sslManager != null) {
            b.sslSocketFactory(sslManager.getSSLSocketFactory(), sslManager.getTrustManager());
            b.hostnameVerifier(sslManager.getHostnameVerifier());
        }
        b.cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                SyncServerSvc.this.cookies.addAll(cookies);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                // Returns a copy of every stored cookie, ignoring the URL, domain and expiry, so
                // OkHttp never iterates the live set while a response adds to it.
                return new ArrayList<>(SyncServerSvc.this.cookies);
            }
        });
        // Logs each outgoing request's toString at debug level, then sends it unchanged.
        b.addInterceptor(chain -> {
            Request request = chain.request();
            Log.d(TAG, request.toString());
            return chain.proceed(request);
        });
        OkHttpClient cli = b.build();
        if (!server.endsWith("/")) {
            server = server + "/";
        }
        Retrofit rf
                = new Retrofit.Builder()
                .baseUrl(server + "api/")
                .client(cli)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        svc = rf.create(Service.class);
    }

    @SuppressWarnings("unused")
    private static String bodyToString(final Request request){
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * JSON body for login; Gson uses the public field names as the keys.
     */
    static class LoginRequest {
        public String appVersion;
        public String password;
    }

    static class LoginResult {
        public String serverVersion;
        public String webVersion;
        public String newPassword;
    }

    /**
     * Set from the server's reply on each successful login, together with webVersion.
     */
    private Version serverVersion;

    private Version webVersion;

    /**
     * Sends the app version and the password as unwrapped Base64. A 401 reply becomes
     * AuthenticationException and any other failure goes through getException. On success it
     * returns the decoded newPassword bytes when the server supplies them, and null otherwise.
     */
    public byte[] login(Version appVersion, byte[] password) throws IOException, SyncServerException {
        LoginRequest request = new LoginRequest();
        request.appVersion = appVersion.toString();
        request.password = Base64.encodeToString(password, Base64.NO_WRAP);
        Response<LoginResult> response = svc.login(request).execute();
        if (response.isSuccessful()) {
            LoginResult result = response.body();
            serverVersion = new Version(result.serverVersion);
            webVersion = new Version(result.webVersion);
            String newPassword = result.newPassword;
            if (newPassword != null) {
                // Flag 0 is Base64.DEFAULT, which accepts line breaks in the server's string.
                return Base64.decode(newPassword, 0);
            }
            return null;
        }
        else {
            if (response.code() == 401) throw new AuthenticationException();
            else throw getException(response);
        }
    }

    public String[] getDbList() throws IOException, SyncServerException{
        Response<String[]> response = svc.defGetDbList().execute();
        if (response.isSuccessful()) return response.body();
        else throw getException(response);
    }

    static class TimeResult {
        public String time;
    }

    public Date getTime() throws IOException, SyncServerException, ParseException {
        Response<TimeResult> response = svc.defGetTime().execute();
        if (response.isSuccessful()) {
            // The pattern has no zone, so the text is read in the device's default time zone; text
            // that does not match the pattern throws ParseException to the caller.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(response.body().time);
        }
        else throw getException(response);
    }

    public static class LicenseResult {
        public String name;
        public String cert;
        public String mmuId;
        public String orgsId;
    }

    /**
     * Builds a Msg.LicenseCert from the JSON reply, decoding cert from Base64 into bytes and
     * copying the other strings as they are.
     */
    public Msg.LicenseCert getLicense() throws IOException, SyncServerException{
        Response<LicenseResult> response = svc.defGetLicense().execute();
        if (response.isSuccessful()) {
            LicenseResult res = response.body();
            Msg.LicenseCert result = new Msg.LicenseCert();
            result.cert = Base64.decode(res.cert, 0);
            result.mmuId = res.mmuId;
            result.name = res.name;
            result.orgsId = res.orgsId;
            return result;
        }
        throw getException(response);
    }

    /**
     * Posts the request bytes uncompressed with an exact Content-Length and reads the reply as raw
     * deflate data, because Inflater(true) expects no zlib header. Closing the returned stream
     * also closes the response body behind it. A reply that is not application/octet-stream throws
     * UnexpectedResponseException.
     */
    public InputStream rpcExec(byte[] data) throws IOException, SyncServerException {
        RequestBody dataBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() throws IOException {
                return data.length;
            }

            @Override
            public void writeTo(BufferedSink bufferedSink) throws IOException {
                // Empty data writes nothing, which matches the declared length of 0.
                if (data.length > 0) {
                    OutputStream os = null;
                    try {
                        os = bufferedSink.outputStream();
                        os.write(data);
                        os.flush();
                    } finally {
                        if (os != null) os.close();
                    }
                }
                Log.d(TAG, "rpcExec: dataSize = " + data.length);
            }
        };

        Response<ResponseBody> response = svc.defRpcExec(dataBody).execute();
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            MediaType mt = body.contentType();
            if (mt.type().equalsIgnoreCase("application")
                    && mt.subtype().equalsIgnoreCase("octet-stream")
            ) {
                // contentLength is -1 when the length is unknown, for example with a chunked
                // reply, so only an explicit 0 takes the empty branch. Inflating an empty body
                // would hit end of input on the first read.
                if (body.contentLength() != 0) {
                    return new InflaterInputStream(response.body().byteStream(), new Inflater(true), 8192);
                }
                else {
                    return new InputStream() {
                        @Override
                        public int read() throws IOException {
                            return -1;
                        }
                    };
                }
            }
            else {
                Log.w(TAG, "rpcExec content type: " + mt);
                throw new UnexpectedResponseException(mt);
            }
        }
        else {
            throw getException(response);
        }
    }

    /**
     * Holds the task endpoints, reached through the tasks field; as an inner class it shares the
     * outer svc and its cookies.
     */
    public class Tasks {
        private Tasks() {}

        /**
         * Sends the enum constant's name, the session number, the hash list and the optional
         * payload as Base64. The returned status is used exactly as parsed, so its taskNo is
         * whatever the server's JSON contains.
         */
        public TaskStatus create(ServerTaskName taskName, int sessNo, byte[] data, String[] hash) throws IOException, SyncServerException {
            CreateRequest req = new CreateRequest();
            req.taskName = taskName.name();
            req.sessNo = sessNo;
            req.hash = hash;
            // A null payload leaves the field null, and Gson's default settings then leave it out
            // of the JSON.
            req.data = data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
            Response<TaskStatus> response = svc.taskCreate(req).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
            else throw getException(response);
        }

        /**
         * Uploads the part of src between offset and size, deflate-compressed, and sends size -
         * offset as the size query. Example: size 1000 and offset 400 skip 400 bytes and send up
         * to 600 bytes, with size=600 in the query. Because the compressed length is not known in
         * advance, contentLength returns -1 and OkHttp sends the body chunked; only size 0
         * declares an empty body.
         */
        public TaskStatus setFile(long taskNo, long offset, long size, InputStream src) throws IOException, SyncServerException {

            RequestBody dataBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                @Override
                public long contentLength() throws IOException {
                    if (size == 0) {
                        return 0;
                    }
                    return -1;
                }

                @Override
                public void writeTo(BufferedSink bufferedSink) throws IOException {
                    // When offset is equal to or greater than size, nothing is written and the
                    // body is sent empty.
                    if (size - offset > 0) {
                        src.skip(offset);
                        // Try-with-resources closes dos first, which writes the final deflate
                        // block; without that close the server would receive a truncated
                        // compressed stream.
                        try (OutputStream os = bufferedSink.outputStream();
                             DeflaterOutputStream dos = new DeflaterOutputStream(os, new Deflater(Deflater.DEFAULT_COMPRESSION, true), 8192)) {
                            long sent = BinaryReader.copyStream(src, dos, size - offset);
                            Log.d(TAG, "setFile: taskNo = " + taskNo + ", size = " + (size - offset) + ", sent = " + sent);
                            dos.flush();
                        }
                    }
                }
            };

            Response<TaskStatus> response = svc.taskSetFile(taskNo, offset, size - offset, dataBody).execute();
            if (response.isSuccessful()) {
                TaskStatus status = response.body();
                // Overwrites taskNo with the requested number so the returned status carries it
                // even when the reply leaves it out.
                status.taskNo = taskNo;
                return status;
            }
            else throw getException(response);
        }

        public TaskStatus getStatus(long taskNo) throws IOException, SyncServerException {
            Response<TaskStatus> response = svc.taskGetStatus(taskNo).execute();
            if (response.isSuccessful()) {
                TaskStatus status = response.body();
                status.taskNo = taskNo;
                return status;
            }
            else throw getException(response);
        }

        /**
         * Downloads a task's file starting at offset, decoded the same way as in rpcExec: an
         * explicit zero length gives an empty stream, and any other content type throws.
         */
        public InputStream getFile(long taskNo, long offset) throws IOException, SyncServerException {
            Response<ResponseBody> response = svc.taskGetFile(taskNo, offset).execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                MediaType mt = body.contentType();
                if (mt.type().equalsIgnoreCase("application")
                        && mt.subtype().equalsIgnoreCase("octet-stream")
                ) {
                    if (body.contentLength() != 0) {
                        return new InflaterInputStream(response.body().byteStream(), new Inflater(true), 8192);
                    }
                    else {
                        return new InputStream() {
                            @Override
                            public int read() throws IOException {
                                return -1;
                            }
                        };
                    }
                }
                else {
                    Log.w(TAG, "getFile content type: " + mt);
                    throw new UnexpectedResponseException(mt);
                }
            }
            else throw getException(response);
        }

        /**
         * A successful reply has no body; only a non-2xx status throws.
         */
        public void markAsSent(long taskNo) throws IOException, SyncServerException {
            Response<Void> response = svc.taskMarkAsSent(taskNo).execute();
            if (!response.isSuccessful()) throw getException(response);
        }
    }

    static class CreateRequest {
        public String taskName;
        public String data;
        public int sessNo;
        public String[] hash;
    }

    /**
     * hash uses the same "SHA256:" form that calcHash produces and checkFileHash reads.
     */
    public static class TaskStatus {
        public long taskNo;
        public ServerTaskStatus status;
        public String[] hash;
        public long dataSize;
    }

    public final Tasks tasks = new Tasks();

    public class Installer {
        private Installer() {}

        /**
         * Parses each string into a Version and sorts them in reverse of Version's natural order,
         * so index 0 holds the greatest.
         */
        public Version[] getVersions() throws IOException, SyncServerException {
            Response<String[]> response = svc.installerGetVersions().execute();
            if (response.isSuccessful()) {
                String[] strings = response.body();
                Version[] result = new Version[strings.length];
                for (int i = 0; i < strings.length; ++i) result[i] = new Version(strings[i]);
                Arrays.sort(result, Collections.reverseOrder());
                return result;
            }
            else throw getException(response);
        }

        /**
         * Reads the multipart reply in order: the first part is JSON parsed into InstallerFile,
         * and the second part is the installer's bytes starting at offset. The caller must close
         * the result, because file reads from the multipart source that src holds.
         */
        public InstallerFile getInstaller(Version version, long offset) throws IOException, SyncServerException {
            Response<ResponseBody> response = svc.installerGetInstaller(version.toString(), offset).execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                MultipartContent content = new MultipartContent(body.byteStream());
                InstallerFile file = new Gson().fromJson(content.next().charStream(), InstallerFile.class);
                file.src = content;
                file.file = content.next().byteStream();
                return file;
            }
            else throw getException(response);
        }
    }

    public final Installer installer = new Installer();

    /**
     * hash comes from the JSON part, while src and file are set by getInstaller after parsing;
     * close releases the multipart source.
     */
    public static class InstallerFile implements AutoCloseable {
        public String[] hash;
        private MultipartContent src;
        public InputStream file;

        @Override
        public void close() {
            src.close();
        }
    }

    public interface Service {

        @POST("login")
        Call<LoginResult> login(@Body LoginRequest request);

        @GET("default/getDbList")
        Call<String[]> defGetDbList();

        @GET("default/getTime")
        Call<TimeResult> defGetTime();

        @GET("default/getLicense")
        Call<LicenseResult> defGetLicense();

        @Streaming
        @POST("default/rpcExec")
        Call<ResponseBody> defRpcExec(@Body RequestBody data);

        @POST("tasks/create")
        Call<TaskStatus> taskCreate(@Body CreateRequest data);

        @GET("tasks/getStatus")
        Call<TaskStatus> taskGetStatus(@Query("taskNo") long taskNo);

        @Streaming
        @GET("tasks/getFile")
        Call<ResponseBody> taskGetFile(@Query("taskNo") long taskNo, @Query("offset") long offset);

        @Streaming
        @POST("tasks/setFile")
        Call<TaskStatus> taskSetFile(@Query("taskNo") long taskNo, @Query("offset") long offset, @Query("size") long size, @Body RequestBody srcStream);

        @GET("tasks/markAsSent")
        Call<Void> taskMarkAsSent(@Query("taskNo") long taskNo);

        @GET("installer/getVersions")
        Call<String[]> installerGetVersions();

        @Streaming
        @GET("installer/getInstaller")
        Call<ResponseBody> installerGetInstaller(@Query("version") String version, @Query("offset") long offset);
    }

    /**
     * Maps 400 to BadRequestException and every other failing status to SyncServerException; login
     * checks 401 itself before calling here.
     */
    private static SyncServerException getException(Response<?> response) {
        if (response.code() == 400) return new BadRequestException(response);
        else return new SyncServerException(response);
    }

    /**
     * Reads src to the end in 8 KB blocks and feeds each block to the digest through an
     * OutputStream adapter; it does not close src.
     */
    private static byte[] calcSha256Hash(InputStream src) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        OutputStream nullOutStream
                = new OutputStream() {
            @Override
            public void write(int i) throws IOException {
                md.update((byte) i);
            }

            @Override
            public void write(byte[] bytes, int offset, int count) throws IOException {
                md.update(bytes, offset, count);
            }
        };
        byte[] buf = new byte[8192];
        int blockSize;
        while ((blockSize = src.read(buf)) > 0) {
            nullOutStream.write(buf, 0, blockSize);
        }
        return md.digest();
    }

    /**
     * Returns a one-element array such as "SHA256:<Base64 digest>", the form that checkFileHash
     * looks for.
     */
    public static String[] calcHash(InputStream src) throws IOException, NoSuchAlgorithmException {
        return new String[]{
                "SHA256:" + Base64.encodeToString(calcSha256Hash(src), Base64.NO_WRAP)
        };
    }

    /**
     * MessageDigest.isEqual returns true only when both arrays have the same length and the same
     * bytes.
     */
    public static boolean comareByteArrays(byte[] first, byte[] second) {
        return MessageDigest.isEqual(first, second);
    }

    public static boolean checkFileHash(File file, String[] hashes) throws IOException, NoSuchAlgorithmException {
        // Try-with-resources closes the file stream after it has been hashed.
        try (FileInputStream fis = new FileInputStream(file)) {
            return checkFileHash(fis, hashes);
        }
    }

    /**
     * A null or empty list counts as a match. Otherwise only the first "SHA256:" entry is used,
     * and a list without one returns false. Example: for ["MD5:x", "SHA256:abc="], substring(7)
     * drops the seven-character prefix, leaving "abc=", which is decoded and compared with the
     * stream's digest.
     */
    public static boolean checkFileHash(InputStream fis, String[] hashes) throws IOException, NoSuchAlgorithmException {
        if (hashes == null || hashes.length == 0) return true;
        String hash = null;
        for (String h : hashes) {
            if (h.startsWith("SHA256:")) {
                hash = h.substring(7);
                break;
            }
        }
        if (hash == null) return false;
        return SyncServerSvc.comareByteArrays(Base64.decode(hash, Base64.DEFAULT), SyncServerSvc.calcSha256Hash(fis));
    }

}
