// Stand-in of the maker's shared library: show parameters of the shared dialogs.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class SWCShowFormServiceHelper {
    /** 批量操作结果弹框。 */
    public static final String OPERATION_RESULT_FORM = "hsbp_operationresult";

    private SWCShowFormServiceHelper() {
    }

    /** 操作结果弹框：标题、汇总信息和逐条失败原因。 */
    public static FormShowParameter getOperationResultParameter(String title, String message, List<String> errorMsgList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(OPERATION_RESULT_FORM);
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("message", message);
        parameter.setCustomParam("errorMsgList", errorMsgList);
        return parameter;
    }

    /** 列表所选（或焦点）行在其单据表单上的打开参数（新页签）。 */
    public static kd.bos.base.BaseShowParameter getBaseShowParameter(kd.bos.list.IListView listView) {
        kd.bos.base.BaseShowParameter parameter = new kd.bos.base.BaseShowParameter();
        parameter.setFormId(((kd.bos.mvc.list.AbstractListView) listView).getBillFormId());
        Object pk = listView.getSelectedRows().isEmpty() ? listView.getFocusRowPkId() : listView.getSelectedRows().get(0).getPrimaryKeyValue();
        parameter.setPkId(pk);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * 从列表打开单据的参数：在新页签打开；标题为单据名称加单据编号；列表当前的行序（主键）随参数带给单据页面，供上一条、下一条使用。
     */
    public static void setShowParameter(kd.bos.bill.BillShowParameter showParameter, kd.bos.list.IListView listView) {
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        kd.bos.mvc.list.AbstractListView list = (kd.bos.mvc.list.AbstractListView) listView;
        java.util.List<Object> pks = new java.util.ArrayList<>();
        list.getRows().forEach(row -> pks.add(row.getPkValue()));
        showParameter.setCustomParam("listPkIds", pks);
        kd.bos.dataentity.entity.DynamicObject bill = kd.bos.host.Store.get().find(list.getListEntityId(), showParameter.getPkId());
        String caption = kd.bos.host.Meta.formOrBare(showParameter.getFormId()).caption();
        if (bill != null && bill.getDataEntityType().getProperty("billno") != null) {
            caption = caption + " - " + bill.getString("billno");
        }
        showParameter.setCaption(caption);
    }

    /** 该表单（实体）上主键为 pk 的数据是否存在。 */
    public static boolean isExists(Object pk, String formId) {
        kd.bos.host.Meta meta = kd.bos.host.Meta.form(formId);
        String entity = meta == null || meta.entity() == null ? formId : meta.entity();
        return pk != null && kd.bos.host.Store.get().find(entity, pk) != null;
    }

    /** 单据状态（A 暂存、B 已提交、C 已审核）对应的单据界面状态。 */
    public static kd.bos.bill.BillOperationStatus getBillOperationStatus(String billStatus) {
        if ("A".equals(billStatus)) {
            return kd.bos.bill.BillOperationStatus.EDIT;
        }
        if ("B".equals(billStatus)) {
            return kd.bos.bill.BillOperationStatus.SUBMIT;
        }
        if ("C".equals(billStatus)) {
            return kd.bos.bill.BillOperationStatus.AUDIT;
        }
        return kd.bos.bill.BillOperationStatus.VIEW;
    }
}
