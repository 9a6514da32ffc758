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

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (defaultActivePage != null) {
            map.put("defaultActivePage", defaultActivePage);
        }
        return map;
    }
}
