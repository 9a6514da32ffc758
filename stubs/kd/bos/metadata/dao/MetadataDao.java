// Stand-in of the platform type: reads design metadata; here from the host's form metadata files.
package kd.bos.metadata.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Meta;
import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** 元数据 id：此处即表单标识。 */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** 运行时元数据；实体的字段 id 取自元数据 fieldids（id -> 字段标识）。 */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Meta meta = Meta.form(id);
        Map<String, String> fieldIds = meta == null ? new LinkedHashMap<>() : meta.map("fieldids");
        return new EntityMetadata(id, fieldIds);
    }

    /** 应用信息：开发平台应用（bos_devportal_bizapp）的 id 与编码；没有时为 null。 */
    public static kd.bos.entity.AppInfo getAppInfo(String appId) {
        kd.bos.dataentity.entity.DynamicObject app = kd.bos.host.Store.get().find("bos_devportal_bizapp", appId);
        return app == null ? null : new kd.bos.entity.AppInfo(appId, app.getString("number"));
    }
}
