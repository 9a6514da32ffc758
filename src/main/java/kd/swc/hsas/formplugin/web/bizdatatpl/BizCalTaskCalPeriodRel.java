/*
 * Handles hyperlink clicks in the usage-detail list. For columns whose field name starts with
 * caltask, it suppresses the default link action, looks up the task id of the focused relation
 * row, and opens that task read-only in a new main tab.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务数据使用详情（与核算任务、期间的关联）弹窗的插件：点核算任务打开该核算任务。
 */
public class BizCalTaskCalPeriodRel extends AbstractListPlugin {

    private static final String CALTASK_FORM = "hsas_calpayrolltask";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (fieldName == null || !fieldName.startsWith("caltask")) {
            return;
        }
        // The cancel is set before the lookup, so a row without a task still gets no default link
        // action, and the click then does nothing.
        args.setCancel(true);
        IListView listView = (IListView) this.getView();
        Object relId = listView.getFocusRowPkId();
        DynamicObject rel = QueryServiceHelper.queryOne(this.getView().getEntityId(), "id,caltask.id",
                new QFilter[]{new QFilter("id", "=", relId)});
        // A task id of 0 means the relation row has no task; a missing row is handled the same
        // way.
        if (rel == null || rel.getLong("caltask.id") == 0L) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(CALTASK_FORM);
        parameter.setPkId(rel.getLong("caltask.id"));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
