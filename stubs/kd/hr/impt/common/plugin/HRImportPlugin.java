// Stand-in of the maker's shared library: the hooks of an HR import plug-in.
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {
    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }
}
