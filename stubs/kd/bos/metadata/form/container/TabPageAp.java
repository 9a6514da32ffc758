// Stand-in of the platform type: a tab page at design time, holding other control descriptions.
package kd.bos.metadata.form.container;

public class TabPageAp extends FlexPanelAp {
}
