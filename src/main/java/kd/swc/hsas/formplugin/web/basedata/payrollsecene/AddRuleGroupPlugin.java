/*
 * Dialog that edits one rule group. afterCreateNewData fills the fields from the opener's name and
 * index params when a group is being edited. The OK button checks the input and the index clash,
 * returns a two-key map to the opener and closes. The opener's indexs param lists the indexes
 * already taken.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollsecene;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 核算场景规则分组弹窗（hsas_addrulegroup）：填写分组名称与序号，确定后把 name（多语言名称）与 index（序号）
 * 返回核算场景。修改分组时带入原名称（JSON）与原序号；其他分组已用的序号（indexs）不能再用。
 */
public class AddRuleGroupPlugin extends AbstractFormPlugin {

    private static final String KEY_NAME = "name";
    private static final String KEY_INDEX = "index";
    private static final String KEY_INDEXS = "indexs";
    private static final String BTN_OK = "btnok";
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is listened to, and returnGroup is the only place that returns data,
        // so closing the dialog any other way returns nothing.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String name = parameter.getCustomParam(KEY_NAME);
        // 修改分组：带出原名称与原序号
        if (name != null) {
            // The name param is LocaleString JSON; only the text for the current language is put
            // into the field.
            this.getModel().setValue(KEY_NAME, JSON.parseObject(name, LocaleString.class).getLocaleValue());
            this.getModel().setValue(KEY_INDEX, parameter.getCustomParam(KEY_INDEX));
        }
    }

    @Override
    public void click(EventObject evt) {
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            this.returnGroup();
        }
    }

    /**
     * 确定：名称与序号必填，序号不能与其他分组重复。
     */
    private void returnGroup() {
        String name = (String) this.getModel().getValue(KEY_NAME);
        Integer index = (Integer) this.getModel().getValue(KEY_INDEX);
        if (StringUtils.isBlank(name) || index == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写“分组名称”和“序号”。", "AddRuleGroupPlugin_0", SWC_HSAS_FORMPLUGIN));
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Integer> indexs = parameter.getCustomParam(KEY_INDEXS);
        Integer oldIndex = parameter.getCustomParam(KEY_INDEX);
        // The clash check skips the group's own old index, so a group that keeps its number
        // passes. For example, with indexs 1, 2, 3 and old index 2, entering 2 is accepted and
        // entering 3 is rejected. When a group is being created, the old index is null, so any
        // listed index is rejected.
        if (indexs != null && indexs.contains(index) && !index.equals(oldIndex)) {
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("序号{0}已被其他分组使用。", "AddRuleGroupPlugin_1", SWC_HSAS_FORMPLUGIN), index));
            return;
        }
        Map<String, Object> group = new HashMap<>(2);
        OrmLocaleValue localeName = new OrmLocaleValue(name);
        String oldName = parameter.getCustomParam(KEY_NAME);
        if (oldName != null) {
            // 保留原名称的其他语言，仅替换当前语言
            localeName.putAll(JSON.parseObject(oldName, LocaleString.class));
            // This call must come after putAll, because putAll copies every language of the old
            // name, including the current one, and would otherwise put the old current-language
            // text back.
            localeName.setLocaleValue(name);
        }
        group.put(KEY_NAME, localeName);
        group.put(KEY_INDEX, index);
        // The opener receives name as a multi-language value and index as an Integer.
        this.getView().returnDataToParent(group);
        this.getView().close();
    }
}
