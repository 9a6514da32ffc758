// Stand-in of the platform type: a forward-only set of query rows.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    /**
     * Here close does nothing, while the platform's DataSet frees the query resources it holds
     * when it is closed.
     */
    @Override
    default void close() {
    }

    @Override
    default Iterator<Row> iterator() {
        DataSet self = this;
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return self.hasNext();
            }

            @Override
            public Row next() {
                return self.next();
            }
        };
    }

    /** 按字段分组。 */
    default GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** 各行（字段 -> 值）组成的数据集。 */
    static DataSet ofMaps(List<java.util.Map<String, Object>> rows) {
        Iterator<java.util.Map<String, Object>> it = rows.iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                java.util.Map<String, Object> map = it.next();
                return map::get;
            }
        };
    }

    /** 查询结果各行组成的数据集。 */
    static DataSet of(List<DynamicObject> rows) {
        Iterator<DynamicObject> it = rows.iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject obj = it.next();
                return obj::get;
            }
        };
    }
}
