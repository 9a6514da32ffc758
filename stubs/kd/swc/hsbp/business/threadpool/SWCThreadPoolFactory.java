// Stand-in of the maker's shared library: the application's named thread pools.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.Executor;

/**
 * 线程池：替身在提交的线程里依次执行提交的工作（工作照常完成，运行器按顺序显示结果）。
 */
public final class SWCThreadPoolFactory {
    /**
     * Each task runs at once on the calling thread, so the caller waits for it to finish, unlike a
     * thread pool, which hands tasks to its worker threads.
     */
    private static final Executor IN_PLACE = Runnable::run;

    private SWCThreadPoolFactory() {
    }

    /** 核算任务批量操作线程池 */
    public static Executor getPayrolltaskOpThreadpool() {
        return IN_PLACE;
    }

    /** 导出用的公共线程池 */
    public static Executor getCommonExportThreadpool() {
        return IN_PLACE;
    }

    /** 薪资明细结果分页导出线程池 */
    public static Executor getCalresultExportNewThreadpool() {
        return IN_PLACE;
    }

    /** 历史数据集成线程池：submit 的工作在提交处依次执行。 */
    public static java.util.concurrent.ExecutorService getHisdataIntegrateThreadpool() {
        return new java.util.concurrent.AbstractExecutorService() {
            private boolean shutdown;

            @Override
            public void execute(Runnable command) {
                command.run();
            }

            @Override
            public void shutdown() {
                shutdown = true;
            }

            @Override
            public java.util.List<Runnable> shutdownNow() {
                shutdown = true;
                return new java.util.ArrayList<>();
            }

            @Override
            public boolean isShutdown() {
                return shutdown;
            }

            @Override
            public boolean isTerminated() {
                return shutdown;
            }

            @Override
            public boolean awaitTermination(long timeout, java.util.concurrent.TimeUnit unit) {
                return true;
            }
        };
    }
}
