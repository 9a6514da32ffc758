/*
 * Keeps per-person lock rows in hsas_calpersonlock so that a calculation person held by one
 * operation is skipped by any other. The caller first stores a random lock id and an operation key
 * on the OperateOption with cacheLockUuid and cacheOperate, and reads them back through the
 * getters. lockDataByPerson then writes one row for each free person.
 * unlockDataByPersonWithoutInst deletes only the rows whose id and operation both match, so each
 * lock belongs to one id and operation pair.
 */
package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 发放明细操作期间对核算人员加锁：锁记在 hsas_calpersonlock（核算人员、加锁标识、操作）。
 */
public final class PayDetailLockHelper {

    private static final String ENTITY_LOCK = "hsas_calpersonlock";
    private static final String KEY_LOCK_UUID = "lockUuid";
    private static final String KEY_LOCK_OPERATE = "lockOperate";

    private PayDetailLockHelper() {
    }

    /** 给本次操作一个加锁标识，记在操作选项上。 */
    public static void cacheLockUuid(OperateOption option) {
        // A fresh random UUID is made on each call, so two runs of the same operation still own
        // separate locks; it must be set before lockDataByPerson reads it back.
        option.setVariableValue(KEY_LOCK_UUID, UUID.randomUUID().toString());
    }

    public static void cacheOperate(OperateOption option, String operateKey) {
        option.setVariableValue(KEY_LOCK_OPERATE, operateKey);
    }

    public static String getLockUuid(OperateOption option) {
        return option.getVariableValue(KEY_LOCK_UUID);
    }

    public static String getOperate(OperateOption option) {
        return option.getVariableValue(KEY_LOCK_OPERATE);
    }

    /** 给核算人员加锁，返回加上锁的人员；已被其他操作锁住的人员不在其中。 */
    public static synchronized List<Long> lockDataByPerson(String lockUuid, String operate, Collection<Long> calPersonIds) {
        List<Long> locked = new ArrayList<>(calPersonIds.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_LOCK);
        // The distributed lock on the entity name serializes the check-then-insert across nodes,
        // while synchronized covers only this JVM; without it, two nodes could both see a count of
        // 0 and both insert a row for the same person.
        DLock dLock = DLock.create(ENTITY_LOCK);
        dLock.lock();
        try {
            for (Long calPersonId : calPersonIds) {
                // Any existing row counts as held, whatever its id or operation, so that person is
                // left out of the result and callers compare its size with their input. A
                // duplicate id in the input finds the row just saved and is skipped.
                if (helper.count(new QFilter("calperson", "=", calPersonId).toArray()) > 0) {
                    continue;
                }
                DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(ENTITY_LOCK);
                lock.set("calperson", calPersonId);
                lock.set("lockuuid", lockUuid);
                lock.set("operate", operate);
                // The row is saved on its own so that the count in the next iteration already sees
                // it.
                SaveServiceHelper.save(new DynamicObject[] {lock});
                locked.add(calPersonId);
            }
        } finally {
            // The lock is released even if a save throws; persons saved before the failure keep
            // their rows.
            dLock.unlock();
        }
        return locked;
    }

    /** 释放本次操作（加锁标识与操作）在这些核算人员上的锁。 */
    public static synchronized void unlockDataByPersonWithoutInst(String lockUuid, String operate, List<Long> calPersonIds) {
        // A null or empty list returns without touching the entity.
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        // All three conditions must match, so locks that another id or operation holds on the same
        // persons stay in place.
        DeleteServiceHelper.delete(ENTITY_LOCK, new QFilter("lockuuid", "=", lockUuid).and("operate", "=", operate)
            .and("calperson", "in", calPersonIds).toArray());
    }
}
