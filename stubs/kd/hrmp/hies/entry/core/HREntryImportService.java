// Stand-in of the maker's shared library: the entry import of a form; rows staged in the store (hr_importdata, entity ENTITY.ENTRY) pass the plug-ins, validators and standard checks and become new entry rows.
package kd.hrmp.hies.entry.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.mvc.form.FormView;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.HRImportService;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/**
 * 分录引入：插件登记在实体元数据的 entryimportplugins。
 */
public final class HREntryImportService {
    private HREntryImportService() {
    }

    public static void importEntry(FormView view, String entryKey) {
        String entity = view.getEntityId();
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(view.getModel());
        for (String className : HRImportService.pluginNames(entity, "entryimportplugins")) {
            ((HREntryImportPlugin) HRImportService.newInstance(className)).beforeInitValidator(init);
        }
        List<ImportBillData> rows = HRImportService.rows(entity + "." + entryKey, entryKey);
        ImportLog log = new ImportLog();
        HRImportService.validate(init.getValidators(), ValidatorOrderEnum.BEFORE, rows, log);
        List<Map<String, Long>> refs = new ArrayList<>();
        for (ImportBillData row : rows) {
            refs.add(HRImportService.resolveRefs(entity, entryKey, row, log, new ArrayList<>()));
        }
        HRImportService.validate(init.getValidators(), ValidatorOrderEnum.AFTER, rows, log);
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        int saved = 0;
        for (int i = 0; i < rows.size(); i++) {
            ImportBillData row = rows.get(i);
            if (log.isFailed(row.getStartIndex())) {
                continue;
            }
            int index = model.createNewEntryRow(entryKey);
            DynamicObject entryRow = model.getEntryRowEntity(entryKey, index);
            HRImportService.fill(entryRow, row.getData().getJSONObject(entryKey), refs.get(i));
            saved++;
        }
        model.setDataChanged(saved > 0 || model.isDataChanged());
        HRImportService.report(view, entity + "." + entryKey, rows.size(), saved, log);
    }
}
