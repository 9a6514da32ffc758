// Stand-in of the platform type: a flex panel at design time, holding other control descriptions.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        map.putAll(getLayout());
        map.put("items", children);
        return map;
    }

    private final java.util.Map<String, Object> layout = new java.util.LinkedHashMap<>();

    public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
        layout.put("width", width == null ? null : width.getLocaleValue());
    }

    public void setAlignContent(String alignContent) {
        layout.put("alignContent", alignContent);
    }

    /** 布局属性，createControl 时一并给出。 */
    public java.util.Map<String, Object> getLayout() {
        return layout;
    }

    /** 布局：方向、换行、主轴与交叉轴对齐、圆角。 */
    private String direction;
    private boolean wrap;
    private String justifyContent;
    private String alignItems;
    private String radius;

    public void setDirection(String direction) {
        this.direction = direction;
        layout.put("direction", direction);
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
        layout.put("wrap", wrap);
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
        layout.put("justifyContent", justifyContent);
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
        layout.put("alignItems", alignItems);
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    /** 可点击的面板：点击发给插件的 click。 */
    public void setClickable(boolean clickable) {
        layout.put("clickable", clickable);
    }

    /** 内容超出时：auto 滚动、hidden 隐藏。 */
    public void setOverflow(String overflow) {
        getLayout().put("overflow", overflow);
    }
}
