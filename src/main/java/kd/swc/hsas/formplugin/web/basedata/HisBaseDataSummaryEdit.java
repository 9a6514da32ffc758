package kd.swc.hsas.formplugin.web.basedata;

import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 带历史版本的基础资料（映射模板、核算结果模板等）编辑页插件的基类，各事件沿用平台的默认处理。
 */
public class HisBaseDataSummaryEdit extends SWCDataBaseEdit {
}
