// Stand-in of the platform type: a tab container at design time; its items are the tab pages.
package kd.bos.metadata.form.container;

import java.util.Map;

public class TabAp extends FlexPanelAp {
    private boolean canSlide;
    private String defaultActivePage;

    public void setCanSlide(boolean canSlide) {
        this.canSlide = canSlide;
    }

    public void setDefaultActivePage(String defaultActivePage) {
        this.defaultActivePage = defaultActivePage;
    }

    public String getDefaultActivePage() {
        return defaultActivePage;
    }

    /** 页签的界面元数据：标识、各页，默认页。 */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> full = super.createControl();
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("key", full.get("key"));
        map.put("items", full.get("items"));
        if (defaultActivePage != null) {
            map.put("defaultActivePage", defaultActivePage);
        }
        return map;
    }
}
