// Stand-in of the platform type: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
