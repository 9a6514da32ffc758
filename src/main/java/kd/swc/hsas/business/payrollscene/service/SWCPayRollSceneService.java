/*
 * UI and data helpers for payroll scene and task plugins. They wire F7 listeners, open modal forms
 * with optional callbacks, and read the after-calculation scheme of a scene version.
 * getAfterCalObjByTask reaches that scheme from a task by resolving the task's scene version and
 * delegating to getSceneSchemeAfterCalObj. Other helpers build the shared base data filter and
 * lock the org and country fields on history pages. Instances hold no state, and createInstance
 * simply returns a new one.
 */
package kd.swc.hsas.business.payrollscene.service;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 薪资方案相关的界面服务。
 */
public final class SWCPayRollSceneService {

    private SWCPayRollSceneService() {
    }

    public static SWCPayRollSceneService createInstance() {
        return new SWCPayRollSceneService();
    }

    /**
     * 让插件（须实现 BeforeF7SelectListener）监听这些基础资料字段的 F7 选择。
     */
    public void multiSetBeforeF7SelectListener(AbstractFormPlugin plugin, String... fieldKeys) {
        for (String fieldKey : fieldKeys) {
            // A key with no matching control gives null and is skipped; the cast below throws
            // ClassCastException if the plugin does not implement the listener interface.
            BasedataEdit edit = plugin.getView().getControl(fieldKey);
            if (edit != null) {
                edit.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        }
    }

    /**
     * 以弹窗打开表单，带上自定义参数；needCallBack 为真时关闭后回到插件的 closedCallBack（标识为表单标识）。
     */
    public void openPopupOfF7Name(String formId, AbstractFormPlugin plugin, Map<String, Object> customParams, boolean needCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null) {
            // Each map entry becomes one custom parameter under the same key.
            customParams.forEach(parameter::setCustomParam);
        }
        if (needCallBack) {
            // The form id doubles as the callback action key, so the plugin's closedCallBack must
            // compare the action id with formId.
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * 核算场景版本的核算后方案（hsas_schemeaftercal：calapprove 审批、costallot 成本分摊、genbizdata 生成业务数据）；
     * 场景或方案不存在时为 null。
     */
    public kd.bos.dataentity.entity.DynamicObject getSceneSchemeAfterCalObj(Long payRollSceneVId) {
        kd.bos.dataentity.entity.DynamicObject scene = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_payrollscene")
                .queryOne("schemeaftercal", payRollSceneVId);
        return scene == null ? null : scene.getDynamicObject("schemeaftercal");
    }

    /** 核算任务所用核算场景版本的核算后方案；任务、场景或方案不存在时为 null。 */
    public kd.bos.dataentity.entity.DynamicObject getAfterCalObjByTask(Long calTaskId) {
        kd.bos.dataentity.entity.DynamicObject task = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask")
                .queryOriginalOne("payrollscenev.id", calTaskId);
        return task == null ? null : getSceneSchemeAfterCalObj(task.getLong("payrollscenev.id"));
    }

    /**
     * 薪资核算场景上各基础资料字段的公共过滤：已审核、启用，创建组织为场景的组织（或未指定）；给出国家字段时，
     * 另限全部国家/地区适用或适用于该国家/地区的数据。fieldName 为发起取数的字段，各字段条件相同。
     */
    public kd.bos.orm.query.QFilter getCommonQFilter(kd.bos.dataentity.entity.DynamicObject data, String orgKey, String countryKey,
        String fieldName) {
        // Base condition for every field: status code C and enable "1".
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("status", "=", "C").and("enable", "=", "1");
        if (orgKey != null) {
            // With orgKey "org" and org id 100, the added condition is createorg = 100 or
            // createorg is null.
            long orgId = data.getLong(orgKey + ".id");
            filter.and(new kd.bos.orm.query.QFilter("createorg", "=", orgId).or(new kd.bos.orm.query.QFilter("createorg", "is null", null)));
        }
        // A country id of 0 means no country is chosen, and the country restriction is then
        // skipped entirely.
        if (countryKey != null && data.getLong(countryKey + ".id") != 0L) {
            filter.and(kd.swc.hsbp.business.area.AreaHelper.addCountryFilter(data.getLong(countryKey + ".id")));
        }
        return filter;
    }

    /**
     * 公共字段（算发薪管理组织、国家/地区）决定场景下全部规则的取值范围；在历史版本页面上锁定不可改。
     */
    public void lockCommonFields(kd.bos.form.IFormView view) {
        // A null view or a page that is not a history page leaves both fields editable.
        if (view != null && kd.swc.hsbp.business.historynew.BaseDataHisHelper.isHisPage(view)) {
            view.setEnable(Boolean.FALSE, "org", "country");
        }
    }

    /** 按主键取核算后事务方案（hsas_schemeaftercal）；不存在时为 null。 */
    public kd.bos.dataentity.entity.DynamicObject getSchemeAfterCalObjById(Long schemeAfterCalId) {
        return new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_schemeaftercal").queryOne(schemeAfterCalId);
    }
}
