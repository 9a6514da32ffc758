// Stand-in of the platform type: an advanced panel that the user can fold (setCollapse).
package kd.bos.form.container;

public class AdvContainer extends Container {
}
