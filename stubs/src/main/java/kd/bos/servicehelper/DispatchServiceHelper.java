// Stand-in for the platform's DispatchServiceHelper: a BOS service call goes to the stand-in's class of that service's
// name in kd.bos.stub, whose public static method of that name and argument count answers it.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        try {
            for (Method method : Class.forName("kd.bos.stub." + serviceName).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(null, params);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalStateException("no stand-in for service " + serviceName, e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
        throw new IllegalStateException("no stand-in for " + serviceName + "." + methodName);
    }

    /** A micro-service of a cloud's app: answered like a BOS service, by the stand-in's class of the service's name. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invokeBOSService(appId, serviceName, methodName, params);
    }
}
