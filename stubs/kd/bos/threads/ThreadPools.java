// Stand-in of the platform type: named thread pools; the stand-in runs submitted work in place, so the runner shows its results in order.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    private ThreadPools() {
    }

    /** 在名为 poolName 的一次性线程池中执行任务；出错只记日志，与线程池中的任务一样不影响提交者。 */
    public static void executeOnce(String poolName, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error(poolName + " task failed", e);
        }
    }
}
