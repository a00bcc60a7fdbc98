package com.brinono.ssbs.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** What a user does on MainBoard, for the tests. */
class UserSteps {
    static MainBoard open() {
        MainBoard board = Robolectric.buildActivity(MainBoard.class).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return board;
    }

    static void choose(MainBoard board, ConfigUtils.ConnectionType type) {
        ((Spinner) board.findViewById(R.id.main_board_connection_types)).setSelection(type.getId());
        ShadowLooper.idleMainLooper();
    }

    /** Presses Install, grants the permissions asked for, confirms and allows installs from this source. */
    static void install(MainBoard board) {
        board.findViewById(R.id.main_board_install).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(board).getLastRequestedPermission();
        shadowOf(board).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        board.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        shadowOf(board.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
