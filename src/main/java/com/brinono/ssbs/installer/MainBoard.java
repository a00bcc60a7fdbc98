/*
 * Runs the installer's setup screen: the user picks a connection type in a spinner, fills in a
 * host and port or a PIN, and the install button (or Done on the keyboard) checks permissions,
 * clears earlier settings, asks for confirmation and then opens a progress dialog fragment for the
 * download. Field values are stored per connection type in ConfigUtils. saveParams writes the
 * visible fields under the current type, updateParams loads the stored values for a type, and
 * mCurrentConnectionType decides which fields are shown and checked. onCreate also registers a
 * notification channel on first launch, picks a seasonal background and replaces system typefaces
 * through reflection.
 */
package com.brinono.ssbs.installer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solroren.sw.general.DbSettingBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is its own listener for the install button, the connection-type spinner and the
 * Done action of the host and PIN fields.
 */
public class MainBoard extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {


    /**
     * Id of the channel that createNotificationChannel registers; notifications posted to this
     * channel must use the same string.
     */
    public static final String NOTIFICATIONS_CHANNEL_ID = "NOTIFICATIONS_CHANNEL_ID";
    
    /**
     * Matched in onRequestPermissionsResult, so results of other requests are ignored there.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1300;
    @SuppressWarnings("all")
    private static final String channelName = "BroadcastService";
    
    private static final int ALL_GRANT_PERMISSION_VALUE = PackageManager.PERMISSION_GRANTED +
            PackageManager.PERMISSION_GRANTED;

    /**
     * A positive value passed to Snackbar.make is a custom duration in milliseconds, here five
     * seconds.
     */
    private static final int SNACKBAR_DURATION = 5000;

    /**
     * Storage permissions are checked only on API levels up to S; see checkAndRequestPermissions.
     */
    private String[] mAppPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private static int TIME_OUT = 15 * 1000;

    private Spinner mSpinnerConnectionTypes;

    private EditText mHostEditText, mPortEditText, mPinEditText;

    /**
     * Decides which input areas are visible, which fields doInstall checks and which ConfigUtils
     * slots saveParams and updateParams use.
     */
    private ConfigUtils.ConnectionType mCurrentConnectionType;

    /**
     * Set to the current type after each spinner change and written to the saved state; on
     * restore, only whether it is non-null is checked.
     */
    private ConfigUtils.ConnectionType mPreviousConnectionType;

    private ConfigUtils mConfig;

    private View mPortArea, mHostArea, mPinArea;

    private LinearLayout mContainerLayout;

    private static final String PREVIOUS_CONN_TYPE = "previous_conn_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MainBoard", "onCreate");
        // Runs before super.onCreate, so it comes before any fragment restoring that the
        // superclass does.
        DbSettingBase.init(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main_board);
        findViewById(R.id.main_board_install).setOnClickListener(this);
        mHostEditText = this.findViewById(R.id.main_board_host);
        mPortEditText = this.findViewById(R.id.main_board_port);
        mPinEditText = this.findViewById(R.id.main_board_pin);
        mPinEditText.setOnEditorActionListener(this);
        mHostEditText.setOnEditorActionListener(this);
        mPortArea = this.findViewById(R.id.main_board_port_area);
        mHostArea = this.findViewById(R.id.main_board_host_area);
        mPinArea = this.findViewById(R.id.main_board_pin_area);
        // Must come before initField, which calls setSelection on the spinner created here.
        this.initSpinner();

        mContainerLayout = this.findViewById(R.id.container_layout_main_board);
        ImageView loginBackground = findViewById(R.id.login_background);
        loginBackground.setImageResource(getSeasonBackground());
        // Creates mConfig and reads the stored type, so it needs the edit texts found above and
        // must run before restoreInstanceState.
        this.initField();

        restoreInstanceState(savedInstanceState);

        // Each call swaps one static Typeface field for a font loaded from assets; see
        // setDefaultFont.
        setDefaultFont(this, "MONOSPACE", "fonts/Roboto-Regular.ttf"); //.ttf file has to be in the assets folder
        setDefaultFont(this, "SERIF", "fonts/RobotoCondensed-Light.ttf");
        setDefaultFont(this, "SANS_SERIF", "fonts/RobotoCondensed-Regular.ttf");


        LoaderStatus status = LoaderTask.getStatusData(this);
        // && binds tighter than ||, so the non-empty host check applies to both alternatives; for
        // example, state Finished, not canceled and host "srv" passes even when no loader task is
        // running.
        if (status.host != null && !status.host.isEmpty() &&
                (LoaderTask.isInProgress(this) && status.state == LoaderStatus.State.InProgress ||
                        status.state == LoaderStatus.State.Finished && !status.canceled ))
        {
            // With isReLoad true, showProgressDialog only logs and builds no new fragment.
            showProgressDialog(true);
        }

        // Runs only on a fresh start, not when the activity is recreated with saved state.
        if (savedInstanceState == null) {
            registerNotificationChannels();
        }

        // The notice appears once per fresh start; its button has no listener and only dismisses
        // it.
        if (savedInstanceState == null) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.msg_install_packages)
                    .setPositiveButton(android.R.string.yes, null)
                    .show();
        }

    }

    private void registerNotificationChannels() {
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // IMPORTANCE_NONE gives the channel the lowest importance, so its notifications are not
        // shown to the user.
        NotificationChannel chan = new NotificationChannel(NOTIFICATIONS_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        // Only the presence of the saved type matters; updateParams then reloads the fields for
        // mCurrentConnectionType, which initField already read from mConfig.
        if (savedInstanceState != null) {
            mPreviousConnectionType = (ConfigUtils.ConnectionType) savedInstanceState.getSerializable(PREVIOUS_CONN_TYPE);
            if (mPreviousConnectionType != null) {
                updateParams();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saveParams stores what is typed in the fields under the current type, so initField reads
        // those values back when the activity is recreated.
        outState.putSerializable(PREVIOUS_CONN_TYPE, mPreviousConnectionType);
        saveParams();
    }

    private void initSpinner() {
        this.mSpinnerConnectionTypes = findViewById(R.id.main_board_connection_types);
        final int spinnerItemStyle = android.R.layout.simple_list_item_1;
        // Positions follow the enum's declaration order, and initField selects by getId(), so each
        // type's id must equal its position in values().
        this.mSpinnerConnectionTypes.setAdapter(new ConnectionTypeAdapter(this, spinnerItemStyle, ConfigUtils.ConnectionType.values()));
        this.mSpinnerConnectionTypes.setOnItemSelectedListener(this);
    }

    private void hideKeyboard(View anyView) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any view attached to the window supplies the token the keyboard is hidden from.
            imm.hideSoftInputFromWindow(anyView.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        // When a request has to be made, this returns false. startInstall then runs later from
        // onRequestPermissionsResult, and that path does not call removePreviousSettings.
        if (checkAndRequestPermissions()) {
            removePreviousSettings();
            startInstall();
        }
    }
    private void removePreviousSettings() {
        // Uses a separate ConfigUtils instance. Clearing the stored PIN does not affect doInstall,
        // which reads the PIN from its field.
        ConfigUtils cu = new ConfigUtils(this);
        cu.setConfigPin("");
        cu.setCdb("");
        cu.setLoadImages(false);
        cu.setLoadHistory(false);
        cu.setUploadImages(false);
        cu.setLoadInvoices(false);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            int deniedCount = 0;
            // Counts every denial. The first denial for which no rationale should be shown (the
            // user chose not to be asked again) shows a snackbar linking to the app's settings
            // page and stops the loop.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (!this.shouldShowRequestPermissionRationale(permissions[i])) {
                        initPermissionsSnackBar()
                                .setAction(R.string.label_permission_go_to_settings, view -> startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getPackageName()))))
                                .show();

                        deniedCount++;
                        break;
                    } else {
                        deniedCount++;
                    }
                }
            }

            // For example, results [GRANTED, DENIED] with a rationale still allowed give
            // deniedCount 1, so nothing is shown and no install starts until the user taps install
            // again.
            if (deniedCount == 0) {
                startInstall();
            }
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the host and PIN fields have this listener. Done hides the keyboard and clicks the
        // install button, which runs the whole permission and install path. Other actions return
        // false, so the default handling goes on.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(mPinEditText);
            (MainBoard.this.findViewById(R.id.main_board_install)).performClick();
            return true;
        }
        return false;
    }

    private Snackbar initPermissionsSnackBar() {
        // The snackbar is anchored to the main container, its text is coloured with the brand
        // colour and it may wrap to three lines.
        Snackbar snackbar = Snackbar.make(mContainerLayout, R.string.snack_bar_permission, SNACKBAR_DURATION);
        View snackbarView = snackbar.getView();
        TextView textView = snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color._color_brand));
        textView.setMaxLines(3);
        return snackbar;
    }

    private void startInstall() {
        new AlertDialog.Builder(this)
            .setMessage(R.string.msg_install_packages_confirm)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.yes, (d, w) -> {
                // Without permission to install unknown apps, the user is sent to the system
                // settings page instead. doInstall does not run then, so install must be tapped
                // again after permission is granted.
                if (!getPackageManager().canRequestPackageInstalls())
                {
                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
                } else
                    doInstall();
                }
            )
            .show();
    }

    private void doInstall() {
        // error stays false only when the needed fields are filled; it blocks the config writes
        // below.
        boolean error = false;
        String host = "";

        if (mCurrentConnectionType == ConfigUtils.ConnectionType.PIN) {
            String pin = mPinEditText.getText().toString();

            // An empty PIN only marks the field. A non-empty PIN goes straight to the dialog and
            // is not written to mConfig here.
            if (TextUtils.isEmpty(pin)) {
                error = true;
                setError(mPinEditText);
            } else {
                // Any dialog already shown under the same tag is removed in the same transaction,
                // so at most one progress fragment stays. The back-stack entry lets the swap be
                // undone.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG_DIALOG);
                if (fragment != null) {
                    fragmentTransaction.remove(fragment);
                }

                fragmentTransaction.addToBackStack(null);
                ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(false, pin);
                progressDialogFragment.setCancelable(false);
                progressDialogFragment.show(fragmentTransaction, ProgressDialogFragment.TAG_DIALOG);
            }
        } else {
            host = mHostEditText.getText().toString();
            String portStr = mPortEditText.getText().toString();
            // The port is only checked when the host is filled. An empty port fails for TCP and
            // TLS, but for HTTP it becomes "0"; for example, HTTP with host "srv" and no port
            // stores port 0.
            if (TextUtils.isEmpty(host)) { //check empty host
                error = true;
                setError(mHostEditText);
            } else if (TextUtils.isEmpty(portStr)) {
                if (mCurrentConnectionType != ConfigUtils.ConnectionType.HTTP) {
                    error = true;
                    setError(mPortEditText);
                } else {
                    portStr = "0";
                }
            }
            if (!error) {
                mConfig.setHost(host);
                // A port that is not a valid int makes parseInt throw NumberFormatException here.
                mConfig.setPort(Integer.parseInt(portStr));
                mConfig.setConnType(mCurrentConnectionType);

                // Must come after the three setters, because showProgressDialog reads the type,
                // host and port back from mConfig.
                showProgressDialog(false);
            }
        }
    }


    private boolean checkAndRequestPermissions() {
        final List<String> listPermissionsNeeded = new ArrayList<>();

        // Storage permissions are asked for only up to API level S. POST_NOTIFICATIONS is added
        // from TIRAMISU on, so on API 33 only the notification permission can be requested.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.S) {
            for (String permission : mAppPermissions) {
                // block permissions, if already granted
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(permission);
                }
            }
        }

        // android 13 need POST_NOTIFICATIONS
        final int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= android.os.Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Only the missing permissions are requested. The result arrives later in
        // onRequestPermissionsResult, so false here means "wait".
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    PERMISSIONS_REQUEST_CODE);
            return false;
        }
        return true;
    }

    private void initField() {
        this.mConfig = new ConfigUtils(this);
        // Both fields start from the stored type, so the first spinner callback saves the fields
        // under the same type it loaded them for.
        this.mPreviousConnectionType = mConfig.getSelectedConnType();
        this.mCurrentConnectionType = mConfig.getSelectedConnType();
        this.updateParams(); // the selection's first callback saves the fields: they show what is stored
        // The selection fires onItemSelected, which also sets which input areas are visible for
        // this type.
        this.mSpinnerConnectionTypes.setSelection(this.mCurrentConnectionType.getId());

    }

    private void updatePortVisibility() {
        // HTTP shows only the host, PIN shows only the PIN, and every other type (TCP, TLS) shows
        // host and port.
        if(mCurrentConnectionType == ConfigUtils.ConnectionType.HTTP){
            this.mPortArea.setVisibility(View.GONE);
            this.mPinArea.setVisibility(View.GONE);

            this.mHostArea.setVisibility(View.VISIBLE);
        } else if(mCurrentConnectionType == ConfigUtils.ConnectionType.PIN){
            this.mPinArea.setVisibility(View.VISIBLE);

            this.mPortArea.setVisibility(View.GONE);
            this.mHostArea.setVisibility(View.GONE);
        }
        else{
            this.mPortArea.setVisibility(View.VISIBLE);
            this.mHostArea.setVisibility(View.VISIBLE);

            this.mPinArea.setVisibility(View.GONE);
        }
    }

    private void setError(EditText editText) {
        editText.requestFocus();
        // Focus moves to the faulty field before its error is shown.
        editText.setError(getResources().getString(R.string.main_board_error));
        // After three seconds the errors of all three fields are cleared, not only the one set
        // here.
        new Handler().postDelayed(() -> {
            mHostEditText.setError(null);
            mPortEditText.setError(null);
            mPinEditText.setError(null);
        }, 3000);
    }

    private void showProgressDialog(boolean isReLoad){
        Log.d("MainBoard", "showProgressDialog(" + isReLoad +")");
        // Only the non-reload path builds a new fragment. It uses the type, host and port that
        // doInstall has just written to mConfig.
        if (!isReLoad) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG_DIALOG);
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
            }

            fragmentTransaction.addToBackStack(null);
            ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(this, this.mConfig.getConnType(),
                    this.mConfig.getHost(), this.mConfig.getPort());
            progressDialogFragment.setCancelable(false);
            progressDialogFragment.show(fragmentTransaction, ProgressDialogFragment.TAG_DIALOG);
        }

    }

    private void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        // createFromAsset throws a runtime exception when the asset path does not exist.
        final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        // replaces the static system typeface field through reflection
        try {
            // The field name picks a public static Typeface constant such as SERIF. Code that
            // reads that constant afterwards gets the asset font; a missing or inaccessible field
            // is only logged.
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, regular);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(parent.getId() == R.id.main_board_connection_types) {
            // The order matters: the fields are first saved under the old type, then the type
            // changes, then the new type's values are loaded. For example, TCP to HTTP saves host
            // and TCP port, then fills the host field with the HTTP host. The port field keeps its
            // old text but is hidden.
            saveParams();
            mCurrentConnectionType = (ConfigUtils.ConnectionType) mSpinnerConnectionTypes.getAdapter().getItem(position);
            updatePortVisibility();
            updateParams();
            mPreviousConnectionType = mCurrentConnectionType;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void updateParams() {
        // HTTP and PIN set only their own field; the other fields keep their text.
        switch (mCurrentConnectionType) {
            case TCP:
                mHostEditText.setText(mConfig.getSimpleHost());
                mPortEditText.setText(String.valueOf(mConfig.getTCPPort()));
                break;
            case TLS:
                mHostEditText.setText(mConfig.getSimpleHost());
                mPortEditText.setText(String.valueOf(mConfig.getTLSPort()));
                break;
            case HTTP:
                mHostEditText.setText(mConfig.getHttpHost());
                break;

            case PIN:
                mPinEditText.setText(mConfig.getConfigPin());
                break;

            default:
                break;
        }
    }

    private void saveParams() {
        switch (mCurrentConnectionType) {
            // TCP and TLS share one stored host but keep separate ports. A port is stored only
            // when its field is non-empty.
            case TCP: {
                mConfig.setSimpleHost(mHostEditText.getText().toString());
                Integer port = getPort();
                if (port != null) {
                    mConfig.setTCPPort(port);
                }
                break;
            }
            case HTTP:
                mConfig.setHttpHost(mHostEditText.getText().toString());
                break;

            case TLS: {
                mConfig.setSimpleHost(mHostEditText.getText().toString());
                Integer port = getPort();
                if (port != null) {
                    mConfig.setTLSPort(port);
                }
                break;
            }
            case PIN:
                mConfig.setConfigPin(mPinEditText.getText().toString());
                break;
            default:
                break;
        }
    }

    private Integer getPort() {
        String portStr = mPortEditText.getText().toString();
        // An empty field gives null, so callers can skip storing the port. Text that is not a
        // number makes Integer.valueOf throw NumberFormatException.
        return TextUtils.isEmpty(portStr) ? null : Integer.valueOf(portStr);
    }

    public int getSeasonBackground(){
        Calendar c = Calendar.getInstance();
        int season;
        // Calendar.MONTH is zero-based, so +1 gives 1 to 12; for example, March is 2, becomes 3
        // and gives spring.
        switch (c.get(Calendar.MONTH)+1) {
            case 3: case 4: case 5: season = R.drawable._superimage_spring; break;
            case 6: case 7: case 8: season = R.drawable._superimage_summer; break;
            case 9: case 10: case 11: season = R.drawable._superimage_autumn; break;
            case 12: case 1: case 2: season = R.drawable._superimage_winter; break;
            default:
                season = R.drawable._superimage_winter;
        }
        return season;
    }

    /**
     * Lists every connection type, and its dropdown rows can wrap to more than one line.
     */
    private static class ConnectionTypeAdapter extends ArrayAdapter<ConfigUtils.ConnectionType> {
        public ConnectionTypeAdapter(Context context, int resource, ConfigUtils.ConnectionType[] values) {
            super(context, resource, values);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Single-line mode is turned off only when a row is inflated, so reused rows keep that
            // setting.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item,
                        parent, false);
                TextView primaryTextView = convertView.findViewById(android.R.id.text1);
                primaryTextView.setSingleLine(false);
            }
            TextView primaryTextView = convertView.findViewById(android.R.id.text1);

            ConfigUtils.ConnectionType item = this.getItem(position);
            primaryTextView.setText(item.name());

            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            // WRAP_CONTENT lets a wrapped multi-line label grow the row height.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            convertView.setLayoutParams(layoutParams);

            // The superclass reuses the prepared convertView and writes the item's toString() into
            // text1 again.
            return super.getDropDownView(position, convertView, parent);
        }

        @SuppressWarnings("all")
        public int getPosition(String name) {
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).name().equals(name)) {
                    return i;
                }
            }

            return 0;
        }
    }


}
