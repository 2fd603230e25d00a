/*
 * Calls File.delete in the AsyncTask's background step and hands the boolean it returns to the
 * callback in onPostExecute.
 */
package com.PelriRen.berkah;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the callback, on the main thread, whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onDeleted(boolean deleted);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is deleted. A directory goes only when it is empty, and a missing
		// file gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		// A null callback is allowed; the result is then dropped.
		if(callback != null)
			callback.onDeleted(deleted);
	}
}
