/*
 * Before the cost allocation detail list opens, looks up the pcs_allottask record for the
 * calculation task. If one exists, the list is filtered to that task and receives the task id, a
 * shortened task name and the allocation task id as custom params. Otherwise the step is cancelled
 * with a message telling the user to generate the allocation details first.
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
 * @Description 成本分摊明细
 */
public class StepPCSAllotdetailPageParamPlugin implements ICalStepCustomParamPlugin {
    @Override
    public void addCustomParam(AddStepCustomParamEvent args) {
        Long calTaskId = args.getCalTaskId();

        SWCDataServiceHelper pcsAllottaskHelper=new SWCDataServiceHelper("pcs_allottask");
        QFilter qFilter=new QFilter("caltask","=",calTaskId);
        DynamicObject costTask = pcsAllottaskHelper.queryOne("id,caltask",new QFilter[]{qFilter} );
        if (costTask != null) {
            ListShowParameter showParameter= (ListShowParameter)args.getParameter();

            QFilter taskFilter=new QFilter("caltask.id","=",calTaskId);
            showParameter.getListFilterParameter().setFilter(taskFilter);//过滤条件

            String calTaskName=costTask.getString("caltask.name");
            // Names of 15 or more characters are cut to their first 15 characters plus "...". For
            // example, a 20-character name shows 15 characters and three dots, while a
            // 14-character name is kept as it is.
            if(calTaskName.length()>=15){
                calTaskName=calTaskName.substring(0,15)+"...";
            }
            showParameter.setCustomParam("calTaskId",calTaskId);
            showParameter.setCustomParam("calTaskName",calTaskName);
            showParameter.setCustomParam("costAllocationPkId",costTask.getLong("id"));
        } else {
            args.setCancel(true);
            args.setErrMsg(ResManager.loadKDString("暂无数据，请先前往“薪酬成本>成本分摊>成本分摊任务”或“薪资核算>薪资核算任务”，生成分摊明细。", "StepPCSAllotdetailPageParamPlugin_0", "swc-hsas-formplugin", new Object[0]));

        }

    }
}
