/*
 * Shows a non-cancelable progress dialog that either tracks an APK download run by LoaderTask or
 * first fetches a configuration by PIN through ProgressViewModel, stores it with ConfigUtils and
 * then starts that download. Progress is polled once per second through a static Handler that
 * reposts mRunnable until LoaderStatus reports Finished. On success the dialog dismisses itself
 * and opens the system package installer; on failure it shows an ErrorDialog. The fragment is
 * retained across configuration changes, and mLoadApk and mPinCode are also saved in the instance
 * state. The cancel button stops polling, cancels LoaderTask and closes the dialog.
 */
package com.brinono.ssbs.installer;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class ProgressDialogFragment extends DialogFragment {
	public static final String TAG_DIALOG = "TAG_PROGRESS_DIALOG";

	private final static String LOAD_APK = "LOAD_APK";
	private final static String PIN_CODE = "PIN_CODE";

	/**
	 * Static, so it is shared by all instances; null means no polling loop is running, which lets
	 * runSyncStatusHandler start one.
	 */
	private static Handler mSyncStatusHandler;

	/**
	 * Reads the status on every tick but touches views only while resumed, so polling continues in
	 * the background; once the state is Finished it stops reposting and clears the handler.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			LoaderStatus status = LoaderTask.getStatusData(getActivity());
			if (isResumed()) {
				updateLoadingStatus(status);
			}

			if (status.state != LoaderStatus.State.Finished) {
				mSyncStatusHandler.postDelayed(mRunnable, 1000);
			} else {
				Log.d("updateLoadingStatus", "done");
				mSyncStatusHandler = null;
			}
		}
	};

	private TextView mInfoText;
	private TextView mDownloadStatus;
	private ProgressBar mProgressBar;
	private Button mCancelBtn;
	/**
	 * True while the dialog follows a download; false while it is still fetching the configuration
	 * by PIN.
	 */
	private boolean mLoadApk;
	private String mPinCode;
	private ProgressViewModel viewModel;


	/**
	 * Starts the download at once with the given connection; a saved PIN is dropped unless the
	 * stored connection type (not the connectionType argument) is PIN.
	 */
	public static ProgressDialogFragment newInstance(@NonNull Context ctx, ConfigUtils.ConnectionType connectionType, String host, int port) {
		Log.d("ProgressDialogFragment", "newInstance(...)");
		ConfigUtils configUtils = new ConfigUtils(ctx);

		if (!configUtils.getConfigPin().isEmpty()) {
			if (configUtils.getConnType() != ConfigUtils.ConnectionType.PIN) {
				configUtils.removePin();
			}
		}

		LoaderTask.start(ctx, connectionType, host, port);
		return newInstance(true, null);
	}


	public static ProgressDialogFragment newInstance(boolean loadApk, String pin) {
		Log.d("ProgressDialogFragment", "newInstance()");
		// Clears any previous polling loop so the new dialog's runSyncStatusHandler creates its
		// own handler.
		mSyncStatusHandler = null;
		ProgressDialogFragment f = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean(LOAD_APK, loadApk);
		args.putString(PIN_CODE, pin);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("ProgressDialogFragment", "onCreate()");
		// Retaining the instance keeps fields such as viewModel and mLoadApk across rotation; the
		// saved state is preferred over the original arguments when present.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mLoadApk = savedInstanceState.getBoolean(LOAD_APK);
			mPinCode = savedInstanceState.getString(PIN_CODE);
		} else if (getArguments() != null) {
			mLoadApk = getArguments().getBoolean(LOAD_APK);
			mPinCode = getArguments().getString(PIN_CODE);
		}
	}


	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d("ProgressDialogFragment", "onCreateDialog()");
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View view = layoutInflater.inflate(R.layout.fr_progress_dialog_fragment, null);
		mProgressBar = view.findViewById(R.id.fr_progress_dialog_progress_bar);
		mInfoText = view.findViewById(R.id.fr_progress_dialog_info);
		mDownloadStatus = view.findViewById(R.id.fr_progress_dialog_status);

		// In download mode the bar is reset only on first creation so a recreated dialog keeps its
		// progress; otherwise the configuration request starts here.
		if (mLoadApk) {
			if (savedInstanceState == null) {
				mProgressBar.setProgress(0);
			}
		} else {
			mInfoText.setText(getResources().getString(R.string.fr_progress_load_config));
			getConfig();
		}

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_sync)
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false)
				.setView(view)
				.create();

		// The button's listener is replaced after show, so the dialog closes only through the
		// explicit dismiss below, after polling has been stopped and LoaderTask cancelled.
		dialog.setOnShowListener(dialogInterface -> {
			AlertDialog alertDialog = (AlertDialog) dialogInterface;
			mCancelBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			mCancelBtn.setOnClickListener(button -> {
				if (mSyncStatusHandler != null) {
					mSyncStatusHandler.removeCallbacks(mRunnable);
				}
				LoaderTask.cancel(getActivity());
				mCancelBtn.setOnClickListener(null);
				alertDialog.dismiss();
			});
		});
		return dialog;
	}

	/**
	 * Observing the same cached LiveData means a recreated dialog receives the existing result
	 * instead of fetching again; getConfigModel must run before getErrorMessage because it creates
	 * the error LiveData.
	 */
	private void getConfig() {
		viewModel = ViewModelProviders.of(this).get(ProgressViewModel.class);
		viewModel.getConfigModel(mPinCode).observe(this, config -> {
			// Once startLoad has set mLoadApk, any later delivery of the same config is ignored,
			// so the download is not started twice.
			if (!mLoadApk) {
				if (config != null && validateConfigModel(config)) {
					loadApk(config);
				} else {
					mInfoText.setTextColor(Color.RED);
					mInfoText.setText(getContext().getResources().getString(R.string.msg_server_response_error));
				}
			}
		});

		viewModel.getErrorMessage().observe(this, errorCode -> {
			mInfoText.setTextColor(Color.RED);
			String errorMessage;
			switch (errorCode) {
				case Constants.FAILURE:
					errorMessage = getString(R.string.msg_no_internet_error);
					break;
				case Constants.RESPONSE_ERROR:
					errorMessage = getString(R.string.msg_wrong_pin);
					break;
				default:
					errorMessage = "error";
			}
			mInfoText.setText(errorMessage);
		});
	}

	/**
	 * A null version from selectVersion means there is nothing to install; otherwise the server
	 * values are saved first and then read back from ConfigUtils to start the download.
	 */
	private void loadApk(ConfigModel config) {
		String newVersion = selectVersion(config.getSyncVersion());
		if (newVersion != null) {
			ConfigUtils configUtils = new ConfigUtils(requireActivity());
			updateConfiguration(config, configUtils, newVersion);
			startLoad(getContext(), configUtils.getConnType(), configUtils.getHost(),
					configUtils.getPort(), configUtils.getVersionName());
		} else {
			mInfoText.setTextColor(Color.RED);
			mInfoText.setText(getContext().getResources().getString(R.string.application_already_installed));
		}
	}

	private String selectVersion(String serverVersion) {
		boolean installed = new SWPackageManager(getContext()).isSWEAppInstalled();
		String currentVersion =  new SWPackageManager(getContext()).checkSWECurrentVersion();
		return new VersionManager().retrieveNewAppVersion(serverVersion, installed, currentVersion);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("ProgressDialogFragment", "onSaveInstanceState()");
		outState.putBoolean(LOAD_APK, mLoadApk);
		outState.putString(PIN_CODE, mPinCode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		Log.d("ProgressDialogFragment", "onResume()");
		// Width is 80% of the screen in portrait and 65% in landscape, with the height kept; a
		// 1080 px wide portrait screen gives 864 px. Polling restarts here after a pause or
		// recreation.
		super.onResume();
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int dialogHeight = getDialog().getWindow().getAttributes().height;
		double widthRatio = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.8 : 0.65;
		int dialogWidth = (int) (metrics.widthPixels * widthRatio);
		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
		if (mLoadApk) runSyncStatusHandler();
	}


	private void runLoadApk() {
		LoaderStatus status = LoaderTask.getStatusData(getActivity());
		// A status with no host means no download is known, so the dialog closes instead of
		// showing an empty address.
		if (status.host == null || status.host.length() == 0) {
			dismiss();
		} else {
			if(mCancelBtn != null)
				mCancelBtn.setText(android.R.string.cancel);
			mInfoText.setText(String.format(getResources().getString(R.string.fr_progress_load_init_http),
										getHostPortString(status)));
		}
	}

	@Override
	public void onDestroyView() {
		Log.d("ProgressDialogFragment", "onDestroyView()");
		Dialog dialog = getDialog();

		// Clearing the dismiss message keeps the teardown of the retained fragment's view from
		// dismissing the dialog during a configuration change.
		if (dialog != null && getRetainInstance())
			dialog.setDismissMessage(null);
		mCancelBtn = null;
		super.onDestroyView();
	}

	/**
	 * Creates a handler only if none exists, so repeated onResume and startLoad calls never stack
	 * polling loops; the first poll runs after one second.
	 */
	private void runSyncStatusHandler() {
		Log.d("ProgressDialogFragment", "runSyncStatusHandler("  + (mSyncStatusHandler == null) + ")");
		if (mSyncStatusHandler == null) {
			mSyncStatusHandler = new Handler();
			mSyncStatusHandler.postDelayed(mRunnable, 1000);
		}
	}

	private String getHostPortString(LoaderStatus status) {
		// HTTP shows the host alone; other types append the port, for example host "srv" and port
		// 5000 give "srv:5000".
		return (status.connType != ConfigUtils.ConnectionType.HTTP) ?  String.format("%s:%d", status.host, status.port) : status.host;
	}

	/**
	 * Known error codes map to their messages; any other code falls back to the text of the
	 * current progress step, or to the raw errorMessage for any other step.
	 */
	private String getErrorMessage(LoaderStatus status) {
		switch (status.errorCode) {
			case Connection:
				return String.format(getResources().getString(R.string.msg_error_connection_http), getHostPortString(status));
			case UnknownHost:
				return String.format(getResources().getString(R.string.msg_error_host_http), getHostPortString(status));
			case Default:
				return getResources().getString(R.string.msg_error_default);
			default:
				switch (status.progressStep) {
					case LoadAPK:
						return getResources().getString(R.string.fr_progress_load_apk);
					case LoadConfig:
						return getResources().getString(R.string.fr_progress_load_config);
					case SendRequest:
						return String.format(getResources().getString(R.string.fr_progress_load_init_http), getHostPortString(status));
				}
				return status.errorMessage;
		}
	}

	private void showErrorMessage(LoaderStatus status) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// Removing an earlier error dialog first keeps only one on screen.
		Fragment prev = getFragmentManager().findFragmentByTag(ErrorDialog.TAG_ERROR_DIALOG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		ErrorDialog dialog = new ErrorDialog();
		dialog.setText(getErrorMessage(status));
		dialog.show(ft, ErrorDialog.TAG_ERROR_DIALOG);
	}

	private void updateLoadingStatus(LoaderStatus status) {
		// The dialog closes on both outcomes; a run the user cancelled shows no error dialog.
		if (status.state == LoaderStatus.State.Finished) {
			dismiss();
			if (status.isSucceeded) {
				// Cleared before installing so a later onResume does not restart polling for a
				// finished download.
				mLoadApk = false;
				installApk();
			} else if (!status.canceled) {
				if (status.errorMessage != null) {
					Log.e("onFinish", status.errorCode.toString() + ": " + status.errorMessage);
				} else {
					Log.e("onFinish", status.errorCode.toString());
				}
				showErrorMessage(status);
				// Every finished run ends with LoaderTask.cancel, here after an error and in
				// installApk after success.
				LoaderTask.cancel(getActivity());
			}
		} else {
			if (status.canceled) {
				mInfoText.setTextColor(Color.RED);
				mInfoText.setText(
						String.format(
								getResources().getString(R.string.fr_progress_canceling),
								getHostPortString(status)));
			} else {
				if (status.errorMessage != null || status.errorCode != LoaderStatus.ErrorLoaderCode.NoError) {
					mInfoText.setTextColor(Color.RED);
					mInfoText.setText(getErrorMessage(status));
				} else {
					if (status.progressStep != null) {
						mInfoText.setTextColor(Color.BLACK);
						switch (status.progressStep) {
							case LoadAPK:
								mInfoText.setText(getResources().getString(R.string.fr_progress_load_apk));
								break;
							case LoadConfig:
								mInfoText.setText(getResources().getString(R.string.fr_progress_load_config));
								break;
							case SendRequest:
								mInfoText.setText(String.format(getResources().getString(R.string.fr_progress_load_init_http), getHostPortString(status)));
								break;
						}
					}
				}
			}
			// The fractional progress is truncated, so 57.9 shows as 57 on the bar and as "57%".
			mProgressBar.setProgress((int) status.progress);
			mDownloadStatus.setText(String.format("%1$d%%", (int) status.progress));
		}
	}

	/**
	 * Makes the file readable by other apps, wraps it in a FileProvider content URI with a read
	 * grant and asks the system to install it; if the file is missing, nothing is launched but the
	 * task is still cancelled.
	 */
	private void installApk() {
		File file = LoaderStatus.getFile(getActivity(), LoaderStatus.APK_NAME);
		if (file.exists()) {
			if (!file.setReadable(true, false)) {
				Log.w("installApk", "unable to set read permission on " + file.getAbsolutePath());
			}
			Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			Uri apkUri = FileProvider.getUriForFile(getActivity(), "com.solroren.swe.installer.fileprovider", file);
			promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			promptInstall.setData(apkUri);
			startActivity(promptInstall);
		}
		LoaderTask.cancel(getActivity());
	}

	private void updateConfiguration(ConfigModel config, ConfigUtils configUtils, String newVersion) {
		ConfigUtils.ConnectionType newType = ConfigUtils.ConnectionType.getConnectionTypeByText(
				config.getProtocol());
		configUtils.setConnType(newType);
		configUtils.setHost(config.getSyncUrl());
		configUtils.setVersion(newVersion);
		String port = config.getPort();
		// An empty port becomes "0" for HTTP or the default TCP or TLS port; a non-empty port that
		// gets here has passed the digits-only check in validateConfigModel.
		if (TextUtils.isEmpty(config.getPort())) {
			if (newType == ConfigUtils.ConnectionType.HTTP) {
				port = "0";
			} else if (newType == ConfigUtils.ConnectionType.TCP) {
				port = String.valueOf(ConfigUtils.DEFAULT_TCP_PORT);
			} else if (newType == ConfigUtils.ConnectionType.TLS) {
				port = String.valueOf(ConfigUtils.DEFAULT_TLS_PORT);
			}
		}
		configUtils.setPort(Integer.valueOf(port));
		configUtils.setLoadHistory(config.isHistory());
		configUtils.setLoadInvoices(config.isInvoices());
		configUtils.setLoadImages(config.isDownloadImages());
		configUtils.setUploadImages(config.isUploadImages());
		configUtils.setCdb(config.getCdbName());
		// Stores the PIN that produced this configuration; newInstance later drops it if the
		// connection type is no longer PIN.
		configUtils.setConfigPin(mPinCode);
	}

	/**
	 * Needs a protocol and sync URL, a protocol that maps to a connection type, and either a
	 * digits-only port or an empty port with a type other than PIN; for example, TLS with an empty
	 * port passes and gets DEFAULT_TLS_PORT.
	 */
	private boolean validateConfigModel(ConfigModel configModel) {
		return !TextUtils.isEmpty(configModel.getProtocol()) &&
				!TextUtils.isEmpty(configModel.getSyncUrl()) &&
				ConfigUtils.ConnectionType.getConnectionTypeByText(configModel.getProtocol()) != null &&
				(TextUtils.isEmpty(configModel.getPort()) ? ConfigUtils.ConnectionType.getConnectionTypeByText(
						configModel.getProtocol()) != ConfigUtils.ConnectionType.PIN : TextUtils.isDigitsOnly(configModel.getPort()));
	}

	public void startLoad(Context ctx, ConfigUtils.ConnectionType type, String host, int port, String version) {
		// Setting the flag first makes the config observer ignore further deliveries and lets
		// onResume resume polling; runLoadApk then shows the first status text before polling
		// begins.
		mLoadApk = true;
		LoaderTask.start(ctx, type, host, port, version);
		runLoadApk();
		runSyncStatusHandler();
	}

}
