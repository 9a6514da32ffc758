// Stand-in of the maker's shared library: a validator of HR import rows.
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

public abstract class AbstractValidateHandler {

    /** 校验阶段：标准校验之前或之后。 */
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    /** 校验各行，错误写入行日志。 */
    public abstract void validate(List<ImportBillData> dataList, ImportLog importLog);
}
