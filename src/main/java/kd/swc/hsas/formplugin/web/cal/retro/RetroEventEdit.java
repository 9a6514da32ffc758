/*
 * Backs the edit form of a payroll retro event, where a salary file and a payroll scene are picked
 * and the form decides whether the record may be edited. registerListener hooks this class into
 * the F7 pickers of both fields and into the salary file's detail link. The salary file drives the
 * scene: changing it clears the scene, and the scene picker is limited to the file's org.
 * afterBindData sets the view or edit state from the event source and reference status, and
 * beforeDoOperation guards save with the same reference status. Closing the form refreshes the
 * parent view.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.utils.RetroCalUtils;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class RetroEventEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent> {

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		BasedataEdit sceneItem = this.getView().getControl("payrollscene");
		sceneItem.addBeforeF7SelectListener(this);
		BasedataEdit salaryFile = this.getView().getControl("salaryfile");
		salaryFile.addBeforeF7SelectListener(this);
		BasedataEdit salaryFileEdit = this.getControl("salaryfile");
		salaryFileEdit.addBeforeF7ViewDetailListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String fieldKey = args.getProperty().getName();
		if (SWCStringUtils.equals("salaryfile", fieldKey)) {
			// 人员薪资档案变更，清空“薪资核算场景”数据项
			this.getModel().beginInit();
			this.getModel().setValue("payrollscene", null);
			this.getModel().endInit();
			this.getView().updateView("payrollscene");
		}
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		// Decides read-only or editable. Only source "2" may be edited, and not once the reference
		// status is "2". For example, source "2", reference status "1", opened in edit status
		// leaves Save and Cancel visible and hides Close.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String eventSource = dataEntity.getString("eventsource");
		String refStatus = dataEntity.getString("refstatus");
		if (!SWCStringUtils.equals("2", eventSource)) {// 事件来源不为2时只能查看，不可修改、保存
			((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
			this.getView().setVisible(Boolean.FALSE, new String[] { "btnsave", "btncancel" });
		} else {
			if (SWCStringUtils.equals("2", refStatus)) {// 已引用 查看
				((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
				this.getView().setVisible(Boolean.FALSE, new String[] { "btnsave", "btncancel" });
			} else {
				if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {// 页面为查看状态
					this.getView().setVisible(Boolean.FALSE, new String[] { "btnsave", "btncancel" });
					this.getView().setVisible(Boolean.TRUE, new String[] { "btnclose" });
				} else {
					this.getView().setVisible(Boolean.FALSE, new String[] { "btnclose" });
					this.getView().setVisible(Boolean.TRUE, new String[] { "btnsave", "btncancel" });
				}
			}
		}
		// Resets the changed flag so that the status and visibility changes made during binding
		// are not taken as user edits.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		if (SWCStringUtils.equals("payrollscene", fieldKey)) {
			// The scene list is filtered by the salary file's org. getLong yields 0 when no file
			// is set, which the check below catches before any filter is built.
			Long org = dataEntity.getLong("salaryfile.org.id");// 算薪管理组织
			if (dataEntity.getLong("salaryfile.id") == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择“人员薪资档案”。", "RetroEventEdit_0",
						"swc-hsas-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}
			this.addOrgFilter(event, org);
		} else if (SWCStringUtils.equals("salaryfile", fieldKey)) {
			// The salary file list is cut to the orgs the user may maintain retro events in. No
			// filter is added when the result is null or the user holds all orgs.
			ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
			ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
			HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29",
					"/UHMBBGZQ65X", "hsas_retroevent", "47150e89000000ac");
			if ((null != hasPermOrgResult) && (!hasPermOrgResult.hasAllOrgPerm())) {
				listFilterParameter.getQFilters()
						.add(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));// 档案的算薪管理组织
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only "save" is guarded. That case falls through into the default break.
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
        case "save":
            Long eventId = (Long)this.getModel().getDataEntity().getPkValue();
            // A new record has a zero key and no references yet, so the only check is whether
            // retro calculation is enabled.
            if (eventId == 0) {//新增事件
            	this.checkIsEnableRetroCal(args);
            	return;
            }
            RetroCalService retroCalService = new RetroCalService();
            Map<String, String> eventRefInfo = retroCalService.getRetroEventRefInfo(eventId);
            String refStatus = eventRefInfo.get("refStatus");
            String refTask = eventRefInfo.get("refTask");
            //refStatus=2 表示已被引用，不可保存
            if (SWCStringUtils.equals("2", refStatus)) {
            	String errMsg = ResManager.loadKDString("薪资回溯事件已被核算任务“{0}”引用，请先将对应薪资档案进行回滚计算。", "RetroEventListPlugin_3",
						"swc-hsas-formplugin", new Object[]{refTask});
                this.getView().getParentView().showTipNotification(errMsg);
                args.setCancel(true);
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
		default:
			break;
		}
	}

    /**
     * Cancels the operation and shows a tip when RetroCalUtils reports that retro calculation is
     * not enabled. Nothing is done when it is enabled.
     */
    private void checkIsEnableRetroCal(BeforeDoOperationEventArgs args) {
        Boolean isEnableRetroCal = RetroCalUtils.isEnableRetroCal();
        if (!isEnableRetroCal) {
        	String errorMsg = ResManager.loadKDString("回溯计算功能灰度中，不允许创建薪资回溯事件，请联系管理员。", "RetroEventListPlugin_2", "swc-hsas-formplugin", new Object[0]);
            this.getView().showTipNotification(errorMsg);
            args.setCancel(true);
            return;
        }
    }

	//关闭时刷新父页面
	@Override
	public void beforeClosed(BeforeClosedEvent args) {
        super.beforeClosed(args);
        IFormView parentView = this.getView().getParentView();
        
        // Queues a refresh on the parent, and sendFormAction forwards the parent's actions so the
        // refresh takes effect while this form closes.
        parentView.invokeOperation("refresh");
        this.getView().sendFormAction(parentView);
	}

	/**
	 * Adds two filters on the scene's "org" to the picker's list, so a scene must match the salary
	 * file's org and, when permissions are restricted, also lie in a permitted org.
	 */
	private void addOrgFilter(BeforeF7SelectEvent event, Long org) {
		ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        
        //过滤算薪管理组织
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(new QFilter("org", "=", org));
    
        //过滤授权组织
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29",
				"/UHMBBGZQ65X", "hsas_payrollscene", "47150e89000000ac");
		if ((null != hasPermOrgResult) && (!hasPermOrgResult.hasAllOrgPerm())) {
        	qFilters.add(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));//算薪管理组织
        }
	}

	@Override
    public void accept(BeforeF7ViewDetailEvent event) {
        // For the salary file field, the default detail view is cancelled and the helper builds
        // and opens the salary file form for the selected key instead. Other fields keep the
        // default behaviour.
        BasedataEdit base = (BasedataEdit) event.getSource();
        String key = base.getFieldKey();
        if ("salaryfile".equals(key)) {
            event.setCancel(true);
            SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView((Long)event.getPkId(), this.getView(), "true");
        }
    }
}
