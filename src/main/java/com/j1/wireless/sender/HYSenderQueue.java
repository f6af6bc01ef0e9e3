/*
 * Runs sender and receive tasks on one shared thread pool. shareInstance builds the pool lazily
 * under the class lock and returns the same instance until cancel shuts it down and clears it.
 * After that, the next call builds a new pool. Both execute methods submit the task and then log
 * the pool's task count and active count.
 */
package com.j1.wireless.sender;

import com.j1.healthcare.doctor.utils.Constants;
import com.lidroid.xutils.util.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HYSenderQueue extends ThreadPoolExecutor {
    static private HYSenderQueue       queue     = null;
    static private BlockingQueue<Runnable> workQueue = null;

    /**
     * 构建一个线程池
     */
    public HYSenderQueue(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    /**
     * Shuts down the current pool, and already queued tasks still run. It clears the singleton and
     * also cancels HYKeepAliveManager.
     */
    public void cancel() {
        shutdown();
        queue = null;
        HYKeepAliveManager.shareInstance().cancel();
    }

    /**
     * 发送队列
     */
    static synchronized public HYSenderQueue shareInstance() {
        if (queue != null) {
            return queue;
        }

        workQueue = new LinkedBlockingQueue<Runnable>();

        // The core size is 4 and the keep-alive is 120 s. ThreadPoolExecutor starts threads beyond
        // the core size only when its queue is full, and an unbounded LinkedBlockingQueue never
        // fills, so at most four tasks run at once.
        int corePoolSize = 4;
        int maximumPoolSize = Constants.CONNECTION_MAX_CAPACITY;
        long keepAliveTime = 120;

        queue = new HYSenderQueue(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);

        return queue;
    }

    /**
     * 执行任务
     * 
     * @param task
     */
    public void executeSenderTask(HYSenderTask task) {

        try {
            // A rejected task, such as one submitted after shutdown, is dropped without logging.
            this.execute(task);
            LogUtils.d(String.format("SENDER Task TaskCount: %d AliveTask: %d", getTaskCount(), getActiveCount()));

        } catch (Exception e) {
        }

    }

    /**
     * 执行任务
     * 
     * @param task
     */
    public void executeReceiveTask(HYReceiveTask task) {
        try {

            this.execute(task);

            LogUtils.d(String.format("SENDER Task TaskCount: %d AliveTask: %d", getTaskCount(), getActiveCount()));
        } catch (Exception e) {
        }

    }

}
