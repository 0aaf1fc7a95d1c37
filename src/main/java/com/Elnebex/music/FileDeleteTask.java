/*
 * One task per delete: execute passes the path, doInBackground deletes only paths[0], and
 * onPostExecute hands the result to the listener.
 */
package com.Elnebex.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and tells its listener, on the UI thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteListener {
		void onDeleted(boolean success);
	}

	private final FileDeleteListener listener;

	FileDeleteTask(final FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		// The listener must not be null, and it runs on the main thread.
		listener.onDeleted(success);
	}
}
