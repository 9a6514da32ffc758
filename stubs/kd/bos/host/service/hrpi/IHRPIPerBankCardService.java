// Stand-in of the maker's shared library: the personnel (hrpi) bank card service, writing cards to the store.
package kd.bos.host.service.hrpi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class IHRPIPerBankCardService {
    private static final String ENTITY = "hrpi_perbankcard";

    /**
     * 批量新增人员银行卡（不含人员信息的校验）：任一卡号已存在或在本批重复时整批不写，返回假；否则全部写入，返回真。
     */
    public Boolean addPerBankCardNoPer(List<Map<String, Object>> cards) {
        java.util.Set<String> numbers = new java.util.HashSet<>();
        for (Map<String, Object> card : cards) {
            String number = String.valueOf(card.get("bankcardnum"));
            if (!numbers.add(number) || !Store.get().query(ENTITY, new QFilter("bankcardnum", "=", number).toArray(), null, 1).isEmpty()) {
                return Boolean.FALSE;
            }
        }
        for (Map<String, Object> card : cards) {
            DynamicObject obj = new DynamicObject(Meta.entityType(ENTITY));
            obj.set("id", card.get("id"));
            obj.set("username", card.get("username"));
            obj.set("bankdeposit", card.get("bankdeposit.id"));
            obj.set("accountrelation", card.get("accountrelation.id"));
            obj.set("bankcardnum", card.get("bankcardnum"));
            obj.set("description", card.get("description"));
            obj.set("employee", card.get("employee.id"));
            obj.set("person", card.get("person.id"));
            Object purposes = card.get("cardpurpose.id");
            if (purposes instanceof List) {
                for (Object purpose : (List<?>) purposes) {
                    DynamicObject row = obj.getDynamicObjectCollection("cardpurpose").addNew();
                    row.set("id", Store.get().genId());
                    row.set("fbasedataid", purpose);
                    row.set("fbasedataid_id", purpose);
                }
            }
            Store.get().put(ENTITY, obj);
        }
        return Boolean.TRUE;
    }
}
