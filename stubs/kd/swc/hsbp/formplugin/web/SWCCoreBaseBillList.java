// Stand-in of the maker's shared library: the base class of the payroll bill list plug-ins.
package kd.swc.hsbp.formplugin.web;

public class SWCCoreBaseBillList extends SWCDataBaseList {
}
