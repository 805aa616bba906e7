package app.threads;

import android.os.Process;

/**
	{@link Runnable} which allows to set a {@link Process#setThreadPriority(int) priority}
	for the underlying execution.
*/
final class PriorityRunnable implements Runnable
{
	private final Runnable delegate;
	private final int priority;

	/**
		Constructor for {@link PriorityRunnable}.
		Associates the specified priority ({@code priority}) to the delegated {@link Runnable}
		({@code delegate}).
	*/
	public PriorityRunnable(Runnable delegate, int priority)
	{
		this.delegate = delegate;
		this.priority = priority;
	}

	@Override
	public final void run()
	{
		// Process.setThreadPriority acts on the calling thread, so it must run here on the worker
		// thread, before the delegate runs.
		Process.setThreadPriority(priority);
		delegate.run();
	}
}
