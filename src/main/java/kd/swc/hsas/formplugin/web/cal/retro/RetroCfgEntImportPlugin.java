/*
 * Runs before entry rows are imported into the retro configuration. It reads the header's area
 * type, country id and org id and installs a custom validator built from them.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/**
 * @Description 回溯期间配置明细引入插件
 **/
public class RetroCfgEntImportPlugin implements HREntryImportPlugin {
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        DynamicObject dataEntity = args.getDataModel().getDataEntity();
        String areatype = dataEntity.getString("areatype");
        Long country = dataEntity.getLong("country.id");
        Long orgId = dataEntity.getLong("org.id");
        // The header values are read once here, so rows are validated against the header as it
        // stands when the import starts.
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR,
            new RetroCfgEntImportValidator(orgId, areatype, country));
    }
}
