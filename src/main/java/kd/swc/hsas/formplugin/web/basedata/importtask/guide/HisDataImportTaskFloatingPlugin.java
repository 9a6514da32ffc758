/*
 * Shows a modal hsas_datacheckprogress form for a background task, both while it runs and once it
 * ends. Each task hook runs the base behaviour first, then builds the form from the job form's
 * params plus an isTaskEnd flag and a caption picked by progressType. The new page id is stored
 * afterwards, so later calls can address the same progress page.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

//封装进度表显示的公共方法
public class HisDataImportTaskFloatingPlugin extends AbstractBizTaskClick {

	protected void excuteOnEndTask(IFormView parentView) {
		super.excuteOnEndTask(parentView);

		showProgressForm(parentView, true);
	}

	protected void excuteOnRunningTask(IFormView parentView) {
		super.excuteOnRunningTask(parentView);
		showProgressForm(parentView, false);
	}

	/**
	 * 打开进度条事件
	 */
	private void showProgressForm(IFormView view, boolean isTaskEnd) {

		FormShowParameter showParameter = new FormShowParameter();
		// When a progress form already exists, its page id is put on the new parameter so the form
		// is shown under that same page id.
		if (this.isExistProgressForm()) {
			String progressPageId = HRBackgroundTaskHelper.getInstance().getProgressPageId(this.getMainView(),
					this.getTaskId());
			showParameter.setPageId(progressPageId);
		}
		showParameter.setFormId("hsas_datacheckprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The same map is passed to setCustomParams, so progressType and every other job param
		// reach the progress form, and isTaskEnd is added on top as the string "true" or "false".
		Map<String, Object> customParams = this.getJobFormInfo().getParams();
		String caption = getCaption(customParams);
		showParameter.setCaption(caption);
		showParameter.setCustomParams(customParams);
		if (isTaskEnd) {
			showParameter.setCustomParam("isTaskEnd", "true");
		} else {
			showParameter.setCustomParam("isTaskEnd", "false");
		}
		view.showForm(showParameter);
		this.getMainView().sendFormAction(view);
		// Recorded only after showForm, so it holds the page id actually used, whether reused or
		// newly generated.
		this.setProgressPageId(showParameter.getPageId());
	}

	private String getCaption(Map<String, Object> customParams) {
		// The cast throws ClassCastException if progressType is not a String; a missing key gives
		// null.
		String progressType = (String) customParams.get("progressType");
		String caption;
		// Example: "22" gives the ImportTaskGuideOpereateBillList_33 caption, while null or any
		// unlisted value falls to the _18 caption.
		if ("5".equals(progressType)) {
			caption = ResManager.loadKDString("写入看板", "ImportTaskGuideOpereateBillList_19", "swc-hsas-formplugin");
		} else if ("6".equals(progressType)) {
			caption = ResManager.loadKDString("反写入看板", "ImportTaskGuideOpereateBillList_20", "swc-hsas-formplugin");
		} else if ("3".equals(progressType)) {
			caption = ResManager.loadKDString("数据预处理看板", "ImportTaskGuideOpereateBillList_17",
					"swc-hsas-formplugin");
		} else if ("22".equals(progressType)) {
			caption = ResManager.loadKDString("导入看板", "ImportTaskGuideOpereateBillList_33", "swc-hsas-formplugin");
		} else {
			caption = ResManager.loadKDString("数据校验", "ImportTaskGuideOpereateBillList_18", "swc-hsas-formplugin");
		}
		return caption;
	}

}
