// Stand-in of the platform type: builds show parameters of standard pages.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** 以查找（F7）方式打开某实体的列表，模态；isMultiSelect 为是否可多选。 */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
