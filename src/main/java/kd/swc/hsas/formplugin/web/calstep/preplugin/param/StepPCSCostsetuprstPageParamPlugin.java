/*
 * Looks up the pcs_costallocation record for the calculation task before the cost structure result
 * list opens. When a record is found, the list is filtered by caltask.id and receives the task id,
 * the record's hrorg id and the record id as custom params. When none is found, the step is
 * cancelled with a message pointing to where the cost structure is generated.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomParamPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 成本分摊结构结果
 */
public class StepPCSCostsetuprstPageParamPlugin implements ICalStepCustomParamPlugin {
    @Override
    public void addCustomParam(AddStepCustomParamEvent args) {
        Long calTaskId = args.getCalTaskId();

        SWCDataServiceHelper pcsAllocationHelper=new SWCDataServiceHelper("pcs_costallocation");
        QFilter qFilter=new QFilter("caltask","=",calTaskId);
        DynamicObject costTask = pcsAllocationHelper.queryOne("id,caltask,hrorg",new QFilter[]{qFilter} );
        // A null result means no allocation record has this caltask, which leads to the cancel
        // branch.
        if (costTask != null) {
            ListShowParameter showParameter= (ListShowParameter)args.getParameter();

            QFilter taskFilter=new QFilter("caltask.id","=",calTaskId);
            showParameter.getListFilterParameter().setFilter(taskFilter);//过滤条件

            long hrOrgId=costTask.getLong("hrorg.id");
            showParameter.setCustomParam("calTaskId",calTaskId);
            showParameter.setCustomParam("hrOrgId",hrOrgId);
            // costAllocationPkId holds the allocation record's own id, not the calculation task
            // id.
            showParameter.setCustomParam("costAllocationPkId",costTask.getLong("id"));
        } else {
            args.setCancel(true);
            args.setErrMsg(ResManager.loadKDString("暂无数据，请先前往“薪酬成本>成本分摊结构”的分摊结构计算任务列表，生成分摊结构。", "StepPCSCostsetuprstPageParamPlugin_0", "swc-hsas-formplugin", new Object[0]));
        }

    }
}
