// Stand-in of the maker's shared library: looks up exchange rates in the store (entity bd_exrate).
package kd.swc.hsbp.business.exchangerate.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

/**
 * bd_exrate：exratetable 汇率表、orgcur 原币、cur 目标币、excval 汇率、effectdate 生效日、expirydate 失效日、
 * quotetype 间接报价。先找原币到目标币的汇率，没有时用目标币到原币的汇率反向换算。
 */
public final class ExchangeRateHelper {
    private ExchangeRateHelper() {
    }

    public static ExchangeRateInfo getExchangeRateInfo(Long oriCurrencyId, Long targetCurrencyId, Long exrateTableId, Date date) {
        DynamicObject rate = find(oriCurrencyId, targetCurrencyId, exrateTableId, date);
        if (rate != null) {
            return new ExchangeRateInfo(rate.getBigDecimal("excval"), rate.getBoolean("quotetype"));
        }
        rate = find(targetCurrencyId, oriCurrencyId, exrateTableId, date);
        return rate == null ? null : new ExchangeRateInfo(rate.getBigDecimal("excval"), !rate.getBoolean("quotetype"));
    }

    private static DynamicObject find(Long from, Long to, Long table, Date date) {
        QFilter filter = new QFilter("exratetable", "=", table).and("orgcur", "=", from).and("cur", "=", to);
        if (date != null) {
            filter.and("effectdate", "<=", date).and(new QFilter("expirydate", ">=", date).or(new QFilter("expirydate", "is null", null)));
        }
        List<DynamicObject> rows = Store.get().query("bd_exrate", filter.toArray(), "effectdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
