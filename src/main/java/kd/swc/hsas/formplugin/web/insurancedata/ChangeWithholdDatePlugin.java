/*
 * Provides the modal dialog where a user picks a new withhold date, withhold type and payroll
 * group for selected insurance data. registerListener hooks the payroll group lookup so
 * beforeF7Select can limit the groups offered by status, version and, where the user's permission
 * requires it, by organisation. When the "donothing_ok" operation finishes, afterDoOperation
 * checks permission again, then reads the three fields and passes them to the parent list as a
 * string map before closing. The parent list's close callback turns that map into the actual
 * change operation.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class ChangeWithholdDatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String PAY_ROLL_GROUP = "payrollgroup";

    @Override
    public void registerListener(EventObject e) {
        // Registering the payroll group field's lookup listener is what sends its selections
        // through beforeF7Select; without it the lookup would show every payroll group.
        this.addClickListeners("btnok");
        BasedataEdit payrollGroup = (BasedataEdit) this.getControl(PAY_ROLL_GROUP);
        payrollGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // 根据字段标识，处理不同字段的过滤条件
        switch (fieldKey){
            case PAY_ROLL_GROUP:
                //查询对象的过滤
                QFilter qFilter = new QFilter("status", "=", "C");
                qFilter.and("enable", "=", "1");
                qFilter.and("iscurrentversion", "=", Boolean.TRUE);
                // 【分岗过滤】分岗权限过滤
                String permissionOfDataEntityOperate = SWCPermissionServiceHelper.getPermissionOfDataEntityOperate("hsas_insurancedata", "changgewithholddate");
                if (!SWCStringUtils.isEmpty(permissionOfDataEntityOperate)) {
                    // 【分岗过滤】按有权组织过滤
                    HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_insurancedata", permissionOfDataEntityOperate);
                    // A null result or full organisation permission leaves the organisation
                    // unrestricted; otherwise only groups whose org is in the user's permitted
                    // list remain selectable.
                    if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                        qFilter.and("org", "in", hasPermOrgs);
                    }
                }
                event.getCustomQFilters().add(qFilter);
                break;
            default:
                break;
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            case "donothing_ok":
                String entityName = EntityMetadataCache.getDataEntityType("hsas_insurancedata")
                    .getDisplayName().getLocaleValue();
                //权限的判断
                //分岗授权
                String permissionOfDataEntityOperate = SWCPermissionServiceHelper.getPermissionOfDataEntityOperate("hsas_insurancedata",
                    "changgewithholddate");
                // With no permission item resolved, the handler returns without sending data back,
                // so the dialog stays open and nothing changes.
                if (SWCStringUtils.isEmpty(permissionOfDataEntityOperate)) {
                    return;
                }
                String permItemName = PayrollTaskHelper.getPermItemName(permissionOfDataEntityOperate);
                // The current user is checked against the same resolved permission item; on
                // failure the message names the entity's display name and the permission item's
                // name, and the dialog stays open.
                boolean hasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                    "hsas_insurancedata", permissionOfDataEntityOperate);
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“{0}”的“{1}”权限，请联系管理员。",
                        "ChangeWithholdDatePlugin_1", "swc-hsas-formplugin", entityName, permItemName));
                    return;
                }
                // A true result ends the handler before any data is returned or the dialog is
                // closed.
                boolean ischanged= SWCPermissionServiceHelper.checkCancelDataRight(this.getView());
                if(ischanged){
                    return;
                }
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                Date withholddate = dataEntity.getDate("withholddate");
                String withholdtype = dataEntity.getString("withholdtype");
                String payrollGroup = dataEntity.getString("payrollgroup.id");
                // These keys must match the ones InsuranceDataList.closedCallBack reads:
                // "withholddate", "withholdtype" and "payrollgroup".
                Map<String, String> data = new HashMap<>(16);
                // The date is reduced to a "yyyy-MM" string, so only year and month reach the
                // parent and the day is dropped.
                data.put("withholddate",SWCDateTimeUtils.format(withholddate,"yyyy-MM"));
                data.put("withholdtype",withholdtype);
                data.put(PAY_ROLL_GROUP,payrollGroup);
                // Data is handed back before close so the parent's close callback receives it;
                // closing alone would give the parent null return data.
                this.getView().returnDataToParent(data);
                this.getView().close();
                break;
            default:
        }
    }
}
