// Stand-in of the maker's shared library: the applicable area (areatype 1 all countries, 2 one country/region) of payroll base data.
package kd.swc.hsbp.business.area;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;

/**
 * 适用区域 areatype：1 全部国家/地区，2 指定国家/地区（字段 country 必填）。
 */
public final class AreaHelper {
    private static final String AREATYPE = "areatype";
    private static final String COUNTRY = "country";
    private static final String BY_COUNTRY = "2";

    private AreaHelper() {
    }

    /** 打开时：按适用区域显示国家/地区并设必录。 */
    public static void initAreaTypeAndcountryStatus(IDataModel model, IFormView view) {
        boolean byCountry = BY_COUNTRY.equals(model.getDataEntity().getString(AREATYPE));
        view.setVisible(byCountry, COUNTRY);
        Object edit = view.getControl(COUNTRY);
        if (edit instanceof FieldEdit) {
            ((FieldEdit) edit).setMustInput(byCountry);
        }
    }

    /** 适用区域改变后：同上，不按国家/地区时清空国家/地区。 */
    public static void setAreaTypeAndcountryStatus(IDataModel model, IFormView view) {
        if (!BY_COUNTRY.equals(model.getDataEntity().getString(AREATYPE)) && model.getDataEntity().get(COUNTRY) != null) {
            model.beginInit();
            model.setValue(COUNTRY, null);
            model.endInit();
        }
        initAreaTypeAndcountryStatus(model, view);
    }

    /** 改适用区域的确认框关闭：取消时恢复原值（自定义值），确定时清空 keys 字段。 */
    public static void confirmAfterModifyAraeType(MessageBoxClosedEvent event, IDataModel model, IFormView view, String[] keys,
            String[] entryKeys) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            model.beginInit();
            String old = event.getCustomVaule();
            model.setValue(AREATYPE, old == null || old.isEmpty() ? null : old);
            model.endInit();
            view.updateView(AREATYPE);
            return;
        }
        clear(model, view, keys);
        setAreaTypeAndcountryStatus(model, view);
    }

    /** 改国家/地区的确认框关闭：取消时恢复原国家/地区（自定义值为其主键），确定时清空 keys 字段。 */
    public static void confirmAfterModifyCountry(MessageBoxClosedEvent event, IDataModel model, IFormView view, String[] keys,
            String[] entryKeys) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            model.beginInit();
            String old = event.getCustomVaule();
            model.setValue(COUNTRY, old == null || old.isEmpty() ? null : Long.valueOf(old));
            model.endInit();
            view.updateView(COUNTRY);
            return;
        }
        clear(model, view, keys);
    }

    private static void clear(IDataModel model, IFormView view, String[] keys) {
        model.beginInit();
        for (String key : keys) {
            model.setValue(key, null);
        }
        model.endInit();
        for (String key : keys) {
            view.updateView(key);
        }
    }

    /** 按国家/地区适用时须已选国家/地区。 */
    public static boolean checkArea(DynamicObject data) {
        return !BY_COUNTRY.equals(data.getString(AREATYPE)) || data.get(COUNTRY) != null;
    }

    /**
     * 可用的数据：全部国家/地区适用的，以及（按国家/地区时）适用于该国家/地区的；适用区域为空时不过滤（null）。
     */
    public static QFilter addAreaFilter(long countryId, String areaType) {
        if (areaType == null || areaType.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter(AREATYPE, "=", "1");
        if (BY_COUNTRY.equals(areaType) && countryId != 0L) {
            filter.or(new QFilter(COUNTRY, "=", countryId));
        }
        return filter;
    }

    /** 该国家/地区可用的数据：全部国家/地区适用的，或适用于该国家/地区的。 */
    public static QFilter addCountryFilter(long countryId) {
        return new QFilter(AREATYPE, "=", "1").or(new QFilter(COUNTRY, "=", countryId));
    }
}
