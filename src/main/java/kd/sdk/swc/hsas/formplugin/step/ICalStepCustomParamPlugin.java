/*
 * One-method contract. An implementation works through the event, changing the show parameter or
 * cancelling with a message.
 */
package kd.sdk.swc.hsas.formplugin.step;

import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEvent;

/**
 * 算发薪向导步骤页面的参数插件：步骤注册（hsas_stepregistry）的页面插件分录指向实现类，打开步骤页面前调用。
 */
public interface ICalStepCustomParamPlugin {
    void addCustomParam(AddStepCustomParamEvent args);
}
