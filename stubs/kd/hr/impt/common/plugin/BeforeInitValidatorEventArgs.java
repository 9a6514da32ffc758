// Stand-in of the maker's shared library: plug-ins install validators before the rows are checked.
package kd.hr.impt.common.plugin;

import java.util.EnumMap;
import java.util.Map;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs {
    private final String entityId;
    private final Map<ValidatorEnum, AbstractValidateHandler> validators = new EnumMap<>(ValidatorEnum.class);

    public BeforeInitValidatorEventArgs(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setValidator(ValidatorEnum type, AbstractValidateHandler handler) {
        validators.put(type, handler);
    }

    public Map<ValidatorEnum, AbstractValidateHandler> getValidators() {
        return validators;
    }
}
