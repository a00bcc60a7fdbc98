// Stand-in for the config server that turns a PIN into connection settings
// (ConfigService), which cannot be had here. Each PIN it knows is a file
// "<pin>.json" in the folder it is given, holding the configuration in the
// fields ConfigModel maps. The API key in the path is not checked.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ConfigServer implements Closeable {
    private static final String API = "/MobModInstallConfigAPI/Configuration/";

    private final File folder;
    private final HttpServer server;

    /** Listens on loopback. */
    public ConfigServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    /** Arguments: folder [port]. */
    public static void main(String[] args) throws Exception {
        new ConfigServer(new File(args[0]), SyncServer.port(args, 1, 8081));
        System.out.println("Serving the PINs in " + new File(args[0]).getAbsolutePath() + " on http://127.0.0.1:"
                + SyncServer.port(args, 1, 8081) + "/");
        Thread.currentThread().join();
    }

    /** GET .../GetConfiguration/{key}&amp;{pin} and GET .../UnregisterPincode/{key}&amp;{pin}. */
    private void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            String path = ex.getRequestURI().getPath();
            String call = path.substring(API.length(), path.lastIndexOf('/'));
            String keyAndPin = path.substring(path.lastIndexOf('/') + 1);
            File config = new File(folder, keyAndPin.substring(keyAndPin.indexOf('&') + 1) + ".json");
            byte[] body;
            if (call.equals("GetConfiguration") && config.isFile()) {
                body = Files.readAllBytes(config.toPath());
            } else if (call.equals("UnregisterPincode")) {
                body = String.valueOf(config.isFile() && config.delete()).getBytes(StandardCharsets.UTF_8);
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
