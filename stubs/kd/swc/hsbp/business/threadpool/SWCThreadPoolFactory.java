// Stand-in of the maker's shared library: the application's named thread pools.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.Executor;

/**
 * 线程池：替身在提交的线程里依次执行提交的工作（工作照常完成，运行器按顺序显示结果）。
 */
public final class SWCThreadPoolFactory {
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
}
