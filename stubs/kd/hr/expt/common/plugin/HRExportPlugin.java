// Stand-in of the maker's shared library: the plug-in of an HR export, called after the data is queried and before rows are written.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
    default void afterQueryData(AfterQueryDataEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
