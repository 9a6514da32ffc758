/*
 * Customises the Vietnam social insurance list. Clicking an employee number opens the record in a
 * read-only view tab after checking that the record still exists. The copy operation is replaced
 * by a modal add form that receives the focus row's id, and more than one selected row is refused.
 * When the list is embedded in a view whose show parameter carries the hsas_vninsuinfhisview_ly
 * map, the rows are limited to that map's vninsurunitId.
 */
package kd.swc.hsas.formplugin.web.vninsuinfo;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.MapUtils;

/**
 * Description: 越南社保信息列表界面
 */
public class VnInsuInfoListPlugin extends SWCDataBaseList {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("employee_person_number".equals(fieldName)
               && args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {
            // The standard open for this link is cancelled and replaced by the view form below.
            args.setCancel(true);
            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
            BillList billList = (BillList) (args.getHyperLinkClickEvent().getSource());
            billList.getBillFormId();
            Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
            // The record is re-read by primary key, so a row deleted since the list loaded gives
            // an error instead of an empty form.
            DynamicObject hrpiVninsuInfo = QueryServiceHelper.queryOne("hrpi_vninsuinfo", "id,employee.person.name",
                   new QFilter("id", "=", pkId).toArray());
            if (hrpiVninsuInfo != null) {
               BillShowParameter showParameter = new BillShowParameter();
               showParameter.setFormId("hsas_vninsuinfoview_ly");
                String kdString = ResManager.loadKDString("越南社保信息-{0}",
                       "VnInsuInfoListPlugin_01",
                       "swc-hsas-formplugin",
                       new Object[]{hrpiVninsuInfo.getString("employee.person.name")});
               showParameter.setCaption(kdString);
               showParameter.setPkId(pkId);
               // The value repeats the key, so the parameter works as a marker on the opened view.
               showParameter.setCustomParam("hsas_vninsuinfoview_ly", "hsas_vninsuinfoview_ly");
               showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
               this.getView().showForm(showParameter);
            } else {
                String  kdString = ResManager.loadKDString("当前选择数据不存在或者已经被删除，请检查。",
                                                                "VnInsuInfoListPlugin_02",
                                                                "swc-hsas-formplugin");
                this.getView().showErrorNotification(kdString);
            }
       }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("copy".equals(operateKey)) {
            // The standard copy is always cancelled; copying goes through the add form instead.
            args.setCancel(true);
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
            // Any count other than one, including zero, is refused with the same tip.
            if (listSelectedRowCollection.size() != 1) {
                String kdString = ResManager.loadKDString("不支持批量复制，请重新选择数据。",
                       "VnInsuInfoListPlugin_03",
                       "swc-hsas-formplugin");
                this.getView().showTipNotification(kdString);
                return;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("hsas_vninsuinfoadd_ly");
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setHasRight(true);
            // The source id comes from the focus row, passed as a string.
            showParameter.setCustomParam("copyDataId", String.valueOf(this.getFocusRowPkId()));
            // The result of the modal comes back to this plugin under the key copyCloseKey.
            showParameter.setCloseCallBack(new CloseCallBack(this,"copyCloseKey"));
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        IFormView parentView = this.getView().getParentView();
        // A list opened on its own has no parent view, so no unit filter is added.
        if (parentView == null){
            return;
        }
        FormShowParameter showParameter = parentView.getFormShowParameter();
        // This is the same map key that VnInsuInfHisViewPlugin reads from its own show parameter.
        Map customParam = (Map)showParameter.getCustomParam("hsas_vninsuinfhisview_ly");
        if (customParam == null){
            return;
        }
        Long vnInsurUnitId = MapUtils.getLong(customParam, "vninsurunitId");
        // An id of 0 adds no filter, so all units are listed.
        if (vnInsurUnitId != null && vnInsurUnitId != 0L) {
            e.addCustomQFilter(new QFilter("vninsurunit.id", "=", vnInsurUnitId));
        }

    }
}
