/*
 * Collects extra query conditions and an optional message from extensions before pay details are
 * offered for a bank-account change.
 */
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 变更银行卡前筛选可变更发放明细的事件：扩展可追加过滤条件，并给出全部不可变更时的提示。
 */
public class BankAccountModifyFilterEvent {

    /**
     * Starts empty and has no setter, so extensions add QFilter conditions to the list returned by
     * getFilters.
     */
    private final List<QFilter> filters = new ArrayList<>();
    private String invalidMessage;

    public List<QFilter> getFilters() {
        return filters;
    }

    public String getInvalidMessage() {
        return invalidMessage;
    }

    public void setInvalidMessage(String invalidMessage) {
        this.invalidMessage = invalidMessage;
    }
}
