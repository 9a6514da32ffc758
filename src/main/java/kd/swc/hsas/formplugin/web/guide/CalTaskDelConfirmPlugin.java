/*
 * Fills a confirmation dialog for deleting or discarding payroll calculation tasks from a context
 * object that the caller passes as a JSON custom parameter. Before binding, the context is
 * deserialized and its tasks are written into the entry grid. The status combo gets its options
 * from the task entity's metadata, and two HTML areas get the prompt text. Confirming sets a
 * page-cache flag and closes the dialog. When the page is released without that flag, the locks
 * held on the valid tasks are released.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public class CalTaskDelConfirmPlugin extends AbstractFormPlugin {

    private static final String CAL_PAY_ROLL_TASK_NAME = "calpayrolltaskname";
    private static final String TASK_STATUS = "taskstatus";
    private static final String RESULT_HTML0 = "resulthtml0";
    private static final String RESULT_HTML1 = "resulthtml1";
    private static final String PERSON_COUNT = "personcount";
    private static final String CLOSE = "close";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取传递的参数
        CalPayRollTaskContext calPayRollTaskContext = (CalPayRollTaskContext) SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"), CalPayRollTaskContext.class);
        createEntry(calPayRollTaskContext);
        // Replaces the control's options with the entity's status list, so the status codes
        // written by createEntry show with the entity's own labels.
        setStatusItems();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the confirm key is handled; other operations pass through unchanged. The parent
        // receives "1", and the invokeOperation flag makes pageRelease skip releasing the task
        // locks. The flag is stored before close, so it is already in the cache when the dialog
        // closes.
        if (SWCStringUtils.equals("donothing_ok", operateKey)) {
            getView().returnDataToParent("1");
            this.getPageCache().put("invokeOperation", "true");
            this.getView().close();
        }
    }

    private void setStatusItems() {
        // Reads the options of the taskstatus combo property on hsas_calpayrolltask, so the dialog
        // lists exactly the entity's values and names; the target list is pre-sized to the source
        // count.
        MainEntityType caltaskType = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        ComboProp statusProperty = (ComboProp) caltaskType.getProperty(TASK_STATUS);
        List<ValueMapItem> comboItems = statusProperty.getComboItems();
        ComboEdit caltaskstatusCtl = this.getControl(TASK_STATUS);
        List<ComboItem> items = new ArrayList<>(comboItems.size());
        for (ValueMapItem item: comboItems) {
            ComboItem comboItem = new ComboItem(item.getName(), item.getValue());
            items.add(comboItem);
        }
        caltaskstatusCtl.setComboItems(items);
    }

    private void createEntry(CalPayRollTaskContext calPayRollTaskContext) {
        // The field order here must match the argument order of every addRow call below: name,
        // status, person count.
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField(CAL_PAY_ROLL_TASK_NAME);
        tableValueSetter.addField(TASK_STATUS);
        tableValueSetter.addField(PERSON_COUNT);

        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();

        // 确认框不显示此参数，统计时不使用
        int sumCount = 0;
        int sumSuccessCount = 0;
        int sumFailCount = 0;

        // Sorts valid tasks by number in descending order, because v2 is compared with v1; for
        // example, numbers 3, 1, 2 become 3, 2, 1. Only the grid rows use this order; buildMessage
        // reads the context's own list.
        validDatas = validDatas.stream().sorted((v1, v2) -> v2.getNumber().compareTo(v1.getNumber())).collect(Collectors.toList());

        // Only one group is ever shown: the valid tasks when there is at least one, otherwise the
        // invalid ones. With valid tasks the btnknow button is hidden; with none, close and btnok
        // are hidden instead.
        if (validDatas.size() > 0) {
            for (CalPayRollTask calPayRollTask : validDatas) {
                tableValueSetter.addRow(calPayRollTask.getName(), calPayRollTask.getTaskStatus(), calPayRollTask.getCalpersoncount());
            }
            this.getView().setVisible(Boolean.FALSE, new String[] {"btnknow"});

        } else {
            for (CalPayRollTask invalidData : invalidDatas) {
                tableValueSetter.addRow(invalidData.getName(), invalidData.getTaskStatus(), invalidData.getCalpersoncount());
            }
            this.getView().setVisible(Boolean.FALSE, new String[] {CLOSE, "btnok"});
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Adds all collected rows to entryentity in one call; if both lists were empty, the grid
        // stays empty.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        buildMessage(calPayRollTaskContext, sumCount, sumSuccessCount, sumFailCount, calPersonOperationEnum);
    }

    /**
     * 构建提示信息
     * @param calPayRollTaskContext 核算上下文
     * @param sumCount 总人数
     * @param sumSuccessCount 核算/重算成功人数
     * @param sumFailCount 核算/重算失败人数
     * @param calPersonOperationEnum 操作类型
     */
    private void buildMessage(CalPayRollTaskContext calPayRollTaskContext, int sumCount, int sumSuccessCount, int sumFailCount, CalPersonOperationEnum calPersonOperationEnum) {
        // Builds two prompts: resulthtml0 names the statuses that were skipped, and resulthtml1
        // says what follows. OP_DELETE selects the delete texts; every other operation gets the
        // discard texts, whose skipped list also names the discarded status.
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // 获取控件
        Html calHtml0 = this.getControl(RESULT_HTML0);
        Html calHtml1 = this.getControl(RESULT_HTML1);
        // 组装消息
        String calHtml0Str = "";
        String calHtml1Str = "";

        if (CalPersonOperationEnum.OP_DELETE.equals(calPersonOperationEnum)) {
            // Placeholders {0} and {1} receive the opening and closing span tags, so each message
            // is wrapped in styled markup. The tags go in as arguments, which keeps their single
            // quotes out of the MessageFormat pattern, where a quote would be read as an escape.
            calHtml0Str = MessageFormat.format(ResManager.loadKDString("{0}已跳过不符合要求的核算任务：任务状态为“处理中”、“计算完成”、“已审核”、“审批处理中”、“审批不通过”、“审批通过”，以及正在进行操作的核算任务。{1}", "CalTaskDelConfirmPlugin_2", "swc-hsas-formplugin", new Object[0]), "<span style='font-size:14px;color:#666666'>", "</span>");
            calHtml1Str = MessageFormat.format(ResManager.loadKDString("{0}以下为可删除的任务，其中状态为“未计算”任务中的核算人员会自动删除，点击“确定”以继续。{1}", "CalTaskDelConfirmPlugin_1", "swc-hsas-formplugin", new Object[0]), "<span style='font-size:14px;color:#212121'>", "</span>");
        } else {
            calHtml0Str = MessageFormat.format(ResManager.loadKDString("{0}已跳过不符合要求的核算任务：任务状态为“处理中”、“计算完成”、“已审核”、“审批处理中”、“审批不通过”、“审批通过”、“已废弃”，以及正在进行操作的核算任务。{1}", "CalTaskDelConfirmPlugin_0", "swc-hsas-formplugin", new Object[0]), "<span style='font-size:14px;color:#666666'>", "</span>");
            calHtml1Str = MessageFormat.format(ResManager.loadKDString("{0}以下为可废弃的任务，其中状态为“未计算”任务中的核算人员会自动删除，点击“确定”以继续。{1}", "CalTaskDelConfirmPlugin_3", "swc-hsas-formplugin", new Object[0]), "<span style='font-size:14px;color:#212121'>", "</span>");
        }

        // 当前有效数据为0
        if (SWCListUtils.isEmpty(validDatas)) {
            // Only the second prompt is replaced; the skipped-status text in the first prompt is
            // kept.
            if (CalPersonOperationEnum.OP_DELETE.equals(calPersonOperationEnum)) {
                calHtml1Str = MessageFormat.format(ResManager.loadKDString("{0}当前可删除任务数量为0，无法进行删除。{1}", "CalTaskDelConfirmPlugin_4", "swc-hsas-formplugin", new Object[0]), "<span style='font-size:14px;color:#212121'>", "</span>");
            } else {
                calHtml1Str = MessageFormat.format(ResManager.loadKDString("{0}当前可废弃任务数量为0，无法进行废弃。{1}", "CalTaskDelConfirmPlugin_5", "swc-hsas-formplugin", new Object[0]), "<span style='font-size:14px;color:#212121'>", "</span>");
            }
        }

        // 设置
        calHtml0.setConent(calHtml0Str);
        calHtml1.setConent(calHtml1Str);
    }

    /**
     * 页面释放时，未执行操作则释放核算任务的锁
     */
    @Override
    public void pageRelease(EventObject e) {
        // 释放核算任务的锁
        CalPayRollTaskContext calPayRollTaskContext = (CalPayRollTaskContext) SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"), CalPayRollTaskContext.class);
        // Locks are released only when the confirm operation did not set invokeOperation; a null
        // context skips the release entirely. Each valid task's lock is released by entity name,
        // task id as a string, and the operation key taken from the context's enum.
        if (calPayRollTaskContext != null && this.getPageCache().get("invokeOperation") == null) {
            for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()), calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey());
            }
        }
    }
}
