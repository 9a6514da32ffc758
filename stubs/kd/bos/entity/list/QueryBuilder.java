// Stand-in of the platform type: the query a list runs for one page; here it carries the fields to be summed.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;

public class QueryBuilder {
    private List<ListField> sumFields = new ArrayList<>();

    private boolean selectedAllRows;

    /** 列表全选取主键时为真（只要主键，不必加工数据）。 */
    public boolean isSelectedAllRows() {
        return selectedAllRows;
    }

    public void setSelectedAllRows(boolean selectedAllRows) {
        this.selectedAllRows = selectedAllRows;
    }

    public List<ListField> getSumFields() {
        return sumFields;
    }

    public void setSumFields(List<ListField> sumFields) {
        this.sumFields = sumFields == null ? new ArrayList<>() : sumFields;
    }
}
