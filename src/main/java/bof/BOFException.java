/*
 * Carries a CommonErrorCode through unchecked throws: the code's message becomes the exception
 * message, while a free-text detail and the printed stack trace can be read back separately.
 */
package bof;

import bof.util.CommonErrorCode;

import java.io.StringWriter;
import java.io.PrintWriter;

/**
 * 框架的业务异常, 带错误码和详细信息。
 */
public class BOFException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final CommonErrorCode errorCode;

    /**
     * Not final: null until setDetail is called after construction.
     */
    private String detail;

    public BOFException(CommonErrorCode errorCode) {
        super(errorCode.getMsg());
        this.errorCode = errorCode;
    }

    public BOFException(CommonErrorCode errorCode, Throwable cause) {
        super(errorCode.getMsg(), cause);
        this.errorCode = errorCode;
    }

    /**
     * Returns this, so a detail can be chained onto the constructor inside a throw expression.
     */
    public BOFException setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    public CommonErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * 错误码的信息。
     */
    public String getMsg() {
        return errorCode.getMsg();
    }

    public String getDetail() {
        return detail;
    }

    /**
     * 异常堆栈的文本。
     */
    public String getStackTraceInfo() {
        StringWriter sw = new StringWriter();
        printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

}
