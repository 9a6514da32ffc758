/*
 * Checks that the user holds the query permission on a calculation approval bill before it opens
 * from the list. When the permission is denied, the open is cancelled and a tip is shown.
 * Otherwise a shared helper adjusts the show parameters.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.enums.ApproveBillOperationEnum;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 单据列表中超链接点击
 */
@SdkDeprecated
public class CalApproveBillHyperLinkList extends SWCDataBaseList {
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        BillShowParameter showParameter = event.getParameter();
        BillOperationStatus billStatus = showParameter.getBillStatus();
        // Only existing bills have a primary key to check, so ADDNEW opens skip both the
        // permission check and the helper.
        if (!billStatus.equals(BillOperationStatus.ADDNEW)) {
            Long approveBillId = (Long) showParameter.getPkId();
            List<Long> approveBillIds = new ArrayList(10);
            approveBillIds.add(approveBillId);
            Map<Long, Boolean> approveBillGrpPermMaps = HSASCalApproveBillHelper.validateGrpPerm(ApproveBillOperationEnum.QUERY.getPermItemId(), approveBillIds);
            // A null map gives no verdict, and the bill then opens as if the permission were held.
            if (approveBillGrpPermMaps != null && !approveBillGrpPermMaps.get(approveBillId)) {
                this.getView().showTipNotification(ResManager.loadKDString("您仅有审批单的部分数据权限，无法操作。", "CalApproveBillEdit_11", "swc-hsas-formplugin"));
                event.setCancel(true);
            } else {
                IListView listView = (IListView) this.getView();
                SWCShowFormServiceHelper.setShowParameter(showParameter, listView);
            }
        }
    }
}
