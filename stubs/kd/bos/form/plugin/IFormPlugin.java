// Stand-in of the platform type: the events a form plug-in receives, in the platform's order.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {
    void setView(IFormView view);

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    default void createNewData(BizDataEventArgs e) {
    }

    /** 取数前：插件可给出另一实体类型。 */
    default void getEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e) {
    }

    /** 视图创建控件时：插件可给出自己的控件。 */
    default void onGetControl(kd.bos.form.events.OnGetControlArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    /** 复制的数据包建好后（分录行已换新主键，打开参数的 pkId 为源单据）。 */
    default void afterCopyData(EventObject e) {
    }

    /** 表单构建时：插件可加入运行时控件的界面元数据。 */
    default void loadCustomControlMetas(kd.bos.form.events.LoadCustomControlMetasArgs e) {
    }

    /** 自定义控件发来的事件。 */
    default void customEvent(kd.bos.form.events.CustomEventArgs e) {
    }

    default void afterLoadData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    default void beforeClosed(BeforeClosedEvent e) {
    }

    default void pageRelease(EventObject e) {
    }

    /** 页面销毁（关闭后）。 */
    default void destory() {
    }
}
