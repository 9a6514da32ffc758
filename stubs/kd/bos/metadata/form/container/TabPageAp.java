// Stand-in of the platform type: a tab page at design time, holding other control descriptions.
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TabPageAp extends FlexPanelAp {

    /** 页的界面元数据：标识、名称，有内容时带其内容。 */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> full = super.createControl();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", full.get("key"));
        map.put("name", full.get("name"));
        if (!((List<?>) full.get("items")).isEmpty()) {
            map.put("items", full.get("items"));
        }
        return map;
    }
}
