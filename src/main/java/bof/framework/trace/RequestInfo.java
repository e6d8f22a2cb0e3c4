/*
 * Plain holder for one recorded call: the target name, the method name, the parameter text and the
 * answer text, each a string.
 */
package bof.framework.trace;

/**
 * 一次 RMI 调用的记录。
 */
public class RequestInfo {

    private String className;

    private String methodName;

    private String params;

    /**
     * In the test's trace this equals the whole response body, error answers included.
     */
    private String resultString;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getResultString() {
        return resultString;
    }

    public void setResultString(String resultString) {
        this.resultString = resultString;
    }

}
