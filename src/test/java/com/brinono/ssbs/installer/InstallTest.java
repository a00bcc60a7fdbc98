/*
 * Runs the whole install from MainBoard against a local SyncServer over TCP, TLS and HTTP. The
 * user steps pick a connection, the scheduled job downloads the newest APK and the device data,
 * and the app then asks Android to install the APK. Other tests cover refusing an untrusted
 * certificate, cancelling mid-download, connection and host errors with the job scheduled again,
 * resuming a partial download and a malformed version. Each test starts from reset static state
 * and a new server folder, and closes the server afterwards.
 */
package com.brinono.ssbs.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.solroren.sw.general.networking.JobSchedulerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SyncServer server;
    private byte[] newest;
    private final String deviceData = "<device place=\"Zürich\"/>";
    private MainBoard board;

    @Before
    public void serve() throws Exception {
        // Cleared first so no scheduler or loader task survives from an earlier test in the same
        // JVM.
        UserSteps.newProcess();
        // A fixed seed gives the same APK bytes on every run, so a failure can be repeated.
        Random random = new Random(1);
        byte[] older = new byte[100000];
        newest = new byte[300000];
        random.nextBytes(older);
        random.nextBytes(newest);
        Files.write(folder.getRoot().toPath().resolve("SWE-1.0.0.0.apk"), older);
        Files.write(folder.getRoot().toPath().resolve("SWE-1.2.0.0.apk"), newest);
        Files.write(folder.getRoot().toPath().resolve("DEVDATA.xml"), deviceData.getBytes(StandardCharsets.UTF_8));
        server = new SyncServer(folder.getRoot(), 0, 0, 0);
        // Done before the app is opened, so the TLS connections in every test below see this trust
        // store.
        UserSteps.trust(server, folder.newFolder());
        board = UserSteps.open();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private void install(ConfigUtils.ConnectionType type, String host, int port) throws Exception {
        UserSteps.choose(board, type);
        UserSteps.type(board, R.id.main_board_host, host);
        UserSteps.type(board, R.id.main_board_port, String.valueOf(port));
        UserSteps.install(board);
        // Runs the job the Install press scheduled and waits for it to finish, so the checks that
        // follow see its final result.
        UserSteps.runScheduledJob(board);
    }

    private void assertInstalled() throws Exception {
        // The saved APK must equal the newest version byte for byte, not the older 100000-byte
        // one.
        assertArrayEquals(newest, Files.readAllBytes(LoaderStatus.getFile(board, LoaderStatus.APK_NAME).toPath()));
        assertEquals(deviceData, new String(Files.readAllBytes(LoaderStatus.getFile(board, LoaderStatus.DEVDATA_NAME).toPath()),
                StandardCharsets.UTF_8));
        Intent prompt = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, prompt.getAction());
        // The install prompt reaches the APK through the app's file provider rather than a file
        // path.
        assertEquals("content://com.solroren.swe.installer.fileprovider/apk/SWE.apk", prompt.getData().toString());
    }

    @Test
    public void installsOverTcp() throws Exception {
        install(ConfigUtils.ConnectionType.TCP, "127.0.0.1", server.oldPort);
        assertInstalled();
    }

    @Test
    public void installsOverTls() throws Exception {
        install(ConfigUtils.ConnectionType.TLS, "127.0.0.1", server.tlsPort);
        assertInstalled();
        // Read big-endian through DataInputStream: a certificate count, then for each certificate
        // its length and DER bytes; exactly one is expected here.
        try (DataInputStream certs = new DataInputStream(new FileInputStream(
                LoaderStatus.getFile(board, LoaderStatus.SERVER_CERTS_NAME)))) {
            assertEquals(1, certs.readInt());
            byte[] cert = new byte[certs.readInt()];
            certs.readFully(cert);
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert));
            // Shows the saved certificate is the one this server presented, by its subject name.
            assertEquals("CN=SWE sync stand-in", x509.getSubjectX500Principal().getName());
        }
    }

    @Test
    public void aServerTheDeviceDoesNotTrustIsRefused() throws Exception {
        // Without this property the default trust store applies, where the server's certificate is
        // not found, so the test expects the handshake to fail.
        System.clearProperty("javax.net.ssl.trustStore");
        install(ConfigUtils.ConnectionType.TLS, "127.0.0.1", server.tlsPort);
        assertEquals(board.getString(R.string.msg_error_default), info().getText().toString());
        assertFalse(LoaderStatus.getFile(board, LoaderStatus.APK_NAME).exists());
        assertNull(shadowOf(board).getNextStartedActivity());
        // Kept to compare after an HTTPS run against the same untrusted server: the app must not
        // replace the process-wide host name verifier.
        HostnameVerifier processWide = HttpsURLConnection.getDefaultHostnameVerifier();
        LoaderTask.start(board, ConfigUtils.ConnectionType.HTTP, "https://127.0.0.1:" + server.tlsPort + "/", 0);
        UserSteps.runScheduledJob(board);
        assertSame(processWide, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    private TextView info() {
        // The progress dialog is found by its tag; its info line is where status and error
        // messages appear.
        DialogFragment progress = (DialogFragment) board.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG_DIALOG);
        return progress.getDialog().findViewById(R.id.fr_progress_dialog_info);
    }

    @Test
    public void cancelStopsTheDownloadAndClosesTheDialog() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(folder.getRoot(), "SWE-2.0.0.0.apk"), "rw")) {
            big.setLength(1L << 30);
        }
        UserSteps.choose(board, ConfigUtils.ConnectionType.TCP);
        UserSteps.type(board, R.id.main_board_host, "127.0.0.1");
        UserSteps.type(board, R.id.main_board_port, String.valueOf(server.oldPort));
        UserSteps.install(board);
        // Started but not run to the end, so the test can act while the job is downloading.
        JobSchedulerService job = UserSteps.startScheduledJob(board);
        long end = System.currentTimeMillis() + 20000;
        // Polls for at most 20 seconds until some progress has been reported, so the dialog has a
        // percent to show.
        while (LoaderTask.getStatusData(board).progress == 0 && System.currentTimeMillis() < end)
            Thread.sleep(1);
        // Lets the main looper run the posted updates so the dialog text and percent are current.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(board.getString(R.string.fr_progress_load_apk), info().getText().toString());
        Dialog dialog = ((DialogFragment) board.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG_DIALOG)).getDialog();
        TextView percent = dialog.findViewById(R.id.fr_progress_dialog_status);
        assertTrue(percent.getText().toString().matches("\\d+%"));

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel must close the dialog at once, before the job itself has stopped.
        assertFalse(dialog.isShowing());
        UserSteps.waitFor(job);
        // Once the job ends it must be marked canceled and leave neither an APK nor an install
        // prompt.
        assertTrue(LoaderTask.getStatusData(board).canceled);
        assertFalse(LoaderStatus.getFile(board, LoaderStatus.APK_NAME).exists());
        assertNull(shadowOf(board).getNextStartedActivity());
    }

    @Test
    public void nothingListeningShowsTheConnectionErrorAndSchedulesTheJobAgain() throws Exception {
        int port;
        // Binds a free port and closes it at once, giving a port on which nothing should be
        // listening.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        install(ConfigUtils.ConnectionType.TCP, "127.0.0.1", port);
        assertEquals(board.getString(R.string.msg_error_connection_http).replace("%s", "127.0.0.1:" + port), info().getText().toString());
        // runScheduledJob took the job it ran off the queue, so exactly one pending job means the
        // failing job was scheduled again.
        assertEquals(1, board.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test
    public void anUnknownHostShowsTheHostError() throws Exception {
        // The .invalid top-level domain is reserved and never resolves, so the name lookup fails
        // before any connection.
        install(ConfigUtils.ConnectionType.TCP, "unknown.invalid", 24986);
        assertEquals(board.getString(R.string.msg_error_host_http).replace("%s", "unknown.invalid:24986"), info().getText().toString());
        assertEquals(1, board.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test
    public void resumesFromTheOffsetTheClientHolds() throws Exception {
        byte[] expected = newest.clone();
        // The first 1000 bytes stay zero in the expected file because the download must resume
        // after them instead of rewriting them.
        Arrays.fill(expected, 0, 1000, (byte) 0);
        LoaderTask.start(board, ConfigUtils.ConnectionType.TLS, "127.0.0.1", server.tlsPort);
        // Written after start but before the job runs, this is a partly downloaded file of 1000
        // bytes.
        Files.write(LoaderStatus.getFile(board, LoaderStatus.APK_NAME).toPath(), new byte[1000]);
        UserSteps.runScheduledJob(board);
        assertArrayEquals(expected, Files.readAllBytes(LoaderStatus.getFile(board, LoaderStatus.APK_NAME).toPath()));

        // The same resume is checked over HTTP; the port is part of the URL, so the port argument
        // is 0.
        LoaderTask.start(board, ConfigUtils.ConnectionType.HTTP, "http://127.0.0.1:" + server.httpPort + "/", 0);
        Files.write(LoaderStatus.getFile(board, LoaderStatus.APK_NAME).toPath(), new byte[1000]);
        UserSteps.runScheduledJob(board);
        assertArrayEquals(expected, Files.readAllBytes(LoaderStatus.getFile(board, LoaderStatus.APK_NAME).toPath()));
    }

    @Test
    public void aVersionThatIsNotOneIsReported() throws Exception {
        // "1.2.x" is not made of numbers only, so the job is expected to stop with the bad-version
        // message naming it.
        LoaderTask.start(board, ConfigUtils.ConnectionType.TLS, "127.0.0.1", server.tlsPort, "1.2.x");
        UserSteps.runScheduledJob(board);
        assertEquals(board.getString(R.string.msg_bad_version_provided_error, "1.2.x"), LoaderTask.getStatusData(board).errorMessage);
    }

    @Test
    public void installsOverHttp() throws Exception {
        // The URL carries host, port and the path /swe, so the separate port argument is 0.
        install(ConfigUtils.ConnectionType.HTTP, "http://127.0.0.1:" + server.httpPort + "/swe", 0);
        assertInstalled();
    }
}
