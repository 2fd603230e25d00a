/*
 * Gives clients that bind in the same process a handle to the service; they read service.get(),
 * which returns null once the service has been collected.
 */
package com.PelriRen.berkah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so a client that
 * outlives the service does not keep it in memory.
 */
public class AudioCacheBinder<T> extends Binder
{
	public final WeakReference<T> service;

	public AudioCacheBinder(T service)
	{
		this.service = new WeakReference<>(service);
	}
}
