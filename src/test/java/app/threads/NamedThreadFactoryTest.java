/*
 * Checks that NamedThreadFactory names its threads and starts them at the platform's default
 * priority, read from inside the thread, and that a null name fails at construction with a fixed
 * message.
 */
package app.threads;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class NamedThreadFactoryTest {

	@Test
	public void threadsHaveTheNameAndTheDefaultPriority() throws Exception {
		// Starts unlike THREAD_PRIORITY_DEFAULT, so the assertion fails if the thread never ran
		// the lambda.
		AtomicInteger priority = new AtomicInteger(-100);
		Thread thread = new NamedThreadFactory("Horaires").newThread(() -> priority.set(Process.getThreadPriority(Process.myTid())));

		thread.start();
		// join orders the priority write before the reads below.
		thread.join();

		assertEquals("Horaires", thread.getName());
		assertEquals(Process.THREAD_PRIORITY_DEFAULT, priority.get());
	}

	@Test
	public void nullNameIsRefused() {
		try {
			new NamedThreadFactory(null);
			fail();
		} catch (NullPointerException e) {
			assertEquals("Name must not be null", e.getMessage());
		}
	}
}
