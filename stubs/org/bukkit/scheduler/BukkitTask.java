// Stand-in for Bukkit's BukkitTask: a task that runs when the server's virtual ticks reach it,
// once, or every period ticks when the period is above 0.
package org.bukkit.scheduler;

public class BukkitTask {
	private final int taskId;
	private final Runnable runnable;
	private final long period;
	private long nextTick;
	private boolean cancelled;

	public BukkitTask(int taskId, Runnable runnable, long nextTick, long period) {
		this.taskId = taskId;
		this.runnable = runnable;
		this.nextTick = nextTick;
		this.period = period;
	}

	public int getTaskId() {
		return taskId;
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	// Runs the task when it falls due on this tick.
	public void tick(long tick) {
		if (cancelled || tick != nextTick)
			return;
		nextTick += period;
		cancelled = period <= 0;
		runnable.run();
	}
}
