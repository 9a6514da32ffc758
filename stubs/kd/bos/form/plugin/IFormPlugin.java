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

    default void afterCreateNewData(EventObject e) {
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
}
