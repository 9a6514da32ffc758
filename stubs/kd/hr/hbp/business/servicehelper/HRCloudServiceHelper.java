// Stand-in of the maker's shared library: the HR common clouds (bos_devportal_bizcloud rows marked ishrcommon).
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class HRCloudServiceHelper {
    private HRCloudServiceHelper() {
    }

    /** 人力公共云的 id，按 seq 排序。 */
    public static List<String> getAllHRCommonCloudIdsSort() {
        List<String> ids = new ArrayList<>();
        for (DynamicObject cloud : Store.get().query("bos_devportal_bizcloud", new QFilter("ishrcommon", "=", Boolean.TRUE).toArray(), "seq", -1)) {
            ids.add(cloud.getString("id"));
        }
        return ids;
    }
}
