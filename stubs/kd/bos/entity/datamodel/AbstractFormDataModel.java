// Stand-in of the platform type: the data model of a form, one data package with its entries.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    /** 数据标记为未修改以来改过的字段 */
    private final java.util.Set<String> changedFields = new java.util.LinkedHashSet<>();
    private Consumer<PropertyChangedArgs> listener = e -> { };

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setChangeListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored here and the same data package comes back either way; on the
     * platform, true also asks for the entry rows to be loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    /** 字段所在的分录标识；主实体字段为 null。 */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        DynamicObjectCollection rows = getEntryEntity(entry);
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        IDataEntityProperty prop = getProperty(key);
        if (prop instanceof kd.bos.entity.property.MulBasedataProp) {
            setMulBasedataValue(holder, (kd.bos.entity.property.MulBasedataProp) prop, value);
            return;
        }
        Object newValue = value;
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            newValue = Store.get().find(((BasedataProp) prop).getBaseEntityId(), value);
        } else if (!(value instanceof DynamicObject)) {
            newValue = Store.convert(prop, value);
        }
        Object oldValue = holder.get(key);
        holder.set(key, newValue);
        Object oldKey = oldValue instanceof DynamicObject ? ((DynamicObject) oldValue).getPkValue() : oldValue;
        Object newKey = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getPkValue() : newValue;
        if (Objects.equals(oldKey, newKey) || (oldKey != null && newKey != null && Store.compare(oldKey, newKey) == 0)) {
            return;
        }
        changed(holder, key);
        if (initDepth == 0 && prop != null) {
            int rowIndex = entryOf(key) == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entryOf(key)) : row);
            listener.accept(new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(holder, rowIndex, oldValue, newValue)}));
        }
    }

    /** 用户改了值：模型初始化（beginInit 与 endInit 之间）时赋的值不算修改；记在所在数据的变更标记上。 */
    private void changed(DynamicObject holder, String key) {
        if (initDepth == 0) {
            dataChanged = true;
            changedFields.add(key);
            holder.getDataEntityState().getBizChangedFields().add(key);
        }
    }

    /** 数据包及其各分录行（含子分录）的变更状态。 */
    private static void states(DynamicObject obj, Consumer<kd.bos.dataentity.entity.DataEntityState> action) {
        action.accept(obj.getDataEntityState());
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp) {
                obj.getDynamicObjectCollection(prop.getName()).forEach(row -> states(row, action));
            }
        }
    }

    /**
     * 仍算作修改的字段：上下文变量 bos_datachanged_skipnofield 为真时，不存库的字段（dbIgnore）不算，
     * 且只算仍带变更标记的字段（插件经 BizChangedHelper 去掉标记的不算）。
     */
    private java.util.Set<String> countedFields() {
        if (!Boolean.TRUE.equals(getContextVariable("bos_datachanged_skipnofield"))) {
            return changedFields;
        }
        java.util.Set<String> marked = new java.util.HashSet<>();
        states(dataEntity, state -> marked.addAll(state.getBizChangedFields()));
        java.util.Set<String> counted = new java.util.LinkedHashSet<>(changedFields);
        counted.retainAll(marked);
        counted.removeIf(key -> getProperty(key) instanceof kd.bos.entity.property.FieldProp
                && ((kd.bos.entity.property.FieldProp) getProperty(key)).isDbIgnore());
        return counted;
    }

    /** 多选基础资料：值可为主键数组、主键或数据的集合、多选行集合，null 为清空。 */
    private void setMulBasedataValue(DynamicObject holder, kd.bos.entity.property.MulBasedataProp prop, Object value) {
        String key = prop.getName();
        kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection oldRows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(
                prop.getDynamicCollectionItemPropertyType(), holder);
        oldRows.addAll(holder.getDynamicObjectCollection(key));
        kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(
                prop.getDynamicCollectionItemPropertyType(), holder);
        java.util.List<Object> items = new java.util.ArrayList<>();
        if (value instanceof Object[]) {
            items.addAll(java.util.Arrays.asList((Object[]) value));
        } else if (value instanceof java.util.Collection) {
            items.addAll((java.util.Collection<?>) value);
        } else if (value != null) {
            items.add(value);
        }
        java.util.List<Object> newKeys = new java.util.ArrayList<>();
        for (Object item : items) {
            Object pk = item;
            if (item instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) item;
                pk = obj.getDataEntityType().getProperty("fbasedataid_id") != null || obj.getValues().containsKey("fbasedataid_id")
                        ? obj.get("fbasedataid_id") : obj.getPkValue();
            }
            DynamicObject ref = pk == null ? null : Store.get().find(prop.getBaseEntityId(), pk);
            if (ref == null) {
                continue;
            }
            DynamicObject row = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
            row.set("id", Store.get().genId());
            row.set("fbasedataid", ref);
            row.set("fbasedataid_id", ref.getPkValue());
            rows.add(row);
            newKeys.add(ref.getPkValue());
        }
        java.util.List<Object> oldKeys = new java.util.ArrayList<>();
        oldRows.forEach(r -> oldKeys.add(r.get("fbasedataid_id")));
        holder.set(key, rows);
        if (oldKeys.equals(newKeys)) {
            return;
        }
        changed(holder, key);
        if (initDepth == 0) {
            listener.accept(new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(holder, 0, oldRows, rows)}));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? (getEntryRowCount(entryKey) > 0 ? 0 : -1) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObject row = getEntryEntity(entryKey).addNew();
        row.set("id", Store.get().genId());
        int index = getEntryRowCount(entryKey) - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** 按 TableValueSetter 的各行新建分录行并赋值（不触发值改变事件）。 */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        beginInit();
        try {
            for (int i = 0; i < rows.length; i++) {
                rows[i] = createNewEntryRow(entryKey);
                for (String field : setter.getFields()) {
                    setValue(field, setter.getValue(field, i), rows[i]);
                }
            }
        } finally {
            endInit();
        }
        return rows;
    }

    /**
     * The row is removed with no delete events raised, unlike the platform's model, and the
     * entry's current row falls back to the default of the first row.
     */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        kd.bos.dataentity.entity.DynamicObjectCollection coll = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        int top = 0;
        for (int row : sorted) {
            if (row > top && row < coll.size()) {
                java.util.Collections.swap(coll, row - 1, row);
            } else {
                top = row + 1;
            }
        }
        renumber(coll);
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        kd.bos.dataentity.entity.DynamicObjectCollection coll = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        int bottom = coll.size() - 1;
        for (int i = sorted.length - 1; i >= 0; i--) {
            int row = sorted[i];
            if (row < bottom && row >= 0) {
                java.util.Collections.swap(coll, row, row + 1);
            } else {
                bottom = row - 1;
            }
        }
        renumber(coll);
    }

    private static void renumber(kd.bos.dataentity.entity.DynamicObjectCollection coll) {
        for (int i = 0; i < coll.size(); i++) {
            if (coll.get(i).getDynamicObjectType().getProperty("seq") != null) {
                coll.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /** 新的一次请求：平台每次请求重建模型，上次请求未结束的 beginInit 不带到本次。 */
    public void beginRequest() {
        initDepth = 0;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isDataChanged() {
        return getDataChanged();
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged && (changedFields.isEmpty() || !countedFields().isEmpty());
    }

    /** 变更说明：改过的字段，没有改动时为空串。 */
    @Override
    public String getChangeDesc() {
        return countedFields().isEmpty() ? "" : "已修改：" + String.join("、", countedFields());
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            changedFields.clear();
            states(dataEntity, state -> state.setBizChanged(false));
        }
    }

    /**
     * The body is empty here, so nothing is stored, whereas the platform's model writes its data
     * to the page cache for the next request.
     */
    @Override
    public void updateCache() {
    }

    /**
     * Only a blank data package of the type is made, with no default values filled and no creation
     * events raised, unlike the platform's model; changed-field marks and current rows are kept.
     */
    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        dataChanged = false;
    }

    private final Map<String, Object> contextVariables = new HashMap<>();

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }
}
