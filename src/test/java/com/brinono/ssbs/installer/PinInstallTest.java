/*
 * Tests installing by PIN: a local ConfigServer answers each PIN from a JSON file in a folder, and
 * the app takes the sync server, version and options from that answer before downloading from a
 * local SyncServer over TLS. Other tests cover input and server errors, errors reported through
 * ConfigRepository's error observer, and PackageReceiver unregistering the PIN when the main app
 * package is installed.
 */
package com.brinono.ssbs.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import standin.ConfigServer;
import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class PinInstallTest {
    private static int configPort;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File pins;
    private SyncServer sync;
    private ConfigServer config;
    private final byte[] apk = new byte[200000];
    private MainBoard board;

    @BeforeClass
    public static void pointTheAppAtThisMachine() throws Exception {
        // Takes a free port once for the whole class; the config URL property is set from it
        // before any test runs, and each test starts its ConfigServer on that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            configPort = free.getLocalPort();
        }
        System.setProperty("config.server.url", "http://127.0.0.1:" + configPort + "/");
    }

    @Before
    public void serve() throws Exception {
        UserSteps.newProcess();
        File apks = folder.newFolder();
        new Random(2).nextBytes(apk);
        Files.write(new File(apks, "SWE-1.2.0.0.apk").toPath(), apk);
        Files.write(new File(apks, "SWE-1.3.0.0.apk").toPath(), new byte[10]);
        sync = new SyncServer(apks, 0, 0, 0);
        UserSteps.trust(sync, folder.newFolder());
        pins = folder.newFolder();
        // A PIN is a file named after it in the pins folder, so pinErrorsAreShown can register
        // more PINs while the ConfigServer is already running.
        register("1234", "TLS", "127.0.0.1", sync.tlsPort);
        config = new ConfigServer(pins, configPort);
        board = UserSteps.open();
    }

    @After
    public void stop() throws Exception {
        config.close();
        sync.close();
    }

    private void register(String pin, String protocol, String url, int port) throws Exception {
        // Every value goes into the JSON as text, Port included; Protocol and SyncUrl are written
        // as given, so a test can register unusable ones.
        Files.write(new File(pins, pin + ".json").toPath(), ("{\"SyncVersion\":\"1.2.0.0\",\"CdbName\":\"Main\",\"SyncUrl\":\"" + url
                + "\",\"Protocol\":\"" + protocol + "\",\"Port\":\"" + port + "\",\"History\":true,\"Invoices\":false,"
                + "\"downloadImages\":true,\"UploadImages\":false}").getBytes(StandardCharsets.UTF_8));
    }

    /** Installs by PIN until the dialog has the configuration's answer; returns what it shows. */
    private String installByPin(String pin) throws Exception {
        UserSteps.choose(board, ConfigUtils.ConnectionType.PIN);
        UserSteps.type(board, R.id.main_board_pin, pin);
        UserSteps.install(board);
        DialogFragment dialog = (DialogFragment) board.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG_DIALOG);
        // No dialog means the input was refused before any request was made.
        if (dialog == null)
            return null;
        TextView info = dialog.getDialog().findViewById(R.id.fr_progress_dialog_info);
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds while the dialog still shows the loading-config text, running
        // the main looper each time so the answer can reach the dialog.
        while (info.getText().toString().equals(board.getString(R.string.fr_progress_load_config)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        return info.getText().toString();
    }

    @Test
    public void installsByPin() throws Exception {
        // Once the configuration is loaded, the dialog names the sync server as host:port, here
        // the TLS port from the registered PIN.
        assertEquals(board.getString(R.string.fr_progress_load_init_http).replace("%s", "127.0.0.1:" + sync.tlsPort), installByPin("1234"));
        UserSteps.runScheduledJob(board);

        assertArrayEquals(apk, Files.readAllBytes(LoaderStatus.getFile(board, LoaderStatus.APK_NAME).toPath()));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(board).getNextStartedActivity().getAction());
        String msc = new String(Files.readAllBytes(LoaderStatus.getFile(board, LoaderStatus.MSC_NAME).toPath()), StandardCharsets.UTF_8);
        // Each field of the JSON must reappear in the saved config: Protocol as ConnType, SyncUrl
        // as Host, CdbName as cdb, downloadImages as images, and the PIN itself.
        for (String item : new String[] {"<ConnType>TLS</ConnType>", "<Host>127.0.0.1</Host>", "<Port>" + sync.tlsPort + "</Port>",
                "<cdb>Main</cdb>", "<pin>1234</pin>", "<history>true</history>", "<invoices>false</invoices>",
                "<images>true</images>", "<uploadImages>false</uploadImages>"}) {
            assertTrue(msc, msc.contains(item));
        }
    }

    @Test
    public void pinErrorsAreShown() throws Exception {
        // An empty PIN shows the field error and opens no dialog.
        assertEquals(null, installByPin(""));
        assertEquals(board.getString(R.string.main_board_error), ((EditText) board.findViewById(R.id.main_board_pin)).getError());

        assertEquals(board.getString(R.string.msg_wrong_pin), installByPin("999"));
        // An empty protocol and an unknown one are both expected to be reported as a bad server
        // response.
        register("55", "", "127.0.0.1", 1);
        assertEquals(board.getString(R.string.msg_server_response_error), installByPin("55"));
        register("56", "FTP", "127.0.0.1", 1);
        assertEquals(board.getString(R.string.msg_server_response_error), installByPin("56"));

        PackageInfo swe = new PackageInfo();
        swe.packageName = "com.solroren.sw.SWE";
        swe.versionName = "1.2.0.0-release";
        shadowOf(board.getPackageManager()).installPackage(swe);
        assertEquals(board.getString(R.string.application_already_installed), installByPin("1234"));

        // With the config server closed the request cannot connect, which is expected to show the
        // no-internet message.
        config.close();
        assertEquals(board.getString(R.string.msg_no_internet_error), installByPin("1234"));
    }

    @Test
    public void eachFailedRequestReachesTheErrorsObserver() throws Exception {
        ConfigRepository repository = new ConfigRepository(ConfigService.retrofit.create(ConfigService.class));
        List<String> errors = new ArrayList<>();
        repository.getError().observe(board, errors::add);
        String[] unknownPins = {"998", "999"};
        // Each request waits for its own error before the next one starts, so the list shows
        // whether every failure is delivered, not only the first.
        for (int i = 0; i < unknownPins.length; i++) {
            repository.getConfModel(unknownPins[i]);
            long end = System.currentTimeMillis() + 10000;
            while (errors.size() <= i && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        }
        assertEquals(Arrays.asList("RESPONSE_ERROR", "RESPONSE_ERROR"), errors);
    }

    @Test
    public void installingTheSweAppUnregistersThePin() throws Exception {
        ConfigUtils settings = new ConfigUtils(board);
        settings.setConfigPin("1234");
        // A broadcast for some other package must leave the stored PIN alone.
        board.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.android.chrome")));
        ShadowLooper.idleMainLooper();
        assertEquals("1234", settings.getConfigPin());

        // PackageReceiver lowercases the name before comparing it with MAIN_PACKAGE, so this
        // mixed-case name matches and the PIN is cleared.
        board.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.solroren.sw.SWE")));
        ShadowLooper.idleMainLooper();
        assertEquals("", settings.getConfigPin());
        File registered = new File(pins, "1234.json");
        long end = System.currentTimeMillis() + 10000;
        // The deletion on the config server can finish after the broadcast is handled, so the
        // registration file is polled for up to 10 seconds.
        while (registered.exists() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertFalse(registered.exists());
    }
}
