/*
 * Adapts a json-lib array to the framework. The constructor parses request text, toJava turns one
 * element into an argument of a declared type, and fromObjectToString serialises a result. Each
 * json-lib JSONException is rethrown as the framework's JSONException.
 */
package bof.net.sf.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * JSON 数组, 由 json-lib 解析和序列化。
 */
public class JSONArray {

    private final net.sf.json.JSONArray array;

    public JSONArray(String text) {
        try {
            array = net.sf.json.JSONArray.fromObject(text);
        }
        catch (net.sf.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int size() {
        return array.size();
    }

    /**
     * 把第 index 项转为 type 类型的对象: JSON 对象转为 bean, JSON 数组转为数组或列表。
     */
    public Object toJava(int index, Class<?> type, Type genericType) {
        Object item = array.get(index);
        // A JSON null element becomes a Java null argument.
        if (net.sf.json.util.JSONUtils.isNull(item)) {
            return null;
        }
        else if (item instanceof net.sf.json.JSONObject) {
            return net.sf.json.JSONObject.toBean(
              (net.sf.json.JSONObject) item, type);
        }
        else if (item instanceof net.sf.json.JSONArray) {
            net.sf.json.JSONArray items = (net.sf.json.JSONArray) item;
            if (type.isArray()) {
                return net.sf.json.JSONArray.toArray(items,
                  type.getComponentType());
            }
            // For collections, the element class comes from the first type argument; e.g.
            // List<Point> in shift yields Point beans. A raw type or a wildcard leaves it null.
            Class<?> itemType = null;
            if (genericType instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) genericType)
                               .getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    itemType = (Class<?>) arg;
                }
            }
            return net.sf.json.JSONArray.toCollection(items, itemType);
        }
        // Scalars go through json-lib's morpher registry to reach the declared type; e.g. each
        // element of [2,3] becomes an int for add.
        return net.sf.json.util.JSONUtils.getMorpherRegistry()
                                         .morph(type, item);
    }

    /**
     * 把集合或数组序列化为 JSON 数组写入 buff。
     */
    public static void fromObjectToString(Object obj, StringBuilder buff) {
        try {
            buff.append(net.sf.json.JSONArray.fromObject(obj).toString());
        }
        catch (net.sf.json.JSONException e) {
            throw new JSONException(e);
        }
    }

}
