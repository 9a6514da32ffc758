/*
 * List page plugin for hsas_caltimerecord that limits records and filter choices to the
 * organizations the user is permitted on. The main list filter, the payroll-group name filter
 * column and the F7 pickers for salary file number and payroll group each fetch the permission
 * result. Unless that result is null or grants all organizations, each adds an org id "in" filter.
 * The common filter panel opens with an empty org name and with the salary file status preset to
 * A, B and C.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 补发计薪 LIST PAGE PLUGIN  《补发计算场景记录表》
 */
public class CalTimeRecordList extends AbstractListPlugin {

    @Override
    public void setFilter(final SetFilterEvent evt) {
        //数据过滤权限处理
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_caltimerecord", "47150e89000000ac");
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            // List rows reach their organization through the salary file, hence the
            // salaryfile.org.id path.
            evt.getQFilters().add(new QFilter("salaryfile.org.id", "in", hasPermOrgResult.getHasPermOrgs()));
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Only the payroll-group name column is restricted here; other filter columns keep
        // whatever the base class produced.
        switch (fieldName) {
            case "salaryfile.payrollgroup.name":
                HasPermOrgResult permOrgs = getOrgPerm();
                if(permOrgs!=null && !permOrgs.hasAllOrgPerm()){
                    filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
                }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // The permission lookup runs only for the matched picker fields, so other F7 fields
        // trigger no lookup.
        HasPermOrgResult hasPermOrgResult = null;
        switch (fieldName) {
            case "salaryfile.number":
                hasPermOrgResult = getOrgPerm();
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    // Here "org.id" refers to the entity offered in the picker, not to the record
                    // on the list.
                    filters.add(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
                }
                break;
            case "salaryfile.payrollgroup.id":
            case "salaryfile.payrollgroup.name":
                //给薪资组织过滤
                hasPermOrgResult = getOrgPerm();
                if(hasPermOrgResult!=null && !hasPermOrgResult.hasAllOrgPerm()){
                    filters.add(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
                }
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

        if (commonFilterColumns != null && !commonFilterColumns.isEmpty()) {
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                if (commonFilterColumn.getFieldName().equals("salaryfile.org.name")) {
                    // An empty default clears any preset organization name, so the panel opens
                    // without that condition.
                    commonFilterColumn.setDefaultValue("");
                } else if (commonFilterColumn.getFieldName().equals("salaryfile.status")) {
                    // These defaults match the statuses that the import accepts for salary file
                    // references.
                    commonFilterColumn.setDefaultValues(new Object[]{"A", "B", "C"});
                }

            }
        }
    }

    /**
     * 获取当前用的组织权限实体
     */
    private HasPermOrgResult getOrgPerm(){
        // The result is not stored in a field, so each filter or picker event asks the helper
        // again.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_caltimerecord", "47150e89000000ac");
        return hasPermOrgResult;
    }

}
