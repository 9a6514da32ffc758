package kd.swc.hsas.formplugin.web.calstep;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description: 区域Tab加载插件
 */
public class CalStepTabPlugin extends AbstractFormPlugin {

}
