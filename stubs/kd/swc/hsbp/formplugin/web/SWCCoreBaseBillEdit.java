// Stand-in of the maker's shared library: the base class of the payroll bill plug-ins with core data.
package kd.swc.hsbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class SWCCoreBaseBillEdit extends AbstractBillPlugIn {
}
