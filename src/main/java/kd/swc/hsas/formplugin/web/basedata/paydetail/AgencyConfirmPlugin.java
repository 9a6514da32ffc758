/*
 * Second-confirmation dialog for agency payment that remembers the current user's two split
 * choices between openings. Before binding, the stored JSON user setting restores the
 * split-by-payroll-group and split-by-currency checkboxes. Pressing OK stores the current values
 * back under the same key and returns them to the parent, with result true, before closing.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 代发二次确认
 */
public class AgencyConfirmPlugin extends AbstractFormPlugin {

	private static final String BTN_OK = "btnyes";

	@Override
	public void registerListener(EventObject eventObject) {

		super.registerListener(eventObject);
		this.addClickListeners(new String[] { AgencyConfirmPlugin.BTN_OK });
	}

	@Override
	public void beforeBindData(EventObject eventObject) {

		String agencyConfirmKey =
				UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), "agencyConfirmKey");

		// With no saved setting for this user, the form keeps its default values.
		if (SWCStringUtils.isEmpty(agencyConfirmKey)) {
			return;
		}
		// The JSON holds the keys written in click, so both checkboxes come back as the user last
		// confirmed them.
		Map<String, Boolean> confirmKey = JSON.parseObject(agencyConfirmKey, Map.class);
		this.getModel().setValue("issplitpayrollgrp", confirmKey.get("issplitpayrollgrp"));
		this.getModel().setValue("issplitcur", confirmKey.get("issplitcur"));
	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		switch (key) {
			case AgencyConfirmPlugin.BTN_OK: {
				DynamicObject dataEntity = this.getModel().getDataEntity();
				Map<String, Boolean> returnData = Maps.newHashMapWithExpectedSize(16);
				returnData.put("result", Boolean.TRUE);
				returnData.put("issplitpayrollgrp", dataEntity.getBoolean("issplitpayrollgrp"));
				returnData.put("issplitcur", dataEntity.getBoolean("issplitcur"));

				// The choices are saved before closing so that this user's next opening starts
				// from them.
				UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), "agencyConfirmKey",
						JSON.toJSONString(returnData));
				this.getView().returnDataToParent(returnData);
				this.getView().close();
				break;
			}
		}
	}
}
