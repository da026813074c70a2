package xps.jss.sat4j;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fires once: cancels its timer and interrupts the given thread.
 */
public class TimeOut extends TimerTask {
	private final Thread main;
	private final Timer timer;

	public TimeOut(Thread main, Timer timer) {
		this.main = main;
		this.timer = timer;
	}

	@Override
	public void run() {
		timer.cancel();
		main.interrupt();
	}
}
