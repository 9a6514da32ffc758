// Stand-in of the platform type: a list column of operation buttons.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;

public class ListOperationColumn implements IListColumn {
    private String key;
    private String fieldName;
    private LocaleString name;
    private LocaleString caption;
    private int seq;
    private boolean fixed;
    private List<OperationColItem> operationColItems = new ArrayList<>();

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return key;
    }

    @Override
    public void setListFieldKey(String key) {
        this.key = key;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    @Override
    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }

    public void setOperationColItems(List<OperationColItem> operationColItems) {
        this.operationColItems = operationColItems;
    }

    @Override
    public AbstractColumnDesc createColumnDesc() {
        return new ListOperationColumnDesc(key, key, operationColItems);
    }

    @Override
    public String toString() {
        return key + "[op]" + (fixed ? "(fixed)" : "");
    }
}
