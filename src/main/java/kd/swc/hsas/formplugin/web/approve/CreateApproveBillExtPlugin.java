package kd.swc.hsas.formplugin.web.approve;

import kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService;

/**
 * 生成薪资审批单扩展点的标准实现：标准产品不做额外校验，二次开发注册的扩展替换它。
 */
public class CreateApproveBillExtPlugin implements ICreateApproveBillExtService {
}
