// Stand-in of the platform type: the root container of a form.
package kd.bos.form.container;

public class FormRoot extends Container {
}
