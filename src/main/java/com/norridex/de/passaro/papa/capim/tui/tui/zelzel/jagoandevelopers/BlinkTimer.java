package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped, to make a view blink.
 */
public class BlinkTimer
{
	private static final long INTERVAL_MILLIS = 500;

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
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start()
	{
		stop();
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
