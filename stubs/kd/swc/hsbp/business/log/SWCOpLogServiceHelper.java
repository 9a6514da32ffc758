// Stand-in of the maker's shared library: writes operation logs into the store (entity bos_operationlog).
package kd.swc.hsbp.business.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public final class SWCOpLogServiceHelper {
    private static final String LOG_ENTITY = "bos_operationlog";

    private SWCOpLogServiceHelper() {
    }

    /** 记一条操作日志：应用、实体、操作、对象编号、操作结果描述。 */
    public static void addOpLog(String appId, String entityId, String opKey, String billNo, MultiLangEnumBridge opDesc) {
        DynamicObject log = new DynamicObject(Meta.entityType(LOG_ENTITY));
        log.set("app", appId);
        log.set("entity", entityId);
        log.set("opkey", opKey);
        log.set("billno", billNo);
        log.set("opdesc", opDesc == null ? null : opDesc.loadKDString());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        Store.get().put(LOG_ENTITY, log);
    }
}
