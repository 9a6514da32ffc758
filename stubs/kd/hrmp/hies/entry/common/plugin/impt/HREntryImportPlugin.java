// Stand-in of the maker's shared library: the hooks of an entry-import plug-in.
package kd.hrmp.hies.entry.common.plugin.impt;

public interface HREntryImportPlugin {
    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }
}
