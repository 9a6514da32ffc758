// Stand-in of the maker's social-insurance/tax application: the list plug-in a calculation-wizard step adds to the embedded list of that cloud's page.
package kd.sit.sitbp.formplugin.web.calstep;

import kd.swc.hsbp.formplugin.web.calstep.SWCStepList;

/**
 * 向导步骤里社保个税云应用的列表：与薪酬云应用的列表一样，只显示步骤配置的按钮与常用过滤字段，带上步骤给的默认过滤。
 */
public class SitStepList extends SWCStepList {
}
