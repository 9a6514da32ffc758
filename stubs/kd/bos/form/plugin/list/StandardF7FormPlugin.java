// Stand-in of the platform type: the base plug-in of the platform's standard F7 selection form.
package kd.bos.form.plugin.list;

import kd.bos.form.plugin.AbstractFormPlugin;

public class StandardF7FormPlugin extends AbstractFormPlugin {
}
