/*
 * Runs the app under Robolectric by launching whatever activity the manifest's launch intent
 * names. It then idles the main looper and prints a text snapshot: the application class, the
 * activity and its title, the spinner options and selection, each field's visibility and text, and
 * the latest alert dialog if it is showing. Nothing is asserted, so the run fails only when
 * launching or a lookup throws.
 */
package com.brinono.ssbs.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would, with Robolectric as its host: the manifest's
 * application (LoaderApplication), then its launcher activity, and prints what
 * the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared; the next
        // line would then fail with a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, postCreate, resume and visible in one
        // call.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs tasks queued on the main thread during startup, so their effects appear in the
        // printout.
        ShadowLooper.idleMainLooper();

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
        Spinner types = screen.findViewById(R.id.main_board_connection_types);
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < types.getCount(); i++) {
            offered.append(i > 0 ? ", " : "").append(types.getItemAtPosition(i));
        }
        System.out.println("Connection types: " + offered + " (selected: " + types.getSelectedItem() + ")");
        print(screen, "Host", R.id.main_board_host_area, R.id.main_board_host);
        print(screen, "Port", R.id.main_board_port_area, R.id.main_board_port);
        print(screen, "PIN", R.id.main_board_pin_area, R.id.main_board_pin);
        // Gives the most recent dialog created in this run, which may already be dismissed, hence
        // the isShowing check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top: \"" + shadowOf(dialog).getMessage() + "\" ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }

    private static void print(Activity screen, String label, int area, int field) {
        // Visibility is read from the enclosing area, and the field's text is read only when that
        // area is visible. The cast assumes the field is an EditText.
        boolean visible = screen.findViewById(area).getVisibility() == View.VISIBLE;
        System.out.println(label + " field: " + (visible
                ? "visible, \"" + ((EditText) screen.findViewById(field)).getText() + "\"" : "hidden"));
    }
}
