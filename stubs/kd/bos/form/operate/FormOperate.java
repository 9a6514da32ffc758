// Stand-in of the platform type: an operation invoked on a view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final String type;
    private final IFormView view;
    private final OperateOption option;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public FormOperate(String operateKey, String type, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    /** 操作的权限项：表单元数据 opperms（操作 -> 权限项）里声明的。 */
    public String getPermissionItemId() {
        return view instanceof kd.bos.mvc.form.FormView ? ((kd.bos.mvc.form.FormView) view).getMeta().map("opperms").get(operateKey) : null;
    }

    /** 操作名称：表单元数据 opnames（操作 -> 名称）里声明的，否则为操作标识。 */
    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        if (operateName != null) {
            return operateName;
        }
        String name = view instanceof kd.bos.mvc.form.FormView ? ((kd.bos.mvc.form.FormView) view).getMeta().map("opnames").get(operateKey) : null;
        return new kd.bos.dataentity.entity.LocaleString(name == null ? operateKey : name);
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** 不在视图上的操作（取自表单元数据）的名称。 */
    private kd.bos.dataentity.entity.LocaleString operateName;

    public void setOperateName(kd.bos.dataentity.entity.LocaleString operateName) {
        this.operateName = operateName;
    }
}
