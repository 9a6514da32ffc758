// Stand-in of the platform type: the design-time description of a label.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private boolean clickable;
    private String foreColor;

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("clickable", clickable);
        if (foreColor != null) {
            map.put("foreColor", foreColor);
        }
        return map;
    }

    private int fontSize;
    private String customeStyles;

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /** 自定义样式（编码后的样式文本，原样交给客户端）。 */
    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }
}
