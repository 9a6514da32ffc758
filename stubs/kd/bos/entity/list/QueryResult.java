// Stand-in of the platform type: the result of a list query (rows, count, number formats).
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

public class QueryResult {
    private DynamicObjectCollection collection;
    private int dataCount;
    private NumberFormatProvider numberFormatProvider;

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public NumberFormatProvider getNumberFormatProvider() {
        return numberFormatProvider;
    }

    public void setNumberFormatProvider(NumberFormatProvider numberFormatProvider) {
        this.numberFormatProvider = numberFormatProvider;
    }
}
