/*
 * Creates threads via the JVM's default factory, wraps each task so it sets the default Android
 * thread priority on start, and gives every thread the same fixed name.
 */
package app.threads;

import android.os.Process;
import android.support.v4.util.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
	Implementation of a {@link ThreadFactory} which allows to name its created threads. 
*/
public class NamedThreadFactory implements ThreadFactory
{
	private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
	private final String threadName;

	public NamedThreadFactory(final String threadName_)
	{
		threadName = Preconditions.checkNotNull(threadName_, "Name must not be null");
	}

	@Override
	public Thread newThread(final Runnable runnable)
	{
		// The priority is set inside the wrapper because Process.setThreadPriority affects the
		// calling thread, which is the new one only once it runs.
		final Thread thread = defaultFactory.newThread(new PriorityRunnable(runnable,
			Process.THREAD_PRIORITY_DEFAULT));

		// Every thread from one factory gets this same name.
		thread.setName(threadName);

		return thread;
	}
}
