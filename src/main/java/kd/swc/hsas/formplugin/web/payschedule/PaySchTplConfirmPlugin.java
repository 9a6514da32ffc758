/*
 * Declares the keys of a pay-run confirmation dialog: cancel, yes, no and more buttons, a title, a
 * content control and a content return key. Its listener, new-data and click hooks have empty
 * bodies, and both private helpers return null, so this class adds no behavior to the form.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description 执行发薪确认表单插件
 *
 */
public class PaySchTplConfirmPlugin extends AbstractFormPlugin {

	/**
	 * 取消按钮
	 */
	private static final String KEY_CANCEL = "btncancel";

	/**
	 * 继续(是)按钮
	 */
	private static final String KEY_YES = "btnyes";

	/**
	 * 否按钮
	 */
	private static final String KEY_NO = "btnno";

	/**
	 * 查看更多按钮
	 */
	private static final String KEY_MORE = "btnmore";

	/**
	 * 标题
	 */
	private static final String KEY_FTITLE = "ftitle";

	/**
	 * content控件
	 */
	private static final String KEY_FCONTENT = "fcontent";

	/**
	 * 返回参数content
	 */
	private static final String KEY_CONTENT = "content";

	@Override
	public void registerListener(EventObject e) {
	}

	@Override
	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void click(EventObject evt) {
	}

	private Map<String, Object> getReturnData() {
		return null;
	}

	private String extractMesage(String errStr) {
		return null;
	}
}
