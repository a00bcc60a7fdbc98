/*
 * Runs the installer download as a scheduled task with one fixed id, so starting again cancels the
 * previous run. start deletes old files, builds a task with a fresh LoaderStatus and hands it to
 * the scheduler. onExecute then spawns a worker thread that picks a sync client, downloads and
 * writes the MSC config, while the scheduler thread waits on evt until the worker ends or a pause
 * or cancel arrives. Status fields are guarded by the LoaderTask class lock. The static task field
 * is the instance getStatusData reads, restored from the scheduler's last saved task when it is
 * null.
 */
package com.brinono.ssbs.installer;

import android.content.Context;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.solroren.sw.general.networking.Task;
import com.solroren.sw.general.networking.TaskScheduler;
import com.solroren.swe.sync.utils.IProgressListener;
import com.brinono.ssbs.installer.LoaderStatus.ErrorLoaderCode;
import com.brinono.ssbs.installer.LoaderStatus.State;

import java.net.MalformedURLException;

public class LoaderTask extends Task  implements Parcelable, IProgressListener {

	/**
	 * Parcel format version: the reading constructor rejects anything outside MIN..MAX, and
	 * writeToParcel writes MAX.
	 */
	private static final int BINARY_VERSION_MIN = 1;
	private static final int BINARY_VERSION_MAX = 1;

	public static final Creator<LoaderTask> CREATOR = new Creator<LoaderTask>() {

        @Override
        public LoaderTask createFromParcel(Parcel source) {
            return new LoaderTask(source);
        }

        @Override
        public LoaderTask[] newArray(int size) {
            return new LoaderTask[size];
        }
    };


	private LoaderStatus statusData;
	
	/**
	 * The current task shared across threads, read and written under the LoaderTask.class lock.
	 */
	private static LoaderTask task; 

	private static String TASK_ID = "27919731-5FEF-430E-8240-5C74842C6EBE";
	
	/**
	 * The monitor onExecute waits on; worker completion, onCancel and onPause each call notifyAll
	 * on it.
	 */
	private Object evt = new Object();

	/**
	 * Reads in the same order writeToParcel writes: base task fields, then the version int, then
	 * the serialized status.
	 */
	public LoaderTask(Parcel p) {
		super(p);
		
		int version = p.readInt();
		if (version < BINARY_VERSION_MIN || version > BINARY_VERSION_MAX) {
			throw new BadParcelableException("Incorrect version of " + getClass().getName() + ": " + version);
		}

		statusData = (LoaderStatus)p.readSerializable();
	}

	private LoaderTask(ConfigUtils.ConnectionType connType, String host, int port, String version) {
		super(TASK_ID, TASK_ID, PRIORITY_UPDATE);
		statusData = new LoaderStatus();
		statusData.connType = connType;
		statusData.host = host;
		statusData.port = port;
		statusData.version = version;
	}
	
	public static void start(final Context context, final ConfigUtils.ConnectionType connType, String host, int port) {
		start(context, connType, host, port, "");
	}

	public static void start(final Context context, final ConfigUtils.ConnectionType connType, String host, int port, String version) {
		synchronized (LoaderTask.class) {
			// Files left by an earlier run are deleted before the new task is created.
			TaskScheduler.get(context).cancelTasks(TASK_ID, true);//cancel old task
			LoaderStatus.removeFiles(context);
			task = new LoaderTask(connType, host, port, version);
		    task.statusData.state = State.InProgress;
			task.saveAndRun(context);// start task
		}
	}

	@Override
	protected boolean onExecute(final Context ctx) {


		// A task restored as Finished skips the download and goes straight to the save or remove
		// step.
		if (statusData.state != State.Finished) {
			synchronized (LoaderTask.class) {
				// only one thread can pass
				if (task != null && task.getRowId() != getRowId()) {
					statusData.state = State.Finished;
					statusData.canceled = true;
					remove();
					return true;
				}
				
				task = this;
				statusData.state = State.InProgress;
				statusData.running = true;
				statusData.paused = false;
				statusData.canceled = false;
				statusData.errorMessage = null;
				statusData.errorCode = ErrorLoaderCode.NoError;
			}
			showActiveIcon(ctx, ctx.getString(R.string.label_sync_title));

			new Thread(new Runnable() {
				
				@Override
				public void run() {
					boolean success = false;
					try {
						final SyncClientBase client = syncClientInitialization(ctx);
						success = client.startDownloading();
						if (success)
							new ConfigUtils(ctx).writeMobileSyncConfig(LoaderStatus.getFile(ctx, LoaderStatus.MSC_NAME));
					} catch (NumberFormatException ex) {
						ex.printStackTrace();						
						// An error message already set through onFinish is kept; one is filled in
						// only when none exists.
						if(statusData.errorMessage == null) {
							synchronized (LoaderTask.class) {
								statusData.errorMessage = ctx.getString(R.string.msg_bad_version_provided_error, statusData.version != null ? statusData.version : "null");
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						if(statusData.errorMessage == null) {
							synchronized (LoaderTask.class) {
								statusData.errorMessage = ex.getMessage();
							}
						}						
					}
					synchronized (LoaderTask.class) {
						// A cancel during the download counts as completion: partial files are
						// deleted and state becomes Finished. With neither success nor cancel,
						// state stays InProgress, so onExecute returns false.
						if (statusData.canceled) {
							LoaderStatus.removeFiles(ctx);						
							success = true;
						}
						if (success) {
							statusData.state = State.Finished;
						}
						statusData.running = false;
					}

					synchronized (evt) {
						evt.notifyAll();
					}
					
				}
			}).start();

			// Returns early on pause or cancel even though the worker thread keeps running and
			// later updates the same statusData.
			synchronized (evt) {
				try {
					// the worker may already have finished and notified before we get here
					while (statusData.running && !statusData.paused && !statusData.canceled) {
						evt.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
		

		// A finished run, successful or canceled, is passed to setError with the message "done".
		if (statusData.state == State.Finished) {
			setError("done", new Exception());			
		}

		// Canceled tasks are removed from storage; others, including paused ones, are saved so
		// getLastTask can restore them.
		if (!statusData.canceled) {
			save(ctx);
		} else {
			remove();
		}
		
		hideActiveIcon(ctx);
		return statusData.state == State.Finished;
	}

	private SyncClientBase syncClientInitialization(final Context ctx) throws MalformedURLException {
		// TCP selects OldSyncClient; every other connection type goes to NewSyncClient, which also
		// gets the version string. Both write into the target directory and report back through
		// this task as their listener.
		if (statusData.connType == ConfigUtils.ConnectionType.TCP) {
			return new OldSyncClient(statusData.host, statusData.port, LoaderStatus.getTargetDir(ctx).getAbsolutePath(), this);
		}
		return new NewSyncClient(ctx.getApplicationContext(), statusData.connType, statusData.host, statusData.port, LoaderStatus.getTargetDir(ctx).getAbsolutePath(), this, statusData.version);
	}

	@Override
	protected void onCancel(Context ctx) {
		synchronized (LoaderTask.class) {
			statusData.canceled = true;
			statusData.state = State.Finished;
			statusData.isSucceeded = false;
			synchronized (evt) {
				evt.notifyAll();
			}
		}
	}

	@Override
	public boolean isCanceled() {
		synchronized (LoaderTask.class) {
			return statusData.canceled || statusData.paused;
		}
	}

	public void onStepChanged(LoaderStatus.ProgressStep step) {
		synchronized (LoaderTask.class) {
			statusData.progressStep = step;
		}
	}

	/**
	 * The message set here takes priority: the worker's exception handlers only write a message
	 * when none is set.
	 */
	public void onFinish(boolean isSuccess, String message, LoaderStatus.ErrorLoaderCode errorCode) {
		synchronized (LoaderTask.class) {
            statusData.isSucceeded = isSuccess;
			statusData.errorCode = errorCode;
            statusData.errorMessage = message;
		}
	}

	@Override
	public void onProgress(double progress) {
		synchronized (LoaderTask.class) {
			statusData.progress = progress;
		}
	}
	
	@Override
	protected void onPause(Context ctx) {
		// cancel download
		synchronized (LoaderTask.class) {
			statusData.paused = true;
			synchronized (evt) {
				evt.notifyAll();
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(BINARY_VERSION_MAX);

		dest.writeSerializable(statusData);
	}
	
	/**
	 * Returns a clone, so callers get a snapshot and never the live status. With no current or
	 * saved task, it returns a fresh NotStarted status.
	 */
	public static LoaderStatus getStatusData(Context ctx) {
		LoaderStatus res;
		synchronized (LoaderTask.class) {
			if (task == null)  {
				task = (LoaderTask)getLastTask(ctx, TASK_ID, TASK_ID);
			}
			if (task != null)  {
				res = task.statusData.clone(); 
			} else {
				res = new LoaderStatus();
			}
		}

		return res;
	}
	
	public static boolean isInProgress(Context ctx) {
		return getStatusData(ctx).state == State.InProgress;
	}

	/**
	 * Unlike start, this leaves the downloaded files in place.
	 */
	public static void cancel(final Context ctx) {
		TaskScheduler.get(ctx).cancelTasks(TASK_ID, false);// only pause	
	}

}
