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

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
