/*
 * Runs submitted tasks one at a time on a single worker thread taken from a shared
 * ThreadPoolExecutor. The instance is reached through getInstance, and its constructor builds the
 * pool with no core threads and at most one thread. Up to 300 waiting tasks sit in a bounded
 * queue. Just before each task starts, the pool records it in currentTask.
 */
package com.priratia.svwentrynaviapp.mapupload;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*****
 * 单线程任务执行器
 */
public class TaskExecutor
{

    /**
     * Each worker thread built by threadFactory gets this name.
     */
    protected String threadName = "Thread";



    /**
     * 当前执行任务
     */
    protected FutureTask<?> currentTask;

    /**
     * 线程池执行器
     */
    protected ThreadPoolExecutor executor = null;

    protected BlockingQueue<Runnable> workQueue = null;

    protected TaskExecutor()
    {
        // Zero core threads with a maximum of one: the first task starts a worker, and later tasks
        // queue behind it in FIFO order.
        createExecutor(0, 1);
    }


    /**
     * The pool calls this handler when a task cannot be queued or run, for example when 300 tasks
     * are already waiting and the single thread is busy.
     */
    protected RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler()
    {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
        {
            try
            {
                FutureTask<?> runningFt = (FutureTask<?>) r;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    protected ThreadFactory threadFactory = new ThreadFactory()
    {

        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, threadName);
            return t;
        }
    };

    private static TaskExecutor instance;

    /**
     * Double-checked creation under the class lock, so callers racing on the first call build one
     * instance between them.
     */
    public static TaskExecutor getInstance()
    {
        if (instance == null)
        {
            synchronized (TaskExecutor.class)
            {
                if (instance == null) instance = new TaskExecutor();
            }
        }
        return instance;
    }

    /**
     * 创建线程池执行器
     * 队列容量300，空闲线程30秒后销毁
     * @param corePoolSize 核心线程数量
     * @param maximumPoolSize 最大线程数量
     */
    protected void createExecutor(int corePoolSize, int maximumPoolSize)
    {
        // ArrayBlockingQueue has a fixed capacity and keeps tasks in FIFO order. The 30-second
        // keep-alive applies to the lone worker because core threads are allowed to time out.
        workQueue = new ArrayBlockingQueue<>(300);
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 30, TimeUnit.SECONDS, workQueue, threadFactory, rejectionHandler)
        {
            @Override
            protected void beforeExecute(Thread t, Runnable r)
            {
                super.beforeExecute(t, r);
                // Tasks passed through submit arrive wrapped in a FutureTask by
                // AbstractExecutorService, so this check matches them.
                if (r instanceof FutureTask)
                {
                    FutureTask<?> runningFt = (FutureTask<?>) r;
                    currentTask = runningFt;
                }
            }
        };
        //当允许核心线程超时时，空闲的核心线程keepAliveTime后将销毁。
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Returns the FutureTask wrapping r; calling get on it blocks until the worker has run r.
     */
    public Future<?> submit(Runnable r) {
        return executor.submit(r);
    }
}
