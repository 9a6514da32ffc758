/*
 * One-method contract. The event it receives is the only way an implementation adds filters to the
 * step list.
 */
package kd.sdk.swc.hsas.formplugin.step;

import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEvent;

/**
 * 算发薪向导步骤的过滤插件：步骤配置的 filterplugin 指向实现类，打开步骤列表前调用。
 */
public interface ICalStepCustomFilterPlugin {
    void addCustomFilter(AddStepCustomFilterEvent args);
}
