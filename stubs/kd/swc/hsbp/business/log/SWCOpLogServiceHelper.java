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

    /** 记一条操作日志，结果描述按参数填充（{0}、{1}…）。 */
    public static void addOpLog(String appId, String entityId, String opKey, String billNo, MultiLangEnumBridge opDesc, String[] opDescParams) {
        addOpLog(appId, entityId, opKey, billNo, opDesc == null ? null
                : new MultiLangEnumBridge(java.text.MessageFormat.format(opDesc.loadKDString(), (Object[]) opDescParams), null, null));
    }

    /** 记页面上的操作日志：操作名称与结果描述按参数填充（{0}、{1}…）。 */
    public static void addOpLog(kd.bos.form.IFormView view, String opKey, MultiLangEnumBridge opName, String[] opNameParams,
            MultiLangEnumBridge opDesc, String[] opDescParams) {
        DynamicObject log = new DynamicObject(Meta.entityType(LOG_ENTITY));
        log.set("app", view.getFormShowParameter().getAppId());
        log.set("entity", view.getEntityId());
        log.set("opkey", opKey);
        log.set("opname", fill(opName, opNameParams));
        log.set("opdesc", fill(opDesc, opDescParams));
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        Store.get().put(LOG_ENTITY, log);
    }

    /** 记页面上的操作日志：对象编号与按参数填充的结果描述。 */
    public static void addOpLog(kd.bos.form.IFormView view, String opKey, String billNo, MultiLangEnumBridge opDesc, String[] opDescParams) {
        DynamicObject log = new DynamicObject(Meta.entityType(LOG_ENTITY));
        log.set("app", view.getFormShowParameter().getAppId());
        log.set("entity", view.getEntityId());
        log.set("opkey", opKey);
        log.set("billno", billNo);
        log.set("opdesc", fill(opDesc, opDescParams));
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        Store.get().put(LOG_ENTITY, log);
    }

    private static String fill(MultiLangEnumBridge text, String[] params) {
        if (text == null) {
            return null;
        }
        return params == null ? text.loadKDString() : java.text.MessageFormat.format(text.loadKDString(), (Object[]) params);
    }

    /** 记页面上的操作日志：操作名称（按参数填充）与结果描述。 */
    public static void addOpLog(kd.bos.form.IFormView view, String opKey, MultiLangEnumBridge opName, String[] opNameParams,
            MultiLangEnumBridge opDesc) {
        addOpLog(view, opKey, opName, opNameParams, opDesc, null);
    }
}
