// Stand-in of the platform type: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    /** 这些行各上移一行（已在最上的不动）。 */
    void moveEntryRowsUp(String entryKey, int[] rows);

    /** 这些行各下移一行（已在最下的不动）。 */
    void moveEntryRowsDown(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    boolean isDataChanged();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    String getChangeDesc();

    void updateCache();

    void createNewData();

    /** 模型的服务：基础资料服务。 */
    @SuppressWarnings("unchecked")
    default <T> T getService(Class<T> type) {
        return type == kd.bos.service.IBaseDataService.class ? (T) new kd.bos.service.IBaseDataService() {
        } : null;
    }

    /** 模型的上下文变量（如 bos_datachanged_skipnofield）。 */
    void putContextVariable(String key, Object value);

    Object getContextVariable(String key);
}
