// Stand-in of the maker's shared library: the user's permitted organizations and data rules, read from the store.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * 权限数据在存储里：perm_userperm（user 用户、entity 实体、permitem 权限项、org 组织，org 为 0 表示全部组织），
 * perm_datarule（user、entity、prop 基础资料属性、field、value：该属性的可选数据须满足 field = value）。
 */
public final class SWCPermissionServiceHelper {
    private static final String USER_PERM = "perm_userperm";
    private static final String DATA_RULE = "perm_datarule";

    private SWCPermissionServiceHelper() {
    }

    private static List<DynamicObject> grants(long userId, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entity);
        if (permItem != null) {
            filter.and("permitem", "=", permItem);
        }
        return Store.get().query(USER_PERM, filter.toArray(), null, -1);
    }

    /** 实体上某操作对应的权限项：实体元数据 opperms（操作 -> 权限项）；没有时为 null。 */
    public static String getPermissionOfDataEntityOperate(String entityId, String operateKey) {
        kd.bos.host.Meta meta = kd.bos.host.Meta.form(entityId);
        return meta == null ? null : meta.map("opperms").get(operateKey);
    }

    /**
     * 打开页面后用户的数据权限是否已被取消：页面的权限项（打开参数）在发起列表的单据上已无任何组织权限时，
     * 提示并返回真。
     */
    public static boolean checkCancelDataRight(kd.bos.form.IFormView view) {
        String permItemId = view.getFormShowParameter().getPermissionItemId();
        kd.bos.form.IFormView parent = view.getParentView();
        if (permItemId == null || !(parent instanceof kd.bos.list.IListView)) {
            return false;
        }
        String entityId = ((kd.bos.list.IListView) parent).getBillFormId();
        if (!grants(RequestContext.get().getCurrUserId(), entityId, permItemId).isEmpty()) {
            return false;
        }
        view.showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString("数据权限已变更，请重新打开。",
                "SWCPermissionServiceHelper_1", "swc-hsbp-business"));
        return true;
    }

    /** 当前用户在该实体该权限项上有权的组织。 */
    public static HasPermOrgResult getPermOrgs(String viewType, String appId, String entityId, String permItemId) {
        return getPermOrgs(RequestContext.get().getCurrUserId(), viewType, appId, entityId, permItemId);
    }

    /** 当前用户在该实体该权限项上有权的组织（默认视图）。 */
    public static HasPermOrgResult getPermOrgs(String appId, String entityId, String permItemId) {
        return getPermOrgs(RequestContext.get().getCurrUserId(), "01", appId, entityId, permItemId);
    }

    public static HasPermOrgResult getPermOrgs(long userId, String viewType, String appId, String entityId, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(userId, entityId, permItemId)) {
            long org = grant.getLong("org");
            if (org == 0L) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** 基础资料按创建组织受控：只取有权组织创建的数据。 */
    public static QFilter getBaseDataFilter(String entityId, List<Long> orgIds, boolean includeShare) {
        return new QFilter("createorg", "in", orgIds == null ? new ArrayList<Long>() : orgIds);
    }

    /** 该组织可用的基础资料：该组织创建的数据。 */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /** 基础资料属性的数据规则；没有规则时为 null。 */
    public static QFilter getDataRuleForBdProp(String appId, String entityId, String propKey) {
        return getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appId, entityId, propKey, null);
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityId, String propKey, String permItemId) {
        QFilter result = null;
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityId).and("prop", "=", propKey);
        for (DynamicObject rule : Store.get().query(DATA_RULE, filter.toArray(), null, -1)) {
            QFilter one = new QFilter(rule.getString("field"), "=", rule.get("value"));
            result = result == null ? one : result.and(one);
        }
        return result;
    }

    /** 有权的行政组织；有全部组织权限时为 null。 */
    public static Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entityId, String permItemId, String propKey) {
        HasPermOrgResult result = getPermOrgs(userId, "01", appId, entityId, permItemId);
        return result.hasAllOrgPerm() ? null : new LinkedHashSet<>(result.getHasPermOrgs());
    }

    /** 用户在该实体上是否有该权限项（任一组织）。 */
    public static boolean hasPerm(long userId, String appId, String entityId, String permItemId) {
        return !grants(userId, entityId, permItemId).isEmpty();
    }

    /** 用户在该实体上是否有该权限项（不区分应用）。 */
    public static boolean hasPerm(long userId, String entityId, String permItemId) {
        return !grants(userId, entityId, permItemId).isEmpty();
    }

    /** 当前用户是否有该权限项。 */
    public static boolean hasPerm(String appId, String entityId, String permItemId) {
        return hasPerm(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
    }

    /**
     * 当前用户在该实体上的数据规则（perm_datarule 中 prop 为空的行：field = value）；
     * 没有该权限项时为 null。
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityId, String permItemId) {
        return getAuthorizedDataRuleQFilter(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
    }

    /** 该用户在该实体上的数据规则；没有该权限项时为 null。 */
    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entityId, String permItemId) {
        if (!hasPerm(userId, appId, entityId, permItemId)) {
            return null;
        }
        List<QFilter> result = new ArrayList<>();
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityId).and("prop", "is null", null);
        for (DynamicObject rule : Store.get().query(DATA_RULE, filter.toArray(), null, -1)) {
            result.add(new QFilter(rule.getString("field"), "=", rule.get("value")));
        }
        return result;
    }

    /**
     * 页面打开后当前用户在页面实体上的权限是否已被取消（perm_userperm 中再没有该实体的任何权限）；
     * showTip 为 true 时在页面上提示。
     */
    public static boolean checkCancelDataAndFunctionRight(kd.bos.form.IFormView view, boolean showTip) {
        String entityId = view.getEntityId();
        if (!grants(RequestContext.get().getCurrUserId(), entityId, null).isEmpty()) {
            return false;
        }
        if (showTip) {
            view.showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString("您的权限已被取消，请刷新页面后重试。",
                    "SWCPermissionServiceHelper_1", "swc-hsbp-business"));
        }
        return true;
    }

    /** 当前用户是否超级用户。 */
    public static boolean isSuperUser() {
        return kd.bos.servicehelper.permission.PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
    }

    /** 当前用户在该实体上有权的人员组；不受限时为 null。 */
    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entityId) {
        return dimSet(entityId, "empgroup");
    }

    /** 当前用户在该实体上有权的纳税单位；不受限时为 null。 */
    public static Set<Long> getTaxUnitSetByPermItem(String appId, String entityId, String permItemId) {
        return dimSet(entityId, "taxunit");
    }

    /** perm_userdim（user、entity、dim 维度、value 值，0 为全部）里当前用户的该维度值；有 0 时为 null。 */
    private static Set<Long> dimSet(String entityId, String dim) {
        Set<Long> values = new LinkedHashSet<>();
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("entity", "=", entityId).and("dim", "=", dim);
        for (DynamicObject row : Store.get().query("perm_userdim", filter.toArray(), null, -1)) {
            long value = row.getLong("value");
            if (value == 0L) {
                return null;
            }
            values.add(value);
        }
        return values;
    }

    /** 无权限的提示。 */
    public static String getNoPermTips(String permName) {
        return kd.bos.dataentity.resource.ResManager.loadKDString("无“%s”的权限，请联系管理员。", "SWCPermissionServiceHelper_0",
                "swc-hsbp-business", new Object[0]).replace("%s", permName);
    }

    /** 该应用可用的人员范围（hsbs_empgroup 中 app 为该应用编码的数据）的主键。 */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject group : Store.get().query("hsbs_empgroup", new QFilter("app", "=", appNumber).toArray(), null, -1)) {
            ids.add(group.getLong("id"));
        }
        return ids;
    }

    /** 当前用户能否查看该实体（有其查询权限项 47150e89000000ac）。 */
    public static boolean hasViewPermission(String appId, String entityId) {
        return hasPerm(RequestContext.get().getCurrUserId(), appId, entityId, "47150e89000000ac");
    }
}
