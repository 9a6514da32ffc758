/*
 * Hooks into the HR import of hsas_caltimerecord. It registers the custom validator and, when the
 * salaryfile reference is resolved, narrows the candidate salary files. Any incoming status filter
 * is replaced by one that accepts statuses A, B and C, and also requires enable and
 * iscurrentversion to be 1.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 补发计算场景记录导入
 */
public class CalTimeRecordImportPlugin implements HRImportPlugin {

    private static final Log log = LogFactory.getLog(CalTimeRecordImportPlugin.class);

    /**
     * 设置当前导入实体需要的校验器
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // The registered validator runs in the AFTER stage, as declared by its own
        // setValidatorRole.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new CalTimeRecordImportValidator());
    }
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        log.info("CalTimeRecordImportPlugin_beforeQueryRefBd");
        HRImportPlugin.super.beforeQueryRefBd(args);
        String entityId = args.getEntityId();
        QFilter[] filters = args.getFilters();
        // Status filters are removed for every entity and field, but the rebuilt list is written
        // back only for the salaryfile field of hsas_caltimerecord; for any other field, args keep
        // their original filters.
        List<QFilter> filterList = new ArrayList<>(10);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (!SWCStringUtils.equals("status", filter.getProperty())) {
                    filterList.add(filter);
                }
            }

        }
        if (SWCStringUtils.equals("hsas_caltimerecord", entityId)) {
            String fieldId = args.getFieldId();

            if (SWCStringUtils.equals("salaryfile", fieldId)) {
                List<String> validStatusList = Arrays.asList("A", "B", "C");
                // For example, incoming filters [status = X, number = Y] become [number = Y,
                // status in (A, B, C) and enable = 1 and iscurrentversion = 1].
                QFilter qFilter = new QFilter("status", "in", validStatusList);
                qFilter.and("enable", "=", "1");
                qFilter.and("iscurrentversion", "=", "1");

                filterList.add(qFilter);
                log.info("CalTimeRecordImportPlugin_beforeQueryRefBd filter:{}", filterList.toString());
                args.setFilters(filterList.toArray(new QFilter[0]));
            }
        }
    }
}
