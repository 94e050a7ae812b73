/*
 * Runs background Runnables on one shared thread pool that getInstance creates lazily, with 1 core
 * thread, up to 4 threads and a bounded queue of 300 waiting tasks. Callers hand work to submit,
 * which wraps it in a FutureTask. Just before a pool thread runs that task, the overridden
 * beforeExecute hook stores it in currentTask.
 */
package com.priratia.svwentrynaviapp.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A simple background task executor
 */
public class BackgroundExecutor {

    protected String threadName = "Thread";
    protected ThreadPoolExecutor executor = null;
    protected BlockingQueue<Runnable> workQueue = null;
    protected FutureTask<?> currentTask;


    protected void initExecutor(int coreThreads, int maxThreads) {
        // With a bounded queue the pool adds threads beyond the single core thread only once all
        // 300 queue slots are taken.
        workQueue = new ArrayBlockingQueue<Runnable>(300);
        executor = new ThreadPoolExecutor(coreThreads, maxThreads, 30,
                TimeUnit.SECONDS, workQueue, threadFactory, rejectHandler) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
                if (r instanceof FutureTask<?>)
                    currentTask = (FutureTask<?>) r;

            }
        };
        // Lets even the core thread exit after 30 idle seconds, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }


    /**
     * A task is refused only when 4 threads are busy and 300 tasks are queued, and it is then
     * discarded without any exception reaching the caller of submit.
     */
    protected RejectedExecutionHandler rejectHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor exe) {
        }
    };

    protected ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // Every pool thread gets the same name, taken from threadName when the thread is
            // created.
            return new Thread(runnable, threadName);
        }
    };

    public Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }

    protected BackgroundExecutor() {
        initExecutor(1, 4);
    }

    private static BackgroundExecutor instance;

    public static BackgroundExecutor getInstance() {
        if (instance == null) {
            synchronized (BackgroundExecutor.class) {
                if (instance == null)
                    instance = new BackgroundExecutor();
            }
        }
        return instance;
    }

}
