/*
 * Gives one lazily created shared instance of this TaskExecutor subclass, and execute hands each
 * Runnable to the inherited submit, so callers can use the plain Runnable style.
 */
package com.priratia.framework.util.thread.pool;

import com.priratia.task.executor.TaskExecutor;

/**
 * Pool of its own for the upload requests to the car, so a long upload does not hold up the
 * shared TaskExecutor.
 */
public class ThreadPoolManager extends TaskExecutor {

	private static ThreadPoolManager instance;

	public static ThreadPoolManager getInstance() {
		if (instance == null) {
			synchronized (ThreadPoolManager.class) {
				if (instance == null) {
					instance = new ThreadPoolManager();
				}
			}
		}
		return instance;
	}

	public void execute(Runnable r) {
		submit(r);
	}
}
