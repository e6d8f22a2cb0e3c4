/*
 * Error codes shared by the framework, each carrying the message that becomes the exception
 * message.
 */
package bof.util;

/**
 * 通用错误码。
 */
public enum CommonErrorCode {

    UNKOWN_ERROR("未知错误"),

    OBJECT_NOT_FOUND_ERROR("对象不存在");

    private final String msg;

    CommonErrorCode(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

}
