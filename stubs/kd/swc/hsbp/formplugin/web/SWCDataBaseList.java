// Stand-in of the maker's shared library: the base class of the payroll list plug-ins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SWCDataBaseList extends AbstractListPlugin {
}
