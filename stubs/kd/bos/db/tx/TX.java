// Stand-in of the platform type: starts transactions on the in-memory store.
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    /** 新开一个独立事务。 */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    /** 加入当前事务（本宿主中同样以开始时的存储为回滚点）。 */
    public static TXHandle required() {
        return new TXHandle();
    }
}
