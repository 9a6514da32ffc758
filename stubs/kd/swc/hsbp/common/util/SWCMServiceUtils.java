// Stand-in of the maker's shared library: calls a micro-service of another payroll app by app, service and method name.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 服务在本宿主中的替身类为 kd.bos.host.service.应用.服务名（如 kd.bos.host.service.hscs.IPayDetailService），
 * 按方法名和参数个数调用它的同名公共方法。
 */
public final class SWCMServiceUtils {

    private SWCMServiceUtils() {
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        String className = "kd.bos.host.service." + appId + "." + serviceName;
        try {
            Class<?> type = Class.forName(className);
            Object service = type.getDeclaredConstructor().newInstance();
            int count = args == null ? 0 : args.length;
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == count) {
                    return m.invoke(service, args);
                }
            }
            throw new IllegalStateException("no method " + methodName + " with " + count + " arguments on " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + appId + "/" + serviceName + " is not available", e);
        }
    }

    /** 人力中台（如 hrpi）的服务，同上按名称调用替身。 */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return invokeSWCService(appId, serviceName, methodName, args);
    }

    /** 个税等国际化服务（如 iit），同上按名称调用替身。 */
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object... args) {
        return invokeSWCService(appId, serviceName, methodName, args);
    }
}
