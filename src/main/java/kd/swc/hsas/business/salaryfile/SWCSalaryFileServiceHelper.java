/*
 * Opens a salary file in a new main tab, in view or edit mode. The file is first queried by id. If
 * it is missing, or the id is null or 0, the calling view shows an error notification and no form
 * opens. The tab caption is the localized form name joined to the file's number.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案的公共服务。
 */
public final class SWCSalaryFileServiceHelper {

    /** 薪资档案 */
    public static final String ENTITY_SALARYFILE = "hsas_salaryfile";

    private SWCSalaryFileServiceHelper() {
    }

    /**
     * 查出薪资档案并以查看状态在新页签打开；档案不存在时提示。
     *
     * @param salaryFileId 薪资档案id
     * @param view 发起的页面
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view) {
        assembleSalaryFileDataAndOpenFormView(salaryFileId, view, "true");
    }

    /**
     * 同上；isView 为 "true" 时以查看状态打开，否则以修改状态打开。
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view, String isView) {
        // A null or 0 id skips the query and goes straight to the error notification.
        DynamicObject salaryFile = salaryFileId == null || salaryFileId == 0L ? null
            : new SWCDataServiceHelper(ENTITY_SALARYFILE).queryOne("id,number,person.name", salaryFileId);
        if (salaryFile == null) {
            view.showErrorNotification(ResManager.loadKDString("薪资档案不存在，可能已被删除。",
                "SWCSalaryFileServiceHelper_0", "swc-hsas-business"));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(ENTITY_SALARYFILE);
        parameter.setPkId(salaryFileId);
        // Any isView other than "true", including null, opens the file in edit mode.
        parameter.setStatus("true".equals(isView) ? OperationStatus.VIEW : OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCaption(ResManager.loadKDString("薪资档案", "SWCSalaryFileServiceHelper_1", "swc-hsas-business")
            + " - " + salaryFile.getString("number"));
        view.showForm(parameter);
    }
}
