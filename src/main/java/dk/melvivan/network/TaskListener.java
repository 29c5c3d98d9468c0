package dk.melvivan.network;

import android.os.AsyncTask;

/**
 * This interface must be implemented by users of the
 * various tasks.
 */
public interface TaskListener {
	/**
	 * Receives the task itself so the caller can read its public result and error fields.
	 */
	public void onTaskFinished(AsyncTask task, int result);
}
