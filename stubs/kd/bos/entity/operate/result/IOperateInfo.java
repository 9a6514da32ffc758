// Stand-in of the platform type: one message an operation reports about a data entity.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
