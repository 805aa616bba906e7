/*
 * Drives ScheduleTask's start, reset and cancelTask by hand. hasExpired is true only for a running
 * tracker whose private startTime lies more than ten seconds back. cancelTask both cancels the
 * AsyncTask given to setTask and stops the tracking.
 */
package app.schedule;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTaskTest {

	@Test
	public void runningTaskExpiresAfterTenSecondsUntilReset() throws Exception {
		ScheduleTask tracker = new ScheduleTask();
		// Not started yet, so nothing can have expired.
		assertFalse(tracker.hasExpired());

		tracker.start();
		assertTrue(tracker.isRunning());
		assertFalse(tracker.hasExpired());
		// startTime is private; moving its Calendar back 11 seconds makes the elapsed time exceed
		// ten seconds without waiting.
		Field startTime = ScheduleTask.class.getDeclaredField("startTime");
		startTime.setAccessible(true);
		((Calendar) startTime.get(tracker)).add(Calendar.SECOND, -11);
		assertTrue(tracker.hasExpired());

		tracker.reset();
		assertFalse(tracker.isRunning());
		assertFalse(tracker.hasExpired());
	}

	@Test
	public void cancelStopsTheTaskAndTheTracking() {
		AsyncTask<String, Integer, Integer> task = new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				return 0;
			}
		};
		ScheduleTask tracker = new ScheduleTask();
		tracker.setTask(task);
		tracker.start();

		tracker.cancelTask();

		assertTrue(task.isCancelled());
		assertFalse(tracker.isRunning());
	}
}
