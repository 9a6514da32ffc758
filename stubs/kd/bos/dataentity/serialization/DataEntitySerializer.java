// Stand-in of the platform type: serializes entities to JSON text (fastjson does the work).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class DataEntitySerializer {

    public static String serializerToString(Object entity, DataEntitySerializerOption option) {
        return JSON.toJSONString(entity);
    }

    public static <T> T deSerializerFromString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
