// Stand-in of the platform type: Java serialization of values to and from Base64 text.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class SerializationUtils {

    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException("serialize " + value, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** 对象转 JSON 文本（带类型信息之外的普通 JSON）。 */
    public static String toJsonString(Object value) {
        return com.alibaba.fastjson.JSON.toJSONString(value);
    }

    /** JSON 文本转对象；空文本为 null。 */
    public static <T> T fromJsonString(String text, Class<T> type) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return com.alibaba.fastjson.JSON.parseObject(text, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("deserialize", e);
        }
    }
}
