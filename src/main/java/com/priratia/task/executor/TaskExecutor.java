/*
 * Provides one shared background thread pool through getInstance. The pool keeps one core thread
 * and grows to four only once its 300-slot queue is full. Idle threads, the core thread included,
 * end after 30 seconds, and tasks the pool rejects are dropped without notice. beforeExecute
 * records the last FutureTask to start in lastTask, and clearQueue removes waiting tasks but
 * leaves running ones alone.
 */
package com.priratia.task.executor;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

	private static TaskExecutor instance;

	protected FutureTask<?> lastTask;

	protected String threadName = "Thread";

	protected ThreadPoolExecutor executor = null;
	protected BlockingQueue<Runnable> taskQueue = null;

	/**
	 * A Future returned by submit for a task dropped here never completes, so calling get() on it
	 * without a timeout blocks.
	 */
	protected RejectedExecutionHandler rejectHandler = new RejectedExecutionHandler() {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			// rejected tasks are silently dropped
		}
	};

	/**
	 * Every thread gets the name held in threadName at the moment the thread is created.
	 */
	protected ThreadFactory threadFactory = new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, threadName);
		}
	};

	protected TaskExecutor() {
		initExecutor(1, 1 * 4);
	}

	public static TaskExecutor getInstance() {
		if (instance == null) {
			synchronized (TaskExecutor.class) {
				if (instance == null) {

					instance = new TaskExecutor();
				}
			}
		}

		return instance;
	}

	protected void initExecutor(int coreThreadNum, int maxThreadNum) {
		taskQueue = new ArrayBlockingQueue<Runnable>(300);
		executor = new ThreadPoolExecutor(coreThreadNum, maxThreadNum, 30,
				TimeUnit.SECONDS, taskQueue, threadFactory, rejectHandler) {

			@Override
			protected void beforeExecute(Thread thread, Runnable r) {
				super.beforeExecute(thread, r);
				if (r instanceof FutureTask<?>) {
					lastTask = (FutureTask<?>) r;
				}
			}
		};

		executor.allowCoreThreadTimeOut(true);
	}

	public Future<?> submit(Runnable r) {
		return executor.submit(r);
	}

	public BlockingQueue<Runnable> getQueue() {
		return executor.getQueue();
	}

	/**
	 * submit queues a FutureTask wrapper, so removal works with objects taken from getQueue, not
	 * with the Runnable that was passed to submit.
	 */
	public boolean removeTask(Runnable r) {
		return executor.remove(r);
	}

	public void clearQueue() {
		BlockingQueue<Runnable> queue = getQueue();
		if (queue == null || queue.size() == 0)
			return;
		Object rs[] = queue.toArray();
		if (rs == null || rs.length == 0)
			return;
		for (Object task : rs) {
			if (task != null)
				removeTask((Runnable) task);
		}
	}

}
