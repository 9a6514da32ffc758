// Stand-in of the platform type: a html control.
package kd.bos.form.control;

public class Html extends Control {

    public void setConent(String value) {
        state("content", value);
    }
}
