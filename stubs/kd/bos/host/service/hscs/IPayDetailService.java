// Stand-in host: the pay detail service of the payroll calculation app, working on the store.
package kd.bos.host.service.hscs;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.vo.PayDetailResult;

/**
 * 发放明细服务：按核算人员重新生成发放明细。旧明细作废，新明细沿用其金额、币别、核算任务，
 * 银行卡取薪资档案当前的银行卡；生成成功的核算人员计入成功数。
 */
public class IPayDetailService {
    private static final String ENTITY_PAYDETAIL = "hsas_paydetail";

    public PayDetailResult synCreatePayDetail(List<?> calPersonIds, CreatePayDetailType type, Object calTaskId) {
        PayDetailResult result = PayDetailResult.getInstance();
        int success = 0;
        for (Object calPersonId : calPersonIds) {
            QFilter filter = new QFilter("calperson", "=", calPersonId).and("caltask", "=", calTaskId).and("isabandon", "!=", Boolean.TRUE);
            List<DynamicObject> olds = Store.get().query(ENTITY_PAYDETAIL, filter.toArray(), "id", -1);
            if (olds.isEmpty()) {
                result.getErrorList().add(MessageFormat.format("核算人员（{0}）没有可重新生成的发放明细。", calPersonId));
                continue;
            }
            List<DynamicObject> news = new ArrayList<>();
            for (DynamicObject old : olds) {
                DynamicObject created = Store.copy(old, true);
                created.set("id", null);
                created.set("number", old.getString("number") + (type == CreatePayDetailType.RESEND ? "-R" : ""));
                created.set("agencypaybill", null);
                created.set("paystate", "0");
                created.set("bcmodifystatus", null);
                DynamicObject file = Store.get().find("hsas_salaryfile", old.getLong("salaryfile.id"));
                if (file != null && file.get("perbankcard") != null) {
                    created.set("perbankcard", file.getLong("perbankcard"));
                }
                old.set("isabandon", Boolean.TRUE);
                Store.get().put(ENTITY_PAYDETAIL, old);
                news.add(created);
            }
            news.forEach(n -> Store.get().put(ENTITY_PAYDETAIL, n));
            success++;
        }
        result.setSuccessNum(success);
        return result;
    }
}
