/*
 * Holds the serializable state of one loader download run and the helpers that locate and delete
 * its output files in the app-private "apk" directory. That state covers the run state, step,
 * progress, pause and cancel flags, error info and the server endpoint. LoaderTask keeps one
 * instance, writes it into its Parcel through Java serialization, and hands readers copies made by
 * clone.
 */
package com.brinono.ssbs.installer;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

public class LoaderStatus  implements Cloneable, Serializable {
	
	public static final String APK_NAME  = "SWE.apk";
	public static final String MSC_NAME  = "MSC.xml";
	public static final String DEVDATA_NAME  = "DEVDATA.xml";
	public static final String SERVER_CERTS_NAME  = "CERVER_CERTS.bin";
	
    private static final String SAVE_FILE = "LoaderStatus";
	
    /**
     * A shallow copy is enough because every field is a primitive, an enum or a String, so the
     * copy shares nothing mutable with the original.
     */
    @Override
    public LoaderStatus clone() {
    	try {
	    	return (LoaderStatus) super.clone();
		 } catch (CloneNotSupportedException ex) {
			 ex.printStackTrace();
			 return null;
	     }
    }
	
	public LoaderStatus() {
	}
	
	public static File getTargetDir(Context context) {
		// getDir creates the directory if it does not exist yet.
		return context.getDir("apk", Context.MODE_PRIVATE);
	}
	
	public static File getFile(Context context, String name) {
		return new File(getTargetDir(context), name);
	}
	
	/**
	 * Deletes each of the four known output files if present. Delete results are ignored, and any
	 * exception is printed and swallowed, so callers never see a failure.
	 */
	public static void removeFiles(Context context) {
		try {
			File apkFile = getFile(context, APK_NAME);
			if (apkFile.exists())
				apkFile.delete();
			File mscFile = getFile(context, MSC_NAME);
			if (mscFile.exists())
				mscFile.delete();
			File devDataFile = getFile(context, DEVDATA_NAME);
			if (devDataFile.exists())
				devDataFile.delete();
			File srvCertFile = getFile(context, SERVER_CERTS_NAME);
			if (srvCertFile.exists())
				srvCertFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public enum State {
		NotStarted, InProgress, Finished,
	}
	
	public enum ProgressStep {
		Undefined,
		SendRequest,
		LoadAPK,
		LoadConfig
	}

	public enum ErrorLoaderCode {
		NoError,
		Default,
		Connection,
		UnknownHost;
    }

	// state of task
	public State state  = State.NotStarted;
	// whether task is running
	public boolean running;
	// whether task is canceled
	public boolean canceled;
	// current progress step
	public ProgressStep progressStep = ProgressStep.Undefined;
	// whether task is paused
	public boolean paused;
	// download progress
	public double progress;
	public boolean isSucceeded;
	// error message if any
	public String errorMessage;
	public ErrorLoaderCode errorCode = ErrorLoaderCode.NoError;

	public ConfigUtils.ConnectionType connType;
	/**
	 * These are package-private and are filled in by LoaderTask when it builds the status.
	 */
	String host;
	int port;
	String version;

}
