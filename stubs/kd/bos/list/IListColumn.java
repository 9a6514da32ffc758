// Stand-in of the platform type: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setListFieldKey(String key);

    String getKey();

    int getSeq();

    void setSeq(int seq);

    void setFixed(boolean fixed);

    boolean isFixed();
}
