/*
 * Base for download clients: keeps the host, a checked port, the target directory and the
 * LoaderTask to report to, while subclasses implement startDownloading.
 */
package com.brinono.ssbs.installer;

public abstract class SyncClientBase {
	protected LoaderTask mListener;
	protected String mHost;
	protected int mPort;
	protected String mDestDir;


	public SyncClientBase(String host, int port, String destDir, LoaderTask listener) {
		mHost = host;
		// Ports outside 1 to 65535, such as 0 or 70000, fall back to DEFAULT_TCP_PORT.
		mPort = port <= 0 || port >= 65536 ? ConfigUtils.DEFAULT_TCP_PORT : port;
		mDestDir = destDir;
		mListener = listener;
	}

	public abstract boolean startDownloading();
}
