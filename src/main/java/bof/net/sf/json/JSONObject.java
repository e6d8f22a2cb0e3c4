/*
 * Thin wrapper over a json-lib object: put and toString build a small object, while
 * fromBeanToString serialises a bean's properties and appends the text to a caller's buffer.
 */
package bof.net.sf.json;

/**
 * JSON 对象, 由 json-lib 序列化。
 */
public class JSONObject {

    private final net.sf.json.JSONObject object = new net.sf.json.JSONObject();

    public void put(String key, Object value) {
        object.put(key, value);
    }

    public String toString() {
        return object.toString();
    }

    /**
     * 把 bean 序列化为 JSON 对象写入 buff。
     */
    public static void fromBeanToString(Object bean, StringBuilder buff) {
        try {
            buff.append(net.sf.json.JSONObject.fromObject(bean).toString());
        }
        catch (net.sf.json.JSONException e) {
            throw new JSONException(e);
        }
    }

}
