/*
 * Responds to changes of the isshowdealed field. It stores the new boolean in the page cache under
 * isShowDealed and refreshes the billlistap list. The refresh makes the list plugin rebuild its
 * filter with the new setting.
 */
package kd.swc.hsas.formplugin.web.formula;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.list.StandardF7FormPlugin;
import kd.bos.list.BillList;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 计算数据选择器列表界面
 */
public class CalPersonF7TplPlugin extends StandardF7FormPlugin {

    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();

        if ("isshowdealed".equals(fieldKey)) {
            // Only the first changed row is read, and its new value is cast directly to boolean.
            ChangeData changeData = args.getChangeSet()[0];

            boolean isShowDealed = (boolean) changeData.getNewValue();

            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put("isShowDealed", isShowDealed);

            // 刷新列表
            BillList billList = (BillList) this.getView().getControl("billlistap");
            // Without this refresh, the new flag would only apply the next time the list reloads.
            billList.refresh();
        }

    }

}
