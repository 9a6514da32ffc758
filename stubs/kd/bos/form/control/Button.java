// Stand-in of the platform type: a button.
package kd.bos.form.control;

public class Button extends Control {

    public void setText(kd.bos.dataentity.entity.LocaleString text) {
        state("text", text == null ? null : text.getLocaleValue());
    }
}
