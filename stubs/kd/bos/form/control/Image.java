// Stand-in of the platform type: a image control.
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String value) {
        state("url", value);
    }
}
