/*
 * Counts up from 1000, so the first code is 1001. Each call from any thread gets a distinct value.
 */
package com.PelriRen.berkah;

import java.util.concurrent.atomic.AtomicInteger;

/** A new request code for each PendingIntent. */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes()
	{
	}

	public static int next()
	{
		return last.incrementAndGet();
	}
}
