package kd.swc.hsas.formplugin.web.attbizdata;

import kd.swc.hsas.formplugin.web.bizdatatpl.BizCalTaskCalPeriodRel;

/**
 * 考勤业务数据使用详情弹窗的插件：同业务数据，点核算任务打开该核算任务。
 */
public class AttBizCalTaskCalPeriodRel extends BizCalTaskCalPeriodRel {
}
