/*
 * Implements the sync client over a TLS byte stream (TransportStream) that stays open between
 * calls. connect opens the stream and runs a string handshake. The handshake sends the app version
 * and, when configured, the stored password, and it may save a replacement password the server
 * sends back. Each request then writes a NewRequest header with its RequestType and the request
 * body, flushes, and reads typed replies through readId and readMessage. Those two consume server
 * Error messages and turn them into SyncException. All exchanges run in sequence on the single
 * mSsl stream, which cancel and close drop.
 */
package com.solroren.swe.sync.transport;

import android.content.Context;
import android.util.Log;

import com.solroren.swe.sync.client.ClientIdentity;
import com.solroren.swe.sync.client.QueueSyncTrustManager;
import com.solroren.swe.sync.exceptions.ErrorCode;
import com.solroren.swe.sync.exceptions.SyncException;
import com.solroren.swe.sync.transport.enums.MessageType;
import com.solroren.swe.sync.transport.enums.RequestType;
import com.solroren.swe.sync.transport.enums.ServerTaskName;
import com.solroren.swe.sync.transport.enums.ServerTaskStatus;
import com.solroren.swe.sync.utils.BinaryReader;
import com.solroren.swe.sync.utils.BinaryWriter;
import com.solroren.swe.sync.utils.IProgressListener;
import com.solroren.swe.sync.utils.SLClient;
import com.solroren.swe.sync.utils.Version;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

public class SyncClientTCP extends SyncClient {
    private static final String LOG_TAG = "SyncClientTCP";
    /**
     * Null before connect and after cancel or close; every request method dereferences it.
     */
    private TransportStream mSsl;
    private QueueSyncTrustManager mTrustManager;
    /**
     * Set from the handshake in connect and null until then.
     */
    private Version serverVersion;

    public SyncClientTCP(Context context, SyncParams syncParams) {
        super(context, syncParams);
        SLClient.init(context);
    }

    @Override
    public long getSent() {
        return mSsl.getSent();
    }

    @Override
    public long getLoaded() {
        return mSsl.getLoaded();
    }

    @Override
    public void connect() throws Exception {
        // The server's final handshake word differs only in case: "Ready" means authenticated,
        // "ready" means more authentication is needed.
        final String authOk = "Ready";
        final String authRequired = "ready";
        final String cid = "CID";
        BinaryReader sr;
        BinaryWriter sw;
        String line;

        try {
            mTrustManager = new QueueSyncTrustManager(this, mSyncParams.mSecurityProvider);
            mSsl = new TransportStream(new TrustManager[]{ mTrustManager });
            int port = mSyncParams.mServerParams.addr.getPort();
            // A port of 0 or less, or of 65535 and above, is replaced by DEFAULT_PORT 50050.
            if (port <= 0 || port >= 65535) {
                port = DEFAULT_PORT;
            }
            mSsl.init(mSyncParams.mServerParams.addr.getHost(), port,
                    mSyncParams.mServerParams.timeout);
            sr = mSsl.getReader();
            sw = mSsl.getWriter();

            // Send client version
            sw.writeString(mSyncParams.mAppVersion.toString());

            if (!mSyncParams.mUsePasswordAuthentication) {
                // No password
                sw.writeString("");
                sw.flush();


                String serverVer = sr.readString();

                serverVersion = new Version(serverVer);

                sr.readString();

                return;
            }
            String dbName = mSyncParams.mDbName;

            // Send password
            sw.write(mSyncParams.mSecurityProvider.getPassword(dbName));
            sw.flush();

            // Read server version
            String serverVer = sr.readString();

            serverVersion = new Version(serverVer);

            line = sr.readString();
            // The server may first send "CID" followed by a ClientIdentity body. Its data replaces
            // the stored password for this database, and the status word follows it.
            if (line.equals(cid)) {
                Log.d(LOG_TAG, "New password received");
                // Save new password
                ClientIdentity cid2 = ClientIdentity.loadBody(sr);
                byte[] pwd = cid2.getData();
                mSyncParams.mSecurityProvider.savePassword(dbName, pwd);
                line = sr.readString();
            }

            switch (line) {
                case authRequired:
                    Log.d(LOG_TAG, "Additional authentication required");
                    throw createSyncException(ErrorCode.AuthenticationRequired, null);
                case authOk:
                    Log.d(LOG_TAG, "Authentication OK");
                    break;
                default:
                    throw createSyncException(ErrorCode.UnexpectedMessageType, null, line, authOk);
            }
        } catch (SSLHandshakeException ex) {
            // Every catch closes the stream first. This includes the SyncExceptions thrown by the
            // switch above, which reach the last catch, so a failed connect always leaves mSsl
            // null.
            cancel();
            // When the trust manager recorded an error during the handshake, that error is
            // rethrown instead of the generic handshake failure.
            if (mTrustManager.getError() != null) {
                throw mTrustManager.getError();
            }
            throw createSyncException(ErrorCode.Other, ex, ex.getMessage());
        } catch (SocketException | SocketTimeoutException e) {
            // Both types are listed because SocketTimeoutException is not a subclass of
            // SocketException; either one is reported as ServerNotFound.
            cancel();
            throw createSyncException(ErrorCode.ServerNotFound, e);
        } catch (Exception e) {
            cancel();
            throw e;
        }
    }

    @Override
    public Certificate[] getServerCertificates()
            throws SSLPeerUnverifiedException {
        return mSsl.getServerCertificates();
    }

    @Override
    public Version getServerVersion() {
        return serverVersion;
    }

    @Override
    public boolean installRequest(Version fromVer, File updatesFormatted, IProgressListener rfl)
            throws Exception {

        Msg.NewRequest.writeTo(mSsl.getWriter(), RequestType.InstallRequest2);
        Msg.InstallVersion2.writeTo(mSsl.getWriter(), fromVer, updatesFormatted);
        mSsl.getWriter().flush();

        MessageType id = readId();
        // The reply is either the install file, streamed into updatesFormatted with progress sent
        // to rfl, or Done, in which case the local file is deleted. Any other id is left unread,
        // and the method returns true in every case.
        if (id == MessageType.InstallFile) {
            readMessage(id, new Msg.InstallFile2(updatesFormatted, rfl));
        } else if (id == MessageType.Done) {
            readMessage(id, new Msg.Done());
            updatesFormatted.delete();
        }
        return true;
    }

    @Override
    public String requestDeviceData() throws Exception {
        Msg.NewRequest.writeTo(mSsl.getWriter(), RequestType.GetDeviceData);
        mSsl.getWriter().flush();
        return readMessage(new Msg.DeviceData()).mData;
    }

    @Override
    public String[] getServerDbList() throws Exception {
        Msg.NewRequest.writeTo(mSsl.getWriter(), RequestType.GetAvailableDbList);
        mSsl.getWriter().flush();
        return readMessage(new Msg.DbList()).mDbList;
    }

    @Override
    public Msg.LicenseCert getLicense() throws Exception {
        BinaryWriter bw = mSsl.getWriter();
        Msg.NewRequest.writeTo(bw, RequestType.LicenseRequest);
        bw.flush();
        return readMessage(new Msg.License()).lic;
    }

    @Override
    public ServerTaskStatus createTask2(ServerTaskName name, TaskWorker taskWorker,
            IProgressListener rfl)
            throws Exception {
        ServerTaskStatus result = null;
        // When this is 0, the number the server replies with becomes the task number (see below).
        long taskNo = taskWorker.getTaskNo();

        Msg.NewRequest.writeTo(mSsl.getWriter(), RequestType.CreateTask2);
        Msg.CreateTask2.writeTo(mSsl.getWriter(), name, taskNo,
                taskWorker.getSessNo(), taskWorker.getHeaderData());
        mSsl.getWriter().flush();

        Msg.CreateTaskResp crt = readMessage(new Msg.CreateTaskResp());
        result = crt.taskStatus;

        // Loading means the server wants the request file. For a new task crt.value carries the
        // assigned number, which is given to the worker and then zeroed, so DataFileZip.writeTo
        // gets 0. For an existing task the server's value is passed on unchanged.
        if (crt.taskStatus == ServerTaskStatus.Loading) {
            if (taskNo == 0) {
                taskWorker.setTaskNo(crt.value);
                crt.value = 0;
            }

            Msg.DataFileZip.writeTo(mSsl.getWriter(), taskWorker.getRequestFile(), crt.value, rfl);
            mSsl.getWriter().flush();

            MessageType messageType = readId();

            if (messageType != Msg.Error.ID) {
                // After the upload the server reports the task status again; Done means the result
                // file follows at once.
                result = readMessage(messageType,
                        new Msg.CreateTaskResp2()).taskStatus;

                if (result == ServerTaskStatus.Done) {
                    readTaskResult(taskWorker);
                }

            } else {
                Msg.Error error = readMessage(messageType, new Msg.Error());
                taskWorker.onError(new Exception(error.message));
            }
        } else if (crt.taskStatus == ServerTaskStatus.Done) {
            readTaskResult(taskWorker);
        }

        return result;
    }

    /**
     * Downloads the result into the worker's response file without progress reporting, then sends
     * Done so that the exchange ends with the client's acknowledgment.
     */
    private void readTaskResult(TaskWorker taskWorker) throws IOException, SyncException {
        File responseFile = taskWorker.getResponseFile();

        readMessage(new Msg.DataFileZip(responseFile, null));
        Msg.Done.writeTo(mSsl.getWriter());
        mSsl.getWriter().flush();
    }

    @Override
    public ServerTaskStatus getTaskResult2(ServerTaskName name,
            long taskNo, File taskData, IProgressListener listener)
            throws Exception {
        ServerTaskStatus result = ServerTaskStatus.Undefined;

        Msg.NewRequest.writeTo(mSsl.getWriter(), RequestType.GetTaskResult);
        // The current size of taskData is sent along with the task name and number.
        Msg.GetTaskResult2.writeTo(mSsl.getWriter(), name, taskNo, taskData.length());
        mSsl.getWriter().flush();

        MessageType id = readId();
        // TaskStatus means no result is delivered yet, and its status is returned. Any other id
        // must be a DataFileZip, or readMessage throws; its contents go into taskData, and the
        // client then acknowledges with Done and returns Done.
        if (id == MessageType.TaskStatus) {
            Msg.ServerTaskStatus tStatus = readMessage(id,
                    new Msg.ServerTaskStatus());
            result = tStatus.mStatus;
        } else {
            readMessage(id, new Msg.DataFileZip(taskData, listener));

            Msg.Done.writeTo(mSsl.getWriter());
            mSsl.getWriter().flush();
            result = ServerTaskStatus.Done;
        }
        return result;
    }

    @Override
    public boolean startRPC(File readTo, byte[] rpcData)
            throws IOException, GeneralSecurityException, SyncException {
        MessageType id;
        // readTo is required because a result file may be written to it below.
        if (readTo == null)
            throw new SyncException(ErrorCode.InvalidDataException,
                    "parameter readTo can't be null");

        Msg.NewRequest.writeTo(mSsl.getWriter(), RequestType.RPC);
        Msg.ByteArray.writeTo(mSsl.getWriter(), rpcData);
        mSsl.getWriter().flush();

        // The server first sends how long to wait, and the thread sleeps that long before reading
        // the RPC reply.
        Msg.TaskWaitTimeout taskWaitTimeout = readMessage(new Msg.TaskWaitTimeout());
        waitTimeout(taskWaitTimeout.mTimeout);

        id = readId();
        boolean result;
        // A result file is optional: a DataFileZip before Done means output was written to readTo
        // and true is returned, while Done alone returns false. In both cases the client answers
        // with its own Done.
        if (id == MessageType.DataFileZip) {
            readMessage(id, new Msg.DataFileZip(readTo, null));

            id = readId();
            result = true;
        } else {
            result = false;
        }

        readMessage(id, new Msg.Done());

        Msg.Done.writeTo(mSsl.getWriter());
        mSsl.getWriter().flush();

        return result;
    }

    @Override
    public Version updateCheck() throws Exception {
        Version result = null;

        Msg.NewRequest.writeTo(mSsl.getWriter(), RequestType.UpdateCheck);
        Msg.InstallVersion.writeTo(mSsl.getWriter(), mSyncParams.mAppVersion);
        mSsl.getWriter().flush();

        MessageType messageType = readId();

        // An InstallVersion before the closing Done carries the offered version; without it the
        // method returns null.
        if (messageType == MessageType.InstallVersion) {
            Msg.InstallVersion instVersion = readMessage(messageType, new Msg.InstallVersion());
            result = instVersion.mVersion;
            messageType = readId();
        }

        readMessage(messageType, new Msg.Done());

        return result;
    }

    @Override
    public Version[] getAvailableVersions() throws Exception {
        Msg.NewRequest.writeTo(mSsl.getWriter(), RequestType.GetAvailableVersions);
        mSsl.getWriter().flush();
        Msg.AvailableVersions msg = new Msg.AvailableVersions();
        return readMessage(msg).availableVersions;
    }

    /**
     * Closes the stream without telling the server and ignores any error; connect uses it on every
     * failure. Repeated calls do nothing once mSsl is null.
     */
    public void cancel() {
        try {
            if (mSsl != null) {
                mSsl.close();
                mSsl = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends a Close message before closing the stream and, unlike cancel, lets I/O errors
     * propagate.
     */
    public void close() throws IOException {
        if (mSsl != null) {
            Msg.Close.writeTo(mSsl.getWriter());
            mSsl.getWriter().flush();
            mSsl.close();
            mSsl = null;
        }
    }

    /**
     * Thread.sleep takes milliseconds, so the server's value is read as milliseconds; an interrupt
     * only ends the wait early.
     */
    private void waitTimeout(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads message ids and consumes any Error messages in front of a real one. An Error with no
     * code is skipped and the next id is read, while an Error with a code is thrown as a
     * SyncException. Hence only non-Error ids are returned.
     */
    private MessageType readId() throws IOException, SyncException {
        BinaryReader br = mSsl.getReader();
        MessageType id;
        Msg.Error err = new Msg.Error();
        do {
            id = MessageType.fromId(br.readShort());
            if (id == Msg.Error.ID) {
                err.readFrom(br);
            } else {
                break;
            }
        } while (err.code == null);
        if (err.code != null) {
            throw fail(err);
        }
        return id;
    }

    private <T extends Msg.IMessage> T readMessage(T message)
            throws IOException, SyncException {
        return readMessage(readId(), message);
    }

    /**
     * The given id may already be an Error. Such messages are read and passed over here whatever
     * their code, and the id that follows is used. A mismatch with msg.id() throws an
     * unexpected-message error. The message's own readFrom returns an Error, and a non-null code
     * in it is thrown.
     */
    private <T extends Msg.IMessage> T readMessage(MessageType id, T msg)
            throws IOException, SyncException {

        Msg.Error err = new Msg.Error();
        BinaryReader br = mSsl.getReader();
        while (id == Msg.Error.ID) {
            err.readFrom(br);
            id = MessageType.fromId(br.readShort());
        }

        if (id != msg.id()) {
            err = Msg.Error.getUnexpectedMessage(id, msg.id());
            throw fail(err);
        }

        err = msg.readFrom(br);
        if (err.code != null) {
            throw fail(err);
        }
        return msg;
    }

    /**
     * Logs the code and message, then returns the exception rather than throwing it, so callers
     * write throw fail(err).
     */
    private SyncException fail(Msg.Error err) {
        Log.e(LOG_TAG, " + err.code: " + err.code.toString() + " err.message: " + err.message);
        return new SyncException(err.code, err.message);
    }
}
