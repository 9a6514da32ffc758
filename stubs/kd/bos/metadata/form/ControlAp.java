// Stand-in of the platform type: the design-time description of a control; createControl gives its client metadata.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private Style style;

    public String getId() {
        return id == null ? key : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** 控件的界面元数据：id、key、名称、样式，子类补充自己的属性。 */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", getId());
        map.put("key", key);
        map.put("type", getClass().getSimpleName());
        if (name != null) {
            map.put("name", name.getLocaleValue());
        }
        if (style != null && style.getMargin() != null) {
            map.put("margin", style.getMargin().toString());
        }
        return map;
    }

    /** 外观（颜色、伸缩、尺寸），客户端布局用。 */
    private String backColor;
    private String foreColorAp;
    private int grow;
    private int shrink;
    private LocaleString width;
    private LocaleString height;

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColorAp = foreColor;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }
}
