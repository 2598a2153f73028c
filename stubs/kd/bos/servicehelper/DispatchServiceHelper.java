/*
 * Stand-in for the host platform's remote service dispatch: invokeBizService(cloud, app, service,
 * method, params) calls the public static method of that name on the stand-in class
 * remote.<cloud>.<app>.<service>, which works on the stand-in's store.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String className = "remote." + cloudId + "." + appId + "." + serviceName;
        try {
            for (Method m : Class.forName(className).getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(null, params);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new KDBizException("no stand-in for service " + className + ": " + e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.toString());
        }
        throw new KDBizException("no stand-in for " + className + "." + methodName);
    }
}
