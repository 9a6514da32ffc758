// Stand-in of the platform type: product settings; the clouds switched off for this tenant are in the store (bos_cloudblacklist).
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ProductSettingService {

    /** 停用的云（bos_cloudblacklist 的 cloud）。 */
    public List<String> getCloudIdBlackList() {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : Store.get().query("bos_cloudblacklist", null, null, -1)) {
            ids.add(row.getString("cloud"));
        }
        return ids;
    }
}
