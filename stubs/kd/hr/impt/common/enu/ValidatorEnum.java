// Stand-in of the maker's shared library: the kinds of validators of an HR import.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    CUSTOM_VALIDATOR
}
