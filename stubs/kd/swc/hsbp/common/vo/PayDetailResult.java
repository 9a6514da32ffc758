// Stand-in of the maker's shared library: the result of creating pay details: counts and error messages.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PayDetailResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private int successNum;
    private final List<String> errorList = new ArrayList<>();

    public static PayDetailResult getInstance() {
        return new PayDetailResult();
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public List<String> getErrorList() {
        return errorList;
    }

    /** 并入另一结果。 */
    public void addResult(PayDetailResult other) {
        if (other != null) {
            successNum += other.successNum;
            errorList.addAll(other.errorList);
        }
    }
}
