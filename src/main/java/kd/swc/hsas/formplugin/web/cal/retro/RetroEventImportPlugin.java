/*
 * Plugs into the HR import flow for retro events. It rejects the whole template when retro
 * calculation is disabled and installs RetroEventImportValidator as the custom row validator.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.swc.hsas.business.cal.utils.RetroCalUtils;

public class RetroEventImportPlugin implements HRImportPlugin {

    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        // Setting an error message here stops the import at template validation, before any row is
        // checked.
        Boolean isEnableRetroCal = RetroCalUtils.isEnableRetroCal();
        if( !isEnableRetroCal ) {
            String msg = ResManager.loadKDString( "回溯计算功能灰度中，不允许创建薪资回溯事件，请联系管理员。", "RetroEventImportPlugin_0",
                    "swc-hsas-formplugin", new Object[0]);
            args.setErrorMsg(msg);
        }
    }

    @Override
    public void beforeInitValidator( BeforeInitValidatorEventArgs args ) {
        // Registers RetroEventImportValidator as the custom validator, which then checks every
        // imported row.
        args.setValidator( ValidatorEnum.CUSTOM_VALIDATOR, new RetroEventImportValidator());
    }

}
