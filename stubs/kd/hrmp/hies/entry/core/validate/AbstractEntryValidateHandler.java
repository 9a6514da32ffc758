// Stand-in of the maker's shared library: a validator of rows imported into an entry.
package kd.hrmp.hies.entry.core.validate;

import kd.hr.impt.core.validate.AbstractValidateHandler;

public abstract class AbstractEntryValidateHandler extends AbstractValidateHandler {
}
