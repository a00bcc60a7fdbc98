/*
 * Shows an alert dialog with a warning icon, a message in a custom layout, and one button that
 * dismisses it. The message must be set with setText before the dialog is shown. It is kept across
 * recreation through the saved instance state. On each resume the width is set to a fraction of
 * the screen width, and the height is left as it is.
 */
package com.brinono.ssbs.installer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ErrorDialog extends DialogFragment {

    /**
     * Public so that callers can use it as the fragment tag when they show or look up this dialog.
     */
    public final static String TAG_ERROR_DIALOG = "TAG_ERROR_DIALOG";
    private final static String TAG_ERROR_MESSAGE = "TAG_ERROR_MESSAGE";

    private String mMessage;

    /**
     * The framework recreates the fragment through this no-argument constructor, which loses
     * mMessage. That is why the message is saved to the Bundle.
     */
    public ErrorDialog(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The message is restored before super.onCreate, so it is already set when onCreateDialog
        // builds the view.
        if (savedInstanceState != null) {
            mMessage = savedInstanceState.getString(TAG_ERROR_MESSAGE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(TAG_ERROR_MESSAGE, mMessage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with a null parent because the AlertDialog hosts it through
        // setView.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fr_error_dialog, null, false);

        ((TextView)view.findViewById(R.id.fg_error_dialog_text_view)).setText(mMessage);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_sync)
                .setView(view)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                            dismiss();
                    }
                });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Only the width is changed; the window keeps its current height value.
        int dialogHeight = getDialog().getWindow().getAttributes().height;
        int dialogWidth =
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)? (int) (metrics.widthPixels * 0.8): (int) (metrics.widthPixels * 0.65);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    public void setText(String message) {
        mMessage = message;
    }
}
