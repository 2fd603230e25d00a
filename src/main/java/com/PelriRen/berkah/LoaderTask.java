/*
 * Subclasses supply doInBackground. AsyncTask then runs onPostExecute on the main thread, and
 * skips it after a cancel.
 */
package com.PelriRen.berkah;

import android.os.AsyncTask;

/** Looks something up off the main thread and hands the result to its listener. */
public abstract class LoaderTask<P, R> extends AsyncTask<P, Void, R>
{
	protected final LoaderListener<R> listener;

	protected LoaderTask(LoaderListener<R> listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(R result)
	{
		// A null listener drops the result.
		if(listener != null)
			listener.onTaskFinished(result);
	}
}
