// Stand-in of the maker's shared library: the plug-in of its reminder dialog (hsbp_confirmdlg): shows head and message, returns "Yes" or "No".
package kd.swc.hsbp.formplugin.web;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCConfirmDlgPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterBindData(EventObject e) {
        getView().showMessage(getView().getFormShowParameter().getCustomParam("head") + "："
                + getView().getFormShowParameter().getCustomParam("message"));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        getView().returnDataToParent("btnok".equals(key) ? "Yes" : "No");
        getView().close();
    }
}
