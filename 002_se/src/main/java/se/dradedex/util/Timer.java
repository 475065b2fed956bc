/*
 * A stopwatch that adds up elapsed wall-clock time over start/stop pairs. While it is running,
 * getMillis includes the interval still in progress.
 */
package se.dradedex.util;

public class Timer {
	private String label;
	private long millis = 0;
	private long startTime;
	private boolean running = false;

	public Timer(String label) {
		this.label = label + ": ";
	}

	public Timer() {
		this.label = "";
		// Only the no-argument constructor starts timing at once.
		start();
	}

	public long getMillis() {
		if (running) return System.currentTimeMillis() - startTime + millis;
		else return millis;
	}

	public void reset() {
		// Leaves running unchanged. A running timer counts again from now.
		startTime = System.currentTimeMillis();
		millis = 0;
	}

	public void start() {
		startTime = System.currentTimeMillis();
		running = true;
	}

	public void stop() {
		if (running) {
			millis += System.currentTimeMillis() - startTime;
			running = false;
		}
	}

	public String toString() {
		// For example, 1500 ms becomes "1.5s", after any label.
		return label + getMillis()/1000f + "s";
	}
}
