/*
 * Invokes a public method of one wrapped object by name, converting each JSON parameter to the
 * method's declared Java type first. Failures come out as BOFException, except that a
 * RuntimeException thrown by the target itself is rethrown unchanged, so its own error code
 * survives.
 */
package bof.framework.rmi;

import bof.BOFException;
import bof.net.sf.json.JSONArray;
import bof.util.CommonErrorCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 对一个服务对象的调用, 参数由 JSON 转为方法的参数类型。
 */
public class ClientService {

    private final Object service;

    public ClientService(Object service) {
        this.service = service;
    }

    /**
     * 调用服务中名为 methodName、参数个数与 params 相同的公共方法。
     */
    public Object execute(String methodName, JSONArray params) {
        // Matching is by name and argument count only. When overloads have the same count, the
        // first one getMethods yields is used, and reflection does not specify that order.
        for (Method method : service.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (   !method.getName().equals(methodName)
                || types.length != params.size()) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = params.toJava(i, types[i],
                  method.getGenericParameterTypes()[i]);
            }
            try {
                return method.invoke(service, args);
            }
            catch (IllegalAccessException e) {
                throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e)
                              .setDetail(e.getMessage());
            }
            catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof RuntimeException) {
                    // Unwrapping the reflection wrapper lets, e.g., the BOFException from
                    // DemoService.find keep OBJECT_NOT_FOUND_ERROR and its detail.
                    throw (RuntimeException) t;
                }
                throw new BOFException(CommonErrorCode.UNKOWN_ERROR, t)
                              .setDetail(t.getMessage());
            }
        }
        throw new BOFException(CommonErrorCode.UNKOWN_ERROR).setDetail(
          methodName + " 方法没有找到。");
    }

}
