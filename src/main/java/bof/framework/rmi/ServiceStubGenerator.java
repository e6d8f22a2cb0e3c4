/*
 * Builds JavaScript source for a client-side stub object that forwards calls to a registered
 * service. generate turns a stub class name into a service name, fetches that module from
 * RMIModule, prefers an interface marked with RemoteInterface, and emits a constructor plus one
 * prototype function per method declared on the chosen type. Each generated function passes its
 * arguments as an array to util.remoteInvokeEx2 and returns the result member of its reply.
 */
package bof.framework.rmi;

import bof.framework.RemoteInterface;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * 生成某个Service的RMI Stub代码.
 */
public class ServiceStubGenerator {

    public String generate(String className) {
        Class serviceClass = null;
        // Takes the text between the last dot and the last "Stub", e.g. "foo.BarStub" gives "Bar";
        // a name without "Stub" makes substring throw.
        String serviceName = className.substring(
          className.lastIndexOf('.') + 1,
          className.lastIndexOf("Stub"));
        Object serviceModule = RMIModule.getInstance()
                                        .getModules()
                                        .get(serviceName);
        if (null == serviceModule) {
            throw new RuntimeException("No service found: "
                                       + serviceName);
        }
        serviceClass = serviceModule.getClass();

        // Without an annotated interface the module's concrete class is used, so all methods
        // declared on it get stub functions.
        serviceClass = findRemoteInterface(serviceClass);
        if (serviceClass == null) {
            serviceClass = serviceModule.getClass();
        }

        StringBuffer sb = new StringBuffer(1024);

        generateImports(sb);

        generateClass(serviceName, serviceClass, sb);

        return sb.toString();
    }

    private void generateImports(StringBuffer sb) {
        sb.append("var util = imports(\"freequery.common.util\")."
                  + "getInstance();");
    }

    private void generateClass(String serviceName, Class serviceClass,
                               StringBuffer sb) {
        sb.append("var " + serviceName + "Stub = function() {\n");
        sb.append("};\n\n");
        // getDeclaredMethods excludes inherited methods and has no fixed order; overloaded methods
        // share one prototype name, so the last one emitted wins.
        Method[] methods = serviceClass.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            generateMethod(serviceName, methods[i], sb);
        }
    }

    private void generateMethod(String serviceName, Method serviceMethod,
                                StringBuffer sb) {
        String methodName = serviceMethod.getName();
        sb.append(serviceName + "Stub.prototype." + methodName
                  + " = function(");
        int paramCount = serviceMethod.getParameterTypes().length;
        generateParameterList(paramCount, sb);
        sb.append(") {\n");
        generateMethodBody(serviceName, methodName, paramCount, sb);
        sb.append("};\n\n");
    }

    /**
     * Parameters are named by position only, e.g. a count of three gives "arg0, arg1, arg2" and
     * zero gives nothing.
     */
    private void generateParameterList(int paramCount, StringBuffer sb) {
        for (int i = 0; i < paramCount; i++) {
            sb.append("arg" + i);
            if (i < paramCount - 1) {
                sb.append(", ");
            }
        }
    }

    private void generateMethodBody(String serviceName, String methodName, 
                                    int paramCount, StringBuffer sb) {
        sb.append("\treturn util.remoteInvokeEx2(\"" + serviceName + "\", \"" 
                  + methodName + "\", [");
        generateParameterList(paramCount, sb);
        sb.append("]).result;\n");
    }

    /**
     * Searches depth-first over the interfaces declared directly on the given type and their
     * superinterfaces, returning the first one carrying RemoteInterface; interfaces implemented by
     * superclasses are not visited.
     */
    @SuppressWarnings("unchecked")
    private Class findRemoteInterface(Class interf) {
        Class result = null;
        Class[] interfs = interf.getInterfaces();
        for (int i = 0; i < interfs.length; i++) {
            Annotation anno = interfs[i].getAnnotation(
                                           RemoteInterface.class);
            if (null != anno) {
                return interfs[i];
            }

            result = findRemoteInterface(interfs[i]);
            if (null != result) {
                return result;
            }
        }
        return null;
    }

}
