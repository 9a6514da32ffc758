/*
 * Helps a salary file page check access to, open and prefill personal tax files.
 * initTaxFileBySalaryFile copies person, org and employee group from the parent salary file and
 * stores the file id and org in GlobalParam. propertyOfTaxChanged later reads that org back to
 * compare it with a chosen tax unit. Its confirm dialog carries a callback key such as
 * VALUE_NOT_SAME_TIPS_taxunit.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪资档案页面上个税档案的查看与添加
 */
public final class SalaryTaxFileRelViewHelper {

    /** 个税应用 */
    public static final String APP_ID_ITC = "17/+CT1QBPNP";
    /** 值与薪资档案不一致的提示回调前缀，后接字段标识 */
    public static final String VALUE_NOT_SAME_TIPS = "VALUE_NOT_SAME_TIPS_";
    /**
     * Permission item checked on the tax file entity; it is the same string as the QUERY entry of
     * ApproveBillOperationEnum.
     */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    private SalaryTaxFileRelViewHelper() {
    }

    /** 当前用户有没有人员个税档案的查询权限。 */
    public static boolean hasTaxFileQueryPerm() {
        // Uses the user of the current request, so the answer depends on who is logged in.
        return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), APP_ID_ITC,
                SalaryTaxFileRelServiceHelper.ENTITY_TAXFILE, QUERY_PERM_ITEM);
    }

    /**
     * 以查看状态打开个税档案。
     *
     * @param taxFileId 个税档案
     * @param regionId 所在个税区域（薪资档案的计薪区域）
     * @param tabIndex 打开后选中的页签序号
     * @param view 发起的页面
     * @param modal 是否以对话框打开，否则在新页签
     */
    public static void showTaxFilePreview(long taxFileId, long regionId, int tabIndex, IFormView view, boolean modal) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(SalaryTaxFileRelServiceHelper.ENTITY_TAXFILE);
        parameter.setPkId(taxFileId);
        parameter.setStatus(OperationStatus.VIEW);
        // Modal opens a dialog over the caller; otherwise the form opens as a new tab in the main
        // page.
        parameter.getOpenStyle().setShowType(modal ? ShowType.Modal : ShowType.MainNewTabPage);
        parameter.setCustomParam("regionId", regionId);
        parameter.setCustomParam("tabIndex", tabIndex);
        view.showForm(parameter);
    }

    /**
     * 从薪资档案带出添加个税档案的初值：人员、组织、人员组（覆盖已有值或只填空值），并记下来源档案。
     */
    public static void initTaxFileBySalaryFile(IFormView parentView, IFormView view, boolean overwrite) {
        DynamicObject salaryFile = parentView.getModel().getDataEntity();
        IDataModel model = view.getModel();
        for (String field : new String[]{"person", "org", "empgroup"}) {
            // Skips a field when either the tax file form or the salary file entity lacks it, so
            // such fields are left untouched.
            if (model.getProperty(field) == null || salaryFile.getDataEntityType().getProperty(field) == null) {
                continue;
            }
            // With overwrite false only empty fields are filled, so a person already chosen on the
            // tax file stays.
            if (overwrite || model.getValue(field) == null) {
                model.setValue(field, salaryFile.getDynamicObject(field));
            }
        }
        // Kept in GlobalParam, not in the model; propertyOfTaxChanged reads salaryfileorg, so this
        // must run first for that check to use the salary file org.
        GlobalParam.put("salaryfile", salaryFile.getPkValue());
        GlobalParam.put("salaryfileorg", salaryFile.getLong("org.id"));
    }

    /**
     * 字段改变：换了个税区域时，不属于该区域的纳税单位清空；选的纳税单位所属组织与薪资档案组织不同时请用户确认。
     */
    public static void propertyOfTaxChanged(IFormView view, IDataEntityProperty property, Object newValue) {
        String field = property.getName();
        IDataModel model = view.getModel();
        if ("taxregion".equals(field)) {
            DynamicObject taxUnit = (DynamicObject) model.getValue("taxunit");
            // A cleared region gives 0, so any tax unit whose country id is not 0 is then cleared
            // too.
            long regionId = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getLong("id") : 0L;
            // Example: with region 10 chosen and a tax unit whose country id is 20, the tax unit
            // is set to null; with country id 10 it is kept.
            if (taxUnit != null && taxUnit.getLong("admindivision.country.id") != regionId) {
                model.setValue("taxunit", null);
            }
        } else if ("taxunit".equals(field) && newValue instanceof DynamicObject) {
            Object fileOrg = GlobalParam.get("salaryfileorg");
            // Falls back to the tax file's own org when no salary file org was stored or it is not
            // a Long.
            long orgId = fileOrg instanceof Long ? (Long) fileOrg : model.getDataEntity().getLong("org.id");
            // An org id of 0 means there is nothing to compare, so no confirm is shown.
            if (orgId != 0L && ((DynamicObject) newValue).getLong("org.id") != orgId) {
                view.showConfirm(ResManager.loadKDString("纳税单位所属组织与薪资档案的组织不一致，请确认。",
                        "SalaryTaxFileRelViewHelper_0", "swc-hsas-business"), MessageBoxOptions.OK,
                        new ConfirmCallBackListener(VALUE_NOT_SAME_TIPS + field));
            }
        }
    }
}
