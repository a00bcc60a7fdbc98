/*
 * Downloads the installer APK and device data from a sync server in one socket session. It
 * connects, asks for an install with a new Version, then either saves the streamed APK or deletes
 * any earlier copy when the server answers Done. It then requests device data and writes it to a
 * file when it is not empty. The step and progress go to the listener, and each exit path calls
 * onFinish, with an error code chosen by the exception type. The finally block sends Close and
 * shuts the socket.
 */
package com.brinono.ssbs.installer;

import android.text.TextUtils;

import com.solroren.swe.sync.exceptions.SyncException;
import com.solroren.swe.sync.transport.Msg;
import com.solroren.swe.sync.transport.enums.MessageType;
import com.solroren.swe.sync.transport.enums.RequestType;
import com.solroren.swe.sync.utils.BinaryReader;
import com.solroren.swe.sync.utils.BinaryWriter;
import com.solroren.swe.sync.utils.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * The old sync protocol: messages over a plain socket, with no handshake.
 */
public class OldSyncClient extends SyncClientBase {
	/**
	 * Connect timeout in milliseconds (20 s). It covers only the connect call; no read timeout is
	 * set here, so a silent server can block readId.
	 */
	private static final int TIMEOUT = 20000;

	private Socket mSocket;
	private BinaryReader mReader;
	private BinaryWriter mWriter;

	public OldSyncClient(String host, int port, String destDir, LoaderTask listener) {
		super(host, port, destDir, listener);
	}

	@Override
	public boolean startDownloading() {
		boolean isInstall = false;
		try {
			mListener.onStepChanged(LoaderStatus.ProgressStep.SendRequest);
			mListener.onProgress(0);
			mSocket = new Socket();
			// A refused connection throws ConnectException and an unresolvable host throws
			// UnknownHostException. Each maps to its own error code below.
			mSocket.connect(new InetSocketAddress(mHost, mPort), TIMEOUT);
			mReader = new BinaryReader(new BufferedInputStream(mSocket.getInputStream()));
			mWriter = new BinaryWriter(new BufferedOutputStream(mSocket.getOutputStream()));

			mListener.onStepChanged(LoaderStatus.ProgressStep.LoadAPK);
			mListener.onProgress(0);
			Msg.NewRequest.writeTo(mWriter, RequestType.InstallRequest);
			Msg.InstallVersion.writeTo(mWriter, new Version());
			// Both messages sit in the BufferedOutputStream until this flush; without it the
			// server never sees the request and readId waits forever.
			mWriter.flush();
			File apk = new File(mDestDir, LoaderStatus.APK_NAME);
			// Done means the server sends no file, so an APK left from an earlier run is deleted
			// rather than installed.
			if (readId(MessageType.InstallFile, MessageType.Done) == MessageType.InstallFile) {
				new Msg.InstallFile(apk, mListener).readFrom(mReader);
			} else {
				apk.delete();
			}
			mListener.onProgress(100);

			mListener.onStepChanged(LoaderStatus.ProgressStep.LoadConfig);
			mListener.onProgress(0);
			Msg.NewRequest.writeTo(mWriter, RequestType.GetDeviceData);
			mWriter.flush();
			// Any other id throws SyncException, which falls to the generic catch and gives
			// ErrorLoaderCode.Default.
			readId(MessageType.DeviceData);
			Msg.DeviceData deviceData = new Msg.DeviceData();
			deviceData.readFrom(mReader);
			if (!TextUtils.isEmpty(deviceData.mData)) {
				try (FileOutputStream os = new FileOutputStream(new File(mDestDir, LoaderStatus.DEVDATA_NAME))) {
					os.write(deviceData.mData.getBytes());
				}
			}
			mListener.onProgress(100);

			// A canceled run still reaches onFinish with NoError, but with false, so nothing is
			// installed.
			isInstall = !mListener.isCanceled();
			mListener.onFinish(isInstall, null, LoaderStatus.ErrorLoaderCode.NoError);
		} catch (ConnectException e) {
			mListener.onFinish(false, e.getMessage(), LoaderStatus.ErrorLoaderCode.Connection);
		} catch (UnknownHostException e) {
			mListener.onFinish(false, e.getMessage(), LoaderStatus.ErrorLoaderCode.UnknownHost);
		} catch (Exception e) {
			e.printStackTrace();
			mListener.onFinish(false, e.getMessage(), LoaderStatus.ErrorLoaderCode.Default);
		} finally {
			// Runs after onFinish, so the listener hears the result before the socket is closed.
			close();
		}
		return isInstall;
	}

	/**
	 * Reads the next message id, which must be one of those expected; an Error message is thrown.
	 */
	private MessageType readId(MessageType... expected) throws IOException, SyncException {
		// fromId gives null for an id with no constant. Null is never in expected, so that case is
		// reported as an unexpected message.
		MessageType id = MessageType.fromId(mReader.readShort());
		if (id == MessageType.Error) {
			Msg.Error error = new Msg.Error();
			error.readFrom(mReader);
			throw new SyncException(error.code, error.message);
		}
		if (!Arrays.asList(expected).contains(id)) {
			// Only expected[0] is named as the wanted id, even when several were allowed.
			Msg.Error error = Msg.Error.getUnexpectedMessage(id, expected[0]);
			throw new SyncException(error.code, error.message);
		}
		return id;
	}

	private void close() {
		try {
			if (mWriter != null) {
				// Close is sent even after a failure, once the writer exists. A write error here
				// is only printed, so the socket is still closed below.
				Msg.Close.writeTo(mWriter);
				mWriter.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
