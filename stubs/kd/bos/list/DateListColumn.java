// Stand-in of the platform type: a list column of dates, shown in its display format.
package kd.bos.list;

public class DateListColumn extends ListColumn {
}
