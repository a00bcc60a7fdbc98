// Stand-in for the SWE sync server, which cannot be had here. It serves the
// SWE.apk versions ("SWE-<version>.apk") and the device data ("DEVDATA.xml")
// found in a folder, over the three protocols the app's clients speak:
// the old one on a plain socket (OldSyncClient), the TLS one (SyncClientTCP)
// with a self-signed certificate it makes at start, and HTTP (SyncClientHttp).
package standin;

import com.solroren.swe.sync.transport.Msg;
import com.solroren.swe.sync.transport.enums.MessageType;
import com.solroren.swe.sync.transport.enums.RequestType;
import com.solroren.swe.sync.utils.BinaryReader;
import com.solroren.swe.sync.utils.BinaryWriter;
import com.solroren.swe.sync.utils.Version;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SyncServer implements Closeable {
    private static final Pattern APK = Pattern.compile("SWE-(.+)\\.apk");
    private static final String VERSION = "1.0.0.0";

    private final File folder;
    private final ServerSocket oldServer;
    private final ServerSocket tlsServer;
    private final HttpServer httpServer;
    private final SSLContext ssl;
    public final int oldPort;
    public final int tlsPort;
    public final int httpPort;
    /** The self-signed certificate of the TLS port, for a test to trust. */
    public Certificate certificate;

    /** Listens on loopback; a port of 0 takes a free one. */
    public SyncServer(File folder, int oldPort, int tlsPort, int httpPort) throws Exception {
        this.folder = folder;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ssl = selfSigned();
        oldServer = new ServerSocket(oldPort, 50, loopback);
        tlsServer = new ServerSocket(tlsPort, 50, loopback);
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/", this::http);
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.start();
        this.oldPort = oldServer.getLocalPort();
        this.tlsPort = tlsServer.getLocalPort();
        this.httpPort = httpServer.getAddress().getPort();
        accept(oldServer, false);
        accept(tlsServer, true);
    }

    /** Arguments: folder [old port [TLS port [HTTP port]]]. */
    public static void main(String[] args) throws Exception {
        SyncServer server = new SyncServer(new File(args[0]), port(args, 1, 24986), port(args, 2, 50050), port(args, 3, 8080));
        System.out.println("Serving " + server.folder.getAbsolutePath() + ": old protocol on 127.0.0.1:" + server.oldPort
                + ", TLS on 127.0.0.1:" + server.tlsPort + ", HTTP on http://127.0.0.1:" + server.httpPort + "/");
        Thread.currentThread().join();
    }

    static int port(String[] args, int index, int byDefault) {
        return args.length > index ? Integer.parseInt(args[index]) : byDefault;
    }

    /** A key and certificate made by the JDK's keytool, kept only in memory. */
    private SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("standin", ".p12");
        String password = UUID.randomUUID().toString();
        try {
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=SWE sync stand-in", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", password).redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password.toCharArray());
            }
            certificate = keys.getCertificate("standin");
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } finally {
            store.delete();
        }
    }

    private void accept(ServerSocket server, boolean tls) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> connection(socket, tls));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void connection(Socket socket, boolean tls) {
        try (Socket plain = socket) {
            Socket channel = plain;
            if (tls) {
                // the protocol version in 7-bit groups, read byte by byte: the TLS handshake follows it
                InputStream in = plain.getInputStream();
                int b;
                do {
                    b = in.read();
                } while (b >= 0x80);
                SSLSocket secure = (SSLSocket) ssl.getSocketFactory().createSocket(plain, null, plain.getPort(), true);
                secure.setUseClientMode(false);
                secure.startHandshake();
                channel = secure;
            }
            BinaryReader reader = new BinaryReader(new BufferedInputStream(channel.getInputStream()));
            BinaryWriter writer = new BinaryWriter(new BufferedOutputStream(channel.getOutputStream()));
            if (tls) {
                reader.readString(); // the client's version
                reader.readString(); // its password: none asked
                writer.writeString(VERSION);
                writer.writeString("Ready");
                writer.flush();
            }
            serve(reader, writer);
            channel.close();
        } catch (IOException e) {
            // the client went away
        }
    }

    private void serve(BinaryReader reader, BinaryWriter writer) throws IOException {
        while (true) {
            MessageType id = MessageType.fromId(reader.readShort());
            if (id == MessageType.Close)
                return;
            if (id != MessageType.NewRequest)
                throw new IOException("Unexpected message " + id);
            RequestType request = RequestType.fromId(reader.readInt());
            if (request == RequestType.InstallRequest) {
                reader.readShort(); // InstallVersion
                File apk = find(new Version(reader.readString()));
                if (apk == null) {
                    Msg.Done.writeTo(writer);
                } else {
                    // the form Msg.InstallFile reads
                    writer.writeShort(MessageType.InstallFile.id);
                    writer.writeInt((int) apk.length());
                    try (InputStream in = open(apk, 0)) {
                        writer.copy(in);
                    }
                }
            } else if (request == RequestType.InstallRequest2) {
                reader.readShort(); // InstallVersion2
                long offset = reader.readLong();
                File apk = find(new Version(reader.readString()));
                if (apk == null) {
                    Msg.Done.writeTo(writer);
                } else {
                    // the form Msg.InstallFile2 reads, from the offset the client holds
                    long from = offset <= apk.length() ? offset : 0;
                    writer.writeShort(MessageType.InstallFile.id);
                    writer.writeString(version(apk).toString());
                    writer.writeInt((int) apk.length());
                    writer.writeInt((int) from);
                    try (InputStream in = open(apk, from)) {
                        writer.copy(in);
                    }
                }
            } else if (request == RequestType.GetDeviceData) {
                Msg.DeviceData.writeTo(writer, deviceData());
            } else {
                throw new IOException("Unsupported request " + request);
            }
            writer.flush();
        }
    }

    private void http(HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
            String method = ex.getRequestHeaders().getFirst("x-ss-method");
            if (RequestType.InstallRequest.name().equals(method)) {
                File apk = find(new Version(ex.getRequestHeaders().getFirst("x-ss-newVersion")));
                String offset = ex.getRequestHeaders().getFirst("x-ss-fileOffset");
                long from = apk != null && offset != null && Long.parseLong(offset) <= apk.length() ? Long.parseLong(offset) : 0;
                ex.getResponseHeaders().add("x-ss-fileOffset", String.valueOf(from));
                ex.getResponseHeaders().add("x-ss-dataSize", String.valueOf(apk == null ? 0 : apk.length() - from));
                if (apk == null) {
                    ex.sendResponseHeaders(200, -1);
                    return;
                }
                ex.getResponseHeaders().add("x-ss-newVersion", version(apk).toString());
                ex.sendResponseHeaders(200, 0);
                try (InputStream in = open(apk, from); DeflaterOutputStream body = new DeflaterOutputStream(
                        ex.getResponseBody(), new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
                    in.transferTo(body);
                }
            } else if (RequestType.GetDeviceData.name().equals(method)) {
                String data = deviceData();
                byte[] bytes = data == null ? new byte[0] : data.getBytes("UTF-8");
                ex.getResponseHeaders().add("x-ss-dataSize", String.valueOf(bytes.length));
                ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                ex.getResponseBody().write(bytes);
            } else {
                ex.sendResponseHeaders(400, -1);
            }
        }
    }

    private static InputStream open(File file, long from) throws IOException {
        InputStream in = new FileInputStream(file);
        in.skip(from);
        return in;
    }

    private static Version version(File apk) {
        Matcher m = APK.matcher(apk.getName());
        if (!m.matches())
            return null;
        try {
            return new Version(m.group(1));
        } catch (NumberFormatException e) {
            return null; // not a version number
        }
    }

    /** The apk of that version; of 0.0.0.0, the newest. */
    private File find(Version wanted) {
        File found = null;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Version v = version(file);
            if (v != null && (wanted.isEmpty() ? found == null || v.compareTo(version(found)) > 0 : v.compareTo(wanted) == 0))
                found = file;
        }
        return found;
    }

    private String deviceData() throws IOException {
        File file = new File(folder, "DEVDATA.xml");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }

    @Override
    public void close() throws IOException {
        oldServer.close();
        tlsServer.close();
        httpServer.stop(0);
    }
}
