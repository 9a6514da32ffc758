// Stand-in of the platform type: form metadata lookups; an operation's name comes from the form's metadata (opnames), else its key.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Meta;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** 表单上的操作（不绑定视图）。 */
    public static FormOperate getFormOperation(String formId, String operationKey) {
        Meta meta = Meta.formOrBare(formId);
        String type = meta.map("optypes").getOrDefault(operationKey, "donothing");
        FormOperate op = new FormOperate(operationKey, type, null, OperateOption.create());
        String name = meta.map("opnames").get(operationKey);
        op.setOperateName(new LocaleString(name == null ? operationKey : name));
        return op;
    }

    /** 表单配置；模型类型取元数据 kind（form 为 dynamicform）。 */
    public static FormConfig getFormConfig(String formId) {
        String kind = Meta.formOrBare(formId).kind();
        return new FormConfig("form".equals(kind) ? "dynamicform" : kind);
    }

    /** 表单的运行时元数据（列表工具栏按钮 buttons、过滤面板 filters 等）；没有该表单时为 null。 */
    public static com.alibaba.fastjson.JSONObject getFormMetadata(String formId) {
        Meta meta = Meta.form(formId);
        return meta == null ? null : meta.json;
    }

    /** 表单所属应用的编码（元数据 app）；没有时为 null。 */
    public static String getFormAppId(String formId) {
        return Meta.formOrBare(formId).json.getString("app");
    }
}
