package com.brinono.ssbs.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * Field visibility per connection type, keeping settings across restarts, and the permission and
 * confirmation dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainBoardTest {
    private MainBoard board;

    @Before
    public void newProcess() {
        UserSteps.newProcess();
    }

    /**
     * Shows "[text]" for each of host, port and pin whose area is visible, or "-" when hidden. For
     * example, "[][24986]-" means an empty host, port 24986 and no pin field.
     */
    private String shown() {
        StringBuilder s = new StringBuilder();
        int[][] fields = {{R.id.main_board_host_area, R.id.main_board_host}, {R.id.main_board_port_area, R.id.main_board_port},
                {R.id.main_board_pin_area, R.id.main_board_pin}};
        for (int[] field : fields) {
            if (board.findViewById(field[0]).getVisibility() == View.VISIBLE)
                s.append('[').append(((EditText) board.findViewById(field[1])).getText()).append(']');
            else
                s.append('-');
        }
        return s.toString();
    }

    private void type(int field, String text) {
        ((EditText) board.findViewById(field)).setText(text);
    }

    @Test
    public void opensWithTheInfoDialogAndShowsTheFieldsOfEachConnectionType() {
        board = Robolectric.buildActivity(MainBoard.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(board.getString(R.string.msg_install_packages),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Spinner types = board.findViewById(R.id.main_board_connection_types);
        // One entry per ConnectionType: TCP, TLS, HTTP and PIN.
        assertEquals(4, types.getCount());

        // Before any choice only the empty PIN field is shown.
        assertEquals("--[]", shown());
        UserSteps.choose(board, ConfigUtils.ConnectionType.TCP);
        assertEquals("[][24986]-", shown());
        type(R.id.main_board_host, "sync.local");
        UserSteps.choose(board, ConfigUtils.ConnectionType.TLS);
        // The host typed under TCP carries over to TLS, while the port switches to TLS's own
        // default of 50050.
        assertEquals("[sync.local][50050]-", shown());
        UserSteps.choose(board, ConfigUtils.ConnectionType.HTTP);
        // HTTP shows its own host value and no port. Its URL and the PIN survive switching back
        // and forth.
        assertEquals("[]--", shown());
        type(R.id.main_board_host, "http://sync.local/swe");
        UserSteps.choose(board, ConfigUtils.ConnectionType.PIN);
        type(R.id.main_board_pin, "1234");
        UserSteps.choose(board, ConfigUtils.ConnectionType.HTTP);
        assertEquals("[http://sync.local/swe]--", shown());
        UserSteps.choose(board, ConfigUtils.ConnectionType.PIN);
        assertEquals("--[1234]", shown());
    }

    @Test
    public void installWithAnEmptyHostShowsTheFieldsErrorAndStartsNothing() {
        board = UserSteps.open();
        UserSteps.choose(board, ConfigUtils.ConnectionType.TCP);
        UserSteps.install(board);
        // An empty host marks the field with an error, leaves the loader NotStarted and opens no
        // progress dialog.
        assertEquals(board.getString(R.string.main_board_error), ((EditText) board.findViewById(R.id.main_board_host)).getError());
        assertEquals(LoaderStatus.State.NotStarted, LoaderTask.getStatusData(board).state);
        assertNull(board.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG_DIALOG));
    }

    @Test
    public void theStoredSettingsOfTheSelectedTypeOutliveANewStart() {
        // Stored before the activity exists, as a previous run would have done.
        new ConfigUtils(RuntimeEnvironment.getApplication()).setConfigPin("1234");
        board = UserSteps.open();
        assertEquals("--[1234]", shown());
        assertEquals("1234", new ConfigUtils(board).getConfigPin());
    }

    @Test
    public void aPermissionDeniedForGoodStartsNothing() {
        board = UserSteps.open();
        // Nothing is granted yet, so the click asks for permissions.
        board.findViewById(R.id.main_board_install).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(board).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        board.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // After a denial the opening info dialog is shown again and no install starts.
        assertEquals(board.getString(R.string.msg_install_packages),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withThePermissionsGrantedInstallAsksNoneAndClearsThePreviousSettings() {
        board = UserSteps.open();
        // With notifications already granted, the click goes straight to confirmation.
        shadowOf(board.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new ConfigUtils(board).setCdb("Main");
        board.findViewById(R.id.main_board_install).performClick();
        assertNull(shadowOf(board).getLastRequestedPermission());
        assertEquals(board.getString(R.string.msg_install_packages_confirm),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Pressing install clears the stored cdb from an earlier configuration.
        assertEquals("", new ConfigUtils(board).getCdb());
    }
}
