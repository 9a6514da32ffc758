/*
 * Blocks deletion of rows in the sceneentity entry when any selected row already holds scene data,
 * and leaves every other operation untouched. It reads the selected row indexes from the client
 * view and checks each row for an audit period, a current calculation period or a change time. If
 * any row has data, it shows one of two messages, depending on whether one or several rows were
 * selected, and cancels the delete.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 补发计薪 EDIT PAGE PLUGIN《补发计算场景记录表》
 * 删除场景数据
 */
public class CalTimeRecordEdit extends SWCDataBaseEdit {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();

        switch (opKey) {
            case "deleteentry":
                // 删除分录是否控制
                DynamicObjectCollection sceneentity = this.getModel().getEntryEntity("sceneentity");

                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                // The indexes come from the client's entry state, so they follow what the user
                // ticked on screen and are used directly as positions in the model's sceneentity
                // collection.
                int[] rowIndexs = proxy.getEntryState("sceneentity").getSelectedRows();
                if (rowIndexs != null && rowIndexs.length > 0) {
                    boolean hasData = false;
                    // The number of selected rows only decides which message is shown; the check
                    // itself is the same for one row or many.
                    boolean oneData = rowIndexs.length == 1;
                    for (int index : rowIndexs) {
                        DynamicObject sceneObj = sceneentity.get(index);
                        Long auditPeriod = sceneObj.getLong("auditperiod.id");
                        Long curCalPeriod = sceneObj.getLong("curcalperiod.id");
                        Date curChangeTime = sceneObj.getDate("curchangetime");
                        // A row counts as having data when either period id is positive or the
                        // change time is set; for example, ids 0 and 0 with a null time leave
                        // hasData false and the row may be deleted.
                        if (auditPeriod > 0 || curCalPeriod > 0 || curChangeTime != null) {
                            hasData = true;
                        }
                    }
                    if (hasData) {
                        if (oneData) {
                            this.getView().showErrorNotification(ResManager.loadKDString("所选场景存在数据，不允许删除。", "CalTimeRecordEdit_0", "swc-hsas-formplugin", new Object[0]));
                        } else {
                            this.getView().showErrorNotification(ResManager.loadKDString("部分分录存在数据，不允许删除。", "CalTimeRecordEdit_1", "swc-hsas-formplugin", new Object[0]));
                        }
                        // Cancelling stops the whole operation, so with three rows selected and
                        // only one holding data, none of the three is deleted.
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }
}
