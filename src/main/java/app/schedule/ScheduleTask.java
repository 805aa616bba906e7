package app.schedule;

import android.os.AsyncTask;

import java.util.Calendar;

/**
 * Tracks the running state of a background task
 * 
 *
 */
public class ScheduleTask {
	
	private boolean running = false;
	private Calendar startTime;
	
	/** Tells the current task is about to be executed on a different Thread */
	public void start() {
		running = true;
		startTime = Calendar.getInstance();
	}
	
	/** Tells that the task finished to be executed (result was successful, or error
	 *  will also end up tasks)
	 */
	public void reset() {
		running = false;
		startTime = null;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Only a running task can expire: true once it started more than 10 seconds ago.
	 */
	public boolean hasExpired() {
		if(isRunning() == false) return false;
		
		/* Assume a 10 seconds maximum execution duration */
		Calendar requestExpires = Calendar.getInstance();
		requestExpires.add(Calendar.SECOND, -10);
		
		return requestExpires.after(startTime);
	}

	public void setTask(AsyncTask<String, Integer, Integer> task) {
		this.task = task;
	}
	
	/** The task to cancel */
	private AsyncTask<String, Integer, Integer> task;
	
	/**
	 * Cancels with interruption, then marks the tracker idle whether or not the task actually
	 * stops.
	 */
	public void cancelTask() {
		task.cancel(true);
		
		reset();
	}
}
