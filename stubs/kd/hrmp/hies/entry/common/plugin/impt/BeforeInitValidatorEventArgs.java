// Stand-in of the maker's shared library: entry-import plug-ins install validators; the form's data model is at hand.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

public class BeforeInitValidatorEventArgs {
    private final IDataModel dataModel;
    private final Map<EntryValidatorEnum, AbstractEntryValidateHandler> validators = new EnumMap<>(EntryValidatorEnum.class);

    public BeforeInitValidatorEventArgs(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    public void setValidator(EntryValidatorEnum type, AbstractEntryValidateHandler handler) {
        validators.put(type, handler);
    }

    public Map<EntryValidatorEnum, AbstractEntryValidateHandler> getValidators() {
        return validators;
    }
}
