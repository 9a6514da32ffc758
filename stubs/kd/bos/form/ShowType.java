// Stand-in of the platform type: how a form is shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, InContainer, Floating, NewWindow, InCurrentForm, NewTabPage, ConfirmModal
}
