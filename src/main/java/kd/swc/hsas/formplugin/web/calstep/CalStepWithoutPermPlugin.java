/*
 * Fills a no-permission notice page before binding, taking optional message text and image URL
 * from the show parameters; an empty parameter leaves that control as designed.
 */
package kd.swc.hsas.formplugin.web.calstep;

import java.util.EventObject;

import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description: 计算步骤无权限提示页插件
 */
public class CalStepWithoutPermPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        String showtips = (String)this.getView().getFormShowParameter().getCustomParam("showtips");
        if(SWCStringUtils.isNotEmpty(showtips)){
            Label label = (Label)this.getControl("showtips");
            label.setText(showtips);
        }
        String imageUrl = (String)this.getView().getFormShowParameter().getCustomParam("imageUrl");
        if(SWCStringUtils.isNotEmpty(imageUrl)){
            Image image = (Image)this.getControl("imageap");
            image.setUrl(imageUrl);
        }
    }
}
