/*
 * Repeats a task: each run posts itself again 500 ms later to the same main-thread handler, until
 * stop removes the pending post.
 */
package com.PelriRen.berkah;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread, from start until stop. */
public class BlinkTimer
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable task)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				// The repost comes after the task, so the period is 500 ms plus the task's own
				// running time.
				handler.postDelayed(this, 500);
			}
		};
	}

	public void start()
	{
		// stop comes first, so calling start twice never runs two chains at once.
		stop();
		handler.post(tick);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
