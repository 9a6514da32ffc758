// Stand-in of the platform type: the events a list plug-in receives beside the form events.
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;

public interface IListPlugin extends IFormPlugin {
    default void setFilter(SetFilterEvent e) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** 列表打开单据前：可改打开参数或取消。 */
    default void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }

    /** 列表建列前：插件可改列。 */
    default void beforeCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args) {
    }

    /** 列表取数前：插件可换取数器。 */
    default void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) {
    }

    /** 列表单元格格式化。 */
    default void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
    }

    /** 过滤面板初建。 */
    default void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) {
    }

    /** 过滤面板点了搜索。 */
    default void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) {
    }

    /** 过滤面板的 F7 打开前。 */
    default void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent args) {
    }

    /** 一页数据打包显示前。 */
    /** 列表首次显示时是否加载合计。 */
    default void sumDataLoadOnFirstSet(kd.bos.form.events.SumDataLoadOnFirstSetEvent args) {
    }

    default void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) {
    }

    /** 列头过滤取可选值前：getFieldName 为该列字段。 */
    default void filterColumnSetFilter(SetFilterEvent args) {
    }

    /** 列表引出文件生成前：插件可改文件名。 */
    default void beforeExportFile(kd.bos.form.events.BeforeExportFileEvent e) {
    }

    /** 列表引出文件写好后：插件可改写该文件。 */
    default void afterExportFile(kd.bos.form.events.ExportFileEvent e) {
    }

    /** 列表引出查询前：可改查询字段。 */
    default void beforeQueryOfExport(kd.bos.form.events.BeforeQueryOfExportEvent e) {
    }

    /** 列表引出查询后：可补充引出的数据。 */
    default void afterQueryOfExport(kd.bos.form.events.AfterQueryOfExportEvent e) {
    }
}
