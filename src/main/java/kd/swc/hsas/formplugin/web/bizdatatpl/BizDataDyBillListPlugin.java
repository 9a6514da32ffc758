/*
 * Embeds a separate list form into each of two tabs: hsas_nonrecurbizdata goes into the
 * nonrecurlist container and hsas_recurbizdata into recurlist. The non-recurring list is loaded
 * once after data binding, because that tab is shown first. tabSelected then reloads the matching
 * list every time the user switches tabs.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * <p>
 * 业务数据，列表插件
 */
public class BizDataDyBillListPlugin extends SWCDataBaseList implements TabSelectListener {
	
	private static final Log LOGGER = LogFactory.getLog(BizDataDyBillListPlugin.class);

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		
		//注册页签监听
		Tab tab = this.getView().getControl("tabap");
		// Without this registration tabSelected is never called, and the recurring list would
		// never be loaded.
		tab.addTabSelectListener(this);
	}
	
	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		//第一次进入因为默认展示非周期性数据，所以需要加载非周期性数据列表 
		this.loadNonRecurDataList();
	}

	/**
	 * 切换页签
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		
		switch (tabKey) {
			case "nonrecurtab":
				loadNonRecurDataList();
				break;
			case "recurtab":
				loadRecurDataList();
				break;
			default:
				break;
		}
	}

	private void loadRecurDataList() {
		loadBizDataList("hsas_recurbizdata", "recurlist");
	}

	private void loadNonRecurDataList() {
		loadBizDataList("hsas_nonrecurbizdata", "nonrecurlist");
	}
	/**
	 * 加载数据列表
	 * @param sourceFormId 动态表单ID
	 * @param tabLabelName 页签表格控件key
	 */
    private void loadBizDataList(String sourceFormId, String tabLabelName){
    	// Each call opens a new list page inside the target container. getView with the new page
    	// id then fetches that child view, and sendFormAction sends its actions so the embedded
    	// list appears. If no child view is found, nothing is sent.
    	ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setBillFormId(sourceFormId);
		listShowParameter.getOpenStyle().setTargetKey(tabLabelName);
		listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		//动态显示数据列表
		getView().showForm(listShowParameter);
		IFormView listView = getView().getView(listShowParameter.getPageId());
		if (null != listView) {
			getView().sendFormAction(listView);
		}
    }

}
