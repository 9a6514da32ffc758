// Stand-in of the platform type: a common filter column on a base data field.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
