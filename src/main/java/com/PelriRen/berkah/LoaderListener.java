/*
 * A single callback that receives a LoaderTask's result, possibly null.
 */
package com.PelriRen.berkah;

/** Told on the main thread what a LoaderTask found. */
public interface LoaderListener<T>
{
	void onTaskFinished(T result);
}
