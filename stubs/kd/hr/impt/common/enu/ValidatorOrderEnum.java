// Stand-in of the maker's shared library: when a validator runs, before or after the standard import checks.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE,
    AFTER
}
