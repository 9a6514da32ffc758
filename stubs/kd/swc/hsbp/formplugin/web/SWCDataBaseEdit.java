// Stand-in of the maker's shared library: the base class of the payroll edit plug-ins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public class SWCDataBaseEdit extends AbstractBasePlugIn {
}
