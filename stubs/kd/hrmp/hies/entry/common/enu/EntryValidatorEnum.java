// Stand-in of the maker's shared library: the kinds of validators of an entry import.
package kd.hrmp.hies.entry.common.enu;

public enum EntryValidatorEnum {
    CUSTOM_VALIDATOR
}
