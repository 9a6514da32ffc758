// Stand-in of the maker's shared library: operations on payroll calculation tasks and their persons.
package kd.swc.hsbp.common.enums;

/**
 * 核算任务/核算名单上的批量操作：操作标识、操作名称、权限项。
 */
public enum CalPersonOperationEnum {
    OP_CAL("donothing_cal", "核算", "4730fc9f000025ae"),
    CANCEL_CAL("donothing_cancelcal", "撤销核算", "21DOBGWY42LE"),
    OP_AUDIT("donothing_audit", "审核", "4715a0af000002ac"),
    OP_UNAUDIT("donothing_unaudit", "反审核", "4715a0af000003ac"),
    OP_APPROVE("approve", "审批", "4715a0af000004ac"),
    OP_DISAPPROVE("disapprove", "反审批", "4715a0af000005ac"),
    OP_DELETE("donothing_delete", "删除", "4715a0af000006ac"),
    OP_ABANDON("donothing_abandon", "废弃", "4715a0af000007ac"),
    OP_CREATEPAY("donothing_createpay", "生成发放明细", "4715a0af000008ac"),
    OP_DELDETAIL("donothing_deldetail", "删除发放明细", "4715a0af000009ac"),
    OP_VIEWPAYDETAIL("donothing_viewpaydetail", "查看发放明细", "47150e89000000ac"),
    OP_CREATEAPPROVE("donothing_createapprove", "生成审批单", "4715a0af000010ac"),
    OP_SHOWAPPROVEDETAIL("donothing_showapprovedetail", "查看审批单", "47150e89000000ac"),
    OP_CREATESALARY("createsalary", "发放薪资条", "4715a0af000011ac"),
    OP_RECOVERSALARY("donothing_recover", "撤回薪资条", "4715a0af000012ac"),
    OP_ADDCALPERSON("donothing_addcalperson", "添加核算人员", "4715a0af000013ac"),
    OP_ADDEXCCALPERSON("donothing_addexccalperson", "添加例外人员", "4715a0af000014ac"),
    OP_REFRESH("donothing_refreshcalperson", "刷新核算人员", "4715a0af000015ac"),
    OP_DELCALPERSON("donothing_delcalperson", "删除核算人员", "4715a0af000016ac"),
    OP_VIEWBAKINFO("donothing_viewbakinfo", "查看备份信息", "47150e89000000ac"),
    OP_IMPORT("donothing_import", "导入", "4715a0af000017ac"),
    OP_CAL_RESULT_COVER("donothing_calresultcover", "核算结果覆盖", "4715a0af000018ac"),
    OP_VIEW_IMPORT_DATA("donothing_viewimportdata", "查看导入数据", "47150e89000000ac"),
    OP_VIEW_OP_LOG("donothing_viewoplog", "查看操作日志", "47150e89000000ac"),
    OP_VIEW_COVER_DATA("donothing_viewcoverdata", "查看覆盖数据", "47150e89000000ac"),
    OP_PRORATION_COVER("donothing_prorationcover", "分段结果覆盖", "4715a0af000019ac"),
    OP_IMPORT_PRORATION("donothing_importproration", "导入分段结果", "4715a0af000020ac");

    private final String operationKey;
    private final String operationName;
    private final String permission;

    CalPersonOperationEnum(String operationKey, String operationName, String permission) {
        this.operationKey = operationKey;
        this.operationName = operationName;
        this.permission = permission;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getPermission() {
        return permission;
    }

    /**
     * 按操作标识查找操作，未知标识返回 null。
     */
    public static CalPersonOperationEnum getCalOperationEnum(String operationKey) {
        for (CalPersonOperationEnum value : values()) {
            if (value.operationKey.equals(operationKey)) {
                return value;
            }
        }
        return null;
    }
}
