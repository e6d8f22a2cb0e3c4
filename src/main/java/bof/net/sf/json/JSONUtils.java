/*
 * Appends a string as a quoted, escaped JSON literal, using json-lib.
 */
package bof.net.sf.json;

/**
 * JSON 工具。
 */
public class JSONUtils {

    /**
     * 把字符串加上引号并转义后写入 buff。
     */
    public static void quote(String str, StringBuilder buff) {
        buff.append(net.sf.json.util.JSONUtils.quote(str));
    }

}
