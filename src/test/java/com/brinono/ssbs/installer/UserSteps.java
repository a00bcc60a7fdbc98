/*
 * Drives MainBoard under Robolectric as a user would, and does for the tests what Android would do
 * outside the app: resetting static state between tests, trusting the test server's certificate,
 * granting permissions and install rights, and starting and waiting for the scheduled job. Calls
 * go in the order open, choose, type, install, then runScheduledJob, or startScheduledJob followed
 * by waitFor.
 */
package com.brinono.ssbs.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.Spinner;

import com.solroren.sw.general.networking.JobSchedulerService;
import com.solroren.sw.general.networking.TaskScheduler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import standin.SyncServer;

/** What a user does on MainBoard, for the tests. */
class UserSteps {
    /** A new app process: no task scheduler or loader task kept from before. */
    static void newProcess() {
        // Static fields outlive a test in the same JVM; clearing them makes the next MainBoard
        // build its scheduler and loader task anew.
        ReflectionHelpers.setStaticField(TaskScheduler.class, "self", null);
        ReflectionHelpers.setStaticField(LoaderTask.class, "task", null);
        // A new empty map drops FileProvider's cached path settings, which would otherwise belong
        // to an earlier test's application.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** The device trusts the stand-in's certificate, as it would a server's with a certificate from a known authority. */
    static void trust(SyncServer server, File folder) throws Exception {
        // A PKCS12 store holding only the server's certificate, written to a file so the JVM trust
        // store properties can name it.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", server.certificate);
        File store = new File(folder, "trusted.p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            trusted.store(out, "changeit".toCharArray());
        }
        // These system properties make the JVM's default trust manager use this store in place of
        // its built-in one.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    static MainBoard open() {
        MainBoard board = Robolectric.buildActivity(MainBoard.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Confirms the dialog shown when the board opens, so the form can be used.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return board;
    }

    static void choose(MainBoard board, ConfigUtils.ConnectionType type) {
        ((Spinner) board.findViewById(R.id.main_board_connection_types)).setSelection(type.getId());
        ShadowLooper.idleMainLooper();
    }

    static void type(MainBoard board, int field, String text) {
        ((EditText) board.findViewById(field)).setText(text);
    }

    /** Presses Install, grants the permissions asked for, confirms and allows installs from this source. */
    static void install(MainBoard board) {
        ShadowActivity.PermissionsRequest asked = shadowOf(board).getLastRequestedPermission();
        board.findViewById(R.id.main_board_install).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(board).getLastRequestedPermission();
        // A new request object means the click asked for permissions; the permission screen intent
        // is then consumed and the result fed back as all granted.
        if (request != asked) {
            shadowOf(board).getNextStartedActivity(); // Android's permission screen
            shadowOf(board).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            board.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Allows installs from this source, then confirms the dialog the Install click opened.
        shadowOf(board.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Does what Android does for the job the app scheduled: takes it off the
     * queue and starts JobSchedulerService for it.
     */
    static JobSchedulerService startScheduledJob(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        // Cancelled so that afterwards the pending list holds only jobs the app schedules again,
        // which the error tests count.
        scheduler.cancel(job.getId());
        JobSchedulerService service = Robolectric.setupService(JobSchedulerService.class);
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        return service;
    }

    /** The screen goes on while the job runs, and a second after it has finished. */
    static void waitFor(JobSchedulerService service) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        // Polls for up to 60 seconds, advancing the main looper 100 ms each time so what the job
        // posts to the UI gets run.
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // One more second lets updates posted at the very end reach the screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void runScheduledJob(Context context) throws InterruptedException {
        waitFor(startScheduledJob(context));
    }
}
