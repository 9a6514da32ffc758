/*
 * Static utilities shared by agency pay bill code. They cover a permission check and an
 * eligibility filter built as queries, amount rounding and display formatting, and navigation to
 * the bill list. Each method works on its arguments alone, and none keeps state between calls.
 */
package kd.swc.hsas.business.agencypay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 代发单的公共方法。
 */
public final class AgencyPayHelper {

    /** 代发单 */
    public static final String ENTITY_AGENCYPAYBILL = "hsas_agencypaybill";
    /** 发放明细 */
    public static final String ENTITY_PAYDETAIL = "hsas_paydetail";

    private AgencyPayHelper() {
    }

    /**
     * 代发单的薪资核算组数据权限：单据上的核算组都属于该权限项下有权的组织时为 true。
     * 有全部组织权限时不限制，返回 null。
     */
    public static Map<Long, Boolean> validateGrpPerm(String permItemId, List<Long> billIds) {
        // Asks for the current user's permitted organizations on this entity and permission item;
        // the remaining two arguments are fixed values passed through.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(RequestContext.get().getCurrUserId(), "29",
            "/UHMBBGZQ65X", ENTITY_AGENCYPAYBILL, permItemId);
        // Returns null rather than an empty map to mean no restriction, so callers check for null
        // before reading the map.
        if (permOrgs.hasAllOrgPerm()) {
            return null;
        }
        Set<Long> orgs = new LinkedHashSet<>(permOrgs.getHasPermOrgs());
        Map<Long, Boolean> result = new HashMap<>(16);
        for (DynamicObject bill : new SWCDataServiceHelper(ENTITY_AGENCYPAYBILL).query("id,payrollgrpmul",
            new QFilter("id", "in", billIds).toArray())) {
            // A bill with no payroll groups stays true. A single missing group, or a group whose
            // organization is outside the permitted set, makes it false.
            boolean permitted = true;
            for (DynamicObject grp : bill.getDynamicObjectCollection("payrollgrpmul")) {
                DynamicObject group = grp.getDynamicObject("fbasedataid");
                if (group == null || !orgs.contains(group.getLong("org.id"))) {
                    permitted = false;
                }
            }
            // Ids the query does not return are absent from the map rather than mapped to false.
            result.put(bill.getLong("id"), permitted);
        }
        return result;
    }

    /**
     * 可加入代发单的发放明细：与代发单同组织、属于代发单的核算组（代发单未限定核算组时不限），
     * 尚未生成代发单、未废弃、停缓发状态为空或已解薪。
     */
    public static QFilter getQFilter(long billId, Set<Long> detailIds, List<Long> payrollGroupIds, long orgId) {
        // The conditions are ANDed, and the on-hold part is itself an OR, so a detail passes with
        // no on-hold status or with status "4".
        QFilter filter = new QFilter("org", "=", orgId)
            .and(new QFilter("agencypaybill", "is null", null))
            .and("isabandon", "!=", Boolean.TRUE)
            .and(new QFilter("onholdstatus", "is null", null).or("onholdstatus", "=", "4"));
        // A null or empty group list adds no group condition, so every group in the organization
        // qualifies.
        if (payrollGroupIds != null && !payrollGroupIds.isEmpty()) {
            filter.and("payrollgroup", "in", payrollGroupIds);
        }
        return filter;
    }

    /** 按币别精度四舍五入；金额为空时为 0。 */
    public static BigDecimal setAmountScale(BigDecimal amount, int scale) {
        // Example: 12.345 at scale 2 gives 12.35, and null at scale 2 gives 0.00.
        return (amount == null ? BigDecimal.ZERO : amount).setScale(scale, RoundingMode.HALF_UP);
    }

    /** 千分位格式，小数位保持原样，如 "1234567.50" 得 "1,234,567.50"。 */
    public static String formateDecimal(String number) {
        BigDecimal value = new BigDecimal(number);
        StringBuilder pattern = new StringBuilder("#,##0");
        // The pattern gets one 0 per fractional digit, so trailing zeros survive: "1234.500" gives
        // 1,234.500 and "1234" gives 1,234. Separators follow the JVM default locale, and a
        // non-numeric string throws NumberFormatException.
        if (value.scale() > 0) {
            pattern.append('.');
            for (int i = 0; i < value.scale(); i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString()).format(value);
    }

    /** 在新页签打开这些代发单的列表。 */
    public static void viewAgencyPayBill(IFormView view, Collection<Long> billIds) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(ENTITY_AGENCYPAYBILL);
        // Opens the list in a new main tab rather than as a modal.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // List.of is immutable, so the filter list is wrapped in an ArrayList. The ids are also
        // copied, so any Collection type works as input.
        parameter.setListFilterParameter(new ListFilterParameter(
            new java.util.ArrayList<>(List.of(new QFilter("id", "in", new java.util.ArrayList<>(billIds)))), null));
        view.showForm(parameter);
    }

    /** 文本主键转为长整型。 */
    public static Set<Long> stringToLong(Collection<?> ids) {
        // Converts through String.valueOf, so Long, Integer or numeric strings all work.
        // LinkedHashSet keeps input order and drops duplicates, so ["2","1","2"] gives [2, 1]. A
        // null or non-numeric element throws NumberFormatException.
        Set<Long> result = new LinkedHashSet<>(ids.size());
        for (Object id : ids) {
            result.add(Long.valueOf(String.valueOf(id)));
        }
        return result;
    }

    /** 含该发放明细的代发单：主键 -> 单据状态。 */
    public static Map<Long, String> queryAgencyIdByDetailId(Long detailId) {
        Map<Long, String> result = new LinkedHashMap<>(4);
        // A null id returns an empty map without querying.
        if (detailId == null) {
            return result;
        }
        for (DynamicObject bill : new SWCDataServiceHelper(ENTITY_AGENCYPAYBILL).query("id,billstatus",
            new QFilter("entryentity.paydetail", "=", detailId).toArray())) {
            result.put(bill.getLong("id"), bill.getString("billstatus"));
        }
        return result;
    }
}
