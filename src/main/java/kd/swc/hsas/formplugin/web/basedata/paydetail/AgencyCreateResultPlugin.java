/*
 * Result prompt shown after agency payment creation. It reads the successCount passed in by the
 * opener and hides OK when nothing was created. Pressing OK returns showBill true to the parent
 * and closes the prompt.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 代发结果提示
 */
public class AgencyCreateResultPlugin extends AbstractFormPlugin {

	private static final String BTN_OK = "btnyes";

	@Override
	public void registerListener(EventObject eventObject) {

		super.registerListener(eventObject);
		this.addClickListeners(new String[] { AgencyCreateResultPlugin.BTN_OK });
	}

	@Override
	public void afterBindData(EventObject e) {

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Integer successCount = (Integer)formShowParameter.getCustomParam("successCount");
		// With zero successes the OK button is hidden, since its only effect is asking the parent
		// to show the bill.
		if (successCount == 0) {
			this.getView().setVisible(false, new String[] { AgencyCreateResultPlugin.BTN_OK });
		}

	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		switch (key) {
			case AgencyCreateResultPlugin.BTN_OK: {
				Map<String, Boolean> returnData = Maps.newHashMapWithExpectedSize(16);
				returnData.put("showBill", Boolean.TRUE);
				this.getView().returnDataToParent(returnData);
				this.getView().close();
				break;
			}
		}
	}
}
