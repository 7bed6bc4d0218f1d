/*
 * Keeps three process-wide thread pools behind a singleton: main with 5 threads, service with 3,
 * and log with 1 core thread growing to 3. Each getter creates its proxy once and returns the same
 * one afterward. A proxy creates its ThreadPoolExecutor on the first execute, so no threads exist
 * until a task is submitted.
 */
package com.bellelin.keeplivetrace.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ThreadManager 工具类
 */

public class ThreadManager {

    private static ThreadManager instance = new ThreadManager();
    private static ThreadPoolProxy mainPool;//主处理线程池
    private static ThreadPoolProxy servicePool;//Service线程池
    private static ThreadPoolProxy logPool;//日志处理线程池

    private ThreadManager() {

    }

    public static ThreadManager getInstance() {
        return instance;
    }

    /**
     * Synchronized so two callers cannot create two main pools; the service and log getters follow
     * the same pattern.
     */
    public synchronized ThreadPoolProxy createMainPool() {
        if (mainPool == null) {
            mainPool = new ThreadPoolProxy(5, 5, 5000);
        }
        return mainPool;
    }

    public synchronized ThreadPoolProxy createServicePool() {
        if (servicePool == null) {
            servicePool = new ThreadPoolProxy(3, 3, 5000);
        }
        return servicePool;
    }

    public synchronized ThreadPoolProxy createLogPool() {
        if (logPool == null) {
            logPool = new ThreadPoolProxy(1, 3, 5000);
        }
        return logPool;
    }


    public class ThreadPoolProxy {

        private ThreadPoolExecutor pool;
        private int corePoolSize;
        private int maximumPoolSize;
        private long keepAliveTime;

        /**
         * Only stores the settings. keepAliveTime is in milliseconds, and every pool here uses
         * 5000.
         */
        public ThreadPoolProxy(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
            this.corePoolSize = corePoolSize;
            this.maximumPoolSize = maximumPoolSize;
            this.keepAliveTime = keepAliveTime;
        }

        public synchronized void execute(Runnable r) {
            if (pool == null) {
                // The queue holds 20 tasks, and threads beyond the core count start only once it
                // is full. With all threads busy and the queue full, execute throws
                // RejectedExecutionException; the main pool takes 5 running plus 20 queued, so a
                // 26th concurrent task is rejected.
                pool = new ThreadPoolExecutor(corePoolSize,
                        maximumPoolSize,
                        keepAliveTime,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(20));
            }
            pool.execute(r);
        }

        /**
         * Removes a task only while it is still queued; a running task is not interrupted, and
         * nothing happens before the first execute.
         */
        public void cancel(Runnable r) {
            if (pool != null && (!pool.isShutdown()) && (!pool.isTerminated())) {
                pool.remove(r);
            }
        }

    }

}
