/*
 * Static helpers for on-hold detail screens. They look up the decimal precision of salary items,
 * round amounts to a scale, and read or write the attachment records of on-hold bills. Attachments
 * are bos_attachment rows keyed by the on-hold entity name plus a bill id, so getFileUrls and
 * uploadFiles both use ENTITY_ONHOLDBILL from OnHoldBillHelper. uploadFiles relies on the page
 * cache entry attacheInfoMap being filled before the upload event so that it can supply file
 * names.
 */
package kd.swc.hsas.business.onhold.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 停缓发明细的公共方法：薪资项目精度、金额格式、附件。
 */
public final class OnHoldDetailHelper {

    /** 附件：实体、单据主键、文件名、地址 */
    public static final String ENTITY_ATTACHMENT = "bos_attachment";
    private static final String ENTITY_SALARYITEM = "hsbs_salaryitem";

    private OnHoldDetailHelper() {
    }

    /**
     * 薪资项目的数据精度：键为项目id文本，值为带 scale 的精度数据；项目没有精度时值为 null。
     */
    public static Map<String, DynamicObject> getSalaryItemDataPrecisionInfoMap(Set<Long> salaryItemIds) {
        // Null or empty input returns an empty map without a query.
        Map<String, DynamicObject> result = new HashMap<>(16);
        if (salaryItemIds == null || salaryItemIds.isEmpty()) {
            return result;
        }
        DynamicObject[] items = new SWCDataServiceHelper(ENTITY_SALARYITEM).query("id,dataprecision.id,dataprecision.scale",
            new QFilter("id", "in", salaryItemIds).toArray());
        for (DynamicObject item : items) {
            // An item with no precision still gets a key mapped to null, so containsKey separates
            // "found, no precision" from "not found".
            Object precision = item.get("dataprecision");
            // Keys are the id as text, so callers must look up with String.valueOf of the Long,
            // not the Long itself.
            result.put(item.getString("id"), precision instanceof DynamicObject ? (DynamicObject) precision : null);
        }
        return result;
    }

    /** 按精度四舍五入。 */
    public static BigDecimal getScaleFormatValue(BigDecimal amount, int scale) {
        // HALF_UP rounds ties away from zero: 12.345 at scale 2 gives 12.35 and -12.345 gives
        // -12.35, while a larger scale pads with zeros.
        return amount == null ? null : amount.setScale(scale, RoundingMode.HALF_UP);
    }

    /** 停缓发单据的附件地址。 */
    public static List<String> getFileUrls(List<Long> onHoldIds) {
        List<String> urls = new ArrayList<>();
        if (onHoldIds == null || onHoldIds.isEmpty()) {
            return urls;
        }
        // The entity condition keeps out attachments of other entities that happen to have the
        // same bill id.
        QFilter filter = new QFilter("entity", "=", OnHoldBillHelper.ENTITY_ONHOLDBILL).and("billid", "in", onHoldIds);
        // Rows are sorted by attachment id, and the URLs of all given bills are merged into one
        // flat list with no per-bill grouping.
        for (DynamicObject attachment : new SWCDataServiceHelper(ENTITY_ATTACHMENT).query("id,url", filter.toArray(), "id")) {
            urls.add(attachment.getString("url"));
        }
        return urls;
    }

    /** 文件服务内的路径按 UTF-8 编码后才能拼进下载地址。 */
    public static String getEncodedUrl(String url) {
        // URLEncoder applies form encoding, so '/' becomes %2F and a space becomes '+'.
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    /**
     * 把上传的文件记为所选停缓发单据的附件；文件名取自上传前存入页面缓存的 attacheInfoMap。
     */
    @SuppressWarnings("unchecked")
    public static void uploadFiles(UploadEvent evt, IListView listView) {
        // Only the first selected row receives the files; with no selected row, get(0) throws, so
        // a selection is a precondition.
        Object billId = listView.getSelectedRows().get(0).getPrimaryKeyValue();
        // The cache maps a file name to an info map holding url; it is inverted below so that each
        // uploaded URL can find its name.
        Map<String, Map<String, Object>> infoMap = new SWCPageCache(listView).get("attacheInfoMap", Map.class);
        Map<String, String> nameByUrl = new HashMap<>(16);
        if (infoMap != null) {
            for (Map.Entry<String, Map<String, Object>> info : infoMap.entrySet()) {
                // If two names share a URL, the entry iterated last wins, and HashMap order
                // decides which one that is.
                nameByUrl.put(String.valueOf(info.getValue().get("url")), info.getKey());
            }
        }
        List<DynamicObject> attachments = new ArrayList<>();
        for (Object url : evt.getUrls()) {
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(ENTITY_ATTACHMENT);
            attachment.set("entity", OnHoldBillHelper.ENTITY_ONHOLDBILL);
            attachment.set("billid", billId);
            attachment.set("url", String.valueOf(url));
            // A URL missing from the cache leaves name null.
            attachment.set("name", nameByUrl.get(String.valueOf(url)));
            attachment.set("createtime", new Date());
            attachments.add(attachment);
        }
        // All new attachments are saved together in one call after the loop.
        SaveServiceHelper.save(attachments.toArray(new DynamicObject[0]));
    }
}
