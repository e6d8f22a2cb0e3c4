package bof.net.sf.json;

/**
 * JSON 处理的异常, 原因是 json-lib 的异常。
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

}
